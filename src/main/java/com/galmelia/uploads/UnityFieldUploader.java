/*
 * Shows a form for sending a field to a web server: the link, username and password are prefilled
 * from preferences, and a field spinner's choice becomes the application's current field. Pressing
 * OK disables the button, runs an SSO login first when the SSOLogin preference is "Yes", and then
 * doSave writes the current field to CSV on a background thread. On success fileService passes the
 * CSV path and form values to SaveFieldService and closes the activity. On failure a toast is
 * shown and the button is enabled again. onActivityResult forwards results to the SSO context so
 * the login can complete.
 */
package com.galmelia.uploads;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.R;
import com.galmelia.SSOManager;
import com.galmelia.csv.FieldCSVWriter;
import com.galmelia.data.Field;
import com.galmelia.downloads.ProgressHandler;
import com.galmelia.interfaces.SSOListener;
import com.galmelia.service.SaveFieldService;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnTitleBar;

public class UnityFieldUploader extends OrmLiteBaseActivity<DatabaseHelper>
{
	private FieldCSVWriter fieldCSVWriter;
	private Intent intent;
	private Spinner fieldNameSpinner;
	private EditText linkEditor;
	private EditText usernameEditor;
	private EditText passwordEditor;
	private Button okButton;

	public static final String TAG = "UnityFieldUploader";
	private ProgressHandler mainHandler;
	private Field field;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		PhnTitleBar.initTitleBar(this);

		setContentView(R.layout.save_field_to_web);
		final PhnPreferences phnPrefs = PhnPreferences.getPreferences();
		PhnTitleBar.setTitles(this, this.getText(R.string.save_field_to_web).toString(), this.getText(R.string.app_name).toString(), true);

		TableRow webLinkTableRow = (TableRow) findViewById(R.id.webLinkTableRow);
		linkEditor = new EditText(this);
		linkEditor.setText(phnPrefs.getPreference("Link"));
		linkEditor.setWidth(300);
		linkEditor.setTextColor(getResources().getColor(R.color.phn_text));
		linkEditor.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		linkEditor.setHint(R.string.url);
		linkEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		webLinkTableRow.addView(linkEditor);

		TableRow webFieldTableRow = (TableRow) findViewById(R.id.webFieldTableRow);
		field = ((PhenomApp) getApplication()).getField();
		// When the application already has a current field it is passed to the spinner; otherwise
		// the spinner is built without one.
		if (field == null) {
			fieldNameSpinner = Field.getSpinner(this, 1);
		} else {
			fieldNameSpinner = Field.getSpinner(this, 1, field);
		}
		fieldNameSpinner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		fieldNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Make the selected field the application's current field; the open field keeps
				// its object, and with it its changed flag.
				Field newField = (Field) parent.getSelectedItem();
				((PhenomApp) getApplication()).setField(field != null && newField.getId() == field.getId() ? field : newField);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		webFieldTableRow.addView(fieldNameSpinner);

		TableRow webUsernameTableRow = (TableRow) findViewById(R.id.webUsernameTableRow);
		usernameEditor = new EditText(this);
		usernameEditor.setText(phnPrefs.getPreference("Username"));
		usernameEditor.setWidth(300);
		usernameEditor.setTextColor(getResources().getColor(R.color.phn_text));
		usernameEditor.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		usernameEditor.setHint(R.string.username);
		webUsernameTableRow.addView(usernameEditor);

		passwordEditor = (EditText) findViewById(R.id.webPassword);
		passwordEditor.setText(phnPrefs.getPreference("Password"));

		// Focus goes to the first input still missing: link, then field, then username, and
		// otherwise the password.
		if (linkEditor.length() == 0) {
			linkEditor.requestFocus();
		} else if (fieldNameSpinner.getSelectedItem() == null) {
			fieldNameSpinner.requestFocus();
		} else if (usernameEditor.length() == 0) {
			usernameEditor.requestFocus();
		} else {
			passwordEditor.requestFocus();
		}
		fieldCSVWriter = new FieldCSVWriter();

		okButton = (Button) findViewById(R.id.webOkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button stays disabled while a save is under way; every failure path and
				// onResume enable it again.
				okButton.setEnabled(false);

				if (phnPrefs.getPreference("SSOLogin").equalsIgnoreCase("Yes")) {
					SSOManager.getInstance().startSSOLogin(UnityFieldUploader.this, new SSOListener() {
						@Override
						public void onSSOToken(String token) {
							doSave();
						}

						@Override
						public void onSSOFailure() {
							// A failed SSO login only re-enables the button, so no CSV is written
							// and the service is not started.
							okButton.setEnabled(true);
						}
					});
				} else {
					doSave();
				}
			}
		});
	}

	private void doSave() {

		// Reads the application's current field again, because the spinner listener may have
		// replaced it after onCreate.
		field = ((PhenomApp) getApplication()).getField();
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// Writes the CSV off the UI thread, then returns to the UI thread because the
				// toasts and the button may only be touched there.
				final boolean result = fieldCSVWriter.write(field, mainHandler);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result) {
							String filename = fieldCSVWriter.getPath();
							// A successful write that still reports no path is treated as a
							// failure.
							if (filename != null) {
								fileService(filename);
							} else {
								Log.v(TAG, "onClick() - Write failed, missing filename from writer.");
								Toast.makeText(UnityFieldUploader.this, R.string.save_field_fail, Toast.LENGTH_LONG).show();
								okButton.setEnabled(true);
							}
						} else {
							Log.v(TAG, "onClick() - Write failed, writer returned status FALSE.");
							Toast.makeText(UnityFieldUploader.this, fieldCSVWriter.getError(), Toast.LENGTH_LONG).show();
							okButton.setEnabled(true);
						}
					}
				});
			}
		});

	}

	@Override
	protected void onPause()
	{
		Log.v(TAG, "Activity State: onPause()");
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Log.v(TAG, "Activity State: onResume()");
		super.onResume();
		// Re-enables the button whenever the activity comes back, for example after the SSO login
		// screen.
		okButton.setEnabled(true);
		PhnTitleBar.showProgressBar(this, false);
	}

	private void fileService(String filename)
	{
		String fieldCode;
		// Reads the spinner selection into a local that shadows the member field; with nothing
		// selected the service gets an empty field code.
		Field field = (Field)fieldNameSpinner.getSelectedItem();
		if (field == null) {
			fieldCode = "";
		} else {
			fieldCode = field.getFieldId();
		}
		intent = new Intent(this, SaveFieldService.class);
		intent.putExtra("PARAM_IN_LINK", this.linkEditor.getText().toString());
		intent.putExtra("PARAM_IN_FILENAME", filename);
		intent.putExtra("PARAM_IN_FIELDCODE", fieldCode);
		intent.putExtra("PARAM_IN_USERNAME", usernameEditor.getText().toString());
		intent.putExtra("PARAM_IN_PASSWORD", passwordEditor.getText().toString());
		startService(intent);
		// The activity closes right after starting the service, so the upload result is not shown
		// on this screen.
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the SSO context when one exists, so a login started from
		// onClick can finish.
		if (SSOManager.getInstance().getSsoAuthenticationContext() != null)
		{
			SSOManager.getInstance().getSsoAuthenticationContext().onActivityResult(requestCode, resultCode, data);
		}
	}
}
