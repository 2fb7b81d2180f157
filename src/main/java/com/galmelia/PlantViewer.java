/*
 * Shows one plant of a field plot: the plot's factor values, its genetic marker values, and a
 * table of that plant's own observations, with buttons that step plant by plant across all plots
 * of the field. onCreate reads the field, plot and plant ids from saved state or the launching
 * intent, loads the plot's plant observations into allPlants and wires the buttons. Each
 * navigation handler updates plotIndex, plot, plotId, plantIds, plantIndex and allPlants together,
 * then calls populatePlotView, which rebuilds the factor line, the marker line, the header row and
 * the data rows. onResume reloads the variate list, filtered by per-field preferences, and the
 * grouping factor before redrawing. New observations come from a dialog: a quantity of one opens
 * ObservationEditor, larger quantities are written directly, one database transaction each.
 */
package com.galmelia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.galmelia.activity.SelectFactors;
import com.galmelia.activity.SelectGrouping;
import com.galmelia.activity.SelectVariables;
import com.galmelia.data.BreedingMethod;
import com.galmelia.data.Field;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.data.VariateDataViewerFactory;
import com.galmelia.utils.LocationUtils;
import com.galmelia.utils.PhnData;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnTitleBar;
import com.galmelia.utils.Utils;
import com.galmelia.view.ObservableHorizontalScrollView;
import com.galmelia.view.ScrollViewListener;
import com.galmelia.view.TwoDObservableScrollView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Activity backed by the ORMLite database helper; it also listens to both scroll views so the
 * header row and the table body scroll sideways together.
 */
public class PlantViewer extends OrmLiteBaseActivity<DatabaseHelper> implements ScrollViewListener {
	private final static String TAG = "PlantViewer";
	/**
	 * Request codes passed to startActivityForResult when opening the factor and variable picker
	 * screens.
	 */
	private static final int SELECT_FACTORS_ACTIVITY = 105;
	private static final int SELECT_VARIABLES_ACTIVITY = 106;
	/**
	 * Preference key prefixes; each is joined with "_" and the field id, so field 12 reads
	 * "selectedfactors_12".
	 */
	private static final String SETTINGS_SELECTED_FACTORS = "selectedfactors";
	private static final String SETTINGS_SELECTED_VARIABLES = "selectedvariables";
	private static final String SETTINGS_GROUPING_FACTOR = "groupingfactor";
	private PhnData phnData;
	/**
	 * Location kinds searched when saveObservationTransaction looks up the plot's last observation
	 * to copy values forward.
	 */
	private static final List<Observation.PhysicalLocation> OBSERVATION_OR_SELECTION = Arrays.asList(Observation.PhysicalLocation.OBSERVATION,
			                                                                                         Observation.PhysicalLocation.SELECTION,Observation.PhysicalLocation.PLANT);
	private Field field;
	private Plot plot;
	private int plotId;
	/**
	 * Ids of the plant observations in the current plot, as returned by getObservationsIds(PLANT);
	 * the next button compares plantIndex with its length to decide when to move to another plot.
	 */
	private int[] plantIds;
	/**
	 * Passed through unchanged to ObservationEditor and to the saved state.
	 */
	private int[] plotIds;
	private int plantId;
	private int plotIndex; // index of this plot in the plot list
	/**
	 * Position of the shown plant in allPlants; populatePlotView reads allPlants.get(plantIndex),
	 * so it has to stay inside that list.
	 */
	private int plantIndex;
	private Observation plant;
	private int obsId;
	private LinearLayout geneticLayout;
	private TextView geneticView;
	private TextView titleTextView;
	private ViewGroup variateLayout;
	private LinearLayout factorLayout;
	private TextView factorView;
	/**
	 * Starts empty, so when no plot id is given the list of plants is empty rather than null.
	 */
	private List<Observation> allPlants=new ArrayList<Observation>();
	private ViewGroup headersLayout;
	private ObservableHorizontalScrollView headersScrollView;
	private TwoDObservableScrollView tdsView;
	/**
	 * Table row currently highlighted after a click; reset to null each time the table is rebuilt.
	 */
	private TableRow hlRow;
	/**
	 * Running count of drawn rows; populateTableHeaders resets it to 0 and each data row takes the
	 * next value to pick its odd or even background.
	 */
	private int rowInd;
	private PhnPreferences phnPrefs;
	private List<Plot> plotList;
	private String[] plotNames;
	/**
	 * One dialog shared by every message; its text is set just before each show.
	 */
	private AlertDialog alertDialog;
	private LocationUtils locationUtils;
	private Plot.StarredFilter starredFilter =Plot.StarredFilter.ANY_STARRED;
	/**
	 * Null when no grouping preference exists for the field; the table then has no "Grouping"
	 * column.
	 */
	private Variate groupingFactor;
	/**
	 * Filtered variates in field order; the value matrix and the header columns both follow this
	 * order, so both must be built from the same list.
	 */
	private List<Variate> variates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		phnPrefs = PhnPreferences.getPreferences();
		setContentView(R.layout.activity_plant_info);
		
		// A single reusable alert whose only button closes it; it is not cancelable, so back or an
		// outside touch leaves it open.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.phenom_networks);
		builder.setCancelable(false);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
		
		locationUtils=new LocationUtils(this);
		phnData = PhnData.getData();
		 
		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();
		RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
		RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();

		// 	Get incoming parameters
		if (savedInstanceState!=null){
			// After recreation only ids are available, so the field is reloaded by id and put back
			// on the application for other screens.
			field = fieldDao.queryForId( savedInstanceState.getInt("FIELD_ID", 0) ); 
			((PhenomApp)getApplication()).setField(field);

			plotId=savedInstanceState.getInt("PLOT_ID", 0); // Gets 0 if no preset
			plantId=savedInstanceState.getInt("PLANT_ID", 0);
			obsId=savedInstanceState.getInt("OBS_ID", 0);
			plantIds=savedInstanceState.getIntArray("PLANT_IDS");
			plotIds=savedInstanceState.getIntArray("PLOT_IDS");
			// The filter is stored as an enum ordinal, and 0 selects the first constant when the
			// key is absent.
			starredFilter= Plot.StarredFilter.values()[savedInstanceState.getInt("STARRED_FILTER", 0)];
		}else{
			// On a fresh start the field comes from the application object and the rest from
			// intent extras, each id defaulting to 0.
			field = ((PhenomApp) getApplication()).getField();

			plotId=getIntent().getIntExtra("PLOT_ID", 0); // Gets 0 if no preset
			plantId=getIntent().getIntExtra("PLANT_ID", 0);
			obsId=getIntent().getIntExtra("OBS_ID", 0);
			plantIds= getIntent().getIntArrayExtra("PLANT_IDS");
			plotIds=getIntent().getIntArrayExtra("PLOT_IDS");
			starredFilter= Plot.StarredFilter.values()[ getIntent().getIntExtra("STARRED_FILTER", 0)];
			
		}

		// set onclick handler for menu button.
		ImageButton btnMenu = findViewById(R.id.btn_menu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMenuDialog();
			}
		});

		plot=null;
		// The plot and its plant list are loaded only for a positive id; with 0 plot stays null
		// and allPlants stays empty.
		if (plotId>0){
			plot = plotDao.queryForId(plotId);
			this.allPlants = plot.getObservations(Observation.PhysicalLocation.PLANT);
		}
		
		//Get ordered plot list for Plot Navigation 
		plotList = field.getPlotsList();

		// Finds the plot's position in the ordered plot list by id; if no id matches, plotIndex
		// keeps its default of 0.
		if(plot!=null)
		{
			for(int i=0;i<plotList.size();i++)
			{
				if(plotList.get(i).getId()==plot.getId())
				{
					this.plotIndex=i;
					break;
				}
			}
		}

		// initialize main layout
		geneticLayout = findViewById(R.id.geneticLayout);
		// Plot names under the current starred filter, passed on to ObservationEditor.
		plotNames = field.getPlotNames(starredFilter);

		plant = null;
		if (obsId >0){
			plant = observationDao.queryForId(obsId);
		}

		titleTextView = findViewById(R.id.tv_title);
		variateLayout = (TableLayout) findViewById(R.id.variateLayout);
		headersLayout = (TableLayout) findViewById(R.id.headers_layout);

		// getVariatesList supplies a list that the two filters then shrink in place, removing
		// factors and then variables that the per-field preferences do not select.
		variates = field.getVariatesList();
		filterFactors(variates);	// return only selected factors
		filterVariates(variates);	// return only selected variables

		// Places plantIndex on the plant whose id was passed in; if none matches it stays 0, the
		// plot's first plant.
		for (Observation a: this.allPlants){
			if (a.getId() == this.plantId) {
				this.plantIndex = allPlants.indexOf(a);
			}
		}
		groupingFactor = getGroupingFactor();	// get grouping factor

		// set the page title bar
		PhnTitleBar.setTitles(this,"",getText(R.string.app_name).toString(),true);
		PhnTitleBar.setLeftTitle(this,getText(R.string.field) + ": "
				+ field.getName() + " (" + field.getLabel() + ")" );

		// Opens the first plant of the first plot that has plants; if no plot has any, the press
		// changes nothing.
		ImageButton first = (ImageButton) findViewById(R.id.buttonFirstPlot);
		first.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] ids=new int[]{};
				int i;
				for(i = 0;i < plotList.size();i++){
					if(i<plotList.size()){
						ids = plotList.get(i).getObservationsIds(Observation.PhysicalLocation.PLANT);
						if (ids.length > 0)
							break;
					}
				}
				// When the loop ends without a match, i equals the list size, so returning here
				// keeps plotList.get(i) from running past the end.
				if(ids.length==0) return;
				plotIndex=i;
				plot=plotList.get(plotIndex);
				plotId=plot.getId();
				plantIds=ids;
				plantIndex=0;
				allPlants=plot.getObservations(Observation.PhysicalLocation.PLANT);
				plant=allPlants.get(plantIndex);

				populatePlotView();
			}
		});

		ImageButton prev = (ImageButton)findViewById(R.id.buttonPrevPlot);
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At the first plant of the plot, this searches earlier plots for one with plants
				// and opens it at its last plant.
				if(plantIndex<=0){

					int[] ids=new int[]{};
					int i;
					// Walks back from the plot before the current one down to index 0. With
					// plotIndex 3, plots 2 and 1 empty and plot 0 holding four plants, it stops at
					// i = 0 and plantIndex becomes 3.
					for(i = plotIndex-1 ;i < plotList.size() && i>=0;i--){
						if(i<plotList.size()){
							ids = plotList.get(i).getObservationsIds(Observation.PhysicalLocation.PLANT);
							if (ids.length > 0)
								break;
						}
					}
					if(ids.length==0) return;
					plotIndex=i;
					plot=plotList.get(plotIndex);
					plotId=plot.getId();
					plantIds=ids;
					plantIndex=ids.length-1;
					allPlants=plot.getObservations(Observation.PhysicalLocation.PLANT);
					plant=allPlants.get(plantIndex);
					populatePlotView();
					return;
				}

				// Inside the same plot the step back is plain; the clamp keeps the index at 0 or
				// above.
				plantIndex--;
				if(plantIndex<0) plantIndex=0;
				populatePlotView();
			}
		});

		Button addObservation = findViewById(R.id.buttonAddObservation);
		addObservation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddObservationDialog();
			}
		});

		ImageButton next = (ImageButton)findViewById(R.id.buttonNextPlot);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// plantIndex stays a valid index: at the last plant of the last plot with plants
				// a press leaves it there.
				if(plantIndex<0) return;

				// With five plants and plantIndex 4, the increment gives 5, which equals the
				// length, so later plots are searched for one with plants.
				plantIndex++;
				if(plantIndex>=plantIds.length){
					int[] ids=new int[]{};
					int i;
					for(i = plotIndex+1 ;i < plotList.size();i++){
						if(i<plotList.size()){
							ids = plotList.get(i).getObservationsIds(Observation.PhysicalLocation.PLANT);
							if (ids.length > 0)
								break;
						}
					}
					// No later plot has plants, so the index stays at this plot's last plant and the
					// view is not redrawn.
					if(ids.length==0) {
						plantIndex=plantIds.length-1;
						return;
					}
					plotIndex=i;
					plot=plotList.get(plotIndex);
					plotId=plot.getId();
					plantIds=ids;
					plantIndex=0;
					allPlants=plot.getObservations(Observation.PhysicalLocation.PLANT);
					plant=allPlants.get(plantIndex);
				}
				populatePlotView();
			}
		});
		

		// Scans backward from the last plot for one with plants and opens that plot at its first
		// plant.
		ImageButton last = (ImageButton)findViewById(R.id.buttonLastPlot);
		last.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int[] ids=new int[]{};
				int i;
				for(i = plotList.size()-1 ;i < plotList.size() && i>=0;i--){
					if(i<plotList.size()){
						ids = plotList.get(i).getObservationsIds(Observation.PhysicalLocation.PLANT);
						if (ids.length > 0)
							break;
					}
				}
				if(ids.length==0) return;
				plotIndex=i;
				plot=plotList.get(plotIndex);
				plotId=plot.getId();
				plantIds=ids;
				plantIndex=0;
				allPlants=plot.getObservations(Observation.PhysicalLocation.PLANT);
				plant=allPlants.get(plantIndex);
				populatePlotView();
			}
		});


		// initialize variates layout
		factorLayout = findViewById(R.id.factorLayout);
		headersScrollView = findViewById(R.id.headers_scroll_view);
		// Both scroll views report to onScrollChanged, which mirrors horizontal movement from one
		// onto the other.
		headersScrollView.setScrollViewListener(this);
		tdsView = findViewById(R.id.plot_population_info_scrollview);
		tdsView.setScrollViewListener(this);
		// The factor text view is made once and stays in factorLayout; populatePlotObs only
		// changes its text. The genetic view, by contrast, is made again on each redraw because
		// geneticLayout is cleared.
		factorView = new TextView(this);
		factorView.setTextAppearance(this, R.style.phn_Text_Large);
		factorView.setTextColor(getResources().getColor(R.color.phn_text));
		factorView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		factorLayout.setPadding(5,0,5,2);	
		factorLayout.addView(factorView);
	}

	/**
	 * Writes the ids that onCreate reads back after recreation under the same keys; reading
	 * plot.getId() needs a loaded plot.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("FIELD_ID",field.getId());
		savedInstanceState.putInt("PLOT_ID",plot.getId());
		savedInstanceState.putIntArray("PLOT_IDS",plotIds);
		savedInstanceState.putInt("STARRED_FILTER",starredFilter.ordinal());
		savedInstanceState.putIntArray("PLANT_IDS",plantIds);
		savedInstanceState.putInt("PLANT_ID",plantId);
		savedInstanceState.putStringArray("PLOT_NAMES",plotNames);

		super.onSaveInstanceState(savedInstanceState);
	}
	/**
	 * Builds the add-observation dialog: hides the plant option, preselects the type last used for
	 * this field, keeps a quantity stepper and branches on the quantity when OK is pressed.
	 */
	private void showAddObservationDialog()
	{
		final Dialog dialog = new Dialog(PlantViewer.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_add_observation);
		dialog.setCancelable(true);
		dialog.show();

		// With the plant option hidden, only observation or selection can be chosen.
		dialog.findViewById(R.id.rb_plant).setVisibility(View.GONE);

		RadioGroup r=((RadioGroup)dialog.findViewById(R.id.radio_group));
		// This screen stores PLANT_SELECTION; the plot viewer stores SELECTION for the same field.
		int lastType = DataManager.getInstance().getLastUsedObservationTypeForField(field.getId());
		if(lastType==Observation.PhysicalLocation.SELECTION.ordinal() || lastType==Observation.PhysicalLocation.PLANT_SELECTION.ordinal())
			r.check(R.id.rb_selection);
		else
			r.check(R.id.rb_observation);

		final EditText quantityEditText = (EditText) dialog.findViewById(R.id.et_obs_quantity);
		quantityEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A lone "0" is cleared as soon as it is typed, so the box is either empty or
				// starts with another digit.
				if (s.length() == 1 && s.toString().equals("0")) {
					quantityEditText.setText("");
				}
			}
		});

		dialog.findViewById(R.id.btn_minus).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty box counts as 0.
				int quantity = quantityEditText.length() == 0 ? 0 : Integer.parseInt(quantityEditText.getText().toString());
				// Minus stops at 1: 2 becomes 1 and 1 stays 1; an empty box also stays empty.
				if (quantity > 1)
					quantityEditText.setText(String.valueOf(--quantity));
			}
		});
		dialog.findViewById(R.id.btn_plus).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				int quantity = quantityEditText.length() == 0 ? 0 : Integer.parseInt(quantityEditText.getText().toString());
				// Plus treats an empty box as 0, so the first press shows 1.
				quantityEditText.setText(String.valueOf(++quantity));
			}
		});

		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Without a quantity the dialog stays open.
				if (quantityEditText.length() == 0) return;
				dialog.dismiss();
				Utils.hideKeyboard(PlantViewer.this);
				RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.radio_group);
				// The chosen kind is stored per field as an ordinal and read back the next time
				// this dialog opens.
				boolean isSelection = radioGroup.getCheckedRadioButtonId() == R.id.rb_selection;
				Observation.PhysicalLocation phl=isSelection ? Observation.PhysicalLocation.PLANT_SELECTION : Observation.PhysicalLocation.PLANT_OBSERVATION;
				DataManager.getInstance().addLastUsedObservationTypeForField(field.getId(),phl.ordinal());


				// Exactly one opens the editor for the user to fill in; any other count creates
				// that many observations here without the editor.
				int count = Integer.parseInt(quantityEditText.getText().toString());
				if (count ==1){
					int lastObservationId=0;
					// With the SingleObservation preference on, the editor gets the id of the
					// plot's last observation; otherwise it gets 0.
					if ( (phnPrefs.getPreference("SingleObservation").equalsIgnoreCase("Yes")) ){
						Observation obs = plot.getLastObservation();
						if (obs!=null) lastObservationId = obs.getId();
					}

					// The editor receives the plant ids of every plot, not only this one, in plot
					// order.
					int[] allPlantIds=getPlantIdsFromAllPlots();
                    Intent i=new Intent(view.getContext(), ObservationEditor.class);
                    i.putExtra("PLOT_ID",plot.getId());
					i.putExtra("PLOT_IDS",plotIds);
					i.putExtra("PLOT_NAMES",plotNames);
					i.putExtra("FIELD_ID",field.getId());
					i.putExtra("OBSERVATION_ID",lastObservationId); // Pass id if using last obs prefs 
					i.putExtra("IS_EDIT",false);
					i.putExtra("IS_SELECTION", phl == Observation.PhysicalLocation.PLANT_SELECTION );
					i.putExtra("PLANT_IDS",allPlantIds);
					i.putExtra("PLANT_ID",plantId);
					startActivityForResult(i,PlotViewer.OBSERVATION_EDITOR_ACTIVITY);
				}else {
					// Each observation is saved in its own transaction, so a count of 3 makes
					// three separate saveObservation calls before the toast and redraw.
					for (int i = 0; i < count; i++) {
						saveObservation(isSelection);
					}
					Toast.makeText(getApplicationContext(), "Observations created successfully",Toast.LENGTH_LONG).show();
					populatePlotView();
				}
			}
		});

		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				Utils.hideKeyboard(PlantViewer.this);
			}
		});
	}
	
	/**
	 * Runs the save inside a database transaction; an SQLException is only logged and is not
	 * passed to the caller.
	 */
	private void saveObservation(final boolean isSelection) {
		try {
			TransactionManager.callInTransaction(getConnectionSource(),
					new Callable<Void>() {
						public Void call() throws Exception {
							saveObservationTransaction(isSelection);
							return null;
						}
					});

		} catch (SQLException e) {
			Log.v(TAG,"  SQLException: "+e);
		}
	}

	/**
	 * Records the change for backup, builds a plant observation or selection for the current plant
	 * with the last known location when there is one, and optionally copies values from the plot's
	 * last observation.
	 */
	private void saveObservationTransaction(boolean isSelection) {
		Log.v(TAG, "Call: saveObservationTransaction()");
		BackupHelper.getInstance().saveChange(field);
		Observation previousObservation=null;
		if (phnPrefs.getPreference("LastObservation").equalsIgnoreCase("Yes")){
			previousObservation=plot.getLastObservation(OBSERVATION_OR_SELECTION); // get last observation
		}

		Observation newObservation;

		if (isSelection){
			BreedingMethod defMethod=DataManager.getInstance().getLastUsedSelectionMethodForField(field.getId());
			// With no remembered selection method for the field, the field's first breeding method
			// is used.
			if (defMethod == null)
				defMethod=BreedingMethod.getList(field).get(0);

			Location loc = locationUtils.getLastLocation();
			if (loc != null) 
				newObservation = plot.createPlantSelection(defMethod, plantId, plant.getPlant(), loc.getLongitude(), loc.getLatitude());
			else 
				newObservation = plot.createPlantSelection(defMethod, plantId, plant.getPlant());

			// Keeps the method code in shared app data under "METHOD_CODE".
			phnData.saveData("METHOD_CODE", defMethod.getCode());
		}else{
			Location loc = locationUtils.getLastLocation();
			if (loc != null) 
				newObservation=plot.createPlantObservation(plantId, plant.getPlant(), loc.getLongitude(), loc.getLatitude());
			else 
				newObservation=plot.createPlantObservation(plantId, plant.getPlant());
		}
		RuntimeExceptionDao<Observation, Integer> observationDao=getHelper().getObservationDao();

		// Set default values
		if (phnPrefs.getPreference("LastObservation").equalsIgnoreCase("Yes") && previousObservation!=null && variates !=null){
			for (Variate variate : variates){
				VariateData.createData(newObservation, variate, VariateData.getValue(previousObservation,variate)!=null ? VariateData.getValue(previousObservation,variate):"");
			}
		}
		
		// The update runs after the data entries are created so the new observation is stored with
		// its final state.
		observationDao.update(newObservation);
		field.isChanged = true;
	}
	
	/**
	 * Returns the position of obsID in a list made of the plot's selections followed by its
	 * observations and plant entries. If the id is absent the last position is returned, so four
	 * entries give 3 and an empty list gives -1.
	 */
	private int updateObservationList(int obsID){
		Log.v(TAG, "Call: updateObservationList(" + obsID + ")");
		int position = 0;
		List<Observation> obsList = plot.getObservations(Observation.PhysicalLocation.SELECTION);
		obsList.addAll( plot.getObservations(Arrays.asList(Observation.PhysicalLocation.OBSERVATION, Observation.PhysicalLocation.PLANT) ));
		position = obsList.size()-1; //Default assume the last item in list is the new obs
		for (Observation o:obsList){
			if (o.getId()==obsID){
				position = o.findInList(obsList);
				break;
			}
		}

		return position;	
	}
	
	/**
	 * Each menu entry dismisses the menu before starting its action, so the menu never stays under
	 * the next screen.
	 */
	private void showMenuDialog (){
		
		final Dialog dialog = new Dialog(PlantViewer.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_plotviewer_menu);
		dialog.setCancelable(true);
		dialog.show();
		
		dialog.findViewById(R.id.plot_menu_grouping).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				showGrouping();
			}
		});

		dialog.findViewById(R.id.plot_menu_settings).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
				showSettings();
			}
		});

		dialog.findViewById(R.id.plot_menu_factors).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				selectFactors();
			}
		});

		dialog.findViewById(R.id.plot_menu_variates).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				selectVariables();
			}
		});

		dialog.findViewById(R.id.plot_menu_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				deletePlant();
			}
		});

	}

	protected void deletePlant() {
		// Only a plant without a phn id can be deleted here; for any other plant, or none, the
		// shared alert shows the cannot-delete message.
		if (plant != null && !plant.hasPhnId()) {
			if (phnPrefs.getPreference("WarnOnDelete")
					.equalsIgnoreCase("Yes")) {
				warnOnDelete();
			} else {
				doDeleteObservation();
			}
		} else {
			alertDialog.setMessage(getText(R.string.cant_delete_web_obs));
			alertDialog.show();
		}
	}
	
	/**
	 * Inflates a custom warning; Continue deletes and closes it, Cancel only closes it.
	 */
	private void warnOnDelete(){
		   
	       LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);     
	       View layout = inflater.inflate(R.layout.delete_warn_alert,(ViewGroup) findViewById(R.id.delete_warn_alert_root));
	       AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       builder.setView(layout);
	       final AlertDialog alert = builder.create();
	
	       Button btnContinue = (Button) layout.findViewById(R.id.dwaButtonContinue);
	       btnContinue.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                doDeleteObservation();
	                alert.cancel();
	            }
	       });
	           
	       Button btnCancel = (Button) layout.findViewById(R.id.dwaButtonCancel);
	       btnCancel.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	               alert.cancel();
	           }
	       });
	
	       alert.show();
	}

	/**
	 * After the plant is deleted the screen has nothing left to show, so the activity finishes.
	 */
	private void doDeleteObservation() {
		if (plant != null) {
			plant.delete();
			finish();
		}
	}

	protected void showSettings() {
		// Setup preferences ...
		Intent i = new Intent(this, Settings.class);
		startActivity(i);
	}

	private void selectFactors() {
		Intent i = new Intent(this, SelectFactors.class);
		startActivityForResult(i, SELECT_FACTORS_ACTIVITY);
	}
	
	private void selectVariables(){
        Intent i=new Intent(this, SelectVariables.class);
        startActivityForResult(i,SELECT_VARIABLES_ACTIVITY);
	}

	protected void showGrouping() {
		Intent i = new Intent(this, SelectGrouping.class);
		startActivity(i);
	}

	/**
	 * Clears the three containers, then redraws for the plant at plantIndex in allPlants. The
	 * plant's observations feed both the factor line and the table, and the header must be built
	 * before the rows so rowInd starts from 0.
	 */
	private void populatePlotView() {
		Log.v(TAG, "Activity Call: populatePlotView()");
		List<Observation> plantObservations;

		variateLayout.removeAllViews();
		headersLayout.removeAllViews();
		geneticLayout.removeAllViews();

		// The plot is fetched again from the field by plotId; if it is not found the screen stays
		// cleared.
		plot=field.getPlotById(this.plotId);
		if(plot != null)
		{
			plant=this.allPlants.get(this.plantIndex);
			plantId=plant.getId();
			// The title word is "plot" for plot-level fields and "entry" otherwise, followed by
			// the plot name and then the plant number.
			titleTextView.setText( (field.getLevel().equals("plot") ? getText(R.string.plot): getText(R.string.entry)) + ": " + plot.getName());
			titleTextView.setText(titleTextView.getText().toString() + ", plant: " +plant.getPlant());

			plantObservations = plot.getPlantObservations(plantId);
			// The matrix has one row per observation in plantObservations and one column per entry
			// of variates, in the same order.
			String[][] matrix=VariateData.getMatrix(plantObservations,variates);
			// The factor line is redrawn only when the plant has observations; otherwise the
			// earlier text stays.
			if(plantObservations.size()>0) populatePlotObs(plantObservations,matrix);



			PlotViewer.LayoutType pvlayout=PlotViewer.LayoutType.UNKNOWN;
			List<Observation> parentsObservations = plot.getParents();

			plot.getPrevious();

			if (parentsObservations.size() > 0) {
				Observation firstParent = parentsObservations.get(0);
				if (firstParent.getPhysicalLocation() == Observation.PhysicalLocation.SOURCE_1)
					pvlayout = PlotViewer.LayoutType.CROSS;

				if (firstParent.getPhysicalLocation() == Observation.PhysicalLocation.MALE_PARENT ||
						firstParent.getPhysicalLocation() == Observation.PhysicalLocation.FEMALE_PARENT ||
						firstParent.getPhysicalLocation() == Observation.PhysicalLocation.PLANT)

					pvlayout = PlotViewer.LayoutType.CROSS;
			}

			// Populate table			
			populateTableHeaders();
			populateObservationsTable(plantObservations, matrix);
		}
	}

	/**
	 * Refreshes the plot, and the plot observation when its field is not loaded, then joins each
	 * factor with a non-empty value as bold short id and value, separated by commas. Two factors
	 * F1 = 1 and F2 = 2 give "<B>F1:</B> 1, <B>F2:</B> 2".
	 */
	private void populatePlotObs(List<Observation> obsList,String[][] matrix) {
		String factorString = "";
		
		//Refresh the plot object
		getHelper().getPlotDao().refresh(plot);
		Observation plotObs = plot.getPlotObservation();
		if (plotObs.getField() == null)
			getHelper().getObservationDao().refresh(plotObs);
		// The values are read from the plot observation itself, not from the matrix of the
		// plant's observations.
		int colIdx=0;
		for (Variate v:variates){
			if (v.getType()==Variate.Type.FACTOR) 
			{
				String value=VariateData.getValue(plotObs, v);
				VariateDataViewerFactory.getViewer(v);
				String vid=v.getShortId();
				if (value!=null && !value.isEmpty()){
					if (factorString.length()!=0) 
						factorString+=", ";
					factorString+="<B>"+vid+":</B> " + value;
				}
			}
			colIdx++;
		}
	
		// Show factors
		factorView.setText(Html.fromHtml(factorString));
	}

	/**
	 * Builds the header row: "Obs #" when a plant id is set, else "Suffix", then "Grouping" when a
	 * grouping factor exists, then the short id of each VARIATE in list order. It also rebuilds
	 * the genetic markers line from the plot observation.
	 */
	private void populateTableHeaders() {
		// populate header row
		rowInd=0;
		List<String> headers = new ArrayList<String>();
		
		if ( plantId != 0){
			headers.add("Obs #");
		}else
			headers.add("Suffix");
		if (groupingFactor!=null)
			headers.add("Grouping");
		
		TableRow headerRow = null;
		Observation plotObs = plot.getPlotObservation();
		String geneticString = "";

		for (Variate v:variates){
			if (v.getType()==Variate.Type.VARIATE){
				headers.add(v.getShortId());
			}
			if (v.getType() == Variate.Type.GENETIC){
				String geneticValue = null;
				if (plotObs != null)
					geneticValue = VariateData.getValue(plotObs, v);
				// Markers with no value on the plot observation are left out; the "Genetic
				// markers:" prefix is shown even when none remain.
				if (geneticValue != null){
					if (geneticString.length()!=0) geneticString+=", ";
					geneticString+="<B>"+v.getShortId()+":</B> " + geneticValue;
				}
			}
		}
		geneticString = "Genetic markers: " + geneticString;
		
		geneticView = new TextView(this);
		geneticView.setTextAppearance(this, R.style.phn_Text_Medium);
		geneticView.setTextColor(getResources().getColor(R.color.phn_text));
		geneticView.setText(Html.fromHtml(geneticString));
		geneticView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		geneticLayout.setPadding(5,0,5,2);	
		geneticLayout.addView(geneticView);

		if (headers.size()>0){
			headerRow = new TableRow(this);
			headerRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

			// An empty date string still adds a cell, so the header lines up with the date column
			// of each data row.
			populateTableRow(headerRow, headers, "",PlotViewer.RowType.HEADER);
			variateLayout.addView(headerRow);
		}
	}

	/**
	 * Adds an optional date cell and then one cell per column value, all with the background and
	 * text colour of the row type; a null date adds no date cell.
	 */
	private void populateTableRow(TableRow row, List<String> columns, String date, PlotViewer.RowType rowType){
		TextView tv = null;
		int background;
		switch( rowType) {
		case ODD:
			background = R.drawable.grid_odd;
			break;
		case EVEN:
			background = R.drawable.grid_even;
			break;
		default: // Header row;
			background = R.drawable.grid_header;
		break;
		}
		// Add date
		if (date != null ){
		tv = new TextView(this);
		tv.setText(date);
		tv.setTextAppearance(this, R.style.phn_Text_Medium);
		tv.setTextColor((rowType == PlotViewer.RowType.HEADER ? getResources().getColor(R.color.phn_grid_header_text):getResources().getColor(R.color.phn_table_color)));	// Pick up colour from resource. 
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(background);
		tv.setPadding(5, 5,5,5);
		tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
		row.addView(tv);
		}
		// Add columns
		for (String columnValue:columns){
			tv = new TextView(this);
			tv.setText(columnValue);
			tv.setTextAppearance(this, R.style.phn_Text_Medium);
			tv.setTextColor((rowType == PlotViewer.RowType.HEADER ? getResources().getColor(R.color.phn_grid_header_text):getResources().getColor(R.color.phn_table_color)));	// Pick up colour from resource. 
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(background);
			tv.setPadding(5, 5,5,5);
			tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));  
			row.addView(tv);
		}
	}

	/**
	 * Adds one row per observation. Rows alternate by rowInd: the first data row takes 0 and is
	 * EVEN, the next ODD, and so on.
	 */
	private void populateObservationsTable(List<Observation> obsList,String[][] matrix) {
		PlotViewer.RowType rt;
				
		hlRow = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
		
		for (int j=0;j<obsList.size();j++) {
			final Observation ob = obsList.get(j);
			
			rt= PlotViewer.RowType.ODD;
			if (rowInd++ % 2 ==0)rt= PlotViewer.RowType.EVEN;
			
			List<String> tableCol=new ArrayList<String>();
			// The first cell is "O(" plus suffix for a plant observation and "S(" for anything
			// else, such as "O(2)".
			tableCol.add("" + (ob.getPhysicalLocation()==Observation.PhysicalLocation.PLANT_OBSERVATION ? "O(": "S(")+ob.getSuffix()+")"); // observation type and suffix
			
			// The grouping column is present only when a grouping factor is set, under the header's
			// "Grouping" cell.
			if (groupingFactor!=null){
				String groupingValue = VariateData.getValue(ob, groupingFactor);
				if (groupingValue!=null) {
					// A stored grouping value is shown as the description of its scale entry; an
					// empty cell keeps the column count when there is no value.
					tableCol.add(groupingFactor.getScaleDis(groupingValue).getDesc());
				}else
					tableCol.add("");
			}
			
			// colIdx advances for every variate, factors and markers included, so matrix columns
			// stay aligned with variates while only VARIATE cells are shown.
			int colIdx=0; //column index in the matrix
			for (Variate v : variates) {
				if (v.getType()==Variate.Type.VARIATE){
					tableCol.add( (matrix[j][colIdx]==null ? "": matrix[j][colIdx]));
				}
				colIdx++;
			}

			final TableRow row = new TableRow(this);
			// The row id is the observation id, which the click handler sends as OBSERVATION_ID.
			row.setId(ob.getId());
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT)); 
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {  
					TableRow tr=(TableRow)v;
					// Restores the previous highlight by giving each of its cells a grid
					// background chosen by whether that row's id is even, then marks every cell of
					// the clicked row as selected.
					for(int j=0; j < tr.getChildCount(); j++){
						if (hlRow != null){
							TextView tvc = (TextView) hlRow.getChildAt(j);
							if ( hlRow.getId() % 2 ==0)
								tvc.setBackgroundResource(R.drawable.grid_even);
							else
								tvc.setBackgroundResource(R.drawable.grid_odd);
						}
						TextView tv = (TextView) tr.getChildAt(j);
						tv.setBackgroundResource(R.drawable.grid_selected_long);
					}
					hlRow=(TableRow)v;
					
					// Opens the editor in edit mode for this observation, with the same plot and
					// plant context that the add path sends.
					int[] allPlantIds=getPlantIdsFromAllPlots();
	                Intent i=new Intent(v.getContext(), ObservationEditor.class);
	                i.putExtra("PLOT_ID",plot.getId());
	                i.putExtra("PLANT_IDS",allPlantIds);
					i.putExtra("PLANT_ID",plantId);
					i.putExtra("PLOT_IDS",plotIds);
					i.putExtra("OBSERVATION_ID",v.getId());
					i.putExtra("IS_EDIT",true);
					i.putExtra("PLOT_NAMES",plotNames);
					i.putExtra("IS_SELECTION", ob.getPhysicalLocation()==Observation.PhysicalLocation.PLANT_SELECTION);
					startActivityForResult(i,PlotViewer.OBSERVATION_EDITOR_ACTIVITY);
				}
	        });
			// The date is shown as day and short month, such as "05-Mar".
			populateTableRow(row, tableCol, sdf.format(ob.getDate()), rt);

			variateLayout.addView(row);
		}
	}
	
	/**
	 * Concatenates plant ids plot by plot in plotList order; plots holding [4, 5] and [9] give [4,
	 * 5, 9].
	 */
	private int[] getPlantIdsFromAllPlots() {
		List<Integer> plantsIds=new ArrayList<Integer>();
		for (Plot p : this.plotList) {
			int[] ids=p.getObservationsIds(Observation.PhysicalLocation.PLANT); //Get plant ids from all plots
			for (int i=0;i<ids.length;i++){
				plantsIds.add(ids[i]);
			}
		}
	
		int[] ps = new int[plantsIds.size()];
		for (int i=0;i<ps.length;i++){
			ps[i]=plantsIds.get(i);
		}
		return ps;
	}

	/**
	 * The preference holds comma-separated factor ids; with "3,7" only factors 3 and 7 stay. Other
	 * variate types are untouched, and without the preference nothing is removed. The iterator's
	 * remove is used so the list can shrink while it is walked.
	 */
	private void filterFactors(List<Variate> varList){
		String fname = SETTINGS_SELECTED_FACTORS+"_"+Integer.toString(field.getId());

		if (phnPrefs.contains(fname)){
			String selFactors = phnPrefs.getPreference(fname);
			List<String> flist = new ArrayList<>(Arrays.asList(selFactors.split(",")));

			for (Iterator<Variate> iterator = varList.iterator(); iterator.hasNext();) {
				Variate variate = iterator.next();
				if (variate.getType() == Variate.Type.FACTOR){
					String indx = Integer.toString(variate.getId());
					if ( !flist.contains(indx) ){
						iterator.remove(); // Remove factor variate
					}
				}
			}
		}
	}
	
	/**
	 * Works like filterFactors but on VARIATE entries, using the selected-variables key for this
	 * field.
	 */
	private void filterVariates(List<Variate> varList){
		String fname = SETTINGS_SELECTED_VARIABLES+"_"+Integer.toString(field.getId());

		if (phnPrefs.contains(fname)){
			String selVariables = phnPrefs.getPreference(fname);
			List<String> flist = new ArrayList<>(Arrays.asList(selVariables.split(",")));

			for (Iterator<Variate> iterator = varList.iterator(); iterator.hasNext();) {
				Variate variate = iterator.next();
				if (variate.getType()==Variate.Type.VARIATE){
					String indx = Integer.toString(variate.getId());
					if ( !flist.contains(indx) ){
						iterator.remove(); // Remove unselected variate
					}
				}
			}
		}
	}
	
	/**
	 * The preference holds a variate id; a value that is not an integer makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	private Variate getGroupingFactor(){
		String fname = SETTINGS_GROUPING_FACTOR+"_"+Integer.toString(field.getId());

		if (phnPrefs.contains(fname)){
			String grouping = phnPrefs.getPreference(fname);
			return getHelper().getVariateDao().queryForId(Integer.valueOf(grouping));
		}
		return null;
	}
	
	@Override
	public void onScrollChanged(android.view.View view, int x, int y, int oldx, int oldy) {

		// Only horizontal moves are mirrored and each view keeps its own vertical position; the
		// mirrored view's callback finds the first view already at x, so the syncing settles.
		if (x != oldx){
			if (view == tdsView){
				headersScrollView.scrollTo(x, headersScrollView.getScrollY());
			}else if (view == headersScrollView){
				tdsView.scrollTo(x, tdsView.getScrollY());
			}
		}
	};

	@Override
	protected void onResume() {
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();
		// The variates and the grouping factor are reloaded before every redraw, so choices saved
		// in preferences while another screen was open show up on return.
		variates = field.getVariatesList();
		filterFactors(variates);
		filterVariates(variates);
		groupingFactor = getGroupingFactor();
		populatePlotView();
		PhnTitleBar.showProgressBar(this, false);
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "Activity State: onPause()");
		super.onPause();
	}
}
