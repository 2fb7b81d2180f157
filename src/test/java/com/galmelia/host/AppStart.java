/*
 * Runs the app once on the host and keeps its state between runs. Before launch it copies
 * databases and shared_prefs from target/app-state into the app's data directory, so the launcher
 * activity opens on the saved state. After launch it lays out the screen at 480 × 800, writes it
 * as a PNG to the path in the "screen" system property, or target/screen.png, and copies both
 * folders back for the next run.
 */
package com.galmelia.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The host's part of starting the app: Robolectric boots the manifest's Application, starts its
 * LAUNCHER activity on the database and settings kept in target/app-state by earlier runs, and
 * writes a PNG of the screen (target/screen.png). Run only when named: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final File STATE = new File("target/app-state");
	private static final String[] FOLDERS = { "databases", "shared_prefs" };

	@Test
	public void start() throws Exception {
		// Marks external storage as mounted, so the app's code that checks its state finds it
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		File data = context.getDataDir();
		for (String folder : FOLDERS) {
			copy(new File(STATE, folder), new File(data, folder));
		}
		// The launcher comes from the package manager, not a named class, so this follows
		// whichever activity the manifest marks as the launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		// No real window lays out the decor view, so it is measured and laid out at exactly 480 ×
		// 800 before it is drawn.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// Copied back after the screen is written, so the saved state includes whatever the launch
		// changed.
		for (String folder : FOLDERS) {
			copy(new File(data, folder), new File(STATE, folder));
		}
	}

	private static void copy(File from, File to) throws IOException {
		// A missing folder, as on a first run, lists as null and is skipped; only the top-level
		// entries are copied, each replacing any file of the same name, and files present only at
		// the target are kept.
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File file : files) {
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
