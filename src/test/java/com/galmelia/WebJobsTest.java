/*
 * Robolectric tests of GetFieldMenu's web screens: field download, update of the open field,
 * analyses and sign-in. setUp gives each test fresh fixtures and a started FieldServer. Each test
 * walks MainMenu and GetFieldMenu with openFromMenu and next, fills editors found as the last
 * child of a table row, and presses Ok. Because the work finishes later on the main looper, the
 * waitForDialog and waitFor helpers poll it until a dialog title or a status text appears. Results
 * are checked in Field.getList(), in files under the server's data directory, and in the token
 * SSOManager holds.
 */
package com.galmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.galmelia.data.Field;
import com.galmelia.data.Plot;
import com.galmelia.stub.FieldServer;
import com.galmelia.utils.PhnPreferences;
import com.microsoft.aad.adal.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The web jobs of GetFieldMenu against the stand-in server: download, update, analyses, sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

	private FieldServer server;

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
		server = Fixtures.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void downloadsAFieldAndGoesToIt() throws Exception {
		GetFieldFromWeb form = openFromMenu(R.id.getFieldFromWebText, GetFieldFromWeb.class);
		// Only the input class is compared, so a URI variation of text input still passes.
		assertEquals(InputType.TYPE_CLASS_TEXT, linkEditor(form).getInputType() & InputType.TYPE_MASK_CLASS);
		fieldEditor(form).setText("DEMO1");
		form.findViewById(R.id.webOkButton).performClick();
		goToLoadedField(form);

		List<Field> fields = Field.getList();
		assertEquals(1, fields.size());
		Field field = fields.get(0);
		assertEquals("DEMO1", field.getFieldId());
		// These counts are those of DEMO1 as served by the server.
		assertEquals(5, field.getPlotsList().size());
		assertEquals(8, field.getObservationsList().size());
		assertEquals(9, field.getVariatesList().size());
		assertTrue(scaleImage("DEMO1", "Disease score_3.jpg").isFile());
	}

	@Test
	public void refusesAnUnknownCodeAndAStoredOne() throws Exception {
		GetFieldFromWeb form = openFromMenu(R.id.getFieldFromWebText, GetFieldFromWeb.class);
		fieldEditor(form).setText("NOPE");
		form.findViewById(R.id.webOkButton).performClick();
		// Asking for "Exit message" by name lets it be returned, since waitForDialog checks the
		// asked title before it fails on that dialog.
		waitForDialog("Exit message");
		assertEquals("Field NOPE not found", ShadowToast.getTextOfLatestToast());
		assertTrue(Field.getList().isEmpty());

		// A plain download of a code already stored is no update: it stays refused.
		Fixtures.sampleField();
		fieldEditor(form).setText("DEMO1");
		form.findViewById(R.id.webOkButton).performClick();
		assertNotNull(waitForDialog(form.getString(R.string.download_failed)));
		assertEquals(1, Field.getList().size());
	}

	@Test
	public void updatesTheOpenFieldWithTheServersCopy() throws Exception {
		Field old = Fixtures.sampleField();
		File csv = new File(server.getDataDir(), "fields/DEMO1/field.csv");
		// The served copy gets a new description and one more plot row, inserted before the
		// observations section, so the update yields "Newer copy" and six plots.
		String copy = new String(Files.readAllBytes(csv.toPath()), "UTF-8")
				.replace("Small sample field served by the stand-in server", "Newer copy")
				.replace("\"End\",\"Observations\"", ",\"B-103\",\"PLOT\",\"202404151000.00\",\"1006\",\"3d7b0e5e-57c1-4f0a-9d3e-7c2e4a1b0006\"\n\"End\",\"Observations\"");
		Files.write(csv.toPath(), copy.getBytes("UTF-8"));
		PlotsTable table = Robolectric.buildActivity(PlotsTable.class).setup().get();

		// Two records added at once on A-101's screen are unsent edits: Update is refused.
		((View) find(table.getWindow().getDecorView(), "A-101").getParent()).performLongClick();
		PlotViewer viewer = next(table, PlotViewer.class);
		addTwo(viewer);
		clickUpdate(table);
		assertNull(shadowOf(table).getNextStartedActivity());
		assertEquals("This field cannot be updated.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// So are two added at once on a plant's screen.
		old.isChanged = false;
		PhnPreferences.getPreferences().savePreference("PlantObservations", "Yes");
		Plot.getByName(old, "A-102").createPlant("1");
		// The viewer moves to the next plot, where the plant made on A-102 is listed as "(PL)1".
		viewer.findViewById(R.id.buttonNextPlot).performClick();
		((View) find(viewer.getWindow().getDecorView(), "(PL)1").getParent()).performClick();
		addTwo(next(viewer, PlantViewer.class));
		clickUpdate(table);
		assertNull(shadowOf(table).getNextStartedActivity());

		// With no unsent edits, Update opens GetFieldFromWeb with DEMO1 already in the field
		// editor.
		old.isChanged = false;
		clickUpdate(table);
		GetFieldFromWeb form = next(table, GetFieldFromWeb.class);
		assertEquals("DEMO1", fieldEditor(form).getText().toString());
		form.findViewById(R.id.webOkButton).performClick();
		goToLoadedField(form);

		List<Field> fields = Field.getList();
		assertEquals(1, fields.size());
		assertEquals("Newer copy", fields.get(0).getDesc());
		assertEquals(6, fields.get(0).getPlotsList().size());
	}

	@Test
	public void storesTheServersAnalysesOnThePlots() throws Exception {
		Field field = Fixtures.sampleField();
		GetAnalysesFromWeb screen = openFromMenu(R.id.getAnalysesFromWebText, GetAnalysesFromWeb.class);
		TextView status = (TextView) screen.findViewById(R.id.statusText);
		((EditText) screen.findViewById(R.id.passwordEditor)).setText("wrong");
		screen.findViewById(R.id.okButton).performClick();
		waitFor(status, screen.getString(R.string.download_failed));

		((EditText) screen.findViewById(R.id.passwordEditor)).setText("demo");
		screen.findViewById(R.id.okButton).performClick();
		waitFor(status, "1 analyses stored");
		File stored = Plot.getByName(field, "A-101").getAnalysisFile("summary.txt");
		// Compared with the sample's source file, not the server's data directory.
		File served = new File(Fixtures.SAMPLE, "fields/DEMO1/analyses/A-101/summary.txt");
		assertEquals(new String(Files.readAllBytes(served.toPath()), "UTF-8"), new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
	}

	@Test
	public void signsInAndDownloadsWithTheToken() throws Exception {
		PhnPreferences.getPreferences().savePreference("SSOLogin", "Yes");
		Files.write(new File(server.getDataDir(), "sso.properties").toPath(),
				"clientId=app\ntenant=trials\ninstance=https://login.example/\npostLogoutRedirectUri=https://app.example/\n".getBytes("UTF-8"));
		GetFieldFromWeb form = openFromMenu(R.id.getFieldFromWebText, GetFieldFromWeb.class);
		fieldEditor(form).setText("DEMO1");
		form.findViewById(R.id.webOkButton).performClick();
		goToLoadedField(form);

		String token = SSOManager.getInstance().getSsoToken();
		assertTrue(token, token.startsWith("standin-app-"));
		assertEquals(token, new String(Files.readAllBytes(new File(server.getDataDir(), "last_token.txt").toPath()), "UTF-8"));
		assertEquals(1, Field.getList().size());

		// The sign-in's log file gets no personal data, and takes entries that carry no error code.
		java.lang.reflect.Field pii = Logger.class.getDeclaredField("enablePII");
		java.lang.reflect.Field logger = Logger.class.getDeclaredField("externalLogger");
		pii.setAccessible(true);
		logger.setAccessible(true);
		assertFalse((Boolean) pii.get(Logger.getInstance()));
		((Logger.ILogger) logger.get(Logger.getInstance())).Log("tag", "message", null, Logger.LogLevel.Verbose, null);
	}

	@Test
	public void aSignInTheServerDoesNotAnswerSaysSo() throws Exception {
		PhnPreferences.getPreferences().savePreference("SSOLogin", "Yes");
		GetFieldFromWeb form = openFromMenu(R.id.getFieldFromWebText, GetFieldFromWeb.class);
		// Stopped after the form opens, so the sign-in request that Ok starts gets no answer.
		server.stop();
		form.findViewById(R.id.webOkButton).performClick();
		// Polls at most 30 s for the toast, idling the main looper on each pass.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && ShadowToast.getTextOfLatestToast() == null; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
	}

	/** MainMenu, "Get field", then the given GetFieldMenu entry. */
	private static <T extends Activity> T openFromMenu(int entry, Class<T> screen) {
		// Starts from MainMenu so each screen gets the intent and extras the menus give it.
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		main.findViewById(R.id.getFieldText).performClick();
		GetFieldMenu menu = next(main, GetFieldMenu.class);
		menu.findViewById(entry).performClick();
		return next(menu, screen);
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Fails with a NullPointerException if from started no activity.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static EditText linkEditor(GetFieldFromWeb form) {
		TableRow row = (TableRow) form.findViewById(R.id.webLinkTableRow);
		// The editor is the last view of the link row, after its label.
		return (EditText) row.getChildAt(row.getChildCount() - 1);
	}

	private static EditText fieldEditor(GetFieldFromWeb form) {
		TableRow row = (TableRow) form.findViewById(R.id.webFieldTableRow);
		return (EditText) row.getChildAt(row.getChildCount() - 1);
	}

	/** The Add of PlotViewer or PlantViewer with a quantity of two. */
	private static void addTwo(Activity viewer) {
		// The success toast confirms that the records exist before Update is tried.
		viewer.findViewById(R.id.buttonAddObservation).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_plus).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertEquals("Observations created successfully", ShadowToast.getTextOfLatestToast());
	}

	private static void clickUpdate(PlotsTable table) {
		table.findViewById(R.id.btn_menu).performClick();
		// Each idle shows the menu dialog or delivers the Update click's result before the caller
		// asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.field_menu_update).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for "Field loaded", answers Yes and checks that PlotsTable opens on the stored field. */
	private static void goToLoadedField(GetFieldFromWeb form) throws InterruptedException {
		// Yes on "Field loaded" must start PlotsTable.
		waitForDialog("Field loaded").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PlotsTable table = next(form, PlotsTable.class);
		Field shown = ((PhenomApp) RuntimeEnvironment.getApplication()).getField();
		// The app's open field must be the one just stored, and the table must list plot A-101.
		assertEquals(Field.getList().get(0).getId(), shown.getId());
		assertTrue(shows(table.getWindow().getDecorView(), "A-101"));
	}

	private static AlertDialog waitForDialog(String title) throws InterruptedException {
		// Polls for up to 60 s; only a showing dialog counts, and its title is compared exactly.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String shown = dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
			if (title.equals(shown)) {
				return dialog;
			}
			// An "Exit message" dialog that was not asked for fails the wait at once with its
			// message, instead of waiting for the timeout.
			if ("Exit message".equals(shown)) {
				throw new AssertionError(String.valueOf(shadowOf(dialog).getMessage()));
			}
		}
		throw new AssertionError("no dialog " + title);
	}

	private static void waitFor(TextView view, String text) throws InterruptedException {
		// Polls for up to 30 s; the assertion after the loop reports the last text if the wanted
		// one never appeared.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !text.equals(view.getText().toString()); Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, view.getText().toString());
	}

	private static boolean shows(View view, String text) {
		return find(view, text) != null;
	}

	/** The text view showing exactly this text, or null. */
	private static TextView find(View view, String text) {
		// A depth-first search in child order returns the first text view whose whole text
		// matches; partial matches do not count.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static File scaleImage(String objectId, String name) {
		// Scale images are expected in the public Downloads directory, under the field's code.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), objectId + "/scale_images/" + name);
	}
}
