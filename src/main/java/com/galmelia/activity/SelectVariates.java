/*
 * Lets the user tick which variates of type VARIATE in the current field are selected, keeps that
 * choice per field in preferences, and hands it back to the calling activity. onCreate resolves
 * the field, fills a multiple-choice list, wires the four buttons and calls loadSelections once.
 * The saved value is a comma-separated list of variate ids stored under "selectedvariables_" plus
 * the field id. saveSelections writes that string, returns it in the SAVED_ITEMS extra with
 * RESULT_OK and finishes, while Cancel finishes without calling setResult.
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

public class SelectVariates extends OrmLiteBaseActivity<DatabaseHelper>{


	public static final String TAG = "SelectVariables";

	/**
	 * Prefix of the per-field preference key; with field id 7 the full key is
	 * "selectedvariables_7", which loadSelections and saveSelections must build identically.
	 */
	private static final String SETTINGS_SELECTED_VARIABLES = "selectedvariables";


	/**
	 * Set in onCreate and needed afterwards for the preference key and for onSaveInstanceState.
	 */
	private Field field;
	private PhnPreferences phnPrefs;

	private ListView variableList;



	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.v(TAG,"Activity State: onCreate()");
		super.onCreate(savedInstanceState);

		//Setup layout/title bar etc
		PhnTitleBar.initTitleBar(this);
		setContentView(R.layout.select_variables);


		phnPrefs = PhnPreferences.getPreferences();

		//Get the field object
		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();
		// After the activity is recreated, the field is reloaded from the database by the id
		// stored in onSaveInstanceState (0 if the key is missing) and put back into the
		// application object; on a fresh start the application object supplies it.
		if(savedInstanceState != null){
			int fieldId = savedInstanceState.getInt("FIELD_ID", 0);
			field = fieldDao.queryForId(fieldId);
			//Place field back into the application object
			((PhenomApp)getApplication()).setField(field);
		}
		else{
			//Get the field from the application object
			field = ((PhenomApp)getApplication()).getField();
		}


		//List of all variates for the current field
		List<Variate> variatesList = field.getVariatesList(Variate.Type.VARIATE);

		//Bind the array adapter (that holds the variatesList)
		ArrayAdapter<Variate> variatesAdapter = new ArrayAdapter<Variate>(this, android.R.layout.simple_list_item_multiple_choice, variatesList);

		//Set the title
		String title = getText(R.string.select_variables).toString();
		String subtitle = getText(R.string.app_name).toString();
		PhnTitleBar.setTitles(SelectVariates.this, title, subtitle, true);



        variableList = (ListView)findViewById(R.id.variableList);
        variableList.setAdapter(variatesAdapter);

        // Rows must not take focus so that a tap reaches the list and toggles the check mark.
        variableList.setItemsCanFocus(false);
        // Multiple-choice mode makes the list track each row's checked state, which setItemChecked
        // and isItemChecked in the helper methods depend on.
        variableList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);




        Button okButton = (Button)findViewById(R.id.selectSaveButton);
        okButton.setOnClickListener(new View.OnClickListener() {
   	        @Override
			public void onClick(View v) {
   	        	saveSelections();
	        }
        });

        Button selectAllButton = (Button)findViewById(R.id.selectSelectAllButton);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
   	        @Override
			public void onClick(View v) {
   	        	setSelections();
	        }
        });

        Button clearAllButton = (Button)findViewById(R.id.selectClearAllButton);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
   	        @Override
			public void onClick(View v) {
   	        	clearSelections();
	        }
        });




        // Defines the cancel button functionality
        Button cancelButton = (Button)findViewById(R.id.selectCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
   	        @Override
			public void onClick(View v) {
   	        	// Nothing is written to preferences, so the stored selection stays as it was.
   	        	finish();
	        }
        });

    	// Runs once, so a pause and resume keeps the user's unsaved checks.
    	loadSelections();
	}



	@Override
    protected void onResume() {
		Log.v(TAG,"Activity State: onResume()");
        super.onResume();

        // Turns the title bar progress indicator off each time the screen comes back to the front.
        PhnTitleBar.showProgressBar(this, false);
    }



	@Override
	protected void onPause(){
		Log.v(TAG,"Activity State: onPause()");
		super.onPause();

	}


	@Override
	public void onSaveInstanceState(Bundle outState){
		// Stores the field id so onCreate can query the field again after recreation.
		outState.putInt("FIELD_ID", field.getId());
		super.onSaveInstanceState(outState);
	}


    /**
     * Checks every row from 0 to getCount() - 1; also serves as the default when no selection has
     * been saved for this field.
     */
    private void setSelections(){

		int count = variableList.getCount();
		for(int i=0; i<count; i++){
			variableList.setItemChecked(i, true);
		}
    }

    private void clearSelections(){

		int count = variableList.getCount();
		for(int i=0; i<count; i++){
			variableList.setItemChecked(i, false);
		}
    }


	/**
	 * If a saved list exists, checks each row whose variate id appears in it and leaves the other
	 * rows alone; otherwise every row is checked. For saved "3,5" and rows with ids 3, 4 and 5,
	 * the rows for 3 and 5 get checked.
	 */
	private void loadSelections(){

		if(phnPrefs.contains(SETTINGS_SELECTED_VARIABLES + "_" + Integer.toString(field.getId()))){

			String savedVariatesStr = phnPrefs.getPreference(SETTINGS_SELECTED_VARIABLES + "_" + Integer.toString(field.getId()));

			// An empty saved string splits into one empty element, which matches no id, so nothing
			// is checked. Ids of variates no longer in the list are simply ignored.
			String[] savedVariatesArr = savedVariatesStr.split(",");
			ArrayList<String>savedVariates = new ArrayList<String>(Arrays.asList(savedVariatesArr));

			int count = variableList.getCount();

			for(int i=0; i<count; i++){
				// Comparison is between strings, so ids must be formatted with Integer.toString
				// exactly as getSavedItems writes them.
				if(savedVariates.contains(Integer.toString(((Variate) variableList.getItemAtPosition(i)).getId()))){
					variableList.setItemChecked(i, true);
				}
			}
		}
		else{
			setSelections();
		}

	}



	/**
	 * Persists the selection first, then returns the same string to the caller so both hold
	 * matching data.
	 */
	private void saveSelections(){


 		Log.v(TAG, "saveSelections()");
 		String items = getSavedItems();

 		phnPrefs.savePreference(SETTINGS_SELECTED_VARIABLES+"_"+Integer.toString(field.getId()), items);

 		Intent intent = new Intent();

 		intent.putExtra("SAVED_ITEMS", items);
 		setResult(RESULT_OK, intent);

		finish();
	}



    /**
     * Joins the ids of checked rows in list order with commas and no leading comma: rows with ids
     * 3, 4 and 5 with 3 and 5 checked give "3,5"; no checked rows give "".
     */
    private String getSavedItems(){

     	String saveItems = "";

		for(int i=0, len=variableList.getCount(); i <len; i++){
			if(variableList.isItemChecked(i)){
				if(saveItems.length() >0){
					saveItems += ",";
					saveItems += Integer.toString(((Variate) variableList.getItemAtPosition(i)).getId());
				}
				else{
					saveItems += Integer.toString(((Variate) variableList.getItemAtPosition(i)).getId());
				}
			}
		}
		return saveItems;

    }



}
