/*
 * Lets the user pick a CSV file through a file-chooser activity, parses it into a Field on a
 * background thread, and then offers a button that opens the plots table for that field. The
 * chosen path goes from onActivityResult into fieldFileName, is shown by setFieldFileName, and is
 * read by LoadThread when the get-field button is pressed. LoadThread reports progress through a
 * ProgressHandler built around a progress dialog and an alert dialog, then posts back to refresh
 * the go-to button. The go-to button appears only when the parsed field's id exists in the field
 * DAO, and that same check also records the field with BackupHelper.
 */
package com.galmelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.activity.FileDialog;
import com.galmelia.csv.FieldCSVReader;
import com.galmelia.data.Field;
import com.galmelia.downloads.ProgressHandler;
import com.galmelia.utils.PhnTitleBar;

import java.io.File;
import java.util.Date;

/**
 * Activity class to support importing a field from a CSV file selected on the device<br>
 * <br>Supports the following lifecycle events:
 * <br> - <b>onCreate</b> UI elements are initialized
 * <br> - <b>onResume</b> Visibility of the go-to-field button is updated
 */
public class GetFieldFromFile extends OrmLiteBaseActivity<DatabaseHelper>
{
	public static final String TAG = "GetFieldFromFile";
	
	/**
	 * Request code sent both as the chooser's SELECTION_MODE extra and as the
	 * startActivityForResult code, so onActivityResult can match the reply to it.
	 */
	private static final int REQUEST_LOAD = 1;
	
	private LinearLayout gotoFieldButtonLayout;
	
	private String fieldFileName;
	/**
	 * Result of the last parse, written by LoadThread; it stays null until a read succeeds and
	 * becomes null again when the reader returns null.
	 */
	private Field field;
	 
	private FieldCSVReader fieldCSVReader;
	private ProgressDialog progDialog;
	private AlertDialog alertDialog;
	
	/**
	 * Created anew for each read and shared by the dialogs, LoadThread and the runnable it posts.
	 */
	private ProgressHandler mainHandler;
	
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
		
		setContentView(R.layout.get_field_from_file);
		PhnTitleBar.setTitles(this, getText(R.string.get_field_from_file).toString(), getText(R.string.app_name).toString(), true);
		
		// Cleared so the go-to button stays hidden on a fresh start until a file has been read.
		field = null;
		
		// With no file chosen yet this shows the no_file_was_selected text.
		setFieldFileName();
		
		Button selectFieldFileButton = (Button) findViewById(R.id.selectFieldFileButton);
		selectFieldFileButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				openFileDialog();
			}
		});
		
		Button getFieldButton = (Button) findViewById(R.id.getFieldButton);
		getFieldButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Ignores the click while no path has come back from the file chooser; LoadThread
				// repeats the check and reports "File was not selected".
				if (fieldFileName != null && fieldFileName.length() > 0)
					doReadFile();
			}
		});
		
		gotoFieldButtonLayout = (LinearLayout) findViewById(R.id.gotoFieldButtonLayout);
		// INVISIBLE rather than GONE keeps the layout's space reserved, so the surrounding views
		// do not shift when the button appears.
		gotoFieldButtonLayout.setVisibility(View.INVISIBLE);
		
		Button gotoFieldButton = (Button) findViewById(R.id.gotoFieldButton);
		gotoFieldButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				// Re-checks the database on each click, so the field is opened only if its row
				// still exists at that moment.
				if (isFieldSaved()) 
				{
					// Set the field
					((PhenomApp) getApplication()).setField(field);
					
					// Launch the PlotsTable
					Intent i = new Intent(v.getContext(), PlotsTable.class);
					startActivity(i);
				}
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
		setGotoButtonVisibility();
		
	}
	
	/**
	 * Besides toggling the button, passes the field to BackupHelper whenever it is found in the
	 * database, which stamps its created and updated dates only while they are unset; it is
	 * called from onResume and from LoadThread's posted runnable.
	 */
	private void  setGotoButtonVisibility() 
	{
		if (isFieldSaved()) {
    		BackupHelper.getInstance().addField(field);
			gotoFieldButtonLayout.setVisibility(View.VISIBLE);
		} else
			gotoFieldButtonLayout.setVisibility(View.INVISIBLE);
	}
	
	private boolean isFieldSaved() 
	{
		// Short-circuits on null, so the DAO is queried only for a parsed field; idExists looks up
		// field.getId() in the field table.
		return (field != null && getHelper().getFieldDao().idExists(field.getId()));
	}
	
	private void openFileDialog()
	{
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
		intent.putExtra("SELECTION_MODE", REQUEST_LOAD);
		// START_PATH is sent only when external storage is mounted; otherwise the chooser gets
		// just the selection mode.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			intent.putExtra(FileDialog.START_PATH, Environment.getExternalStorageDirectory().toString());
		startActivityForResult(intent, REQUEST_LOAD);
	}
	
	private void doReadFile() 
	{
		// A fresh reader for each read, so the cancel listener's deleteField acts on the reader of
		// the current read.
		fieldCSVReader = new FieldCSVReader();

		createProgressDialog();
		createAlertDialog();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The handler must exist before LoadThread starts, because the thread sends to it at once.
		mainHandler = new ProgressHandler(progDialog, alertDialog);
		new LoadThread().start();
	}

	private void setFieldFileName()
	{
		TextView fieldFileNameEntry = (TextView) findViewById(R.id.fieldFileNameTextView);
		if (fieldFileName != null && fieldFileName.length() > 0)
			fieldFileNameEntry.setText(fieldFileName);
		else
			fieldFileNameEntry.setText(getText(R.string.no_file_was_selected).toString());
	}
	
	/**
	 * Handle operation status from other activities
	 * @param requestCode code from child activity
	 * @param resultCode status from child activity
	 * @param data data sent back from child activity
	 * @see android.app.Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		// On a cancelled or failed pick the earlier path is kept, and the label is still refreshed
		// below.
		if(resultCode == Activity.RESULT_OK)
		{
			String filePath = data.getStringExtra(FileDialog.RESULT_PATH);
			switch(requestCode)
			{
				// Only REQUEST_LOAD results update the path; any other request code leaves it
				// unchanged.
				case REQUEST_LOAD:
					fieldFileName = filePath;
					break;
			}
		}
		setFieldFileName();
	}
	
	private void createProgressDialog()
	{
		progDialog = new ProgressDialog(this);
		progDialog.setTitle("Get Field From File");
		progDialog.setMessage("Reading field...");
		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Outside touches don't dismiss the dialog, but a cancel such as the back key runs the
		// listener, which asks the reader to delete the field it is building.
		progDialog.setCanceledOnTouchOutside(false);
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				fieldCSVReader.deleteField();
			}
		});
	}
	
	private void createAlertDialog() 
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.phenom_networks);
		// Not cancelable, so the neutral Ok button is the only way to dismiss the result message.
		builder.setCancelable(false);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(final DialogInterface dialog, int id) 
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
	}
	
	private class LoadThread extends Thread
	{
		public void run() 
		{
			String errorMessage = "Unknown reason";
			String exitMessage;
			
			// The handler gets message code 1 before any work starts, code 4 after the read, and
			// code 5 carrying the final text.
			mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.START_RUN));
			
			boolean getFieldResult = false;
			if (fieldFileName != null && fieldFileName.length() > 0) {
    			File fieldFile = new File(fieldFileName);
    			// The reader gets the handler so it can send its own progress messages; a null
    			// result means failure, and the reason then comes from getError.
    			field = fieldCSVReader.read(fieldFile, mainHandler, false);
    			if (field == null)
    				errorMessage = fieldCSVReader.getError();
    			else
    				getFieldResult = true;
			}
			else
				errorMessage = "File was not selected";
			
			if (getFieldResult) 
				exitMessage = "Get field from file was successfull";
			else
				exitMessage = "Getting field from file failed.\n" + errorMessage;
				
			mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.END_RUN));
			
			// Posted to the handler so the button update runs on the handler's thread after the
			// read has finished, and the final message carries exitMessage as its object.
			mainHandler.post(
					new Runnable() {
						@Override
						public void run() {
							setGotoButtonVisibility();
							mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.EXIT_MESSAGE, exitMessage));
						}
					}
			);

		}
	}

}
