/*
 * Shows the same link, field, username and password form as the field save, prefilled from
 * preferences, but sends images rather than a JSON file. On Ok it can run an SSO login first, then
 * starts SaveImagesService and shows a dialog that cannot be cancelled. The service intent carries
 * the link, the field label, the credentials and a PhnResultReceiver wrapping handler. handler
 * logs the status messages that come back and has a branch that finishes the activity. Each
 * spinner choice is written to the application object, as on the field screen.
 */
package com.galmelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.data.Field;
import com.galmelia.interfaces.SSOListener;
import com.galmelia.service.PhnResultReceiver;
import com.galmelia.service.SaveImagesService;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnTitleBar;

//	------------------------------------------------------------------------------
/**
	Collect user information for saving images to web.  Setup title bar.
	Start save images service.
**/
//	------------------------------------------------------------------------------
public class SaveImagesToWeb extends OrmLiteBaseActivity<DatabaseHelper>
{
	public static final String TAG = "SaveImagesToWeb";
	
	private EditText		linkEditor;		// Phenom login link
	private EditText		usernameEditor;	// Phenom username
	private EditText		passwordEditor;	// Phenom password
	private Button			okButton;		// starts the upload
	private Intent			intent;
	/**
	 * Rebuilt on each imagesService call around the same handler, giving the service a way to
	 * report status back to this activity.
	 */
	private PhnResultReceiver mReceiver;
	private Spinner 		fieldNameSpinner;
		
	//	----------------------------------------
	/**
	 * Define simple handler method for any status message
	 */
	//	----------------------------------------
	private Handler handler = new Handler ()
	{
		// Checks the message's what against 0, 1 and 2 for running, progress and finished status;
		// only the finished branch closes the screen, and every message is still passed to the
		// superclass.
		public void handleMessage (Message message)
		{
			Log.v(TAG,"Handler: Message: "+message.toString());
			if (message.what==SaveImagesService.STATUS_RUNNING)
			{
				Log.v(TAG,"Handler: STATUS_RUNNING");
			}
			if (message.what==SaveImagesService.STATUS_PROGRESS)
			{
				Log.v(TAG,"Handler: STATUS_PROGRESS");
			}
			if (message.what==SaveImagesService.STATUS_FINISHED)
			{
				Log.v(TAG,"Handler: STATUS_FINISHED");
				finish();
			}
			super.handleMessage(message);
		}
	};
	
	//	------------------------------------------------------------------------------
	/**
		Called when activity is first created.  Fill all of the user editable
		fields with default values (from preferences).
				
		@param	savedInstanceState	Bundle containing the activity's previous state, or null
									if this is the first time the activity is being created.
	**/
	//	------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		Log.v(TAG,"Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		PhnTitleBar.initTitleBar(this);
		setContentView(R.layout.save_images_to_web);
		final PhnPreferences phnPrefs = PhnPreferences.getPreferences();
		PhnTitleBar.setTitles(this,getText(R.string.save_images_to_web).toString(),getText(R.string.app_name).toString(),true);

		//		Link
		TableRow linkRow = (TableRow) findViewById(R.id.webLinkTableRow);
		linkEditor = new EditText(this);
		linkEditor.setText(phnPrefs.getPreference("Link"));
		linkEditor.setWidth(300);
		linkEditor.setTextColor(getResources().getColor(R.color.phn_text));
		linkEditor.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		linkEditor.setHint(R.string.url);
		linkEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		linkRow.addView(linkEditor);

		//  Field name spinner

		TableRow fieldRow = (TableRow) findViewById(R.id.webFieldTableRow);

		// If the application already holds a current field, it is preselected; otherwise
		// Field.getSpinner picks its own starting item.
		PhenomApp phenomApp = (PhenomApp)this.getApplication();
		Field field = phenomApp.getField();
		if (field == null) {
			fieldNameSpinner = Field.getSpinner(this,1);
		} else {
			fieldNameSpinner = Field.getSpinner(this,1, field);
		}
        fieldNameSpinner.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Each selection is stored on the application so the chosen field carries over to other
        // screens; the open field keeps its object.
        fieldNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Field selection = (Field)parent.getSelectedItem();
				PhenomApp phenomApp = (PhenomApp)getApplication();
				phenomApp.setField(field != null && selection.getId() == field.getId() ? field : selection);
            }
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    	fieldRow.addView(fieldNameSpinner);

		//		Username
		TableRow usernameRow = (TableRow) findViewById(R.id.webUsernameTableRow);
		usernameEditor = new EditText(this);
		usernameEditor.setText(phnPrefs.getPreference("Username"));
		usernameEditor.setWidth(300);
		usernameEditor.setTextColor(getResources().getColor(R.color.phn_text));
		usernameEditor.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		usernameEditor.setHint(R.string.username);
		usernameRow.addView(usernameEditor);

		//		Password known
		passwordEditor = (EditText) findViewById(R.id.webPassword);
		// The password editor comes from the layout, unlike the editors built in code above; it is
		// prefilled from the "Password" preference.
		passwordEditor.setText(phnPrefs.getPreference("Password"));

		// Focus goes to the first empty input in on-screen order: link, field, username, otherwise
		// password.
		if (linkEditor.length() == 0)
		{
			linkEditor.requestFocus();
		}
		else if (fieldNameSpinner.getSelectedItem() == null)
		{
			fieldNameSpinner.requestFocus();
		}
		else if (usernameEditor.length() == 0)
		{
			usernameEditor.requestFocus();
		}
		else // must be password
			passwordEditor.requestFocus();
			
		//		Ok button
		okButton = (Button) findViewById(R.id.webOkButton);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ok is disabled at once, before any SSO login, so repeated taps start nothing
				// more; a failed sign-in, or onResume whenever the screen returns to the front,
				// turns it back on.
				okButton.setEnabled(false);

				if (phnPrefs.getPreference("SSOLogin").equalsIgnoreCase("Yes")) {
					// The token argument is not used; the upload and the dialog both wait until
					// the listener is called.
					SSOManager.getInstance().startSSOLogin(SaveImagesToWeb.this, new SSOListener() {
						@Override
						public void onSSOToken(String token) {
							// The service starts before the dialog is shown, so the upload is
							// already under way while the user reads the message.
							imagesService ();
							imagesMessage ();
						}

						@Override
						public void onSSOFailure() {
							okButton.setEnabled(true);
						}
					});
				} else {
					imagesService ();
					imagesMessage ();
				}
			}
		});
    }

	//	------------------------------------------------------------------------------
	/**
	 * Called when a screen goes into the background.
	 */
	//	------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		Log.v(TAG,"Activity State: onPause()");
		super.onPause();
	}

	//	------------------------------------------------------------------------------
	/**
		This method is called once the activity is up and running (after onCreate()).  It re-enables the
		"Ok" button on the activity and hides the title bar progress bar.
	**/
	//	------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		Log.v(TAG,"Activity State: onResume()");
		super.onResume();

		//		Enable the Ok button in the event that it has been disabled
		okButton.setEnabled(true);
		PhnTitleBar.showProgressBar(this, false);
	}

	//	----------------------------------------
	/**
	Create intent that will call the service to transmit
	the images.
	 */
	//	----------------------------------------
	private void imagesService()
	{
		Log.v(TAG,"imagesService()");
		// A fresh receiver is made for each upload, so the service reports to this activity's
		// handler.
		mReceiver = new PhnResultReceiver(handler);
		mReceiver.setReceiver(new PhnResultReceiver.Receiver() {
			public void onReceiveResult(int resultCode, Bundle resultData) {
				handler.sendEmptyMessage(resultCode);
			}
		});
		Field field = (Field)fieldNameSpinner.getSelectedItem();
		String fieldname = "";
		if (field != null) {
			fieldname = field.getLabel();
		}
		//		Create intent for the images service that will
		//		transmit.
		intent = new Intent(this, SaveImagesService.class);
		// Unlike the field save, no SSO token, file name or background flag is sent; the field
		// travels as its label only.
		intent.putExtra("PARAM_RESULT_RECEIVER", mReceiver);
		intent.putExtra("PARAM_IN_LINK",      linkEditor.getText().toString());
		// An empty string when no field is selected.
		intent.putExtra("PARAM_IN_FIELD",     fieldname);
		intent.putExtra("PARAM_IN_USERNAME",  usernameEditor.getText().toString());
		intent.putExtra("PARAM_IN_PASSWORD",  passwordEditor.getText().toString());
		startService(intent);
	}

	//	----------------------------------------
	/**
	Display a message asking the user to remain connected.
	 */
	//	----------------------------------------
	private void imagesMessage ()
	{
		Log.v(TAG,"imagesMessage()");

		// The dialog cannot be cancelled, so its Ok button is the only way out. That button
		// dismisses the dialog and finishes the activity, while the upload stays with the service.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.phenom_networks);
		builder.setCancelable(false);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog messageDialog = builder.create();
		messageDialog.setMessage(getText(R.string.please_remain_connected));
		messageDialog.show();
	}

	// Pass activity results on to the SSO authentication context
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results so an SSO login started from the Ok handler can finish; it is skipped
		// when no authentication context exists.
		if (SSOManager.getInstance().getSsoAuthenticationContext()!=null) {
			SSOManager.getInstance().getSsoAuthenticationContext().onActivityResult(requestCode, resultCode, data);
		}
	}

}
