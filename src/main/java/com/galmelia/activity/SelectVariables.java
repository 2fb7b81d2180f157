/*
 * Shows one multiple-choice list of the field's factors followed by its variates, and stores which
 * rows are checked as two per-field preferences of comma-joined Variate ids. The field comes from
 * the application object, or on re-creation from the id saved in onSaveInstanceState. When the
 * "FreezePlotNames" preference is "Yes" (case ignored), the factor named by R.string.unique_name
 * is left out of the list so it cannot be unchecked. getSavedFactors then always writes that
 * factor's id first. Save writes both keys and returns the same strings as the "SAVED_VARIATES"
 * and "SAVED_FACTORS" extras.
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

import java8.util.stream.StreamSupport;

public class SelectVariables extends OrmLiteBaseActivity<DatabaseHelper> {

	public static final String TAG = "SelectVariables";
	private static final String SETTINGS_SELECTED_VARIABLES = "selectedvariables";
	private static final String SETTINGS_SELECTED_FACTORS = "selectedfactors";
	private PhnPreferences phnPrefs;
	private ListView variableListView;
	/**
	 * variatesList and factorsList define the two groups. Membership in them is how the checked
	 * rows in the shared list are split back into variate ids and factor ids.
	 */
	private List<Variate> variatesList;
	private Field field;
	private List<Variate> factorsList;
	/**
	 * This is the adapter's backing list, with factors first and then variates.
	 */
	private List<Variate> variablesList = new ArrayList<Variate>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.v(TAG, "Activity State: onCreate()");

		super.onCreate(savedInstanceState);

		// Title Bar
		PhnTitleBar.initTitleBar(this);

		setContentView(R.layout.select_variables);

		phnPrefs = PhnPreferences.getPreferences();

		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();

		if (savedInstanceState != null) {
			field = fieldDao.queryForId(savedInstanceState.getInt("FIELD_ID", 0));
			((PhenomApp) getApplication()).setField(field);
		}
		else {
			field = ((PhenomApp) getApplication()).getField();
		}

		variatesList = field.getVariatesList(Variate.Type.VARIATE);

		// Wrapped in a new ArrayList, so removing the unique-name factor below changes only this
		// list and not the one the field returned.
		factorsList = new ArrayList<Variate>(field.getVariatesList(Variate.Type.FACTOR));

        /* Don't allow deselection of unique name factor, if "Freeze plot names" is set to "Yes" in settings */
        Variate uniqueNameFactor = StreamSupport.stream(factorsList)
            .filter(v -> v.getName().equals(getString(R.string.unique_name)))
            .findFirst()
            .orElse(null);
        // Matching is by name against the string resource, and only the first match is found and
        // removed.
        if (uniqueNameFactor != null && shouldFreezePlotNames()) {
            factorsList.remove(uniqueNameFactor);
        }

		variablesList.addAll(factorsList);
		variablesList.addAll(variatesList);

		// ArrayAdapter labels each row with the Variate's toString().
		final ArrayAdapter<Variate> arrayAdapter = new ArrayAdapter<Variate>(SelectVariables.this, android.R.layout.simple_list_item_multiple_choice, variablesList);

		PhnTitleBar.setTitles(this, this.getText(R.string.select_variables).toString(), this.getText(R.string.app_name).toString(), true);

		variableListView = (ListView) findViewById(R.id.variableList);
		variableListView.setAdapter(arrayAdapter);
		variableListView.setItemsCanFocus(false);
		variableListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Button btnSelectSave = (Button) findViewById(R.id.selectSaveButton);
		btnSelectSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSelections();
			}
		});

		Button btnSelectSelectAll = (Button) findViewById(R.id.selectSelectAllButton);
		btnSelectSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelections();
			}
		});

		Button btnSelectClearAll = (Button) findViewById(R.id.selectClearAllButton);
		btnSelectClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSelections();
			}
		});

		Button btnSelectCancel = (Button) findViewById(R.id.selectCancelButton);
		btnSelectCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadSelections();
	}

    /**
     * Compares the stored value to "Yes" ignoring case, so "yes" and "YES" also freeze plot names.
     */
    private boolean shouldFreezePlotNames() {
        return phnPrefs.getPreference("FreezePlotNames").equalsIgnoreCase("Yes");
    }

	@Override
	protected void onResume() {

		Log.v(TAG, "Activity State: onResume()");

		super.onResume();

		PhnTitleBar.showProgressBar(SelectVariables.this, false);
	}

	@Override
	protected void onPause() {

		Log.v(TAG, "Activity State: onPause()");

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("FIELD_ID", field.getId());
		super.onSaveInstanceState(outState);
	}

	private void setSelections() {

		int count = variableListView.getCount();

		for (int x = 0; x < count; x++) {
			variableListView.setItemChecked(x, true);
		}
	}

	private void clearSelections() {

		int count = variableListView.getCount();

		for (int x = 0; x < count; x++) {
			variableListView.setItemChecked(x, false);
		}
	}

	private void loadSelections() {

		// Each group with no saved entry checks every row of that group. Checks are only added.
		if (!phnPrefs.contains(SETTINGS_SELECTED_VARIABLES.concat("_").concat(Integer.toString(field.getId())))) {
			for (int x = 0; x < variableListView.getCount(); x++) {
				if (variatesList.contains(variableListView.getItemAtPosition(x))) {
					variableListView.setItemChecked(x, true);
				}
			}
		}
		else {
			// Saved ids are compared as strings against every row's id. For example, "12,15"
			// checks the rows whose ids are 12 and 15.
			String savedString = phnPrefs.getPreference(SETTINGS_SELECTED_VARIABLES.concat("_").concat(Integer.toString(field.getId())));

			ArrayList<String> variates = new ArrayList<String>(Arrays.asList(savedString.split(",")));

			int count = variableListView.getCount();

			for (int x = 0; x < count; x++) {

				if (variates.contains(Integer.toString(((Variate) variableListView.getItemAtPosition(x)).getId()))) {
					variableListView.setItemChecked(x, true);
				}
			}
		}

		// Factors are handled on their own, so a missing factor key checks all factor rows even
		// when a variate key exists.
		if (!phnPrefs.contains(SETTINGS_SELECTED_FACTORS.concat("_").concat(Integer.toString(field.getId())))) {
			for (int x = 0; x < variableListView.getCount(); x++) {
				if (factorsList.contains(variableListView.getItemAtPosition(x))) {
					variableListView.setItemChecked(x, true);
				}
			}
		}
		else {
			String savedString = phnPrefs.getPreference(SETTINGS_SELECTED_FACTORS.concat("_").concat(Integer.toString(field.getId())));

			ArrayList<String> factors = new ArrayList<String>(Arrays.asList(savedString.split(",")));

			int count = variableListView.getCount();

			for (int x = 0; x < count; x++) {

				if (factors.contains(Integer.toString(((Variate) variableListView.getItemAtPosition(x)).getId()))) {
					variableListView.setItemChecked(x, true);
				}
			}
		}
	}

	/**
	 * Variates are saved first and factors second, and both strings are returned to the caller as
	 * well as stored.
	 */
	private void saveSelections() {

		Log.v(TAG, "saveSelections()");

		String savedVariates = getSavedVariates();

		// Save the selected variates for the field
		phnPrefs.savePreference(SETTINGS_SELECTED_VARIABLES.concat("_").concat(Integer.toString(field.getId())), savedVariates);

		String savedFactors = getSavedFactors();

		// Save the selected factors for the field
		phnPrefs.savePreference(SETTINGS_SELECTED_FACTORS.concat("_").concat(Integer.toString(field.getId())), savedFactors);

		Intent i = new Intent();
		i.putExtra("SAVED_VARIATES", savedVariates);
		i.putExtra("SAVED_FACTORS", savedFactors);

		setResult(RESULT_OK, i);

		finish();
	}

	/**
	 * Collects, in list order, the ids of checked rows that belong to the variate group,
	 * comma-separated. For example, checked variates with ids 8 and 11 give "8,11", and none
	 * checked gives an empty string.
	 */
	private String getSavedVariates() {
		String returnString = "";
		int count = variableListView.getCount();

		for (int x = 0; x < count; x++) {
			Variate v = (Variate) variableListView.getItemAtPosition(x);

			if (variatesList.contains(v)) {
				if (variableListView.isItemChecked(x)) {

					if (returnString.length() > 0) {
						returnString += "," + Integer.toString(((Variate) variableListView.getItemAtPosition(x)).getId());
					}
					else {
						returnString += Integer.toString(((Variate) variableListView.getItemAtPosition(x)).getId());
					}
				}
			}
		}

		return returnString;
	}

	private String getSavedFactors() {
		String returnString = "";
        // The frozen factor is looked up in the field's full factor list because it was removed
        // from factorsList. It has no row, so the loop below cannot add it a second time. For
        // example, with unique-name factor id 3 and checked factors 5 and 7, the result is
        // "3,5,7".
        if (shouldFreezePlotNames()) {
            Variate factor = StreamSupport.stream(field.getVariatesList(Variate.Type.FACTOR))
                .filter(v -> v.getName().equals(getString(R.string.unique_name)))
                .findFirst()
                .orElse(null);
            if (factor != null) {
                returnString += Integer.toString(factor.getId());
            }
        }
		int count = variableListView.getCount();

		for (int x = 0; x < count; x++) {
			Variate v = (Variate) variableListView.getItemAtPosition(x);

			// Only rows from the factor group count here; checked variate rows are left to
			// getSavedVariates.
			if (factorsList.contains(v)) {
				if (variableListView.isItemChecked(x)) {

					if (returnString.length() > 0) {
						returnString += "," + Integer.toString(((Variate) variableListView.getItemAtPosition(x)).getId());
					}
					else {
						returnString += Integer.toString(((Variate) variableListView.getItemAtPosition(x)).getId());
					}
				}
			}
		}

		return returnString;
	}
}
