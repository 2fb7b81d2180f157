package com.galmelia;

import com.galmelia.csv.FieldCSVReader;
import com.galmelia.data.Field;
import com.galmelia.stub.FieldServer;
import com.galmelia.data.Image;
import com.galmelia.data.Plot;
import com.galmelia.data.VariateDataEditorFactory;
import com.galmelia.data.VariateDataViewerFactory;
import com.galmelia.utils.PhnData;
import com.galmelia.utils.PhnPreferences;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Shared test set-up: the stand-in server's sample field, read by the app's own reader, and the
 * stand-in server itself on a free local port, with the app's settings pointed at it.
 */
public class Fixtures {

	public static final File SAMPLE = new File("stubs/server/sample");
	public static final File SAMPLE_FIELD = new File(SAMPLE, "fields/DEMO1/field.csv");

	/** Reads the sample field into the database and makes it the app's current field. */
	public static Field sampleField() {
		Field field = new FieldCSVReader().read(SAMPLE_FIELD, null, false);
		((PhenomApp) RuntimeEnvironment.getApplication()).setField(field);
		return field;
	}

	public static DatabaseHelper helper() {
		return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
	}

	/** Starts the stand-in server and sets the Link, Username and Password settings for it. */
	public static FieldServer startServer() throws IOException {
		FieldServer server = new FieldServer(Files.createTempDirectory("server").toFile(), SAMPLE);
		int port = server.start(0);
		PhnPreferences prefs = PhnPreferences.getPreferences();
		prefs.savePreference("Link", "http://127.0.0.1:" + port + "/");
		prefs.savePreference("Username", "demo");
		prefs.savePreference("Password", "demo");
		return server;
	}

	/**
	 * Robolectric gives each test a new application and data folder but keeps static state, so
	 * each test starts (@Before) by dropping the app's singletons and caches of the one before.
	 */
	public static void reset() throws Exception {
		// A phone's shared storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OrmLiteSqliteOpenHelper helper = (OrmLiteSqliteOpenHelper) setStatic(OpenHelperManager.class, "helper", null);
		if (helper != null) {
			helper.close();
		}
		setStatic(OpenHelperManager.class, "instanceCount", 0);
		setStatic(PhnPreferences.class, "instance", null);
		setStatic(PhnData.class, "instance", null);
		setStatic(Image.class, "STORAGE_DIR", null);
		setStatic(Plot.class, "STORAGE_DIR", null);
		setStatic(VariateDataEditorFactory.class, "VDMap", null);
		setStatic(VariateDataViewerFactory.class, "VDMap", null);
		BackupHelper backup = BackupHelper.getInstance();
		for (String name : new String[] { "counters", "fields" }) {
			((Map<?, ?>) field(BackupHelper.class, name).get(backup)).clear();
		}
		field(BackupHelper.class, "phnPrefs").set(backup, PhnPreferences.getPreferences());
		field(SSOManager.class, "ssoToken").set(SSOManager.getInstance(), null);
	}

	private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = field(type, name);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
