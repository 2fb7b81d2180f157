/*
 * Shows one plot of the current field at a time: a factor summary, genetic markers, a striped
 * table of selections, observations, plants and source rows with the chosen variate columns, a
 * parents table for crosses, and an image gallery. The plot list arrives as parallel id and name
 * arrays, either from the intent or from saved state, and plotIndex points into both. Navigation
 * buttons, name search, barcode scans and editor results only move plotIndex and then call
 * populatePlotView, which clears and rebuilds every dynamic table. The variates list is filtered
 * by per-field preferences, and every value matrix column follows that filtered order. Swipes flip
 * between the info panels whose flags in flippedPanels are true.
 */
package com.galmelia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.galmelia.activity.ImageViewer;
import com.galmelia.activity.SelectFactors;
import com.galmelia.activity.SelectGrouping;
import com.galmelia.activity.SelectVariables;
import com.galmelia.data.BreedingMethod;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Observation.PhysicalLocation;
import com.galmelia.data.Plot;
import com.galmelia.data.Plot.StarredFilter;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.data.VariateDataViewerFactory;
import com.galmelia.utils.LocationUtils;
import com.galmelia.utils.PhnData;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnRegistration;
import com.galmelia.utils.PhnTitleBar;
import com.galmelia.utils.Utils;
import com.galmelia.view.ObservableHorizontalScrollView;
import com.galmelia.view.ScrollViewListener;
import com.galmelia.view.SimpleGestureFilter;
import com.galmelia.view.SimpleGestureFilter.SimpleGestureListener;
import com.galmelia.view.TwoDObservableScrollView;
import com.galmelia.widget.MultiArrayAdapter;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the gesture listener so swipes flip the info panels, and the scroll listener so the
 * header row and the table body scroll together horizontally.
 */
public class PlotViewer extends OrmLiteBaseActivity<DatabaseHelper>  implements SimpleGestureListener ,
		ScrollViewListener {
	
	public static final String TAG = "PlotViewer";
	
	/**
	 * Request code for ObservationEditor; onActivityResult matches it to read back the PLOT_INDEX
	 * extra.
	 */
	public static final int OBSERVATION_EDITOR_ACTIVITY = 101;
	private static final int BARCODE_READER_ACTIVITY = 102;
	private static final int IMAGE_VIEWER_ACTIVITY = 103;	
	private static final int SELECT_FACTORS_ACTIVITY = 105;
	private static final int SELECT_VARIABLES_ACTIVITY = 106;
	
	/**
	 * Preference key prefixes; "_" plus the field id is appended, so each field keeps its own
	 * grouping factor id and its own comma-separated lists of selected factor and variable ids.
	 */
	private static final String SETTINGS_GROUPING_FACTOR = "groupingfactor";
	private static final String SETTINGS_SELECTED_FACTORS = "selectedfactors";
	private static final String SETTINGS_SELECTED_VARIABLES = "selectedvariables";
	
	/**
	 * Physical locations searched for the record whose values are copied into a new record when
	 * the LastObservation preference is "Yes".
	 */
	private static final List<PhysicalLocation> OBSERVATION_OR_SELECTION = Arrays.asList(PhysicalLocation.OBSERVATION,
																						PhysicalLocation.SELECTION,
																						PhysicalLocation.PLANT);
    
    /**
     * Header strip whose horizontal offset is mirrored with tdsView in onScrollChanged.
     */
    private ObservableHorizontalScrollView headersScrollView;
    /**
     * Row currently highlighted in the variate table; set to null before each table is rebuilt, so
     * a stale row is never repainted after the views are cleared.
     */
    private TableRow hlRow;
    
	private Field field;
	private Plot plot;
	private List<Variate> variates;
	/**
	 * plotIds and plotNames are parallel arrays indexed by plotIndex; searchPlot matches a name at
	 * position i and then shows plotIds[i].
	 */
	private int[] plotIds;
	private String[] plotNames;
	/**
	 * Position of the shown plot in plotIds; the navigation buttons act only while it is zero or
	 * more.
	 */
	private int plotIndex;
	/**
	 * Variate chosen as grouping factor for this field, or null; when set, every table gains a
	 * "Grouping" column holding its scale description.
	 */
	private Variate groupingFactor;
	
	private LocationUtils	locationUtils;
	private PhnPreferences phnPrefs;
	private PhnRegistration phnReg;
	private ViewFlipper		plotInfoFlipper;
	
	private LinearLayout	factorLayout;
	private LinearLayout 	factorLayoutLeft;
	private LinearLayout 	factorLayoutRight;
	private LinearLayout 	parentsLayout;
	private TableLayout		parentsFactorsLayout;
	private LinearLayout	geneticLayout;
	private LinearLayout	imagesLayout;
	private TableLayout 	variateLayout;
	private TableLayout		headersLayout;
	private FrameLayout		pedigreeFrame;
	private ImageView		pedigreeImageView;
	private WebView			prevcrossTableView;
	private CheckBox		plotStarred;
	private TextView 		plotHeader;
	private TextView 		factorView;
	private TextView 		geneticView;
	private ImageAdapter	imageAdapter;
	private Animation		slideInLeft;
	private Animation		slideInRight;
	private Animation		slideOutLeft;
	private Animation		slideOutRight;
	private AlertDialog 	alertDialog;
	/**
	 * One flag per ViewFlipper child; true means a swipe may land on that panel.
	 * populateLayoutHeaders and populateImagesLayout switch the parents and images panels on or
	 * off.
	 */
	private boolean[]		flippedPanels;
	/**
	 * Running row counter shared by the table builders, so stripes alternate across selections,
	 * observations and sources; the header and parents builders reset it to 0.
	 */
	private int				rowInd;
	/**
	 * Read once at creation; when true, the observation limit from the registration is never
	 * checked.
	 */
	private boolean			unlimitedObservations;

	private SimpleGestureFilter filter;	
	private PhnData phnData;
	private AutoCompleteTextView plotNameView;
	private TwoDObservableScrollView tdsView;
	
	/**
	 * Restored and passed on as its ordinal, so the enum order must stay stable between this
	 * activity and the ones it starts.
	 */
	private StarredFilter starredFilter = StarredFilter.ANY_STARRED;
 	
	/**
	 * Copies only the horizontal offset from one view to the other and keeps each view's own
	 * vertical offset. The mirrored scrollTo asks for the x the source already has, so the echo
	 * back to the source changes nothing and the two views do not keep updating each other.
	 */
	@Override
	public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
		// Vertical-only scrolls of the body leave x unchanged and are not passed to the header.
		if (x==oldx) return;
		if(scrollView == tdsView) {
			headersScrollView.scrollTo(x, headersScrollView.getScrollY());
		}else if(scrollView == headersScrollView) {
			tdsView.scrollTo(x, tdsView.getScrollY());
		}
	}
	
	/** 
	 * Called when the activity is first created. This is where we should do all of our normal static set up: create views, bind data to lists, etc. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the screen from either saved state or the launching intent. All listeners and
		// views are wired here, but tables are filled only in onResume, through populatePlotView.
		Log.v("PlotViewer", "Activity State: onCreate()");
        
		super.onCreate(savedInstanceState);
		
		PhnTitleBar.initTitleBar(this);
        setContentView(R.layout.plot_viewer);
        
		locationUtils = new LocationUtils(this);
        
		phnData = PhnData.getData();
		
        phnPrefs = PhnPreferences.getPreferences();
        
        phnReg = new PhnRegistration();
        unlimitedObservations = phnReg.hasOption(PhnRegistration.OptionType.UNLIMITED_OBSERVATIONS);
		
		// Plot and field DAOs are used only to restore the field and the starting plot by id.
		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();
		RuntimeExceptionDao<Plot, Integer>  plotDao  = getHelper().getPlotDao();            
            
        int plotId;

		// After recreation the field is reloaded from the database by id and pushed back into the
		// application object, so later screens get the same field; on a fresh start the
		// application object already holds it.
		if (savedInstanceState != null) {
        	field = fieldDao.queryForId(savedInstanceState.getInt("FIELD_ID", 0));
        	((PhenomApp)getApplication()).setField(field);
        	plotId = savedInstanceState.getInt("PLOT_ID", 0);
			plotIds = savedInstanceState.getIntArray("PLOT_IDS");
			plotNames = savedInstanceState.getStringArray("PLOT_NAMES");
			// A missing key gives ordinal 0, which is the first StarredFilter constant.
			starredFilter = StarredFilter.values()[savedInstanceState.getInt("STARRED_FILTER", 0)];
        } else {
    		field = ((PhenomApp)getApplication()).getField();
        	plotId = getIntent().getIntExtra("PLOT_ID", 0);
    		plotIds = getIntent().getIntArrayExtra("PLOT_IDS");
    		plotNames = getIntent().getStringArrayExtra("PLOT_NAMES");
			starredFilter = StarredFilter.values()[getIntent().getIntExtra("STARRED_FILTER", 0)];
        }
		
		plot = null;
        // Ids are positive, so a missing PLOT_ID extra (0) leaves plot null.
        if (plotId > 0) {
        	plot = plotDao.queryForId(plotId);
        }	
		
        // Variates are filtered before anything is drawn: the matrix columns, the header labels
        // and the factor summary all follow this one list.
        variates = field.getVariatesList();
        filterFactors(variates);
        filterVariates(variates);
        // Gives the current plot's position in plotIds, which populatePlotView later uses to look
        // up the plot.
        plotIndex = plot.findInArray(plotIds);
        groupingFactor = getGroupingFactor();
            
        PhnTitleBar.setTitles(this, "", getText(R.string.app_name).toString(), true);
		PhnTitleBar.setLeftTitle(this, getText(R.string.field).toString() + ": " + field.getName() + " (" + field.getLabel() + ")");        
        
        // One shared alert with a single "Ok" button; the observation-limit and delete handlers
        // change its title or message before they show it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.phenom_networks);
        builder.setCancelable(false);
        builder.setNeutralButton("Ok", 
        		new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
        			}
        		}
        );
        alertDialog = builder.create();
        plotInfoFlipper = (ViewFlipper)findViewById(R.id.plotInfoFlipper);
        
        factorLayout = (LinearLayout)findViewById(R.id.factorLayout);
        parentsLayout = (LinearLayout)findViewById(R.id.parentsLayout);
        parentsFactorsLayout = (TableLayout)findViewById(R.id.parentsFactorsLayout);
        variateLayout = (TableLayout)findViewById(R.id.variateLayout);
        headersLayout = (TableLayout)findViewById(R.id.headers_layout);
        geneticLayout = (LinearLayout)findViewById(R.id.geneticLayout);
        imagesLayout = (LinearLayout)findViewById(R.id.imagesGalleryLayout);
        pedigreeFrame = (FrameLayout)findViewById(R.id.pedigreeImageFrame);
        prevcrossTableView = (WebView)findViewById(R.id.prevcrossTableView);
        
        // The menu button and the hardware options menu both open the same custom dialog.
        ImageButton btnShowMenu = (ImageButton)findViewById(R.id.btn_menu);
        btnShowMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuDialog();
			}
		});
        
        headersScrollView = (ObservableHorizontalScrollView) findViewById(R.id.headers_scroll_view);
        headersScrollView.setScrollViewListener(this);
        tdsView = (TwoDObservableScrollView) findViewById(R.id.plot_population_info_scrollview);
        tdsView.setScrollViewListener(this);
        
        slideInLeft      = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutLeft     = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight     = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutRight    = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        // Sized from the flipper's children, so its indexes match indexOfChild and
        // getDisplayedChild.
        flippedPanels = new boolean[plotInfoFlipper.getChildCount()];
        
        // Every panel starts reachable; panels with nothing to show are switched off later while
        // views are filled in.
        for (int i=0; i<flippedPanels.length; i++) {
        	flippedPanels[i] = true;
        }
        
        // Fed every touch from dispatchTouchEvent; it calls back onSwipe and onDoubleTap.
        filter = new SimpleGestureFilter(this,this);
        filter.setMode(SimpleGestureFilter.MODE_TRANSPARENT);
        
        plotNameView = (AutoCompleteTextView)findViewById(R.id.autocomplete_plot_name);
		
		// A plants-only field always hints a plant search, whatever the SearchFor preference says;
		// otherwise the hint follows the preference and the field level, plot or entry.
		if (field.getPlantsOnly().equals("1")) {
			plotNameView.setHint(getResources().getString(R.string.goto_plant));
		} else {
        	if (!phnPrefs.getPreference("SearchFor").equals("Plant")) {
        		plotNameView.setHint(field.getLevel().equals("plot") ? getResources().getString(R.string.goto_plot) : getResources().getString(R.string.goto_entry));
        	} else {
        		plotNameView.setHint(getResources().getString(R.string.goto_plant));
        	}
        }
		
        String[] dataList;
        
        // Suggestions are a copy of the plot names in plot mode, so the sort below leaves plotNames
        // parallel to plotIds, otherwise the field's plant names filtered by the starred filter.
        if (!phnPrefs.getPreference("SearchFor").equals("Plant")) {
			dataList = plotNames.clone();
		} else {
			dataList = field.getPlantNames(starredFilter);
		}
		
		// Arrays.asList wraps the array itself, so this sort reorders dataList in place before the
		// adapter receives it.
		Collections.sort(Arrays.asList(dataList),
				new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}	    			
				}
			);
		
		MultiArrayAdapter<String> adapter = new MultiArrayAdapter<String>(this, R.layout.autocomplete_list_item, dataList);
		plotNameView.setAdapter(adapter);
        
		ImageButton btnSearchPlot = (ImageButton)findViewById(R.id.buttonSearchPlot);
		// Runs the plot or plant search chosen by the SearchFor preference and closes the dropdown
		// only when something was found.
		btnSearchPlot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!phnPrefs.getPreference("SearchFor").equals("Plant")) {
	        		if (searchPlot(plotNameView.getText().toString())) {
	        			plotNameView.dismissDropDown();
	        		}
	        	} else {
	        		if (searchPlant(plotNameView.getText().toString())) {
	        			plotNameView.dismissDropDown();
	        		}
	        	}
			}
		});
        
		// Choosing a suggestion fills the text box first, so the search reads the chosen name from
		// the view text.
		plotNameView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	if (!phnPrefs.getPreference("SearchFor").equals("Plant")) {
	        		if (searchPlot(plotNameView.getText().toString())) {
	        			plotNameView.dismissDropDown();
	        		}
	        	} else {
	        		if (searchPlant(plotNameView.getText().toString())) {
	        			plotNameView.dismissDropDown();
	        		}
	        	}
			}
		});

        ImageButton btnBarcodeReader = (ImageButton)findViewById(R.id.buttonBarcodeReader);
        btnBarcodeReader.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Starts a barcode scan with IntentIntegrator; the result comes back through
        		// onActivityResult, which checks for scan results before any other request code. A
        		// failure to start is only logged.
        		try {
        			IntentIntegrator integrator = new IntentIntegrator(PlotViewer.this);
        			integrator.setPrompt("Scan a barcode");
        			integrator.setBeepEnabled(true);
        			integrator.initiateScan();
        		} catch (Exception e) {
        			Log.v(TAG, "onClick() - Error: Exception (" + e.getMessage() + ")");
        		}
        	}
        });
        
        Gallery gallery = (Gallery) findViewById(R.id.imagesGallery);
        imageAdapter = new ImageAdapter(getApplicationContext());
        gallery.setAdapter(imageAdapter);
        
        // ImageAdapter.getView sets each item view's id to the Image id, so v.getId() is the image
        // to open.
        gallery.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		Intent intent = new Intent(v.getContext(), ImageViewer.class);
        		
        		intent.putExtra("IMAGE_ID", v.getId());
        		
        		startActivityForResult(intent, IMAGE_VIEWER_ACTIVITY);
            }
        });
        
        plotHeader = (TextView)findViewById(R.id.plotHeader);
        plotStarred = (CheckBox) findViewById(R.id.plotStarred);
        // Starring is written to the database as soon as the box changes. setChecked in
        // populatePlotObs fires this listener too, which stores the same value again.
        plotStarred.setOnCheckedChangeListener(
    			new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    					plot.setStarred(isChecked);
    					getHelper().getPlotDao().update(plot);
    				}
    			}
    		);
        
        ImageButton btnFirstPlot = (ImageButton)findViewById(R.id.buttonFirstPlot);
        btnFirstPlot.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// A negative index means the plot was not in the list, so every navigation button
        		// does nothing then.
        		if (plotIndex >= 0) {
        			plotIndex = 0;
        			populatePlotView();
        		}
        	}
        });
        
        ImageButton btnPrevPlot = (ImageButton)findViewById(R.id.buttonPrevPlot);
        btnPrevPlot.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (plotIndex >= 0) {
        			// Clamped at 0; at the first plot the view is still rebuilt without moving.
        			plotIndex--;
        			if (plotIndex < 0) {
        				plotIndex = 0;
        			}
        			populatePlotView();
        		}
        	}
        });
        
        // Adding is allowed when the registration grants unlimited observations or the count limit
        // is not yet reached; otherwise the shared alert explains why.
        Button btnAddObservation = (Button)findViewById(R.id.buttonAddObservation);
        btnAddObservation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (unlimitedObservations || !phnReg.maxObservationsReached()) {
					showAddObservationDialog();
				} else {
					alertDialog.setTitle(getText(R.string.add));
					alertDialog.setMessage(getText(R.string.reached_max_observations));
					alertDialog.show();
				}
			}
		});
        
        ImageButton btnNextPlot = (ImageButton)findViewById(R.id.buttonNextPlot);
        btnNextPlot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        		if (plotIndex >= 0) {
        			// Clamped to the last index: with 5 plots at index 4, Next gives 5, which goes
        			// back to 4, and the same plot is redrawn.
        			plotIndex++;
        			if (plotIndex >= plotIds.length) {
        				plotIndex = plotIds.length-1;
        			}
        			populatePlotView();
        		}
			}
		});

        ImageButton btnLastPlot = (ImageButton)findViewById(R.id.buttonLastPlot);
        btnLastPlot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        		if (plotIndex >= 0) {
        			plotIndex = plotIds.length-1;
        			populatePlotView();
        		}
			}
		});
        
        // factorView is created once and stays in factorLayout; populatePlotView never clears
        // factorLayout, and populatePlotObs only replaces its text.
        factorView = new TextView(this);
        factorView.setTextAppearance(this, R.style.phn_Text_Large);
        factorView.setTextColor(getResources().getColor(R.color.phn_text));
        factorView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        factorLayout.setPadding(5, 0, 5, 2);
   		factorLayout.addView(factorView);
	}
	
	/** 
	 * Called when the activity will start interacting with the user. At this point your activity is at the top of the activity stack, with user input going to it.
	 */
	@Override
	protected void onResume() {
		// Rebuilds the whole plot view on every resume, so changes made in editors or viewers show
		// on return.
		Log.v("PlotViewer", "Activity State: onResume()");
		
		super.onResume();
		
		groupingFactor = getGroupingFactor();
		populatePlotView();
        
        PhnTitleBar.showProgressBar(this, false);
	}	

	/** 
	 * Called when the system is about to start resuming a previous activity. 
	 */
	@Override
	protected void onPause() {
		Log.v("PlotViewer", "Activity State: onPause()");
		
		super.onPause();
	}	
	
	/** 
	 * Saves the current field, plot, plot list and starred filter so the viewer can be restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the keys onCreate reads back when the activity is recreated; the plot is stored
		// by id and the filter by ordinal.
		savedInstanceState.putInt("FIELD_ID", field.getId());
		savedInstanceState.putInt("PLOT_ID", plot.getId());
		savedInstanceState.putIntArray("PLOT_IDS", plotIds);
		savedInstanceState.putStringArray("PLOT_NAMES", plotNames);
		savedInstanceState.putInt("STARRED_FILTER", starredFilter.ordinal());
		
		super.onSaveInstanceState(savedInstanceState);
	}
    
	/**
	 * Shows the menu dialog instead of the standard options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning false stops the system menu from opening, so only the custom dialog appears.
	    showMenuDialog();		
	    
	    return false;
	}
	
	/**
	 * Creates one record in its own database transaction. SQLException is logged and swallowed, so
	 * a batch loop goes on with the next record.
	 */
	private void saveObservation(final boolean isPlant, final boolean isSelection) {
		try {
			TransactionManager.callInTransaction(getConnectionSource(), 
					new Callable<Void>() {
		                @Override
		            	public Void call() throws Exception { 
		            		saveObservationTransaction(isPlant, isSelection);
		            		return null;
		                }
		            }
				);
		} catch (SQLException ex) {
			Log.v(TAG, "  SQLException: " + ex);
		}
	}
	
	/**
	 * Creates one selection, plant or observation for the current plot, named with the next number
	 * for that kind. It marks the field as changed for backup first, and may copy variate values
	 * from the plot's last record.
	 */
	private void saveObservationTransaction(boolean isPlant, boolean isSelection) {
		Log.v(TAG, "Call: saveObservationTransaction()");
		
		BackupHelper.getInstance().saveChange(field);
		
		Observation observation;
		
		Observation lastObservation;
		// The source record is looked up before the new one is created, so the new record cannot
		// be its own source.
		if (phnPrefs.getPreference("LastObservation").equalsIgnoreCase("Yes")) {
			lastObservation = plot.getLastObservation(OBSERVATION_OR_SELECTION);
		} else {
			lastObservation = null;
		}
		
		if (isSelection) {
			// Uses the method last used on this field, otherwise the field's first breeding
			// method.
			BreedingMethod selectionMethod = DataManager.getInstance().getLastUsedSelectionMethodForField(field.getId());
			if (selectionMethod == null) {
				selectionMethod = BreedingMethod.getList(field).get(0);
			}
			
			Location l = null;
			// The new name is the count of existing records of that kind plus one, because of the
			// pre-increment: 3 selections give "4".
			int quantity = plot.getObservations(PhysicalLocation.SELECTION).size();
			
			// Coordinates are attached only when LocationUtils has a last known location.
			if ((l = locationUtils.getLastLocation()) != null) {
				observation = plot.createSelection(selectionMethod, String.valueOf(++quantity), l.getLongitude(), l.getLatitude());
			} else {
				observation = plot.createSelection(selectionMethod, String.valueOf(++quantity));
			}
			// Stores the method code in the shared PhnData store.
			phnData.saveData("METHOD_CODE", selectionMethod.getCode());
		} else if (isPlant) {
			Location l = null;
			int quantity = plot.getObservations(PhysicalLocation.PLANT).size();
			
			if ((l = locationUtils.getLastLocation()) != null) {
				observation = plot.createPlant(String.valueOf(++quantity), l.getLongitude(), l.getLatitude());
			} else {
				observation = plot.createPlant(String.valueOf(++quantity));
			}
		} else  {
			Location l = null;
			int quantity = plot.getObservations(PhysicalLocation.OBSERVATION).size();
			
			if ((l = locationUtils.getLastLocation()) != null) {
				observation = plot.createObservation(String.valueOf(++quantity), l.getLongitude(), l.getLatitude());
			} else {
				observation = plot.createObservation(String.valueOf(++quantity));
			}
		}		
		
		RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();
		
		// Copies a value for each variate in the current filtered list; variates the source has no
		// value for get "". Hidden variates are not copied.
		if (phnPrefs.getPreference("LastObservation").equalsIgnoreCase("Yes")) {
			if (lastObservation != null) {
				if (variates != null) {
					for (final Variate v : variates) {
						VariateData.createData(observation, v, (VariateData.getValue(lastObservation, v) != null ? VariateData.getValue(lastObservation, v) : ""));
					}
				}
			}
		}
		
		// Writes the record again after its values are created.
		observationDao.update(observation);
		// Its return value, an index into the display order, is not used here.
		updateObservationList(observation.getId());
		
		// Updates the plot's stored counters after the new record is added.
		plot.setCounts();
		field.isChanged = true;
	}	

	/**
	 * Builds the display order of the tables, selections first and then observations and plants,
	 * and returns the position of the record with the given id. With no match it returns the last
	 * index, or -1 when the plot has no such records.
	 */
	private int updateObservationList(int observationId) {
		Log.v(TAG, "Call: updateObservationList(" + observationId + ")");
		
		int indexToSelect;
		List<Observation> observations = plot.getObservations(PhysicalLocation.SELECTION);
		observations.addAll(plot.getObservations(Arrays.asList(PhysicalLocation.OBSERVATION, PhysicalLocation.PLANT)));
		indexToSelect = observations.size() - 1;
		
		for (Observation observation : observations) {
			if (observation.getId() == observationId) {
				indexToSelect = observation.findInList(observations);
				break;
			}
		}
		
		return indexToSelect;
	}

	/**
	 * Dialog that picks the record kind and a quantity. Quantity 1 opens an editor or plant viewer
	 * for a single record; any other number creates that many records directly and refreshes the
	 * view.
	 */
	private void showAddObservationDialog() {
		final Dialog dialog = new Dialog(this);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_add_observation );
		dialog.setCancelable(true);
		
		dialog.show();
		//for hide plant option from dialog
		if(field.getPlantsOnly().equals("1")) {
			View layoutPlant = dialog.findViewById(R.id.rb_plant);
			layoutPlant.setVisibility(View.GONE);
		}
		
		RadioGroup rg = (RadioGroup)dialog.findViewById(R.id.radio_group);

		// The last choice is stored as a PhysicalLocation ordinal; any value other than PLANT or
		// SELECTION preselects observation.
		int lastUsedOption =  DataManager.getInstance().getLastUsedObservationTypeForField(field.getId());
		
		if(lastUsedOption == PhysicalLocation.PLANT.ordinal()) {
			rg.check(R.id.rb_plant);
		} else if(lastUsedOption == PhysicalLocation.SELECTION.ordinal()){
			rg.check(R.id.rb_selection);
		} else {
			rg.check(R.id.rb_observation);
		}
		
		final EditText et = (EditText)dialog.findViewById(R.id.et_obs_quantity);
		et.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clears a lone "0", so the quantity cannot start with zero; "10" is left alone
				// because it has two characters.
				if(s.length() == 1 && s.toString().equals("0")) {
					et.setText("");
				}
			}
		});
		
		View btn_minus = dialog.findViewById(R.id.btn_minus);
		btn_minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String quantityStr = et.getText().toString();
				// An empty box counts as 0.
				int quantityInt = quantityStr.isEmpty() ? 0 : Integer.parseInt(quantityStr);
				// Decrement stops at 1: "2" becomes "1", while "1" stays.
				if(quantityInt > 1) {
					quantityInt--;
					et.setText(String.valueOf(quantityInt));
				}
			}
		});
		
		View btn_plus = dialog.findViewById(R.id.btn_plus);
		btn_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String quantityStr = et.getText().toString();
				int quantityInt = quantityStr.isEmpty() ? 0 : Integer.parseInt(quantityStr);
					// Increment has no upper bound.
					quantityInt++;
					et.setText(String.valueOf(quantityInt));
			}
		});
		
		View btn_ok = dialog.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a quantity the dialog stays open.
				if (et.length() == 0) return;
				dialog.dismiss();
				Utils.hideKeyboard(PlotViewer.this);

				boolean isPlant = false, isSelection = false;
				RadioGroup rg = (RadioGroup)dialog.findViewById(R.id.radio_group);
				int selectedValue = rg.getCheckedRadioButtonId();
				
				// Turns the checked radio id into the two flags; an unknown id means a plain
				// observation.
				switch (selectedValue) {
					case R.id.rb_plant:
						isPlant = true;
						break;
					case R.id.rb_selection:
						isSelection = true;
						break;
					default:
						break;
				}
				
				final boolean isLocationPlant = isPlant;
				final boolean isLocationSelection = isSelection;
				
				PhysicalLocation chosenLocation;
				if(selectedValue == R.id.rb_plant) {
					chosenLocation = PhysicalLocation.PLANT;
				} else if(selectedValue == R.id.rb_selection) {
					chosenLocation = PhysicalLocation.SELECTION;
				} else {
					chosenLocation = PhysicalLocation.OBSERVATION;
				}
				
				// Remembers the choice for this field, so the next dialog opens with the same
				// option.
				DataManager.getInstance().addLastUsedObservationTypeForField(field.getId(), chosenLocation.ordinal());
				
				final String quantityStr = et.getText().toString();
				int quantityInt = Integer.parseInt(quantityStr);
				
				// A single plant with PlantObservations "Yes" is created at once and opened in
				// PlantViewer; every other single record goes to ObservationEditor, which does the
				// creating itself (IS_EDIT false).
				if(quantityInt == 1) {
					if (chosenLocation == PhysicalLocation.PLANT && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes")) {
						try {
			    			TransactionManager.callInTransaction(getConnectionSource(), 
			    					new Callable<Void>() {
			    		                @Override
			    		            	public Void call() throws Exception { 
			    		            		// Creation and starting the viewer share one
			    		            		// transaction, so the plant id and the full plant id
			    		            		// list already include the new plant.
			    		            		Observation plant = createPlant(plot);
			    							int[] plantIds = plot.getObservationsIds(PhysicalLocation.PLANT);
			    		        			Intent intent = new Intent(PlotViewer.this, PlantViewer.class);
			    		        			intent.putExtra("PLOT_ID", plot.getId());
			    		        			intent.putExtra("PLANT_ID", plant.getId());
			    		        			intent.putExtra("FIELD_ID", field.getId());
			    		        			intent.putExtra("PLOT_IDS", plotIds);
			    		        			intent.putExtra("PLANT_IDS", plantIds);
			    		        			intent.putExtra("STARRED_FILTER", starredFilter.ordinal());
			    		        			intent.putExtra("PLOT_NAMES", field.getPlotNames(starredFilter));
			    		        			startActivity(intent);
			    		            		return null;
			    		                }
			    		            }
			    				);
			    		} catch (SQLException ex) {
			    			Log.v(TAG, "  SQLException: " + ex);
			    		}
		    		} else {
		    			Observation lastObservation;
		    			int lastObservationId = 0;
		    			
		    			// With SingleObservation "Yes" the editor gets the plot's last record id
		    			// to work from; otherwise 0, meaning none.
		    			if (phnPrefs.getPreference("SingleObservation").equalsIgnoreCase("Yes")) {
		    				lastObservation = plot.getLastObservation();
		    				if (lastObservation != null) {
		    					lastObservationId = lastObservation.getId();
			    			}
		    			}			
		    			
		    			Intent intent = new Intent(v.getContext(), ObservationEditor.class);
		    			intent.putExtra("PLOT_ID", plot.getId());
		    			intent.putExtra("PLOT_IDS", plotIds);
		    			intent.putExtra("PLOT_NAMES", plotNames);
		    			intent.putExtra("FIELD_ID", field.getId());
		    			intent.putExtra("OBSERVATION_ID", lastObservationId);
						intent.putExtra("IS_EDIT", false);
						intent.putExtra("IS_SELECTION", chosenLocation == PhysicalLocation.SELECTION);
						intent.putExtra("IS_PLANT", chosenLocation == PhysicalLocation.PLANT ? true : false);
						startActivityForResult(intent, OBSERVATION_EDITOR_ACTIVITY);
		    		}
				} else {
					// Each record is created in its own transaction and numbered from the current
					// count: 2 existing observations and a quantity of 3 give "3", "4" and "5".
					int createdRecords = 0;
					while (createdRecords < quantityInt) {
						saveObservation(isLocationPlant, isLocationSelection);
						createdRecords++;
					}
					Toast.makeText(getApplicationContext(), "Observations created successfully", Toast.LENGTH_LONG).show();
					populatePlotView();
				}
			}
		});
		
		View btn_cancel = dialog.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Utils.hideKeyboard(PlotViewer.this);
			}
		});
	}	

	/**
	 * Creates one plant on the given plot, named plant count plus one, or "1" when the list is
	 * null. It attaches the last location when there is one and marks the field as changed.
	 */
	private Observation createPlant(Plot plot) {
		Log.v(TAG, "Call: saveObservationTransaction()");
		
		BackupHelper.getInstance().saveChange(field);
		
		Observation plant;
		
		Location l = null;
		List<Observation> plants = plot.getObservations(PhysicalLocation.PLANT);
		
		if ((l = locationUtils.getLastLocation()) != null) {
			plant = plot.createPlant(String.valueOf(plants != null ? plants.size() + 1: 1), l.getLongitude(), l.getLatitude());
		} else {
			plant = plot.createPlant(String.valueOf(plants != null ? plants.size() + 1 : 1));
		}
		
		RuntimeExceptionDao<Observation, Integer> observationDao = getHelper().getObservationDao();
		observationDao.update(plant);
		field.isChanged = true;
				
		return plant;
	}	

	/**
	 * Custom menu. The delete entry is hidden unless the field is plants-only, and every entry
	 * closes the dialog before it runs.
	 */
	private void showMenuDialog() {
		final Dialog dialog = new Dialog(this);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_plotviewer_menu );
		if(!field.getPlantsOnly().equals("1")) {
			View deleteLayout = dialog.findViewById(R.id.plot_menu_delete);
			deleteLayout.setVisibility(View.GONE);
		}
		dialog.setCancelable(true);
		dialog.show();
		
		View menuItem = null;
		menuItem = dialog.findViewById(R.id.plot_menu_grouping);
		menuItem.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showGrouping();
			}
		});
		
		menuItem = dialog.findViewById(R.id.plot_menu_settings);	        
		menuItem.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showSettings();
			}
		});
		
		menuItem = dialog.findViewById(R.id.plot_menu_factors);
		menuItem.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				selectFactors();
			}
		});	        
		
		menuItem = dialog.findViewById(R.id.plot_menu_variates);
		menuItem.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				selectVariables();
			}
		});	        
		
		menuItem = dialog.findViewById(R.id.plot_menu_delete);
		menuItem.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				deletePlot();
			}
		});
	}

	/**
	 * Asks before deleting, using an inflated layout. This local alertDialog hides the shared
	 * field of the same name; Continue deletes first and then closes it.
	 */
	private void warnOnDelete() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dlogview = layoutInflater.inflate(R.layout.delete_warn_alert, (ViewGroup) findViewById(R.id.delete_warn_alert_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(PlotViewer.this);
		builder.setView(dlogview);
		final AlertDialog alertDialog = builder.create();
		
		Button cont = (Button)dlogview.findViewById(R.id.dwaButtonContinue);
		cont.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doDeletePlot();
				alertDialog.cancel();						
			}
		});
		
		Button canc = (Button)dlogview.findViewById(R.id.dwaButtonCancel);
		canc.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.cancel();						
			}
		});
		
		alertDialog.show();	
	}
	
	/**
	 * Deletes at once unless the WarnOnDelete preference is "Yes". With no plot loaded it shows
	 * the shared alert instead.
	 */
	private void deletePlot() {
		if (plot != null) {
			if (phnPrefs.getPreference("WarnOnDelete").equalsIgnoreCase("Yes")) {
				warnOnDelete();
			} else {
	    		doDeletePlot();
	        }
		} else {
			alertDialog.setMessage(getText(R.string.cant_delete_web_plot));
	        alertDialog.show();
		}
	}
	
	/**
	 * Finishes the activity after deletion, since the plot on screen no longer exists.
	 */
	private void doDeletePlot() {
		if (plot != null) {
    		plot.delete();
			finish();
        }
	}
	
	   protected void showSettings() {
			Intent settingsActivity = new Intent(this, Settings.class);
			startActivity(settingsActivity);  
		 }
	   
	   private void selectFactors() {
			startActivityForResult(new Intent(this, SelectFactors.class), SELECT_FACTORS_ACTIVITY);
		}
	   
	   private void selectVariables() {
			startActivityForResult(new Intent(this, SelectVariables.class), SELECT_VARIABLES_ACTIVITY);
		}
	   
	   /**
	    * Reads the per-field grouping preference, a variate id as text, and loads that variate;
	    * returns null when the key is absent.
	    */
	   private Variate getGroupingFactor() {
			RuntimeExceptionDao<Variate, Integer>  variateDao  = getHelper().getVariateDao();            
			Variate variate = null;
			String prefFactorId = SETTINGS_GROUPING_FACTOR + "_" + Integer.toString(field.getId());
			if (phnPrefs.contains(prefFactorId )) {
	        	variate = variateDao.queryForId(Integer.valueOf(phnPrefs.getPreference(prefFactorId) ));
	        }
			
			return variate;
	   }
		
	   protected void showGrouping() {
			Intent settingsActivity = new Intent(this, SelectGrouping.class);
			startActivity(settingsActivity);
		 }
	   
	   /**
	    * Removes FACTOR variates whose id is not in this field's comma-separated preference list,
	    * editing the list in place through its iterator. Other types are kept, and without the key
	    * nothing is removed. Ids are compared as decimal text, so "3,7" keeps factors 3 and 7.
	    */
	   private void filterFactors(List<Variate> vlist) {
		 	if (phnPrefs.contains(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()))) {
	        	String prefFactors = phnPrefs.getPreference(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()));
	        	List<String> prefFactorsList = new ArrayList<String>(Arrays.asList(prefFactors.split(",")));
	        	Iterator<Variate> iter = vlist.iterator();
	        	Variate v = null;
	        	while (iter.hasNext()) {
	        		v = iter.next();
	        		if (v.getType() == Variate.Type.FACTOR && !prefFactorsList.contains(Integer.toString(v.getId()) ) ) {
	        			iter.remove();
	        		}
	        	}
	        }
		}
		
	   /**
	    * Same rule as filterFactors, applied to VARIATE entries with the selected-variables
	    * preference.
	    */
	   private void filterVariates(List<Variate> vlist) {
		 	if (phnPrefs.contains(SETTINGS_SELECTED_VARIABLES + "_" + Integer.toString(field.getId()))) {
	        	String prefVariables = phnPrefs.getPreference(SETTINGS_SELECTED_VARIABLES + "_" + Integer.toString(field.getId()));
	        	List<String> prefVariablesList = new ArrayList<String>(Arrays.asList(prefVariables.split(",")));
	        	Iterator<Variate> iter = vlist.iterator();
	        	Variate v = null;
	        	while (iter.hasNext()) {
	        		v = iter.next();
	        		if (v.getType() == Variate.Type.VARIATE && !prefVariablesList.contains(Integer.toString(v.getId()) ) ) {
	        			iter.remove();
	        		}
	        	}
	        }
	   }
	
	/**
	 * Clears every dynamic layout and looks the plot up by plotIds[plotIndex]. It then builds a
	 * value matrix once, rows in plot observation order and columns in variates order, and fills
	 * the tables in order: factors, parents (crosses only), header row, selections, observations,
	 * previous sources, parents as sources, images.
	 */
	private void populatePlotView() {
		Log.v(TAG, "Activity Call: populatePlotView()");
		
		parentsLayout.setVisibility(View.GONE);
		parentsFactorsLayout.removeAllViews();
		variateLayout.removeAllViews();
		geneticLayout.removeAllViews();
		imagesLayout.setVisibility(View.GONE);
		headersLayout.removeAllViews();
		
		// Replaces the plot field with the field's copy for the current index; everything below
		// reads this object.
		plot = field.getPlotById(plotIds[plotIndex]);
		
		if (plot != null) {
			List<Observation> plotObs = plot.getObservations();
			String matrix[][] = VariateData.getMatrix(plotObs, variates);
			
			populatePlotObs(plotObs, matrix);
			
			// CROSS is chosen when the first parent's location is SOURCE_1, MALE_PARENT,
			// FEMALE_PARENT or PLANT; otherwise it stays UNKNOWN.
			LayoutType layoutType = LayoutType.UNKNOWN;
			
			List<Observation> parents = plot.getParents();
			List<Observation> previous = plot.getPrevious();
		
			if (parents.size() > 0) {
				Observation parent = parents.get(0);
				
				if (parent.getPhysicalLocation() == PhysicalLocation.SOURCE_1) {
					layoutType = LayoutType.CROSS;
				}
				if (parent.getPhysicalLocation() == PhysicalLocation.MALE_PARENT ||
					parent.getPhysicalLocation() == PhysicalLocation.FEMALE_PARENT ||
					parent.getPhysicalLocation() == PhysicalLocation.PLANT) {
					layoutType =  LayoutType.CROSS;
				}
			}
			
			populateLayoutHeaders(layoutType);
			
			if (layoutType == LayoutType.CROSS) {
				populateParentsTable(parents, plotObs, matrix);
			}
			
			// The header resets rowInd to 0, so the first data row is EVEN even when a parents
			// table was built just before.
			populateTableHeaders();
			populateSelectionsTable(plotObs, matrix);
			populateObservationsTable(plotObs, matrix);
			
			if (previous.size() > 0) {
				populateSourcesTable(previous, plotObs, matrix);
			}
			
			// Parents are also listed as source rows in the main table; an empty list adds
			// nothing.
			populateSourcesTable(parents, plotObs, matrix);
			
			populateImagesLayout();
		}
	}	
	
	/**
	 * CROSS shows the parents block and makes its panel swipeable; SELECTION hides it and makes
	 * the panel unreachable. UNKNOWN changes nothing, so the block stays hidden from
	 * populatePlotView and the panel flag keeps its old value.
	 */
	private void populateLayoutHeaders(LayoutType layoutType) {        
        View panel = findViewById(R.id.parentsInformationFlipper);
        if (layoutType == LayoutType.CROSS) {
        	parentsLayout.setVisibility(View.VISIBLE);
        	if (panel != null) {
        		flippedPanels[plotInfoFlipper.indexOfChild(panel)] = true;
        	}
        }
        if (layoutType == LayoutType.SELECTION) {
        	parentsLayout.setVisibility(View.GONE);
        	if (panel != null) {
        		flippedPanels[plotInfoFlipper.indexOfChild(panel)] = false;
        	}
        }
	}
	
	/**
	 * Reloads the plot so the starred box matches the database, sets the header label (plant, plot
	 * or entry), and builds the factor summary from the plot's own row of the matrix.
	 */
	private void populatePlotObs(List<Observation> plotObs, String matrix[][]) {
		getHelper().getPlotDao().refresh(plot);
		
		plotStarred.setChecked(plot.isStarred());
		plotHeader.setText((field.getPlantsOnly().equals("1") ? getText(R.string.plant) : (field.getLevel().equals("plot") ? getText(R.string.plot) : getText(R.string.entry))) + ": "
				+ plot.getName());
		
		Observation observation = plot.getPlotObservation();
		// A record without its field loaded is refreshed, so findInList and later lookups see a
		// complete object.
		if (observation.getField() == null) {
        	getHelper().getObservationDao().refresh(observation);
        }
		int obsIndex = observation.findInList(plotObs);				
			
     	int i = 0;
		
		//Factors
		String factors = "";
		// Column counter i goes up for every variate, not only factors, because matrix columns
		// follow the whole list: for [F1, V1, F2] the factors read columns 0 and 2.
		String id = "";
		String value = "";
		for (Variate v : variates)	{
			if (v.getType() == Variate.Type.FACTOR)	{
				VariateDataViewerFactory.getViewer(v);

				id = v.getShortId();
				value = matrix[obsIndex][i];
				// Empty values are left out and entries are joined with ", ", for example
				// "<B>A:</B> 1, <B>B:</B> 2".
				if (value != null && !value.isEmpty()) {
					if (factors.length() != 0) {
	                 	factors = factors + ", ";
					}
		     		
					factors = factors + "<B>" + id + ":</B> " + value;
				}
			}
			
	        	i++;
		}
		
		factorView.setText(Html.fromHtml(factors));
	}
	
	/**
	 * Resets the stripe counter and adds the header row: Field, Suffix, an optional Grouping
	 * column, then the short id of each VARIATE, which is the same column order the data rows use.
	 * It also rebuilds the genetic marker line from the plot's own record.
	 */
	private void populateTableHeaders() {
		Observation observation = plot.getPlotObservation();
		rowInd = 0;
		
		List<String> labels = new ArrayList<String>();
		
		labels.add("Field");
		labels.add("Suffix");
		if (groupingFactor != null)	{
			labels.add("Grouping");
		}
		
		String markers = "";
		String value = "";
		for (final Variate v : variates) {
			if (v.getType() == Variate.Type.VARIATE) {
        		labels.add(v.getShortId());
        	}

			if (v.getType() == Variate.Type.GENETIC) {
				// Only markers with a value are listed; with none the line reads just "Genetic
				// markers: ".
				value = observation != null ? VariateData.getValue(observation, v) : null;
				if (value != null) {
					if (markers.length() != 0) {
						markers = markers + ", ";
					}
					markers = markers + "<B>" + v.getShortId() + ":</B> " + value;
				}
			}
		}
			
		// A new TextView is made each time; geneticLayout was cleared in populatePlotView, so only
		// one line remains.
		geneticView = new TextView(this);
		geneticView.setTextAppearance(this, R.style.phn_Text_Medium);
		geneticView.setTextColor(getResources().getColor(R.color.phn_text));
		geneticView.setText(Html.fromHtml("Genetic markers: " + markers));
		geneticView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		geneticLayout.setPadding(5, 0, 5, 2);
	    geneticLayout.addView(geneticView);
    		
		// Field and Suffix are always present, so the header row is always added.
		if (labels.size() > 0) {
			TableRow table_det = new TableRow(this);
			table_det.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The blank extra cell sits above the first column, which holds dates or location
			// codes in data rows.
			populateTableRow(table_det, labels, "", PlotViewer.RowType.HEADER);
			variateLayout.addView(table_det);	        	
        }
	}

	/**
	 * Adds one row per selection: blank Field cell, suffix, optional grouping description, then
	 * the VARIATE values from the matrix, with the date as "dd-MMM" in the first cell. The row id
	 * is the selection id and is passed to the editor on click.
	 */
	private void populateSelectionsTable(List<Observation> plotObs, String matrix[][]) {
		SimpleDateFormat fdisplay = new SimpleDateFormat("dd-MMM");
		hlRow = null;
		
		List<Observation> selections = plot.getObservations(PhysicalLocation.SELECTION);
	      
		for (Observation selection : selections) {
        	int obsIndex = selection.findInList(plotObs);				
        	
			RowType rowType = PlotViewer.RowType.ODD;
	          	
        	// Counter before increment decides the stripe: 0 gives EVEN, 1 gives ODD, and so on
        	// across later tables.
        	if (rowInd++ % 2 == 0) {
        		rowType = PlotViewer.RowType.EVEN;
	        }
        	
        	List<String> cells = new ArrayList<String>();
        	
        	cells.add("");
        	cells.add(selection.getSuffix());

        	String value = "";
        	if (groupingFactor != null) {				
        		value = VariateData.getValue(selection, groupingFactor);
        		if (value != null) {
        			// Stored grouping values are shown as the scale's description; a missing value
        			// shows "".
        			value= groupingFactor.getScaleDis(value).getDesc();
        		} else {
        			value = "";
        		}
        		cells.add(value);        		
        	}
			
			int i = 0;
			
			for (final Variate v : variates)
			{
				if (v.getType() == Variate.Type.VARIATE)
				{
					// i counts all variates, so the value is read from the matching matrix column
					// even when factors come between variates.
					cells.add(matrix[obsIndex][i] == null ? "" : matrix[obsIndex][i]);
				}
				i++;
			}
			
        	TableRow table_det = new TableRow(this);
        	table_det.setId(selection.getId());
        	table_det.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// Repaints the previous highlighted row back to even or odd by the parity of its view
			// id, highlights the tapped row, then opens the editor on that record.
			table_det.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	TableRow tr = (TableRow) v;
					TextView objTV = null;
						
			        for (int count = 0; count < tr.getChildCount(); count++) {
			        	if (hlRow != null) {
		        			objTV = (TextView) hlRow.getChildAt(count);
		        			if (hlRow.getId()%2 == 0) {
		        				objTV.setBackgroundResource(R.drawable.grid_even);
		        			} else {
		        				objTV.setBackgroundResource(R.drawable.grid_odd);
		        			}			
		        		}

				        objTV = (TextView) tr.getChildAt(count);
			        	objTV.setBackgroundResource(R.drawable.grid_selected_long);    			
		        	}
					hlRow = tr;				        	

        			Intent intent = new Intent(v.getContext(), ObservationEditor.class);
        			intent.putExtra("PLOT_ID", plot.getId());
        			intent.putExtra("PLOT_IDS", plotIds);
        			intent.putExtra("PLOT_NAMES", plotNames);
        			intent.putExtra("FIELD_ID", field.getId());
        			intent.putExtra("OBSERVATION_ID", v.getId());
					intent.putExtra("IS_EDIT", true);
					startActivityForResult(intent, OBSERVATION_EDITOR_ACTIVITY);
		        }
		    });							
			
			populateTableRow(table_det, cells, fdisplay.format(selection.getDate()), rowType);				
	        variateLayout.addView(table_det);	        	
		}
	}
	
	/**
	 * Same row layout as the selections table, for observations and plants. Each row's tag holds
	 * its Observation, so a tap on a plant with PlantObservations "Yes" opens PlantViewer, and any
	 * other tap opens ObservationEditor.
	 */
	private void populateObservationsTable(List<Observation> plotObs, String matrix[][]) {
        SimpleDateFormat fdisplay = new SimpleDateFormat("dd-MMM");
        hlRow = null;

        List<Observation> observations = plot.getObservations(Arrays.asList(PhysicalLocation.OBSERVATION, PhysicalLocation.PLANT));
	      
		for (Observation observation : observations) {
        	int obsIndex = observation.findInList(plotObs);
			
        	RowType rowType = PlotViewer.RowType.ODD;
	          	
        	if (rowInd++ % 2 == 0) {
        		rowType = PlotViewer.RowType.EVEN;
	        }
        	
        	List<String> cells = new ArrayList<String>();
        	
        	cells.add("");
        	cells.add(observation.getSuffix());

        	String value = "";
        	if (groupingFactor != null) {				
        		value = VariateData.getValue(observation, groupingFactor);
        		if (value != null) {
        			value= groupingFactor.getScaleDis(value).getDesc();
        		} else {
        			value = "";
        		}
        		cells.add(value);        		
        	}
			
			int i = 0;
			
			for (final Variate v : variates)
			{
				if (v.getType() == Variate.Type.VARIATE)
				{
					cells.add(matrix[obsIndex][i] == null ? "" : matrix[obsIndex][i]);
				}
				i++;
			}
			
        	TableRow table_det = new TableRow(this);
        	table_det.setId(observation.getId());
        	table_det.setTag(observation);
        	table_det.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			table_det.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	TableRow tr = (TableRow) v;
					TextView objTV = null;
						
			        for (int count = 0; count < tr.getChildCount(); count++) {
			        	if (hlRow != null) {
		        			objTV = (TextView) hlRow.getChildAt(count);
		        			if (hlRow.getId()%2 == 0) {
		        				objTV.setBackgroundResource(R.drawable.grid_even);
		        			} else {
		        				objTV.setBackgroundResource(R.drawable.grid_odd);
		        			}			
		        		}

				        objTV = (TextView) tr.getChildAt(count);
			        	objTV.setBackgroundResource(R.drawable.grid_selected_long);    			
		        	}
					hlRow = tr;				        	

		        	Observation observation = (Observation)v.getTag();
		        	
		        	if (observation.getPhysicalLocation() == PhysicalLocation.PLANT && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes")) {
						// PlantViewer gets every plant id of the plot, so it can step between
						// plants, plus the field's plot names for the same starred filter.
						int[] plantIds = plot.getObservationsIds(PhysicalLocation.PLANT);
		        		Intent intent = new Intent(v.getContext(), PlantViewer.class);
	        			intent.putExtra("PLOT_ID", plot.getId());
	        			intent.putExtra("PLANT_ID", observation.getId());
	        			intent.putExtra("FIELD_ID", field.getId());
	        			intent.putExtra("PLOT_IDS", plotIds);
	        			intent.putExtra("PLANT_IDS", plantIds);
	        			intent.putExtra("STARRED_FILTER", starredFilter.ordinal());
	        			intent.putExtra("PLOT_NAMES", field.getPlotNames(starredFilter));
	        			startActivity(intent);
					} else {
	        			Intent intent = new Intent(v.getContext(), ObservationEditor.class);
	        			intent.putExtra("PLOT_ID", plot.getId());
	        			intent.putExtra("PLOT_IDS", plotIds);
	        			intent.putExtra("PLOT_NAMES", plotNames);
	        			intent.putExtra("FIELD_ID", field.getId());
	        			intent.putExtra("OBSERVATION_ID", v.getId());
						intent.putExtra("IS_EDIT", true);
						startActivityForResult(intent, OBSERVATION_EDITOR_ACTIVITY);
					}
		        }
		    });							
			
			populateTableRow(table_det, cells, fdisplay.format(observation.getDate()), rowType);				
	        variateLayout.addView(table_det);	        	
		}
	}
	
	/**
	 * Adds one row per source record: its source field or "", its suffix, the optional grouping
	 * description, then VARIATE values only so the columns line up with the header. Its physical
	 * location code goes in the first cell instead of a date.
	 */
	private void populateSourcesTable(List<Observation> sources, List<Observation> plotObs, String matrix[][]) {
		Log.v(TAG, "Activity Call: populateSourcesTable()");
		
		for (Observation source : sources)
		{
        	int obsIndex = source.findInList(plotObs);				
			
			RowType rowType = PlotViewer.RowType.ODD;
	          	
			if (rowInd++ % 2 == 0) {
				rowType = PlotViewer.RowType.EVEN;
	        }
			
			List<String> cells = new ArrayList<String>();
			
			cells.add(source.getSourceField() == null ? "" : source.getSourceField());
			cells.add(source.getSuffix());
			if (groupingFactor != null) {
				String group = VariateData.getValue(source, groupingFactor);
				cells.add(group != null ? groupingFactor.getScaleDis(group).getDesc() : "");
			}
			
			int i = 0;
			
			for (final Variate v : variates)
			{
				if (v.getType() == Variate.Type.VARIATE || v.getType() == Variate.Type.GENETIC)
				{
					String value = matrix[obsIndex][i] == null ? "" : matrix[obsIndex][i];
	
					if (v.getType() == Variate.Type.VARIATE)
					{
						cells.add(value);
					}
				}
				
				i++;
			}
			
			// Field and suffix are always added, so a row is always created.
			if (cells.size() > 0)
			{
				TableRow table_det = new TableRow(this);
				table_det.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				populateTableRow(table_det, cells, source.getPhysicalLoactionCode(), rowType);
				variateLayout.addView(table_det);	        	
			}
	    }
	}
	
	/**
	 * Builds the parents table: a header of factor short ids with "Role" first, then one striped
	 * row per parent with its factor values and its location code as role. Resets the stripe
	 * counter for this table.
	 */
	private void populateParentsTable(List<Observation> parents, List<Observation> plotObs, String matrix[][]) {
		rowInd = 0;
		
		List<String> labels = new ArrayList<String>();
		
		for (Variate v : variates) {
			if (v.getType() == Variate.Type.FACTOR) {
        		labels.add(v.getShortId());
        	}
		}
		
		TableRow table_det = new TableRow(this);
		table_det.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		populateTableRow(table_det, labels, "Role", RowType.HEADER);
		parentsFactorsLayout.addView(table_det);
		
		for (Observation p : parents)	{
        	int obsIndex = p.findInList(plotObs);				
			
			RowType rowType = PlotViewer.RowType.ODD;
	          	
			if (rowInd++ % 2 == 0) {
				rowType = PlotViewer.RowType.EVEN;
	        }
			
			List<String> cells = new ArrayList<String>();
			
			int i = 0;
			
			for (final Variate v : variates)
			{
				if (v.getType() == Variate.Type.FACTOR)
				{
					cells.add(matrix[obsIndex][i] == null ? "" : matrix[obsIndex][i]);
				}
				
				i++;
			}
			
			if (cells.size() > 0)
			{
				table_det = new TableRow(this);
				table_det.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				populateTableRow(table_det, cells, p.getPhysicalLoactionCode(), rowType);
				parentsFactorsLayout.addView(table_det);	        	
			}
	    }
	}
	
	/**
	 * Gives the adapter the plot's images and makes the gallery block and its swipe panel
	 * reachable only when there is at least one image.
	 */
	private void populateImagesLayout() {
        List<Image> images = plot.getImages();

        imageAdapter.setImageList(images);
        imageAdapter.notifyDataSetChanged();
        
        View panel = findViewById(R.id.imagesGalleryFlipper);
        if (images.size() == 0)	{
        	imagesLayout.setVisibility(View.GONE);
        	if (panel != null) {
        		flippedPanels[plotInfoFlipper.indexOfChild(panel)] = false;
        	}
        }
        else
        {

        	imagesLayout.setVisibility(View.VISIBLE);
        	if (panel != null) {
        		flippedPanels[plotInfoFlipper.indexOfChild(panel)] = true;
        	}
        }
	}
	
	/**
	 * Puts "header: value" lines into two columns, even indexes on the left and odd on the right;
	 * values needs at least as many entries as headers.
	 */
	private void populateFactorRows(LinearLayout llLeft, LinearLayout llRight, List<String> headers, List<String> values) {
	    for (int i=0; i<headers.size(); i++) {
        	String text = headers.get(i) + ": " + values.get(i);
        	
        	TextView textView = new TextView(this);
        	
        	textView.setText(text);
        	textView.setTextAppearance(this, R.style.phn_Text_Large);
        	textView.setTextColor(getResources().getColor(R.color.phn_text));
        	textView.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        	
        	if (i%2 == 0) {
        		llLeft.addView(textView);
        	} else {
        		llRight.addView(textView);
        	}
        }
	}
	
	/**
	 * Adds one TextView per string to the row, after an optional first cell that fills the width.
	 * Style, background and text colour follow the row type; a null extra cell adds no first cell,
	 * while "" adds an empty one.
	 */
	private void populateTableRow(TableRow tablerow, List<String> list, String additionalCell, PlotViewer.RowType rowType) {
		ViewGroup.LayoutParams lp = null;
		TextView tv = null;
		
		int style = -1, background = -1;		
		
		switch (rowType) {
			case HEADER:
				style = R.style.phn_Text_Medium;
				background = R.drawable.grid_header;
				break;
			case ODD:
				style = R.style.phn_Text_Medium;
				background = R.drawable.grid_odd;
				break;
			case EVEN:
				style = R.style.phn_Text_Medium;
				background = R.drawable.grid_even;
				break;
		}

		if (additionalCell != null) {
			tv = new TextView(this);
			tv.setText(additionalCell);				
			tv.setTextAppearance(this, style);
			tv.setTextColor(rowType == RowType.HEADER ? getResources().getColor(R.color.phn_grid_header_text) : getResources().getColor(R.color.phn_table_color));
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(background);
			tv.setPadding(5, 5, 5, 5);
			lp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			tv.setLayoutParams(lp);
			tablerow.addView(tv);			
		}

    	for (String str : list) {
    		tv = new TextView(this);

			tv.setText(str);
			tv.setTextAppearance(this, style);
			tv.setTextColor(rowType == RowType.HEADER ? getResources().getColor(R.color.phn_grid_header_text) : getResources().getColor(R.color.phn_table_color));
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(background);
			tv.setPadding(5, 5, 5, 5);
    		lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
	        tv.setLayoutParams(lp);
	    	tablerow.addView(tv);	        	
		}
	}
	
	/**
	 * Finds the first plot whose name equals the text exactly and shows it; otherwise shows a
	 * toast. Returns whether a plot was found.
	 */
	private boolean searchPlot(String data) {
		boolean success = false;

		for (int i=0; i<plotIds.length; i++) {
    		if (plotNames[i].equals(data))  {
    			plotIndex = i;
			
    			success = true;
    			
        		break;
    		}
    	}
		
		if (success) {
        	populatePlotView();
    	} else {
    		Toast.makeText(getApplicationContext(), "Plot not found", Toast.LENGTH_LONG).show();
    	}	
		
		return success;
	}
	
	/**
	 * Opens the editor on the named plant within its own plot. Returns false, with a toast, when
	 * the field is null or no plant has that name.
	 */
	private boolean searchPlant(String data) {
		boolean success = false;

		if (field != null) {
			Observation plant = field.getPlantByName(data);
			if (plant != null) {
	        	Intent intent = new Intent(this, ObservationEditor.class);
	        	intent.putExtra("PLOT_ID", plant.getPlot().getId());
	        	intent.putExtra("PLOT_IDS", plotIds);
	        	intent.putExtra("PLOT_NAMES", plotNames);
	        	intent.putExtra("FIELD_ID", field.getId());
	        	intent.putExtra("OBSERVATION_ID", plant.getId());
	        	intent.putExtra("IS_EDIT", true);
	        	startActivity(intent);
				
	        	success = true;
	        }
		}    	
    	
    	if (!success) {
    		Toast.makeText(getApplicationContext(), "Plant not found", Toast.LENGTH_LONG).show();
    	}	
		
		return success;
	}	
	
	/**
	 * Results from the scanner are checked first; parseActivityResult returns a result only for
	 * the scan request, so other request codes go to the checks below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v(TAG, "Call: onActivityResult()");

		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if (scanResult != null) {
	    	// Null contents mean the scan was cancelled; otherwise the scanned text is searched
	    	// the same way as typed text.
	    	if (scanResult.getContents() == null) {
	            Log.d("MainActivity", "Cancelled scan");
	        } else {
	            Log.d("MainActivity", "Scanned");
	            if (!phnPrefs.getPreference("SearchFor").equals("Plant")) {
	        		searchPlot(scanResult.getContents());
	        	} else {
	        		searchPlant(scanResult.getContents());
	        	}
	        }
		    return;
	    }
	    
		if (requestCode == OBSERVATION_EDITOR_ACTIVITY) {
			Log.v(TAG, "  requestCode = OBSERVATION_EDITOR_ACTIVITY");

			if (resultCode == RESULT_OK) {
				Log.v(TAG, "  resultCode = RESULT_OK");
				
				// Only a returned index that differs from the current one moves the view.
				int plotInd = intent.getIntExtra("PLOT_INDEX", 0);
				
				Log.v(TAG, "  plotInd = [" + plotInd + "]");

	            if (plotInd >= 0 && plotInd != plotIndex) {
	            	plotIndex = plotInd;
	            	populatePlotView();
	            }
			} else if (resultCode == RESULT_CANCELED) {
				Log.v(TAG, "  resultCode = RESULT_CANCELED");
				
				int plotInd = 0;
				// On cancel the editor's position is read back from the shared PhnData store as
				// text.
				String plotIndStr = (phnData.getData("PLOT_INDEX"));
				
				if (plotIndStr != "") {
					plotInd = Integer.parseInt(plotIndStr);
					
					Log.v(TAG, "  plotInd = [" + plotInd + "]");
	
		            if (plotInd >= 0 && plotInd != plotIndex) {
		            	plotIndex = plotInd;
		            	populatePlotView();
		            }
				}
			} else {				
				Log.v(TAG, "  resultCode = [" + resultCode + "]");
			}
		} else if (requestCode == BARCODE_READER_ACTIVITY) {
			Log.v(TAG, "  requestCode = BARCODE_READER_ACTIVITY");
			
			if (resultCode == RESULT_OK) {
				Log.v(TAG, "  resultCode = RESULT_OK");
				
	        	// After a scan through this request code the view moves to the matching plot, then
	        	// opens the editor for a new record if the observation limit allows.
	        	String contents = intent.getStringExtra("SCAN_RESULT");
	        	
	        	if (searchPlot(contents.toString())) {
					Log.v(TAG, "  plotIndex = [" + plotIndex + "]");

	        		if (unlimitedObservations || !phnReg.maxObservationsReached()) {
						int lastObservationId = 0;
						Observation lastObservation;
		    			
		    			if (phnPrefs.getPreference("SingleObservation").equalsIgnoreCase("Yes")) {
		    				lastObservation = plot.getLastObservation();
		    				if (lastObservation != null) {
		    					lastObservationId = lastObservation.getId();
			    			}
		    			}
		    			
	            		Intent intent1 = new Intent(this, ObservationEditor.class);
	            		intent1.putExtra("PLOT_ID", plot.getId());
	            		intent1.putExtra("PLOT_IDS", plotIds);
	            		intent1.putExtra("PLOT_NAMES", plotNames);
	            		intent1.putExtra("OBSERVATION_ID", lastObservationId);
					    intent1.putExtra("FIELD_ID", field.getId());
	            		intent1.putExtra("IS_EDIT", false);
	            		
	            		startActivityForResult(intent1, OBSERVATION_EDITOR_ACTIVITY);
	            	} else {
						alertDialog.setTitle(getText(R.string.add_observation));
						alertDialog.setMessage(getText(R.string.reached_max_observations));
			            alertDialog.show();
	            	}

	            }
			} else if (resultCode == RESULT_CANCELED) {
				Log.v(TAG, "  resultCode = RESULT_CANCELED");
			} else {				
				Log.v(TAG, "  resultCode = [" + resultCode + "]");
			}
		} else if (requestCode == IMAGE_VIEWER_ACTIVITY) {
			Log.v(TAG, "  requestCode = IMAGE_VIEWER_ACTIVITY");
			
			if (resultCode == RESULT_OK) {
				Log.v(TAG, "  resultCode = RESULT_OK");
			} else if (resultCode == RESULT_CANCELED) {
				Log.v(TAG, "  resultCode = RESULT_CANCELED");
			} else {				
				Log.v(TAG, "  resultCode = [" + resultCode + "]");
			}
		} else if (requestCode == SELECT_FACTORS_ACTIVITY) {
			Log.v(TAG, "  requestCode = SELECT_FACTORS_ACTIVITY");
			
			if (resultCode == RESULT_OK) {
			    Log.v(TAG, "  resultCode = RESULT_OK");
			    // After the factor or variable choice changes, the list is reloaded and filtered
			    // again from the preferences before the rebuild, so matrix columns and labels stay
			    // in step.
			    variates = field.getVariatesList();
			    filterFactors(variates);
			    filterVariates(variates);
				populatePlotView();
			} else if (resultCode == RESULT_CANCELED) {
				Log.v(TAG, "  resultCode = RESULT_CANCELED");
			} else {
				Log.v(TAG, "  resultCode = [" + resultCode + "]");
			}
		} else if (requestCode == SELECT_VARIABLES_ACTIVITY) {
			Log.v(TAG, "  requestCode = SELECT_VARIABLES_ACTIVITY");
			
			if (resultCode == RESULT_OK) {
			    Log.v(TAG, "  resultCode = RESULT_OK");
			    variates = field.getVariatesList();
			    filterFactors(variates);
			    filterVariates(variates);
				populatePlotView();
			} else if (resultCode == RESULT_CANCELED) {
				Log.v(TAG, "  resultCode = RESULT_CANCELED");
			} else {
				Log.v(TAG, "  resultCode = [" + resultCode + "]");
			}
		}
	}	
    
	/**
	 * Shows the given panel coming in from the right; does nothing when it is already shown, so no
	 * animation runs.
	 */
	private void slideLeft(int page) {		
		if (plotInfoFlipper.getDisplayedChild() != page) {
			plotInfoFlipper.setInAnimation(slideInRight);
	    	plotInfoFlipper.setOutAnimation(slideOutLeft);
	    	plotInfoFlipper.setDisplayedChild(page);
	    }         
	}
	
	/**
	 * Mirror of slideLeft: the panel comes in from the left.
	 */
	private void slideRight(int page) {		
		if (plotInfoFlipper.getDisplayedChild() != page) {
	        plotInfoFlipper.setInAnimation(slideInLeft);
	        plotInfoFlipper.setOutAnimation(slideOutRight);
	        plotInfoFlipper.setDisplayedChild(page);
		}
	}
	
	/**
	 * Every touch goes to the gesture filter before the views and is still passed on to super, so
	 * swipes are seen without blocking taps or scrolling.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me){
		this.filter.onTouchEvent(me);
	  	return super.dispatchTouchEvent(me);
	}
	
	@Override
	public void onSwipe(int direction) {
		switch (direction) {
			case SimpleGestureFilter.SWIPE_RIGHT:{
				// Show the previous visible panel
			    int currentPage = plotInfoFlipper.getDisplayedChild() - 1;
			    if (currentPage < 0) {
			    	currentPage = flippedPanels.length - 1;
			    }
				while (!flippedPanels[currentPage]) {
					if (--currentPage < 0) {
				    	currentPage = flippedPanels.length - 1;
				    }
				}
				slideRight(currentPage);
				break;
			}
			case SimpleGestureFilter.SWIPE_LEFT:{
				// Show the next visible panel
				int currentPage = plotInfoFlipper.getDisplayedChild() + 1;
				if (currentPage > flippedPanels.length - 1) {
					currentPage = 0;
				}
				while (!flippedPanels[currentPage])	{
					currentPage++;
					if (currentPage > flippedPanels.length - 1) {
						currentPage = 0;
					}						
				}
				slideLeft(currentPage);
				break;
			}
		}
	}
	
	/**
	 * Double taps are ignored here.
	 */
	@Override
	public void onDoubleTap() {
	}	
	
	/**
	 * Chooses the text style and background used by populateTableRow.
	 */
	public enum RowType {
		HEADER,
		ODD,
		EVEN
	}	
	
	/**
	 * CROSS shows the parents block and SELECTION hides it; UNKNOWN leaves both alone.
	 */
	public enum LayoutType {
		UNKNOWN,
		SELECTION,
		CROSS
	}
	
	/**
	 * Gallery adapter that draws image thumbnails of 150 pixels. It keeps its own ring of 20
	 * ImageViews, indexed by position modulo 20, instead of using convertView, and sets each
	 * view's id to its Image id for the click handler.
	 */
	public class ImageAdapter extends BaseAdapter {
        private Context context;
        private int itemBackground;        
        private List<Image> imageList;
        private ImageView[] imageViews;

        public ImageAdapter(Context c) {
            context = c;

            TypedArray a = context.obtainStyledAttributes(R.styleable.ImagesGallery);
            // Background resource read from the ImagesGallery styleable, 0 when unset; the
            // TypedArray is recycled at once.
            itemBackground = a.getResourceId(0, 0);
            a.recycle();
            
            // Starts with an empty list, so getCount returns 0 until setImageList is called.
            imageList = Collections.emptyList();
            imageViews = new ImageView[20]; // Number of images that are cached for the Gallery
        }
        
        private void setImageList(List<Image> images) {
        	imageList = images;
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions 3 and 23 share slot 3, so the same ImageView is reused and gets the later
            // image's id and thumbnail.
            int index = position % 20;
			if (imageViews[index] == null) {
	            imageViews[index] = new ImageView(context);
	            imageViews[index].setLayoutParams(new Gallery.LayoutParams(150, 150));
	            imageViews[index].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            imageViews[index].setBackgroundResource(itemBackground);
            }
			
			ImageView iv = imageViews[index];
			
			iv.setId(imageList.get(position).getId());
			iv.setImageBitmap(imageList.get(position).thumbnail(150));

            return iv;
        }
    }	
}
