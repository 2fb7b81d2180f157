/*
 * Downloads the analyses the server holds for a stored field and saves each one on its plot
 * (Plot.saveAnalysis). The request is a POST whose parameters Web.getParmas encodes; the answer
 * is a JSON array of {plot, name, data (Base64)}.
 */
package com.galmelia;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.data.Field;
import com.galmelia.data.Plot;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnTitleBar;
import com.galmelia.utils.Web;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that fills the connection fields from preferences, lets the user pick a stored field,
 * and on OK runs download on a worker thread, showing its message in statusText.
 */
public class GetAnalysesFromWeb extends OrmLiteBaseActivity<DatabaseHelper>
{
	public static final String TAG = "GetAnalysesFromWeb";

	private EditText linkEditor;
	private EditText usernameEditor;
	private EditText passwordEditor;
	private Spinner fieldSpinner;
	private TextView statusText;
	private Button okButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		PhnTitleBar.initTitleBar(this);

		setContentView(R.layout.get_analyses_from_web);
		PhnTitleBar.setTitles(this, getText(R.string.get_analyses_from_web).toString(), getText(R.string.app_name).toString(), false);

		PhnPreferences phnPrefs = PhnPreferences.getPreferences();
		linkEditor = (EditText) findViewById(R.id.linkEditor);
		linkEditor.setText(phnPrefs.getPreference("Link"));
		usernameEditor = (EditText) findViewById(R.id.usernameEditor);
		usernameEditor.setText(phnPrefs.getPreference("Username"));
		passwordEditor = (EditText) findViewById(R.id.passwordEditor);
		passwordEditor.setText(phnPrefs.getPreference("Password"));
		fieldSpinner = (Spinner) findViewById(R.id.fieldSpinner);
		// The field list is read once here, so fields added while this screen is open do not
		// appear until it is created again.
		fieldSpinner.setAdapter(new ArrayAdapter<Field>(this, android.R.layout.simple_spinner_item, Field.getList()));
		statusText = (TextView) findViewById(R.id.statusText);

		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				final Field field = (Field) fieldSpinner.getSelectedItem();
				// With no fields stored the spinner has no selection and the click does nothing.
				if (field == null) {
					return;
				}
				// The button stays disabled until the worker posts its result, so a second tap
				// cannot start a parallel download.
				okButton.setEnabled(false);
				PhnTitleBar.showProgressBar(GetAnalysesFromWeb.this, true);
				// Removes one trailing slash so the path appended in download does not double it:
				// a link ending in "/app/" becomes one ending in "/app".
				final String link = linkEditor.getText().toString().replaceAll("/$", "");
				// Every view is read here on the UI thread; the worker gets only these final
				// strings and the field.
				final String params = Web.getParmas(usernameEditor.getText().toString(), passwordEditor.getText().toString(), field.getFieldId());
				new Thread() {
					public void run() {
						final String result = download(link, params, field);
						// The worker cannot touch views, so the message, the button and the
						// progress bar are updated back on the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								statusText.setText(result);
								okButton.setEnabled(true);
								PhnTitleBar.showProgressBar(GetAnalysesFromWeb.this, false);
							}
						});
					}
				}.start();
			}
		});

		findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * Saves each analysis on the plot it names; analyses of unknown plots are skipped.
	 * Returns the message shown to the user.
	 */
	private String download(String link, String params, Field field)
	{
		HttpPost post = new HttpPost(link + "/api/v2/observationsapp/android/field/get_analyses");
		// getParmas has already URL-encoded the value.
		ByteArrayEntity entity = new ByteArrayEntity(("params=" + params).getBytes());
		entity.setContentType("application/x-www-form-urlencoded");
		post.setEntity(entity);
		// A null array is taken as a failed download, and nothing is saved.
		JSONArray analyses = Web.getArray(post);
		if (analyses == null) {
			return getText(R.string.download_failed).toString();
		}
		int stored = 0;
		try {
			for (int i = 0; i < analyses.length(); i++) {
				JSONObject analysis = analyses.getJSONObject(i);
				Plot plot = Plot.getByName(field, analysis.getString("plot"));
				// An analysis counts only when its plot name is found in this field and
				// saveAnalysis reports success.
				if (plot != null && plot.saveAnalysis(Base64.decode(analysis.getString("data"), Base64.DEFAULT), analysis.getString("name"))) {
					stored++;
				}
			}
		} catch (JSONException e) {
			Log.v(TAG, "download - Error: " + e.getMessage());
			return getText(R.string.download_failed).toString();
		}
		// For five entries where one plot is unknown, the message is formatted with 4.
		return getString(R.string.analyses_stored, stored);
	}
}
