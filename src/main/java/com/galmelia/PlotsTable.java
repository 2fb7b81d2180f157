/*
 * Shows one field's plots, or the observations under them, as a scrollable grid with frozen left
 * columns and a header row that onScrollChanged keeps in step. In plot mode, doSort orders the
 * filtered plots and their plot observations, and PlotPager cuts them into pages of 100.
 * populateTable then draws counts, a star box, the name and the factor values for each plot. In
 * observation mode, refreshObservations collects observations of the chosen levels, sorts them and
 * pages them, and populateTableObs draws rows whose variate cells open an editor dialog that saves
 * through the observation DAO. Column choice, sorting, levels, grouping and search target come
 * from preferences, many keyed by field id, which sub-activities write and whose results arrive in
 * onActivityResult. Plot mode must be drawn before observation mode, because populateBody fills
 * plotToIndex and both the observation sort and the observation rows read it.
 */
package com.galmelia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.galmelia.activity.AddPlot;
import com.galmelia.activity.SelectFactors;
import com.galmelia.activity.SelectFilter;
import com.galmelia.activity.SelectLevels;
import com.galmelia.activity.SelectSort;
import com.galmelia.activity.SelectVariables;
import com.galmelia.activity.SelectVariates;
import com.galmelia.data.Field;
import com.galmelia.data.Observation;
import com.galmelia.data.ObservationPager;
import com.galmelia.data.Plot;
import com.galmelia.data.PlotPager;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.data.VariateDataEditor;
import com.galmelia.data.VariateDataEditorDis;
import com.galmelia.data.VariateDataEditorFactory;
import com.galmelia.data.VariateDataEditorMulti;
import com.galmelia.data.VariateDataEditorSimple;
import com.galmelia.data.VariateDataViewerFactory;
import com.galmelia.uploads.UnityFieldUploader;
import com.galmelia.utils.LocationUtils;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnRegistration;
import com.galmelia.utils.PhnTitleBar;
import com.galmelia.view.ObservableHorizontalScrollView;
import com.galmelia.view.ObservableScrollView;
import com.galmelia.view.ScrollViewListener;
import com.galmelia.view.TwoDObservableScrollView;
import com.galmelia.widget.MultiArrayAdapter;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class PlotsTable extends OrmLiteBaseActivity<DatabaseHelper> implements ScrollViewListener {

  /**
   * Request codes for startActivityForResult, matched in onActivityResult. Scans started through
   * IntentIntegrator come back under its own code and are handled before the switch on these
   * values.
   */
  private final static int SELECT_FILTER_ACTIVITY = 100;
  private final static int BARCODE_READER_ACTIVITY = 102;
  private final static int SELECT_FACTORS_ACTIVITY = 105;
  private final static int SELECT_VARIATES_ACTIVITY = 106;
  private final static int SELECT_SORT_ACTIVITY = 107;
  private final static int ADD_PLOT_ACTIVITY = 108;
  private final static int SELECT_VARIABLES_ACTIVITY = 109;
  private final static int SELECT_LEVELS_ACTIVITY = 110;
  public static final String TAG = "PlotsTable";

  /**
   * Cell widths in pixels, passed to TableRow.LayoutParams. INFO_COL_WIDTH is used for the four
   * count and star columns of plot mode. VAR_COL_WIDTH is used for name, factor, grouping and
   * variate columns.
   */
  private final static int INFO_COL_WIDTH = 90;
  private final static int VAR_COL_WIDTH = 300;
  private final static int VAR_COL_HEIGHT = 100;
  /**
   * Preference key stems. The code appends an underscore and the field id, so field 12 stores its
   * chosen factors under selectedfactors_12 as a comma-separated list of variate ids.
   */
  private static final String SETTINGS_SELECTED_FACTORS = "selectedfactors";
  private static final String SETTINGS_SELECTED_VARIABLES = "selectedvariables";
  private static final String SETTINGS_GROUPING_FACTOR = "groupingfactor";

  /**
   * Body of the grid. Each populate method clears it and adds one TableRow per plot or per
   * observation.
   */
  private TableLayout plotInfoTable;
  /**
   * Holds a single header TableRow, replaced on every redraw and scrolled sideways in step with
   * tdsView.
   */
  private ObservableHorizontalScrollView headersScrollView;
  /**
   * Frozen left columns, shown only in observation mode. The first holds each row's location cell.
   * The second holds the first factor when FreezePlotNames is on.
   */
  private ObservableScrollView plotIdsScrollView;
  private ObservableScrollView plotNamesScrollView;
  /**
   * Scrolls the body both ways. Its vertical offset is copied to the frozen columns and recorded
   * in lastY.
   */
  private TwoDObservableScrollView tdsView;
  private ProgressBar progress;
  /**
   * Starred-plot filter applied to every plot list, id array and name array built here. The
   * results of the filter and add-plot screens replace it.
   */
  private Plot.StarredFilter starredFilter = Plot.StarredFilter.ANY_STARRED;
  /**
   * Pages of 100 plots in plot mode. Its list is the sorted, filtered plot list set by doSort or
   * by the filter result.
   */
  private PlotPager plotPager;
  /**
   * Pages observations in observation mode. refreshObservations replaces it each time it runs, so
   * paging restarts at page 1.
   */
  private ObservationPager observationPager;
  /**
   * Ids of the filtered plots in field order, passed as PLOT_IDS to plant and observation screens.
   * Plot viewers instead get ids built from the pager's sorted list.
   */
  private int[] plotIds;
  /**
   * 1-based page number for whichever pager the mode uses. setMode resets it to 1, and onResume
   * pushes it back into the pager.
   */
  private int pageNum;
  private int pageSize;
  private Field field;
  /**
   * The cell being edited in observation mode and the background resource it had before
   * highlighting, so the next click can restore it.
   */
  private Observation currentObservation;
  private int currentObservationColor;
  private View currentObservationView;
  /**
   * Variate index of the clicked cell, taken from its tag_key_1. The OK handler and auto-advance
   * combine it with clickedObsIndex.
   */
  private int clickedVariateIndex = 0;
  /**
   * Row index of the clicked cell within the current observation page. It is combined with
   * clickedVariateIndex to find the cell again in mViews.
   */
  private int clickedObsIndex;
  /**
   * Plot-mode row currently highlighted. A click on another row first restores this row's even or
   * odd background. It is set to null on each redraw because its views are discarded.
   */
  private TableRow hlRow;
  /**
   * Maps a plot name to its row in the full, unpaged plot list of the field. It is filled
   * only by populateBody, and observation mode reads it to find each observation's row in
   * factorsMatrix.
   */
  private Map<String, Integer> plotToIndex = new HashMap<String, Integer>();
  /**
   * Registration options, read once in onCreate. Exporting to a file needs canExport. Sending to
   * the web needs both options.
   */
  private boolean canExport;
  private boolean webConnection;

  /**
   * A single dialog with an Ok button, built in onCreate. The export and send checks reuse it with
   * a new title and message.
   */
  private AlertDialog alertDialog;

  private LinearLayout plotIdsLinearLayout;
  private LinearLayout plotNamesLinearLayout;

  /**
   * lastY follows the body's vertical scroll. onPause copies it to lastScrollY so onResume can
   * scroll back after redrawing, since drawing scrolls the body to the top.
   */
  private int lastScrollY;
  private int lastY;

  /**
   * PLOT shows one row per plot with its factor values. OBSERVATION shows one row per observation
   * with editable variate cells.
   */
  enum ViewMode {
    PLOT,
    OBSERVATION
  }

  private ViewMode mode = ViewMode.PLOT;

  /**
   * The plot observations, written by doSort into the order of the sorted plot list, and the slice
   * of them for the current plot page. populateBody pairs row i of the slice with plot i of the
   * page.
   */
  private List<Observation> sortedObservations;
  private List<Observation> currentSortedObservations;
  /**
   * Factor values by row and factor column. populateBody sets it for the current plot page.
   * sortObservations and populateBodyObs set it from all plot-level observations of the field, and
   * reach its rows through plotToIndex.
   */
  private String[][] factorsMatrix;
  private String[][] matrix;
  /**
   * Plot picked in the create-plant dialog, kept between openings so the dialog is prefilled.
   * Clicking an observation cell also sets it to that observation's plot.
   */
  private Plot selectedPlot;
  private VariateDataEditor firstSpinner = null;
  /**
   * Observation levels shown in observation mode. All five are shown by default, and
   * filterLevelTypes replaces the list when a level preference exists.
   */
  private List<Observation.PhysicalLocation> observationsTypes = Arrays.asList(Observation.PhysicalLocation.OBSERVATION, Observation.PhysicalLocation.SELECTION, Observation.PhysicalLocation.PLANT, Observation.PhysicalLocation.PLANT_OBSERVATION, Observation.PhysicalLocation.PLANT_SELECTION);

  private String fieldLevel;
  private TextView plotLabelTextView;
  private TextView plotNameTextView;

  private PhnPreferences phnPrefs;
  private PhnRegistration phnReg;
  private LocationUtils locationUtils;
  /**
   * VARIATE-type variables after the selection filter. The observation headers, the row cells and
   * the cell editor all index into this same list.
   */
  private List<Variate> variates;

  /**
   * Takes the field, builds the pagers, views and listeners, then draws the table. After a
   * restart, FIELD_ID, PAGE_NUM, LAST_Y and MODE come from the saved state.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.v(TAG, "Activity State: onCreate()");
    super.onCreate(savedInstanceState);
    PhnTitleBar.initTitleBar(this);
    setContentView(R.layout.plots_table);
    locationUtils = new LocationUtils(this);
    phnPrefs = PhnPreferences.getPreferences();
    phnReg = new PhnRegistration();
    canExport = phnReg.hasOption(PhnRegistration.OptionType.ALLOW_EXPORT);
    webConnection = phnReg.hasOption(PhnRegistration.OptionType.WEB_CONNECTION);
    BackupHelper.getInstance().setActivity(this);

    RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();
    if (savedInstanceState != null) {
      // The saved id reloads the field from the database, and the application's current field is
      // set to it so that other screens work on the same field.
      field = fieldDao.queryForId(savedInstanceState.getInt("FIELD_ID", 0));
      ((PhenomApp) getApplication()).setField(field);
      pageNum = savedInstanceState.getInt("PAGE_NUM", 1);
      lastY = savedInstanceState.getInt("LAST_Y", 0);
    } else {
      field = ((PhenomApp) getApplication()).getField();
      pageNum = 1;
    }
    // Both calls read field, so they run only after the branch above has set it.
    setFieldLevel(field.getLevel());
    filterLevelTypes();
    plotIds = field.getPlotIds(starredFilter);
    // pageSize must be set before the PlotPager is built. The page windows over sortedObservations
    // below are computed with the same value of 100.
    pageSize = 100;
    plotPager = new PlotPager(field, pageSize, starredFilter);
    plotPager.setCurrentPage(pageNum);
    PhnTitleBar.setTitles(this, "", getText(R.string.app_name).toString(), true);

    // initialize alert dialog
    AlertDialog.Builder adb = new AlertDialog.Builder(this);
    adb.setIcon(R.drawable.phenom_networks);
    // Not cancelable, so the message closes only through its Ok button.
    adb.setCancelable(false);
    adb.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    alertDialog = adb.create();

    plotInfoTable = (TableLayout) findViewById(R.id.plotInfoTable);
    tdsView = (TwoDObservableScrollView) findViewById(R.id.iidScrollView);
    headersScrollView = (ObservableHorizontalScrollView) findViewById(R.id.headers_scroll_view);
    // The activity listens to all four scroll views, and onScrollChanged tells them apart by
    // reference.
    tdsView.setScrollViewListener(this);
    headersScrollView.setScrollViewListener(this);
    progress = (ProgressBar) findViewById(R.id.progress_bar);

    plotIdsScrollView = (ObservableScrollView) findViewById(R.id.plot_ids_scroll_view);
    plotIdsScrollView.setScrollViewListener(this);
    plotNamesScrollView = (ObservableScrollView) findViewById(R.id.plot_names_scroll_view);
    plotNamesScrollView.setScrollViewListener(this);
    plotIdsLinearLayout = (LinearLayout) findViewById(R.id.ll_plot_ids);
    plotNamesLinearLayout = (LinearLayout) findViewById(R.id.ll_plot_names);
    plotLabelTextView = (TextView) findViewById(R.id.tv_plot_label);
    // Label over the frozen first column. A plants-only field (PlantsOnly "1") shows the object
    // name. Otherwise the label is plot for the "plot" level and entry for any other level.
    plotLabelTextView.setText(getText((field.getPlantsOnly() != null && field.getPlantsOnly().equals("1")) ? R.string.object_name : field.getLevel().equals("plot") ? R.string.plot : R.string.entry));
    plotNameTextView = (TextView) findViewById(R.id.tv_name_label);
    plotNameTextView.setText(getText(R.string.unique_name));

    final ImageButton menuImageButton = (ImageButton) findViewById(R.id.btn_menu);
    menuImageButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showMenuDialog();
      }
    });

    final ImageButton modeImageButton = (ImageButton) findViewById(R.id.btn_mode);
    modeImageButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        toggleMode();
      }
    });

    final AutoCompleteTextView plotNameView = (AutoCompleteTextView) findViewById(R.id.autocomplete_plot_name);
    // The SearchFor preference decides whether the search box, its suggestions and scanned
    // barcodes look up plots or plants. Anything but "Plant", unset included, selects plots.
    if (!phnPrefs.getPreference("SearchFor").equals("Plant")) {
      if (field.getPlantsOnly().equals("1")) {
        plotNameView.setHint(getResources().getString(R.string.goto_plant));
      } else {
        plotNameView.setHint(getResources().getString(fieldLevel.equals("plot") ? R.string.goto_plot : R.string.goto_entry));
      }
    } else {
      plotNameView.setHint(getResources().getString(R.string.goto_plant));
    }

    String[] nodeNames;
    // Suggestions list plot names or plant names, following the same SearchFor rule as the hint
    // above.
    if (!phnPrefs.getPreference("SearchFor").equals("Plant")) {
      nodeNames = field.getPlotNames(starredFilter);
    } else {
      nodeNames = field.getPlantNames(starredFilter);
    }
    // Sorting the list from Arrays.asList sorts nodeNames in place, because that list is backed by
    // the array. The comparator gives plain String order, so "B2" comes before "a1".
    Collections.sort(Arrays.asList(nodeNames), new Comparator<String>() {
      @Override
      public int compare(final String object1, final String object2) {
        return object1.compareTo(object2);
      }
    });

    ArrayAdapter<String> adapter = new MultiArrayAdapter<String>(PlotsTable.this, R.layout.autocomplete_list_item, nodeNames);
    plotNameView.setAdapter(adapter);

    final ImageButton buttonSearchPlot = (ImageButton) findViewById(R.id.buttonSearchPlot);
    // The dropdown closes only when a plot or plant was found. On a miss, the text and suggestions
    // stay so they can be corrected.
    buttonSearchPlot.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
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

    // Choosing a suggestion searches at once, using the text that the choice put into the box.
    plotNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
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

    final ImageButton buttonBarcodeReader = (ImageButton) findViewById(R.id.buttonBarcodeReader);
    // Starts the ZXing scan screen. Its result returns to onActivityResult, where
    // parseActivityResult handles it before the request-code switch. A failure to start the scan
    // is only logged.
    buttonBarcodeReader.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        try {
          IntentIntegrator integrator = new IntentIntegrator(PlotsTable.this);
          integrator.setPrompt("Scan a barcode");
          integrator.setBeepEnabled(true);
          integrator.initiateScan();
        } catch (Exception e) {
          Log.v(TAG, "onClick() - Error: Exception (" + e.getMessage() + ")");
        }
      }
    });

    final ImageButton buttonFirstPlot = (ImageButton) findViewById(R.id.buttonFirstPlot);
    // Each paging button clears the body, moves the pager of the current mode and redraws. In plot
    // mode the observation window is recomputed for the new page, so its rows stay paired with the
    // page's plots.
    buttonFirstPlot.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        plotInfoTable.removeAllViews();
        List<Plot> plots;
        if (PlotsTable.this.mode == ViewMode.PLOT) {
          plots = plotPager.firstPage();
          pageNum = 1;
          // The first window holds at most pageSize observations: 0..100, or 0..40 when there are
          // 40.
          currentSortedObservations = sortedObservations.subList(0, Math.min(pageSize, sortedObservations.size()));
          populateTable(plots);
        } else {
          pageNum = 1;
          List<Observation> observations = observationPager.firstPage();
          populateTableObs(observations);
        }

      }
    });

    final ImageButton buttonPrevPlot = (ImageButton) findViewById(R.id.buttonPrevPlot);
    buttonPrevPlot.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        plotInfoTable.removeAllViews();
        List<Plot> plots;
        if (PlotsTable.this.mode == ViewMode.PLOT) {
          plots = plotPager.prevPage();
          pageNum = plotPager.getCurrentPage();
          // The window for page p runs from (p-1)*pageSize to p*pageSize, capped at the list size.
          // Page 2 of 150 observations gives 100..150.
          currentSortedObservations = sortedObservations.subList((plotPager.getCurrentPage() - 1) * pageSize, Math.min(plotPager.getCurrentPage() * pageSize, sortedObservations.size()));
          populateTable(plots);
        } else {
          // pageNum is not set in this branch. populateTableObs reads it back from
          // observationPager.
          List<Observation> prevObservations = observationPager.prevPage();
          populateTableObs(prevObservations);
        }
      }
    });

    final ImageButton buttonNextPlot = (ImageButton) findViewById(R.id.buttonNextPlot);
    buttonNextPlot.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        plotInfoTable.removeAllViews();
        List<Plot> plots;
        if (PlotsTable.this.mode == ViewMode.PLOT) {
          plots = plotPager.nextPage();
          PlotsTable.this.pageNum = plotPager.getCurrentPage();
          // Same window rule as the previous-page button, applied to the page the pager has just
          // moved to.
          currentSortedObservations = sortedObservations.subList((plotPager.getCurrentPage() - 1) * pageSize, Math.min(plotPager.getCurrentPage() * pageSize, sortedObservations.size()));
          populateTable(plots);
        } else {
          List<Observation> observations = observationPager.nextPage();
          populateTableObs(observations);
        }
      }
    });

    final ImageButton buttonLastPlot = (ImageButton) findViewById(R.id.buttonLastPlot);
    buttonLastPlot.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        plotInfoTable.removeAllViews();
        List<Plot> plots;
        if (PlotsTable.this.mode == ViewMode.PLOT) {
          plots = plotPager.lastPage();
          // pagesCount is the number of the last page. It is kept in pageNum for onResume and for
          // the saved state.
          PlotsTable.this.pageNum = plotPager.pagesCount();
          // The last window starts at the last page's first index. For 250 observations that is
          // 200..250, and for 200 it is 100..200.
          currentSortedObservations = sortedObservations.subList(((sortedObservations.size() - 1) / pageSize) * pageSize, sortedObservations.size());
          populateTable(plots);
        } else {
          PlotsTable.this.pageNum = observationPager.pagesCount();
          List<Observation> observations = observationPager.lastPage();
          populateTableObs(observations);
        }
      }
    });

    // MODE holds the saved ViewMode ordinal. populatePlots runs before setMode so that plotToIndex
    // is filled, then setMode builds the observation view.
    if (savedInstanceState != null) {
      if (savedInstanceState.getInt("MODE", 0) == ViewMode.OBSERVATION.ordinal()) {
        populatePlots();
        setMode(ViewMode.OBSERVATION);
        // post runs the scroll after the new layout is in place, so the frozen columns start at
        // the top.
        plotIdsScrollView.post(new Runnable() {
          public void run() {
            plotIdsScrollView.scrollTo(0, 0);
          }
        });
        if (shouldFreezeSecondColumn()) {
          plotNamesScrollView.post(new Runnable() {
            public void run() {
              plotNamesScrollView.scrollTo(0, 0);
            }
          });
        }
      }
    }

    // Plot mode draws the page in pageNum. Observation mode is reached here only through the
    // restore above: the observations are rebuilt once more, and the current page is redrawn if
    // the field has changed.
    if (mode == ViewMode.PLOT) {
      populatePlots();
    } else if (mode == ViewMode.OBSERVATION) {
      refreshObservations(true);
      if (field.isChanged) {
        field.isChanged = false;
        List<Observation> observations = observationPager.currentPage();
        populateTableObs(observations);
      }
    }
  }

  /**
   * Stores the level and updates the count label and the search hint to match. A plants-only field
   * (PlantsOnly "1") gets plant wording. Otherwise the "plot" level gets plot wording and any
   * other level gets entry wording.
   */
  public void setFieldLevel(String fieldLevel) {
    this.fieldLevel = fieldLevel;
    ((TextView) findViewById(R.id.tv_plots)).setText(getText((field.getPlantsOnly() != null && field.getPlantsOnly().equals("1")) ? R.string.plant : fieldLevel.equals("plot") ? R.string.plots : R.string.entries));
    if (field.getPlantsOnly().equals("1")) {
      ((TextView) findViewById(R.id.autocomplete_plot_name)).setHint(getText(R.string.goto_plant));
    } else {
      ((TextView) findViewById(R.id.autocomplete_plot_name)).setHint(getText(fieldLevel.equals("plot") ? R.string.goto_plot : R.string.goto_entry));
    }
  }

  /**
   * Replaces observationsTypes with the levels named in the field's selectedlevels_ preference.
   * For example, "Observation,Plant" gives OBSERVATION and PLANT. Unknown names are skipped, so a
   * list with no known names leaves the view empty. Without the preference the current list is
   * kept.
   */
  private void filterLevelTypes() {
    // When field is still null, it is taken from the application and paging restarts at page 1.
    if (field == null) {
      field = ((PhenomApp) getApplication()).getField();
      pageNum = 1;
    }
    if (phnPrefs.contains("selectedlevels_" + Integer.toString(field.getId()))) {
      observationsTypes = new ArrayList<Observation.PhysicalLocation>();
      String selectedlevels = phnPrefs.getPreference("selectedlevels_" + Integer.toString(field.getId()));
      ArrayList<String> levelsArray = new ArrayList<String>(Arrays.asList(selectedlevels.split(",")));
      for (String level : levelsArray) {
        if (level.equals("Observation")) {
          observationsTypes.add(Observation.PhysicalLocation.OBSERVATION);
        }
        if (level .equals("Selection")) {
          observationsTypes.add(Observation.PhysicalLocation.SELECTION);
        }
        if (level .equals("Plant")) {
          observationsTypes.add(Observation.PhysicalLocation.PLANT);
        }
        if (level .equals("PlantObservation")) {
          observationsTypes.add(Observation.PhysicalLocation.PLANT_OBSERVATION);
        }
        if (level .equals("PlantSelection")) {
          observationsTypes.add(Observation.PhysicalLocation.PLANT_SELECTION);
        }
      }
    }
  }

  /**
   * Redraws after returning from another screen, which may have changed data or preferences. Plot
   * mode sorts again through populatePlots. The saved scroll offset is applied after drawing,
   * because drawing scrolls the body to the top.
   */
  @Override
  protected void onResume() {
    Log.v(TAG, "Activity State: onResume()");
    super.onResume();
    PhnTitleBar.showProgressBar(this, false);
    if (mode == ViewMode.PLOT) {
      DataManager.getInstance().setShouldSortObs(true);
      plotPager.setCurrentPage(pageNum);
      populatePlots();
      if (lastScrollY != 0) {
        tdsView.scrollTo(0, lastScrollY);
        lastScrollY = 0;
      }
    } else if (mode == ViewMode.OBSERVATION) {
      // The shared DataManager flag decides whether this refresh sorts. It is set back to true
      // right after, so a false value skips sorting for one resume only.
      refreshObservations(DataManager.getInstance().isShouldSortObs());
      DataManager.getInstance().setShouldSortObs(true);
      // By this point, refreshObservations has built a new pager and shown its first page. When it
      // drew, populateTableObs copied that page number into pageNum.
      observationPager.setCurrentPage(pageNum);
      if (lastScrollY != 0) {
        tdsView.scrollTo(0, lastScrollY);
        lastScrollY = 0;
      }
      // Edits and plant creation set field.isChanged. The flag is cleared here and the pager's
      // current page is drawn again.
      if (field.isChanged) {
        field.isChanged = false;
        List<Observation> observations = observationPager.currentPage();
        populateTableObs(observations);
      }
    }
  }

  /**
   * Sorts the whole filtered plot list again, restores the page in pageNum, takes the matching
   * observation window, draws it and shows the plot count in the title. With pageNum 3 the window
   * is observations 200..300, capped at the list size.
   */
  private void populatePlots() {
    plotInfoTable.removeAllViews();
    doSort();
    plotPager.setCurrentPage(pageNum);
    List<Plot> plotsList = plotPager.currentPage();
    currentSortedObservations = sortedObservations.subList((plotPager.getCurrentPage() - 1) * pageSize, Math.min(plotPager.getCurrentPage() * pageSize, sortedObservations.size()));
    populateTable(plotsList);
    PhnTitleBar.setLeftTitle(PlotsTable.this, getText(R.string.field).toString() + ": " + field.getName() + " (" + field.getLabel() + ")   [" + getText((field.getPlantsOnly().equals("1")) ? R.string.plants_number : (field.getLevel().equals("plot") ? R.string.plots_number : R.string.entries_number)) + ": " + plotPager.count() + "]");
  }

  @Override
  protected void onPause() {
    Log.v(TAG, "Activity State: onPause()");
    super.onPause();
    // lastY holds the body's last vertical offset. Keeping it lets onResume return to the same
    // place.
    lastScrollY = lastY;
  }

  /**
   * Saves what onCreate needs to rebuild: the field id, the plot page, the body scroll offset and
   * the mode ordinal. PAGE_NUM comes from plotPager in both modes.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putInt("FIELD_ID", field.getId());
    savedInstanceState.putInt("PAGE_NUM", plotPager.getCurrentPage());
    savedInstanceState.putInt("LAST_Y", lastY);
    savedInstanceState.putInt("MODE", mode.ordinal());
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Opens the custom menu dialog. Returning false keeps the system options menu from showing.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    showMenuDialog();
    return false;
  }

  /**
   * Removes from the list, in place, each VARIATE-type variable whose id is not in the field's
   * selectedvariables_ preference. Variables of other types stay. With "3,7" only variates 3 and 7
   * remain. Ids are compared as strings, so id 13 does not match "3". Without the preference
   * nothing is removed.
   */
  private void filterVariates(List<Variate> variates) {
    if (phnPrefs.contains(SETTINGS_SELECTED_VARIABLES + "_" + Integer.toString(field.getId()))) {
      String selectedVariables = phnPrefs.getPreference(SETTINGS_SELECTED_VARIABLES + "_" + Integer.toString(field.getId()));
      ArrayList<String> selectedVariableIds = new ArrayList<String>(Arrays.asList(selectedVariables.split(",")));
      Iterator<Variate> iterator = variates.iterator();
      while (iterator.hasNext()) {
        Variate variate = iterator.next();
        if (variate.getType() == Variate.Type.VARIATE && !selectedVariableIds.contains(Integer.toString(variate.getId()))) {
          iterator.remove();
        }
      }
    }
  }


  /**
   * Same steps as doSort: sorts the filtered plots and their plot observations, places the
   * observations by plot, stores them and gives the plots to plotPager.
   */
  private void doSortObs() {
    List<Plot> plots = this.field.getPlotsList(starredFilter);
    List<Variate> factorVariates = this.field.getVariatesList(Variate.Type.FACTOR);
    List<Observation> observations = this.field.getObservationsList(plots);
    filterFactors(factorVariates);

    if (observations != null) {
      sortPlots(factorVariates, plots, observations);
      for (int i = 0; i < observations.size(); i++) {
        Observation observation = observations.get(i);
        for (int j = 0; j < plots.size(); j++) {
          if (plots.get(j).getPlotObservation().getId() == observation.getId()) {
            observations.set(j, observation);
            break;
          }
        }
      }
      setSortedObservations(observations);
    }
    plotPager.setList(plots);

  }

  /**
   * Sorts the filtered plots and their plot observations by the plot-sort preferences, then gives
   * the sorted plots to plotPager. sortedObservations is replaced only when the field returns an
   * observation list.
   */
  private void doSort() {
    List<Plot> plots = this.field.getPlotsList(starredFilter);
    List<Variate> factorVariates = this.field.getVariatesList(Variate.Type.FACTOR);
    List<Observation> observations = this.field.getObservationsList(plots);
    filterFactors(factorVariates);

    if (observations != null) {
      sortPlots(factorVariates, plots, observations);
      // Each observation is written into the slot of the plot whose plot observation has the same
      // id, so slot j holds the observation of plot j in the sorted list. populateBody reads them
      // back by the same index.
      for (int i = 0; i < observations.size(); i++) {
        Observation observation = observations.get(i);
        for (int j = 0; j < plots.size(); j++) {
          if (plots.get(j).getPlotObservation().getId() == observation.getId()) {
            observations.set(j, observation);
            break;
          }
        }
      }
      setSortedObservations(observations);
    }
    plotPager.setList(plots);
  }

  /**
   * Points the full list and the page window at the same list. Callers that page then narrow
   * currentSortedObservations with subList.
   */
  public void setSortedObservations(List<Observation> sortedObservations) {
    this.sortedObservations = sortedObservations;
    currentSortedObservations = sortedObservations;
  }

  /**
   * Switches to the other view. setMode does all of the redrawing.
   */
  private void toggleMode() {
    setMode((mode == ViewMode.OBSERVATION) ? ViewMode.PLOT : ViewMode.OBSERVATION);
  }

  /**
   * Shows the frozen columns only in observation mode, the second only when FreezePlotNames is on,
   * and resets paging to page 1. Observation mode disables the search and barcode controls, dims
   * them to 40% opacity and rebuilds the observations. Plot mode enables the controls again and
   * redraws the plot pager's current page.
   */
  private void setMode(ViewMode mode) {
    this.mode = mode;
    plotIdsScrollView.setVisibility((this.mode == ViewMode.OBSERVATION) ? View.VISIBLE : View.GONE);
    plotNamesScrollView.setVisibility((this.mode == ViewMode.OBSERVATION && shouldFreezeSecondColumn()) ? View.VISIBLE : View.GONE);
    plotLabelTextView.setVisibility((this.mode == ViewMode.OBSERVATION) ? View.VISIBLE : View.GONE);
    plotNameTextView.setVisibility((this.mode == ViewMode.OBSERVATION && shouldFreezeSecondColumn()) ? View.VISIBLE : View.GONE);
    pageNum = 1;
    if (mode == ViewMode.OBSERVATION) {
      ((TextView) findViewById(R.id.tv_plots)).setText(getText(R.string.obs));
      findViewById(R.id.autocomplete_plot_name).setEnabled(false);
      findViewById(R.id.autocomplete_plot_name).setAlpha(0.4f);
      findViewById(R.id.buttonSearchPlot).setEnabled(false);
      findViewById(R.id.buttonSearchPlot).setAlpha(0.4f);
      findViewById(R.id.buttonBarcodeReader).setEnabled(false);
      findViewById(R.id.buttonBarcodeReader).setAlpha(0.4f);
      // The observations are rebuilt before the title reads observationPager.count(), because
      // refreshObservations is what creates that pager.
      refreshObservations(true);
      PhnTitleBar.setLeftTitle(PlotsTable.this, this.getText(R.string.field).toString() + ": " + field.getName() + " (" + field.getLabel() + ")   [" + this.getText(R.string.observations_number).toString() + ": " + observationPager.count() + "]");
    } else {
      ((TextView) findViewById(R.id.tv_plots)).setText(getText(fieldLevel.equals("plot") ? R.string.plots : R.string.entries));
      List<Plot> plotsList = plotPager.currentPage();
      field.getPlotsList(starredFilter);
      findViewById(R.id.autocomplete_plot_name).setEnabled(true);
      findViewById(R.id.autocomplete_plot_name).setAlpha(1f);
      findViewById(R.id.buttonSearchPlot).setEnabled(true);
      findViewById(R.id.buttonSearchPlot).setAlpha(1f);
      findViewById(R.id.buttonBarcodeReader).setEnabled(true);
      findViewById(R.id.buttonBarcodeReader).setAlpha(1f);
      populateTable(plotsList);
      PhnTitleBar.setLeftTitle(PlotsTable.this, getText(R.string.field).toString() + ": " + field.getName() + " (" + field.getLabel() + ")   [" + ((field.getPlantsOnly().equals("1")) ? getText(R.string.plants_number) : getText(R.string.plots_number).toString()) + ": " + plotPager.count() + "]");
    }
  }

  /**
   * Collects the observations of every filtered plot at the chosen levels, sorts them when asked
   * and shows page 1 of a new pager of 100. Returns without changing anything when no field is
   * set.
   */
  private void refreshObservations(boolean sort) {
    List<Observation> observations = new ArrayList<Observation>();
    if (field == null) {
      return;
    }

    for (Plot plot : field.getPlotsList(starredFilter)) {
      for (Observation observation : plot.getObservations(observationsTypes)) {
        // The plot name is copied onto each observation's own plot object. Row labels, the edit
        // dialog and the plotToIndex lookups all read observation.getPlot().getName().
        observation.getPlot().setName(plot.getName());
        observations.add(observation);
      }
    }

    // The variates field drives the headers, the cells and the editor. observationVariates is a
    // second filtered list that goes only to the sort, which builds its value matrix from it.
    variates = field.getVariatesList(Variate.Type.VARIATE);
    filterVariates(variates);
    List<Variate> factors = field.getVariatesList(Variate.Type.FACTOR);
    filterFactors(factors);
    List<Variate> observationVariates = field.getVariatesList(Variate.Type.VARIATE);
    filterVariates(observationVariates);

    if (sort) {
      sortObservations(factors, observationVariates, observations);
    }

    // A new pager is made on every refresh, so paging restarts at page 1, and pageNum follows
    // through populateTableObs.
    observationPager = new ObservationPager(field, 100, this.starredFilter);
    observationPager.setCurrentPage(1);
    observationPager.setList(observations);
    populateTableObs(observationPager.firstPage());
  }

  /**
   * Shows the menu for the current mode, and each entry closes the dialog before running its
   * action. The plot menu holds field actions, factor and variate choice, filter, sort, update,
   * add plot and settings. The observation menu holds variables, levels, plant creation, sort and
   * settings.
   */
  private void showMenuDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView((mode == ViewMode.PLOT) ? R.layout.dialog_plottable_menu :
            R.layout.dialog_plottable_obs_menu);
    dialog.setCancelable(true);
    dialog.show();

    // The create-plant entry shows only when PlantObservations is "Yes", in any case. The null
    // check lets a menu layout without that container pass.
    View createPlantContainer = dialog.findViewById(R.id.field_menu_create_plant_container);
    if (createPlantContainer != null) {
      createPlantContainer.setVisibility(phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes") ? View.VISIBLE : View.GONE);
    }

    if (mode == ViewMode.PLOT) {
      dialog.findViewById(R.id.field_menu_delete).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          deleteField();
        }
      });

      dialog.findViewById(R.id.field_menu_export).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          exportFieldToFile();
        }
      });

      dialog.findViewById(R.id.field_menu_send).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          sendFieldToWeb();
        }
      });

      dialog.findViewById(R.id.field_menu_factors).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          selectFactors();
        }
      });

      dialog.findViewById(R.id.field_menu_variates).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          selectVariates();
        }
      });

      dialog.findViewById(R.id.field_menu_filter).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          selectFilter();
        }
      });

      dialog.findViewById(R.id.field_menu_sort).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          // "PLOT" is sent from plot mode, whose order sortPlots reads from the selectedFactor,
          // selectedSortIndex and selectedSortTypeIndex preferences.
          selectSort("PLOT");
        }
      });

      dialog.findViewById(R.id.field_menu_update).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          updateField();
        }
      });

      dialog.findViewById(R.id.field_menu_add_plot).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          addPlot();
        }
      });

      dialog.findViewById(R.id.field_menu_settings).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          startActivity(new Intent(view.getContext(), Settings.class));
        }
      });
    } else {
      dialog.findViewById(R.id.field_menu_variables).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          selectVariables();
        }
      });
      dialog.findViewById(R.id.field_menu_level).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          selectLevel();
        }
      });
      dialog.findViewById(R.id.field_menu_create_plant).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          selectCreatePlant();
        }
      });
      dialog.findViewById(R.id.field_menu_sort).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          // "OBS" is sent from observation mode, whose order sortObservations reads from the
          // selectedObsFactor, selectedSortObsIndex and selectedSortObsTypeIndex preferences.
          selectSort("OBS");
        }
      });
      dialog.findViewById(R.id.field_menu_settings).setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          startActivity(new Intent(view.getContext(), Settings.class));
        }
      });
    }
  }

  /**
   * Lets the user pick a plot from the pager's list, creates a numbered plant on it and opens the
   * plant viewer on that plant. The pick is stored in selectedPlot, so pressing OK without any
   * pick shows a toast instead.
   */
  private void showCreatePlantDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_create_plant);
    dialog.setCancelable(true);
    dialog.show();

    final List<Plot> plots = plotPager.getList();

    // Names in plot-list order. plotNames.indexOf maps a chosen name back to its plot and takes
    // the first match when two plots share a name.
    final List<String> plotNames = StreamSupport.stream(plots).map(Plot::getName).collect(Collectors.toList());
    final AutoCompleteTextView plotsAutoCompleteTextView = (AutoCompleteTextView) dialog.findViewById(R.id.tv_plots);
    // Touching the box opens the full list before anything is typed. Returning false lets normal
    // touch handling go on.
    plotsAutoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent motionEvent) {
        plotsAutoCompleteTextView.showDropDown();
        return false;
      }
    });
    plotsAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i is the position among the suggestions left by the typed text, so the plot is found by
        // the suggested name.
        selectedPlot = plots.get(plotNames.indexOf(adapterView.getItemAtPosition(i)));
      }
    });
    if (selectedPlot != null) {
      plotsAutoCompleteTextView.setText(selectedPlot.getName());
      plotsAutoCompleteTextView.setSelection(plotsAutoCompleteTextView.getText().length());
    }
    ArrayAdapter<String> nonsortedAdapter = new ArrayAdapter<String>(PlotsTable.this, android.R.layout.select_dialog_item, plotNames);

    plotsAutoCompleteTextView.setAdapter(nonsortedAdapter);

    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        if (selectedPlot != null) {
          try {
            // Creating the plant and starting the viewer run in one database transaction. An
            // SQLException rolls the transaction back and is only logged, and the dialog stays
            // open.
            TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                Observation newPlant = createPlant(selectedPlot);
                int[] plantIds = selectedPlot.getObservationsIds(Observation.PhysicalLocation.PLANT);
                Intent intent = new Intent(PlotsTable.this, PlantViewer.class);
                intent.putExtra("PLOT_ID", selectedPlot.getId());
                intent.putExtra("PLANT_ID", newPlant.getId());
                intent.putExtra("FIELD_ID", field.getId());
                intent.putExtra("PLOT_IDS", plotIds);
                intent.putExtra("PLANT_IDS", plantIds);
                intent.putExtra("STARRED_FILTER", starredFilter.ordinal());
                intent.putExtra("PLOT_NAMES", field.getPlotNames(starredFilter));
                startActivity(intent);
                dialog.dismiss();
                return null;
              }
            });
          } catch (SQLException e) {
            Log.v(TAG, "  SQLException: " + e);
          }
        } else {
          Toast.makeText(PlotsTable.this, R.string.please_select_plot_first, Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /**
   * Records a backup of the field, then creates a plant numbered after the plot's existing plants,
   * with the last known location when there is one. It saves the plant and marks the field as
   * changed. A plot with 3 plants gets plant "4", and a null plant list gives "1".
   */
  private Observation createPlant(Plot plot) {
    Log.v(TAG, "Call: saveObservationTransaction()");

    BackupHelper.getInstance().saveChange(field);
    Location location = locationUtils.getLastLocation();
    List<Observation> plantObservations = plot.getObservations(Observation.PhysicalLocation.PLANT);
    Observation plant;
    if (location != null) {
      plant = plot.createPlant(String.valueOf(plantObservations != null ? plantObservations.size() + 1 : 1), location.getLongitude(), location.getLatitude());
    } else {
      plant = plot.createPlant(String.valueOf(plantObservations != null ? plantObservations.size() + 1 : 1));
    }
    getHelper().getObservationDao().update(plant);
    // Marking the field as changed makes onResume redraw the current observation page and stops
    // updateField from replacing the field.
    field.isChanged = true;
    return plant;
  }

  private void selectCreatePlant() {
    showCreatePlantDialog();
  }

  private void selectLevel() {
    startActivityForResult(new Intent(this, SelectLevels.class), SELECT_LEVELS_ACTIVITY);
  }

  /**
   * A field with local changes is not fetched again from the web. Otherwise GetFieldFromWeb opens,
   * prefilled with this field's web field id.
   */
  private void updateField() {
    if (field.isChanged) {
      new AlertDialog.Builder(this).setTitle("Sorry...").setMessage("This field cannot be updated.").setCancelable(true).setNegativeButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }).show();
    } else {
      Intent intent = new Intent(this, GetFieldFromWeb.class);
      intent.putExtra("PREFILL_EXTRA", true);
      intent.putExtra("FIELD_ID_EXTRA", field.getFieldId());
      startActivity(intent);
    }
  }

  /**
   * Draws one page of observations: the pager text, the header row, then the body. Nothing is
   * drawn when the field has no plots under the filter.
   */
  private void populateTableObs(List<Observation> observations) {
    hlRow = null;
    if (field == null || field.getPlotsList(starredFilter).size() <= 0) {
      return;
    }

    // pageNum follows the observation pager, so the saved and resumed state match the page on
    // screen.
    pageNum = observationPager.getCurrentPage();
    populatePagerInfoObs();
    plotInfoTable.removeAllViews();
    // Uses the variates list kept by refreshObservations, so the headers and cells match the
    // columns that the editor indexes.
    List<Variate> variates = this.variates;
    populateHeadersObs(variates);
    populateBodyObs(variates, observations);
  }

  /**
   * Draws a page of plots: the pager text, a header with the selected factors, the body rows, and
   * then a scroll of the body to the top. A null plot list or a null field draws nothing.
   */
  private void populateTable(List<Plot> plotList) {
    hlRow = null;
    if (plotList == null || field == null) {
      return;
    }

    plotInfoTable.removeAllViews();
    populatePagerInfo();
    List<Variate> factors = field.getVariatesList(Variate.Type.FACTOR);
    List<Observation> plotObservations = field.getObservationsList(plotList);
    filterFactors(factors);
    populateHeader(factors);
    populateBody(factors, plotList, plotObservations);
    tdsView.scrollTo(0, 0);
  }

  /**
   * Removes, in place, every factor whose id is not in the field's selectedfactors_ list, whatever
   * its type. Without the preference all factors stay. Callers filter a fresh list from the field
   * each time, so the factor columns follow the field's order.
   */
  private void filterFactors(List<Variate> factors) {
    if (phnPrefs.contains(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()))) {
      String selectedFactors = phnPrefs.getPreference(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()));
      ArrayList<String> selectedFactorIds = new ArrayList<String>(Arrays.asList(selectedFactors.split(",")));
      Iterator<Variate> iterator = factors.iterator();
      while (iterator.hasNext()) {
        Variate variate = iterator.next();
        if (!selectedFactorIds.contains(Integer.toString(variate.getId()))) {
          iterator.remove();
        }
      }
    }
  }

  /**
   * Shows "page/pages" and the first-to-last index range of the observation page, as the pager
   * reports them.
   */
  private void populatePagerInfoObs() {
    ((TextView) findViewById(R.id.pagerCounter)).setText(observationPager.currentPageIndex() + "/" + observationPager.pagesCount());
    ((TextView) findViewById(R.id.pagerOffset)).setText(observationPager.currentPageFirstIndex() + "-" + observationPager.currentPageLastIndex());
  }

  /**
   * Same counter and range as in observation mode, taken from the plot pager.
   */
  private void populatePagerInfo() {
    ((TextView) findViewById(R.id.pagerCounter)).setText(plotPager.currentPageIndex() + "/" + plotPager.pagesCount());
    ((TextView) findViewById(R.id.pagerOffset)).setText(plotPager.currentPageFirstIndex() + "-" + plotPager.currentPageLastIndex());
  }

  /**
   * Builds the observation header row to match populateBodyObs: factor names, then a grouping
   * column when a grouping factor is set, then one header with an icon for each VARIATE. With
   * FreezePlotNames on, the first factor's name goes to the frozen label instead, because its
   * cells sit in the frozen column.
   */
  private void populateHeadersObs(List<Variate> variates) {
    TableRow headersTableRow = new TableRow(this);
    TextView tv;

    List<Variate> factors = field.getVariatesList(Variate.Type.FACTOR);
    filterFactors(factors);
    boolean firstFactor = true;
    for (Variate variate : factors) {
      if (firstFactor && shouldFreezeSecondColumn()) {
        // the first factor is shown in the frozen second column
        plotNameTextView.setText(variate.getShortId());
        firstFactor = false;
      } else {
        if (phnPrefs.contains(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()))) {
          String selectedFactors = phnPrefs.getPreference(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()));
          ArrayList<String> selectedFactorIds = new ArrayList<String>(Arrays.asList(selectedFactors.split(",")));
          if (selectedFactorIds.contains(Integer.toString(variate.getId()))) {
            tv = new TextView(this);
            tv.setText(variate.getShortId());
            tv.setTextAppearance(this, R.style.phn_Text_Medium);
            tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
            tv.setBackgroundResource(R.drawable.grid_header);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
            headersTableRow.addView(tv);
          }
        } else {
          tv = new TextView(this);
          tv.setText(variate.getShortId());
          tv.setTextAppearance(this, R.style.phn_Text_Medium);
          tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
          tv.setBackgroundResource(R.drawable.grid_header);
          tv.setGravity(Gravity.CENTER);
          tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
          headersTableRow.addView(tv);
        }
      }
    }
    // populateBodyObs puts the grouping cell after the factors.
    if (getGroupingFactor() != null) {
      tv = new TextView(this);
      tv.setText(R.string.grouping);
      tv.setTextAppearance(this, R.style.phn_Text_Medium);
      tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
      tv.setBackgroundResource(R.drawable.grid_header);
      tv.setGravity(Gravity.CENTER);
      tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
      headersTableRow.addView(tv);
    }
    for (Variate variate : variates) {
      if (!(variate.getType() == Variate.Type.VARIATE)) {
        continue;
      }
      LinearLayout linearLayout = new LinearLayout(this);
      linearLayout.setOrientation(LinearLayout.HORIZONTAL);
      linearLayout.setGravity(Gravity.CENTER_VERTICAL);
      linearLayout.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
      linearLayout.setBackgroundResource(R.drawable.grid_header);

      TextView textView = new TextView(this);
      textView.setText(variate.getShortId());
      textView.setTextAppearance(this, R.style.phn_Text_Medium);
      textView.setTextColor(getResources().getColor(R.color.phn_grid_header_text));

      textView.setGravity(Gravity.CENTER);
      // The text gets the column width less 72 pixels, which leaves room for the 50-pixel icon
      // next to it.
      textView.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH - 72, TableRow.LayoutParams.MATCH_PARENT));

      linearLayout.addView(textView);

      ImageView imageView = new ImageView(this);
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      imageView.setImageDrawable(getResources().getDrawable(R.drawable.observation));

      TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(50, 50);
      layoutParams.setMargins(0, 0, 0, 0);
      imageView.setLayoutParams(layoutParams);

      linearLayout.addView(imageView);

      headersTableRow.addView(linearLayout);

    }
    // The scroll view holds a single header row, so the old row is removed before the new one is
    // added.
    if (headersScrollView.getChildCount() == 0) {
      headersScrollView.addView(headersTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    } else {
      headersScrollView.removeViewAt(0);
      headersScrollView.addView(headersTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Builds the plot-mode header. Four narrow columns labelled I, O and S and * sit over the image,
   * observation and selection counts and the star box that populateBody draws. They are followed
   * by the plot or entry name column and the selected factors.
   */
  private void populateHeader(List<Variate> factors) {
    TextView tv;
    TableRow headersTableRow = new TableRow(this);

    tv = new TextView(this);
    tv.setText("I");
    tv.setTextAppearance(this, R.style.phn_Text_Medium);
    tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
    tv.setBackgroundResource(R.drawable.grid_header);
    tv.setGravity(Gravity.CENTER);
    tv.setLayoutParams(new TableRow.LayoutParams(INFO_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
    headersTableRow.addView(tv);

    tv = new TextView(this);
    tv.setText("O");
    tv.setTextAppearance(this, R.style.phn_Text_Medium);
    tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
    tv.setBackgroundResource(R.drawable.grid_header);
    tv.setGravity(Gravity.CENTER);
    tv.setLayoutParams(new TableRow.LayoutParams(INFO_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
    headersTableRow.addView(tv);

    tv = new TextView(this);
    tv.setText("S");
    tv.setTextAppearance(this, R.style.phn_Text_Medium);
    tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
    tv.setBackgroundResource(R.drawable.grid_header);
    tv.setGravity(Gravity.CENTER);
    tv.setLayoutParams(new TableRow.LayoutParams(INFO_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
    headersTableRow.addView(tv);

    tv = new TextView(this);
    tv.setText("*");
    tv.setTextAppearance(this, R.style.phn_Text_Medium);
    tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
    tv.setBackgroundResource(R.drawable.grid_header);
    tv.setGravity(Gravity.CENTER);
    tv.setLayoutParams(new TableRow.LayoutParams(INFO_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
    headersTableRow.addView(tv);

    tv = new TextView(this);
    tv.setText(getText((field.getPlantsOnly() != null && field.getPlantsOnly().equals("1")) ? R.string.plant : (fieldLevel.equals("plot") ? R.string.plot : R.string.entry)));
    tv.setTextAppearance(this, R.style.phn_Text_Medium);
    tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
    tv.setBackgroundResource(R.drawable.grid_header);
    tv.setGravity(Gravity.CENTER);
    tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
    headersTableRow.addView(tv);

    for (Variate variate : factors) {
      if (phnPrefs.contains(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()))) {
        String selectedFactors = phnPrefs.getPreference(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()));
        ArrayList<String> selectedFactorIds = new ArrayList<String>(Arrays.asList(selectedFactors.split(",")));
        if (selectedFactorIds.contains(Integer.toString(variate.getId()))) {
          tv = new TextView(this);
          tv.setText(variate.getShortId());
          tv.setTextAppearance(this, R.style.phn_Text_Medium);
          tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
          tv.setBackgroundResource(R.drawable.grid_header);
          tv.setGravity(Gravity.CENTER);
          tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
          headersTableRow.addView(tv);
        }
      } else {
        tv = new TextView(this);
        tv.setText(variate.getShortId());
        tv.setTextAppearance(this, R.style.phn_Text_Medium);
        tv.setTextColor(getResources().getColor(R.color.phn_grid_header_text));
        tv.setBackgroundResource(R.drawable.grid_header);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
        headersTableRow.addView(tv);
      }
    }
    if (headersScrollView.getChildCount() == 0) {
      headersScrollView.addView(headersTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    } else {
      headersScrollView.removeViewAt(0);
      headersScrollView.addView(headersTableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Sorts sortedObs in place by the observation-sort preferences, and always sets factorsMatrix
   * from all plot-level observations. An empty selectedObsFactor keeps the current order. The key
   * is a factor value, a variate value or, for "Plot", the plot name. Index 0 means ascending and
   * type 0 means text; other values give descending order or a numeric comparison.
   */
  private void sortObservations(final List<Variate> factors, final List<Variate> variates, final List<Observation> sortedObs) {
    // Rows follow sortedObs as it was before sorting. The comparators reach them through the
    // _observations snapshot, not through the list being reordered.
    final String[][] matrix = VariateData.getMatrix(sortedObs, variates);
    factorsMatrix = VariateData.getMatrix(this.field.getObservationsList(Observation.PhysicalLocation.PLOT), factors);
    if (phnPrefs.getPreference("selectedObsFactor").equals("")) {
      return;
    }
    final String preference = phnPrefs.getPreference("selectedObsFactor");
    final int selectedSortIndex;
    final int selectedSortTypeIndex;
    if (!phnPrefs.getPreference("selectedSortObsIndex").equals("")) {
      selectedSortIndex = Integer.parseInt(phnPrefs.getPreference("selectedSortObsIndex"));
    } else {
      selectedSortIndex = 0;
    }
    if (!phnPrefs.getPreference("selectedSortObsTypeIndex").equals("")) {
      selectedSortTypeIndex = Integer.parseInt(phnPrefs.getPreference("selectedSortObsTypeIndex"));
    } else {
      selectedSortTypeIndex = 0;
    }
    // The name is looked for among factors first, then among variates. If neither has it, the
    // index stays -1 and every comparison returns 0, so the stable sort leaves the order as it
    // was.
    if (!preference.equals("Plot")) {
      int selectedFactorIndex = -1;
      String type = "factor";
      for (Variate variate : factors) {
        if (variate.getName().equals(preference)) {
          selectedFactorIndex = factors.indexOf(variate);
          break;
        }
      }
      // not a factor, so look it up among the variates
      if (selectedFactorIndex == -1) {
        type = "variate";
        for (Variate variate : variates) {
          if (variate.getName().equals(preference)) {
            selectedFactorIndex = variates.indexOf(variate);
            break;
          }
        }
      }
      // Snapshot of the order before sorting. Its positions match the matrix rows while sortedObs
      // is being moved around.
      final List<Observation> _observations = new ArrayList<Observation>(sortedObs);

      final int finalSelectedFactorIndex = selectedFactorIndex;
      final String finalType = type;
      final int finalSelectedSortTypeIndex = selectedSortTypeIndex;
      final int finalSelectedSortIndex = selectedSortIndex;
      Collections.sort(sortedObs, new Comparator<Observation>() {
        public int compare(Observation object1, Observation object2) {
          String factor1;
          String factor2;
          if (_observations.indexOf(object1) == -1 || _observations.indexOf(object2) == -1 || finalSelectedFactorIndex == -1) {
            return 0;
          }

          if (finalType.equals("factor")) {
            // Factor values belong to plots, so each observation's row comes from its plot name
            // through plotToIndex, which plot mode fills.
            int index1 = plotToIndex.get(object1.getPlot().getName());
            int index2 = plotToIndex.get(object2.getPlot().getName());
            factor1 = factorsMatrix[index1][finalSelectedFactorIndex];
            factor2 = factorsMatrix[index2][finalSelectedFactorIndex];
          } else {
            factor1 = matrix[_observations.indexOf(object1)][finalSelectedFactorIndex];
            factor2 = matrix[_observations.indexOf(object2)][finalSelectedFactorIndex];
          }
          factor1 = (factor1 == null) ? "" : factor1;
          factor2 = (factor2 == null) ? "" : factor2;

          // Type 0 compares text, so "10" sorts before "9". Other types parse both values as
          // numbers when each is digits with an optional decimal part, which puts 9 before 10. A
          // value such as "-1" or "n/a" makes that pair compare as text.
          if (finalSelectedSortTypeIndex == 0) {
            if (finalSelectedSortIndex == 0) {
              return factor1.compareTo(factor2);
            } else {
              return factor2.compareTo(factor1);
            }
          } else {
            if (factor1.matches("\\d+(?:\\.\\d+)?") && factor2.matches("\\d+(?:\\.\\d+)?")) {
              Double number1 = Double.parseDouble(factor1);
              Double number2 = Double.parseDouble(factor2);
              if (finalSelectedSortIndex == 0) {
                return number1.compareTo(number2);
              } else {
                return number2.compareTo(number1);
              }
            } else {
              if (finalSelectedSortIndex == 0) {
                return factor1.compareTo(factor2);
              } else {
                return factor2.compareTo(factor1);
              }
            }
          }

        }
      });
    } else {
      final List<Observation> _observations = new ArrayList<Observation>(sortedObs);
      final int finalSelectedSortTypeIndex = selectedSortTypeIndex;
      final int finalSelectedSortIndex = selectedSortIndex;
      Collections.sort(sortedObs, new Comparator<Observation>() {
        public int compare(Observation object1, Observation object2) {
          if (_observations.indexOf(object1) == -1 || _observations.indexOf(object2) == -1) {
            return 0;
          }

          // The plot name is looked up in the field by plot id, and a null name counts as empty
          // text.
          int plotId1 = object1.getPlot().getId();
          int plotId2 = object2.getPlot().getId();

          Plot plot1 = field.getPlotById(plotId1);
          Plot plot2 = field.getPlotById(plotId2);

          String plotName1 = plot1.getName();
          String plotName2 = plot2.getName();

          plotName1 = (plotName1 == null) ? "" : plotName1;
          plotName2 = (plotName2 == null) ? "" : plotName2;

          if (finalSelectedSortTypeIndex == 0) {
            if (finalSelectedSortIndex == 0) {
              return plotName1.compareTo(plotName2);
            } else {
              return plotName2.compareTo(plotName1);
            }
          } else {
            if (plotName1.matches("\\d+(?:\\.\\d+)?") && plotName2.matches("\\d+(?:\\.\\d+)?")) {
              Double number1 = Double.parseDouble(plotName1);
              Double number2 = Double.parseDouble(plotName2);
              if (finalSelectedSortIndex == 0) {
                return number1.compareTo(number2);
              } else {
                return number2.compareTo(number1);
              }
            } else {
              if (finalSelectedSortIndex == 0) {
                return plotName1.compareTo(plotName2);
              } else {
                return plotName2.compareTo(plotName1);
              }
            }
          }
        }
      });
    }
  }

  /**
   * Sorts both plotList and plotObservations in place by the plot-sort preferences, with the same
   * key for both. The matrix rows follow plotObservations before sorting. Each plot is read from
   * the row at its position in plotList before sorting. An empty selectedFactor leaves both lists
   * as they are.
   */
  private void sortPlots(final List<Variate> factors, List<Plot> plotList, List<Observation> plotObservations) {
    final String[][] matrix = VariateData.getMatrix(plotObservations, factors);
    if (phnPrefs.getPreference("selectedFactor").equals("")) {
      return;
    }
    String preference = phnPrefs.getPreference("selectedFactor");
    // When selectedFactor is set, both of these preferences must hold integers, because
    // Integer.parseInt throws on anything else. The value 0 means ascending order and text
    // comparison.
    final int selectedSortIndex = Integer.parseInt(phnPrefs.getPreference("selectedSortIndex"));
    final int selectedSortTypeIndex = Integer.parseInt(phnPrefs.getPreference("selectedSortTypeIndex"));
    if (!preference.equals("Plot")) {
      int selectedFactorIndex = -1;
      for (Variate variate : factors) {
        if (variate.getName().equals(preference)) {
          selectedFactorIndex = factors.indexOf(variate);
          break;
        }
      }
      // Snapshot of the plot order before sorting. A plot's position in it picks its matrix row.
      final List<Plot> _plots = new ArrayList<Plot>(plotList);
      final int finalSelectedFactorIndex = selectedFactorIndex;
      Collections.sort(plotList, new Comparator<Plot>() {
        public int compare(Plot object1, Plot object2) {
          if (_plots.indexOf(object1) == -1 || _plots.indexOf(object2) == -1 || finalSelectedFactorIndex == -1) {
            return 0;
          }
          String factor1 = matrix[_plots.indexOf(object1)][finalSelectedFactorIndex];
          String factor2 = matrix[_plots.indexOf(object2)][finalSelectedFactorIndex];
          factor1 = (factor1 == null) ? "" : factor1;
          factor2 = (factor2 == null) ? "" : factor2;
          if (selectedSortTypeIndex == 0) {
            if (selectedSortIndex == 0) {
              return factor1.compareTo(factor2);
            } else {
              return factor2.compareTo(factor1);
            }
          } else {
            if (factor1.matches("\\d+(?:\\.\\d+)?") && factor2.matches("\\d+(?:\\.\\d+)?")) {
              Double number1 = Double.parseDouble(factor1);
              Double number2 = Double.parseDouble(factor2);
              if (selectedSortIndex == 0) {
                return number1.compareTo(number2);
              } else {
                return number2.compareTo(number1);
              }
            } else {
              if (selectedSortIndex == 0) {
                return factor1.compareTo(factor2);
              } else {
                return factor2.compareTo(factor1);
              }
            }
          }
        }
      });

      final List<Observation> _observations = new ArrayList<Observation>(plotObservations);
      Collections.sort(plotObservations, new Comparator<Observation>() {
        public int compare(Observation object1, Observation object2) {
          if (_observations.indexOf(object1) == -1 || _observations.indexOf(object2) == -1 || finalSelectedFactorIndex == -1) {
            return 0;
          }
          String factor1 = matrix[_observations.indexOf(object1)][finalSelectedFactorIndex];
          String factor2 = matrix[_observations.indexOf(object2)][finalSelectedFactorIndex];
          factor1 = (factor1 == null) ? "" : factor1;
          factor2 = (factor2 == null) ? "" : factor2;
          if (selectedSortTypeIndex == 0) {
            if (selectedSortIndex == 0) {
              return factor1.compareTo(factor2);
            } else {
              return factor2.compareTo(factor1);
            }
          } else {
            if (factor1.matches("\\d+(?:\\.\\d+)?") && factor2.matches("\\d+(?:\\.\\d+)?")) {
              Double number1 = Double.parseDouble(factor1);
              Double number2 = Double.parseDouble(factor2);
              if (selectedSortIndex == 0) {
                return number1.compareTo(number2);
              } else {
                return number2.compareTo(number1);
              }
            } else {
              if (selectedSortIndex == 0) {
                return factor1.compareTo(factor2);
              } else {
                return factor2.compareTo(factor1);
              }
            }

          }
        }
      });
    } else {
      // "Plot" orders plots by their own names, with the same ascending or descending and text or
      // numeric rules.
      Collections.sort(plotList, new Comparator<Plot>() {
        public int compare(Plot object1, Plot object2) {
          String plotName1 = object1.getName();
          String plotName2 = object2.getName();
          if (selectedSortTypeIndex == 0) {
            if (selectedSortIndex == 0) {
              return plotName1.compareTo(plotName2);
            } else {
              return plotName2.compareTo(plotName1);
            }
          } else {
            if (plotName1.matches("\\d+(?:\\.\\d+)?") && plotName2.matches("\\d+(?:\\.\\d+)?")) {
              Double number1 = Double.parseDouble(plotName1);
              Double number2 = Double.parseDouble(plotName2);
              if (selectedSortIndex == 0) {
                return number1.compareTo(number2);
              } else {
                return number2.compareTo(number1);
              }
            } else {
              if (selectedSortIndex == 0) {
                return plotName1.compareTo(plotName2);
              } else {
                return plotName2.compareTo(plotName1);
              }
            }
          }
        }
      });

      // Plot observations are ordered by the name of the plot they belong to, found by plot id, so
      // they follow the plots' order.
      final List<Observation> _observations = new ArrayList<Observation>(plotObservations);
      Collections.sort(plotObservations, new Comparator<Observation>() {
        public int compare(Observation object1, Observation object2) {
          if (_observations.indexOf(object1) == -1 || _observations.indexOf(object2) == -1) {
            return 0;
          }

          int plotId1 = object1.getPlot().getId();
          int plotId2 = object2.getPlot().getId();

          Plot plot1 = field.getPlotById(plotId1);
          Plot plot2 = field.getPlotById(plotId2);

          String plotName1 = plot1.getName();
          String plotName2 = plot2.getName();
          plotName1 = (plotName1 == null) ? "" : plotName1;
          plotName2 = (plotName2 == null) ? "" : plotName2;

          if (selectedSortTypeIndex == 0) {
            if (selectedSortIndex == 0) {
              return plotName1.compareTo(plotName2);
            } else {
              return plotName2.compareTo(plotName1);
            }
          } else {
            if (plotName1.matches("\\d+(?:\\.\\d+)?") && plotName2.matches("\\d+(?:\\.\\d+)?")) {
              Double number1 = Double.parseDouble(plotName1);
              Double number2 = Double.parseDouble(plotName2);
              if (selectedSortIndex == 0) {
                return number1.compareTo(number2);
              } else {
                return number2.compareTo(number1);
              }
            } else {
              if (selectedSortIndex == 0) {
                return plotName1.compareTo(plotName2);
              } else {
                return plotName2.compareTo(plotName1);
              }
            }
          }
        }
      });
    }
  }

  /**
   * FreezePlotNames set to "Yes", in any case, keeps the first factor in a second frozen column in
   * observation mode.
   */
  private boolean shouldFreezeSecondColumn() {
    return phnPrefs.getPreference("FreezePlotNames").equalsIgnoreCase("Yes");
  }

  /**
   * Ids in list order, passed to viewers so they can step through the same plot list.
   */
  private int[] getPlotIdsFromPlots(List<Plot> plotList) {
    int[] plotIds = new int[plotList.size()];
    int i = 0;
    for (Plot plot : plotList) {
      plotIds[i] = plot.getId();
      i++;
    }
    return plotIds;
  }

  /**
   * Names in the same order as getPlotIdsFromPlots, so the two arrays pair up by index.
   */
  private String[] getPlotNamesFromPlots(List<Plot> plotList) {
    String[] plotNames = new String[plotList.size()];
    int i = 0;
    for (Plot sourcePlot : plotList) {
      plotNames[i] = sourcePlot.getName();
      i++;
    }
    return plotNames;
  }

  /**
   * Reads the grouping variate by the id stored under groupingfactor_ plus the field id, with a
   * DAO query on every call. Returns null when nothing is stored. A stored value that is not an
   * integer makes Integer.valueOf throw.
   */
  private Variate getGroupingFactor() {
    String groupingFactorKey = SETTINGS_GROUPING_FACTOR + "_" + Integer.toString(field.getId());
    if (phnPrefs.contains(groupingFactorKey)) {
      return getHelper().getVariateDao().queryForId(Integer.valueOf(phnPrefs.getPreference(groupingFactorKey)));
    }
    return null;
  }

  /**
   * Draws one page of observation rows. Each row holds the location label, the plot's factor
   * values, the grouping description when a grouping factor is set, then one cell per VARIATE.
   * Cell 0 goes to the frozen first column, and cell 1 goes to the frozen second column when
   * FreezePlotNames is on. The rest go to the row, and the variate cells open an editor on click.
   */
  private void populateBodyObs(final List<Variate> variates, List<Observation> observations) {
    plotIdsLinearLayout.removeAllViews();
    plotNamesLinearLayout.removeAllViews();
    hlRow = null;
    final Variate groupingFactor = getGroupingFactor();
    // Variate cells in row order. With V variates, the cell for row r and variate v is at r*V+v,
    // which the OK handler and auto-advance depend on.
    final List<TextView> mViews = new ArrayList<TextView>();

    // Variate values for this page only. The row for an observation is chosen by findInList.
    final String[][] matrix = VariateData.getMatrix(observations, variates);
    final List<Variate> factors = field.getVariatesList(Variate.Type.FACTOR);
    filterFactors(factors);
    // Factor rows for every plot-level observation of the field, reached through plotToIndex.
    factorsMatrix = VariateData.getMatrix(field.getObservationsList(Observation.PhysicalLocation.PLOT), factors);
    final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
    TextView tv;

    int rowNum = 0;
    for (int i = 0; i < observations.size(); i++) {
      Observation observation = observations.get(i);
      int backgroundResourceId;
      // Rows alternate backgrounds. The chosen resource is also stored in tag_key_3 so that a
      // clicked cell can get it back.
      if (rowNum % 2 == 0) {
        backgroundResourceId = R.drawable.grid_even;
      } else {
        backgroundResourceId = R.drawable.grid_odd;
      }

      int j = observation.findInList(observations);
      List<String> values = new ArrayList<String>();
      String virtualLocation;
      // With plant observations on, a plant-level row reads like "P1-(PL)3-(O)2" for plot P1,
      // plant 3 and suffix 2, with S in place of O for selections. A missing suffix leaves the end
      // empty. Other rows read like "P1-2".
      if ((observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_OBSERVATION || observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION) && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes")) {
        String observationType = observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_OBSERVATION ? "O" : "S";
        virtualLocation = String.format("%s-(PL)%s-(%s)%s", observation.getPlot().getName(), observation.getPlant(), observationType, (observation.getSuffix() != null) ? observation.getSuffix() : "");
      } else {
        virtualLocation = String.format("%s-%s", observation.getPlot().getName(), observation.getSuffix());
      }
      values.add(virtualLocation);
      for (int k = 0; k < factors.size(); k++) {
        // The result of plotToIndex.get is unboxed, so every observation's plot name must be in
        // the map that populateBody built.
        int plotPosition = plotToIndex.get(observation.getPlot().getName());
        String value = factorsMatrix[plotPosition][k];
        value = (value == null) ? "" : value;
        values.add(value);
      }
      // The grouping value is shown as its scale description, or as an empty cell when the
      // observation has no value.
      if (groupingFactor != null) {
        String groupingValue = VariateData.getValue(observation, groupingFactor);
        if (groupingValue != null) {
          values.add(groupingFactor.getScaleDis(groupingValue).getDesc());
        } else {
          values.add("");
        }
      }

      // k counts every variate, so matrix columns line up with the variates list even though only
      // VARIATE entries become cells.
      int k = 0;
      for (Variate variate : variates) {
        if (variate.getType() == Variate.Type.VARIATE) {
          values.add((matrix[j][k] == null) ? "" : matrix[j][k]);
        }
        k++;
      }
      final TableRow row = new TableRow(this);
      // The row id is the observation id, which the row's long-click sends as OBSERVATION_ID.
      row.setId(observation.getId());
      row.setTag(observation);
      row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
      row.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // PLANT rows open the plant viewer when plant observations are on. Every other row opens
          // the observation editor under the request code OBSERVATION_EDITOR_ACTIVITY.
          final Observation observation = (Observation) row.getTag();
          if (observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes")) {
            int[] plantIds = observation.getPlot().getObservationsIds(Observation.PhysicalLocation.PLANT);
            Intent intent = new Intent(PlotsTable.this, PlantViewer.class);
            intent.putExtra("PLOT_ID", observation.getPlot().getId());
            intent.putExtra("PLANT_ID", observation.getId());
            intent.putExtra("FIELD_ID", field.getId());
            intent.putExtra("PLOT_IDS", plotIds);
            intent.putExtra("PLANT_IDS", plantIds);
            intent.putExtra("STARRED_FILTER", starredFilter.ordinal());
            intent.putExtra("PLOT_NAMES", field.getPlotNames(starredFilter));
            startActivity(intent);
          } else {
            Intent intent = new Intent(v.getContext(), ObservationEditor.class);
            intent.putExtra("PLOT_ID", observation.getPlot().getId());
            intent.putExtra("PLOT_IDS", plotIds);
            intent.putExtra("PLOT_NAMES", field.getPlotNames(starredFilter));
            intent.putExtra("OBSERVATION_ID", v.getId());
            intent.putExtra("IS_EDIT", true);
            if ((observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_OBSERVATION || observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION) && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes")) {
              intent.putExtra("PLANT_IDS", observation.getPlot().getObservationsIds(Observation.PhysicalLocation.PLANT));
              intent.putExtra("PLANT_ID", observation.getPlantId());
              intent.putExtra("IS_SELECTION", observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION);
            }
            startActivityForResult(intent, PlotViewer.OBSERVATION_EDITOR_ACTIVITY);
          }
          return false;
        }
      });

      for (int columnIndex = 0; columnIndex < values.size(); columnIndex++) {
        String value = values.get(columnIndex);
        tv = new TextView(this);
        tv.setText(value);
        tv.setTextAppearance(this, R.style.phn_Text_Medium);
        tv.setTextColor(getResources().getColor(R.color.phn_table_color));
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(backgroundResourceId);
        tv.setPadding(5, 5, 5, 5);
        tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
        tv.setTag(R.string.tag_key_0, observation);
        // This is the variate index of a cell. With 2 factors, column 3 gives 0 (column 4 with a
        // grouping cell). Together with the row index, it is what the click handler uses to find
        // the variate and the cell.
        tv.setTag(R.string.tag_key_1, Integer.valueOf(columnIndex - (factors.size() + (groupingFactor != null ? 2 : 1))));
        tv.setTag(R.string.tag_key_2, Integer.valueOf(i));
        tv.setTag(R.string.tag_key_3, backgroundResourceId);

        // measure(0, 0) gives the cell's natural height, which sizes its copy in the frozen
        // column.
        tv.measure(0, 0);

        // The first cell's colour shows the level. Plant and observation rows get their own
        // colours. Plant observation and plant selection rows get theirs only with plant
        // observations on. Every other row gets the selection colour.
        if (columnIndex == 0) {
          tv.setBackgroundColor(
            observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT ? getResources().getColor(R.color.plot_row_plant) :
              observation.getPhysicalLocation() == Observation.PhysicalLocation.OBSERVATION ? getResources().getColor(R.color.plot_row_obs) :
                observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_OBSERVATION && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes") ? getResources().getColor(R.color.plot_row_plant_obs) :
                  observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes") ? getResources().getColor(R.color.plot_row_plant_selection) : getResources().getColor(R.color.plot_row_selection)
          );
          plotIdsLinearLayout.addView(tv, new TableRow.LayoutParams(VAR_COL_WIDTH, tv.getMeasuredHeight()));
        } else if (columnIndex == 1 && shouldFreezeSecondColumn()) {
          plotNamesLinearLayout.addView(tv, new TableRow.LayoutParams(VAR_COL_WIDTH, tv.getMeasuredHeight()));
        } else if (columnIndex == values.size() - 1) {
          // match the frozen cells to the height of the finished row
          row.addView(tv);
          row.measure(0, 0);
          // The last child of each frozen layout is this row's cell, because cells are added one
          // row at a time.
          plotIdsLinearLayout.getChildAt(plotIdsLinearLayout.getChildCount() - 1).setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, row.getMeasuredHeight()));
          if (shouldFreezeSecondColumn()) {
            plotNamesLinearLayout.getChildAt(plotNamesLinearLayout.getChildCount() - 1).setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, row.getMeasuredHeight()));
          }
        } else {
          row.addView(tv);
        }

        // Variate columns start after the location cell, the factors and any grouping cell. With 2
        // factors and a grouping factor, they start at column 4.
        if (columnIndex > factors.size() + (groupingFactor != null ? 1 : 0)) {
          mViews.add(tv);
          tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              Observation observation = (Observation) v.getTag(R.string.tag_key_0);
              if (observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes")) {
                int[] plantIds = observation.getPlot().getObservationsIds(Observation.PhysicalLocation.PLANT);
                Intent intent = new Intent(PlotsTable.this, PlantViewer.class);
                intent.putExtra("PLOT_ID", observation.getPlot().getId());
                intent.putExtra("PLANT_ID", observation.getId());
                intent.putExtra("FIELD_ID", field.getId());
                intent.putExtra("PLOT_IDS", plotIds);
                intent.putExtra("PLANT_IDS", plantIds);
                intent.putExtra("STARRED_FILTER", starredFilter.ordinal());
                intent.putExtra("PLOT_NAMES", field.getPlotNames(starredFilter));
                startActivity(intent);
              } else {
                Intent intent = new Intent(v.getContext(), ObservationEditor.class);
                intent.putExtra("PLOT_ID", observation.getPlot().getId());
                intent.putExtra("PLOT_IDS", plotIds);
                intent.putExtra("PLOT_NAMES", field.getPlotNames(starredFilter));
                intent.putExtra("OBSERVATION_ID", observation.getId());
                intent.putExtra("IS_EDIT", true);
                if ((observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_OBSERVATION || observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION) && phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes")) {
                  intent.putExtra("PLANT_IDS", observation.getPlot().getObservationsIds(Observation.PhysicalLocation.PLANT));
                  intent.putExtra("PLANT_ID", observation.getPlantId());
                  intent.putExtra("IS_SELECTION", observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION);
                }
                startActivityForResult(intent, PlotViewer.OBSERVATION_EDITOR_ACTIVITY);
              }
              return false;
            }
          });
          tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              currentObservation = (Observation) v.getTag(R.string.tag_key_0);
              // With plant observations on, a click on a plant row's cell does nothing. Plants
              // open through long-click instead.
              if (phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes") && currentObservation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT) {
                return;
              }
              if (currentObservationView != null) {
                currentObservationView.setBackgroundResource(currentObservationColor);
              }
              currentObservationView = v;
              currentObservationColor = (Integer) v.getTag(R.string.tag_key_3);
              v.setBackgroundColor(getResources().getColor(R.color.phn_highlight_row));
              // Both indexes come from the tags of the clicked cell, so one handler serves every
              // cell.
              clickedVariateIndex = (Integer) v.getTag(R.string.tag_key_1);
              clickedObsIndex = (Integer) v.getTag(R.string.tag_key_2);
              final Variate variate = variates.get(clickedVariateIndex);
              VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);
              // observation here is the loop's row observation, the same one stored in the cell's
              // tag_key_0.
              View editorView = variateDataEditor.getView(PlotsTable.this, variate.getId(), observation);
              editorView.setMinimumWidth(100);
              editorView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
              // An editor view may still be attached to an earlier dialog. It is detached first
              // because a view can have only one parent.
              if (editorView.getParent() != null) {
                ((ViewGroup) editorView.getParent()).removeView(editorView);
              }

              LinearLayout detailsLinearLayout = (LinearLayout) LayoutInflater.from(PlotsTable.this).inflate(R.layout.dialog_variate_edit, null);
              detailsLinearLayout.addView(editorView, new LinearLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

              TextView tv = (TextView) detailsLinearLayout.findViewById(R.id.tv_info);
              String location = String.format("%s-%s", observation.getPlot().getName(), currentObservation.getSuffix());
              // The header reads like "Plot: P1-2 Trait: Height". Levels other than plot show
              // Entry.
              tv.setText(String.format("%s: %s Trait: %s", field.getLevel().equals("plot") ? "Plot" : "Entry", location, variate.getName()));

              selectedPlot = observation.getPlot();

              AlertDialog.Builder alert = new AlertDialog.Builder(PlotsTable.this);
              alert.setView(detailsLinearLayout);

              alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  final Variate variate = variates.get(clickedVariateIndex);
                  final VariateDataEditor variateDataEditor = VariateDataEditorFactory.getEditor(variate);

                  // An invalid value marks the cell red and leaves the stored value as it was.
                  if (!variateDataEditor.isValid()) {
                    v.setBackgroundColor(getResources().getColor(R.color.phn_highlight_error_row));
                    return;
                  }
                  // The variate's current value is cleared before the editor writes the new value
                  // into the observation.
                  currentObservation.clearVariate(variate);
                  variateDataEditor.createValue(currentObservation);
                  try {
                    // The database update and the change to the cell's text run in one
                    // transaction. An SQLException is logged, and the cell keeps its old text.
                    TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
                      @Override
                      public Void call() throws Exception {
                        getHelper().getObservationDao().update(currentObservation);
                        // With 4 variates, row 2 and variate 1 give cell 9.
                        int position = clickedObsIndex * variates.size() + clickedVariateIndex;
                        TextView editedCell = mViews.get(position);
                        // The cell shows what was entered: the scale value for a single choice,
                        // the chosen values joined by ";" (such as "a;c") for several, or the
                        // typed text.
                        if (variateDataEditor instanceof VariateDataEditorDis) {
                          long id = ((VariateDataEditorDis) variateDataEditor).spinner.getSelectedItemId();
                          editedCell.setText(((VariateDataEditorDis) variateDataEditor).scaleDisList.get((int) id).getValue());
                        } else if (variateDataEditor instanceof VariateDataEditorMulti) {
                          boolean[] selected = ((VariateDataEditorMulti) variateDataEditor).spinner.getSelected();
                          String completeSelected = "";
                          for (int i = 0; i < selected.length; i++) {
                            boolean isSelected = selected[i];
                            if (isSelected) {
                              if (completeSelected.equals("")) {
                                completeSelected = ((VariateDataEditorMulti) variateDataEditor).scaleDisList.get(i).getValue();
                              } else
                                completeSelected = String.format("%s;%s", completeSelected, ((VariateDataEditorMulti) variateDataEditor).scaleDisList.get(i).getValue());
                            }
                          }
                          editedCell.setText(completeSelected);
                        } else if (variateDataEditor instanceof VariateDataEditorSimple) {
                          editedCell.setText(((VariateDataEditorSimple) variateDataEditor).editor.getText().toString());
                        }

                        field.isChanged = true;
                        BackupHelper.getInstance().saveChange(field);
                        return null;
                      }
                    });
                  } catch (SQLException e) {
                    Log.v(TAG, "  SQLException: " + e);
                  } finally {
                    // Placed in finally, auto-advance runs whether or not the transaction
                    // succeeded. With 4 variates, the last cell of row 2 is cell 11, so it opens
                    // cell 12, the first variate of row 3. It stops after the last cell of the
                    // page.
                    if (phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes")) {
                      int newPosition = clickedObsIndex * variates.size() + clickedVariateIndex + 1;
                      if (newPosition < mViews.size()) {
                        mViews.get(newPosition).performClick();
                      }
                    }
                  }
                }
              });

              alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // Canceled.
                  dialog.dismiss();
                }
              });

              // Back and outside touches do not close the dialog, so it closes only through OK or
              // Cancel.
              alert.setCancelable(false);
              final AlertDialog dialog = alert.create();
              dialog.show();
              // Editors that are not SIMPLE press OK as soon as their value changes, so a choice
              // saves at once. Typed values wait for OK.
              variateDataEditor.setChangeListener(new VariateDataEditor.ChangeListener() {
                @Override
                public void onChanged(VariateDataEditor dataEditor) {
                  if (dataEditor.getType() != VariateDataEditor.VariateDataType.SIMPLE) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                  }
                }

                @Override
                public void onDone(VariateDataEditor dataEditor) {
                }

                @Override
                public void onFocus(VariateDataEditor dataEditor) {
                }

                @Override
                public void onBeforeChange(VariateDataEditor dataEditor) {
                }

                @Override
                public void onEdited(VariateDataEditor dataEditor) {
                }
              });

              // Date editors open their picker at once. The receiver presses OK on the completion
              // broadcast and is unregistered when the dialog closes, by OK or Cancel.
              if (variate.getDataType() == Variate.DataType.DATE) {
                editorView.performClick();
                final BroadcastReceiver dateReceiver = new BroadcastReceiver() {
                  @Override
                  public void onReceive(Context context, Intent intent) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                  }
                };
                registerReceiver(dateReceiver, new IntentFilter("VARIATE_DATE_COMPLETED"));
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  public void onDismiss(DialogInterface d) {
                    unregisterReceiver(dateReceiver);
                  }
                });
              }
            }
          });
        }
      }

      plotInfoTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

      rowNum++;
    }
  }

  /**
   * Draws the plot rows of a page, pairing plot i with row i of currentSortedObservations. Each
   * row has image, observation and selection counts, a star box that saves at once, the plot name
   * and one cell per factor. It also rebuilds plotToIndex and sets factorsMatrix to this page's
   * factor values.
   */
  private void populateBody(List<Variate> variates, final List<Plot> plotList, List<Observation> plotObservations) {
    List<Observation> observations = currentSortedObservations;
    TableRow row;
    TextView tv;
    // variates is the filtered factor list that populateTable passes in, so the matrix columns are
    // factors.
    String[][] matrix = this.factorsMatrix = VariateData.getMatrix(observations, variates);

    // The map covers all plots of the field, whatever the filter, as the factor table's rows do.
    List<Plot> plots = this.field.getPlotsList();
    for (int z = 0; z < plots.size(); z++) {
      Plot plot = plots.get(z);
      plotToIndex.put(plot.getName(), z);
    }

    int rowNum = 0;
    for (int i = 0; i < plotList.size(); i++) {
      // Stops when the observation window is shorter than the plot page, because each row needs
      // its own matrix row.
      if (i >= observations.size()) {
        break;
      }
      Plot plot = plotList.get(i);
      row = new TableRow(this);

      int backgroundResourceId;
      if (rowNum % 2 == 0) {
        backgroundResourceId = R.drawable.grid_even;
      } else {
        backgroundResourceId = R.drawable.grid_odd;
      }

      // The row id is its index on the page. It picks the plot on long-click and the even or odd
      // background when the highlight is removed.
      row.setId(rowNum);
      row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
      // A click highlights this row, and the previous highlighted row gets its background back by
      // id parity. The star box at child 3 is also cast to TextView, which works because CheckBox
      // is a TextView.
      row.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          TableRow tr = (TableRow) v;
          int count = tr.getChildCount();
          for (int cellId = 0; cellId < count; cellId++) {
            if (hlRow != null) {
              TextView hlTv = (TextView) hlRow.getChildAt(cellId);
              if (hlRow.getId() % 2 == 0) {
                hlTv.setBackgroundResource(R.drawable.grid_even);
              } else {
                hlTv.setBackgroundResource(R.drawable.grid_odd);
              }
            }
            TextView resultView = (TextView) tr.getChildAt(cellId);
            resultView.setBackgroundResource(R.drawable.grid_selected);
          }
          hlRow = tr;
        }
      });
      // A long-click highlights the row in another style and opens the plot viewer with the whole
      // sorted plot list, so the viewer can step past this page. Returning true stops a click from
      // firing as well.
      row.setOnLongClickListener(new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
          Plot plot = plotList.get(view.getId());
          TableRow tr = (TableRow) view;
          int count = tr.getChildCount();
          for (int cellId = 0; cellId < count; cellId++) {
            if (hlRow != null) {
              TextView hlTv = (TextView) hlRow.getChildAt(cellId);
              if (hlRow.getId() % 2 == 0) {
                hlTv.setBackgroundResource(R.drawable.grid_even);
              } else {
                hlTv.setBackgroundResource(R.drawable.grid_odd);
              }
            }
            TextView resultView = (TextView) tr.getChildAt(cellId);
            resultView.setBackgroundResource(R.drawable.grid_selected_long);
          }
          int[] plotIds = getPlotIdsFromPlots(plotPager.getList());
          String[] plotNames = getPlotNamesFromPlots(plotPager.getList());

          Intent intent = new Intent(view.getContext(), PlotViewer.class);
          intent.putExtra("PLOT_ID", plot.getId());
          intent.putExtra("PLOT_IDS", plotIds);
          intent.putExtra("PLOT_NAMES", plotNames);
          intent.putExtra("STARRED_FILTER", starredFilter.ordinal());
          startActivity(intent);

          return true;
        }
      });

      tv = new TextView(this);
      tv.setText(String.valueOf(plot.getImagesCount()));
      tv.setTextAppearance(this, R.style.phn_Text_Medium);
      tv.setTextColor(getResources().getColor(R.color.phn_grid_text));
      tv.setPadding(1, 8, 1, 8);
      tv.setBackgroundResource(backgroundResourceId);
      tv.setGravity(Gravity.CENTER);
      tv.setLayoutParams(new TableRow.LayoutParams(INFO_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
      row.addView(tv);

      tv = new TextView(this);
      tv.setText(String.valueOf(plot.getObservationsCount()));
      tv.setTextAppearance(this, R.style.phn_Text_Medium);
      tv.setTextColor(getResources().getColor(R.color.phn_grid_text));
      tv.setPadding(1, 8, 1, 8);
      tv.setBackgroundResource(backgroundResourceId);
      tv.setGravity(Gravity.CENTER);
      tv.setLayoutParams(new TableRow.LayoutParams(INFO_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
      row.addView(tv);

      tv = new TextView(this);
      tv.setText(String.valueOf(plot.getSelectionsCount()));
      tv.setTextAppearance(this, R.style.phn_Text_Medium);
      tv.setTextColor(getResources().getColor(R.color.phn_grid_text));
      tv.setPadding(1, 8, 1, 8);
      tv.setBackgroundResource(backgroundResourceId);
      tv.setGravity(Gravity.CENTER);
      tv.setLayoutParams(new TableRow.LayoutParams(INFO_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
      row.addView(tv);

      CheckBox checkBox = new CheckBox(PlotsTable.this);
      // The checked state is set before the listener is attached, so drawing the row does not
      // write to the database.
      checkBox.setChecked(plot.isStarred());
      checkBox.setId(rowNum);
      checkBox.setButtonDrawable(R.drawable.star_checkbox_selector);

      checkBox.setPadding(1, 8, 1, 8);
      checkBox.setBackgroundResource(backgroundResourceId);
      checkBox.setGravity(Gravity.CENTER);
      checkBox.setLayoutParams(new TableRow.LayoutParams(INFO_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));

      // Toggling the star saves the plot at once through the plot DAO. The check box id is the row
      // index into plotList.
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          RuntimeExceptionDao<Plot, Integer> plotDao = getHelper().getPlotDao();
          Plot plot = plotList.get(buttonView.getId());
          plot.setStarred(isChecked);
          plotDao.update(plot);
        }
      });
      row.addView(checkBox);

      tv = new TextView(this);
      tv.setText(plot.getName());
      tv.setTextAppearance(this, R.style.phn_Text_Medium);
      tv.setTextColor(getResources().getColor(R.color.phn_grid_text));
      tv.setPadding(1, 8, 1, 8);
      tv.setBackgroundResource(backgroundResourceId);
      tv.setGravity(Gravity.CENTER);
      tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
      row.addView(tv);

      for (int j = 0; j < variates.size(); j++) {
        Variate variate = variates.get(j);
        VariateDataViewerFactory.getViewer(variate);
        // Row i is the observation paired with plot i on this page, and column j is factor j.
        String value = matrix[i][j];
        value = (value == null) ? "" : value;
        tv = new TextView(this);
        tv.setText(value);
        tv.setTextAppearance(this, R.style.phn_Text_Medium);
        tv.setTextColor(getResources().getColor(R.color.phn_grid_text));
        tv.setPadding(1, 8, 1, 8);
        tv.setBackgroundResource(backgroundResourceId);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new TableRow.LayoutParams(VAR_COL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
        row.addView(tv);
      }
      plotInfoTable.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
      rowNum++;
    }
  }

  /**
   * Looks up a plant by name and opens it for editing in the observation editor. Plant observation
   * and plant selection records also send their plot's plant ids, the plant id and whether the
   * record is a selection. A miss, or a null field, shows "Plant not found" and returns false.
   */
  private boolean searchPlant(String value) {
    boolean found = false;
    if (field != null) {
      Observation plant = field.getPlantByName(value);
      if (plant != null) {
        found = true;
        Intent intent = new Intent(this, ObservationEditor.class);
        intent.putExtra("PLOT_ID", plant.getPlot().getId());
        intent.putExtra("PLOT_IDS", plotIds);
        intent.putExtra("PLOT_NAMES", field.getPlotNames(starredFilter));
        intent.putExtra("OBSERVATION_ID", plant.getId());
        intent.putExtra("IS_EDIT", true);
        if (plant.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_OBSERVATION || plant.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION) {
          intent.putExtra("PLANT_IDS", plant.getPlot().getObservationsIds(Observation.PhysicalLocation.PLANT));
          intent.putExtra("PLANT_ID", plant.getPlantId());
          intent.putExtra("IS_SELECTION", plant.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION);
        }
        startActivity(intent);
      }
    }

    if (!found) {
      Toast.makeText(getApplicationContext(), "Plant not found", Toast.LENGTH_LONG).show();
    }
    return found;
  }

  /**
   * Looks up a plot by name and opens the plot viewer with ids and names from the pager's sorted
   * list. A miss shows "Plot not found" and returns false.
   */
  private boolean searchPlot(String value) {
    boolean found = false;
    if (field != null) {
      Plot plot = field.getPlotByName(value);
      if (plot != null) {
        found = true;
        int[] plotIds = getPlotIdsFromPlots(plotPager.getList());
        String[] plotNames = getPlotNamesFromPlots(plotPager.getList());

        Intent intent = new Intent(this, PlotViewer.class);
        intent.putExtra("PLOT_ID", plot.getId());
        intent.putExtra("PLOT_IDS", plotIds);
        intent.putExtra("PLOT_NAMES", plotNames);
        intent.putExtra("STARRED_FILTER", starredFilter.ordinal());
        startActivity(intent);
      }
    }

    if (!found) {
      Toast.makeText(getApplicationContext(), "Plot not found", Toast.LENGTH_LONG).show();
    }
    return found;
  }

  /**
   * Asks for typed confirmation in a dialog. When it is given, the field is deleted and the
   * activity finishes. Otherwise an error message appears and the dialog stays open.
   */
  private void deleteField() {
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.delete_field_dialog, (ViewGroup) findViewById(R.id.field_layout_root));

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(layout);
    final AlertDialog alertDialog = builder.create();
    final EditText confirmText = (EditText) layout.findViewById(R.id.sdConfirmText);
    final TextView messageText = (TextView) layout.findViewById(R.id.sdMessageText);
    messageText.setText("");

    Button button = (Button) layout.findViewById(R.id.sdButtonDelete);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Deleting needs the word DELETE typed in any case. The field on screen is deleted.
        if (confirmText.getText().toString().compareToIgnoreCase("DELETE") == 0) {
          field.delete();
          alertDialog.cancel();
          finish();
        } else {
          messageText.setText(R.string.field_error_delete_message);
        }
      }
    });

    button = (Button) layout.findViewById(R.id.sdButtonCancel);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        alertDialog.cancel();
      }
    });

    alertDialog.show();
  }

  /**
   * Opens the save-to-file screen when registration allows export. Otherwise it shows the shared
   * alert with the demo message.
   */
  private void exportFieldToFile() {
    if (canExport) {
      Intent intent = new Intent(this, SaveFieldToFile.class);
      startActivity(intent);
    } else {
      alertDialog.setTitle(getText(R.string.export));
      alertDialog.setMessage(getText(R.string.not_available_in_demo));
      alertDialog.show();
    }
  }

  /**
   * Sending needs both the web-connection option and export. Without the web option the
   * stand-alone message appears; without export the demo message appears.
   */
  private void sendFieldToWeb() {
    if (webConnection) {
      if (canExport) {
        Intent intent = new Intent(this, UnityFieldUploader.class);
        startActivity(intent);
      } else {
        alertDialog.setTitle(getText(R.string.send));
        alertDialog.setMessage(getText(R.string.not_available_in_demo));
        alertDialog.show();
      }
    } else {
      alertDialog.setTitle(getText(R.string.send));
      alertDialog.setMessage(getText(R.string.not_available_in_stand_alone));
      alertDialog.show();
    }
  }

  /**
   * Tells the sort screen which list it is for. SELECT_SORT_ACTIVITY has no case in
   * onActivityResult, so the new order shows when onResume redraws.
   */
  private void selectSort(String type) {
    Intent intent = new Intent(this, SelectSort.class);
    intent.putExtra("sortType", type);
    startActivityForResult(intent, SELECT_SORT_ACTIVITY);
  }

  private void selectFactors() {
    startActivityForResult(new Intent(this, SelectFactors.class), SELECT_FACTORS_ACTIVITY);
  }

  private void selectVariates() {
    startActivityForResult(new Intent(this, SelectVariates.class), SELECT_VARIATES_ACTIVITY);
  }

  private void selectVariables() {
    startActivityForResult(new Intent(this, SelectVariables.class), SELECT_VARIABLES_ACTIVITY);
  }

  /**
   * The current filter is sent so the screen can show it, and the result carries the new filter
   * back.
   */
  private void selectFilter() {
    Intent intent = new Intent(this, SelectFilter.class);
    intent.putExtra("STARRED_FILTER", starredFilter.ordinal());
    startActivityForResult(intent, SELECT_FILTER_ACTIVITY);
  }

  private void addPlot() {
    startActivityForResult(new Intent(this, AddPlot.class), ADD_PLOT_ACTIVITY);
  }

  /**
   * Handles scan results first, then results by request code. Android calls it before onResume, so
   * plot-mode changes not redrawn here, such as a new factor choice, show when onResume sorts
   * again and redraws.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Log.v(TAG, "Call: onActivityResult()");
    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    // parseActivityResult returns null for request codes other than its own, so only scans get
    // here. Null contents mean the scan was cancelled.
    if (scanResult != null) {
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
    switch (requestCode) {
      case ADD_PLOT_ACTIVITY:
        if (resultCode == RESULT_OK) {
          plotInfoTable.removeAllViews();
          // The new filter comes back in STARRED_FILTER, and a missing extra gives the first
          // filter value.
          starredFilter = Plot.StarredFilter.values()[intent.getIntExtra("STARRED_FILTER", 0)];
          List<Plot> plotsList = plotPager.firstPage();
          plotIds = field.getPlotIds(starredFilter);
          populateTable(plotsList);
        }
        break;
      case SELECT_FILTER_ACTIVITY:
        Log.v(TAG, "  requestCode = SELECT_FILTER_ACTIVITY");
        if (resultCode == RESULT_OK) {
          Log.v(TAG, "  resultCode = RESULT_OK");
          plotInfoTable.removeAllViews();
          starredFilter = Plot.StarredFilter.values()[intent.getIntExtra("STARRED_FILTER", 0)];
          // The pager gets the plots under the new filter before moving back to page 1, and
          // plotIds is rebuilt to match.
          plotPager.setList(field.getPlotsList(starredFilter));
          List<Plot> plotsList = plotPager.firstPage();
          plotIds = field.getPlotIds(starredFilter);
          populateTable(plotsList);
          PhnTitleBar.setLeftTitle(PlotsTable.this, getText(R.string.field).toString() + ": " + field.getName() + " (" + field.getLabel() + ")[" + ((field.getPlantsOnly().equals("1")) ? getText(R.string.plants_number) : getText(R.string.plots_number).toString()) + ": " + plotPager.count() + "]");
        } else if (resultCode == RESULT_CANCELED) {
          Log.v(TAG, "  resultCode = RESULT_CANCELED");
        } else {
          Log.v(TAG, "  resultCode = [" + resultCode + "]");
        }
        break;
      case BARCODE_READER_ACTIVITY:
        Log.v(TAG, "  requestCode = BARCODE_READER_ACTIVITY");
        if (resultCode == RESULT_OK) {
          Log.v(TAG, "  resultCode = RESULT_OK");
          if (!phnPrefs.getPreference("SearchFor").equals("Plant")) {
            // The barcode text arrives in the SCAN_RESULT extra and is searched the same way as a
            // scan started from the button.
            searchPlot(intent.getStringExtra("SCAN_RESULT").toString());
          } else {
            searchPlant(intent.getStringExtra("SCAN_RESULT").toString());
          }
        } else if (resultCode == RESULT_CANCELED) {
          Log.v(TAG, "  resultCode = RESULT_CANCELED");
        } else {
          Log.v(TAG, "  resultCode = [" + resultCode + "]");
        }
        break;
      case SELECT_FACTORS_ACTIVITY:
        Log.v(TAG, "  requestCode = SELECT_FACTORS_ACTIVITY");
        if (resultCode == RESULT_OK) {
          Log.v(TAG, "  resultCode = RESULT_OK");
          if (phnPrefs.contains(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()))) {

            String selectedFactors = phnPrefs.getPreference(SETTINGS_SELECTED_FACTORS + "_" + Integer.toString(field.getId()));
            ArrayList<String> selectedFactorIds = new ArrayList<String>(Arrays.asList(selectedFactors.split(",")));

            Variate sortFactor = Variate.getByName(phnPrefs.getPreference("selectedFactor"), field);

            // reset sorting when the sort factor is no longer selected
            if (sortFactor != null && !selectedFactorIds.contains(Integer.toString(sortFactor.getId()))) {
              // "Plot" with index 0 and type 0 sorts plots by name, ascending, as text.
              phnPrefs.savePreference("selectedSortIndex", String.valueOf(0));
              phnPrefs.savePreference("selectedSortTypeIndex", String.valueOf(0));
              phnPrefs.savePreference("selectedFactor", "Plot");
            }
          }
        } else if (resultCode == RESULT_CANCELED) {
          Log.v(TAG, "  resultCode = RESULT_CANCELED");
        } else {
          Log.v(TAG, "  resultCode = [" + resultCode + "]");
        }
        break;
      case SELECT_VARIATES_ACTIVITY:
        Log.v(TAG, "  requestCode = SELECT_VARIATES_ACTIVITY");
        if (resultCode == RESULT_OK) {
          Log.v(TAG, "  resultCode = RESULT_OK");
          // Only observation mode is rebuilt here; plot mode redraws in onResume.
          if (mode == ViewMode.OBSERVATION) {
            refreshObservations(true);
          }
        } else if (resultCode == RESULT_CANCELED) {
          Log.v(TAG, "  resultCode = RESULT_CANCELED");
        } else {
          Log.v(TAG, "  resultCode = [" + resultCode + "]");
        }
        break;
      case SELECT_VARIABLES_ACTIVITY:
        Log.v(TAG, "  requestCode = SELECT_VARIABLES_ACTIVITY");
        if (resultCode == RESULT_OK) {
          Log.v(TAG, "  resultCode = RESULT_OK");
          if (mode == ViewMode.OBSERVATION) {
            refreshObservations(true);
          }
        } else if (resultCode == RESULT_CANCELED) {
          Log.v(TAG, "  resultCode = RESULT_CANCELED");
        } else {
          Log.v(TAG, "  resultCode = [" + resultCode + "]");
        }
        break;
      case SELECT_LEVELS_ACTIVITY:
        Log.v(TAG, "  requestCode = SELECT_LEVELS_ACTIVITY");
        if (resultCode == RESULT_OK) {
          Log.v(TAG, "  resultCode = RESULT_OK");
          if (mode == ViewMode.OBSERVATION) {
            // Levels are reloaded from the preference before the rebuild, because
            // refreshObservations reads observationsTypes.
            filterLevelTypes();
            refreshObservations(true);
          }
        } else if (resultCode == RESULT_CANCELED) {
          Log.v(TAG, "  resultCode = RESULT_CANCELED");
        } else {
          Log.v(TAG, "  resultCode = [" + resultCode + "]");
        }
        break;
    }
  }

  /**
   * Keeps the scroll views in step. Horizontal moves of the body and the header mirror each other,
   * and a vertical move of the body or either frozen column is copied to the others. Scrolling a
   * view to where it already is triggers nothing, so the copying ends after one round. Only the
   * body's vertical offset is kept in lastY.
   */
  @Override
  public void onScrollChanged(View view, int x, int y, int oldX, int oldY) {
    if (x != oldX) {
      if (view == tdsView) {
        headersScrollView.scrollTo(x, headersScrollView.getScrollY());
      } else if (view == headersScrollView) {
        tdsView.scrollTo(x, tdsView.getScrollY());
      }
    }
    if (y != oldY) {
      if (view == plotIdsScrollView) {
        tdsView.scrollTo(tdsView.getScrollX(), y);
        plotNamesScrollView.scrollTo(plotNamesScrollView.getScrollX(), y);
      } else if (view == tdsView) {
        plotIdsScrollView.scrollTo(x, tdsView.getScrollY());
        plotNamesScrollView.scrollTo(x, tdsView.getScrollY());
        lastY = y;
      } else if (view == plotNamesScrollView) {
        tdsView.scrollTo(tdsView.getScrollX(), y);
        plotIdsScrollView.scrollTo(plotIdsScrollView.getScrollX(), y);
      }
    }
  }
}
