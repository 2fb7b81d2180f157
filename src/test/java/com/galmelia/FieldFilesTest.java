/*
 * Robolectric tests that drive the field export and import screens through their real buttons and
 * dialogs, then check the files and database rows they leave behind. Each test starts from
 * Fixtures.reset and builds activities with Robolectric. The next and pickFile helpers follow the
 * intents that a screen starts to reach the next screen. Screens finish their work on a worker
 * thread, so the helpers run the main looper until an exit dialog or toast appears. The CSV that
 * export writes to Downloads is the file the round-trip test imports. describe turns a field into
 * text so the field before export and after import can be compared as strings.
 */
package com.galmelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelia.activity.FileDialog;
import com.galmelia.csv.FieldCSVReader;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.ScaleDis;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.downloads.ProgressHandler;
import com.galmelia.utils.PhnPreferences;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Field files: export to a file, import from a file, the round trip, and the auto-backup. */
@RunWith(RobolectricTestRunner.class)
public class FieldFilesTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test so that static singletons, caches and backup counters from the
		// previous test cannot leak into this one.
		Fixtures.reset();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper so far; this is how messages posted from worker
		// threads reach dialogs and toasts in these tests.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Uses the intent that from started most recently. If no intent was started, getComponent
		// throws and the test fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Builds the target with that same intent, so the screen sees any extras the caller put in
		// it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the exit message that a screen's worker thread shows, returns its text and clicks Ok. */
	private static String awaitExitMessage() throws InterruptedException {
		// Polls 500 times with a 20 ms sleep between tries, about ten seconds in all, because the
		// worker thread ends at an unknown time.
		for (int i = 0; i < 500; i++) {
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is a subclass of AlertDialog, so it is excluded here; only a showing
			// dialog that is not a progress dialog counts as the exit message.
			if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				String message = shadowOf(dialog).getMessage().toString();
				// Clicking Ok closes the dialog, so a later call on the same screen waits for a
				// new message instead of returning this one again.
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
				return message;
			}
			Thread.sleep(20);
		}
		fail("no exit message");
		return null;
	}

	private static File downloadsFile(String label) {
		// For example, the label DEMO1_TRIAL gives Downloads/DEMO1_TRIAL/DEMO1_TRIAL.csv; the
		// export's image files go in that same folder.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), label + "/" + label + ".csv");
	}

	/** PlotsTable's menu, Export, then SaveFieldToFile's Save field; returns the exit message. */
	private static String export(PlotsTable plotsTable) throws InterruptedException {
		plotsTable.findViewById(R.id.btn_menu).performClick();
		// The field menu opens as a dialog, so its Export entry is looked up in the latest dialog
		// rather than in the activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.field_menu_export).performClick();
		SaveFieldToFile save = next(plotsTable, SaveFieldToFile.class);
		save.findViewById(R.id.saveFieldButton).performClick();
		return awaitExitMessage();
	}

	/** Picks file in FileDialog, opened by the screen's Select file, walking down from its start folder. */
	private static void pickFile(GetFieldFromFile screen, File file) {
		screen.findViewById(R.id.selectFieldFileButton).performClick();
		// The same intent is kept so it can be passed to receiveResult at the end, which ties the
		// result to this request.
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
		File start = new File(intent.getStringExtra(FileDialog.START_PATH));
		// Walks the relative path one name at a time and clicks one list row per name. For
		// example, a start of /storage and a file /storage/field.csv give a single click on
		// field.csv.
		for (java.nio.file.Path name : start.toPath().relativize(file.toPath())) {
			ListView list = dialog.getListView();
			int row = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				String text = (String) list.getAdapter().getItem(i);
				// Folders are listed with a trailing slash and files without one, so both forms
				// are matched. If no row matches, row stays -1.
				if (text.equals(name.toString()) || text.equals(name + "/")) {
					row = i;
				}
			}
			shadowOf(list).performItemClick(row);
		}
		// Clicking a file ends the dialog with its result set.
		assertTrue(dialog.isFinishing());
		// Hands the dialog's result code and intent back to the screen, as a finished activity for
		// result would.
		shadowOf(screen).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/** GetFieldFromFile: Select file (picked in FileDialog), then Get field; returns the exit message. */
	private static String importFile(ActivityController<GetFieldFromFile> controller, File file) throws InterruptedException {
		GetFieldFromFile screen = controller.get();
		pickFile(screen, file);
		// Checks that the screen took the picked path before Get field reads it.
		assertEquals(file.getAbsolutePath(), ((TextView) screen.findViewById(R.id.fieldFileNameTextView)).getText().toString());
		screen.findViewById(R.id.getFieldButton).performClick();
		return awaitExitMessage();
	}

	private static File inStorage(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Writes the text as UTF-8 at the storage root and replaces any earlier file with the same
		// name.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void exportWritesTheFieldCsvAndItsImages() throws Exception {
		Field field = Fixtures.sampleField();
		Observation observation = field.getPlotsList().get(0).getObservations().get(1);
		// Attaches an image with the bytes 7 and 8 to the second observation of the first plot,
		// and stores it so that the export lists it.
		Image image = new Image(observation);
		image.saveFile(new byte[] { 7, 8 }, ".jpg");
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getImageDao().create(image);
		PlotsTable plotsTable = Robolectric.buildActivity(PlotsTable.class).setup().get();

		assertEquals("Save field to file was successfull.", export(plotsTable));
		File csv = downloadsFile("DEMO1_TRIAL");
		String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
		// The Field section is made of key and value rows, each starting with an empty first cell.
		assertTrue(text, text.contains(",\"label\",\"DEMO1_TRIAL\"\n,\"fieldId\",\"DEMO1\"\n"));
		assertTrue(text, text.contains(",\"A-101\",\"OBSERVATION\",\"202406101030.00\""));
		// The image row names plot A-101 and observation 2, the 1-based place of the observation
		// at index 1.
		assertTrue(text, text.contains(",\"A-101\",\"2\",\"" + image.getFile().getName() + "\""));
		// The image file is copied next to the CSV under its own name with the same bytes.
		assertArrayEquals(new byte[] { 7, 8 }, Files.readAllBytes(new File(csv.getParentFile(), image.getFile().getName()).toPath()));
	}

	@Test
	public void importReadsAFileAndGoesToTheNewField() throws Exception {
		// Copies the sample text into storage, where the file dialog can reach it from its start
		// folder.
		File file = inStorage("field.csv", new String(Files.readAllBytes(Fixtures.SAMPLE_FIELD.toPath()), "UTF-8"));
		ActivityController<GetFieldFromFile> controller = Robolectric.buildActivity(GetFieldFromFile.class).setup();
		GetFieldFromFile screen = controller.get();
		// Go to field stays hidden until an import succeeds.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.gotoFieldButtonLayout).getVisibility());

		assertEquals("Get field from file was successfull", importFile(controller, file));
		Field field = Field.getByLabel("DEMO1_TRIAL");
		assertEquals(5, field.getPlotsList().size());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.gotoFieldButtonLayout).getVisibility());

		// A later resume keeps the import's created date.
		long created = field.getCreatedAt().getTime();
		// The 5 ms sleep makes sure that a resume which rewrote the created date would store a
		// different time.
		Thread.sleep(5);
		controller.pause().resume();
		assertEquals(created, field.getCreatedAt().getTime());

		screen.findViewById(R.id.gotoFieldButton).performClick();
		// Go to field makes the imported field the app's current field before it opens PlotsTable.
		assertEquals(field.getId(), ((PhenomApp) screen.getApplication()).getField().getId());
		PlotsTable plotsTable = next(screen, PlotsTable.class);
		String title = ((TextView) plotsTable.findViewById(R.id.customTitlebarLeft)).getText().toString();
		assertTrue(title, title.contains("Demo wheat trial (DEMO1_TRIAL)"));
	}

	@Test
	public void importRefusesBadFilesAndLeavesNoField() throws Exception {
		ActivityController<GetFieldFromFile> controller = Robolectric.buildActivity(GetFieldFromFile.class).setup();
		// A CSV with no Field section is refused with the reader's message. The same controller is
		// used for every import in this test, which works because awaitExitMessage closes each
		// exit dialog.
		assertEquals("Getting field from file failed.\nThis is not a field file: it has no Field section",
				importFile(controller, inStorage("plots.csv", "Plot,Entry\nA-101,1\n")));

		// A field file with a bad value fails after the field and some rows are stored.
		String sample = new String(Files.readAllBytes(Fixtures.SAMPLE_FIELD.toPath()), "UTF-8");
		// Changing "92" to "tall" makes a double trait value invalid; the message names the row,
		// the plot and the trait.
		assertEquals("Getting field from file failed.\nObservations row 5 (plot 'A-103'): 'tall' is not a valid double value for trait 'Plant height'",
				importFile(controller, inStorage("bad.csv", sample.replace("\"92\"", "\"tall\""))));
		// Even though the field and some rows were already stored, no field and no observations
		// are left.
		assertEquals(0, Field.getList().size());
		assertEquals(0, OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getObservationDao().countOf());
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.gotoFieldButtonLayout).getVisibility());

		// A field that is already stored is refused and kept as it is.
		Field field = Fixtures.sampleField();
		assertEquals("Getting field from file failed.\nA field named 'Demo wheat trial' already exists. Delete it before reading this file again.",
				importFile(controller, inStorage("field.csv", sample)));
		assertEquals(1, Field.getList().size());
		// The 8 observations of the sample field that was already stored are unchanged.
		assertEquals(8, field.getObservationsList().size());
	}

	/** The parts of a field a user sees, in a form two fields can be compared by. */
	private static String describe(Field field) throws Exception {
		// Only values are compared, never row ids, because an import gives its field new ids.
		StringBuilder sb = new StringBuilder(field.getName() + "|" + field.getLabel() + "|" + field.getFieldId() + "|" + field.getDesc() + "\n");
		List<Variate> variates = field.getVariatesList();
		for (Variate v : variates) {
			sb.append(v.getName()).append('|').append(v.getAbbr()).append('|').append(v.getType()).append('|')
					.append(v.getDataType()).append('|').append(v.isMultiple()).append('|')
					.append(v.hasScaleCon() ? v.getScaleCon().getStart() + ";" + v.getScaleCon().getEnd() : "");
			for (ScaleDis scale : v.getScaleDisList()) {
				sb.append('|').append(scale.getValue()).append('=').append(scale.getDesc());
			}
			sb.append('\n');
		}
		Map<Integer, String> plotNames = new HashMap<Integer, String>();
		for (Plot p : field.getPlotsList()) {
			plotNames.put(p.getId(), p.getName());
			// Each plot's line carries its star and its observation, selection and image counts.
			sb.append(p.getName()).append('|').append(p.isStarred()).append('|').append(p.getObservationsCount()).append('|')
					.append(p.getSelectionsCount()).append('|').append(p.getImagesCount()).append('\n');
		}
		List<Observation> observations = field.getObservationsList();
		// getMatrix returns one row of strings per observation, in variate order, so values[i]
		// belongs to observations.get(i).
		String[][] values = VariateData.getMatrix(observations, variates);
		for (int i = 0; i < observations.size(); i++) {
			Observation o = observations.get(i);
			// Plot ids are mapped to plot names because the ids differ after a re-import. For the
			// method, only whether one is set is compared.
			sb.append(plotNames.get(o.getPlot().getId())).append('|').append(o.getPhysicalLocation()).append('|')
					.append(o.getDate().getTime()).append('|').append(o.getUuid()).append('|').append(o.getPlant()).append('|')
					.append(o.getSuffix()).append('|').append(o.getMethod() != null).append('|').append(o.getLongitude()).append('|')
					.append(o.getLatitude()).append('|').append(Arrays.toString(values[i]));
			for (Image image : o.getImages()) {
				// Each image adds its uuid and its file bytes, so the imported copy must hold the
				// same content.
				sb.append('|').append(image.getUuid()).append(Arrays.toString(Files.readAllBytes(image.getFile().toPath())));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	@Test
	public void exportedFieldImportsAsTheSameField() throws Exception {
		Field field = Fixtures.sampleField();
		Plot plot = field.getPlotsList().get(2);
		Observation observation = plot.getObservations().get(1);
		Image image = new Image(observation);
		// Puts the image with the bytes 1, 2 and 3 on the second observation of the third plot.
		image.saveFile(new byte[] { 1, 2, 3 }, ".jpg");
		OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getImageDao().create(image);
		plot.setImagesCount();
		PlotsTable plotsTable = Robolectric.buildActivity(PlotsTable.class).setup().get();
		// The user stars the first plot.
		ViewGroup table = (ViewGroup) plotsTable.findViewById(R.id.plotInfoTable);
		// The star is set through the table's first checkbox, as a user would do it, so the export
		// has to carry a star that was made in the UI.
		CheckBox star = firstCheckBox(table);
		star.performClick();
		assertTrue(star.isChecked());

		assertEquals("Save field to file was successfull.", export(plotsTable));
		// before is read back from the database after the export, so it shows the stored state of
		// the field, star included.
		String before = describe(Field.getByLabel("DEMO1_TRIAL"));
		assertTrue(before, before.contains("A-101|true|"));
		assertTrue(before, before.contains("1=low|2=mid|3=high"));
		// The field is deleted so that the import is not refused for a duplicate name.
		field.delete();

		ActivityController<GetFieldFromFile> controller = Robolectric.buildActivity(GetFieldFromFile.class).setup();
		assertEquals("Get field from file was successfull", importFile(controller, downloadsFile("DEMO1_TRIAL")));
		// The whole description must match: variates, scales, plots, observations, values and
		// image bytes.
		assertEquals(before, describe(Field.getByLabel("DEMO1_TRIAL")));
	}

	private static CheckBox firstCheckBox(ViewGroup group) {
		// Searches depth first in child order and returns the first CheckBox it finds, or null if
		// there is none.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			CheckBox box = child instanceof CheckBox ? (CheckBox) child
					: child instanceof ViewGroup ? firstCheckBox((ViewGroup) child) : null;
			if (box != null) {
				return box;
			}
		}
		return null;
	}

	/** The first value cell that the obs mode grid shows for the variate at this column. */
	private static TextView firstCell(ViewGroup group, int variate) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Integer.valueOf(...).equals also covers a child with no tag.
			TextView cell = Integer.valueOf(variate).equals(child.getTag(R.string.tag_key_1)) ? (TextView) child : null;
			if (child instanceof ViewGroup) {
				// For a ViewGroup, the result of the search inside it replaces any match on the
				// group itself, so only descendants can be returned.
				cell = firstCell((ViewGroup) child, variate);
			}
			if (cell != null) {
				return cell;
			}
		}
		return null;
	}

	@Test
	public void everyTenthSavedChangeRewritesTheBackup() throws Exception {
		Fixtures.sampleField();
		// Turns on the auto-backup before the screens are built.
		PhnPreferences.getPreferences().savePreference("AutoBackup", "Yes");
		MainMenu mainMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ListView fields = (ListView) mainMenu.findViewById(R.id.fieldsList);
		// Opens the field through the main menu's first row, so that PlotsTable is reached the way
		// a user reaches it.
		shadowOf(fields).performItemClick(0);
		PlotsTable plotsTable = next(mainMenu, PlotsTable.class);
		// Switches to the obs mode grid, whose cells carry variate column tags.
		plotsTable.findViewById(R.id.btn_mode).performClick();
		TextView cell = firstCell((ViewGroup) plotsTable.findViewById(R.id.plotInfoTable), 0);
		File csv = downloadsFile("DEMO1_TRIAL");
		for (int i = 1; i <= 10; i++) {
			// The file is checked before each edit, which proves that none of the first nine saved
			// changes wrote a backup.
			assertFalse(csv.exists());
			cell.performClick();
			AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
			// The edits store 101 to 110, so the tenth change writes 110.
			firstEditText((ViewGroup) edit.getWindow().getDecorView()).setText(String.valueOf(100 + i));
			edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		// The backup runs off the main thread, so the test waits up to about ten seconds for its
		// toast.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("Field was saved to a file successfully.", ShadowToast.getTextOfLatestToast());
		String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
		assertTrue(text, text.contains("\"110\""));
	}

	private static EditText firstEditText(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			EditText text = child instanceof EditText ? (EditText) child
					: child instanceof ViewGroup ? firstEditText((ViewGroup) child) : null;
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	@Test
	public void cancelDeletesTheFieldOfTheRead() throws Exception {
		// deleteField is called on the reader from inside its own read, which is how a cancel
		// during the read is simulated.
		final FieldCSVReader reader = new FieldCSVReader();
		// The cancel comes while the reader stores the field.
		ProgressHandler handler = new ProgressHandler(new ProgressDialog(RuntimeEnvironment.getApplication()), null) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Every message sent through a Handler passes through sendMessageAtTime. The
				// cancel fires when the reader announces the task whose text starts with "Creating
				// field".
				if (msg.what == NEW_TASK && String.valueOf(msg.obj).startsWith("Creating field")) {
					reader.deleteField();
				}
				// Returns true without queuing, so no progress dialog is updated.
				return true;
			}
		};
		// A read that is cancelled returns null, and no field is kept.
		assertNull(reader.read(Fixtures.SAMPLE_FIELD, handler, false));
		assertEquals("Reading the field was cancelled", reader.getError());
		assertEquals(0, Field.getList().size());

		// A cancel that comes once the read is done deletes the field read.
		assertNotNull(reader.read(Fixtures.SAMPLE_FIELD, null, false));
		reader.deleteField();
		assertEquals(0, Field.getList().size());
	}
}
