/*
 * Uploads a field CSV file to a web API on the intent-service worker thread, and reports progress
 * and outcome through two status-bar notifications and, unless running in the background, through
 * toasts. onHandleIntent builds the POST from the intent extras, sends the file as text/csv, then
 * reads the JSON reply, where a status of 1 means success. On success, the app's current field is
 * marked unchanged if its id matches the uploaded field code. Toasts are posted through a Handler
 * created in onStartCommand.
 */
package com.galmelia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.R;
import com.galmelia.SSOManager;
import com.galmelia.data.Field;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveFieldService extends OrmLiteIntentService<DatabaseHelper> {
	public static final String TAG = "SaveFieldService";
	/**
	 * Separate IDs let the result notification stand on its own after the progress notification is
	 * cancelled.
	 */
	private static final int PROGRESS_NOTIFICATION_ID = 52;
	private static final int STATUS_NOTIFICATION_ID = 54;
	/**
	 * Read again from each intent's IS_BACKGROUND extra; when true, toasts are suppressed.
	 */
	private boolean isBackground = false;
	private Handler handler;

	public SaveFieldService() {
		super("SaveFieldService");
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Activity State: onDestroy()");
		super.onDestroy();
	}

	private void showToastWithText(final String text) {
		if (isBackground) {
			return;
		}
		// onHandleIntent runs on a worker thread, so the toast is posted to the handler and shown
		// on the thread that created it.
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), text,
						Toast.LENGTH_LONG);
				toast.show();
			}

		});

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is handled, so the handler is
		// bound to the main looper.
		handler = new Handler();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int progress = 0;
		Log.v(TAG, "Activity State: onHandleIntent()");
		isBackground = intent.getBooleanExtra("IS_BACKGROUND", false);
		// Set up the progress icon
		Notification progressNotification = new Notification(
				R.drawable.ic_menu_set_as, null, System.currentTimeMillis());
		progressNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		progressNotification.contentView = new RemoteViews(
				getApplicationContext().getPackageName(),
				R.layout.download_progress);
		progressNotification.contentIntent = PendingIntent.getActivity(
				SaveFieldService.this, 0, new Intent(SaveFieldService.this,
						SaveFieldService.class), PendingIntent.FLAG_IMMUTABLE);
		progressNotification.contentView.setImageViewResource(R.id.status_icon,
				R.drawable.ic_menu_set_as);
		progressNotification.contentView.setTextViewText(R.id.status_text,
				this.getText(R.string.save_field_to_web).toString());
		// The bar has a maximum of 3. progress++ shows 0, then 1 before the request and 2 after
		// it, and the notification is cancelled before it reaches 3.
		progressNotification.contentView.setProgressBar(R.id.status_progress,
				3, progress++, false);
		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(PROGRESS_NOTIFICATION_ID,
				progressNotification);

		// Upload the field file to the web api
		String error = null;
		progressNotification.contentView.setProgressBar(R.id.status_progress,
				3, progress++, false);
		mNotificationManager.notify(PROGRESS_NOTIFICATION_ID,
				progressNotification);

		String remoteFieldURL = intent.getStringExtra("PARAM_IN_LINK");
		// Only one trailing slash is removed, so the API path is joined with a single slash.
		if (remoteFieldURL.endsWith("/")) {
			remoteFieldURL = remoteFieldURL.substring(0,
					remoteFieldURL.length() - 1);
		}
		remoteFieldURL += "/api/v2/observationsapp/android/field/upload";
		// Get Token if available
		String token = SSOManager.getInstance().getSsoToken();
		if (token != null && !TextUtils.isEmpty(token)) {
			remoteFieldURL += "?token=" + token;
		}
		HttpPost httpPost = new HttpPost(remoteFieldURL);

		// The field code and credentials travel as request headers, and the CSV file is the whole
		// body.
		httpPost.addHeader("PHN-ObjectId",
				intent.getStringExtra("PARAM_IN_FIELDCODE"));
		httpPost.addHeader("PHN-Username",
				intent.getStringExtra("PARAM_IN_USERNAME"));
		httpPost.addHeader("PHN-Password",
				intent.getStringExtra("PARAM_IN_PASSWORD"));
		httpPost.addHeader("plantsOnly",
				intent.getStringExtra("PARAM_IN_PLANTS_ONLY"));

		File file = new File(intent.getStringExtra("PARAM_IN_FILENAME"));
		FileEntity fileEntity = new FileEntity(file, "text/csv");

		httpPost.setEntity(fileEntity);

		HttpClient client = new DefaultHttpClient();

		String serverResponse = null;

		// Any failure leaves serverResponse null. The result is then a failure notification with
		// no server message, after the exception's own toast.
		try {
			HttpResponse response = client.execute(httpPost);

			serverResponse = EntityUtils.toString(response.getEntity());

			Log.v(TAG, "text is: " + serverResponse);

		} catch (ClientProtocolException e) {
			Log.v(TAG, "onHandleIntent() - ClientProtocolException: " + e);
			showToastWithText(e.getMessage());
		} catch (IOException e) {
			Log.v(TAG, "onHandleIntent() - IOException: " + e);
			showToastWithText(e.getMessage());
		} catch (Exception e) {
			Log.v(TAG, "onHandleIntent() - Exception (" + e.getMessage() + ")");
			showToastWithText(e.getMessage());
		}

		progressNotification.contentView.setProgressBar(R.id.status_progress,
				3, progress++, false);
		mNotificationManager.notify(PROGRESS_NOTIFICATION_ID,
				progressNotification);
		mNotificationManager.cancel(PROGRESS_NOTIFICATION_ID);

		// Set up the status icon
		boolean success = false;

		Notification statusNotification = new Notification(
				R.drawable.ic_menu_set_as, null, System.currentTimeMillis());
		statusNotification.contentView = new RemoteViews(getApplicationContext()
				.getPackageName(), R.layout.download_status);
		statusNotification.contentIntent = PendingIntent.getActivity(
				SaveFieldService.this, 0, new Intent(SaveFieldService.this,
						SaveFieldService.class), PendingIntent.FLAG_IMMUTABLE);
		statusNotification.contentView.setImageViewResource(R.id.status_icon,
				R.drawable.ic_menu_set_as);

		if (serverResponse != null) {
			// Html.fromHtml strips markup and unescapes entities, so a reply wrapped in HTML still
			// yields the JSON text.
			Spanned spanned = Html.fromHtml(serverResponse);
			// check JSON Body
			JSONObject json;
			try {
				json = new JSONObject(spanned.toString());
				// status is compared as an integer, so both "1" and 1 count as success. A missing
				// status key raises JSONException, which leaves success false.
				success = Integer.parseInt(json.get("status").toString()) == 1 ? true
						: false;
				if (!success) {
					// If message is absent, getString throws, error stays null and no toast is
					// shown.
					error = json.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		if (success) {
			statusNotification.contentView.setTextViewText(R.id.status_text,
					intent.getStringExtra("PARAM_IN_FIELDCODE")
							+ " : "
							+ this.getText(R.string.save_field_success)
									.toString());
			// field saved result back in true so reset isChanged to false on the uploaded field
			Field field = ((PhenomApp) this.getApplication()).getField();
			if (field != null && field.getFieldId().equals(intent.getStringExtra("PARAM_IN_FIELDCODE"))) {
				field.isChanged = false;
			}
		} else {
			if (error != null) {
				showToastWithText(error);
			}
			statusNotification.contentView.setTextViewText(R.id.status_text,
					intent.getStringExtra("PARAM_IN_FIELDCODE") + " : "
							+ this.getText(R.string.save_field_fail).toString());
		}

		// A later upload reuses this ID, so its result replaces this one.
		mNotificationManager.notify(STATUS_NOTIFICATION_ID, statusNotification);
	}

	/**
	 * Joins the stream's lines with "\n", so non-empty text always ends in a newline and CRLF
	 * endings become LF. A read error gives the text empty, and the stream is closed in every
	 * case.
	 */
	private static String getText(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = null;

		String text = "";

		StringBuilder sb = new StringBuilder();

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			text = sb.toString();

		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		return text;
	}
}
