/*
 * Exercises the field's PlotsTable as reached from the launcher: plot and record paging, search by
 * name and barcode, starring and filters, sorting, column choices, quick edits of values and
 * dates, adding plots and plants, and deleting the field. The helpers replay Android's activity
 * lifecycle by hand with Robolectric controllers. open() taps the field in MainMenu and builds
 * PlotsTable from the intent it starts. child() and back() pair a screen started for a result with
 * the result it returns, while show() and leave() handle screens started plainly. The field,
 * launcher, table and sent fields carry this state between helpers within one test, so child()
 * must run before back() and show() before leave(). The reading helpers turn grid rows into
 * "|"-joined text for comparison.
 */
package com.galmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galmelia.activity.AddPlot;
import com.galmelia.activity.SelectFactors;
import com.galmelia.activity.SelectFilter;
import com.galmelia.activity.SelectGrouping;
import com.galmelia.activity.SelectLevels;
import com.galmelia.activity.SelectSort;
import com.galmelia.activity.SelectVariables;
import com.galmelia.activity.SelectVariates;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.ScaleDis;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.utils.PhnPreferences;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The field's main table as the launcher opens it, and the screens its menus open. */
@RunWith(RobolectricTestRunner.class)
public class PlotsTableTest {

	/**
	 * The field under test; helpers such as addPlots, addImage and variate read it, so a test sets
	 * it before calling them.
	 */
	private Field field;
	/**
	 * Kept after open() so the delete test can restart the launcher once PlotsTable closes.
	 */
	private ActivityController<MainMenu> launcher;
	private ActivityController<PlotsTable> table;
	/**
	 * The request recorded by child(); back() delivers the result against this request's intent.
	 */
	private ShadowActivity.IntentForResult sent;

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
	}

	/**
	 * The same DatabaseHelper the app uses, fetched through ORMLite's OpenHelperManager.
	 */
	private static DatabaseHelper db() {
		return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
	}

	/** Taps the field in the launcher's list and opens the PlotsTable it starts. */
	private PlotsTable open() {
		launcher = Robolectric.buildActivity(MainMenu.class).setup();
		// Position 0 is the first stored field by name; with "Other trial" also stored, "Demo
		// wheat trial" still sorts first.
		shadowOf((ListView) launcher.get().findViewById(R.id.fieldsList)).performItemClick(0);
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		// The launcher is paused and stopped, as Android does when PlotsTable covers it; the
		// delete test later restarts it.
		launcher.pause().stop();
		table = Robolectric.buildActivity(PlotsTable.class, intent).setup();
		return table.get();
	}

	private void click(int id) {
		table.get().findViewById(id).performClick();
		// Idling the main looper runs posted work, such as dialogs and grid refreshes, before the
		// test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the menu dialog and taps the given entry; entry 0 taps nothing, so the caller can
	 * inspect the open menu.
	 */
	private Dialog menu(int entry) {
		click(R.id.btn_menu);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (entry != 0) {
			dialog.findViewById(entry).performClick();
		}
		return dialog;
	}

	/** Builds the screen PlotsTable started for a result. */
	private <T extends Activity> T child(Class<T> type) {
		// Takes the request off the for-result queue and checks that the menu entry opened the
		// expected screen.
		sent = shadowOf(table.get()).getNextStartedActivityForResult();
		assertEquals(type.getName(), sent.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, sent.intent).setup().get();
	}

	/** Hands a finished screen's result back to PlotsTable and resumes it, as Android does. */
	private void back(Activity child) {
		// The child must have finished. PlotsTable is paused before the result arrives and resumed
		// after, the order Android uses for onActivityResult and onResume.
		assertTrue(child.isFinishing());
		table.pause();
		shadowOf(table.get()).receiveResult(sent.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		table.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the screen PlotsTable started last (not for a result), in front of PlotsTable. */
	private <T extends Activity> ActivityController<T> show(Class<T> type) {
		Intent intent = lastStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// PlotsTable is paused before the new screen is set up and stopped after, matching
		// Android's order when one activity covers another.
		table.pause();
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		table.stop();
		return screen;
	}

	/** Back from a screen built by show(): it finishes and PlotsTable comes to the front again. */
	private void leave(ActivityController<?> screen) {
		// Back finishes the screen; it then pauses, PlotsTable restarts and resumes, and only then
		// is the screen stopped and destroyed, the order of a real back transition.
		screen.get().onBackPressed();
		screen.pause();
		table.restart().resume();
		screen.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen PlotsTable started last (the scanner's request before it is dropped). */
	private Intent lastStarted() {
		// Returns null when nothing was started, as after a failed search. Clearing the queue
		// keeps older intents from turning up in a later call.
		Intent last = shadowOf(table.get()).getNextStartedActivity();
		shadowOf(table.get()).clearNextStartedActivities();
		return last;
	}

	private String text(int id) {
		return ((TextView) table.get().findViewById(id)).getText().toString();
	}

	private List<TableRow> rows() {
		// All data rows of the grid, in either plot or record mode.
		TableLayout grid = table.get().findViewById(R.id.plotInfoTable);
		List<TableRow> rows = new ArrayList<TableRow>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			rows.add((TableRow) grid.getChildAt(i));
		}
		return rows;
	}

	/**
	 * Joins the cells' text with "|". A cell that is a ViewGroup contributes its first child's
	 * text; the star CheckBox, itself a TextView, gives an empty value, hence the "||" after the
	 * first three values.
	 */
	private static String line(ViewGroup row) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			View cell = row.getChildAt(i);
			TextView text = (TextView) (cell instanceof ViewGroup ? ((ViewGroup) cell).getChildAt(0) : cell);
			line.append(i == 0 ? "" : "|").append(text.getText());
		}
		return line.toString();
	}

	private String header() {
		// The first child of the headers scroll view is the header row.
		return line((ViewGroup) ((ViewGroup) table.get().findViewById(R.id.headers_scroll_view)).getChildAt(0));
	}

	/** The plot names of the observation-mode rows, in order. */
	private List<String> recordPlots() {
		// Relies on each row being tagged with its Observation, so it is used only in record mode.
		List<String> names = new ArrayList<String>();
		for (TableRow row : rows()) {
			names.add(((Observation) row.getTag()).getPlot().getName());
		}
		return names;
	}

	/**
	 * In plot mode, column 4 is the plot name, under the "Plot" header.
	 */
	private List<String> names(int column) {
		List<String> names = new ArrayList<String>();
		for (TableRow row : rows()) {
			names.add(((TextView) row.getChildAt(column)).getText().toString());
		}
		return names;
	}

	/**
	 * Returns -1 when no item has the name, which lets tests check that a column is not offered.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Variate) list.getItemAtPosition(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Taps by variate name, so tests do not depend on the list's order.
	 */
	private static void tap(ListView list, String name) {
		shadowOf(list).performItemClick(position(list, name));
	}

	/**
	 * Answers the latest alert dialog by item index; SelectSort asks two questions in turn, first
	 * the direction and then the type.
	 */
	private static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds plots with their plot observation, as AddPlot stores them. */
	private void addPlots(final int n) throws Exception {
		TransactionManager.callInTransaction(db().getConnectionSource(), () -> {
			for (int i = 1; i <= n; i++) {
				Plot plot = new Plot(field, "C-" + (100 + i));
				db().getPlotDao().create(plot);
				Observation plotObs = new Observation(plot, Observation.PhysicalLocation.PLOT);
				db().getObservationDao().create(plotObs);
				plot.setPlotObservation(plotObs);
				db().getPlotDao().update(plot);
			}
			return null;
		});
	}

	/**
	 * Attaches a one-byte file to A-101's first observation-level record and refreshes that plot's
	 * image count; the delete test checks that this file is removed.
	 */
	private Image addImage() {
		Plot plot = field.getPlotByName("A-101");
		Image image = new Image(plot.getObservations(Observation.PhysicalLocation.OBSERVATION).get(0));
		image.saveFile(new byte[] { 1 }, "a.jpg");
		db().getImageDao().create(image);
		plot.setImagesCount();
		return image;
	}

	/**
	 * Looks a variate up by name within the test's field.
	 */
	private Variate variate(String name) {
		return Variate.getByName(name, field);
	}

	@Test
	public void browsesPlotsInPagesOfAHundredWithTheirCounts() throws Exception {
		// Five sample plots plus 195 added ones make 200, so both pages hold exactly 100.
		field = Fixtures.sampleField();
		addImage();
		addPlots(195);
		open();
		// a field with no stored level is a plot-level field
		assertEquals("Plots", text(R.id.tv_plots));
		assertEquals("I|O|S|*|Plot|UN|ENT|REP", header());
		assertEquals("1/2", text(R.id.pagerCounter));
		assertEquals("1-100", text(R.id.pagerOffset));
		assertEquals(100, rows().size());
		assertEquals("1|1|0||A-101|A-101|1|1", line(rows().get(0)));
		assertEquals("0|0|1||B-102|B-102|2|2", line(rows().get(4)));

		click(R.id.buttonNextPlot);
		assertEquals("2/2 101-200", text(R.id.pagerCounter) + " " + text(R.id.pagerOffset));
		// Page 1 holds the five sample plots and C-101 to C-195, so C-196 opens page 2.
		assertEquals("C-196", names(4).get(0));
		click(R.id.buttonPrevPlot);
		assertEquals("1/2 A-101", text(R.id.pagerCounter) + " " + names(4).get(0));
		// 200 plots: the last page is full, not empty
		click(R.id.buttonLastPlot);
		assertEquals("2/2", text(R.id.pagerCounter));
		assertEquals(100, rows().size());
		assertEquals("C-196", names(4).get(0));
		click(R.id.buttonFirstPlot);
		assertEquals("1/2 1-100 A-101", text(R.id.pagerCounter) + " " + text(R.id.pagerOffset) + " " + names(4).get(0));
		// Prev on page 1 wraps to the last page, which stays after one of its plots is viewed
		click(R.id.buttonPrevPlot);
		// A long click opens PlotViewer; leave() returns through restart and resume, which must
		// keep the current page.
		rows().get(0).performLongClick();
		leave(show(PlotViewer.class));
		assertEquals("2/2 C-196", text(R.id.pagerCounter) + " " + names(4).get(0));
	}

	@Test
	public void reviewsAllRecordsOfTheChosenLevelsInOneGrid() throws Exception {
		field = Fixtures.sampleField();
		// 105 plots fill two plot pages, but the sample has only three records, so the record
		// pager shows one page.
		addPlots(100);
		open();
		click(R.id.btn_mode);
		assertEquals("Obs", text(R.id.tv_plots));
		assertEquals("UN|ENT|REP|PH|TC|HD|NT|DS", header());
		assertEquals(Arrays.asList("A-101", "A-103", "B-102"), recordPlots());
		assertTrue(line(rows().get(1)), line(rows().get(1)).endsWith("|92|15|2024-06-12||3"));
		assertEquals("1/1 1-3", text(R.id.pagerCounter) + " " + text(R.id.pagerOffset));
		// the record pager's pages, not the plot pager's (2 pages of plots)
		click(R.id.buttonLastPlot);
		assertEquals("1/1 1-3", text(R.id.pagerCounter) + " " + text(R.id.pagerOffset));
		click(R.id.buttonFirstPlot);
		assertEquals("1/1 1-3", text(R.id.pagerCounter) + " " + text(R.id.pagerOffset));

		menu(R.id.field_menu_level);
		SelectLevels levels = child(SelectLevels.class);
		ListView list = levels.findViewById(R.id.levelsList);
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
		// Unchecking item 1 removes one level; the remaining levels are saved under a key that
		// includes the field id.
		shadowOf(list).performItemClick(1);
		levels.findViewById(R.id.selectSaveButton).performClick();
		back(levels);
		assertEquals(Arrays.asList("A-101", "A-103"), recordPlots());
		assertEquals("Observation,Plant,PlantObservation,PlantSelection",
				PhnPreferences.getPreferences().getPreference("selectedlevels_" + field.getId()));

		// a plant on each new plot, seen on coming back: 102 records in two pages
		for (Plot plot : field.getPlotsList()) {
			if (plot.getName().startsWith("C-")) {
				plot.createPlant("1");
			}
		}
		// Pausing and resuming makes PlotsTable reload its records from the database.
		table.pause();
		table.resume();
		click(R.id.buttonPrevPlot); // from page 1 to the last page
		assertEquals("2/2 101-102", text(R.id.pagerCounter) + " " + text(R.id.pagerOffset));
		click(R.id.buttonNextPlot);
		// Moves the pager again before the levels are saved, so the assertion below shows that
		// saving resets it.
		click(R.id.buttonNextPlot);
		// the grid starts again at page 1 after the levels are saved, and says so
		menu(R.id.field_menu_level);
		levels = child(SelectLevels.class);
		levels.findViewById(R.id.selectSaveButton).performClick();
		back(levels);
		assertEquals("1/2 1-100 A-101", text(R.id.pagerCounter) + " " + text(R.id.pagerOffset) + " " + recordPlots().get(0));
	}

	@Test
	public void findsAPlotOrPlantByNameOrBarcode() throws Exception {
		field = Fixtures.sampleField();
		// SearchFor is unset, as on a fresh install, where Settings shows "Plot": plots are searched
		open();
		AutoCompleteTextView box = table.get().findViewById(R.id.autocomplete_plot_name);
		box.setText("A-102");
		click(R.id.buttonSearchPlot);
		Intent viewer = lastStarted();
		assertEquals(PlotViewer.class.getName(), viewer.getComponent().getClassName());
		// The viewer receives the plot's database id as the "PLOT_ID" extra.
		assertEquals(field.getPlotByName("A-102").getId(), viewer.getIntExtra("PLOT_ID", 0));
		// and so does the search of the plot viewer it opens
		PlotViewer plotViewer = Robolectric.buildActivity(PlotViewer.class, viewer).setup().get();
		((TextView) plotViewer.findViewById(R.id.autocomplete_plot_name)).setText("A-103");
		plotViewer.findViewById(R.id.buttonSearchPlot).performClick();
		assertEquals("Plot: A-103", ((TextView) plotViewer.findViewById(R.id.plotHeader)).getText().toString());
		box.setText("Z-999");
		click(R.id.buttonSearchPlot);
		assertEquals("Plot not found", ShadowToast.getTextOfLatestToast());
		// A failed search starts nothing, so lastStarted() returns null.
		assertNull(lastStarted());

		// the scanner answers the scan intent
		click(R.id.buttonBarcodeReader);
		// The scanner's request is taken off the for-result queue, and a result carrying the
		// scanned text is fed straight back to PlotsTable.
		ShadowActivity.IntentForResult scan = shadowOf(table.get()).getNextStartedActivityForResult();
		shadowOf(table.get()).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "A-103").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		assertEquals(field.getPlotByName("A-103").getId(), lastStarted().getIntExtra("PLOT_ID", 0));
		click(R.id.buttonBarcodeReader);
		scan = shadowOf(table.get()).getNextStartedActivityForResult();
		shadowOf(table.get()).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "X-1").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		assertEquals("Plot not found", ShadowToast.getTextOfLatestToast());

		// With SearchFor set to "Plant" and PlantObservations on, the box looks up plants and
		// opens ObservationEditor with the plant record's id.
		PhnPreferences.getPreferences().savePreference("SearchFor", "Plant");
		PhnPreferences.getPreferences().savePreference("PlantObservations", "Yes");
		Observation plant = field.getPlotByName("A-101").createPlant("P7");
		box.setText("P7");
		click(R.id.buttonSearchPlot);
		Intent editor = lastStarted();
		assertEquals(ObservationEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals(plant.getId(), editor.getIntExtra("OBSERVATION_ID", 0));
		box.setText("P8");
		click(R.id.buttonSearchPlot);
		assertEquals("Plant not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void starsAPlotAndFiltersByStarred() {
		field = Fixtures.sampleField();
		open();
		// In plot order, row 3 is B-101, and child 3 is its star CheckBox under the "*" header.
		CheckBox star = (CheckBox) rows().get(3).getChildAt(3);
		star.performClick();
		assertTrue(db().getPlotDao().queryForId(field.getPlotByName("B-101").getId()).isStarred());

		menu(R.id.field_menu_filter);
		SelectFilter filter = child(SelectFilter.class);
		ListView list = filter.findViewById(R.id.filterList);
		// The filter list starts at position 0; its items follow the Plot.StarredFilter ordinals.
		assertEquals(0, list.getCheckedItemPosition());
		shadowOf(list).performItemClick(Plot.StarredFilter.IS_STARRED.ordinal());
		filter.findViewById(R.id.filterSaveButton).performClick();
		back(filter);
		assertEquals(Arrays.asList("B-101"), names(4));
		assertEquals("1/1 1-1", text(R.id.pagerCounter) + " " + text(R.id.pagerOffset));

		// After filtering, B-101 is the only row left.
		star = (CheckBox) rows().get(0).getChildAt(3);
		assertTrue(star.isChecked());
		star.performClick();
		assertFalse(db().getPlotDao().queryForId(field.getPlotByName("B-101").getId()).isStarred());

		// starred again; under Not starred, B-102's record shows B-102's factor values, not B-101's
		star.performClick();
		menu(R.id.field_menu_filter);
		filter = child(SelectFilter.class);
		shadowOf((ListView) filter.findViewById(R.id.filterList)).performItemClick(Plot.StarredFilter.NOT_STARRED.ordinal());
		filter.findViewById(R.id.filterSaveButton).performClick();
		back(filter);
		// Switches to record mode, where the Not starred filter still applies.
		click(R.id.btn_mode);
		assertEquals(Arrays.asList("A-101", "A-103", "B-102"), recordPlots());
		// The third record belongs to B-102. Its line starts with the plot name, followed by
		// B-102's own factor values, 2 and 2.
		String b102 = line(rows().get(2));
		assertTrue(b102, b102.startsWith("B-102|2|2|"));
	}

	@Test
	public void sortsRecordsAndPlotsByAColumn() {
		field = Fixtures.sampleField();
		open();
		// records first, before any plot sort was saved
		click(R.id.btn_mode);
		menu(R.id.field_menu_sort);
		SelectSort sort = child(SelectSort.class);
		tap((ListView) sort.findViewById(R.id.factorList), "Plant height");
		pick(1); // Descending
		pick(1); // Numeric
		sort.findViewById(R.id.selectSaveButton).performClick();
		back(sort);
		// A-103 comes first because its height of 92 is the largest; the grid showed it before
		// sorting.
		assertEquals(Arrays.asList("A-103", "A-101", "B-102"), recordPlots());

		click(R.id.btn_mode);
		menu(R.id.field_menu_sort);
		sort = child(SelectSort.class);
		ListView list = sort.findViewById(R.id.factorList);
		assertEquals(4, list.getCount()); // the three factors and Plot
		// A descending numeric sort by Entry, applied this time to the plot grid.
		tap(list, "Entry");
		pick(1);
		pick(1);
		sort.findViewById(R.id.selectSaveButton).performClick();
		back(sort);
		assertEquals(Arrays.asList("A-103", "A-102", "B-102", "A-101", "B-101"), names(4));

		// saving the factor choice keeps a sort by a factor still shown
		menu(R.id.field_menu_factors);
		SelectFactors factors = child(SelectFactors.class);
		factors.findViewById(R.id.selectSaveButton).performClick();
		back(factors);
		assertEquals("A-103", names(4).get(0));
		// The plot sort is stored by the variate's name under "selectedFactor".
		assertEquals("Entry", PhnPreferences.getPreferences().getPreference("selectedFactor"));
	}

	@Test
	public void choosesTheFactorsTraitsAndVariablesShownPerField() {
		field = Fixtures.sampleField();
		open();
		menu(R.id.field_menu_factors);
		SelectFactors factors = child(SelectFactors.class);
		ListView list = factors.findViewById(R.id.factorList);
		tap(list, "Rep");
		factors.findViewById(R.id.selectSaveButton).performClick();
		back(factors);
		// Unchecking Rep drops the REP column from the plot grid.
		assertEquals("I|O|S|*|Plot|UN|ENT", header());
		menu(R.id.field_menu_factors);
		factors = child(SelectFactors.class);
		list = factors.findViewById(R.id.factorList);
		assertFalse(list.isItemChecked(position(list, "Rep")));
		// Cancel also finishes the screen, so back() can still deliver its result.
		factors.findViewById(R.id.selectCancelButton).performClick();
		back(factors);

		click(R.id.btn_mode);
		// The record grid also lacks REP, since the factor choice is shared between modes.
		assertEquals("UN|ENT|PH|TC|HD|NT|DS", header());
		menu(R.id.field_menu_variables);
		SelectVariables variables = child(SelectVariables.class);
		list = variables.findViewById(R.id.variableList);
		// no traits were chosen yet: all traits are checked, the factor choice stays
		assertFalse(list.isItemChecked(position(list, "Rep")));
		assertTrue(list.isItemChecked(position(list, "Entry")) && list.isItemChecked(position(list, "Notes")));
		tap(list, "Notes");
		variables.findViewById(R.id.selectSaveButton).performClick();
		back(variables);
		assertEquals("UN|ENT|PH|TC|HD|DS", header());

		// the record sort offers only the columns shown
		menu(R.id.field_menu_sort);
		SelectSort sort = child(SelectSort.class);
		list = sort.findViewById(R.id.factorList);
		assertEquals(-1, position(list, "Notes"));
		// The six shown columns plus Plot make seven choices.
		assertEquals(7, list.getCount());
		sort.findViewById(R.id.selectCancelButton).performClick();
		back(sort);

		click(R.id.btn_mode);
		menu(R.id.field_menu_variates);
		// SelectVariates reflects the variable choice made above: Notes stays unchecked.
		SelectVariates variates = child(SelectVariates.class);
		list = variates.findViewById(R.id.variableList);
		assertFalse(list.isItemChecked(position(list, "Notes")));
		assertTrue(list.isItemChecked(position(list, "Plant height")));
	}

	private TextView cell(String plot, String value) {
		for (TableRow row : rows()) {
			// The loop condition checks the row's plot each time, so cells are matched only within
			// the named plot's rows. The result is null when no cell has that text.
			for (int i = 0; ((Observation) row.getTag()).getPlot().getName().equals(plot) && i < row.getChildCount(); i++) {
				if (((TextView) row.getChildAt(i)).getText().toString().equals(value)) {
					return (TextView) row.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** Taps a cell, checks the trait its editor names, types the value and presses OK. */
	private void edit(TextView cell, String trait, String value) {
		// Tapping a cell opens an alert whose info line ends with the trait name; its EditText has
		// the variate's database id as its view id.
		cell.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String info = ((TextView) dialog.findViewById(R.id.tv_info)).getText().toString();
		assertTrue(info, info.endsWith("Trait: " + trait));
		((EditText) dialog.findViewById(variate(trait).getId())).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the stored value of the plot's first observation-level record from the database, not
	 * from the screen.
	 */
	private String stored(String plot, String trait) {
		Observation record = field.getPlotByName(plot).getObservations(Observation.PhysicalLocation.OBSERVATION).get(0);
		return VariateData.getValue(record, variate(trait));
	}

	@Test
	public void quickEditsOneTraitValueWithAndWithoutAGroupingFactor() {
		field = Fixtures.sampleField();
		open();
		click(R.id.btn_mode);
		TextView height = cell("A-103", "92");
		edit(height, "Plant height", "95");
		assertEquals("95", stored("A-103", "Plant height"));
		assertEquals("95", height.getText().toString());
		// An edit marks the app's current field as changed.
		assertTrue(((PhenomApp) table.get().getApplication()).getField().isChanged);
		// a value off the 0-250 scale is refused and the stored one stays
		edit(height, "Plant height", "450");
		assertEquals("95", stored("A-103", "Plant height"));

		// group by Rep, chosen in SelectGrouping as the plot viewer's menu opens it
		Variate rep = variate("Rep");
		db().getScaleDisDao().create(new ScaleDis(rep, "1", "first"));
		db().getScaleDisDao().create(new ScaleDis(rep, "2", "second"));
		SelectGrouping grouping = Robolectric.buildActivity(SelectGrouping.class).setup().get();
		shadowOf((ListView) grouping.findViewById(R.id.factorList)).performItemClick(0);
		grouping.findViewById(R.id.selectSaveButton).performClick();
		PhnPreferences.getPreferences().savePreference("AutoAdvance", "Yes");
		// Pausing and resuming makes PlotsTable pick up the new grouping and the AutoAdvance
		// setting.
		table.pause();
		table.resume();

		height = cell("A-103", "95");
		// the grouping cell stands before the traits, under its own header
		TableRow row = (TableRow) height.getParent();
		TableRow header = (TableRow) ((ViewGroup) table.get().findViewById(R.id.headers_scroll_view)).getChildAt(0);
		int column = row.indexOfChild(height) - 1;
		assertEquals("Grouping", ((TextView) header.getChildAt(column)).getText().toString());
		edit(height, "Plant height", "96");
		assertEquals("96", stored("A-103", "Plant height"));
		assertEquals("96", height.getText().toString());
		// Tiller count still holds 15, so the edit changed only Plant height.
		assertEquals("15", stored("A-103", "Tiller count"));
		// AutoAdvance opens the next trait of the same record
		String info = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_info)).getText().toString();
		assertTrue(info, info.endsWith("Trait: Tiller count"));
	}

	@Test
	public void quickEditsADateThroughItsPickerAndCancels() {
		field = Fixtures.sampleField();
		open();
		click(R.id.btn_mode);
		// The broadcast that the picker's receiver listens for; each case checks that no receiver
		// remains registered for it.
		Intent completed = new Intent("VARIATE_DATE_COMPLETED");
		// Cancel leaves nothing waiting for a later picker to press OK
		cell("A-103", "2024-06-12").performClick();
		// The tap shows an alert with a DatePickerDialog on top. Dismissing the picker and then
		// pressing the alert's negative button, second to last among the shown dialogs, is the
		// cancel path.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		ShadowDialog.getLatestDialog().dismiss();
		((AlertDialog) shown.get(shown.size() - 2)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(completed));

		// a picked date is stored at once, and its receiver goes with the dialog
		TextView date = cell("A-101", "2024-06-10");
		date.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 6 is July and the stored value is "2024-07-01".
		picker.updateDate(2024, 6, 1);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024-07-01", stored("A-101", "Heading date"));
		assertEquals("2024-07-01", date.getText().toString());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(completed));
	}

	@Test
	public void addsAPlotWithAValueForEachFactor() {
		field = Fixtures.sampleField();
		open();
		menu(R.id.field_menu_add_plot);
		AddPlot add = child(AddPlot.class);
		ListView list = add.findViewById(R.id.lv_variates);
		// Creates the list's child views so their EditTexts can be filled.
		shadowOf(list).populateItems();
		String[] values = { "C-101", "4", "3" };
		for (int i = 0; i < values.length; i++) {
			((EditText) list.getChildAt(i).findViewById(R.id.et_variate)).setText(values[i]);
		}
		add.findViewById(R.id.selectSaveButton).performClick();
		back(add);
		assertEquals("1-6", text(R.id.pagerOffset));
		// The sixth row is the new plot, named PLOT_NAME_1, with the typed values in its UN, ENT
		// and REP columns.
		assertEquals("0|0|0||PLOT_NAME_1|C-101|4|3", line(rows().get(5)));
		// The new plot's plot observation is stored with the uuid "NEW".
		assertEquals("NEW", db().getObservationDao().queryForId(field.getPlotByName("PLOT_NAME_1").getPlotObservation().getId()).getUuid());

		// after a plot with no name, the new plot is named by its id
		Plot unnamed = field.getPlotByName("PLOT_NAME_1");
		// Blanking this plot's name makes the next added plot take its id as its name.
		unnamed.setName("");
		db().getPlotDao().update(unnamed);
		menu(R.id.field_menu_add_plot);
		add = child(AddPlot.class);
		add.findViewById(R.id.selectSaveButton).performClick();
		back(add);
		List<Plot> plots = field.getPlotsList();
		Plot added = plots.get(plots.size() - 1);
		assertEquals(String.valueOf(added.getId()), added.getName());
		// The second addition brings the plot count to seven.
		assertEquals("1-7", text(R.id.pagerOffset));
	}

	@Test
	public void createsAPlantFromTheRecordMenu() {
		field = Fixtures.sampleField();
		open();
		click(R.id.btn_mode);
		Dialog menu = menu(0);
		// Creating a plant is hidden until PlantObservations is set to "Yes".
		assertEquals(View.GONE, menu.findViewById(R.id.field_menu_create_plant_container).getVisibility());
		menu.dismiss();

		PhnPreferences.getPreferences().savePreference("PlantObservations", "Yes");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(18.86);
		location.setLatitude(-33.93);
		location.setTime(System.currentTimeMillis());
		// With fine location granted and a last known GPS fix set, the created plant is expected
		// to carry these coordinates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager gps = (LocationManager) table.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		menu = menu(0);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.field_menu_create_plant_container).getVisibility());
		menu.findViewById(R.id.field_menu_create_plant).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_ok).performClick();
		// OK with no plot chosen shows a toast and leaves the dialog open.
		assertEquals(table.get().getString(R.string.please_select_plot_first), ShadowToast.getTextOfLatestToast());

		// typing "B-10" leaves B-101 and B-102; the second suggestion is picked
		AutoCompleteTextView plots = dialog.findViewById(R.id.tv_plots);
		plots.setText("B-10");
		// AutoCompleteTextView filters on a worker thread, so the main looper is idled for up to
		// ten seconds until two suggestions appear.
		for (long end = System.currentTimeMillis() + 10000; plots.getAdapter().getCount() != 2 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A ListView bound to the box's adapter lets the item listener be called with position 1,
		// as a tap on the dropdown would.
		ListView suggestions = new ListView(table.get());
		suggestions.setAdapter(plots.getAdapter());
		plots.getOnItemClickListener().onItemClick(suggestions, null, 1, 1);
		dialog.findViewById(R.id.btn_ok).performClick();
		Plot b102 = field.getPlotByName("B-102");
		Intent viewer = lastStarted();
		assertEquals(PlantViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(b102.getId(), viewer.getIntExtra("PLOT_ID", 0));
		Observation plant = db().getObservationDao().queryForId(viewer.getIntExtra("PLANT_ID", 0));
		// The plant created on B-102 is named "1".
		assertEquals("1", plant.getPlant());
		assertEquals(b102.getId(), plant.getPlot().getId());
		assertEquals(18.86, plant.getLongitude(), 1e-9);
		assertEquals(-33.93, plant.getLatitude(), 1e-9);
	}

	@Test
	public void deletesTheFieldWhenDeleteIsTyped() {
		field = Fixtures.sampleField();
		Field other = new Field("Other trial", "OTHER", false);
		other.setFieldId("OTHER");
		db().getFieldDao().create(other);
		File photo = addImage().getFile();
		assertTrue(photo.exists());
		open();
		// the export screen's list is set to the other field, then Delete
		menu(R.id.field_menu_export);
		ActivityController<SaveFieldToFile> export = show(SaveFieldToFile.class);
		((Spinner) ((ViewGroup) export.get().findViewById(R.id.fieldNameLayout)).getChildAt(1)).setSelection(1);
		leave(export);
		menu(R.id.field_menu_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText confirm = dialog.findViewById(R.id.sdConfirmText);
		// Any text other than "delete" shows the error message and keeps both fields.
		confirm.setText("remove");
		dialog.findViewById(R.id.sdButtonDelete).performClick();
		assertEquals(table.get().getString(R.string.field_error_delete_message),
				((TextView) dialog.findViewById(R.id.sdMessageText)).getText().toString());
		assertEquals(2, Field.getList().size());

		confirm.setText("delete");
		dialog.findViewById(R.id.sdButtonDelete).performClick();
		// A confirmed delete finishes PlotsTable.
		assertTrue(table.get().isFinishing());
		// the field on screen is deleted, the one picked for export stays
		assertEquals("[Other trial]", Field.getList().toString());
		// All plots and observations, and the image file, belonged to the deleted field, so none
		// remain.
		assertEquals(0, db().getPlotDao().countOf());
		assertEquals(0, db().getObservationDao().countOf());
		assertFalse(photo.exists());

		// PlotsTable is torn down and the launcher restarted. The list then shows one field, and
		// the app's current field becomes the other one.
		table.pause().stop().destroy();
		launcher.restart().resume();
		assertEquals(1, ((ListView) launcher.get().findViewById(R.id.fieldsList)).getAdapter().getCount());
		assertEquals(other.getId(), ((PhenomApp) launcher.get().getApplication()).getField().getId());
	}
}
