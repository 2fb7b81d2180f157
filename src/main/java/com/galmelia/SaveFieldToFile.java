/*
 * Lets the user pick a field from a spinner and write it to a CSV file on a background thread.
 * onResume rebuilds the label and spinner each time, preselecting the field held by the
 * application, and choosing an item updates both this screen and the application's current field.
 * The save button creates a new writer, a progress dialog and a result alert, keeps the screen on
 * and starts SaveThread. That thread reports start, end and a result message to a ProgressHandler,
 * which drives the two dialogs. Cancelling the progress dialog asks the writer to delete the
 * field's output.
 */
package com.galmelia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.galmelia.csv.FieldCSVWriter;
import com.galmelia.data.Field;
import com.galmelia.downloads.ProgressHandler;
import com.galmelia.utils.PhnTitleBar;

public class SaveFieldToFile extends OrmLiteBaseActivity<DatabaseHelper>
{
  public final static String TAG = "SaveFieldToFile";

  /**
   * Built fresh for each save around that save's dialogs; the worker thread only posts messages to
   * it and leaves dialog changes to the handler.
   */
  private ProgressHandler mainHandler;

  private LinearLayout fieldNameLayout;

  private Spinner fieldNameSpinner;

  private FieldCSVWriter fieldCSVWriter;

  /**
   * Starts as the application's current field and follows the spinner selection; it can be null,
   * and then the spinner is built with no field to preselect.
   */
  private Field field;

  private AlertDialog alertDialog;

  private ProgressDialog progDialog;

  public void onCreate(Bundle savedInstanceState)
  {
    Log.v(TAG, "Activity State: onCreate()");
    super.onCreate(savedInstanceState);
    PhnTitleBar.initTitleBar(this);
    setContentView(R.layout.save_field_to_file);

    field = ((PhenomApp) this.getApplication()).getField();

    PhnTitleBar.setTitles(this, getText(R.string.save_field_to_file).toString(), getText(R.string.app_name).toString(), true);

    fieldNameLayout = (LinearLayout) findViewById(R.id.fieldNameLayout);

    Button button = (Button) findViewById(R.id.saveFieldButton);
    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        doSaveField();
      }
    });
  }

  protected void onResume()
  {
    Log.v(TAG, "Activity State: onResume()");
    super.onResume();
    // Removes the views from the previous resume, so the label and spinner are not added twice.
    fieldNameLayout.removeAllViews();
    showSelections();

    PhnTitleBar.showProgressBar(this, false);
  }

  protected void onPause()
  {
    Log.v(TAG, "Activity State: onPause()");
    super.onPause();
  }

  private void showSelections()
  {
    TextView fieldLabel = new TextView(this);
    fieldLabel.setText(getResources().getString(R.string.field) + ": ");
    fieldLabel.setTextAppearance(this, R.style.phn_Text_Large);
    fieldLabel.setTextColor(getResources().getColor(R.color.phn_text));
    fieldLabel.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
    fieldNameLayout.addView(fieldLabel);

    if (this.field == null)
    {
      fieldNameSpinner = Field.getSpinner(this, 1);
    } else
    {
      fieldNameSpinner = Field.getSpinner(this, 1, this.field);
    }

    fieldNameSpinner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

    fieldNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Writes the choice back to the application, so other screens see the same current field.
        field = (Field) parent.getSelectedItem();
        ((PhenomApp) getApplication()).setField(field);
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });

    fieldNameLayout.addView(fieldNameSpinner);
  }

  /**
   * Each click makes a new writer and new dialogs, so a cancel acts on the writer of the run it
   * belongs to.
   */
  private void doSaveField()
  {
    fieldCSVWriter = new FieldCSVWriter();

    createProgressDialog();

    createAlertDialog();

    // Keeps the screen on while the write runs; the result's Ok button clears the flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    mainHandler = new ProgressHandler(progDialog, alertDialog);

    Thread thread = new SaveThread();
    thread.start();
  }

  private void createProgressDialog()
  {
    progDialog = new ProgressDialog(this);
    progDialog.setTitle("Save Field To File");
    progDialog.setMessage("Writing field...");
    progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progDialog.setCanceledOnTouchOutside(false);
    progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(DialogInterface dialog)
      {
        // Cancelling asks this run's writer to delete the field's output.
        fieldCSVWriter.deleteField();
      }
    });
  }

  private void createAlertDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setIcon(R.drawable.phenom_networks);
    // Not cancelable, so the Ok button is the one way to close it and clear the keep-screen-on
    // flag.
    builder.setCancelable(false);
    builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.dismiss();
      }
    });

    alertDialog = builder.create();
  }

  private class SaveThread extends Thread
  {
    public void run()
    {
      // Handler messages are delivered in the order they are sent, so the handler receives
      // START_RUN, END_RUN and then the result text in that order.
      mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.START_RUN));

      String returnString;
      // write reports success as a boolean and a failure reason through getError. The field passed
      // is whichever one is selected when the thread reads it.
      if (fieldCSVWriter.write(field, mainHandler))
      {
        returnString = "Save field to file was successfull.";
      } else
      {
        returnString = "Saving field to file failed.\n" + fieldCSVWriter.getError();
      }

      mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.END_RUN));
      mainHandler.sendMessage(mainHandler.obtainMessage(ProgressHandler.EXIT_MESSAGE, returnString));
    }
  }
}
