/*
 * Multi-choice list of the current field's FACTOR variates whose checked set is stored per field
 * in preferences and handed back to the caller. The field comes from PhenomApp, or after
 * recreation from the FIELD_ID saved in onSaveInstanceState, in which case it is also set back on
 * the app. loadSelections restores the ticks; saveSelections stores the checked ids as a
 * comma-separated string and returns it as SAVED_ITEMS with RESULT_OK. Select all and Clear all
 * change only the on-screen ticks until Save is pressed.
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
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.R;
import com.galmelia.data.Field;
import com.galmelia.data.Variate;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnTitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectFactors extends OrmLiteBaseActivity<DatabaseHelper> {
	public static final 				   String  TAG = "SelectFactors";
	/**
	 * Prefix of the per-field preference key, e.g. "selectedfactors_5" for field id 5.
	 */
	private        static final 		   String  SETTINGS_SELECTED_FACTORS = "selectedfactors";
	private PhnPreferences phnPrefs;
	private Field				  field;
	private ListView 			  factorList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
	
		// Initialize Application Specific Title Bar 
		PhnTitleBar.initTitleBar(this);
		
		// Set the layout for this activity.  You can find it in res/layout/select_factors.xml
		setContentView(R.layout.select_factors);
		
		this.phnPrefs = PhnPreferences.getPreferences();
		
		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();
		
		// After recreation the field is reloaded by id so this screen and the rest of the app use
		// the same row.
		if (savedInstanceState != null) {
			field = fieldDao.queryForId(savedInstanceState.getInt("FIELD_ID",0));
			PhenomApp app = (PhenomApp)this.getApplication();
			app.setField(field);
		}
		else {
			field  = ((PhenomApp)this.getApplication()).getField();
		}
		
		List<Variate> vList = field.getVariatesList(Variate.Type.FACTOR);
		
		ArrayAdapter<Variate> adapter = new ArrayAdapter<Variate>(this, android.R.layout.simple_list_item_multiple_choice, vList);
		
		PhnTitleBar.setTitles(this, getText(R.string.select_factors).toString(),
				getText(R.string.app_name).toString(),true);

		factorList = (ListView) findViewById(R.id.factorList);
		factorList.setAdapter(adapter);
		factorList.setItemsCanFocus(false);
		factorList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				
		// Define all of the event handlers
				
		Button myButton;
		myButton = (Button)findViewById(R.id.selectSaveButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSelections();
			}
		});

		myButton = (Button)findViewById(R.id.selectSelectAllButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelections();
			}
		});

		myButton = (Button)findViewById(R.id.selectClearAllButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearSelections();
			}
		});
		
		myButton = (Button)findViewById(R.id.selectCancelButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Must run after the adapter is attached, since it reads and checks rows of factorList.
		loadSelections();
	}	
	
	@Override
	protected void onResume() {
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();
		PhnTitleBar.showProgressBar(this, false);
	}
	
	@Override
	protected void onPause() {
		Log.v(TAG, "Activity State: onPause()");
		super.onPause();
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Read back in onCreate when the activity is recreated.
		savedInstanceState.putInt("FIELD_ID",field.getId());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	private void setSelections() {
		int count = factorList.getCount(); 
		for (int i=0;i<count;i++) {
			factorList.setItemChecked(i, true);
		}
	}
	
	private void clearSelections() {
		int count = factorList.getCount(); 
		for (int i=0;i<count;i++) {
			factorList.setItemChecked(i, false);

		}
	}
	
	private void loadSelections() {
		
		String saved;
		
		if (phnPrefs.contains(SETTINGS_SELECTED_FACTORS+"_"+Integer.toString(field.getId()))) {
			saved = phnPrefs.getPreference(SETTINGS_SELECTED_FACTORS+"_"+Integer.toString(field.getId()));
			
			//Split out the comma separated list items and get all to an array
			ArrayList<String> savedIds = new ArrayList<String>(Arrays.asList(saved.split(","))); 
			int count = factorList.getCount(); 
			for (int i=0;i<count;i++) {
				if (savedIds.contains(Integer.toString(((Variate)factorList.getItemAtPosition(i)).getId()))) {
					factorList.setItemChecked(i, true);
				}
			}
		}
		else {
			// A field with no stored entry starts with every factor checked.
			setSelections();
		}
	}
	
	private void saveSelections() {
		Log.v(TAG, "saveSelections()");
		
		String saveData = getSavedItems();
    	
    	// An empty string is stored when nothing is checked, so the key exists and the next load
    	// checks no rows instead of all.
    	phnPrefs.savePreference(SETTINGS_SELECTED_FACTORS+"_"+Integer.toString(field.getId()),saveData);
    	
    	Intent resIntent = new Intent();
		resIntent.putExtra("SAVED_ITEMS", saveData);
		setResult(RESULT_OK,resIntent);
		finish();
	}
	
	/**
	 * Ids follow list order with commas only between them, e.g. checked rows with ids 3 and 12
	 * give "3,12"; no checked rows give "".
	 */
	private String getSavedItems() {
		String savedItems = "";
		
		for (int i=0; i<factorList.getCount(); i++) {
			if (factorList.isItemChecked(i)) {
				if (savedItems.length() > 0)
					savedItems += "," + Integer.toString(
							((Variate)factorList.getItemAtPosition(i)).getId());
				else
					savedItems += Integer.toString(
							((Variate)factorList.getItemAtPosition(i)).getId());
			}
		}	
		
		return savedItems;
	}	
}
