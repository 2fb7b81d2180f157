/*
 * Drives the detail screens with Robolectric, one job per test. Each test loads the field from a
 * CSV through field(), sets preferences through pref(), then reaches screens with plotViewer() and
 * next(), which builds each screen from the intent the previous one started. Finders such as
 * rowWith, spinnerOf and editorOf walk the view tree to find what to click, and idle() drains the
 * main looper after actions whose effects are queued. The asserts check both the text on screen
 * and the rows read back through the DAOs. The field and shown members carry state between the
 * helpers within one test.
 */
package com.galmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galmelia.csv.FieldCSVReader;
import com.galmelia.activity.ImageViewer;
import com.galmelia.activity.SelectGrouping;
import com.galmelia.data.BreedingMethod;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Observation.PhysicalLocation;
import com.galmelia.data.Plot;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.utils.PhnData;
import com.galmelia.utils.PhnPreferences;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The detail screens (PlotViewer, PlantViewer, ObservationEditor, ImageViewer) driven as a user
 * reaches them: PlotsTable, long-press a plot, then the buttons and dialogs of each screen. The
 * field is a copy of the sample field whose Rep factor has a scale (for grouping) and which has a
 * multiple-choice trait, Awn colour.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

	/**
	 * The path is relative to the working directory, so the tests must run from the module folder
	 * that holds src/test/resources.
	 */
	private static final File FIELD_CSV = new File("src/test/resources/detail/field.csv");

	/**
	 * Set by field(); plot(), value() and variate() read it, so every test calls field() before
	 * any of them.
	 */
	private Field field;
	/** The controller of the screen next() built last. */
	private ActivityController<?> shown;

	@Before
	public void setUp() throws Exception {
		// Empties the store, so the CSV load in field() starts from no rows at all.
		Fixtures.reset();
		// Spinners tell their listener after layout, as on a device, not also at once on
		// setSelection (Robolectric's default), which would make the copy-from spinner fire twice.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		// Cleared so the system property set in setUp does not reach other test classes run in the
		// same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	// --- helpers ---

	private Field field(boolean plantsOnly) {
		// With plantsOnly true, the viewers title the entry Plant rather than Plot, as
		// deleteAPlotOfAPlantsOnlyField and plantEditorTitleOfAPlantsOnlyFieldNamesThePlot expect.
		field = new FieldCSVReader().read(FIELD_CSV, null, plantsOnly);
		field.setLevel("plot"); // as the download does
		((PhenomApp) RuntimeEnvironment.getApplication()).setField(field);
		return field;
	}

	private static void pref(String key, String value) {
		// A preference must be saved before the screen that reads it is built or resumed;
		// plantViewerResumesAtTheLastPlantWithTheChosenTraits saves one and then resumes the
		// screen.
		PhnPreferences.getPreferences().savePreference(key, value);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as dialog dismissals and spinner listener
		// calls, which Robolectric's paused looper leaves waiting until idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** PlotsTable as MainMenu opens it, then a long-press on the plot's row. */
	private PlotViewer plotViewer(String plotName) {
		// setup() creates, starts and resumes the activity and makes its window visible, so the
		// table rows exist before the search for the plot's row.
		PlotsTable table = Robolectric.buildActivity(PlotsTable.class).setup().get();
		rowWith(table.getWindow().getDecorView(), plotName).performLongClick();
		return next(table, PlotViewer.class);
	}

	/** Builds the screen the activity started last, from the intent it started it with. */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen is taken once; editMoveWithAutoSaveClearRevertAndBack peeks first to keep its own
		// copy.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once when the click started a different screen than the one the test is about
		// to drive.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Remembered so a test can later pause and resume this screen; tests that need more than
		// one screen copy it out before the next call replaces it.
		shown = controller;
		return controller.get();
	}

	/** The table row that has a cell showing exactly this text. */
	private static TableRow rowWith(View view, String text) {
		// A row matches when one of its direct cells shows exactly the text, so 61 does not match
		// a cell showing 161.
		if (view instanceof TableRow) {
			for (int i = 0; i < ((TableRow) view).getChildCount(); i++) {
				View cell = ((TableRow) view).getChildAt(i);
				if (cell instanceof TextView && ((TextView) cell).getText().toString().equals(text)) {
					return (TableRow) view;
				}
			}
		}
		// A row is a ViewGroup too, so the children of a row that does not match are searched as
		// well; depth-first order decides which row is returned first.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TableRow row = rowWith(((ViewGroup) view).getChildAt(i), text);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	/** The cells of a table row, joined with "|". */
	private static String cells(TableRow row) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			// Every cell is cast to TextView. An empty cell still adds its bar, so the header row
			// begins with a bar: its first cell is empty.
			text.append(i == 0 ? "" : "|").append(((TextView) row.getChildAt(i)).getText());
		}
		return text.toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Plot plot(String name) {
		// Gives null for a deleted plot, which deleteAPlotOfAPlantsOnlyField asserts after B-101
		// is removed.
		return Plot.getByName(field, name);
	}

	private String value(Observation observation, String variateName) {
		return VariateData.getValue(observation, variate(variateName));
	}

	private static void swipe(Activity activity, float fromX, float toX) {
		// Down, midpoint and up events 10 ms apart, all at height 200. From 300 to 20 is a
		// leftward swipe and from 20 to 300 a rightward one.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private Variate variate(String name) {
		// Exact, case-sensitive name match; an unknown name throws an AssertionError carrying the
		// name, so a misspelt trait shows at once.
		for (Variate variate : field.getVariatesList()) {
			if (variate.getName().equals(name)) {
				return variate;
			}
		}
		throw new AssertionError(name);
	}

	/** The editor view of a trait: ObservationEditor gives each the trait's id. */
	private <V extends View> V editorOf(Activity editor, String variateName) {
		return editor.findViewById(variate(variateName).getId());
	}

	/** PlotViewer's or PlantViewer's Add: pick the kind, + up to the quantity, OK. */
	private static void add(Activity viewer, int kind, int quantity) {
		// kind is the id of the radio button to check. The loop clicks plus quantity minus 1
		// times, so quantity 3 gives two clicks, and the dialog must start at 1.
		viewer.findViewById(R.id.buttonAddObservation).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(kind)).setChecked(true);
		for (int i = 1; i < quantity; i++) {
			dialog.findViewById(R.id.btn_plus).performClick();
		}
		dialog.findViewById(R.id.btn_ok).performClick();
		// Runs whatever the OK click queued, so the rows exist, and any started screen is
		// recorded, before the test reads them.
		idle();
	}

	/** Opens the screen's menu dialog and taps an entry. */
	private static void menu(Activity activity, int entry) {
		activity.findViewById(R.id.btn_menu).performClick();
		// The entry is looked up in the latest dialog, so the menu must be the last dialog the
		// click showed.
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		idle();
	}

	private static void setSpinner(View root, String item) {
		Spinner spinner = (Spinner) root;
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			// Matches by substring of toString, so high finds any entry whose text contains it,
			// and the first such entry wins.
			if (spinner.getAdapter().getItem(i).toString().contains(item)) {
				spinner.setSelection(i);
				// Needed because, with real spinner selection, the listener only runs from queued
				// work after layout.
				idle();
				return;
			}
		}
		throw new AssertionError(item);
	}

	/** The spinner whose items are of this class, such as the breeding methods. */
	private static Spinner spinnerOf(View view, Class<?> itemType) {
		// Identifies the spinner by the class of its first item, so a spinner with an empty
		// adapter is passed over and the first match in depth-first order wins.
		if (view instanceof Spinner && ((Spinner) view).getAdapter() != null && ((Spinner) view).getAdapter().getCount() > 0
				&& itemType.isInstance(((Spinner) view).getAdapter().getItem(0))) {
			return (Spinner) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner found = spinnerOf(((ViewGroup) view).getChildAt(i), itemType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private List<Observation> records(String plotName, PhysicalLocation location) {
		return plot(plotName).getObservations(location);
	}

	private static DatabaseHelper db() {
		return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
	}

	// --- jobs ---

	@Test
	public void inspectOnePlot() {
		field(false);
		Observation observation = records("A-101", PhysicalLocation.OBSERVATION).get(0);
		// An image on the plot's first observation, saved to a file and stored, so the gallery
		// below has exactly one item.
		Image image = new Image(observation);
		image.saveFile(jpeg(), "leaf.jpg");
		db().getImageDao().create(image);

		PlotViewer viewer = plotViewer("A-101");
		View root = viewer.getWindow().getDecorView();
		assertEquals("Plot: A-101", text(viewer, R.id.plotHeader));
		assertEquals("UN: A-101, ENT: 1, REP: 1", ((TextView) ((ViewGroup) viewer.findViewById(R.id.factorLayout)).getChildAt(0)).getText().toString());
		assertEquals("Genetic markers: PED: Kariega/Tugela", ((TextView) ((ViewGroup) viewer.findViewById(R.id.geneticLayout)).getChildAt(0)).getText().toString());
		assertEquals("|Field|Suffix|PH|TC|HD|NT|DS|AC", cells(rowWith(root, "Field")));
		assertEquals("10-Jun|||87.5|12|2024-06-10|lodged|2|", cells(rowWith(root, "87.5")));
		assertEquals("P-1|DEMO0|P1|75|||||", cells(rowWith(root, "DEMO0")));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.imagesGalleryLayout).getVisibility());
		assertEquals(1, ((Gallery) viewer.findViewById(R.id.imagesGallery)).getAdapter().getCount());

		ViewFlipper panels = viewer.findViewById(R.id.plotInfoFlipper);
		// A leftward swipe moves the flipper off panel 0, and the rightward one brings panel 0
		// back.
		swipe(viewer, 300, 20);
		assertNotEquals(0, panels.getDisplayedChild());
		swipe(viewer, 20, 300);
		assertEquals(0, panels.getDisplayedChild());

		// Next from A-101 gives A-102, Last gives B-102 and Prev from there B-101, so the viewer
		// walks the plots in the CSV's order.
		viewer.findViewById(R.id.buttonNextPlot).performClick();
		assertEquals("Plot: A-102", text(viewer, R.id.plotHeader));
		viewer.findViewById(R.id.buttonLastPlot).performClick();
		assertEquals("Plot: B-102", text(viewer, R.id.plotHeader));
		viewer.findViewById(R.id.buttonPrevPlot).performClick();
		assertEquals("Plot: B-101", text(viewer, R.id.plotHeader));
		// B-101 is a cross: its parents table lists the female parent's factors
		assertEquals("F|Mum|7|1", cells(rowWith(viewer.findViewById(R.id.parentsFactorsLayout), "Mum")));
		viewer.findViewById(R.id.buttonFirstPlot).performClick();
		assertEquals("Plot: A-101", text(viewer, R.id.plotHeader));
	}

	@Test
	public void recordASelectionWithEveryEditorKindAndTheLocation() {
		field(false);
		// A last known GPS fix with its time set to now; the asserts expect the saved selection to
		// carry this longitude and latitude.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(18.9);
		location.setLatitude(-33.9);
		location.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		PlotViewer viewer = plotViewer("A-102");
		add(viewer, R.id.rb_selection, 1);
		ObservationEditor editor = next(viewer, ObservationEditor.class);
		View root = editor.getWindow().getDecorView();
		((EditText) editorOf(editor, "Plant height")).setText("90");
		setSpinner(editorOf(editor, "Disease score"), "high");
		// Awn colour opens a check box dialog; ticking item 1 and pressing OK stores the value b
		// asserted below.
		editorOf(editor, "Awn colour").performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choices).clickOnItem(1);
		choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The breeding method spinner is not a trait editor and has no trait id, so it is found by
		// its item class instead.
		setSpinner(spinnerOf(root, BreedingMethod.class), "Bulk");
		editorOf(editor, "Heading date").performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 6 is July, which is the month in the stored
		// value asserted below.
		picker.updateDate(2024, 6, 1);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		editor.findViewById(R.id.buttonSaveObj).performClick();

		List<Observation> selections = records("A-102", PhysicalLocation.SELECTION);
		assertEquals(1, selections.size());
		Observation selection = selections.get(0);
		// The method is a foreign reference; refresh loads its code before the comparison.
		db().getBreedingMethodDao().refresh(selection.getMethod());
		assertEquals("BLK", selection.getMethod().getCode());
		assertEquals("90", value(selection, "Plant height"));
		assertEquals("3", value(selection, "Disease score"));
		assertEquals("b", value(selection, "Awn colour"));
		assertEquals("2024-07-01", value(selection, "Heading date"));
		// Rep is never touched in the editor, yet the selection carries the plot's Rep value 1.
		assertEquals("1", value(selection, "Rep"));
		assertEquals(18.9, selection.getLongitude(), 1e-9);
		assertEquals(-33.9, selection.getLatitude(), 1e-9);
	}

	@Test
	public void createManyRecordsCopyingTheLastValues() {
		field(false);
		// With LastObservation on, each new record copies the plot's last values, so all four
		// records, the fixture's one plus three added, hold 87.5.
		pref("LastObservation", "Yes");
		PlotViewer viewer = plotViewer("A-101");
		add(viewer, R.id.rb_observation, 3);

		assertEquals("Observations created successfully", ShadowToast.getTextOfLatestToast());
		List<Observation> observations = records("A-101", PhysicalLocation.OBSERVATION);
		assertEquals(4, observations.size());
		for (Observation observation : observations) {
			assertEquals("87.5", value(observation, "Plant height"));
		}
		// The fourth observation's row is labelled (O)4, so the table shows the new records
		// without reopening the screen.
		assertNotNull(rowWith(viewer.getWindow().getDecorView(), "(O)4"));
		// refresh reloads the plot's stored count, which the add changed in the database.
		db().getPlotDao().refresh(plot("A-101"));
		assertEquals(4, plot("A-101").getObservationsCount());
	}

	@Test
	public void editMoveWithAutoSaveClearRevertAndBack() {
		field(false);
		PlotViewer viewer = plotViewer("A-102");
		// The row showing 61 is A-102's first record; clicking it opens that record in the editor.
		rowWith(viewer.getWindow().getDecorView(), "61").performClick();
		// Peeked rather than taken, so next() can still consume it; this copy is replayed as the
		// editor's result at the end.
		Intent editorIntent = shadowOf(viewer).peekNextStartedActivity();
		ObservationEditor editor = next(viewer, ObservationEditor.class);
		EditText height = editorOf(editor, "Plant height");
		assertEquals("61", height.getText().toString());
		height.setText("62");
		// Next moves to the plot's next record, 60, and the stored 62 shows that moving saved the
		// edit first.
		editor.findViewById(R.id.buttonNextObs).performClick();
		assertEquals("60", ((EditText) editorOf(editor, "Plant height")).getText().toString());
		assertEquals("62", value(records("A-102", PhysicalLocation.OBSERVATION).get(0), "Plant height"));

		// Prev plot saves and shows the plot's last record
		((EditText) editorOf(editor, "Plant height")).setText("59");
		editor.findViewById(R.id.buttonPrevPlot).performClick();
		assertEquals("Plot: A-101", text(editor, R.id.plotHeader));
		assertEquals("87.5", ((EditText) editorOf(editor, "Plant height")).getText().toString());
		// The 59 typed before Prev plot was saved on A-102's second record.
		assertEquals("59", value(records("A-102", PhysicalLocation.OBSERVATION).get(1), "Plant height"));

		((EditText) editorOf(editor, "Plant height")).setText("88");
		// Clear empties the editor, and Revert then brings back the stored 87.5, because the typed
		// 88 was never saved.
		menu(editor, R.id.observation_menu_clear);
		assertEquals("", ((EditText) editorOf(editor, "Plant height")).getText().toString());
		menu(editor, R.id.observation_menu_revert);
		assertEquals("87.5", ((EditText) editorOf(editor, "Plant height")).getText().toString());

		((EditText) editorOf(editor, "Plant height")).setText("88");
		// Back with unsaved changes asks first; pressing OK saves 88 to A-101's record and
		// finishes the editor.
		editor.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save Changes?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertEquals("88", value(records("A-101", PhysicalLocation.OBSERVATION).get(0), "Plant height"));

		// Back in PlotViewer, the view follows the editor to the first plot (index 0)
		shadowOf(viewer).receiveResult(editorIntent, Activity.RESULT_CANCELED, null);
		assertEquals("Plot: A-101", text(viewer, R.id.plotHeader));
	}

	@Test
	public void deleteObservationsWithTheWarningButNotServerRecords() {
		field(false);
		pref("WarnOnDelete", "Yes");
		pref("PlantObservations", "Yes");
		// record 2001 as the server defines it, with its id
		Observation server = records("A-101", PhysicalLocation.OBSERVATION).get(0);
		// Giving the record a phn id marks it as a server record, which the editor refuses to
		// delete below.
		server.setPhnId(2001);
		db().getObservationDao().update(server);
		PlotViewer viewer = plotViewer("A-101");
		add(viewer, R.id.rb_observation, 1);
		ObservationEditor editor = next(viewer, ObservationEditor.class);
		((EditText) editorOf(editor, "Plant height")).setText("70");
		editor.findViewById(R.id.buttonSaveObj).performClick();
		assertEquals(2, records("A-101", PhysicalLocation.OBSERVATION).size());

		menu(editor, R.id.observation_menu_delete);
		// With WarnOnDelete on, delete first shows a warning; Continue goes ahead with it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dwaButtonContinue).performClick();
		// The record just created is gone and the server record is left, so the editor moved onto
		// it.
		assertEquals(1, records("A-101", PhysicalLocation.OBSERVATION).size());

		// now on the server's record 2001: refused
		menu(editor, R.id.observation_menu_delete);
		assertEquals(editor.getText(R.string.cant_delete_web_obs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, records("A-101", PhysicalLocation.OBSERVATION).size());

		// a plant's own record is deleted too
		Observation plant = plot("A-101").createPlant("1");
		plot("A-101").createPlantObservation(plant.getId(), "1");
		viewer = plotViewer("A-101");
		// (PL)1 is the plant's row in PlotViewer, and O(1) is that plant's first observation in
		// PlantViewer.
		rowWith(viewer.getWindow().getDecorView(), "(PL)1").performClick();
		PlantViewer plants = next(viewer, PlantViewer.class);
		rowWith(plants.getWindow().getDecorView(), "O(1)").performClick();
		editor = next(plants, ObservationEditor.class);
		menu(editor, R.id.observation_menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dwaButtonContinue).performClick();
		assertTrue(plot("A-101").getPlantObservations(plant.getId()).isEmpty());
	}

	@Test
	public void workWithPlantsAcrossPlots() {
		field(false);
		pref("PlantObservations", "Yes");
		PlotViewer viewer = plotViewer("A-101");
		// Adding a plant opens PlantViewer on it rather than an editor.
		add(viewer, R.id.rb_plant, 1);
		PlantViewer plants = next(viewer, PlantViewer.class);
		assertEquals("Plot: A-101, plant: 1", text(plants, R.id.tv_title));
		Observation plant = records("A-101", PhysicalLocation.PLANT).get(0);

		add(plants, R.id.rb_observation, 1);
		ObservationEditor editor = next(plants, ObservationEditor.class);
		((EditText) editorOf(editor, "Plant height")).setText("50");
		editor.findViewById(R.id.buttonSaveObj).performClick();
		// No value is typed, so the selection is saved empty.
		add(plants, R.id.rb_selection, 1);
		editor = next(plants, ObservationEditor.class);
		editor.findViewById(R.id.buttonSaveObj).performClick();
		List<Observation> plantRecords = plot("A-101").getPlantObservations(plant.getId());
		assertEquals(2, plantRecords.size());
		// The selection, added second, is listed first, and the observation holding 50 comes
		// second.
		assertEquals(PhysicalLocation.PLANT_SELECTION, plantRecords.get(0).getPhysicalLocation());
		assertEquals("50", value(plantRecords.get(1), "Plant height"));

		// found by a plant search, the plant is saved as a plant
		pref("SearchFor", "Plant");
		((TextView) viewer.findViewById(R.id.autocomplete_plot_name)).setText("1");
		viewer.findViewById(R.id.buttonSearchPlot).performClick();
		editor = next(viewer, ObservationEditor.class);
		((EditText) editorOf(editor, "Plant height")).setText("30");
		editor.findViewById(R.id.buttonSaveObj).performClick();
		// After the save from the search, the plant's own row keeps the PLANT location.
		assertEquals(PhysicalLocation.PLANT, db().getObservationDao().queryForId(plant.getId()).getPhysicalLocation());

		// a plant on the next plot; Prev and Next step between the plants of both plots
		viewer.findViewById(R.id.buttonNextPlot).performClick();
		add(viewer, R.id.rb_plant, 1);
		plants = next(viewer, PlantViewer.class);
		assertEquals("Plot: A-102, plant: 1", text(plants, R.id.tv_title));
		// Prev and Next in PlantViewer cross to the neighbouring plot's plant when the current
		// plot has no other plant.
		plants.findViewById(R.id.buttonPrevPlot).performClick();
		assertEquals("Plot: A-101, plant: 1", text(plants, R.id.tv_title));
		assertNotNull(rowWith(plants.getWindow().getDecorView(), "O(1)"));
		plants.findViewById(R.id.buttonNextPlot).performClick();
		assertEquals("Plot: A-102, plant: 1", text(plants, R.id.tv_title));

		// WarnOnDelete is not set here, so delete removes the plant at once and closes the screen.
		menu(plants, R.id.plot_menu_delete);
		assertTrue(plants.isFinishing());
		assertTrue(records("A-102", PhysicalLocation.PLANT).isEmpty());
	}

	@Test
	public void groupRepeatedMeasuresAndKeepTheGroupAcrossPlots() {
		field(false);
		pref("PlantObservations", "Yes");
		plot("A-101").createPlant("1");
		PlotViewer viewer = plotViewer("A-101");
		// Each viewer's controller is copied out, because the next call to next() overwrites
		// shown.
		ActivityController<?> plotShown = shown;
		rowWith(viewer.getWindow().getDecorView(), "(PL)1").performClick();
		PlantViewer plants = next(viewer, PlantViewer.class);
		ActivityController<?> plantShown = shown;
		menu(plants, R.id.plot_menu_grouping);
		SelectGrouping grouping = next(plants, SelectGrouping.class);
		ListView factors = grouping.findViewById(R.id.factorList);
		assertEquals(1, factors.getCount());
		factors.setItemChecked(0, true);
		grouping.findViewById(R.id.selectSaveButton).performClick();
		// both viewers show the grouping on return
		plantShown.pause().resume();
		assertEquals("|Obs #|Grouping|PH|TC|HD|NT|DS|AC", cells(rowWith(plants.getWindow().getDecorView(), "Obs #")));
		plotShown.pause().resume();
		assertEquals("|Field|Suffix|Grouping|PH|TC|HD|NT|DS|AC", cells(rowWith(viewer.getWindow().getDecorView(), "Field")));

		viewer = plotViewer("A-102");
		View root = viewer.getWindow().getDecorView();
		assertEquals("|Field|Suffix|Grouping|PH|TC|HD|NT|DS|AC", cells(rowWith(root, "Field")));
		// The first cell's day-month text depends on when the record was made, so it is rewritten
		// to a fixed text; the grouping cell shows the Rep scale label.
		assertEquals("11-Jun|||rep two|61|||||", cells(rowWith(root, "61")).replaceAll("^\\d\\d-\\w+", "11-Jun"));
		viewer.findViewById(R.id.buttonPrevPlot).performClick();
		rowWith(viewer.getWindow().getDecorView(), "87.5").performClick();
		ObservationEditor editor = next(viewer, ObservationEditor.class);
		// In the editor the REP line is the second child of factorLayout, not the first as in the
		// viewers.
		assertEquals("REP: 1", ((TextView) ((ViewGroup) editor.findViewById(R.id.factorLayout)).getChildAt(1)).getText().toString());
		editor.findViewById(R.id.buttonNextPlot).performClick();
		// A-102's last record is in group 2; the editor keeps group 1
		assertEquals("Plot: A-102", text(editor, R.id.plotHeader));
		assertEquals("60", ((EditText) editorOf(editor, "Plant height")).getText().toString());
	}

	@Test
	public void takeAPhotoViewAndDeleteIt() throws Exception {
		field(false);
		PlotViewer viewer = plotViewer("A-101");
		rowWith(viewer.getWindow().getDecorView(), "87.5").performClick();
		ObservationEditor editor = next(viewer, ObservationEditor.class);
		editor.findViewById(R.id.buttonTakePicture).performClick();
		// Nothing is launched; the camera intent is taken from the shadow, and its output URI
		// names a file under the app's PlotImages folder.
		ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.galmelia.provider", uri.getAuthority());
		// the camera writes the picture where the app asked and answers OK
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("PlotImages"), uri.getLastPathSegment());
		Files.write(file.toPath(), jpeg());
		// Writing the file and answering RESULT_OK is what makes the editor store an Image for the
		// current record.
		shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);

		Observation observation = records("A-101", PhysicalLocation.OBSERVATION).get(0);
		List<Image> images = observation.getImages();
		assertEquals(1, images.size());
		assertEquals(file, images.get(0).getFile());
		db().getPlotDao().refresh(plot("A-101"));
		assertEquals(1, plot("A-101").getImagesCount());

		Gallery gallery = editor.findViewById(R.id.imagesGallery);
		// Clicking the first gallery item starts ImageViewer for a result.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		ShadowActivity.IntentForResult show = shadowOf(editor).getNextStartedActivityForResult();
		ImageViewer imageViewer = Robolectric.buildActivity(ImageViewer.class, show.intent).setup().get();
		assertEquals("Demo wheat trial", text(imageViewer, R.id.fieldNameText));
		assertEquals("A-101", text(imageViewer, R.id.plotNameText));
		imageViewer.findViewById(R.id.buttonDelete).performClick();
		assertTrue(imageViewer.isFinishing());
		// The viewer's result code and intent are handed to the editor by hand, because the two
		// controllers are separate; the editor then drops the image and its file.
		shadowOf(editor).receiveResult(show.intent, shadowOf(imageViewer).getResultCode(), shadowOf(imageViewer).getResultIntent());
		assertTrue(observation.getImages().isEmpty());
		assertFalse(file.exists());
		assertEquals(0, gallery.getAdapter().getCount());
	}

	@Test
	public void deleteAPlotOfAPlantsOnlyField() {
		field(true);
		pref("WarnOnDelete", "Yes");
		PlotViewer viewer = plotViewer("B-101");
		// With plantsOnly, the header names the entry Plant.
		assertEquals("Plant: B-101", text(viewer, R.id.plotHeader));
		menu(viewer, R.id.plot_menu_delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dwaButtonContinue).performClick();
		assertTrue(viewer.isFinishing());
		assertNull(plot("B-101"));
		// The CSV holds five plots, A-101 to A-103, B-101 and B-102, so four remain after the
		// delete.
		assertEquals(4, field.getPlotsList().size());
	}

	@Test
	public void findAPlotByNameOrBarcode() {
		field(false); // SearchFor unset: Settings shows Plot
		PlotViewer viewer = plotViewer("A-101");
		((TextView) viewer.findViewById(R.id.autocomplete_plot_name)).setText("A-103");
		viewer.findViewById(R.id.buttonSearchPlot).performClick();
		assertEquals("Plot: A-103", text(viewer, R.id.plotHeader));
		((TextView) viewer.findViewById(R.id.autocomplete_plot_name)).setText("Z-9");
		viewer.findViewById(R.id.buttonSearchPlot).performClick();
		// An unknown name gives a toast instead of changing the plot.
		assertEquals("Plot not found", ShadowToast.getTextOfLatestToast());
		scan(viewer, "B-101");
		assertEquals("Plot: B-101", text(viewer, R.id.plotHeader));

		add(viewer, R.id.rb_observation, 1);
		ObservationEditor editor = next(viewer, ObservationEditor.class);
		((TextView) editor.findViewById(R.id.autocomplete_plot_name)).setText("A-101");
		editor.findViewById(R.id.buttonSearchPlot).performClick();
		assertEquals("Plot: A-101", text(editor, R.id.plotHeader));
		scan(editor, "A-102");
		assertEquals("Plot: A-102", text(editor, R.id.plotHeader));

		// the table sorted by plot name, last first: the names still find their own plots
		pref("selectedFactor", "Plot");
		pref("selectedSortIndex", "1");
		pref("selectedSortTypeIndex", "0");
		viewer = plotViewer("B-102");
		((TextView) viewer.findViewById(R.id.autocomplete_plot_name)).setText("A-102");
		viewer.findViewById(R.id.buttonSearchPlot).performClick();
		assertEquals("Plot: A-102", text(viewer, R.id.plotHeader));
		add(viewer, R.id.rb_observation, 1);
		editor = next(viewer, ObservationEditor.class);
		((TextView) editor.findViewById(R.id.autocomplete_plot_name)).setText("B-101");
		editor.findViewById(R.id.buttonSearchPlot).performClick();
		assertEquals("Plot: B-101", text(editor, R.id.plotHeader));
	}

	// --- rules and slips on these paths ---

	@Test
	public void editorInPlantModeFollowsThePlantToItsPlot() {
		field(false);
		pref("PlantObservations", "Yes");
		// With OnPlotChange set to New Observation, Next plot starts a fresh record on the next
		// plant rather than opening an existing one.
		pref("OnPlotChange", "New Observation");
		Observation plant1 = plot("A-101").createPlant("1");
		plot("A-101").createPlant("2");
		Observation plant3 = plot("A-102").createPlant("1");
		PlotViewer viewer = plotViewer("A-101");
		rowWith(viewer.getWindow().getDecorView(), "(PL)1").performClick();
		PlantViewer plants = next(viewer, PlantViewer.class);
		add(plants, R.id.rb_observation, 1);
		ObservationEditor editor = next(plants, ObservationEditor.class);
		// the plot's index is kept, not the plant's (1 among the plants of all plots)
		assertEquals("0", PhnData.getData().getData("PLOT_INDEX"));

		((EditText) editorOf(editor, "Plant height")).setText("40");
		editor.findViewById(R.id.buttonNextPlot).performClick(); // next plant, a new record
		assertEquals("Plot: A-102", text(editor, R.id.plotHeader));
		assertEquals("Plot: A-102", text(editor, R.id.tv_title));
		((EditText) editorOf(editor, "Plant height")).setText("41");
		editor.findViewById(R.id.buttonSaveObj).performClick();
		// 40 was saved when the editor left plant1, and 41 on A-102's plant, each under its own
		// plot.
		assertEquals("40", value(plot("A-101").getPlantObservations(plant1.getId()).get(0), "Plant height"));
		assertEquals("41", value(plot("A-102").getPlantObservations(plant3.getId()).get(0), "Plant height"));
	}

	@Test
	public void plantEditorTitleOfAPlantsOnlyFieldNamesThePlot() {
		field(true);
		pref("PlantObservations", "Yes");
		plot("B-101").createPlant("1");
		PlotViewer viewer = plotViewer("B-101");
		rowWith(viewer.getWindow().getDecorView(), "(PL)1").performClick();
		PlantViewer plants = next(viewer, PlantViewer.class);
		add(plants, R.id.rb_observation, 1);
		ObservationEditor editor = next(plants, ObservationEditor.class);
		// In a plants-only field, the editor's title names the plant by its plot.
		assertEquals("Plant: B-101", text(editor, R.id.tv_title));
	}

	@Test
	public void aBlankStoredGroupFallsBackToOnPlotChange() {
		field(false);
		Observation first = records("A-101", PhysicalLocation.OBSERVATION).get(0);
		// A blank grouping value, not null, on the record the editor opens first.
		first.setGroupingValue("");
		db().getObservationDao().update(first);
		PlotViewer viewer = plotViewer("A-101");
		rowWith(viewer.getWindow().getDecorView(), "87.5").performClick();
		ObservationEditor editor = next(viewer, ObservationEditor.class);
		editor.findViewById(R.id.buttonNextPlot).performClick();
		// no group: the default of OnPlotChange, the plot's last record
		assertEquals("61", ((EditText) editorOf(editor, "Plant height")).getText().toString());
	}

	@Test
	public void autoAdvancePopupAsksForTheNextTrait() {
		field(false);
		pref("AutoAdvance", "Yes");
		PlotViewer viewer = plotViewer("A-101");
		add(viewer, R.id.rb_observation, 1);
		ObservationEditor editor = next(viewer, ObservationEditor.class);
		// Focus has to move from another view to the editor for the popup to appear; for Plant
		// height it names Tiller count.
		editor.findViewById(R.id.autocomplete_plot_name).requestFocus();
		editorOf(editor, "Plant height").requestFocus();
		assertEquals("Plot: Trait: Tiller count", popup());

		// the last simple editor has no next one: no popup
		pref("selectedvariables_" + field.getId(), String.valueOf(variate("Plant height").getId()));
		add(viewer, R.id.rb_observation, 1);
		editor = next(viewer, ObservationEditor.class);
		editor.findViewById(R.id.autocomplete_plot_name).requestFocus();
		// The earlier popup is dismissed, so isShowing below is false unless focusing Plant height
		// shows a new one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		editorOf(editor, "Plant height").requestFocus();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// no trait chosen: the editor opens with nothing to ask for
		pref("selectedvariables_" + field.getId(), "");
		add(viewer, R.id.rb_observation, 1);
		editor = next(viewer, ObservationEditor.class);
		assertEquals("Plot: A-101", text(editor, R.id.plotHeader));
	}

	private static String popup() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_info)).getText().toString();
	}

	@Test
	public void plantViewerStepsBackToTheLastPlantAndLinesUpItsTables() {
		field(false);
		pref("PlantObservations", "Yes");
		plot("A-101").createPlant("1");
		plot("A-101").createPlant("2");
		plot("A-102").createPlant("1");
		// grouping by Rep, as SelectGrouping stores it
		pref("groupingfactor_" + field.getId(), String.valueOf(variate("Rep").getId()));
		field.setGroupingValue(variate("Rep"));
		PlotViewer viewer = plotViewer("A-101");
		View root = viewer.getWindow().getDecorView();
		assertEquals("|Field|Suffix|Grouping|PH|TC|HD|NT|DS|AC", cells(rowWith(root, "Field")));
		// With grouping on, the plant row gains an empty Grouping cell after P1, so 75 moves one
		// column right.
		assertEquals("P-1|DEMO0|P1||75|||||", cells(rowWith(root, "DEMO0")));

		viewer.findViewById(R.id.buttonNextPlot).performClick();
		rowWith(viewer.getWindow().getDecorView(), "(PL)1").performClick();
		PlantViewer plants = next(viewer, PlantViewer.class);
		plants.findViewById(R.id.buttonPrevPlot).performClick();
		// A-101 is the first plot; its plants are listed newest first, so its last is plant 1
		assertEquals("Plot: A-101, plant: 1", text(plants, R.id.tv_title));

		// Two observations are added, so O(2) is the second.
		add(plants, R.id.rb_observation, 2);
		root = plants.getWindow().getDecorView();
		assertEquals("UN: A-101, ENT: 1, REP: 1", ((TextView) ((ViewGroup) plants.findViewById(R.id.factorLayout)).getChildAt(0)).getText().toString());
		assertEquals("|Obs #|Grouping|PH|TC|HD|NT|DS|AC", cells(rowWith(root, "Obs #")));
		// The limit -1 keeps trailing empty cells, so 9 equals the header's count: an empty label
		// cell plus eight columns, and the row lines up with the header.
		assertEquals(9, cells(rowWith(root, "O(2)")).split("\\|", -1).length);
	}

	@Test
	public void aClearedQuantityAddsNothing() {
		field(false);
		pref("PlantObservations", "Yes");
		plot("A-101").createPlant("1");
		PlotViewer viewer = plotViewer("A-101");
		clearTheQuantity(viewer);
		rowWith(viewer.getWindow().getDecorView(), "(PL)1").performClick();
		clearTheQuantity(next(viewer, PlantViewer.class));
		// Neither dialog added anything: A-101 still has only the fixture's one observation.
		assertEquals(1, records("A-101", PhysicalLocation.OBSERVATION).size());
	}

	/** Add, then an empty quantity: minus and OK leave the dialog open, plus counts from 0. */
	private static void clearTheQuantity(Activity viewer) {
		viewer.findViewById(R.id.buttonAddObservation).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText quantity = dialog.findViewById(R.id.et_obs_quantity);
		// An empty quantity: minus must not fail on it, and OK must keep the dialog open.
		quantity.setText("");
		dialog.findViewById(R.id.btn_minus).performClick();
		dialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_plus).performClick();
		// Plus on the empty field counts from 0, giving 1.
		assertEquals("1", quantity.getText().toString());
	}

	@Test
	public void plantViewerResumesAtTheLastPlantWithTheChosenTraits() {
		field(false);
		pref("PlantObservations", "Yes");
		plot("B-102").createPlant("1");
		PlotViewer viewer = plotViewer("B-102");
		rowWith(viewer.getWindow().getDecorView(), "(PL)1").performClick();
		PlantViewer plants = next(viewer, PlantViewer.class);
		plants.findViewById(R.id.buttonNextPlot).performClick(); // no later plant
		// traits chosen meanwhile, as SelectVariables stores them
		pref("selectedvariables_" + field.getId(), String.valueOf(variate("Plant height").getId()));
		// shown is PlantViewer's controller here; resuming it rereads the trait choice and keeps
		// the plant on screen.
		shown.pause().resume();
		assertEquals("Plot: B-102, plant: 1", text(plants, R.id.tv_title));
		// Only the chosen trait, Plant height, is left as a column.
		assertEquals("|Obs #|PH", cells(rowWith(plants.getWindow().getDecorView(), "Obs #")));
	}

	/** The barcode button, then the scanner's answer. */
	private static void scan(Activity activity, String code) {
		activity.findViewById(R.id.buttonBarcodeReader).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		// SCAN_RESULT and SCAN_RESULT_FORMAT are the extras the screens read from a barcode
		// scanner's answer.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a blank 4x4 bitmap at quality 90, a small image that decodes when the gallery
		// and viewer load it.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
