/*
 * Application object created before any activity: it keeps the application context in a static
 * field for callers without one, registers the app's notification channel, and holds in memory the
 * field the screens work on, which is lost when the process ends.
 */
package com.galmelia;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galmelia.data.Field;

public class PhenomApp extends Application {

	/**
	 * Set in onCreate; until then getContext returns null and getCodeVersion would throw.
	 */
	private static Context context;

	// The field the screens work on; each screen sets it again after a recreation.
	private Field field;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(Const.NOTIFICATION_CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	public static Context getContext() {
		return context;
	}

	public static String getCodeVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The title in MainMenu then shows no version.
			return "";
		}
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}
}
