/*
 * Robolectric tests that drive the app's upload screens and the services they start, against a
 * local FieldServer from Fixtures or, in one test, a recording HttpServer. A test clicks through
 * the screens, using open to follow each activity the previous screen started, and presses Ok.
 * runService then finds the started service and runs it until it stops itself. Assertions read
 * what the server stored, the text of notification 54 (field) or 1 (images), the latest toast, and
 * the field's isChanged flag. Fixtures.reset runs before every test, and a started server is kept
 * in a field so that tearDown stops it.
 */
package com.galmelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.stub.FieldServer;
import com.galmelia.uploads.UnityFieldUploader;
import com.galmelia.utils.PhnPreferences;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/**
	 * Set only by tests that use FieldServer; it stays null in the test that records requests with
	 * its own HttpServer, so tearDown must check for null.
	 */
	private FieldServer server;

	@Before
	public void setUp() throws Exception {
		Fixtures.reset();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The cast assumes the manifest's Application class is PhenomApp; the tests read and set the
	 * open field through it.
	 */
	private static PhenomApp app() {
		return (PhenomApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * Follows the activity that from started last, asserts its class, and builds it from that same
	 * intent so its extras reach it; if from started nothing, intent is null and the call fails
	 * with a NullPointerException.
	 */
	private static <T extends Activity> T open(Class<T> type, Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the service the screens start (CSV writing and sign-in run on threads), runs it as the system would until it stops itself, and returns its intent. */
	private static Intent runService() throws Exception {
		Intent intent = null;
		// Polls at most 200 times, about 10 s of 50 ms sleeps: idling the main looper runs
		// callbacks posted by the screens' threads, one of which starts the service; the sleep is
		// skipped once a service is found.
		for (int i = 0; i < 200 && intent == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app()).getNextStartedService();
			Thread.sleep(intent == null ? 50 : 0);
		}
		assertNotNull("no service started", intent);
		// The class comes from the intent's component, so one helper runs both SaveFieldService
		// and SaveImagesService; Robolectric only records startService, so the test builds the
		// service and calls startCommand (flags 0, start id 1) itself.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		// The work may end on another thread, so this waits up to 200 × 50 ms for stopSelf; the
		// idle after it delivers the toasts and notification updates posted to the main looper
		// before the caller asserts on them.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Returned so callers can read the PARAM_IN_FILENAME extra and compare that file with the
		// server's copy.
		return intent;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Text of SaveFieldService's status notification. */
	private static String fieldStatus() {
		// The field service's notification uses a custom RemoteViews layout, so its text is read
		// by inflating the content view and finding status_text.
		Notification status = shadowOf(notifications()).getNotification(54);
		return ((TextView) status.contentView.apply(app(), null).findViewById(R.id.status_text)).getText().toString();
	}

	/** Text of SaveImagesService's notification. */
	private static String imagesStatus() {
		// Unlike the field service's notification, this one carries its text in the standard
		// EXTRA_TEXT extra.
		return shadowOf(notifications()).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Starts SaveFieldService as UnityFieldUploader does, on the sample CSV. */
	private static void startFieldUpload(String link, String password) {
		// The link is passed in so a test can aim at its own recorder; the password picks the
		// server's answer, where "demo" succeeds and "wrong" yields a failure status.
		app().startService(new Intent(app(), com.galmelia.service.SaveFieldService.class)
				.putExtra("PARAM_IN_LINK", link).putExtra("PARAM_IN_FILENAME", Fixtures.SAMPLE_FIELD.getAbsolutePath())
				.putExtra("PARAM_IN_FIELDCODE", "DEMO1").putExtra("PARAM_IN_USERNAME", "demo")
				.putExtra("PARAM_IN_PASSWORD", password).putExtra("PARAM_IN_PLANTS_ONLY", "1"));
	}

	private static String link() {
		// The link preference the screens read; the failure test reuses it after stopping the
		// server, so the post finds nothing listening.
		return PhnPreferences.getPreferences().getPreference("Link");
	}

	/** The input class of a screen's link editor, the last view of its link row. */
	private static int linkClass(Activity screen) {
		TableRow row = (TableRow) screen.findViewById(R.id.webLinkTableRow);
		// Masking keeps only the input class, so TYPE_CLASS_TEXT with a URI variation (0x11) still
		// compares equal to TYPE_CLASS_TEXT (0x1).
		return ((EditText) row.getChildAt(row.getChildCount() - 1)).getInputType() & InputType.TYPE_MASK_CLASS;
	}

	@Test
	public void plotsTableSendPostsTheFieldCsv() throws Exception {
		server = Fixtures.startServer();
		Fixtures.sampleField().isChanged = true; // as an edit of the field would
		PlotsTable table = Robolectric.buildActivity(PlotsTable.class).setup().get();
		// The menu button opens a dialog whose send entry starts UnityFieldUploader.
		table.findViewById(R.id.btn_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.field_menu_send).performClick();
		UnityFieldUploader uploader = open(UnityFieldUploader.class, table);
		// Runs the uploader's posted setup before its link row is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(InputType.TYPE_CLASS_TEXT, linkClass(uploader));
		uploader.findViewById(R.id.webOkButton).performClick();
		Intent sent = runService();

		// What a later download of DEMO1 serves is the CSV the screen wrote and sent.
		assertArrayEquals(Files.readAllBytes(new File(sent.getStringExtra("PARAM_IN_FILENAME")).toPath()),
				Files.readAllBytes(new File(server.getDataDir(), "fields/DEMO1/field.csv").toPath()));
		assertEquals("DEMO1 : saved", fieldStatus());
		// A successful save clears the open field's flag, and the Update entry used below depends
		// on that.
		assertFalse(app().getField().isChanged);
		// The open table's Update now runs: it opens the download of DEMO1.
		table.findViewById(R.id.btn_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.field_menu_update).performClick();
		// Null here would mean the table refused Update and started nothing.
		Intent update = shadowOf(table).getNextStartedActivity();
		assertNotNull("Update refused", update);
		assertEquals(GetFieldFromWeb.class.getName(), update.getComponent().getClassName());
		// Android 12+ refuses a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE (target SDK 34).
		assertTrue(shadowOf(shadowOf(notifications()).getNotification(54).contentIntent).isImmutable());
	}

	/** With SSO on and the sample field stored: MainMenu, "Save field", "Save to web"; the Ok of UnityFieldUploader. */
	private static View okOfUploaderWithSso() {
		// With SSOLogin set to Yes, the uploader's Ok signs in before any service is started.
		PhnPreferences.getPreferences().savePreference("SSOLogin", "Yes");
		Fixtures.sampleField();
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		main.findViewById(R.id.saveFieldText).performClick();
		SaveFieldMenu menu = open(SaveFieldMenu.class, main);
		menu.findViewById(R.id.saveFieldToWebText).performClick();
		// Only the Ok button is returned, so the failure test can press it again after a first
		// failure.
		return open(UnityFieldUploader.class, menu).findViewById(R.id.webOkButton);
	}

	@Test
	public void signsInBeforeTheUploadWhenSsoIsOn() throws Exception {
		server = Fixtures.startServer();
		// The server reads sso.properties from its data directory and uses it to answer the app's
		// sign-in request.
		Files.write(new File(server.getDataDir(), "sso.properties").toPath(),
				"clientId=app\ntenant=t1\ninstance=https://login.example/\npostLogoutRedirectUri=x\n".getBytes());
		okOfUploaderWithSso().performClick();
		runService();

		String token = SSOManager.getInstance().getSsoToken();
		assertTrue(token, token.startsWith("standin-app-"));
		// The server writes the token it received to last_token.txt, so this equality shows that
		// the upload carried the token held by SSOManager.
		assertEquals(token, new String(Files.readAllBytes(new File(server.getDataDir(), "last_token.txt").toPath())));
		assertEquals("DEMO1 : saved", fieldStatus());
	}

	@Test
	public void aFailedSignInGivesOkBack() throws Exception {
		server = Fixtures.startServer(); // with no sso.properties its answer has no clientId
		View ok = okOfUploaderWithSso();
		// The first round has the server up but without sso.properties, and the second has it
		// stopped; both must end in the same toast with Ok enabled again.
		for (boolean down : new boolean[]{false, true}) {
			if (down) {
				server.stop();
			}
			// Cleared each round so that the wait below sees only this round's toast.
			ShadowToast.reset();
			ok.performClick();
			// Ok is disabled while the sign-in runs, which prevents a second request.
			assertFalse(ok.isEnabled());
			// Polls at most 300 × 100 ms, about 30 s, idling the looper so the toast posted by the
			// sign-in thread is shown.
			for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
			assertTrue(ok.isEnabled());
		}
		// Neither failed sign-in may start an upload service.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void aFailedPostSaysSoAndLeavesTheFieldChanged() throws Exception {
		server = Fixtures.startServer();
		Field field = Fixtures.sampleField();
		field.isChanged = true;

		// The server answers a status other than success, with its message.
		startFieldUpload(link(), "wrong");
		// The "wrong" password makes the server answer with a non-success status together with the
		// message checked below.
		runService();
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		assertEquals("DEMO1 : Saving the field failed", fieldStatus());
		assertTrue(field.isChanged);

		// The server is down: no answer at all.
		server.stop();
		startFieldUpload(link(), "demo");
		runService();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
		assertEquals("DEMO1 : Saving the field failed", fieldStatus());
		assertTrue(field.isChanged);
	}

	@Test
	public void aSavedPostSendsPlantsOnlyAndClearsOnlyTheUploadedField() throws Exception {
		// One entry per request the recorder receives: the value of its plantsOnly header.
		final List<String> plantsOnly = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which is read back when the link is built.
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", ex -> {
			plantsOnly.add(ex.getRequestHeaders().getFirst("plantsOnly"));
			// A status of 1 is what the service treats as success, as the "saved" status below
			// confirms.
			byte[] ok = "{\"status\":1}".getBytes();
			ex.sendResponseHeaders(200, ok.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(ok);
			}
		});
		recorder.start();
		Fixtures.sampleField();
		// The app's open field is now T2, marked changed, while the upload names DEMO1; the last
		// assertion checks that the success clears only the field with the uploaded code.
		Field other = new Field("Another trial", "T2", false);
		other.setFieldId("T2");
		other.isChanged = true;
		app().setField(other);
		try {
			startFieldUpload("http://127.0.0.1:" + recorder.getAddress().getPort() + "/", "demo");
			runService();
		} finally {
			recorder.stop(0);
		}
		// "[1]" means exactly one request, whose header carried the "1" given as
		// PARAM_IN_PLANTS_ONLY.
		assertEquals("[1]", plantsOnly.toString());
		assertEquals("DEMO1 : saved", fieldStatus());
		assertTrue(other.isChanged);
	}

	@Test
	public void saveFieldToWebPostsTheObservationsAsJson() throws Exception {
		server = Fixtures.startServer();
		Field field = Fixtures.sampleField();
		field.isChanged = true;
		// An observation made without a location fix; B-102's selection has none either.
		Plot.getByName(field, "A-102").createObservation("1");
		SaveFieldToWeb screen = Robolectric.buildActivity(SaveFieldToWeb.class).setup().get();
		assertEquals(InputType.TYPE_CLASS_TEXT, linkClass(screen));
		screen.findViewById(R.id.webOkButton).performClick();
		Intent sent = runService();

		byte[] json = Files.readAllBytes(new File(sent.getStringExtra("PARAM_IN_FILENAME")).toPath());
		JSONArray observations = new JSONObject(new String(json)).getJSONArray("observations");
		// The sample field's observations plus the one created on A-102 above.
		assertEquals(4, observations.length());
		// Only A-101's and A-103's observations have a location: the others are sent without.
		int located = 0;
		for (int i = 0; i < observations.length(); i++) {
			// Counts keys rather than values: an observation with no location has no latitude key
			// at all.
			located += observations.getJSONObject(i).has("latitude") ? 1 : 0;
		}
		assertEquals(2, located);
		// Filed under the field's code, which clears the open field's changed flag.
		assertArrayEquals(json, Files.readAllBytes(new File(server.getDataDir(), "fields/DEMO1/observations.json").toPath()));
		assertEquals("DEMO1 : saved", fieldStatus());
		assertFalse(field.isChanged);
	}

	private static List<Image> addImages(Field field, int count) {
		// Every image is attached to the field's first observation of location OBSERVATION; one
		// byte per file is enough for the zip.
		Observation observation = field.getObservationsList(Observation.PhysicalLocation.OBSERVATION).get(0);
		List<Image> images = new ArrayList<Image>();
		for (int i = 0; i < count; i++) {
			Image image = new Image(observation);
			image.saveFile(new byte[] { (byte) i }, i + ".jpg"); // one name per image
			// Storing each image through the DAO is what makes the upload find it as new.
			Fixtures.helper().getImageDao().create(image);
			images.add(image);
		}
		return images;
	}

	private Set<String> listedImages() throws Exception {
		Set<String> uuids = new HashSet<String>();
		// Each line of the server's images.csv holds, in its second column and quoted, the uuid of
		// one received image; a set makes the check ignore order.
		for (String line : Files.readAllLines(new File(server.getDataDir(), "fields/DEMO1/images/images.csv").toPath())) {
			uuids.add(line.split(",")[1].replace("\"", ""));
		}
		return uuids;
	}

	/**
	 * Returns the screen so the caller can check that the finished status closes it.
	 */
	private static SaveImagesToWeb uploadImagesFrom(SaveFieldMenu menu) throws Exception {
		menu.findViewById(R.id.saveImagesToWebText).performClick();
		SaveImagesToWeb screen = open(SaveImagesToWeb.class, menu);
		assertEquals(InputType.TYPE_CLASS_TEXT, linkClass(screen));
		screen.findViewById(R.id.webOkButton).performClick();
		runService();
		return screen;
	}

	@Test
	public void saveImagesToWebSendsTheNewImagesInZipsOfTen() throws Exception {
		server = Fixtures.startServer();
		Field field = Fixtures.sampleField();
		field.isChanged = true; // unsent edits
		Set<String> uuids = new HashSet<String>();
		// Ten images, exactly one zip's worth.
		for (Image image : addImages(field, 10)) {
			uuids.add(image.getUuid());
		}
		SaveFieldMenu menu = Robolectric.buildActivity(SaveFieldMenu.class).setup().get();

		assertTrue("the finished status closes the screen", uploadImagesFrom(menu).isFinishing());
		assertEquals(uuids, listedImages());
		assertEquals("Images uploaded", imagesStatus());
		// The open field, unsent edits and all, stays the app's field: Update stays refused.
		assertTrue(app().getField().isChanged);
		assertTrue(shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).isImmutable());
		// The last zip sent held the ten images and their list: no empty zip followed it.
		try (ZipFile zip = new ZipFile(new File(app().getFilesDir(), "PhenomeApp/images.zip"))) {
			assertEquals(11, zip.size());
		}

		// A second upload from the same menu sends no image again: images.csv must still hold ten
		// lines, not twenty.
		uploadImagesFrom(menu);
		assertEquals("Images uploaded", imagesStatus());
		assertEquals(10, Files.readAllLines(new File(server.getDataDir(), "fields/DEMO1/images/images.csv").toPath()).size());
	}

	@Test
	public void oneFailedZipFailsTheImageUpload() throws Exception {
		server = Fixtures.startServer();
		// Eleven images make two zips, ten and one.
		List<Image> images = addImages(Fixtures.sampleField(), 11);
		// A photo gone from storage: the first zip of ten cannot be made; the second is sent.
		assertTrue(images.get(0).getFile().delete());
		uploadImagesFrom(Robolectric.buildActivity(SaveFieldMenu.class).setup().get());
		assertEquals("Images upload failed", imagesStatus());
	}

	@Test
	public void anImageZipTheServerRefusesFailsTheUpload() throws Exception {
		server = Fixtures.startServer();
		addImages(Fixtures.sampleField(), 1);
		// An error status: nothing is served under this link.
		PhnPreferences.getPreferences().savePreference("Link", link() + "nowhere/");
		uploadImagesFrom(Robolectric.buildActivity(SaveFieldMenu.class).setup().get());
		assertEquals("Images upload failed", imagesStatus());
	}
}
