/*
 * Turns progress messages posted from a download into updates of a progress dialog and an alert
 * dialog. A NEW_TASK message sets the text and the task count that later DONE_TASKS counts are
 * divided by. START_RUN and END_RUN show and dismiss the progress dialog, and EXIT_MESSAGE shows
 * the alert.
 */
package com.galmelia.downloads;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public class ProgressHandler extends Handler {

    public static final int START_RUN = 1;
    public static final int NEW_TASK = 2;
    public static final int DONE_TASKS = 3;
    public static final int END_RUN = 4;
    public static final int EXIT_MESSAGE = 5;

    /**
     * Progress is a percentage: the constructor fixes the bar's maximum at 100.
     */
    private static final int MAX_BAR_VALUE = 100;

    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    /**
     * Denominator for DONE_TASKS, replaced by each NEW_TASK.
     */
    private int numTasks;

    public ProgressHandler(final ProgressDialog progressDialog, final AlertDialog alertDialog) {
        super();
        this.progressDialog = progressDialog;
        this.alertDialog = alertDialog;
        this.progressDialog.setMax(MAX_BAR_VALUE);
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case START_RUN:
                progressDialog.show();
                break;

            case NEW_TASK:
                progressDialog.setMessage((CharSequence) msg.obj);
                numTasks = msg.arg1;
                // A zero or negative count, such as an unknown download size, switches to an
                // indeterminate bar.
                if (numTasks > 0) {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(0);
                } else {
                    progressDialog.setIndeterminate(true);
                }
                break;

            case DONE_TASKS:
                float progress = 0;
                // With 0 or 1 tasks the bar stays at 0; otherwise 500 done of 2000 gives 0.25,
                // shown as 25.
                if (numTasks > 1) {
                    progress = (float) msg.arg1 / (float) numTasks;
                }
                progressDialog.setProgress((int) (progress * MAX_BAR_VALUE));
                break;

            case END_RUN:
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                break;
            case EXIT_MESSAGE:
                alertDialog.setTitle("Exit message");
                alertDialog.setMessage((CharSequence) msg.obj);
                alertDialog.show();
                break;
        }
    }
}
