/*
 * Lets the user pick one column to sort by, along with a direction and a comparison kind, and
 * stores those choices in preferences. The "sortType" intent extra picks one of two key sets:
 * "PLOT" uses the plot keys, and any other value uses the observation keys, both when loading in
 * onCreate and when saving in saveSelections. The list holds the field's factors, filtered by the
 * per-field factor selection. For "OBS" it also holds the filtered variates, and it always ends
 * with a synthetic "Plot" entry. Tapping a row chains a direction dialog into a type dialog. The
 * chosen values live in fields until Save persists them.
 */
package com.galmelia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Iterator;
import java.util.List;

public class SelectSort extends OrmLiteBaseActivity<DatabaseHelper> {
	public static final String TAG = "SelectSort";
	
	/**
	 * The plot and observation sorts each keep their own three keys, so choosing one sort never
	 * overwrites the other.
	 */
	public static final String SELECTED_SORT_INDEX="selectedSortIndex";
	public static final String SELECTED_SORT_TYPE_INDEX="selectedSortTypeIndex";
	public static final String SELECTED_FACTOR="selectedFactor";
	public static final String SELECTED_SORT_OBS_INDEX="selectedSortObsIndex";
	public static final String SELECTED_SORT_OBS_TYPE_INDEX="selectedSortObsTypeIndex";
	public static final String SELECTED_OBS_FACTOR="selectedObsFactor";
	public static final String SORT_TYPE = "sortType";

	/**
	 * These key prefixes are the same strings SelectVariables writes. Each key, suffixed with the
	 * field id, holds a comma-joined list of Variate ids.
	 */
	private static final String SETTINGS_SELECTED_FACTORS = "selectedfactors";
	private static final String SETTINGS_SELECTED_VARIATES = "selectedvariables";
	private PhnPreferences phnPrefs;
	private ListView factorListView;
	private Field field;
	/**
	 * Holds a column name rather than an id. For both indexes, 0 means ascending or alpha-numeric
	 * and 1 means descending or numeric, matching the order of the dialog choices.
	 */
	private String selectedFactor;
	private int selectedSortIndex;
	private int selectedSortTypeIndex;
	private String sortType;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		
		// Title Bar
		PhnTitleBar.initTitleBar(this);

		setContentView(R.layout.activity_select_sort);

		phnPrefs = PhnPreferences.getPreferences();
		
		if(getIntent() != null)
		{
			// This value decides below which set of preference keys is read and later written.
			sortType = getIntent().getStringExtra(SORT_TYPE);
		}
		
		if(sortType.equals("PLOT"))
		{
		// An empty stored value falls back to index 0; any other stored value is parsed as an
		// integer.
		selectedSortIndex = phnPrefs.getPreference(SELECTED_SORT_INDEX).equals("") ?
				0 : Integer.parseInt(phnPrefs.getPreference(SELECTED_SORT_INDEX));
		
		selectedSortTypeIndex = phnPrefs.getPreference(SELECTED_SORT_TYPE_INDEX).equals("") ? 
				0 : Integer.parseInt(phnPrefs.getPreference(SELECTED_SORT_TYPE_INDEX));
		
		selectedFactor = phnPrefs.getPreference(SELECTED_FACTOR);
		}
		else
		{
		selectedSortIndex = phnPrefs.getPreference(SELECTED_SORT_OBS_INDEX).equals("") ?
				0 : Integer.parseInt(phnPrefs.getPreference(SELECTED_SORT_OBS_INDEX));
		
		selectedSortTypeIndex = phnPrefs.getPreference(SELECTED_SORT_OBS_TYPE_INDEX).equals("") ? 
				0 : Integer.parseInt(phnPrefs.getPreference(SELECTED_SORT_OBS_TYPE_INDEX));
		
		selectedFactor = phnPrefs.getPreference(SELECTED_OBS_FACTOR);
		}

		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();

		if (savedInstanceState != null) {
			field = fieldDao.queryForId(savedInstanceState.getInt("FIELD_ID", 0));
			((PhenomApp) getApplication()).setField(field);
		}
		else {
			field = ((PhenomApp) getApplication()).getField();
		}
		
		// filterFactors removes unselected factors from this list in place, so the list shown is
		// already narrowed.
		List<Variate> factorsList = field.getVariatesList(Variate.Type.FACTOR);
		filterFactors(factorsList);
		
		if(sortType.equals("OBS"))
		{
			List<Variate> variatesList = field.getVariatesList(Variate.Type.VARIATE);
			filterVariates(variatesList);
			// Variates are appended after the factors, so for "OBS" the rows run factors, then
			// variates, then Plot.
			factorsList.addAll(variatesList);
		}
		// This entry is built here rather than read from the database. It is added last so plot
		// order can be chosen like any other column, and its name "Plot" is what gets saved.
		Variate plot = new Variate("Plot", field, Variate.Type.UNKNOWN, Variate.DataType.UNKNOWN, false);
		factorsList.add(plot);

		// Rows display only Variate names. The second line is filled in only on the row whose name
		// equals selectedFactor. For example, if selectedFactor is "Plot", the sort index is 1 and
		// the type index is 0, that row reads "(descending,alpha-numeric)". Because matching is by
		// name, two entries with the same name would both show the label.
		final ArrayAdapter<Variate> adapter = new ArrayAdapter<Variate>(SelectSort.this, android.R.layout.simple_list_item_2, android.R.id.text1, factorsList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView nameText = (TextView) view.findViewById(android.R.id.text1);
				TextView orderText = (TextView) view.findViewById(android.R.id.text2);

				nameText.setText(factorsList.get(position).getName());
				orderText.setText(selectedFactor.equals(nameText.getText().toString()) ?  "(" + 
							 (selectedSortIndex == 0 ? "ascending" : "descending") + "," +
							 (selectedSortTypeIndex == 0 ? "alpha-numeric" : "numeric") + ")" : "");

				return view;
			}
		};

		PhnTitleBar.setTitles(this, this.getText(R.string.sort_by_factor).toString(), this.getText(R.string.app_name).toString(), true);

		factorListView = (ListView) findViewById(R.id.factorList);
		factorListView.setAdapter(adapter);
		factorListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// selectedFactor changes as soon as a row is tapped. Both dialogs are non-cancelable, so
		// the user must pick a direction and then a type. The labels refresh only after the type
		// is chosen, through notifyDataSetChanged.
		factorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				 
				 selectedFactor = factorsList.get(position).getName();
				  
				 ArrayList<String> sList = new ArrayList<>();
				 sList.add("Ascending");
				 sList.add("Descending");
				 CharSequence [] sListSequence = sList.toArray(new CharSequence [sList.size()]);
				 
				 AlertDialog.Builder builder = new AlertDialog.Builder(SelectSort.this).setCancelable(false)
						.setSingleChoiceItems(sListSequence, selectedSortIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						selectedSortIndex = which;
						
						ArrayList<String> sTypeList = new ArrayList<>();
						sTypeList.add("Alpha-numeric");
						sTypeList.add("Numeric");
						CharSequence[] sTypeListSequence = sTypeList.toArray(new CharSequence[sTypeList.size()]);
						
						AlertDialog.Builder sortTypeBuilder = new AlertDialog.Builder(SelectSort.this).setCancelable(false)
									.setSingleChoiceItems(sTypeListSequence, selectedSortTypeIndex, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface typeDialog, int typeIndex) {
								typeDialog.dismiss();
								selectedSortTypeIndex = typeIndex;
								adapter.notifyDataSetChanged();
							}
						});
						sortTypeBuilder.show();
					}
				});
				 builder.show();
			}
		});

		Button btnSelectSave = (Button) findViewById(R.id.selectSaveButton);
		btnSelectSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSelections();
			}
		});

		Button btnSelectCancel = (Button) findViewById(R.id.selectCancelButton);
		btnSelectCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();

		PhnTitleBar.showProgressBar(SelectSort.this, false);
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

	/**
	 * With no saved key for this field, the list is left untouched and every factor is offered.
	 * Otherwise each factor whose id, written as a decimal string, is missing from the comma list
	 * is removed through the iterator. An empty saved string leaves a single empty entry, which
	 * removes every factor.
	 */
	private void filterFactors(List<Variate> list) {

		if (phnPrefs.contains(SETTINGS_SELECTED_FACTORS.concat("_").concat(Integer.toString(field.getId()))))
		{
			String savedFactors = phnPrefs.getPreference(SETTINGS_SELECTED_FACTORS.concat("_").concat(Integer.toString(field.getId())));
			ArrayList<String> selectedFactorsList = new ArrayList<String>(Arrays.asList(savedFactors.split(",")));
			Iterator<Variate> iterator = list.iterator();
			
			while (iterator.hasNext())
			{
				Variate v = iterator.next();

				if (!selectedFactorsList.contains(Integer.toString(v.getId())))
				{
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * Same filtering as filterFactors, but against the per-field variate selection written by
	 * SelectVariables.
	 */
	private void filterVariates(List<Variate> list) {

		if (phnPrefs.contains(SETTINGS_SELECTED_VARIATES.concat("_").concat(Integer.toString(field.getId()))))
		{
			String savedVariates = phnPrefs.getPreference(SETTINGS_SELECTED_VARIATES.concat("_").concat(Integer.toString(field.getId())));
			ArrayList<String> selectedVariatesList = new ArrayList<String>(Arrays.asList(savedVariates.split(",")));
			Iterator<Variate> iterator = list.iterator();
			
			while (iterator.hasNext())
			{
				Variate v = iterator.next();

				if (!selectedVariatesList.contains(Integer.toString(v.getId())))
				{
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Writes the three values under the key set chosen by sortType. If no row was tapped, the
	 * values loaded in onCreate are written back unchanged. The result carries no intent, so
	 * callers must read the preferences themselves.
	 */
	private void saveSelections() {
		Log.v(TAG, "saveSelections()");
		
		if(sortType.equals("PLOT"))
		{
		phnPrefs.savePreference(SELECTED_SORT_INDEX, String.valueOf(selectedSortIndex));
		phnPrefs.savePreference(SELECTED_SORT_TYPE_INDEX, String.valueOf(selectedSortTypeIndex));
		phnPrefs.savePreference(SELECTED_FACTOR, selectedFactor);
		}
		else
		{
		phnPrefs.savePreference(SELECTED_SORT_OBS_INDEX, String.valueOf(selectedSortIndex));
		phnPrefs.savePreference(SELECTED_SORT_OBS_TYPE_INDEX, String.valueOf(selectedSortTypeIndex));
		phnPrefs.savePreference(SELECTED_OBS_FACTOR, selectedFactor);
		}
		
		
		setResult(RESULT_OK, null);
		finish();
	}
}
