/*
 * Shows a checkable list of level types for the current field, pre-checks it from a per-field
 * preference, and returns the checked set to the caller. The field comes from the application
 * object, or on re-creation is reloaded by the id that onSaveInstanceState stored and then pushed
 * back into the application. The preference key is "selectedlevels_" plus the field id and holds
 * enum constant names joined by commas. loadSelections reads that key once the adapter is in
 * place, and saveSelections writes it back and also returns it as the "LEVELS" extra before
 * finishing.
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
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnTitleBar;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectLevels extends OrmLiteBaseActivity<DatabaseHelper> {

	public static final String TAG = "SelectLevels";
	public static final String SETTINGS_SELECTED_LEVELS = "selectedlevels";
	private PhnPreferences phnPrefs;
	private ListView levelsListView;
	private Field field;

	/**
	 * Each constant's value equals its own name, but the stored and returned strings are built
	 * from name(), so renaming a constant makes older saved selections stop matching.
	 */
	public enum LevelType {
		Observation("Observation"), Selection("Selection"), Plant("Plant"), PlantObservation("PlantObservation"), PlantSelection("PlantSelection");

		private String value;

		public String getValue() {
			return value;
		}

		private LevelType(String value) {
			this.value = value;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title Bar
		PhnTitleBar.initTitleBar(this);

		// Layout initialization
		setContentView(R.layout.activity_select_levels);
		phnPrefs = PhnPreferences.getPreferences();

		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();

		// A non-null bundle means the activity is being re-created, so the field is looked up
		// again by the saved id, with 0 used if the id is missing.
		if (savedInstanceState != null) {
			field = fieldDao.queryForId(savedInstanceState.getInt("FIELD_ID", 0));
			((PhenomApp) getApplication()).setField(field);
		}
		else {
			field = ((PhenomApp) getApplication()).getField();
		}

		// When the field's plants-only flag is the string "1", only these two levels are offered;
		// otherwise all five constants appear, in declaration order.
		LevelType[] nonPlantLevels = new LevelType[] { LevelType.Observation, LevelType.Selection };

		ArrayAdapter<LevelType> levelsArrayAdapter = field.getPlantsOnly().equals("1") ? new ArrayAdapter<LevelType>(this,
				android.R.layout.simple_list_item_single_choice, nonPlantLevels) : new ArrayAdapter<LevelType>(this,
				android.R.layout.simple_list_item_single_choice, LevelType.values());

		PhnTitleBar.setTitles(this, this.getText(R.string.select_level).toString(), this.getText(R.string.app_name).toString(), true);

		levelsListView = (ListView) findViewById(R.id.levelsList);
		levelsListView.setAdapter(levelsArrayAdapter);
		levelsListView.setItemsCanFocus(false);
		// The row layout draws radio-style markers, but the list itself allows several checked
		// rows, which the select-all, clear-all and save code all depend on.
		levelsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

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

		// Must run after setAdapter, because it walks the adapter's rows to decide which ones to
		// check.
		loadSelections();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();

		PhnTitleBar.showProgressBar(SelectLevels.this, false);
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "Activity State: onPause()");
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The id stored here is what onCreate uses to reload the field after the activity is
		// re-created.
		outState.putInt("FIELD_ID", field.getId());
		super.onSaveInstanceState(outState);
	}

	private void setSelections() {
		int count = levelsListView.getCount();

		for (int x = 0; x < count; x++) {
			levelsListView.setItemChecked(x, true);
		}
	}

	private void clearSelections() {
		int count = levelsListView.getCount();

		for (int x = 0; x < count; x++) {
			levelsListView.setItemChecked(x, false);
		}
	}

	/**
	 * With no saved key for this field, every row is checked. Otherwise each row whose constant
	 * name appears in the comma list is checked and the others are left as they are, so names the
	 * adapter lacks are ignored. For example, "Plant" is ignored on a plants-only field. An empty
	 * saved string splits to a single empty entry, which matches no row, so nothing gets checked.
	 */
	private void loadSelections() {

		if (!phnPrefs.contains(SETTINGS_SELECTED_LEVELS.concat("_").concat(Integer.toString(field.getId())))) {
			setSelections();
		}
		else {
			String savedString = phnPrefs.getPreference(SETTINGS_SELECTED_LEVELS.concat("_").concat(Integer.toString(field.getId())));

			ArrayList<String> levels = new ArrayList<String>(Arrays.asList(savedString.split(",")));

			int count = levelsListView.getCount();

			for (int x = 0; x < count; x++) {

				if (levels.contains(((LevelType) levelsListView.getItemAtPosition(x)).name())) {
					levelsListView.setItemChecked(x, true);
				}
			}
		}
	}

	private void saveSelections() {
		Log.v(TAG, "saveSelections()");

		String levels = getSavedItems();

		// Save levels to prefs for the current field
		phnPrefs.savePreference(SETTINGS_SELECTED_LEVELS.concat("_").concat(Integer.toString(field.getId())), levels);

		// Return levels to the caller
		Intent resultIntent = new Intent();
		// The caller gets the same comma-joined string that was just stored in preferences.
		resultIntent.putExtra("LEVELS", levels);
		setResult(RESULT_OK, resultIntent);

		finish();
	}

	/**
	 * Joins the names of the checked rows in list order, putting a comma only between entries. For
	 * example, with rows Observation, Selection and Plant where the first and third are checked,
	 * the result is "Observation,Plant". With nothing checked, the result is an empty string.
	 */
	private String getSavedItems() {
		String returnString = "";
		int count = levelsListView.getCount();

		for (int x = 0; x < count; x++) {
			if (levelsListView.isItemChecked(x)) {

				if (returnString.length() > 0) {
					returnString += "," + ((LevelType) levelsListView.getItemAtPosition(x)).name();
				}
				else {
					returnString += ((LevelType) levelsListView.getItemAtPosition(x)).name();
				}
			}
		}

		return returnString;
	}
}
