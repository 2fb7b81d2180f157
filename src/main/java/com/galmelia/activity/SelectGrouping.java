/*
 * Single-choice list of the current field's FACTOR variates that have a discrete scale, used to
 * pick the field's grouping factor. The field is resolved as in SelectFactors, from PhenomApp or
 * from FIELD_ID after recreation. When no discrete factors exist a dialog says so, and its Ok
 * button closes the screen. The choice is stored per field under "groupingfactor_<fieldId>" and
 * passed to field.setGroupingValue; no activity result is set.
 */
package com.galmelia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.util.List;

public class SelectGrouping extends OrmLiteBaseActivity<DatabaseHelper> {
	public static final 				   String  TAG = "SelectGrouping";
	private        static final 		   String  SETTINGS_GROUPING_FACTOR = "groupingfactor";
	private PhnPreferences phnPrefs;
	private Field				  field;
	private ListView 			  factorList;
	/**
	 * Kept in a field so onDestroy can dismiss it.
	 */
	private AlertDialog			alertDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
	
		// Initialize Application Specific Title Bar 
		PhnTitleBar.initTitleBar(this);
		
		// Set the layout for this activity.  You can find it in res/layout/select_grouping.xml
		setContentView(R.layout.select_grouping);
		
		PhnTitleBar.setTitles(this, getText(R.string.select_grouping).toString(),
				getText(R.string.app_name).toString(),true);

		phnPrefs = PhnPreferences.getPreferences();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setIcon(R.drawable.phenom_networks);
		// Not cancelable, so the dialog can only be closed by Ok, which also finishes the
		// activity.
		builder.setCancelable(false);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});

		// Built once here and shown only when the field has no discrete factors.
		alertDialog = builder.create();
		
		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();
		
		if (savedInstanceState != null) {
			field = fieldDao.queryForId(savedInstanceState.getInt("FIELD_ID",0));
			PhenomApp app = (PhenomApp)this.getApplication();
			app.setField(field);
		}
		else {
			field  = ((PhenomApp)this.getApplication()).getField();
		}
		
		List<Variate> vList = field.getVariatesList(Variate.Type.FACTOR);
		List<Variate> discreteFactors = new ArrayList<Variate>();
		Variate 	 factor;
		
		// Only factors with a discrete scale can be used for grouping
		for (int i=0; i<vList.size(); i++) {
			factor = vList.get(i);
			// Only factors with a discrete scale are kept.
			if (factor.hasScaleDis())
				discreteFactors.add(factor);
		}
		
		// The empty list is still attached below, so the screen stays behind the dialog until Ok
		// is pressed.
		if (discreteFactors.isEmpty()) { 
			alertDialog.setTitle(getText(R.string.grouping));
			alertDialog.setMessage(getText(R.string.no_dis_factors_in_field));
			alertDialog.show();
		}
		
		ArrayAdapter<Variate> adapter = new ArrayAdapter<Variate>(this, 
				android.R.layout.simple_list_item_single_choice, discreteFactors);

		factorList = (ListView) findViewById(R.id.factorList);
		factorList.setAdapter(adapter);
		factorList.setItemsCanFocus(false);
		factorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
		// Define all of the event handlers
				
		Button myButton;
		myButton = (Button)findViewById(R.id.selectSaveButton);
		myButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSelections();
				finish();
			}
		});

		myButton = (Button)findViewById(R.id.selectClearButton);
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
	protected void onDestroy() {
		// Dismissing here avoids leaking the dialog's window when the activity is destroyed while
		// it is showing.
		alertDialog.dismiss();
		super.onDestroy();
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("FIELD_ID",field.getId());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	private void loadSelections() { 
		String saved;
		// For field id 5 the key is "groupingfactor_5"; its value is a single variate id, not a
		// list.
		String key = SETTINGS_GROUPING_FACTOR+"_"+Integer.toString(field.getId());

		if (phnPrefs.contains(key)) {
			saved = phnPrefs.getPreference(key);
			for(int i=0;i<factorList.getCount();i++) {
				// Checks the row whose id equals the stored value, e.g. "7" checks the factor with
				// id 7; with no match nothing is checked.
				if (saved.equals(Integer.toString(((Variate)factorList.getItemAtPosition(i)).getId())))
						factorList.setItemChecked(i, true);
			}
		}
	}
	
	private void saveSelections() {
		String key  = SETTINGS_GROUPING_FACTOR+"_"+Integer.toString(field.getId());
		String saved = "";
		Variate selected = null;
    	
		// Get the selected item from the list
		for (int i=0; i < factorList.getCount(); i++) {		
			// Single-choice mode allows at most one checked row, so the loop stops at the first
			// one found.
			if (factorList.isItemChecked(i)) {
				selected = (Variate)factorList.getItemAtPosition(i);
				saved =  Integer.toString(selected.getId());
				break;
			}
		}
		// When no row is checked the key is removed, so the next load leaves every row unchecked.
		if (saved == "")
			phnPrefs.removePreference(key);
		else
			phnPrefs.savePreference(key,saved);
		
		// selected is null when no row is checked, and that null is passed on to the field.
		field.setGroupingValue(selected);
	}
	
	/**
	 * Only clears the on-screen ticks; pressing Save afterwards removes the stored preference.
	 */
	private void clearSelections() {
		for (int i=0;i<factorList.getCount();i++) {
			factorList.setItemChecked(i, false);
		}
	}
	
}
