/*
 * Lets the user enter and browse trait observations for field plots and plants, reading and
 * writing them through an OrmLite database helper. onCreate takes the plot, plant and observation
 * ids from the intent or the saved state and wires the buttons. onResume then fills the screen
 * once through populatePlotView and populateObservationView. Every navigation handler first calls
 * saveObservation, then moves plotIndex, plantIndex or observationIndex, reloads with getPlot or
 * getPlant, clears restored selections and repopulates. setVariates builds the variate editors and
 * showVariatesInfo fills them in the same order, so indices into variateDataEditors match the
 * auto-advance chain; isChanged decides whether anything is written.
 */
package com.galmelia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.galmelia.activity.ImageViewer;
import com.galmelia.activity.SelectFactors;
import com.galmelia.activity.SelectVariables;
import com.galmelia.data.BreedingMethod;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.data.VariateDataEditor;
import com.galmelia.data.VariateDataEditorDis;
import com.galmelia.data.VariateDataEditorFactory;
import com.galmelia.data.VariateDataEditorMulti;
import com.galmelia.data.VariateDataEditorSimple;
import com.galmelia.data.VariateDataViewerFactory;
import com.galmelia.utils.LocationUtils;
import com.galmelia.utils.PhnData;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnRegistration;
import com.galmelia.utils.PhnTitleBar;
import com.galmelia.widget.MultiArrayAdapter;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Extending OrmLiteBaseActivity supplies getHelper for the DAOs and getConnectionSource for the
 * save transaction; the helper is only usable between onCreate and the activity's destruction.
 */
public class ObservationEditor extends OrmLiteBaseActivity<DatabaseHelper>
{
	public final static String TAG = "ObservationEditor";
		
	/**
	 * Key-value store used here to keep METHOD_CODE, the last chosen breeding method code, and
	 * PLOT_INDEX, written on every plot repopulation.
	 */
	private PhnData phnData; // persisted settings
	private PhnPreferences phnPrefs;
	private PhnRegistration phnReg;
	/**
	 * When true, every add-observation path skips the registration limit check done through
	 * maxObservationsReached.
	 */
	private boolean unlimitedObservations = false;
	private LocationUtils locationUtils;
	
	// used to store the state when the device is rotated
	private int plotId;
	/**
	 * Parallel to plotNames: searchPlot matches a name at index i and then uses the same i as
	 * plotIndex into this array.
	 */
	private int[] plotIds;
	private String[] plotNames;
	/**
	 * Id of the current observation, or 0 when the screen holds a new, unsaved one; getPlot and
	 * updateObservationList use it to find the observation's index in observationList.
	 */
	private int observationId;
	/**
	 * True while the screen edits an existing observation. When false, getPlot and getPlant pick
	 * no observation, the next buttons start a fresh observation instead of stepping through the
	 * list, and onResume marks the screen as changed so it can be saved.
	 */
	private boolean isEdit;
	/**
	 * Image created by takePicture before the camera is launched; its id is saved with the
	 * instance state so onCreate can reload it and onActivityResult can still attach it after
	 * recreation.
	 */
	private Image newImage;
	
	private int plantId;
	/**
	 * Ordered plant observation ids stepped through by plantIndex; used only when plantId is
	 * non-zero.
	 */
	private int[] plantIds;
	
	/**
	 * Screen width in pixels, refreshed in initLayouts and onResume; dividing it by columnWidth gives
	 * the number of variate columns.
	 */
	private int displayWidth;

	/**
	 * Position of the current plot in plotIds; the previous and next handlers clamp it to the
	 * array bounds.
	 */
	private int plotIndex;
	/**
	 * Position of the current plant in plantIds, clamped the same way as plotIndex.
	 */
	private int plantIndex;
	/**
	 * Position of the current observation in observationList, or -1 when that list is empty; it
	 * enables or disables the previous and next observation buttons.
	 */
	private int observationIndex;
	
	/**
	 * One shared dialog whose message is replaced before each show, used for the observation limit
	 * and the delete refusal.
	 */
	private AlertDialog alertDialog;
	
	// plot variables
	private Field field;
	private Plot plot;
	
	private TextView plotHeader;
	private CheckBox plotStarred;
	
	private LinearLayout allInfoLayout;
	private LinearLayout factorLayout;
	private LinearLayout factorLayoutLeft; 
	private LinearLayout factorLayoutRight; 
	private LinearLayout geneticLayout;
	private LinearLayout copyLayout;
	private LinearLayout imagesLayout;
	private boolean isSelection;
	private boolean isPlant;
	private TextView factorView;
	/**
	 * Pixel width given to each variate column; set to 200 or 500 in onCreate from the screen size
	 * class.
	 */
	private int columnWidth; // Controls column width
	/**
	 * Factor label views keyed by variate id; populateObservationView looks up the grouping
	 * factor's view here to show its value.
	 */
	private SparseArray<TextView> factorViews = new SparseArray<TextView>(); // So factors can be programatically updated
	/**
	 * Variate whose id is stored in preferences under the field's grouping key; when set, its
	 * value on the current observation is shown and the matching observation is reused across
	 * plots.
	 */
	private Variate groupingFactor; // Factor that groups repeated measures
	/**
	 * Grouping value of the current observation; when non-empty, getPlot and getPlant open the
	 * observation with the same value on the new plot or plant.
	 */
	private String groupingValue; // Grouping field value
	private TextView geneticView;
	private LinearLayout selectionPlantLayout;
	private LinearLayout selectionDateLayout;
	private TextView titleTextView;
	private RadioGroup radioGroup;
	/**
	 * Selection widgets built once in initLayouts and fetched by name (DateView, MethodLabel,
	 * MethodView, MethodEdit, PlantView, PlantEdit, SuffixLabel, SuffixView) by showSelectionInfo
	 * and saveObservationTransaction.
	 */
	private HashMap<String, View> selectionViews = new HashMap<String, View>();
	
	private LinearLayout variateLayout;
	private LinearLayout textLayout;
	/**
	 * Images already stored for the current observation; showImages displays a copy of this list.
	 */
	private List<Image> images = new ArrayList<>();
	/**
	 * Images captured since the last save; saveObservationTransaction attaches them to the
	 * observation and deleteImages removes them when the observation is deleted.
	 */
	private List<Image> newImages = new ArrayList<>();
	private Gallery imagesGallery;
	private ImageAdapter imageAdapter;
	/**
	 * Factors of the field after filtering by the user's factor selection; their values are shown
	 * in the header and copied into each new observation.
	 */
	private List<Variate> mFactors;
	private List<Variate> mGenetics;
	/**
	 * Variates of the field after filtering by the user's selection, with the field set on each;
	 * setVariates, showVariatesInfo and the save all walk this list.
	 */
	private List<Variate> mVariates;
	private Button buttonSaveObs;
	private Spinner copyFromSpinner;
	private View breedingMethodEditor;
	private AutoCompleteTextView plotNameView;
	private int breedingMethodPosition;
	private TableRow suffixRow;
	private TableRow plantEditRow;
	private EditText plantEdit;
	private TableRow breedingMethodRow;
	
	/**
	 * Unsaved editor state keyed by variate name: Integer spinner positions for discrete and multi
	 * editors, String text for simple editors, plus BREEDING_METHOD for the method spinner. It
	 * survives rotation and is cleared by clearState on navigation.
	 */
	private HashMap<String, Object>  variatesSelections = new HashMap<String, Object>();
	/**
	 * Editors in display order, column variates first and then text variates; the auto-advance
	 * listeners and the popup treat an index into this list as the variate's position.
	 */
	private ArrayList<VariateDataEditor> variateDataEditors = new ArrayList<VariateDataEditor>();
	
	/**
	 * Maps an index in variateDataEditors to the EditText of a simple editor, so the popup's OK
	 * button can write its text into the visible field.
	 */
	private Map<Integer, EditText> editTexts = new HashMap<>();
	
	// Button to navigate within plot
	private Button buttonNextObs;
	private Button buttonPrevObs;
	private Button buttonNextPlot;
	private Button buttonPrevPlot;
	private Button buttonAddObs;
	
	// plot variables to present in each view
	private List<Observation> observationList;
	private Observation observation;
	private Observation plant;
	private Observation plotObservation;
	
	private SimpleDateFormat dateFormat;
	
	/**
	 * Guards the first population in onResume so returning from the camera, settings or a picker
	 * does not rebuild the screen and lose edits.
	 */
	private boolean isInited = false; // Have we already done the initialization?
	/**
	 * Set by editor change listeners, the copy spinner and image capture; saveObservation writes
	 * nothing while it is false.
	 */
	private boolean isChanged = false; // Have any values changed since last save?
	/**
	 * Suppresses the copy spinner's first selection callback, which fires when its adapter is set,
	 * so a plot change does not overwrite the values with the default N/A entry.
	 */
	boolean copyFromFirstTime = true;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Order matters below: the content view must be set before any findViewById, and field
    	// must be known before the hints, button labels and grouping factor are computed.
    	Log.v(TAG, "Activity State: onCreate()");
        super.onCreate(savedInstanceState);
        
        PhnTitleBar.initTitleBar(this);
        
        setContentView(R.layout.observation_editor);
                
        locationUtils = new LocationUtils(this);
        
        // Set the visible size of columns
        if ((getResources().getConfiguration().screenLayout &
        		Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
        		|| (getResources().getConfiguration().screenLayout &
                   	Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
        	// Large and extra-large screens get narrower columns, so a 1200-pixel width yields
        	// 1200 / 200 = 6 columns, while a 1080-pixel normal screen yields 1080 / 500 = 2.
        	columnWidth = 200; // Larger
        }
        else if ((getResources().getConfiguration().screenLayout &
            	Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
        		|| (getResources().getConfiguration().screenLayout &
            	Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        {
        	columnWidth = 500;
        }
        
        // Get the PhnData instance
        phnData = PhnData.getData();
        phnPrefs = PhnPreferences.getPreferences();
        phnReg = new PhnRegistration();
        // Read once per creation; all later add-observation checks combine this flag with
        // phnReg.maxObservationsReached.
        unlimitedObservations = (phnReg.hasOption(PhnRegistration.OptionType.UNLIMITED_OBSERVATIONS));
        
        dateFormat = new SimpleDateFormat("dd-MMM");
        
        // Stays 0 unless the saved state carries the id of an image taken just before the activity
        // was recreated.
        int newImageId = 0;
        isInited = false;
        
        // Restore the variable state if this is a saved instance
        RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();
        RuntimeExceptionDao<Image, Integer> imageDao = getHelper().getImageDao();
        // A saved state means rotation or process recreation, so every id comes from the bundle
        // written by onSaveInstanceState rather than from the intent.
        if (savedInstanceState != null)
        {
            // The field is reloaded by id and pushed back into the application object, which the
            // fresh-start branch reads it from.
            field = fieldDao.queryForId(savedInstanceState.getInt("FIELD_ID", 0));
            ((PhenomApp)getApplication()).setField(field);
            
            plotId = savedInstanceState.getInt("PLOT_ID", 0);
            plotIds = savedInstanceState.getIntArray("PLOT_IDS");
            plotNames = savedInstanceState.getStringArray("PLOT_NAMES");
            observationId = savedInstanceState.getInt("OBSERVATION_ID", 0); 
            isEdit = savedInstanceState.getBoolean("IS_EDIT", true);
            // Holds whatever the user had typed into the plant name box, not a computed default.
            plantName = savedInstanceState.getString("PLANT_NAME");

            newImageId = savedInstanceState.getInt("NEW_IMAGE_ID", 0);
            // These selections are applied by showVariatesInfo before falling back to the
            // observation's stored values, which is how unsaved edits survive rotation.
            variatesSelections = (HashMap<String, Object>) savedInstanceState.getSerializable("VARIATES_SELECTIONS");
            // The breeding method position is kept inside the same map under a reserved key that
            // no variate name is expected to use.
            if (variatesSelections.containsKey("BREEDING_METHOD"))
            {
                breedingMethodPosition = (Integer) variatesSelections.get("BREEDING_METHOD");
            }

            isSelection = savedInstanceState.getBoolean("IS_SELECTION");
            isPlant = savedInstanceState.getBoolean("IS_PLANT");
            
            plantId = savedInstanceState.getInt("PLANT_ID", 0);
            plantIds = savedInstanceState.getIntArray("PLANT_IDS");
            
        	// Lets showImages find freshly captured images by their file uri when the observation
        	// has no stored images yet.
        	imageUris = savedInstanceState.getStringArrayList("IMAGE_URIS");
        }
        else
        {
	        // Get the information from the intent
	        field = ((PhenomApp)getApplication()).getField();
	        plotId = getIntent().getIntExtra("PLOT_ID", 0);
	        plotIds = getIntent().getIntArrayExtra("PLOT_IDS");
	        plotNames = getIntent().getStringArrayExtra("PLOT_NAMES");
	        observationId = getIntent().getIntExtra("OBSERVATION_ID", 0);
	        isEdit = getIntent().getBooleanExtra("IS_EDIT", true);
	        isSelection = getIntent().getBooleanExtra("IS_SELECTION", false);
	        isPlant = getIntent().getBooleanExtra("IS_PLANT", false);
        	RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
        	RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();
	        plot = plotDao.queryForId(plotId);
	        
	        // The default plant name is one more than the number of existing records of the
	        // current kind, so a plot with 2 selections proposes "3" for the next selection.
	        if (plot != null)
	        {
	            if (isSelection)
	            {
	                plantName = String.valueOf(plot.getObservations(Observation.PhysicalLocation.SELECTION).size() + 1);
	            }
	            else if (isPlant)
	            {
		            plantName = String.valueOf(plot.getObservations(Observation.PhysicalLocation.PLANT).size() + 1);
	            }
	            else
	            {
	                plantName = String.valueOf(plot.getObservations(Observation.PhysicalLocation.OBSERVATION).size() + 1);
	            }
	        }

            // A non-zero plantId switches the editor into plant mode at the end of onCreate;
            // plantIds then gives the order used by the plant navigation buttons.
            plantId = getIntent().getIntExtra("PLANT_ID", 0);
            plantIds = getIntent().getIntArrayExtra("PLANT_IDS");
        }
        
        // --- Assign the behavior and appearance of the buttons ---
        ImageButton menuButton = (ImageButton) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showMenuDialog();
            }
        });
 
        newImage = null;
        // Only a positive id means an image was pending; the object is re-read from the image
        // table.
        if (newImageId > 0)
        {
        	newImage = imageDao.queryForId(newImageId);
        }
        newImages = new ArrayList<Image>();
               
        buttonSaveObs = (Button)findViewById(R.id.buttonSaveObj);
        // With AutoScan set to Yes the button starts a barcode scan instead of saving, and the
        // scanned code is handled in onActivityResult by searching for a plot or plant.
        buttonSaveObs.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if(phnPrefs.getPreference("AutoScan").equalsIgnoreCase("Yes"))
            	{
            		IntentIntegrator scanIntegrator = new IntentIntegrator(ObservationEditor.this);
            		scanIntegrator.setPrompt("Scan a barcode");
            		scanIntegrator.setBeepEnabled(true);
            		scanIntegrator.initiateScan();
            	}
            	else
            	{
		         	// After a save the screen shows a stored observation, so it switches to edit
		         	// mode.
		         	saveObservation();
		         	isEdit = true;
            	}
            }
        });
        
        // Computed before the layouts are built because populateObservationView reads it on every
        // refresh.
        groupingFactor = getGroupingFactor();
        
        PhnTitleBar.setTitles(this, "", getText(R.string.app_name).toString(), true);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setIcon(R.drawable.phenom_networks);
        builder.setCancelable(false);
    	builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
    	});
		// The builder's OK button simply dismisses, so callers only change the message before
		// calling show.
		alertDialog = builder.create(); // just a place holder, set for each change
		
        allInfoLayout = (LinearLayout) findViewById(R.id.allInfoLayout);
        factorLayout = (LinearLayout) findViewById(R.id.factorLayout);
        geneticLayout = (LinearLayout) findViewById(R.id.geneticLayout);
		selectionDateLayout = (LinearLayout) findViewById(R.id.selectionDateLayout);
		selectionPlantLayout = (LinearLayout) findViewById(R.id.selectionPlantLayout);
		copyLayout = (LinearLayout) findViewById(R.id.copyLayout);
		variateLayout = (LinearLayout) findViewById(R.id.variateLayout);
		textLayout = (LinearLayout) findViewById(R.id.textLayout);
		imagesLayout = (LinearLayout) findViewById(R.id.imagesGalleryLayout);
		
		plotNameView = (AutoCompleteTextView)findViewById(R.id.autocomplete_plot_name);

		// The hint follows the same rule as the search: plants-only fields and plant search say
		// plant; plot search says plot or entry depending on the field level.
		if (field.getPlantsOnly().equals("1"))
		{
            plotNameView.setHint(getResources().getString(R.string.goto_plant));
		}
		else if (!phnPrefs.getPreference("SearchFor").equals("Plant"))
		{
		    plotNameView.setHint(getResources().getString(field.getLevel().equals("plot") ? R.string.goto_plot: R.string.goto_entry));
		}
		else
		{
            plotNameView.setHint(getResources().getString(R.string.goto_plant));
		}
		
		String[] names;
		// The autocomplete source matches the search mode: a copy of the plot names passed in, so
		// the sort below leaves plotNames parallel to plotIds, or all plant names of the field.
		if (!phnPrefs.getPreference("SearchFor").equals("Plant"))
		{
			names = plotNames.clone();
		}
		else
		{
			names = field.getPlantNames(null);
		}
		
		MultiArrayAdapter<String> adapter = new MultiArrayAdapter<>(this, R.layout.autocomplete_list_item, names);
		// Sorting the Arrays.asList view reorders the backing names array itself, since that list
		// writes through to the array.
		Collections.sort(Arrays.asList(names), new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});
		plotNameView.setAdapter(adapter);
		
		ImageButton buttonSearchPlot = (ImageButton) findViewById(R.id.buttonSearchPlot);
		// The search button and a tap on a suggestion run the same lookup; the dropdown is closed
		// only when a match is found.
		buttonSearchPlot.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v)
            {
        		if (!phnPrefs.getPreference("SearchFor").equals("Plant"))
        		{
        			if (searchPlot(plotNameView.getText().toString()))
        			{
        				plotNameView.dismissDropDown();
        			}
        		}
        		else
        		{
        			if (searchPlant(plotNameView.getText().toString()))
        			{
        				plotNameView.dismissDropDown();
        			}
        		}
            }
        });

		plotNameView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
        		if (!phnPrefs.getPreference("SearchFor").equals("Plant"))
        		{
        			if (searchPlot(plotNameView.getText().toString()))
        			{
        				plotNameView.dismissDropDown();
        			}
        		}
        		else
        		{
        			if (searchPlant(plotNameView.getText().toString()))
        			{
        				plotNameView.dismissDropDown();
        			}
        		}

            }
        });
		
		ImageButton buttonBarcodeReader = (ImageButton)findViewById(R.id.buttonBarcodeReader);
        buttonBarcodeReader.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// A failure to start the scanner is logged and otherwise ignored.
            	try
            	{
	            	// Scan for barcode
            		IntentIntegrator scanIntegrator = new IntentIntegrator(ObservationEditor.this);
            		scanIntegrator.setPrompt("Scan a barcode");
            		scanIntegrator.setBeepEnabled(true);
            		scanIntegrator.initiateScan();
            	}
            	catch (Exception e)
            	{
            		Log.v(TAG, "onClick() - Error: Exception (" + e.getMessage() + ")");
            	}
            	
            }
        });
                
		imagesGallery = (Gallery) findViewById(R.id.imagesGallery);
		imageAdapter = new ImageAdapter(getApplicationContext());
		imagesGallery.setAdapter(imageAdapter);
		// The clicked view's id is the image id set in ImageAdapter.getView, so the viewer
		// receives the database id and not the gallery position.
		imagesGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
		        Intent intent = new Intent(v.getContext(), ImageViewer.class);
		        intent.putExtra("IMAGE_ID", v.getId());
		        startActivityForResult(intent, IMAGE_VIEWER_ACTIVITY);		
			}
		});

		plotStarred = (CheckBox)findViewById(R.id.plotStarred);
        // Starring is written to the plot row at once and does not wait for the observation save.
        plotStarred.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				plot.setStarred(isChecked);
				getHelper().getPlotDao().update(plot);
			}
		});
        
        buttonPrevObs = (Button)findViewById(R.id.buttonPrevObs);
        // The previous button saves first, then steps back one observation; the index is clamped
        // at 0, so pressing it on the first observation reloads that same observation.
        buttonPrevObs.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Makes the next showVariatesInfo with a new observation take the plant flag from
                // the copied observation.
                obsChangeClicked = true;
                // Save prior value
                saveObservation();

                if (observationIndex >= 0)
                {
                	observationIndex--;
                	if (observationIndex < 0)
                	{
                		observationIndex = 0;
                	}
                    // With an empty list observationIndex is -1, the guard above is skipped and
                    // the list is not read.
                    observation = observationList.get(observationIndex);
                    observationId = (observation != null) ? observation.getId() : 0;

                    // The restored selections must be cleared before repopulating, otherwise
                    // showVariatesInfo would apply the previous observation's unsaved values to
                    // this one.
                    clearState();
                    populatePlotView(false);
                    populateObservationView();
                }

            	isEdit = true;

            	updateTitleView();
            }
        });
        
        buttonNextObs = (Button)findViewById(R.id.buttonNextObs);
        // In edit mode the next button steps forward, clamped at the last index; otherwise it
        // saves and opens a blank new observation if the registration limit allows.
        buttonNextObs.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                obsChangeClicked = true;

                if (isEdit)
                {
            		saveObservation();

                	if (observationIndex >= 0)
                	{
	                    observationIndex++;
	                	// Example: with 3 observations and the index at 2, the increment gives 3,
	                	// which is clamped back to 2.
	                	if (observationIndex >= observationList.size())
	                	{
	                		observationIndex = observationList.size() - 1;
	                	}
	                    observation = observationList.get(observationIndex);
	                    observationId = (observation != null) ? observation.getId() : 0;
	                    
	                    clearState();
	                    populatePlotView(false);
	                    populateObservationView();
	                    
	                    updateTitleView();
                	}
                }
                else if (unlimitedObservations || !phnReg.maxObservationsReached())
                {
                	// Save prior value
                    saveObservation();
                    // Clearing both observation and observationId makes the views show empty
                    // editors and makes the next save create a record.
                    observation = null;
                    observationId = 0;

                    clearState();
                    populatePlotView(false);
                    populateObservationView();

                    // Update the title
                    updateTitleView();
                }
                else
                {
                	// When the limit is reached the editor stays on the current observation in
                	// edit mode and the user is told why.
                	isEdit = true;

                	alertDialog.setMessage(getText(R.string.reached_max_observations));
                	alertDialog.show();
                }
                
            	isEdit = true;
            }
        });
        
        buttonAddObs = (Button)findViewById(R.id.buttonAddObs);
	    // In plant mode the button is labelled as a generic add; otherwise it adds an observation.
	    buttonAddObs.setText(getString(plantId != 0 ? R.string.add : R.string.add_obs));
        buttonAddObs.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Adding saves the current values, then presents an empty observation; the save
                // button stays disabled until an editor reports a change.
                if (unlimitedObservations || !phnReg.maxObservationsReached())
                {
                	// Save prior value
                    saveObservation();
                       	
                    isEdit = true;
                    observation = null;
                    observationId = 0;
                    
                    clearState();
                    populatePlotView(false);
                    populateObservationView();
                }
                else
                {
                	isEdit = true;
                	
                	alertDialog.setMessage(getText(R.string.reached_max_observations));
                	alertDialog.show();
                }
            }
        });
        
        
        buttonPrevPlot = (Button)findViewById(R.id.buttonPrevPlot);
		// Button labels follow the navigation unit: plants in plant mode or for plants-only
		// fields, otherwise plots or entries by field level.
		if (plantId != 0 || field.getPlantsOnly().equals("1"))
	    {
			buttonPrevPlot.setText(getText( R.string.prev_plant));
		}
		else
		{
			buttonPrevPlot.setText(getText(field.getLevel().equals("plot") ? R.string.prev_plot :  R.string.prev_entry));
		}

        buttonPrevPlot.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Marks a plot or plant change so showVariatesInfo applies the OnPlotChange
                // preference to the new, empty observation.
                plotChangeClicked = true;
                
        		if (plantId != 0)
        		{
        			goToPrevPlant();
        		}
        		else
        		{
        			goToPrevPlot();
        		}
	        }
        });
        
        buttonNextPlot = (Button)findViewById(R.id.buttonNextPlot);
	    if (plantId != 0 || field.getPlantsOnly().equals("1"))
	    {
			buttonNextPlot.setText(getText(R.string.next_plant));
		}
		else
		{
			buttonNextPlot.setText(getText(field.getLevel().equals("plot") ?  R.string.next_plot :  R.string.next_entry));
		}
		buttonNextPlot.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                plotChangeClicked = true;
                
                if (plantId != 0)
        		{
        			goToNextPlant();
        		}
        		else
        		{
        			gotoNextPlot();
        		}
	        }
        });
         
        ((Button)findViewById(R.id.buttonTakePicture)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	takePicture();
            }
        });
                         
        radioGroup = (RadioGroup)findViewById(R.id.radio_group);
        // Switching the radio button changes the kind of record being edited; for an existing
        // observation its physical location is updated in memory and is written by the next save.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == R.id.rb_selection)
                {
                    isSelection = true;
                    isPlant = false;
                    buttonSaveObs.setEnabled(true);

                    if (observation != null)
                    {
                        // In plant mode the plant-specific location values are used, so a
                        // selection made on a plant is stored as PLANT_SELECTION.
                        observation.setPhysicalLocation((plantId != 0) ? Observation.PhysicalLocation.PLANT_SELECTION : Observation.PhysicalLocation.SELECTION);
                    }
                    showSelectionInfo();
                }
                else if (checkedId == R.id.rb_observation)
                {
                    isSelection = false;
                    isPlant = false;
                    buttonSaveObs.setEnabled(true);

                    if (observation != null)
                    {
                        observation.setPhysicalLocation((plantId != 0) ? Observation.PhysicalLocation.PLANT_OBSERVATION : Observation.PhysicalLocation.OBSERVATION);
                    }
                    showSelectionInfo();
                }
                else if (checkedId == R.id.rb_plant)
                {
                    isSelection = false;
                    isPlant = true;
                    buttonSaveObs.setEnabled(true);

                    if (observation != null)
                    {
                        observation.setPhysicalLocation(Observation.PhysicalLocation.PLANT);
                    }
                    showSelectionInfo();
                }
            }
        });
       
        // Only these breeding method types are offered in the method spinner built just below.
        List<BreedingMethod.Type> breedingMethodTypes = new ArrayList<>();
        breedingMethodTypes.add(BreedingMethod.Type.BULK_DERIVATIVE);
        breedingMethodTypes.add(BreedingMethod.Type.CONCRETE_DERIVATIVE);
        breedingMethodTypes.add(BreedingMethod.Type.GENERATIVE);
        breedingMethodTypes.add(BreedingMethod.Type.MAINTENANCE);

        String selectedBreedingMethodCode = phnData.getData("METHOD_CODE");
        // The spinner opens on the method code saved by the last selection save, when one exists.
        breedingMethodEditor = BreedingMethod.getSpinner(this, 1, field, breedingMethodTypes, selectedBreedingMethodCode);

        breedingMethodEditor.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        // In selection mode the spinner is moved to the field's last used method, or to the first
        // method when none was recorded.
        if (isSelection)
        {
        		BreedingMethod selectedMethod = DataManager.getInstance().getLastUsedSelectionMethodForField(field.getId());
        		List<BreedingMethod> methods = BreedingMethod.getList(field);

        		if (selectedMethod == null)
        		{
        				selectedMethod = methods.get(0);
        		}

        		for (BreedingMethod method : methods)
        		{
        				if (method.getId() == selectedMethod.getId())
        				{
                                // Stores the list position, which setSelection needs, rather than
                                // the method id.
                                breedingMethodPosition = methods.indexOf(method);
        				}
        		}

        		((Spinner)breedingMethodEditor).setSelection(breedingMethodPosition);
        }

        //Init all Layout
    	initLayouts();

        //Loading Plot through id passed width this intent
		getPlot(plotId);
		// An existing record opens with its own kind, whatever the caller passed.
		if (savedInstanceState == null && observation != null)
		{
			takeModeOfObservation();
		}
		// The radio button is set after getPlot so its listener finds the observation that getPlot
		// chose.
		if(isSelection)
		{
			radioGroup.check(R.id.rb_selection);
		}
		else if(isPlant)
		{
			radioGroup.check(R.id.rb_plant);
		}
		else
		{
			radioGroup.check(R.id.rb_observation);
		}

		//if coming from a plot and goes to a plant
        if (plantId != 0)
        {
            // The plant's position is found by a linear scan of plantIds; if it is absent
            // plantIndex keeps its previous value.
            for (int i = 0; i < plantIds.length; i++)
            {
                if (plantIds[i] == plantId)
                {
                    plantIndex = i;
                    break;
                }
            }

            // Loading the plant overrides the observation chosen by getPlot with the plant's own
            // observation.
            getPlant(plantId);
            switchToPlantObservationMode();
        }
    }
    
    /**
     * Saves, steps plantIndex back clamped at 0, reloads the plant and then its plot, and
     * repopulates with the copy spinner reset.
     */
    private void goToPrevPlant()
    {
        playBeep();
        //Save prior value and restart all values
        saveObservation();
        if(plantIndex >= 0)
        {
            plantIndex--;
            if (plantIndex < 0)
            {
            	plantIndex = 0;
            }

            copyFromFirstTime = true;

            isEdit = true;
            // Passing 0 makes getPlant read plantIds[plantIndex]; the plot is then reloaded from
            // the plant so the header and factors match it.
            getPlant(0);
            getPlot(plant.getPlot().getId());

            clearState();

            populatePlotView(true);
            populateObservationView();

            updateTitleView();
        }
    }

    /**
     * Saves, steps plotIndex back clamped at 0, reloads the plot through plotIds and repopulates,
     * including the copy-from list.
     */
    private void goToPrevPlot()
    {
        playBeep();
        //Save prior value and restart all values
        saveObservation();
        if(plotIndex >= 0)
        {
            plotIndex--;
            if (plotIndex < 0)
            {
            	plotIndex = 0;
            }

            copyFromFirstTime = true;

            isEdit = true;
            // Passing 0 makes getPlot read plotIds[plotIndex] and choose the observation from the
            // OnPlotChange preference.
            getPlot(0);

            clearState();

            populatePlotView(true);
            populateObservationView();
        }
    }

    /**
     * Plant mode hides the kind selector and the selection rows; in selection mode it shows only
     * the method row, since the plant name and suffix come from the plant.
     */
    private void switchToPlantObservationMode()
    {
        selectionPlantLayout.setVisibility(View.GONE);
        selectionDateLayout.setVisibility(View.GONE);
        radioGroup.setVisibility(View.INVISIBLE);

        if (isSelection)
        {
            selectionPlantLayout.setVisibility(View.VISIBLE);
            suffixRow.setVisibility(View.GONE);
            plantEditRow.setVisibility(View.GONE);
            breedingMethodRow.setVisibility(View.VISIBLE);
        }

        titleTextView = (TextView)findViewById(R.id.tv_title);
        titleTextView.setVisibility(View.VISIBLE);

        updateTitleView();
    }

    /**
     * Builds the title from the unit label and plot name, then appends the suffix only when an
     * observation is loaded.
     */
    private void updateTitleView()
    {
        titleTextView.setText((field.getPlantsOnly().equals("1") ? getText(R.string.plant) :
                getText(field.getLevel().equals("plot") ? R.string.plot : R.string.entry)) + ": " + plot.getName());

        String suffixText = (observation != null) ? "" + observation.getSuffix() : "";
        titleTextView.setText(titleTextView.getText().toString() +
                ((observation != null) ? ", Suffix: " + suffixText : ""));
    }
    
    /** Called when the activity is started. */
    @Override
    protected void onResume()
    {
    	Log.v(TAG, "Activity State: onResume()");
		super.onResume();
		
		// The width is re-read on every resume, but the layouts use it only on the first pass
		// guarded by isInited.
		displayWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		// The first population waits until onResume, after onCreate has built the layouts and
		// loaded the plot.
		if (!isInited)
		{
			populatePlotView(true);
        	populateObservationView();
			isInited = true;
			
	    	// A new observation counts as changed from the start, so leaving with Back offers to
	    	// save it even before any editor is touched.
	    	if (!isEdit)
	    	{
        		isChanged = true;
	    	}			
		}

        PhnTitleBar.showProgressBar(this, false);
	}
    
    /** Called when the activity goes into the background. */
    @Override
    protected void onPause()
    {
    	Log.v(TAG, "Activity State: onPause()");
    	super.onPause();
    }
    
    /**
     * Save the activity state to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	Log.v(TAG, "Activity State: onSaveInstanceState()");    	
    	
    	// Everything here is read back in onCreate's restore branch; ids are stored instead of
    	// objects and reloaded through the DAOs.
    	savedInstanceState.putInt("FIELD_ID", field.getId());

        savedInstanceState.putInt("PLOT_ID", plot.getId());
        savedInstanceState.putIntArray("PLOT_IDS", plotIds);
        savedInstanceState.putStringArray("PLOT_NAMES", plotNames);
        
        savedInstanceState.putInt("OBSERVATION_ID", observation != null ? observation.getId() : 0);
        
        savedInstanceState.putBoolean("IS_EDIT", isEdit);
        savedInstanceState.putBoolean("IS_SELECTION", isSelection);
        savedInstanceState.putBoolean("IS_PLANT", isPlant);

        savedInstanceState.putInt("NEW_IMAGE_ID", (newImage != null) ? newImage.getId() : 0);
        // The typed plant name is saved, not the computed default, so the user's text survives
        // rotation.
        savedInstanceState.putString("PLANT_NAME", plantEdit.getText().toString());

        savedInstanceState.putInt("PLANT_ID", plantId);
        savedInstanceState.putIntArray("PLANT_IDS", plantIds);
     
        savedInstanceState.putStringArrayList("IMAGE_URIS", (ArrayList<String>) imageUris);
        
        
        // Collects the current value of each editor under its variate name: spinner positions for
        // discrete and multi editors, raw text for simple editors.
        for (VariateDataEditor variateDataEditor : variateDataEditors)
    		{
    				if (variateDataEditor instanceof VariateDataEditorDis)
    				{
    						variatesSelections.put(variateDataEditor.variate.getName(),
                    ((VariateDataEditorDis)variateDataEditor).spinner.getSelectedItemPosition());
    				}
            else if (variateDataEditor instanceof VariateDataEditorMulti)
            {
                variatesSelections.put(variateDataEditor.variate.getName(),
                        ((VariateDataEditorMulti)variateDataEditor).spinner.getSelectedItemPosition());
            }
    				else if (variateDataEditor instanceof VariateDataEditorSimple)
    				{
    						variatesSelections.put(variateDataEditor.variate.getName(),
                    ((VariateDataEditorSimple)variateDataEditor).editor.getText().toString());
    				}
    		}

        if (isSelection)
        {
        		// Stored under the reserved key read back in onCreate, only in selection mode
        		// where the spinner is in use.
        		variatesSelections.put("BREEDING_METHOD", ((Spinner)breedingMethodEditor).getSelectedItemPosition());
        }
        savedInstanceState.putSerializable("VARIATES_SELECTIONS", variatesSelections);

        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Dialog creation callback.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	// The custom dialog replaces the options menu; returning false keeps the system menu from
    	// being shown.
    	showMenuDialog();
    	return false;
	} 
    
    /**
     * Menu selection callback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Kept for menu resource items; each item calls the same action as the matching button in
        // showMenuDialog.
        switch (item.getItemId())
        {
        	case R.id.observation_menu_delete:
        		deleteObservation();
                return true;
            case R.id.observation_menu_clear:
            	clearObservation();
                return true;
            case R.id.observation_menu_revert:
            	revertObservation();
                return true;
            case R.id.observation_menu_settings:
                showSettings();
                return true;                              
            case R.id.observation_menu_variates:
                selectVariables();
                return true;
           case R.id.observation_menu_factors:
               selectFactors();
               return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** 
     * The Back button callback.
     */
    @Override
    public void onBackPressed()
    {
    	// If there are unsaved changes ask the user whether they should be saved
    	if (isChanged)
    	{
    		// The dialog is not cancelable, so the user must choose; both answers reset the
    		// observation sorting and finish the activity.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Save Changes?")
    			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    			{
    			public void onClick(DialogInterface dialog, int id)
    			{ 
    				saveObservation();

    				//Back to default sorting
    				DataManager.getInstance().setShouldSortObs(false);

    				finish();
    			}
    			})
    			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    			{
    			public void onClick(DialogInterface dialog, int id)
    			{
    				//Back to default sorting
    				DataManager.getInstance().setShouldSortObs(false);

    				// Discard changes and go back
    				finish();
    			}
    			})
    			.setCancelable(false);
    		builder.create().show();
    	}
    	else
    	{
    		//Back to default sorting
    		DataManager.getInstance().setShouldSortObs(false);
    		
    		// There are no pending changes so just call the default handler
    		super.onBackPressed();
    	}
    }

    /**
     * Clear all state variables
     */

    private void clearState()
    {
        // Called before each repopulation so selections restored from a saved state or typed for
        // the previous observation are not applied to the new one.
        variatesSelections.clear();
        plantName = "";
    }
    /**
     * Creates and shows the main menu. 
     */
    private void showMenuDialog()
    {
    	// Each item dismisses the dialog before running its action so the action's own dialogs or
    	// activities appear on top.
    	final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.dialog_observation_menu);
    	dialog.setCancelable(true);
    	dialog.show();
    	
        dialog.findViewById(R.id.observation_menu_delete).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	dialog.dismiss();
        		deleteObservation();
            }
        });

        dialog.findViewById(R.id.observation_menu_clear).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	dialog.dismiss();
            	clearObservation();
            }
        });
        
        dialog.findViewById(R.id.observation_menu_revert).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	dialog.dismiss();
            	revertObservation();
            }
        });

        dialog.findViewById(R.id.observation_menu_settings).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	dialog.dismiss();
                showSettings();
            }
        });

        dialog.findViewById(R.id.observation_menu_variates).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	dialog.dismiss();
                selectVariables();
            }
        });

        dialog.findViewById(R.id.observation_menu_factors).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            	selectFactors();
            }
        });
    }
    
    /**
     * Looks the plant up by name in the whole field and opens a new editor for that plant's plot
     * and observation rather than reloading this one.
     */
    private boolean searchPlant(String searchFor)
    {
    	boolean result = false;

    	if (field != null)
    	{
    		Observation observation = field.getPlantByName(searchFor);
    		
    		if (observation != null)
    		{
				// The new editor gets the same plot list and names, so its plot navigation and
				// search keep working.
				Intent intent = new Intent(ObservationEditor.this, ObservationEditor.class);
				intent.putExtra("PLOT_ID", observation.getPlot().getId());
				intent.putExtra("PLOT_IDS", plotIds);
				intent.putExtra("PLOT_NAMES", plotNames);
				intent.putExtra("OBSERVATION_ID", observation.getId());
				intent.putExtra("IS_EDIT", true);
				startActivity(intent);
    			result = true;
    		}
    	}

    	if (!result)
    	{
    		Toast.makeText(getApplicationContext(), "Plant not found", Toast.LENGTH_LONG).show();
    	}
    	
    	return result;
    }
    
    /**
     * Delete the current observation.
     */
    protected void deleteObservation()
    {
    	// Only observations without a PhnId can be deleted here; a null observation also falls
    	// through to the refusal message.
    	if ((observation != null) && !observation.hasPhnId())
    	{
    		if(phnPrefs.getPreference("WarnOnDelete").equalsIgnoreCase("Yes"))
    		{
    			warnOnDelete();
    		}
    		else
    		{
    			doDeleteObservation();
    		}
    	}
    	else
    	{
        	alertDialog.setMessage(getText(R.string.cant_delete_web_obs));
        	alertDialog.show();
    	}
    }
    
    /**
     * Shows a custom confirmation layout whose continue button deletes and whose cancel button
     * only closes.
     */
    private void warnOnDelete() 
    {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   	View layout = inflater.inflate(R.layout.delete_warn_alert, (ViewGroup) findViewById(R.id.delete_warn_alert_root));
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    builder.setView(layout);
	    
	    final AlertDialog dialog = builder.create();
	    
	    Button dialogButtonContinue = (Button) layout.findViewById(R.id.dwaButtonContinue);
    	dialogButtonContinue.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View v)
            {
            	doDeleteObservation();
            	dialog.cancel();
            }
        });
	    
	 	Button dialogButtonCancel = (Button) layout.findViewById(R.id.dwaButtonCancel);
    	dialogButtonCancel.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
    	
    	dialog.show();
    }




    /**
     * Deletes the unsaved images first, then the observation, and moves to the plot's last
     * remaining observation, or to a blank one when none remain.
     */
    private void doDeleteObservation()
    {
		//Delete Images related to the Observation 
		deleteImages();
		if (observation != null)
		{
			observation.delete();
			observation = plot.getLastObservation(OBSERVATION_OR_SELECTION);
			observationId = (observation != null) ? observation.getId() : 0;
			// Rebuilds observationList so the navigation buttons reflect the removal.
			observationIndex = updateObservationList(observationId);
		}
        populatePlotView(false);
        populateObservationView();
    }
    
    /**
     * Clear the current observation values.
     */
    protected void clearObservation()
    {
    	// Empties the editors only; nothing is written until the next save.
    	clearVariatesInfo();
    }
    
    /**
     * Revert the current observation.
     */
    protected void revertObservation()
    {
    	// Re-reads the displayed values from the current observation, which discards edits not yet
    	// saved.
    	populateObservationView();
    }
    
    /**
     * Show the settings view.
     */
    protected void showSettings()
    {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
    }
        
    /**
     * Select factors to be displayed.
     */
    private void selectFactors()
    {
    	Intent intent = new Intent(this, SelectFactors.class);
    	startActivityForResult(intent, SELECT_FACTORS_ACTIVITY);
    }
    
    /**
     * Select variables to be displayed.
     */
    private void selectVariables()
    {
    	Intent intent = new Intent(this, SelectVariables.class);
    	startActivityForResult(intent, SELECT_VARIABLES_ACTIVITY);
    }

    /**
     * Get the grouping factor for the current field
     * @return The grouping factor
     */
    private Variate getGroupingFactor()
    {
		// The preference key is per field, so field 7 reads "groupingfactor_7"; its value is a
		// variate id that is looked up in the variate table.
		String id = SETTINGS_GROUPING_FACTOR + "_" + Integer.toString(field.getId());
		Variate variate = null;
		
		if (phnPrefs.contains(id))
		{
			variate = getHelper().getVariateDao().queryForId(Integer.valueOf(phnPrefs.getPreference(id)));
		}
		
		return variate;
    }
    
    /**
     * Filter the given list to remove any factors not selected.
     */
    private void filterFactors(List<Variate> list)
    {
    	// Uses the per-field key "selectedfactors_<id>" whose value is a comma-separated list of
    	// variate ids; with no key stored the list is left complete.
    	final String FACTORS_KEY = SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId());
    	
    	if (phnPrefs.contains(FACTORS_KEY))
    	{
    		// The selected factor ids
    	    String factorIdsStr = phnPrefs.getPreference(FACTORS_KEY);
    	    // Example: "3,8" keeps only the factors with ids 3 and 8. A stored empty string splits
    	    // into one empty token that matches no id, so every factor is removed.
    	    List<String> factorIds = new ArrayList<>(Arrays.asList(factorIdsStr.split(",")));
    	    
    	    Iterator<Variate> i = list.iterator();
    	    while (i.hasNext())
    	    {
    	    	Variate variate = i.next();
    	    	
    	    	if (!factorIds.contains(Integer.toString(variate.getId())))
    	    	{
    	    		i.remove();
    	    	}
    	    }
    	}
    }

    
    /**
     * Filter the given list to remove any variates not selected.
     */
    private void filterVariates(List<Variate> list)
    {
    	// Same scheme as filterFactors with the "selectedvariables_<id>" key; the list is changed
    	// in place through its iterator.
    	final String VARIATES_KEY = SETTINGS_SELECTED_VARIABLES + "_" + Integer.toString(field.getId());
    	
    	if (phnPrefs.contains(VARIATES_KEY))
    	{
    		// The selected variate ids
    	    String variateIdsStr = phnPrefs.getPreference(VARIATES_KEY);
    	    List<String> variateIds = new ArrayList<>(Arrays.asList(variateIdsStr.split(",")));
    	    
    	    Iterator<Variate> i = list.iterator();
    	    while (i.hasNext())
    	    {
    	    	Variate variate = i.next();
    	    	
    	    	if (!variateIds.contains(Integer.toString(variate.getId())))
    	    	{
    	    		i.remove();
    	    	}
    	    }
    	}
    }
    /**
     * One-shot flags set by the navigation handlers and consumed by showVariatesInfo: the plot
     * flag applies OnPlotChange, the observation flag updates the plant kind when copying the last
     * observation.
     */
    private boolean plotChangeClicked = false, obsChangeClicked = false;
    /**
     * File uris of the images shown for the current observation; rebuilt by showImages and saved
     * across rotation so new images can still be found by uri.
     */
    private List<String> imageUris = new ArrayList<String>();

    /**
     * Populate all the plant view information.
     */
    private void populatePlotView(boolean copyFrom)
    {
    	Log.v(TAG, "Call: populatePlotView(" + copyFrom + ")");
    	
		// Saved on each repopulation so the current position in the plot list persists in the
		// settings store.
		phnData.saveData("PLOT_INDEX", Integer.toString(plotIndex));
		
        showFactorsInfo();
        showGeneticInfo();

        // The copy-from list only changes with the plot, so it is rebuilt on plot or plant changes
        // and not when stepping between observations.
        if (copyFrom)
        {
            showCopyInfo();
        }
    }
    
    /**
     * A loaded observation decides the mode: SELECTION and PLANT_SELECTION mean selection,
     * PLANT means plant, anything else is an ordinary observation.
     */
    private void takeModeOfObservation()
    {
        isSelection = (observation.getPhysicalLocation() == Observation.PhysicalLocation.SELECTION) ||
                      (observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION);
        isPlant = (observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT);
    }

    /**
     * Populate all the observation view information.
     */
    private void populateObservationView()
    {
    	Log.v(TAG, "Call: populateObservationView()");
  
    	// Keeps the scrolling content at least one screen wide.
    	allInfoLayout.setMinimumWidth(displayWidth);

    	if (observation != null)
    	{
    		takeModeOfObservation();
    		
    		images = observation.getImages();
            // The uri list is reset only when the observation has no images; otherwise showImages
            // rebuilds it from the image list.
            if (images.size() == 0)
            {
				imageUris = new ArrayList<>();
            }
    	}
    	else
    	{
    		images = new ArrayList<Image>();
    		imageUris = new ArrayList<>();
    	}
    	
        // Checking the radio button fires its listener, which also refreshes the selection rows.
        if (isSelection)
        {
            radioGroup.check(R.id.rb_selection);
        }
        else if (isPlant)
        {
            radioGroup.check(R.id.rb_plant);
        }
        else
        {
            radioGroup.check(R.id.rb_observation);
        }

        showSelectionInfo();
        // The editor widgets are rebuilt before showVariatesInfo fills the values, so the editor
        // list and the view order match.
        setVariates();
        showVariatesInfo();
        showImages();
            	  
		// Called from the UI thread, so runOnUiThread runs the block at once, after the editors
		// have been filled and their change callbacks have fired.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Clears the changes reported while the editors were being filled, so merely
				// showing an observation does not count as an edit.
				isChanged = false; // Stop any change in progress
					
				groupingValue = (observation != null) ? observation.getGroupingValue() : "";
		    	if (groupingFactor != null)
		    	{
		        	String value = (observation != null) ? VariateDataViewerFactory.getViewer(groupingFactor).getValue(observation) : "";
		        	factorViews.get(groupingFactor.getId()).setText(groupingFactor.getShortId() + ": " + value);
		    	}

		    	// The save button is re-enabled by the first editor change; the observation
		    	// buttons are enabled only when a neighbour exists, so with 3 observations at
		    	// index 2 only previous is enabled.
		    	buttonSaveObs.setEnabled(false);
		    	buttonPrevObs.setEnabled((observationIndex > 0));
		    	buttonNextObs.setEnabled((observationIndex < observationList.size() - 1));

		    	// Open the first editor if auto-advance is 'Yes'
				if(phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes") && firstEditor !=null)
				{
					firstEditor.performCLick();
				}
			}									
        });
    }

    /**
     * Builds the views that persist across navigation, namely the factor and genetic text, the
     * date, method, plant name, suffix and copy-from rows; populate methods later only change
     * their contents and visibility.
     */
    private void initLayouts()
    {
    	Log.v(TAG, "Call: initLayouts()");
    	
    	displayWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

    	plotHeader = (TextView) findViewById(R.id.plotHeader);
    	titleTextView = (TextView) findViewById(R.id.tv_title);

        // Factors are filtered here, before showFactorsInfo runs during the first population.
        setFactors();
        
        factorView = new TextView(this);
        factorView.setTextAppearance(this, R.style.phn_Text_Large);
        factorView.setTextColor(getResources().getColor(R.color.phn_text));
        factorView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                                             TableRow.LayoutParams.WRAP_CONTENT));
        factorLayout.setPadding(5, 0, 5, 2);
        factorLayout.addView(factorView);
        if (groupingFactor != null)
        {
            factorViews.put(groupingFactor.getId(), new TextView(this));
            factorLayout.addView(factorViews.get(groupingFactor.getId()));
        }
        
        setGenetic();
        
        geneticView = new TextView(this);
        geneticView.setTextAppearance(this, R.style.phn_Text_Medium);
        geneticView.setTextColor(getResources().getColor(R.color.phn_text));
        geneticView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                                              TableRow.LayoutParams.WRAP_CONTENT));
        geneticLayout.setPadding(5, 0, 5, 2);
        geneticLayout.addView(geneticView);

        TableRow displayRow;
        TextView displayLabel;

        //Date
        displayRow = new TableRow(this);
        displayRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.setPadding(5, 2, 5, 2);
        
        displayLabel = new TextView(this);
        displayLabel.setText(getResources().getString(R.string.date) + ": ");
        displayLabel.setTextAppearance(this, R.style.phn_Text_Medium);
        displayLabel.setTextColor(getResources().getColor(R.color.phn_text));
        displayLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(displayLabel);
        
        final TextView dateView = new TextView(this);
        dateView.setTextAppearance(this, R.style.phn_Text_Medium);
        dateView.setTextColor(getResources().getColor(R.color.phn_text));
        dateView.setGravity(Gravity.CENTER_VERTICAL);
        dateView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(dateView);
        
        selectionDateLayout.addView(displayRow);
        selectionViews.put("DateView", dateView);

        // Method
        displayRow = new TableRow(this);
        displayRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.setPadding(5, 2, 5, 2);
        
        displayLabel = new TextView(this);
        displayLabel.setText(getResources().getString(R.string.method) + ": ");
        displayLabel.setTextAppearance(this, R.style.phn_Text_Medium);
        displayLabel.setTextColor(getResources().getColor(R.color.phn_text));
        displayLabel.setGravity(Gravity.CENTER_VERTICAL);
        displayLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(displayLabel);
        
        final TextView methodView = new TextView(this);
        methodView.setTextAppearance(this, R.style.phn_Text_Medium);
        methodView.setTextColor(getResources().getColor(R.color.phn_text));
        methodView.setGravity(Gravity.CENTER_VERTICAL);
        methodView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(methodView);
        
        // The breeding method spinner built in onCreate is placed in this row; showSelectionInfo
        // toggles it against the read-only method text.
        final View methodEdit = breedingMethodEditor;
        displayRow.addView(methodEdit);
        breedingMethodRow = displayRow;
        
        selectionPlantLayout.addView(displayRow);
        selectionViews.put("MethodLabel", displayLabel);
        selectionViews.put("MethodView", methodView);
        selectionViews.put("MethodEdit", methodEdit);
        
        // Plant Name
        displayRow = new TableRow(this);
        displayRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.setPadding(5, 2, 5, 2);
        
        displayLabel = new TextView(this);
        displayLabel.setText(getResources().getString(R.string.plant_name) + ": ");
        displayLabel.setTextAppearance(this, R.style.phn_Text_Medium);
        displayLabel.setTextColor(getResources().getColor(R.color.phn_text));
        displayLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(displayLabel);
       
        final TextView nameView = new TextView(this);
        nameView.setTextAppearance(this, R.style.phn_Text_Medium);
        nameView.setTextColor(getResources().getColor(R.color.phn_text));
        nameView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(nameView);
        
        plantEdit = new EditText(this);
        plantEdit.setWidth(250);
        plantEdit.setTextColor(getResources().getColor(R.color.phn_text));
        plantEdit.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // Starts with the default or restored plant name computed in onCreate.
        plantEdit.setText(plantName);
        displayRow.addView(plantEdit);
        plantEditRow = displayRow;
        
        selectionPlantLayout.addView(displayRow);
        selectionViews.put("PlantView", nameView);
        selectionViews.put("PlantEdit", plantEdit);

        // Suffix
        displayRow = new TableRow(this);
        displayRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.setPadding(5, 2, 5, 2);
        
        displayLabel = new TextView(this);
        displayLabel.setText(getResources().getString(R.string.suffix) + ": ");
        displayLabel.setTextAppearance(this, R.style.phn_Text_Large);
        displayLabel.setTextColor(getResources().getColor(R.color.phn_text));
        displayLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(displayLabel);

        final TextView suffixView = new TextView(this);
        suffixView.setTextAppearance(this, R.style.phn_Text_Large);
        suffixView.setTextColor(getResources().getColor(R.color.phn_text));
        suffixView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(suffixView);
        suffixRow = displayRow;
        
        selectionPlantLayout.addView(displayRow);
        selectionViews.put("SuffixLabel", displayLabel);
        selectionViews.put("SuffixView", suffixView);
        
        // Create the spinner to select origin location for copy information
        displayRow = new TableRow(this);
        displayRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.setPadding(5, 2, 5, 2);
        
        TextView copyLabel = new TextView(this);
        copyLabel.setText(getResources().getString(R.string.copy_from) + ": ");
        copyLabel.setTextAppearance(this, R.style.phn_Text_Large);
        copyLabel.setTextColor(getResources().getColor(R.color.phn_text));
        copyLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        displayRow.addView(copyLabel);
        
        copyFromSpinner = new Spinner(this);
        // A fixed id lets the framework save and restore the spinner's own state.
        copyFromSpinner.setId(1);
        copyFromSpinner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        copyFromFirstTime = true; // Indicate the next spinner selection is the initial call
        copyFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
        	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
    		{
        		// The first callback after a new adapter is the default selection and is skipped.
        		// Later, choosing an observation copies its variate values and marks the screen
        		// changed, while choosing N/A clears the editors and marks it unchanged.
        		if (!copyFromFirstTime)
        		{
        			SpinnerObservation spinnerObservation = (SpinnerObservation)adapterView.getSelectedItem();
        			if (spinnerObservation != null)
        			{
        				Observation observation = spinnerObservation.getObservation();
        				if (observation != null)
                        {
	    					copyVariatesInfo(observation);
	    			    	isChanged = true;
	    			    	buttonSaveObs.setEnabled(true);
                        }
        				else
        				{
	        				clearVariatesInfo();

	    			    	isChanged = false;
	    			    	buttonSaveObs.setEnabled(false);
        				}
        			}
        		}
        		
        		copyFromFirstTime = false;
    		}

    		public void onNothingSelected(AdapterView<?> arg0)
    		{
    			// Do nothing
    		}
        });
        displayRow.addView(copyFromSpinner);
        copyLayout.addView(displayRow);
        
        // Builds the variate editors once during layout setup; populateObservationView rebuilds
        // them on every refresh.
        setVariates();        
    }

    /**
     * Created on demand for each beep and released shortly after, so no tone generator is held
     * between navigations.
     */
    private ToneGenerator toneGen;

    /**
     * Silent when the Beep preference is NO; otherwise plays a short tone and posts the release
     * 100 ms later on the main looper.
     */
    private void playBeep()
    {
    	// Check if we are sound disabled
    	if (phnPrefs.getPreference("Beep").equalsIgnoreCase("NO")) {
            return;
        }
    	if (toneGen == null) {
            toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
    	toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
    	new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
    	    @Override public void run() {
    	        if (toneGen != null) {
    	            toneGen.release();
    	            toneGen = null;
    	        }
    	    }
    	}, 100);
    }

    /**
     * In edit mode it saves, steps plantIndex forward clamped at the last plant, and loads the
     * plant and its plot. Otherwise, when the limit allows, it saves, moves to the next plant with
     * a blank observation and repopulates.
     */
    private void goToNextPlant()
    {
    	Log.v(TAG, "Call: gotoNextPlot()");
    	
		playBeep();

		copyFromFirstTime = true;
    	if (isEdit)
    	{
	        saveObservation();
        	 if (plantIndex >= 0)
        	 {
        		 plantIndex++;
            	 // Example: with 4 plants and the index at 3, the increment gives 4, which is
            	 // clamped back to 3, so the last plant is reloaded.
            	 if (plantIndex >= plantIds.length)
            	 {
            		 plantIndex = plantIds.length - 1;
            	 }

            	 getPlant(0);
            	 getPlot(plant.getPlot().getId());

            	 clearState();
            	 populatePlotView(true);
            	 populateObservationView();

            	 updateTitleView();
        	 }
         }
         else if (unlimitedObservations || !phnReg.maxObservationsReached())
         {
             saveObservation();
             observation = null;
             observationId = 0;

        	 if (plantIndex >= 0)
        	 {
        		 plantIndex++;
            	 if (plantIndex >= plantIds.length)
            	 {
            		 plantIndex = plantIds.length - 1;
            	 }

            	 RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
         		 RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();

	        	 // The plant row and its plot are read directly, and the plot observation is
	        	 // refreshed when it was loaded without its field.
	        	 plant = observationDao.queryForId(plantIds[plantIndex]);
	        	 plot = plotDao.queryForId(plant.getPlot().getId());
	        	 plotObservation = plot.getPlotObservation();
	        	 if (plotObservation.getField() == null)
	        	 {
	        		 observationDao.refresh(plotObservation);
	        	 }
	        	 // Set before getPlant so it picks an observation by the OnPlotChange preference;
	        	 // the observation cleared above is then replaced by that choice.
	        	 isEdit = true;
	        	 getPlant(0);

	        	 clearState();	        	
	        	 populatePlotView(true);
	        }
    		populateObservationView();

    		updateTitleView();
         }
         else
         {
        	 isEdit = true;

             alertDialog.setMessage(getText(R.string.reached_max_observations));
             alertDialog.show();
         }
    }
    
	/**
	 * Advance to the next plot in the selected plot list.
	 */
    private void gotoNextPlot()
    {
    	Log.v(TAG, "Call: gotoNextPlot()");
    	
		playBeep();

		copyFromFirstTime = true;
    	if (isEdit)
    	{
	        saveObservation();
        	 if (plotIndex >= 0)
        	 {
        		 plotIndex++;
            	 // The index is clamped, so pressing next on the last plot reloads that same plot.
            	 if (plotIndex >= plotIds.length)
            	 {
            		 plotIndex = plotIds.length - 1;
            	 }

            	 getPlot(0);

            	 clearState();

            	 populatePlotView(true);
            	 populateObservationView();
        	 }
         }
         else if (unlimitedObservations || !phnReg.maxObservationsReached())
         {
             saveObservation();
             observation = null;
             observationId = 0;

        	 if (plotIndex >= 0)
        	 {
        		 plotIndex++;
            	 if (plotIndex >= plotIds.length)
            	 {
            		 plotIndex = plotIds.length - 1;
            	 }

            	 RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
         		 RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();
	        	 plot = plotDao.queryForId(plotIds[plotIndex]);
	        	 plotObservation = plot.getPlotObservation();
	        	 // A plot observation loaded without its field is refreshed from the database
	        	 // before it is used.
	        	 if (plotObservation.getField() == null)
	        	 {
	        		 observationDao.refresh(plotObservation);
	        	 }

	        	 isEdit = true;
	        	 getPlot(0);

	        	 clearState();
	        	
	        	 populatePlotView(true);
	        }
    		populateObservationView();
         }
         else
         {
        	 isEdit = true;

             alertDialog.setMessage(getText(R.string.reached_max_observations));
             alertDialog.show();
         }
    }

    /**
     * Get the plant, plotObservation and observation objects associated with the current plant.
     */
    private void getPlant(int savedPlantId)
    {
    	Log.v(TAG, "Call: getPlant(" + savedPlantId  + ")");
    	
		RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
		RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();

		if(savedPlantId > 0)
        {
            plant = observationDao.queryForId(savedPlantId);
        }
        else
        {
            plant = observationDao.queryForId(plantIds[plantIndex]);
        }
		
		plantId = plant.getId();
		titleTextView = (TextView)findViewById(R.id.tv_title);
		titleTextView.setVisibility(View.VISIBLE);
	
		if (plant != null)
    	{
    		plantIndex = plant.findInArray(plantIds);

    		if (isEdit)
        	{
        		if (savedPlantId == 0)
        		{
	        		// A grouping value carried over from the previous observation selects the
	        		// plant observation with the same value, so repeated measures stay in one
	        		// group.
	        		if (groupingValue != null && !groupingValue.equals(""))
	        		{
	        			observation = plot.getGroupingObservation(groupingValue, Observation.PhysicalLocation.PLANT_OBSERVATION);
	        		}
	        		else
        			{
	        			// Otherwise the OnPlotChange preference picks a blank observation, the
	        			// plant's first, or by default its last.
	        			if(phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("New Observation"))
	        			{
	        				observation = null;
	        			}
	        			else if(phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("First Observation"))
		        		{
	        				observation = plot.getFirstPlantObservation(plantId);
		        		} 
		        		else
		        		{ // Last Observation is default
		        			observation = plot.getLastPlantObservation(plantId);
		        		}
	        		}
        		}
        		else
        		{
			    	// With an explicit id the stored observationId is looked up in the plant's
			    	// observation list; an empty list gives index -1 and no observation.
			    	observationIndex = updateObservationList(observationId);
			        observation = (observationIndex >= 0) ? observationList.get(observationIndex) : null;
        		}
        	}
        	else
        	{
        		observation = null;
        	}
    		
        	if (observation != null)
        	{
            	observationId = observation.getId();
				images = observation.getImages();
        	}
        	else
        	{
        		observationId = 0;
				images = new ArrayList<Image>();
        	}
        	
			// Recomputed after the choice so observationIndex matches the chosen observation or
			// falls on the last entry for a new one.
			observationIndex = updateObservationList(observationId);
			plotObservation = plot.getPlotObservation();
    	}
    	else
    	{
    		Log.v(TAG, "  plot is NULL!");
    	}
		titleTextView = (TextView)findViewById(R.id.tv_title);
		titleTextView.setVisibility(View.VISIBLE);
    	updateTitleView();
   }

    /**
     * Get the plot, plotObservation and observation objects associated with the current plot.
     */
    private void getPlot(int savedPlotId)
    {
    	Log.v(TAG, "Call: getPlot(" + savedPlotId  + ")");
    	
		RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
		RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();

		if(savedPlotId > 0)
        {
            plot = plotDao.queryForId(savedPlotId);	
        }
        else
        {
            plot = plotDao.queryForId(plotIds[plotIndex]);
        } 
		
		if (plot != null)
    	{
    		// Resynchronises the index when the plot was loaded by id, for example after a
    		// restore.
    		plotIndex = plot.findInArray(plotIds);

    		if (isEdit)
        	{
        		// A 0 argument means the user moved to another plot, so the observation is chosen
        		// by grouping value or by the OnPlotChange preference; a non-zero argument keeps
        		// observationId.
        		if (savedPlotId == 0)
        		{
	        		if (groupingValue != null && !groupingValue.equals(""))
	        		{
	        			observation = plot.getGroupingObservation(groupingValue, OBSERVATION_OR_SELECTION);
	        		}
	        		else
        			{
	        			// New Observation leaves the observation null; First Observation takes the
	        			// earliest; any other value takes the last.
	        			if(phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("New Observation"))
	        				{
	        					observation = null;
	        				}
	        			else if(phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("First Observation"))
		        		{
	        				observation = plot.getFirstObservation(OBSERVATION_OR_SELECTION);
		        		} 
		        		else
		        		{ // Last Observation is default
		        			observation = plot.getLastObservation(OBSERVATION_OR_SELECTION);
		        		}
	        		}
        		}
        		else
        		{
			    	observationIndex = updateObservationList(observationId);
			        observation = (observationIndex >= 0) ? observationList.get(observationIndex) : null;
        		}
        	}
        	else
        	{
        		observation = null;
        	}
    		
        	if (observation != null)
        	{
            	observationId = observation.getId();
				images = observation.getImages();
        	}
        	else
        	{
        		observationId = 0;
				images = new ArrayList<Image>();
        	}
        	
			// Example: a new observation on a plot with 3 records gets index 2, so previous is
			// enabled and next is disabled.
			observationIndex = updateObservationList(observationId);
			plotObservation = plot.getPlotObservation();
    	}
    	else
    	{
    		Log.v(TAG, "  plot is NULL!");
    	}
    }
    
    /**
     * Initialize the observation list and return the index into the list for the specified observation.
     * @param observationId The observation identifier, or 0 if none.
     * @return The index into the list of the observation, or the last index if it is not found.
     */
    private int updateObservationList(int observationId)
    {
    	Log.v(TAG, "Call: updateObservationList(" + observationId  + ")");
    	
    	int index = -1;
    	if(plantId != 0)
    	{
        	// In plant mode only that plant's observations are navigated.
        	observationList = plot.getPlantObservations(plantId);
    		index = observationList.size() - 1;
        	for (Observation observation : observationList)
        	{
    			if (observation.getId() == observationId)
        		{
        			index = observation.findInList(observationList);
        			break;
        		}
        	}
      }
      else
      {
          // For plots, selections come first and then observations and plant records, so with 2
          // selections and 3 observations an unknown id returns 4.
          observationList = plot.getObservations(Observation.PhysicalLocation.SELECTION);
          observationList.addAll(plot.getObservations(Arrays.asList(Observation.PhysicalLocation.OBSERVATION, Observation.PhysicalLocation.PLANT)));

          index = observationList.size() - 1;
          for (Observation observation : observationList)
          {
              if (observation.getId() == observationId)
              {
                  index = observation.findInList(observationList);
                  break;
              }
          }
      }
        
        return index;
    }
       
    // --- Factors ---
    
    /**
     * Set the list of the currently selected factors.
     */
    private void setFactors()
    {
        // Reloaded whenever the factor picker returns OK.
        mFactors = field.getVariatesList(Variate.Type.FACTOR);
        filterFactors(mFactors);
    }
    
    /**
     * Fill in all the current plot factor information.
     */
    private void showFactorsInfo()
    {
		// A new observation has no values of its own, so the plot observation supplies the
		// factors.
		Observation shownObservation = (observation == null) ? plotObservation : observation;
    	
    	plotStarred.setChecked(plot.isStarred());

    	// The header shows the unit label and plot name, for example "Plot: A12".
    	plotHeader.setText((field.getPlantsOnly().equals("1") ? getText(R.string.plant) :
    		getText(field.getLevel().equals("plot") ? R.string.plot : R.string.entry)) + ": " + plot.getName());
		String factorValue = "";
    	for (int i = 0; i < mFactors.size(); i++)
    	{
    		Variate variate = mFactors.get(i);
    		String shortId = variate.getShortId();
    		String value = "";
    		if (shownObservation != null)
    		{
    			value = VariateDataViewerFactory.getViewer(variate).getValue(shownObservation);
    		}
				
    		// Empty values are skipped, so two factors Rep = 2 and Blk = A give "<B>Rep:</B> 2,
    		// <B>Blk:</B> A", rendered with bold ids.
    		if (value != null && !value.isEmpty())
    		{
				if (factorValue.length() != 0)
	    		{
	    			factorValue += ", ";
	    		}

	    		factorValue += "<B>" + shortId + ":</B> " + value;
    		}
    	}
    	// The factor line is hidden when no factor has a value.
    	if (factorValue != "")
    	{
    		factorView.setVisibility(View.VISIBLE);
            factorView.setText(Html.fromHtml(factorValue));
    	}
    	else
    	{
    		factorView.setVisibility(View.GONE);
        }
    }
    
    // --- Genetics ---

    /**
     * Set the list of the genetic variates.
     */
    private void setGenetic()
    {
    	// Genetic variates are not filtered by any user selection.
    	mGenetics = field.getVariatesList(Variate.Type.GENETIC);
    }

    /**
     * Fill in all the current plot genetic information.
     */
    
    private void showGeneticInfo()
    {
    	Observation shownObservation = (observation == null) ? plot.getPlotObservation() : observation;
    	
    	String geneticValues = "";
		for (Variate variate : mGenetics)
    	{
    		String value = null;
    		if (shownObservation != null)
    		{
        		value = VariateData.getValue(shownObservation, variate);
    		}
    		// Only null values are skipped here, so an empty genetic value still adds its label.
    		if (value != null)
    		{
    			if (geneticValues.length() != 0)
        		{
    				geneticValues += ", ";
        		}
    			geneticValues += "<B>" + variate.getShortId() + ":</B> " + value;
    		}
    	}
    	if (geneticValues != "")
    	{
    		geneticView.setVisibility(View.VISIBLE);
    		// The markers are prefixed with a fixed label and rendered as HTML like the factors.
    		String genticLabels = "Genetic markers: ";
    		String values = genticLabels +  geneticValues;
            geneticView.setText(Html.fromHtml(values));
    	}
    	else
    	{
    		geneticView.setVisibility(View.GONE);
    	}
    }

    // --- Selection ---

    /**
     * Fill in all the current selection values.
     */
    private void showSelectionInfo()
    {
    	// Refreshes the date, method, plant name and suffix rows for the current observation and
    	// mode; called from the radio listener and from populateObservationView.
    	Log.v(TAG, "Call: showSelectionInfo()");
    	
    	TextView dateView = (TextView)selectionViews.get("DateView");

    	// A new observation shows today's date, formatted day and month.
    	if (observation == null)
        {
        	dateView.setText(dateFormat.format(new Date()));
        }
        else
        {
        	dateView.setText(dateFormat.format(observation.getDate()));
        }
    	TextView methodLabel = (TextView) selectionViews.get("MethodLabel");
        TextView methodView = (TextView) selectionViews.get("MethodView");
        View methodEdit = selectionViews.get("MethodEdit");

        if (isSelection)
        {
            methodLabel.setVisibility(View.VISIBLE);
            // An observation with a PhnId shows its method as fixed text; otherwise the spinner
            // stays editable.
            if (observation != null && observation.hasPhnId())
            {
                methodView.setVisibility(View.VISIBLE);
                methodEdit.setVisibility(View.GONE);

                RuntimeExceptionDao<BreedingMethod, Integer> breedingMethodDao = getHelper().getBreedingMethodDao();
                BreedingMethod method = observation.getMethod();
                // The method is refreshed from its table so toString has its fields.
                breedingMethodDao.refresh(method);

                methodView.setText((method != null) ? method.toString() : "");
            }
            else
            {
                methodView.setVisibility(View.GONE);
                methodEdit.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            methodLabel.setVisibility(View.GONE);
            methodView.setVisibility(View.GONE);
            methodEdit.setVisibility(View.GONE);
        }

        TextView plantView = (TextView) selectionViews.get("PlantView");
        EditText plantEdit = (EditText) selectionViews.get("PlantEdit");
  
        // The plant name can be typed only for a new observation; a stored one shows its saved
        // plant value.
        if (observation == null)
    	{
    		plantView.setVisibility(View.GONE);
    		plantEdit.setVisibility(View.VISIBLE);
    		plantEdit.setText(plantName);
    	}
    	else
    	{
    		plantView.setVisibility(View.VISIBLE);
    		plantEdit.setVisibility(View.GONE);
    		plantView.setText(observation.getPlant());
    	}
    	
    	TextView suffixLabel = (TextView)selectionViews.get("SuffixLabel");
        TextView suffixView = (TextView)selectionViews.get("SuffixView");

        // The suffix row appears only for selections; for a new selection the previous text is
        // left in place.
        if (isSelection)
        {
            suffixLabel.setVisibility(View.VISIBLE);
            suffixView.setVisibility(View.VISIBLE);
            if (observation != null)
            {
                suffixView.setText(observation.getSuffix());
            }
        }
        else
        {
            suffixLabel.setVisibility(View.GONE);
            suffixView.setVisibility(View.GONE);
        }
    }

    // --- COPY ---

    /**
     * Fill in all of the current copy information.
     */
    private void showCopyInfo()
    {
		// Builds the copy-from choices in order: N/A, the plot's own observations, its parents,
		// its previous records, then up to 3 recent observations from other plots.
		RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
		
		List<SpinnerObservation> array = new ArrayList<>();
		
		// The N/A entry carries no observation; choosing it clears the editors.
		array.add(new SpinnerObservation("N/A", null)); // Initialize with no information

    	for (Observation observation : observationList)
    	{
    		array.add(new SpinnerObservation(
                    (field.getPlantsOnly().equals("1") ? "Current Plant: " : "Current Plot: ") + observation.toString(), observation));
    	}

    	List<Observation> parents = plot.getParents();
    	for (Observation observation : parents)
    	{
    		array.add(new SpinnerObservation(
                    (field.getPlantsOnly().equals("1") ? "Current Plant: " : "Current Plot: ") + observation.toString() + " (" + observation.getSourceField() +")" , observation));
    	}

    	List<Observation> previous = plot.getPrevious();
    	for (Observation observation : previous)
    	{
    		array.add(new SpinnerObservation(
                    (field.getPlantsOnly().equals("1") ? "Current Plant: " : "Current Plot: ") + observation.toString() + " (" + observation.getSourceField() +")", observation));
    	}

        List<Observation> recentObservations = field.getRecentObservations(null, plot, 3);
    	for (Observation observation : recentObservations)
    	{
    		// Each recent observation's plot is refreshed so its name can be shown in the label.
    		plotDao.refresh(observation.getPlot()); // Load the plot so its name is available

    		array.add(new SpinnerObservation(
                    (field.getPlantsOnly().equals("1") ? "Plant: " : "Plot: ") + observation.getPlot().getName() + " " + observation.toString(), observation));
    	}

    	ArrayAdapter<SpinnerObservation> dataAdapter = new ArrayAdapter<SpinnerObservation>(this, android.R.layout.simple_spinner_item, array);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        copyFromSpinner.setPrompt("Select observation:");
        copyFromSpinner.setAdapter(dataAdapter);
        
        // Default to the current observation
        int selection = array.size();
        // Finds the index of the plot observation. Example: with 5 entries and the match at index
        // 3, selection falls 5, 4, 3, 2 over indices 0 to 2, then becomes 5 - 2 = 3. With no match
        // it ends at 0, the N/A entry.
        for (SpinnerObservation spinnerObservation : array)
        {
        	if (spinnerObservation.getObservation() == null)
        	{
            	selection--;
        	}
            else if (spinnerObservation.getObservation().getId() == plotObservation.getId())
        	{
            	selection = array.size() - selection;
        		break;
        	}
        	else
        	{
            	selection--;
        	}
        }
        copyFromSpinner.setSelection(selection);
    }
    
    // --- Variates ---
    
    /**
     * Create the lists of variable types.
     */
    private void setVariates()
    {
    	// Clear the current information for the variates
    	variateLayout.removeAllViews();
    	// Clears both containers, so rebuilding never duplicates rows.
    	textLayout.removeAllViews();

    	// The field is set on each variate before use, since the editors and viewers work from the
    	// variate.
    	mVariates = field.getVariatesList(Variate.Type.VARIATE);
    	for (Variate variate : mVariates)
		{
			variate.setField(field);
		}
        filterVariates(mVariates);
        
        ArrayList<Variate> columnVariates = new ArrayList<>();
        ArrayList<Variate> rowVariates = new ArrayList<>();
        
        // TEXT variates get full-width rows below; every other type goes into the column grid.
        for (Variate variate : mVariates)
        {
        	if (variate.getDataType() == Variate.DataType.TEXT)
        	{
        		rowVariates.add(variate);
        	}
        	else
        	{
        		columnVariates.add(variate);
        	}
        }
        
        int numColumns, numRows;
        
        // Last simple editor, used for focus order
        VariateDataEditor previousVariateDataEditor = null;
        // Last editor of any type, used for the editor chain
        VariateDataEditor lastVariateDataEditor = null;

        if (columnVariates.size() > 0)
        {
        	TableLayout subLayout;
        	
        	// Add the column variates
        	numColumns = Math.max(1, displayWidth / columnWidth);
        	
        	// Add a little bit so we round up size of column
        	numRows = (columnVariates.size() + numColumns - 1) / numColumns;

        	// Columns are filled top to bottom. Example: 1080 / 500 = 2 columns and 5 variates
        	// give (5 + 2 - 1) / 2 = 3 rows, so column one holds 3 editors and column two holds 2.
        	int listIndex = 0;
        	for (int i = 1; i <= numColumns; i++)
        	{
        		// Add each column as a separate table so they are vertically aligned
    			subLayout = new TableLayout(this);
    			subLayout.setPadding(10, 2, 10, 2);
    			subLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            	for (int j = 1; j <= numRows; j++)
            	{
                	if (listIndex >= columnVariates.size()) 
                	{
                		break;
                	}
            			        	
                	listIndex++;
                	// The flat position of this variate, which equals its index in
                	// variateDataEditors because showVariatesInfo adds editors in the same order.
                	final int variateIndex = listIndex - 1;
                	final Variate variate = columnVariates.get(listIndex - 1);
                	TableRow tableRow;
                	TextView fieldLabel;
                	tableRow = new TableRow(this);
                	tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                	fieldLabel = new TextView(this);
                	fieldLabel.setText(variate.getShortId() + ": ");
                	fieldLabel.setTextColor(getResources().getColor(R.color.phn_text));
                	fieldLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                	tableRow.addView(fieldLabel);
                	VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);
                	// With AutoAdvance set to Yes, finishing an editor opens the next one, as a
                	// text popup for simple non-date editors or by a click otherwise; after the
                	// last editor the screen moves to the next plant or plot.
                	variateDataEditor.setChangeListener(new VariateDataEditor.ChangeListener()
                	{
						@Override
						public void onDone(VariateDataEditor sender)
						{
							if(phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes"))
							{
								if(variateIndex < variateDataEditors.size()-1)
								{
									VariateDataEditor variateDataEditor = variateDataEditors.get(variateIndex+1);
									if(variateDataEditor.getType() == VariateDataEditor.VariateDataType.SIMPLE && variateDataEditor.variate.getDataType() != Variate.DataType.DATE)
									{
										showSimpleVariatePopup(variateDataEditor, variateIndex+1);
									}
									else
									{
										variateDataEditor.performCLick();
									}
								}
								else
								{
									if(plantId != 0)
									{
										goToNextPlant();
									}
									else
									{
										gotoNextPlot();
									}
								}
							}
						}

						@Override
						public void onFocus(VariateDataEditor sender)
						{
							if(phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes"))
							{
								// When focus enters an editor whose next editor is simple and not
								// a date, the text popup is shown for that next editor.
								if (sender != null && sender.getNextEditor() != null && sender.getNextEditor().getType() == VariateDataEditor.VariateDataType.SIMPLE && sender.getNextEditor().variate.getDataType() != Variate.DataType.DATE)
								{
									showSimpleVariatePopup(sender.getNextEditor(), variateIndex + 1);
								}
							}
						}

						@Override
						public void onBeforeChange(VariateDataEditor sender){}
						
						@Override
						public void onChanged(VariateDataEditor sender)
						{
							// Any change enables saving. Simple non-date editors stop here because
							// their popup already drives the advance.
							isChanged = true;
							buttonSaveObs.setEnabled(true);
							
							//Avoiding repetition of Simple Variate popup (already displayed in onFocus)
							if(sender.getType() == VariateDataEditor.VariateDataType.SIMPLE && variate.getDataType() != Variate.DataType.DATE)
							{
								return;
							}

							if(phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes"))
							{
								if(variateIndex < variateDataEditors.size()-1)
								{
									VariateDataEditor variateDataEditor = variateDataEditors.get(variateIndex+1);
									if(variateDataEditor.getType() == VariateDataEditor.VariateDataType.SIMPLE && variateDataEditor.variate.getDataType() != Variate.DataType.DATE)
									{
										showSimpleVariatePopup(variateDataEditor, variateIndex+1);
									}
									else
									{
										variateDataEditor.performCLick();
									}
								}
								else
								{
									if(plantId != 0)
									{
										goToNextPlant();
									}
									else
									{
										gotoNextPlot();
									}
								}
							}
						}

						@Override
						public void onEdited(VariateDataEditor sender) {}
                	});
                	// The view is built against the current observation, which may be null for a
                	// new one.
                	View view = variateDataEditor.getView(this, variate.getId(), observation);
                	// Simple non-date editors are chained for keyboard focus, starting from the
                	// plant name box when it exists.
                	if (variateDataEditor.getType() == VariateDataEditor.VariateDataType.SIMPLE && variate.getDataType() != Variate.DataType.DATE)
                	{
                		if (previousVariateDataEditor == null)
                		{
                			EditText plantEditText = (EditText) selectionViews.get("PlantEdit");
                			if(plantEditText == null)
                			{
                				variateDataEditor.requestFocus();
                			}
                			else
                			{
                				plantEditText.setNextFocusDownId(variateDataEditor.getId());
                			}
                		}
                		else
                		{
                			previousVariateDataEditor.setNextFocusDownId(variateDataEditor.getId());
                		}
                		
                		// Every editor is linked from the previous one, and the first one becomes
                		// firstEditor, which populateObservationView opens when auto-advance is
                		// on.
                		variateDataEditor.setNextEditor(null);
                		if (lastVariateDataEditor == null)
                		{
                			firstEditor = variateDataEditor;
                		}
                		else
                        {
                			lastVariateDataEditor.setNextEditor(variateDataEditor);
                        }

                		previousVariateDataEditor = variateDataEditor;
                	}
                	else
                	{
                		variateDataEditor.setNextEditor(null);
                		if (lastVariateDataEditor == null)
                		{
                			firstEditor = variateDataEditor;
                		}
                		else
                        {
                			lastVariateDataEditor.setNextEditor(variateDataEditor);
                        }
                	}

                	// Keeps each value column at least 100 pixels wide however narrow the screen
                	// is.
                	view.setMinimumWidth(100);
                	view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                                                   TableRow.LayoutParams.WRAP_CONTENT));
                	tableRow.addView(view);
                	subLayout.addView(tableRow);
                	lastVariateDataEditor = variateDataEditor;
                }
            	variateLayout.addView(subLayout);
        	}
        }
       
        // Add the remaining variates
        if (rowVariates.size() > 0)
        {
        	// Text variates all go into one table below the grid, one full-width row each.
        	TableLayout subLayout = new TableLayout(this);
        	subLayout.setPadding(10, 2, 10, 2);
        	subLayout.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

        	for (Variate variate : rowVariates)
        	{
        		TableRow tableRow;
        		TextView fieldLabel;
            	tableRow = new TableRow(this);
            	tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            	fieldLabel = new TextView(this);
            	fieldLabel.setText(variate.getShortId() + ": ");
            	fieldLabel.setTextColor(getResources().getColor(R.color.phn_text));
            	fieldLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            	tableRow.addView(fieldLabel);

            	final Variate localVariate = variate;
            	VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);
            	variateDataEditor.setChangeListener(new VariateDataEditor.ChangeListener()
            	{
					@Override
					public void onDone(VariateDataEditor sender)
					{
						if(phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes"))
						{
							// Text editors advance through the next-editor link instead of an
							// index; the popup is given the last index of variateDataEditors.
							if(sender.getNextEditor() != null)
							{
								if(sender.getNextEditor().getType() == VariateDataEditor.VariateDataType.SIMPLE && sender.getNextEditor().variate.getDataType() != Variate.DataType.DATE)
								{
									showSimpleVariatePopup(sender.getNextEditor(), variateDataEditors.size()-1);
								}
								else
								{
									sender.getNextEditor().performCLick();
								}
							}
							else
							{
								if(plantId != 0)
								{
									goToNextPlant();
								}
								else
								{
									gotoNextPlot();
								}
							}
						}
					}

					@Override
					public void onFocus(VariateDataEditor sender) { }
					
					@Override
					public void onBeforeChange(VariateDataEditor sender){}
					
					@Override
					public void onChanged(VariateDataEditor sender)
					{
						isChanged = true;
						buttonSaveObs.setEnabled(true);
						
						//Avoiding repetition of Simple Variate popup (already displayed in onFocus)
						if(sender.getType() == VariateDataEditor.VariateDataType.SIMPLE && localVariate.getDataType() != Variate.DataType.DATE)
						{
							return;
						}

						if(phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes"))
						{
							if(sender.getNextEditor() != null)
							{
								if(sender.getNextEditor().getType() == VariateDataEditor.VariateDataType.SIMPLE && sender.getNextEditor().variate.getDataType() != Variate.DataType.DATE)
								{
									showSimpleVariatePopup(sender.getNextEditor(), variateDataEditors.size()-1);
								}
								else
								{
									sender.getNextEditor().performCLick();
								}
							}
							else
							{
								if(plantId != 0)
								{
									goToNextPlant();
								}
								else
								{
									gotoNextPlot();
								}
							}
						}
					}

					@Override
					public void onEdited(VariateDataEditor sender) {}
            	});
            	View view = variateDataEditor.getView(this, variate.getId(), observation);

                // Only simple editors continue the focus and next-editor chain from the grid.
                if (variateDataEditor.getType() == VariateDataEditor.VariateDataType.SIMPLE)
                {
                    if (previousVariateDataEditor != null)
            		{
                        previousVariateDataEditor.setNextFocusDownId(variateDataEditor.getId());
                        previousVariateDataEditor.setNextEditor(variateDataEditor);
            		}
                    previousVariateDataEditor = variateDataEditor;
                }

            	// Text fields leave a 150-pixel margin for the label column.
            	view.setMinimumWidth(displayWidth - 150);
            	view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                                               TableRow.LayoutParams.WRAP_CONTENT));
            	tableRow.addView(view);

            	subLayout.addView(tableRow);
        	}
        	textLayout.addView(subLayout);
        }       
    }

	/**
	 * Asks for a simple variate's value in a dialog and, on OK, writes it into the editor at
	 * variateIndex in variateDataEditors. With auto-advance it then opens the next editor, or
	 * moves to the next plant or plot after the last one.
	 */
	private void showSimpleVariatePopup(final VariateDataEditor variateDataEditor, final int variateIndex)
	{
		final Variate variate = variateDataEditor.variate;
		// The editor's view is rebuilt with no observation, but only the dialog's own text box is
		// shown.
		View view = variateDataEditor.getView(this, variate.getId(), null);
		view.setMinimumWidth(100);
		view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				                                       TableRow.LayoutParams.WRAP_CONTENT));
		
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.dialog_variate_edit, null);

		final EditText editText = new EditText(this);
		editText.setFocusable(true);
		editText.setSingleLine(true);
		editText.setFocusableInTouchMode(true);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setTextColor(Color.BLACK);
		layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                               LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView infoTV = (TextView) layout.findViewById(R.id.tv_info);
		String infoText = "";
		String loc = field.getLevel().equals("plot") ? "Plot" : "Entry";
		// The dialog names the unit kind and the trait, for example "Plot: Trait: Height".
		infoText = String.format("%s: Trait: %s", loc, variate.getName());
		infoTV.setText(infoText);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setCancelable(true);
        builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener()
        {
         	@Override
        	public void onClick(DialogInterface dialog, int which)
        	{
        		// Both the editor's own field and the one recorded in editTexts receive the typed
        		// text, so the visible table shows the value.
        		if(variateDataEditors.get(variateIndex) instanceof  VariateDataEditorSimple)
        		{	
        			((VariateDataEditorSimple)variateDataEditors.get(variateIndex)).editor.setText(editText.getText().toString());
        			EditText visibleEditText = editTexts.get(variateIndex);
        			if(visibleEditText != null)
        			{
        				visibleEditText.setText(editText.getText().toString());
        			}
        		}
        		
        		//auto advance if possible
        		if(phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes"))
            	{
        			
            		if(variateIndex < variateDataEditors.size()-1)
            		{
						VariateDataEditor variateDataEditor = variateDataEditors.get(variateIndex+1);
						if(variateDataEditor.getType() == VariateDataEditor.VariateDataType.SIMPLE && variateDataEditor.variate.getDataType() != Variate.DataType.DATE)
						{
							showSimpleVariatePopup(variateDataEditor, variateIndex+1);
						}
						else
						{
							variateDataEditor.performCLick();
						}
            		}
            		else
            		{
	                    // Marks the move as a plot change so the next plot gets its OnPlotChange
	                    // values.
	                    plotChangeClicked = true;
						if(plantId != 0)
						{
							goToNextPlant();
						}
						else
						{
							gotoNextPlot();
						}
            		}
            	}
        	}
		});
		 builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
		// The later setCancelable(false) replaces the earlier true, so only the buttons close the
		// dialog.
		builder.setCancelable(false);

		builder.create().show();
	}

    /**
     * Fill in all the current plot variable information.
     */
    private void showVariatesInfo()
    {
    	// Rebuilds the editor list and the index-to-EditText map from scratch; setVariates must
    	// have built the widgets for the same mVariates first.
    	variateDataEditors.clear();
        this.editTexts.clear();
        
    	Log.v(TAG, "Call: showVariatesInfo()");

        ArrayList<Variate> columnVariates = new ArrayList<>();
        ArrayList<Variate> rowVariates = new ArrayList<>();
        
        // Uses the same TEXT split and order as setVariates so the indices agree.
        for (Variate variate : mVariates)
        {
        	if (variate.getDataType() == Variate.DataType.TEXT)
        	{
        		rowVariates.add(variate);
        	}
        	else
        	{
        		columnVariates.add(variate);
        	}
        }
        
        if (columnVariates.size() > 0)
        {
        	int numColumns, numRows;

        	// Add the column variates
        	numColumns = Math.max(1, displayWidth / columnWidth);
        	
        	// Add a little bit so we round up size of column
        	numRows = (columnVariates.size() + numColumns - 1) / numColumns;

        	int listIndex = 0;

        	for (int i = 1; i <= numColumns; i++)
        	{
        		int j = 1;
            	// The loop bounds mirror setVariates: at most numRows per column and no more than
            	// the number of column variates.
            	while (j <= numRows && listIndex < columnVariates.size()) 
                {
                	listIndex++;
                	Variate variate = columnVariates.get(listIndex - 1);
        			VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);

                	// Each editor is cleared first, so a variate with no restored selection and no
                	// stored value shows empty.
                	variateDataEditor.clearValue();
        			if (variateDataEditor instanceof  VariateDataEditorDis)
        			{
        				// A saved spinner position wins over the observation's stored value, which
        				// keeps unsaved choices after rotation.
        				Integer position = (Integer)variatesSelections.get(variateDataEditor.variate.getName());
        				if(position!= null)
        				{
        					((VariateDataEditorDis)variateDataEditor).spinner.setSelection(position.intValue());
        				}
        				else
        				{
        					variateDataEditor.setValue(observation);
        				}
        			}
                else if (variateDataEditor instanceof  VariateDataEditorMulti)
                {
                    Integer position = (Integer)variatesSelections.get(variateDataEditor.variate.getName());
                    if(position!= null)
                    {
                        ((VariateDataEditorMulti)variateDataEditor).spinner.setSelection(position.intValue());
                    }
                    else
                    {
                        variateDataEditor.setValue(observation);
                    }
                }
        			else if (variateDataEditor instanceof  VariateDataEditorSimple)
        			{
        				// The key is the editor's future index, since the list has not had this
        				// editor added yet.
        				this.editTexts.put(variateDataEditors.size(), ((VariateDataEditorSimple)variateDataEditor).editor);
        				String stored = (String)variatesSelections.get(variateDataEditor.variate.getName());
        				if(stored != null && !stored.equals(""))
        				{
        					((VariateDataEditorSimple)variateDataEditor).editor.setText(stored);
        				}
        				else
        				{
        					variateDataEditor.setValue(observation);
        				}
        			}
        			variateDataEditors.add(variateDataEditor);
                	j++;
                }
        	}
        }

        if (rowVariates.size() > 0)
        {
        	for (Variate variate : rowVariates)
        	{
        		VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);

    			if (variateDataEditor instanceof  VariateDataEditorDis)
    			{
    				Integer position = (Integer)variatesSelections.get(variateDataEditor.variate.getName());
    				if(position!= null)
    				{
    					((VariateDataEditorDis)variateDataEditor).spinner.setSelection(position.intValue());
    				}
    				else
    				{
    					variateDataEditor.setValue(observation);
    				}
    			}
            else if (variateDataEditor instanceof  VariateDataEditorMulti)
            {
                Integer position = (Integer)variatesSelections.get(variateDataEditor.variate.getName());
                if(position!= null)
                {
                    ((VariateDataEditorMulti)variateDataEditor).spinner.setSelection(position.intValue());
                }
                else
                {
                    variateDataEditor.setValue(observation);
                }
            }
    			else if (variateDataEditor instanceof  VariateDataEditorSimple)
    			{
    				this.editTexts.put(variateDataEditors.size(), ((VariateDataEditorSimple)variateDataEditor).editor);
    				String stored = (String)variatesSelections.get(variateDataEditor.variate.getName());
    				if(stored != null && !stored.equals(""))
    				{
    					((VariateDataEditorSimple)variateDataEditor).editor.setText(stored);
    				}
    				else
    				{
    					variateDataEditor.setValue(observation);
    				}
    			}
    			variateDataEditors.add(variateDataEditor);
        	}
        }
        
     	// Consumes the plot-change flag once. For a blank observation, Last or First Observation
     	// copies those values in as a starting point, and New Observation clears the editors and
     	// rebuilds them.
     	if (plotChangeClicked)
     	{
     		plotChangeClicked = false;
     		if (observationId == 0 && phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("Last Observation"))
     		{
     			Observation observationTemp = plot.getLastObservation(OBSERVATION_OR_SELECTION);
     			if (observationTemp != null)
     			{
     				isPlant = observationTemp.getPhysicalLocation() == Observation.PhysicalLocation.PLANT;
     				copyVariatesInfo(observationTemp);
     			}
     		}
     		else if (observationId == 0 && phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("First Observation"))
     		{
     			Observation observationTemp = plot.getFirstObservation(OBSERVATION_OR_SELECTION);
     			if (observationTemp != null)
     			{
     				isPlant = observationTemp.getPhysicalLocation() == Observation.PhysicalLocation.PLANT;
     				copyVariatesInfo(observationTemp);
     			}
     		}
     		else if (observationId == 0 && phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("New Observation"))
     		{
     			clearObservation();
     			setVariates();
     		}
     		else
     		{
     			if(phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("Last Observation"))
     			{
     			}
     		}
     	}
     	else if (observationId == 0 && phnPrefs.getPreference("LastObservation").equalsIgnoreCase("Yes"))
     	{
     		// Without a plot change, the LastObservation preference pre-fills a blank observation
     		// with the plot's last values.
     		Observation observationTemp = plot.getLastObservation(OBSERVATION_OR_SELECTION);
     		if (observationTemp != null)
     		{
     			// Only after an observation button press does the copy also take the plant kind
     			// from the source.
     			if(obsChangeClicked)
     			{
     				obsChangeClicked = false;
     				isPlant = observationTemp.getPhysicalLocation() == Observation.PhysicalLocation.PLANT;
     			}
     			copyVariatesInfo(observationTemp);
     		}
     	}
     	else if (observationId == 0)
     	{
     		if(phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("New Observation"))
     		{
     		}
     	}
     	// With auto-advance on, a simple non-date first editor opens its popup at once; with no
     	// editors there is nothing to open.
     	if(phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes") && !variateDataEditors.isEmpty())
    	{
     		if(variateDataEditors.get(0).getType() == VariateDataEditor.VariateDataType.SIMPLE && variateDataEditors.get(0).variate.getDataType() != Variate.DataType.DATE)
    		{
     			showSimpleVariatePopup(variateDataEditors.get(0), 0);
    		}
    	}
     }
    
    // --- Image ---
    
    public class ImageAdapter extends BaseAdapter
    {
    	/**
    	 * Backs the image gallery with the shown image list, reusing up to 20 ImageViews.
    	 */
    	private Context context;
        private int itemBackground;
        
        /** The image list. */
        private List<Image> imageList;
        private ImageView[] imageViews;

        public ImageAdapter(Context context)
        {
    		this.context = context;
            
            // The gallery item background is read from the ImagesGallery styleable and the typed
            // array is recycled at once.
            TypedArray a = this.context.obtainStyledAttributes(R.styleable.ImagesGallery);
            itemBackground = a.getResourceId(0, 0);
            a.recycle();
            
            imageList = new ArrayList<Image>();
            // Fixed cache of 20 views; getView reuses a slot by position modulo 20.
            imageViews = new ImageView[20];
    	}
    	
    	/**
    	 * Replaces the list and notifies the gallery so it redraws.
    	 */
    	private void setImageList(List<Image> list)
    	{
    		imageList = list;
    		notifyDataSetChanged();
    	}
    	
		public int getCount()
		{
			return imageList.size();
		}

		public Object getItem(int position)
		{
			return imageList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
   
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Example: position 21 reuses slot 1, which is re-bound to the new image below.
			int slot = position % 20;

			// Reuse the views cached by slot
			if (imageViews[slot] == null)
			{		
				imageViews[slot] = new ImageView(context);
				imageViews[slot].setLayoutParams(new Gallery.LayoutParams(150, 150));
				imageViews[slot].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageViews[slot].setBackgroundResource(itemBackground);
			}
			
			ImageView imageView = imageViews[slot];
			// The view id carries the image id, which the gallery click handler passes to the
			// viewer.
			imageView.setId(imageList.get(position).getId());
			imageView.setImageBitmap(imageList.get(position).thumbnail(150));
		
			return imageView;
		}
    }
        
    /**
     * Delete all the new images.
     */
    private void deleteImages()
    {
    	// Removes images captured but never attached by a save, then empties the pending list.
    	if (newImages.size() > 0)
    	{
			for (Image image : newImages)
			{
				image.delete();			
			}
			newImages.clear();
    	}
    }
        
    /**
     * Show the images in the gallery.
     */
    private void showImages()
    {
    	// With no stored or pending images, images are looked up by the remembered uris; otherwise
    	// the stored images are shown and the uri list is rebuilt from them.
    	if (images.size() + newImages.size() == 0)
    	{
            if (imageUris.size() > 0)
            {
                imagesLayout.setVisibility(View.VISIBLE);

                // Make copies so that we do not impact the original
                ArrayList<Image> tempList = new ArrayList<>(images);

                for (String uri : imageUris)
                {
                    // Each uri is matched against the fileUri column and the first hit is shown.
                    List<Image> list = getHelper().getImageDao().queryForEq("fileUri", uri);

                    if (list.size() > 0)
                    {
                        newImage = list.get(0);
                        tempList.add(newImage);
                    }
                }

                imageAdapter.setImageList(tempList);
                imageAdapter.notifyDataSetChanged();
            }
            else
            {
                imagesLayout.setVisibility(View.GONE);
            }
    	}
    	else
    	{
            imagesLayout.setVisibility(View.VISIBLE);

            // Make copies so that we do not impact the original
			ArrayList<Image> tempList = new ArrayList<>(images);
			imageAdapter.setImageList(tempList);
			imageAdapter.notifyDataSetChanged();

			// Keeps the uris in step with the shown images, ready for onSaveInstanceState.
			imageUris = StreamSupport.stream(tempList).map(Image::getFileUri).collect(Collectors.toList());
    	}
    }
       
    /**
     * Clone all the variate values from the given observation.
     * @param observation The observation to copy from
     */
    private void copyVariatesInfo(Observation observation)
    {
    	// Loads each variate's value from the given observation into the editor the factory
    	// returns for that variate; nothing is saved until saveObservation runs.
    	Log.v(TAG, "Call: copyVariatesInfo(" + observation.getId() + ")");
    	
    	for (Variate variate : mVariates)
        {
    		VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);
        	variateDataEditor.setValue(observation);
        }
    }
    
    /**
     * Clear all the variate values.
     */
    private void clearVariatesInfo()
    {        
    	// Clears each variate's editor and resets the mode to non-plant.
    	Log.v(TAG, "Call: clearVariatesInfo()");
    	
    	for (Variate variate : mVariates)
        {
        	VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);
        	variateDataEditor.clearValue();
        }
    	
    	isPlant = false;
    }
    
    /**
     * Save the current observation, if any.
     */
    private void saveObservation()
    {
    	Log.v(TAG, "Call: saveObservation()");

        // Does nothing unless something changed; the write runs in one database transaction so an
        // observation and its values are stored together.
        if (isChanged)
        {
        	try
 		    {
 		    	// An SQLException aborts the transaction and is only logged.
 		    	TransactionManager.callInTransaction(getConnectionSource(), 
 		    		new Callable<Void>() 
 		    		{
 		    			public Void call() throws Exception
 		    			{
 		    				saveObservationTransaction();
 		    				return null;
 		    			}
 		    		});
 		    }
            catch (SQLException e)
 		    {
 		    	// Unknown result
 		    	Log.v(TAG, "  SQLException: " + e);
 		    }

         	//Reset state variable
         	isChanged = false;
    		// The screen counts as unchanged again, so the save button is disabled until the next
    		// edit.
    		buttonSaveObs.setEnabled(false);
        }
    }
    
    /**
     * Save the observation as part of a transaction.
     */
    private void saveObservationTransaction()
    {
    	// Creates the observation if needed, attaches pending images, rewrites its variate values
    	// and updates the plot counts; it must run inside the transaction opened by
    	// saveObservation.
    	Log.v(TAG, "Call: saveObservationTransaction()");

    	// Records the field change through the backup helper before any write.
    	BackupHelper.getInstance().saveChange(field);

    	// A new observation is created according to the mode: selection, plant or plain
    	// observation, each in a plot or plant variant, with coordinates when a last location is
    	// known.
    	if (observation == null)
        {
    		EditText plantEdit = (EditText)selectionViews.get("PlantEdit");

    		// A selection takes its method from the spinner, and the choice is remembered for the
    		// field.
    		if (isSelection)
    		{
				BreedingMethod method = (BreedingMethod)((Spinner)breedingMethodEditor).getSelectedItem();

				Location location = locationUtils.getLastLocation();
				
				if (plantId != 0)
        		{
    				if(location != null)
    				{
    					observation = plot.createPlantSelection(method, plantId, plant.getPlant(), location.getLongitude(),location.getLatitude());
    				}
    				else
    				{
    					observation = plot.createPlantSelection(method, plantId, plant.getPlant());
    				}	
        		}
        		else
        		{
    				if(location != null)
    				{
    					observation = plot.createSelection(method, plantEdit.getText().toString(), location.getLongitude(), location.getLatitude());
    				}
    				else
    					{
    					observation = plot.createSelection(method, plantEdit.getText().toString());
    				}
        		}	

    			// Save the last used method code for later use
    			DataManager.getInstance().addLastUsedSelectionMethodForField(field.getId(), method);
    			// Also stored as METHOD_CODE, which onCreate uses to preselect the spinner next
    			// time.
    			phnData.saveData("METHOD_CODE", method.getCode());
    		}
    		else if (isPlant)
    		{
    			Location location = locationUtils.getLastLocation();
    			
    			if(location != null)
				{
    				observation = plot.createPlant(plantEdit.getText().toString(), location.getLongitude(), location.getLatitude());
				}
				else
				{
					observation = plot.createPlant(plantEdit.getText().toString());
				}
    		}
    		else
    		{
        		if (plantId != 0)
        		{
                	Location location = locationUtils.getLastLocation();
                				
                	if(location != null)
        			{
                		observation = plot.createPlantObservation(plantId, plant.getPlant(), location.getLongitude(), location.getLatitude());
        			}
        			else
        			{
        				observation = plot.createPlantObservation(plantId, plant.getPlant());
        			}
        		}
        		else
        		{
        			Location location = locationUtils.getLastLocation();
        			
        			if(location != null)
        			{
        				observation = plot.createObservation(plantEdit.getText().toString(), location.getLongitude(), location.getLatitude());
        			}
        			else
        			{
    					observation = plot.createObservation(plantEdit.getText().toString());
    				}
        		}
    		}

    		// A new observation receives copies of the plot observation's factor values, and of
    		// its genetic values below.
    		if (mFactors != null)
        	{
    		    for (Variate variate : mFactors)
	        	{
	                plotObservation.cloneOunit(observation, variate);
	            }
        	}

			if (mGenetics != null)
			{
				Observation geneticSource = plot.getPlotObservation();
				
				if (geneticSource != null)
	        	{
		        	for (Variate variate : mGenetics)
		        	{
		                geneticSource.cloneOunit(observation, variate);
		            }
	        	}
			}
        }
                
    	// For a selection, the chosen method is remembered again on every save, not only on
    	// creation.
    	if (observation != null)
    	{
        		if (isSelection)
        		{
        			BreedingMethod method = (BreedingMethod)((Spinner)breedingMethodEditor).getSelectedItem();

        			// Save the last used method for later use
        			DataManager.getInstance().addLastUsedSelectionMethodForField(field.getId(), method);
        		}
    		
	    	// Pending images are linked to the observation, written, and moved into the stored
	    	// list.
	    	if (newImages.size() > 0)
	    	{
	    		RuntimeExceptionDao<Image, Integer> imageDao = getHelper().getImageDao();

	    		for (Image image : newImages)
	    		{
	    			image.setObservation(observation);
                    Log.d(TAG, "saveObservationTransaction: " + imageDao.createOrUpdate(image));

                    images.add(image);
	    		}		
	    		newImages.clear();
	    	}

            // Recounts the plot's images after attaching new ones.
            plot.setImagesCount();
    		RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();

        	if (mVariates != null)
        	{
            	// Clear the existing values before re-creating them
            	observation.clearData(mVariates);
        		// Old values are cleared, then each non-empty editor either writes a valid value
        		// or clears itself; empty editors write nothing.
        		for (Variate variate : mVariates)
                {
        			VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);
                	if (!variateDataEditor.isEmpty()) // we need to create or un-create it
                	{
                		if (variateDataEditor.isValid())
                		{
                			variateDataEditor.createValue(observation);
                        } else
                        {
                			// if it has an id it will delete the existing record.
                			// if it has no id it will just clear the variable
                			variateDataEditor.clearValue();
                		}
                	}
                }
        	}

        	// Updates the observation row, refreshes observationList and recounts the plot, then
        	// flags the field as changed.
        	observationDao.update(observation);
    		updateObservationList(observation.getId());
            plot.setCounts();
            field.isChanged = true;
    	}
    }
    
    /**
     * Creates an Image record for the current or plot observation, then opens the camera with a
     * FileProvider uri where the picture is written.
     */
    private void takePicture()
    {
    	Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	
    	// Create a new image for the camera
    	newImage = new Image(plotObservation);
    	if (observation != null)
    	{
    		newImage.setObservation(observation);
    	}
    	// The file uri must be set before getFile is used to build the provider uri.
    	newImage.setFileUri();
    	// The provider authority is the package name plus ".provider", so it must match the
    	// manifest's provider entry.
    	Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", newImage.getFile());

		// Requests landscape and grants read access to the camera app; the result arrives in
		// onActivityResult with IMAGE_CAPTURE_ACTIVITY.
		imageCaptureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(imageCaptureIntent, IMAGE_CAPTURE_ACTIVITY);
    }
    
    /**
     * Called by the sub-activity manager to return control to the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    	Log.v(TAG, "Call: onActivityResult()");

		// The scan integration returns a result only for its own request code, so other codes fall
		// through to the branches below; a scanned code is searched as a plot or plant by the
		// SearchFor preference.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null)
		{
			if (scanResult.getContents() == null)
			{
				Log.d("MainActivity", "Cancelled scan");
			}
			else {
				Log.d("MainActivity", "Scanned");
				if (!phnPrefs.getPreference("SearchFor").equals("Plant"))
				{
					searchPlot(scanResult.getContents());
				}
				else
				{
					searchPlant(scanResult.getContents());
				}
		     }

        }
    	else if (requestCode == BARCODE_READER_AUTO_SCAN_ACTIVITY)
    	{
        	Log.v(TAG, "  requestCode = BARCODE_READER_ACTIVITY");
    		// A matched plot is reloaded from plotIds and repopulated; if the observation limit is
    		// reached only the plot view is refreshed and an alert is shown.
    		if (resultCode == RESULT_OK)
    		{
            	Log.v(TAG, "  resultCode = RESULT_OK");	
            	
				IntentResult scanResult2 = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (scanResult2 != null)
				{
					if (scanResult2.getContents() == null)
					{
						Log.d("MainActivity", "Cancelled scan");
					}
					else {
						Log.d("MainActivity", "Scanned");
						if (searchPlot(scanResult2.getContents()))
						{
		        			Log.v(TAG, "  plotIndex = [" + plotIndex + "]");
							// Get the plot
							RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
							plot = plotDao.queryForId(plotIds[plotIndex]);
							
							clearState();
							populatePlotView(true);

                            // Check if an option exists to add more observations
			    	        if(unlimitedObservations || !phnReg.maxObservationsReached())
			    	        {
			    	        	populateObservationView();
			    	        }
			    	        else
			    	        {
                                alertDialog.setTitle(getText(R.string.add_observation));
			    	        	alertDialog.setMessage(getText(R.string.reached_max_observations));
			    	        	alertDialog.show();
					       }
						}
				     }
				}								
    		}
    		else if (resultCode == RESULT_CANCELED)
    		{
            	Log.v(TAG, "  resultCode = RESULT_CANCELED");
    		}
    		else
    		{
            	Log.v(TAG, "  resultCode = [" + resultCode + "]");   		
    		}
    	}
    	else if (requestCode == IMAGE_VIEWER_ACTIVITY)
    	{
        	Log.v(TAG, "  requestCode = IMAGE_VIEWER_ACTIVITY");
    		if (resultCode == RESULT_OK)
    		{
            	Log.v(TAG, "  resultCode = RESULT_OK");	
            	// The viewer returns the id of a deleted image; it is dropped from the pending
            	// list and the stored list is reloaded.
            	int imageId = intent.getIntExtra("IMAGE_ID", 0);

            	// Remove deleted image
            	if (imageId > 0)
            	{
        			for (Iterator<Image> it = newImages.iterator(); it.hasNext();)
        			{
        				Image image = it.next();
		                if (image.getId() == imageId)
		                {
		                   it.remove();
		                }
        			}
            	}

            	// Reload images
            	if (observation == null)
            	{
            		images = new ArrayList<Image>();
            	}
            	else
            	{
            		images = observation.getImages();
            	}
    		}
    		else if (resultCode == RESULT_CANCELED)
    		{
            	Log.v(TAG, "  resultCode = RESULT_CANCELED");
    		}
    		else
    		{
            	Log.v(TAG, "  resultCode = [" + resultCode + "]");   		
    		}

    		showImages();
    	}
    	else if (requestCode == IMAGE_CAPTURE_ACTIVITY)
    	{ 
        	Log.v(TAG, "  requestCode = IMAGE_CAPTURE_ACTIVITY");
        	// A successful capture is kept and saved at once, which creates the observation if
        	// needed; a cancelled or failed capture deletes the image record.
        	if (newImage != null)
        	{
	    		if (resultCode == RESULT_OK)
	    		{
	            	Log.v(TAG, "  resultCode = RESULT_OK");	
	            	// The uri is remembered too, so the image can be found again after rotation.
	            	newImages.add(newImage);
                    imageUris.add(newImage.getFileUri());

	            	// Immediately save image
	            	isChanged = true;
		    		buttonSaveObs.setEnabled(true);

	    			saveObservation();
	            	isEdit = true;
	    		}
	    		else if (resultCode == RESULT_CANCELED)
	    		{
	            	Log.v(TAG, "  resultCode = RESULT_CANCELED");	
	            	newImage.delete(); // The image needs to be deleted
	    		}
	    		else
	    		{
	            	Log.v(TAG, "  resultCode = [" + resultCode + "]");
	            	newImage.delete(); // The image needs to be deleted
	    		}
        	}
    		
        	showImages();
    	}
    	else if (requestCode == SELECT_FACTORS_ACTIVITY)
    	{
    		if (resultCode == RESULT_OK)
    		{
            	Log.v(TAG, "  resultCode = RESULT_OK");

            	// New factor selection takes effect at once on the header.
            	setFactors();
            	showFactorsInfo();
    		}
    		else if (resultCode == RESULT_CANCELED)
    		{
            	Log.v(TAG, "  resultCode = RESULT_CANCELED");	
    		}
    		else
    		{
            	Log.v(TAG, "  resultCode = [" + resultCode + "]");   		
    		}
    	}
    	else if (requestCode == SELECT_VARIABLES_ACTIVITY)
    	{
    		if (resultCode == RESULT_OK)
    		{
            	Log.v(TAG, "  resultCode = RESULT_OK");

            	// The editors are rebuilt and refilled for the new variate selection.
            	setVariates();
            	showVariatesInfo();
    		}
    		else if (resultCode == RESULT_CANCELED)
    		{
            	Log.v(TAG, "  resultCode = RESULT_CANCELED");	
    		}
    		else
    		{
            	Log.v(TAG, "  resultCode = [" + resultCode + "]");   		
    		}
    	}
	}

    /**
     * Finds the plot by exact name in plotNames, moves there and repopulates; otherwise shows a
     * not-found message.
     */
    private boolean searchPlot(String plotName)
    {
    	boolean result = false;

    	for (int i = 0; i < plotIds.length; i++)
    	{
    		// plotNames must be at least as long as plotIds, since both are read at the same
    		// index.
    		if (plotNames[i].equals(plotName))
    		{
    			plotIndex = i;
    			result = true;
    			break;
    		}
    	}
    	
    	if (result)
    	{
    		getPlot(0);
    		clearState();
           	populatePlotView(false);
           	populateObservationView();
    	}
    	else
    	{
    		Toast.makeText(getApplicationContext(),
                    (field.getPlantsOnly().equals("1") ? "Plant not found" : "Plot not found"),
                    Toast.LENGTH_LONG).show();
    	}
    	
    	return result;
    }
    
    /**
     * Wraps an observation with its label for the copy-from spinner; a null observation stands for
     * the N/A choice.
     */
    public class SpinnerObservation
    {
      	private String text;
      	private Observation observation;
      	      	    
      	public SpinnerObservation(String name, Observation o)
      	{
      		text = name;
      		observation = o;
      	}
      	   	  
      	public String getText()
      	{
      		return text;
      	}
      	
      	public Observation getObservation()
      	{
      		return observation;
      	}
      	      	  
      	/**
      	 * ArrayAdapter shows an item through toString, so the label is returned here.
      	 */
      	@Override
      	public String toString()
      	{
      		return text;
      	}
    }  
    
    /** Request codes.  User defined values to identify WHICH activity we are returning from. */
    private static final int BARCODE_READER_AUTO_SCAN_ACTIVITY = 102;
    /**
     * Request codes must differ from each other so onActivityResult can tell which activity
     * returned.
     */
    private static final int IMAGE_VIEWER_ACTIVITY = 103;
    private static final int IMAGE_CAPTURE_ACTIVITY = 104;
    private static final int SELECT_FACTORS_ACTIVITY = 105;
    private static final int SELECT_VARIABLES_ACTIVITY = 106;
    private static final int BARCODE_READER_SEARCH_ACTIVITY = 107;
    
    /**
     * Prefixes of per-field preference keys; the field id is appended after an underscore.
     */
    private static final String SETTINGS_GROUPING_FACTOR = "groupingfactor";
    private static final String SETTINGS_SELECTED_VARIABLES = "selectedvariables";
    private static final String SETTINGS_SELECTED_FACTORS = "selectedfactors";
    private static final String SETTINGS_SELECTED_LEVELS = "selectedlevels";
    
    /**
     * Locations searched when picking a plot's first, last or grouping observation: observation,
     * selection and plant records.
     */
    private static final List<Observation.PhysicalLocation> OBSERVATION_OR_SELECTION = Arrays.asList(
            Observation.PhysicalLocation.OBSERVATION,
			Observation.PhysicalLocation.SELECTION,
            Observation.PhysicalLocation.PLANT);

    /**
     * Default or typed plant name for a new observation, shown in the plant name box and reset to
     * empty by clearState.
     */
    private String plantName = "";

    /**
     * First editor in the display chain, set by setVariates; populateObservationView clicks it
     * when AutoAdvance is on.
     */
    private VariateDataEditor firstEditor = null;

}
