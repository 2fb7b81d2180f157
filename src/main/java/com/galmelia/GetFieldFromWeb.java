/*
 * Collects a server link, field code, level, credentials and a plants-only flag, then downloads
 * that field with UnityFieldDownloader on a background thread and offers to open it. The OK button
 * can run an SSO login first; doDownload then checks the local field table for the same field code
 * before it creates the dialogs, the ProgressHandler and ProgressThread. The thread reads the form
 * and downloads, then either sends the failure message to the handler or timestamps the field,
 * hands it to BackupHelper and asks on the UI thread whether to open the plots table. Cancelling
 * from the progress dialog sets shouldCancel, which the thread checks once the download returns.
 */
package com.galmelia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TableRow;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.galmelia.data.Field;
import com.galmelia.downloads.ProgressHandler;
import com.galmelia.downloads.UnityFieldDownloader;
import com.galmelia.interfaces.SSOListener;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnTitleBar;
import com.galmelia.utils.ReturnValue;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import java8.util.stream.StreamSupport;

/** 
 * Activity class to get field code, credentials, etc. and download a field from the server,
 * import the data to a {@link Field} object and store it in the database<br>
 * SSO authentication, when enabled, is handled by the {@link SSOManager} Class <br>
 * <br>Supports the following lifecycle events:
 * <br> - <b>onCreate</b> UI elements are initialized
 * <br> - <b>onResume</b> The title bar progress bar is hidden
 */
public class GetFieldFromWeb extends OrmLiteBaseActivity<DatabaseHelper> 
{
	public static final String TAG = "GetFieldFromWeb";

	private RadioGroup levelRadioGroup;
	private EditText usernameEditor;
	private EditText passwordEditor;
	private EditText linkEditor;
	private EditText fieldEditor;
	private CheckBox plantsOnlyCheckbox;
	
	private PhnPreferences phnPrefs;

	private UnityFieldDownloader unityFieldDownloader;
	private ProgressDialog progDialog;
	private AlertDialog alertDialog;
	private ProgressHandler mainHandler;
	private ProgressThread progThread;
	/**
	 * Set by the progress dialog's cancel listener, then read and reset by ProgressThread after
	 * downloadField returns; doDownload also clears it before each new download.
	 */
	private volatile boolean shouldCancel = false;
	/** The stored field an update replaces, or null. */
	private Field replacedField;

	/**
	 * Called from onCreate when the launching intent has PREFILL_EXTRA set; the field code comes
	 * from FIELD_ID_EXTRA, and the link is filled in only when it is empty.
	 */
	public void prefill() {
		if (linkEditor.length() == 0)
			linkEditor.setText("https://app.example");
		fieldEditor.setText(getIntent().getStringExtra("FIELD_ID_EXTRA"));
	}
	/**
	 * Sets up initial state of UI elements
	 * @param savedInstanceState stored instance of activity
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		PhnTitleBar.initTitleBar(this);
        
		setContentView(R.layout.get_field_from_web);
		PhnTitleBar.setTitles(this, getText(R.string.get_field_from_web).toString(), getText(R.string.app_name).toString(), true);

        // Link, username and password are restored from saved preferences, while the field code
        // always starts empty.
        phnPrefs = PhnPreferences.getPreferences();
		
        // The link, field and username editors are built in code and appended to table rows from
        // the layout, while the password editor comes from the layout itself.
        TableRow webLinkRow = (TableRow) findViewById(R.id.webLinkTableRow);
        linkEditor = new EditText(this);
        linkEditor.setText(phnPrefs.getPreference("Link"));
        linkEditor.setWidth(400);
        linkEditor.setTextColor(getResources().getColor(R.color.phn_text));
        linkEditor.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        linkEditor.setHint(R.string.url);
        linkEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        webLinkRow.addView(linkEditor);
        
        TableRow webFieldRow = (TableRow) findViewById(R.id.webFieldTableRow);
        fieldEditor = new EditText(this);
        fieldEditor.setWidth(400);
        fieldEditor.setTextColor(getResources().getColor(R.color.phn_text));
        fieldEditor.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        fieldEditor.setHint(R.string.field_code);
        webFieldRow.addView(fieldEditor);

        levelRadioGroup = (RadioGroup) findViewById(R.id.rg_level);

        TableRow webUsernameRow = (TableRow) findViewById(R.id.webUsernameTableRow);
        usernameEditor = new EditText(this);
        usernameEditor.setText(phnPrefs.getPreference("Username"));
        usernameEditor.setWidth(400);
        usernameEditor.setSingleLine();
        usernameEditor.setTextColor(getResources().getColor(R.color.phn_text));
        usernameEditor.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        usernameEditor.setHint(R.string.username);
        webUsernameRow.addView(usernameEditor);

		plantsOnlyCheckbox = (CheckBox) findViewById(R.id.cb_plants_only);
        
        passwordEditor = (EditText) findViewById(R.id.passwordEditor);
        passwordEditor.setText(phnPrefs.getPreference("Password"));
        
        // Focus goes to the first empty one of link, field code and username, otherwise to the
        // password; prefill runs after this, so focus reflects the form as it was before
        // prefilling.
        if (linkEditor.length() == 0)
        	linkEditor.requestFocus();
        else if (fieldEditor.length() == 0) 
        	fieldEditor.requestFocus();
        else if (usernameEditor.length() == 0) 
        	usernameEditor.requestFocus();
        else
        	passwordEditor.requestFocus();

		// Example: with PREFILL_EXTRA true the intent's field id is filled in, and with no saved
		// link the link too.
		if (getIntent().getBooleanExtra("PREFILL_EXTRA", false)) {
			prefill();
		}

        Button webOkButton = (Button) findViewById(R.id.webOkButton);
		webOkButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// When the SSOLogin preference is "Yes" in any letter case, the download waits for
				// SSOManager's token callback; ProgressThread later reads the token from
				// SSOManager rather than from this callback's argument.
				if (phnPrefs.getPreference("SSOLogin").equalsIgnoreCase("Yes")) {
					SSOManager.getInstance().startSSOLogin(GetFieldFromWeb.this, new SSOListener() {

						@Override
						public void onSSOToken(String ssoToken) {
							doDownload();
						}
					});
				} else
					doDownload();
			}
		});
	}
	
	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		Log.v(TAG, "Activity State: onPause()");
		
		super.onPause();
	}
	
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		Log.v(TAG, "Activity State: onResume()");
		
		super.onResume();
		PhnTitleBar.showProgressBar(this, false);
	}
	
	private void doDownload()
	{
		// Guards against downloading a field code that is already stored: all fields are loaded
		// sorted by name and scanned for a matching field id. The stored field of an update (the
		// code passed in FIELD_ID_EXTRA) is not refused but replaced by the downloaded copy.
		replacedField = null;
		RuntimeExceptionDao<Field, Integer> fieldDao = getHelper().getFieldDao();
		try {
			List<Field> allFields = fieldDao
				.queryBuilder()
				.orderBy("name", true) // sort by the name field
				.query();

			// With an empty table the duplicate check is skipped.
			if (!allFields.isEmpty()) {
				String fieldId = fieldEditor.getText().toString();
				// The comparison is exact and case-sensitive on the text as typed, so "A1", "a1"
				// and "A1 " count as three different codes.
				Field existingField = StreamSupport.stream(allFields)
						.filter(f -> f.getFieldId().equals(fieldId))
						.findFirst()
						.orElse(null);

				if (existingField != null && !fieldId.equals(getIntent().getStringExtra("FIELD_ID_EXTRA"))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.download_failed);
					builder.setMessage(String.format(getString(R.string.field_already_exists), fieldId));
					builder.setIcon(R.drawable.phenom_networks);
					builder.setCancelable(false);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.dismiss();
						}
					});
					builder.create().show();

					// The download is not started, and the user stays on the form.
					return;
				}
				replacedField = existingField;
			}
		} catch (SQLException e) {
			// On a query error the download is abandoned after the stack trace is printed.
			e.printStackTrace();
			return;
		}

		// Cleared so that a cancel from an earlier run does not stop this one.
		shouldCancel = false;
		createProgressDialog();
		createAlertDialog();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The handler must wrap the freshly created dialogs before the thread starts, since the
		// thread sends to it first.
		mainHandler = new ProgressHandler(progDialog, alertDialog);
		
		progThread = new ProgressThread();
		progThread.start();
	}
	
	private void createProgressDialog()
	{
		progDialog = new ProgressDialog(this);
		progDialog.setTitle("Get Field From Web");
		progDialog.setMessage("Retrieving field...");
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDialog.setCanceledOnTouchOutside(false);
		// Not cancelable directly; the back key is caught by the key listener below, so the user
		// must confirm before cancelling.
		progDialog.setCancelable(false);
		progDialog.setOnKeyListener(
				new DialogInterface.OnKeyListener() {
			
					@Override
					public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
						// Reacts only on key release, so one press opens one confirmation, and
						// returning true consumes the event.
						if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
	
							AlertDialog.Builder builder = new AlertDialog.Builder(GetFieldFromWeb.this);
							builder.setMessage(R.string.cancel_get_field_message);
							builder.setIcon(R.drawable.phenom_networks);
							builder.setCancelable(false);
							builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface di, int id) 
								{
									di.dismiss();
									// Cancelling the progress dialog in code fires the cancel
									// listener set below.
									dialog.cancel();  
								}
							});
							builder.setNegativeButton("No", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface di, int which) {
									di.dismiss();
								}
							});
							builder.create().show();
							return true;
						}
						
						return false;
					}
					
				}
		);
		progDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						shouldCancel = true;
						// unityFieldDownloader is assigned by ProgressThread; deleteField asks it
						// to discard the field being downloaded.
						unityFieldDownloader.deleteField();
					}
				}
		);
	}
	
	private void createAlertDialog() 
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.phenom_networks);
		// Only the Ok button dismisses the result alert.
		builder.setCancelable(false);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
	}
	
	private class ProgressThread extends Thread
	{
		@Override
		public void run() 
		{    
			// The handler gets message code 1 before anything else, code 4 after the download, and
			// code 5 with a failure message.
			mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.START_RUN));
            
            // Form values are taken once at thread start, so edits made during the download are
            // not used.
            String link = linkEditor.getText().toString();
            String fieldId = fieldEditor.getText().toString();
            String username = usernameEditor.getText().toString();
            String password = passwordEditor.getText().toString();
            String ssoToken = SSOManager.getInstance().getSsoToken();

    		unityFieldDownloader = new UnityFieldDownloader(mainHandler);
    		unityFieldDownloader.setReplacedField(replacedField);
    		String level;
    		// The level is "list" only when rb_list is checked; any other choice, or none, gives
    		// "plot".
    		if (levelRadioGroup.getCheckedRadioButtonId() == R.id.rb_list)
    			level = "list";
    		else
    			level = "plot";
			boolean isPlantsOnly = plantsOnlyCheckbox.isChecked();

    		Field field = unityFieldDownloader.downloadField(link, fieldId, username, password, level, ssoToken, isPlantsOnly);
    		// The screen may turn off again once the download has ended, whatever its outcome.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			}
    		});
    		// A cancelled run returns without sending any further handler messages, and the flag
    		// is reset for the next run.
    		if (shouldCancel) {
    			shouldCancel = false;
    			return;
    		}
    		
			mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.END_RUN));
    		
    		// The status code, not whether field is null, decides success; on failure its message
    		// is sent with code 5 and logged.
    		ReturnValue returnValue = unityFieldDownloader.getReturnValue();
    		
    		if (returnValue.getStatusCode() != ReturnValue.StatusCode.STATUS_OK) {
    			mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.EXIT_MESSAGE, returnValue.getMessage()));
				Log.v(TAG, "run() downloadField failed. message: " + returnValue.getMessage());
    		} else {
    			// The created and updated dates share one instant before the field goes to
    			// BackupHelper.
    			Date now = new Date();
        		field.setCreatedAt(now);
        		field.setUpdatedAt(now);
        		BackupHelper.getInstance().addField(field);
        		// The choice dialog is built on the UI thread because this code runs on
        		// ProgressThread.
        		runOnUiThread( new Runnable () 
        		{
					@Override
					public void run() 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(GetFieldFromWeb.this);
						builder.setTitle("Field loaded");
						builder.setMessage("Go to the field?");
						builder.setCancelable(false);
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
								// Set the field
								((PhenomApp) getApplication()).setField(field);
								
								// Launch the PlotsTable
								Intent i = new Intent(GetFieldFromWeb.this, PlotsTable.class);
								startActivity(i);
							}
						});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.dismiss();
								// Choosing No closes this activity instead of leaving the form
								// open.
								GetFieldFromWeb.this.finish();
							}
						});
						builder.create().show();
					}
        		});
    		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the SSO authentication context when one exists, so a login flow
		// started by SSOManager from this activity receives its result.
		if (SSOManager.getInstance().getSsoAuthenticationContext() != null)
			SSOManager.getInstance().getSsoAuthenticationContext().onActivityResult(requestCode, resultCode, data);
	}

}
