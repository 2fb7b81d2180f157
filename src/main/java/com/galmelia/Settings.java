/*
 * Builds a settings screen that lets the user edit app preferences through text fields, drop-down
 * spinners and check boxes, and writes them to the shared preference store. onCreate inflates the
 * layout, adds one widget to each table row it finds by id, then calls restorePreferences to load
 * the stored values into those widgets. The Save button calls savePreferences, which writes every
 * widget's value as a string and closes the screen; the Restore button reloads the stored values
 * and discards unsaved edits. The link, username and password editors exist only when the
 * registration reports the web-connection option, and both save and restore test the same
 * webConnection flag before touching them. Check boxes are stored as "Yes" or "No", and spinners
 * as the text or NamedCharacter name of their selection, which restorePreferences maps back to
 * positions.
 */
package com.galmelia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.galmelia.utils.NamedCharacter;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnRegistration;
import com.galmelia.utils.PhnTitleBar;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that hosts the settings form; its widgets live in fields so the save and restore
 * methods can read and write them after onCreate has built them.
 */
public class Settings extends OrmLiteBaseActivity<DatabaseHelper> {
    public static final String TAG = "Settings";

    /**
     * Entry order sets the spinner positions. Only the name of the selected entry is stored, and
     * restorePreferences turns it back into a position through findInArray, so reordering the
     * entries does not change any stored value.
     */
    private static final NamedCharacter[] CSV_SEPARATOR = new NamedCharacter[]{NamedCharacter.COMMA, NamedCharacter.SEMICOLON, NamedCharacter.SPACE, NamedCharacter.TAB};
    private static final NamedCharacter[] CSV_QUOTES = new NamedCharacter[]{NamedCharacter.DOUBLE_QUOTE, NamedCharacter.SINGLE_QUOTE, NamedCharacter.NONE};
    /**
     * restorePreferences selects index 1 for "Descending" and index 0 for anything else, so these
     * entries must stay in this order.
     */
    private static final String[] OBSERVATION_ORDER = new String[]{"Ascending", "Descending"};
    /**
     * The saved value is the entry text itself. restorePreferences maps "Last Observation", "First
     * Observation" and "New Observation" to the fixed positions 0, 1 and 2, so the order here must
     * match.
     */
    private static final String[] PLOT_CHANGE_MODE = new String[]{"Last Observation", "First Observation", "New Observation"};
    /**
     * restorePreferences selects index 1 when the stored value is "Plant" and index 0 otherwise,
     * so "Plant" must stay second.
     */
    private static final String[] SEARCH_FOR = new String[]{"Plot", "Plant"};

    /**
     * The three web editors are created only when webConnection is true and stay null otherwise.
     */
    private EditText linkEditor;
    private EditText usernameEditor;
    private EditText passwordEditor;
    private Spinner csvSeparatorSpinner;
    private Spinner csvQuoteSpinner;
    private Spinner observationSortSpinner;
    private Spinner onPlotChangeSpinner;
    private CheckBox lastObservationCheckBox;
    private CheckBox warnOnDeleteCheckBox;
    private CheckBox autoScanCheckBox;
    private CheckBox autoAdvanceCheckBox;
    private CheckBox beepCheckBox;
    private Spinner searchForSpinner;
    private CheckBox autoBackupCheckBox;
    private CheckBox plantObservationsCheckbox;
    private CheckBox freezePlotNamesCheckbox;
    private CheckBox ssoLoginCheckbox;
    private TextView codeVersion;

    /**
     * Preference store that both savePreferences and restorePreferences read from and write to,
     * keyed by plain strings such as "CsvQuote".
     */
    private PhnPreferences phnPrefs;
    /**
     * Set once in onCreate. It decides whether the web editors are built, and it later guards
     * every access to them in save and restore.
     */
    private boolean webConnection;

    private static final int MSG_INTERACTIVE_SIGN_IN_PROMPT_AUTO = 1;
    private static final int MSG_INTERACTIVE_SIGN_IN_PROMPT_ALWAYS = 2;
    private AuthenticationCallback<AuthenticationResult> authenticationCallback;
    /**
     * When set, onActivityResult forwards activity results to it.
     */
    private AuthenticationContext ssoAuthenticationContext;
    private Handler acquireTokenHandler;
    /**
     * Static, so this one flag is shared by every instance of this activity.
     */
    private static AtomicBoolean sIntSignInInvoked = new AtomicBoolean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "Activity State: onCreate()");
        // The base activity's onCreate runs before any view lookup or layout work.
        super.onCreate(savedInstanceState);

        PhnTitleBar.initTitleBar(this);
        setContentView(R.layout.settings);
        // The screen title comes from the settings string and the subtitle from the app name.
        PhnTitleBar.setTitles(this, this.getText(R.string.settings).toString(), this.getText(R.string.app_name).toString(), true);

        phnPrefs = PhnPreferences.getPreferences();
        webConnection = (new PhnRegistration()).hasOption(PhnRegistration.OptionType.WEB_CONNECTION);

        codeVersion = (TextView) findViewById(R.id.codeVersion);
        // Shows the build's code version string in its own text view.
        codeVersion.setText(PhenomApp.getCodeVersion());

        // With the web option, the editors are built in code and appended to rows that already
        // exist in the layout. Without it, the whole web options table is hidden with GONE, so it
        // takes no space.
        if (webConnection) {
            TableRow row = (TableRow) findViewById(R.id.prefLinkTableRow);
            linkEditor = new EditText(this);
            linkEditor.setTextColor(getResources().getColor(R.color.phn_text));
            linkEditor.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // setWidth takes pixels, so this field is 600 px wide whatever the screen density.
            linkEditor.setWidth(600);
            linkEditor.setHint(R.string.url);
            linkEditor.setSingleLine(true);
            row.addView(linkEditor);

            row = (TableRow) findViewById(R.id.prefUsernameTableRow);
            usernameEditor = new EditText(this);
            usernameEditor.setWidth(600);
            usernameEditor.setTextColor(getResources().getColor(R.color.phn_text));
            usernameEditor.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            usernameEditor.setHint(R.string.username);
            usernameEditor.setSingleLine(true);
            row.addView(usernameEditor);

            row = (TableRow) findViewById(R.id.prefPasswordTableRow);
            passwordEditor = new EditText(this);
            passwordEditor.setWidth(600);
            // The password input type together with the password transformation masks the typed
            // characters on screen.
            passwordEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditor.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordEditor.setTextColor(getResources().getColor(R.color.phn_text));
            passwordEditor.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            passwordEditor.setHint(R.string.password);
            row.addView(passwordEditor);
        } else {
            TableLayout layout = (TableLayout) findViewById(R.id.webOptionsLayout);
            layout.setVisibility(View.GONE);
        }

        // Each spinner below follows the same pattern: an ArrayAdapter over one of the constant
        // arrays, the platform spinner layouts for the closed and the dropped-down views, and full
        // row width.
        TableRow row = (TableRow) findViewById(R.id.prefCsvSeparatorRow);
        csvSeparatorSpinner = new Spinner(Settings.this);
        ArrayAdapter<NamedCharacter> csvSeparatorAdapter = new ArrayAdapter<NamedCharacter>(this, android.R.layout.simple_spinner_item, CSV_SEPARATOR);
        csvSeparatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        csvSeparatorSpinner.setAdapter(csvSeparatorAdapter);
        csvSeparatorSpinner.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(csvSeparatorSpinner);

        row = (TableRow) findViewById(R.id.prefCsvQuoteRow);
        csvQuoteSpinner = new Spinner(Settings.this);
        ArrayAdapter<NamedCharacter> csvQuoteAdapter = new ArrayAdapter<NamedCharacter>(this, android.R.layout.simple_spinner_item, CSV_QUOTES);
        csvQuoteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        csvQuoteSpinner.setAdapter(csvQuoteAdapter);
        csvQuoteSpinner.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(csvQuoteSpinner);

        row = (TableRow) findViewById(R.id.prefObservationSortRow);
        observationSortSpinner = new Spinner(Settings.this);
        ArrayAdapter<String> observationSortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, OBSERVATION_ORDER);
        observationSortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        observationSortSpinner.setAdapter(observationSortAdapter);
        observationSortSpinner.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(observationSortSpinner);

        row = (TableRow) findViewById(R.id.prefOnPlotChangeRow);
        onPlotChangeSpinner = new Spinner(Settings.this);
        ArrayAdapter<String> plotChangeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PLOT_CHANGE_MODE);
        plotChangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        onPlotChangeSpinner.setAdapter(plotChangeAdapter);
        onPlotChangeSpinner.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Preselects "New Observation". restorePreferences overwrites this at the end of onCreate,
        // and it falls back to the same position when the stored value is not recognised.
        onPlotChangeSpinner.setSelection(2);
        row.addView(onPlotChangeSpinner);

        // Each check box below is centred in its row and has no label of its own.
        row = (TableRow) findViewById(R.id.prefLastObservationRow);
        lastObservationCheckBox = new CheckBox(Settings.this);
        lastObservationCheckBox.setGravity(Gravity.CENTER);
        lastObservationCheckBox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(lastObservationCheckBox);

        row = (TableRow) findViewById(R.id.prefWarnOnDeleteRow);
        warnOnDeleteCheckBox = new CheckBox(Settings.this);
        warnOnDeleteCheckBox.setGravity(Gravity.CENTER);
        warnOnDeleteCheckBox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(warnOnDeleteCheckBox);

        row = (TableRow) findViewById(R.id.prefAutoScanRow);
        autoScanCheckBox = new CheckBox(Settings.this);
        autoScanCheckBox.setGravity(Gravity.CENTER);
        autoScanCheckBox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(autoScanCheckBox);

        row = (TableRow) findViewById(R.id.prefAutoAdvanceRow);
        autoAdvanceCheckBox = new CheckBox(Settings.this);
        autoAdvanceCheckBox.setGravity(Gravity.CENTER);
        autoAdvanceCheckBox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(autoAdvanceCheckBox);

        row = (TableRow) findViewById(R.id.prefBeepRow);
        beepCheckBox = new CheckBox(Settings.this);
        beepCheckBox.setGravity(Gravity.CENTER);
        beepCheckBox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(beepCheckBox);

        row = (TableRow) findViewById(R.id.prefSearchForRow);
        searchForSpinner = new Spinner(Settings.this);
        ArrayAdapter<String> searchForAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SEARCH_FOR);
        searchForAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchForSpinner.setAdapter(searchForAdapter);
        searchForSpinner.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(searchForSpinner);

        row = (TableRow) findViewById(R.id.prefAutoBackup);
        autoBackupCheckBox = new CheckBox(Settings.this);
        autoBackupCheckBox.setGravity(Gravity.CENTER);
        autoBackupCheckBox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(autoBackupCheckBox);

        row = (TableRow) findViewById(R.id.plantObservations);
        plantObservationsCheckbox = new CheckBox(Settings.this);
        plantObservationsCheckbox.setGravity(Gravity.CENTER);
        plantObservationsCheckbox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(plantObservationsCheckbox);

        row = (TableRow) findViewById(R.id.sso_login);
        ssoLoginCheckbox = new CheckBox(Settings.this);
        ssoLoginCheckbox.setGravity(Gravity.CENTER);
        ssoLoginCheckbox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(ssoLoginCheckbox);

        row = (TableRow) findViewById(R.id.freeze_plot_names);
        freezePlotNamesCheckbox = new CheckBox(Settings.this);
        freezePlotNamesCheckbox.setGravity(Gravity.CENTER);
        freezePlotNamesCheckbox.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(freezePlotNamesCheckbox);

        // Must run after every widget above exists, because restorePreferences writes to all of
        // those fields.
        restorePreferences();
        ((Button) findViewById(R.id.prefSaveButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Saving also closes the screen.
                savePreferences();
            }
        });
        ((Button) findViewById(R.id.prefRestoreButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reloads from the store, so edits not yet saved are lost and the screen stays
                // open.
                restorePreferences();
            }
        });
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "Activity State: onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "Activity State: onResume()");
        super.onResume();
        // Hides the title bar progress indicator each time the screen comes back to the
        // foreground.
        PhnTitleBar.showProgressBar(this, false);
    }


    /**
     * Writes each widget's current value under its preference key, clears the SSO token when SSO
     * is off, then finishes the activity.
     */
    private void savePreferences() {

        // Web fields are written only when they were created.
        if (webConnection) {
            phnPrefs.savePreference("Link", linkEditor.getText().toString());
            phnPrefs.savePreference("Username", usernameEditor.getText().toString());
            phnPrefs.savePreference("Password", passwordEditor.getText().toString());
        }
        // Stores the character's name, for example "Comma" rather than ",", because
        // restorePreferences looks the name up with findInArray.
        phnPrefs.savePreference("CsvSeparator", ((NamedCharacter) csvSeparatorSpinner.getSelectedItem()).getName());
        phnPrefs.savePreference("CsvQuote", ((NamedCharacter) csvQuoteSpinner.getSelectedItem()).getName());
        // The selected item is a String, so its toString is the display text, for example
        // "Descending". restorePreferences compares against that text.
        phnPrefs.savePreference("ObservationSort", observationSortSpinner.getSelectedItem().toString());
        phnPrefs.savePreference("OnPlotChange", onPlotChangeSpinner.getSelectedItem().toString());
        // Check boxes are stored as "Yes" or "No". restorePreferences ticks a box only on a
        // case-insensitive "Yes".
        phnPrefs.savePreference("LastObservation", (lastObservationCheckBox.isChecked() ? "Yes" : "No"));
        phnPrefs.savePreference("WarnOnDelete", (warnOnDeleteCheckBox.isChecked() ? "Yes" : "No"));
        phnPrefs.savePreference("AutoScan", (autoScanCheckBox.isChecked() ? "Yes" : "No"));
        phnPrefs.savePreference("AutoAdvance", (autoAdvanceCheckBox.isChecked() ? "Yes" : "No"));
        phnPrefs.savePreference("Beep", (beepCheckBox.isChecked() ? "Yes" : "No"));
        phnPrefs.savePreference("SearchFor", searchForSpinner.getSelectedItem().toString());
        phnPrefs.savePreference("AutoBackup", (autoBackupCheckBox.isChecked() ? "Yes" : "No"));
        phnPrefs.savePreference("PlantObservations", (plantObservationsCheckbox.isChecked() ? "Yes" : "No"));
        phnPrefs.savePreference("SSOLogin", (ssoLoginCheckbox.isChecked() ? "Yes" : "No"));
        phnPrefs.savePreference("FreezePlotNames", (freezePlotNamesCheckbox.isChecked() ? "Yes" : "No"));

        // Turning SSO off drops any token already held by SSOManager, so a stored token does not
        // outlive the setting.
        if (!ssoLoginCheckbox.isChecked()) {
            SSOManager.getInstance().setSsoToken(null);
        }

        // Closes the settings screen and returns to the activity that opened it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ssoAuthenticationContext != null) {
            ssoAuthenticationContext.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads stored values into the widgets. A missing or unrecognised value falls back to a fixed
     * default position or to unchecked. It writes to the store only for an empty link.
     */
    private void restorePreferences() {

        if (webConnection) {
            // A null or empty link is replaced by the default address and saved to the store at
            // once, so the editor never shows an empty link.
            if (phnPrefs.getPreference("Link") == null || phnPrefs.getPreference("Link").equals("")) {
                phnPrefs.savePreference("Link", "https://app.example/");
            }
            linkEditor.setText(phnPrefs.getPreference("Link"));
            usernameEditor.setText(phnPrefs.getPreference("Username"));
            passwordEditor.setText(phnPrefs.getPreference("Password"));
        }

        // An empty stored separator selects Comma. Otherwise the stored name, for example
        // "Semicolon", selects the index that findInArray returns for it in CSV_SEPARATOR.
        if (phnPrefs.getPreference("CsvSeparator").length() > 0) {
            csvSeparatorSpinner.setSelection(NamedCharacter.findInArray(CSV_SEPARATOR, phnPrefs.getPreference("CsvSeparator")));
        } else {
            csvSeparatorSpinner.setSelection(NamedCharacter.findInArray(CSV_SEPARATOR, "Comma"));
        }
        // Same scheme as the separator, with the double quote as the default when nothing is
        // stored.
        if (phnPrefs.getPreference("CsvQuote").length() > 0) {
            csvQuoteSpinner.setSelection(NamedCharacter.findInArray(CSV_QUOTES, phnPrefs.getPreference("CsvQuote")));
        } else {
            csvQuoteSpinner.setSelection(NamedCharacter.findInArray(CSV_QUOTES, "Double quote"));
        }
        // Any capitalisation of "Descending" selects index 1. Every other value, including an
        // empty one, selects Ascending at index 0.
        if (phnPrefs.getPreference("ObservationSort").equalsIgnoreCase("Descending")) {
            observationSortSpinner.setSelection(1);
        } else {
            observationSortSpinner.setSelection(0);
        }
        // Tested case-insensitively in the order New, First, Last. A value matching none of them
        // selects position 2, the same as the default set in onCreate.
        if (phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("New Observation")) {
            onPlotChangeSpinner.setSelection(2);
        } else if (phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("First Observation")) {
            onPlotChangeSpinner.setSelection(1);
        } else if (phnPrefs.getPreference("OnPlotChange").equalsIgnoreCase("Last Observation")) {
            onPlotChangeSpinner.setSelection(0);
        } else {
            onPlotChangeSpinner.setSelection(2);
        }
        // From here on, each check box is ticked only when its stored value is "Yes" in any case.
        // "No", an empty string or any other text leaves it unchecked.
        if (phnPrefs.getPreference("LastObservation").equalsIgnoreCase("Yes")) {
            lastObservationCheckBox.setChecked(true);
        } else {
            lastObservationCheckBox.setChecked(false);
        }
        if (phnPrefs.getPreference("WarnOnDelete").equalsIgnoreCase("Yes")) {
            warnOnDeleteCheckBox.setChecked(true);
        } else {
            warnOnDeleteCheckBox.setChecked(false);
        }
        if (phnPrefs.getPreference("AutoScan").equalsIgnoreCase("Yes")) {
            autoScanCheckBox.setChecked(true);
        } else {
            autoScanCheckBox.setChecked(false);
        }
        if (phnPrefs.getPreference("AutoAdvance").equalsIgnoreCase("Yes")) {
            autoAdvanceCheckBox.setChecked(true);
        } else {
            autoAdvanceCheckBox.setChecked(false);
        }
        if (phnPrefs.getPreference("Beep").equalsIgnoreCase("Yes")) {
            beepCheckBox.setChecked(true);
        } else {
            beepCheckBox.setChecked(false);
        }
        // "Plant" in any case selects index 1. Anything else selects Plot at index 0.
        if (phnPrefs.getPreference("SearchFor").equalsIgnoreCase("Plant")) {
            searchForSpinner.setSelection(1);
        } else {
            searchForSpinner.setSelection(0);
        }
        if (phnPrefs.getPreference("AutoBackup").equalsIgnoreCase("Yes")) {
            autoBackupCheckBox.setChecked(true);
        } else {
            autoBackupCheckBox.setChecked(false);
        }
        if (phnPrefs.getPreference("PlantObservations").equalsIgnoreCase("Yes")) {
            plantObservationsCheckbox.setChecked(true);
        } else {
            plantObservationsCheckbox.setChecked(false);
        }
        // This box also decides, on the next save, whether the SSO token is cleared.
        if (phnPrefs.getPreference("SSOLogin").equalsIgnoreCase("Yes")) {
            ssoLoginCheckbox.setChecked(true);
        } else {
            ssoLoginCheckbox.setChecked(false);
        }
        // Last restored setting. Like the others, it is written back to the store only when the
        // user presses Save.
        if (phnPrefs.getPreference("FreezePlotNames").equalsIgnoreCase("Yes")) {
            freezePlotNamesCheckbox.setChecked(true);
        } else {
            freezePlotNamesCheckbox.setChecked(false);
        }
    }


}
