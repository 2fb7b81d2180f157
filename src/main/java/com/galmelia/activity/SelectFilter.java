/*
 * Single-choice list of the Plot.StarredFilter values that lets the caller pick a starred filter.
 * The row named by the STARRED_FILTER extra is checked on open, and Save returns the checked row
 * under the same extra with RESULT_OK. Since the adapter is built from values() in order, a row
 * position equals that value's ordinal. Cancel finishes without setting a result.
 */
package com.galmelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.DatabaseHelper;
import com.galmelia.R;
import com.galmelia.data.Plot;
import com.galmelia.utils.PhnTitleBar;

public class SelectFilter extends OrmLiteBaseActivity<DatabaseHelper> {
	public static final 				   String  TAG = "SelectFilter";
	private ListView 			  filterList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
	
		// Initialize Application Specific Title Bar 
		PhnTitleBar.initTitleBar(this);
		
		// Set the layout for this activity.  You can find it in res/layout/select_filter.xml
		setContentView(R.layout.select_filter);
		
		PhnTitleBar.setTitles(this, getText(R.string.select_filter).toString(),
				getText(R.string.app_name).toString(),true);

		// Missing extra gives 0, which checks the first StarredFilter value.
		int starredFilter = this.getIntent().getIntExtra("STARRED_FILTER", 0);
	
		ArrayAdapter<Plot.StarredFilter> adapter = new ArrayAdapter<Plot.StarredFilter>(
							this, android.R.layout.simple_list_item_single_choice, Plot.StarredFilter.values());

		filterList = (ListView) findViewById(R.id.filterList);
		filterList.setAdapter(adapter);
		filterList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		filterList.setItemChecked(starredFilter, true);
		
		// Define all of the event handlers
				
		Button myButton;
		myButton = (Button)findViewById(R.id.filterSaveButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSelections();
			}
		});

		myButton = (Button)findViewById(R.id.filterCancelButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}	
	
	@Override
	protected void onPause() {
		Log.v(TAG, "Activity State: onPause()");
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();
		PhnTitleBar.showProgressBar(this, false);
	}
		
	private void saveSelections() {
		Log.v(TAG, "saveSelections()");
		
		Intent resIntent = new Intent();
		// The position returned is the ordinal of the chosen StarredFilter value.
		resIntent.putExtra("STARRED_FILTER",filterList.getCheckedItemPosition());
		setResult(RESULT_OK,resIntent);

		finish();
	}

}
