/*
 * Shows a form, prefilled from preferences, with a server link, a field picker, a username and a
 * password. On Ok, it turns the chosen field's observations into a JSON temp file in the app's
 * files directory and starts SaveFieldService with that file name and the form values. The Ok
 * handler can run an SSO login first and calls doSave only after that login returns. doSave chains
 * field2Json into fileService, and the activity finishes right after the service is started. Each
 * spinner choice is also written to the application object, so other screens share the current
 * field.
 */
package com.galmelia;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.galmelia.data.BreedingMethod;
import com.galmelia.data.Field;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.interfaces.SSOListener;
import com.galmelia.service.SaveFieldService;
import com.galmelia.utils.FileIO;
import com.galmelia.utils.PhnPreferences;
import com.galmelia.utils.PhnTitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//	------------------------------------------------------------------------------
/**
	Collect user information for saving field to web.  Setup title bar.
	Start save field service.
**/
//	------------------------------------------------------------------------------
public class SaveFieldToWeb extends OrmLiteBaseActivity<DatabaseHelper>
{
	public static final String TAG = "SaveFieldToWeb";
	
	private EditText		linkEditor;		// Phenom login link
	private Spinner 		fieldNameSpinner;
	private EditText		usernameEditor;	// Phenom username
	private EditText		passwordEditor;	// Phenom password
	private Button			okButton;		// starts the save
	/**
	 * Holds the intent last built by fileService; it is rebuilt on every save and only written
	 * here.
	 */
	private Intent			intent;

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
		setContentView(R.layout.save_field_to_web);
		// Declared final so the Ok click listener below can read the SSOLogin preference at click
		// time rather than at creation.
		final PhnPreferences phnPrefs = PhnPreferences.getPreferences();
		PhnTitleBar.setTitles(this,getText(R.string.save_field_to_web).toString(),getText(R.string.app_name).toString(),true);

		//		Link
		TableRow linkRow = (TableRow) findViewById(R.id.webLinkTableRow);
		// The link editor is built in code and added to its table row instead of being inflated;
		// its starting text comes from the "Link" preference.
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

		// If the application already holds a current field, the spinner is built with that field
		// preselected; otherwise Field.getSpinner picks its own starting item.
		PhenomApp phenomApp = (PhenomApp)this.getApplication();
		Field field = phenomApp.getField();
		if (field == null) {
			fieldNameSpinner = Field.getSpinner(this,1);
		} else {
			fieldNameSpinner = Field.getSpinner(this,1, field);
		}
        fieldNameSpinner.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // Every selection change is stored on the application, so the chosen field carries over to
        // other screens that read it; the open field keeps its object.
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
		usernameEditor.setMaxLines(1);
		usernameEditor.setTextColor(getResources().getColor(R.color.phn_text));
		usernameEditor.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		usernameEditor.setHint(R.string.username);
		usernameRow.addView(usernameEditor);

		//		Password known
		passwordEditor = (EditText) findViewById(R.id.webPassword);
		// Unlike the link and username editors, the password editor comes from the layout; it is
		// prefilled from the "Password" preference.
		passwordEditor.setText(phnPrefs.getPreference("Password"));

		// Focus goes to the first input still empty, in on-screen order: link, field, username,
		// then password. For example, with a saved link and field but a blank username, the
		// username editor gets focus.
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
				// With SSO enabled, log in first so the service can be given the SSO token
				if (phnPrefs.getPreference("SSOLogin").equalsIgnoreCase("Yes")) {
					// With SSO on, the save waits until the listener receives a token; the token
					// argument is not used here, because fileService reads it from SSOManager
					// instead.
					SSOManager.getInstance().startSSOLogin(SaveFieldToWeb.this, new SSOListener() {
						@Override
						public void onSSOToken(String ssoToken) {
							// Disabling Ok before saving stops a second tap from writing and
							// sending another export; onResume re-enables it.
							okButton.setEnabled(false);
							doSave ();
							// The activity closes as soon as the service has been started; the
							// upload runs in the service without this screen.
							finish();
						}
					});
				} else {
					okButton.setEnabled(false);
					doSave ();
					finish();
				}
			}
		});
	}

	/**
	 * Writes the JSON file first and starts the service only when a file name comes back, so with
	 * no field selected or a failed write nothing is sent; a failed write shows its error.
	 */
	public void doSave () {
		String file_name = field2Json ();
		if (file_name != null) fileService(file_name);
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
		// Together with re-enabling Ok above, this returns the screen to its ready state whenever
		// it comes back to the front.
		PhnTitleBar.showProgressBar(this, false);
	}

    /**
     * Builds {"variables":[...],"observations":[...]} from the selected field, writes it to a temp
     * file in getFilesDir() and returns the file's full path. It returns null when no
     * field is selected or the write throws IOException. A JSONException is only logged, and
     * whatever was built so far is still written.
     */
    private String field2Json() {
    	Field field = (Field)fieldNameSpinner.getSelectedItem();
        if (field != null) {
            JSONObject dataSet = new JSONObject ();
            try {
                RuntimeExceptionDao<BreedingMethod, Integer> methodDao = getHelper().getBreedingMethodDao();
                RuntimeExceptionDao<Plot, Integer> plotDao  = getHelper().getPlotDao();

                JSONArray jsonVariates = new JSONArray ();
                // Only variates of type VARIATE become columns, and their order fixes the order of
                // each observation's values array.
                List<Variate> variates = field.getVariatesList(Variate.Type.VARIATE);
                for (Variate v : variates) {
                    jsonVariates.put (v.getName());
                }
                dataSet.put("variables",jsonVariates);
                JSONArray jsonObservations = new JSONArray ();
                List<Observation> observations = field.getObservationsList();
                // Rows follow the observations list index and columns the variates index, so
                // matrix[o][v] lines up with both loops below.
                String matrix[][] = VariateData.getMatrix(observations,variates);
                for(int o = 0; o < observations.size(); o++) {
                	Observation observation = observations.get(o);
                	Plot plot = observation.getPlot();
                	// Each plot is refreshed from the database so its name is loaded; this happens
                	// even for observations that are then skipped.
                	plotDao.refresh(plot);
                	Observation.PhysicalLocation physicalLocation = observation.getPhysicalLocation();
                    // Only OBSERVATION and SELECTION records are exported; any other location is
                    // skipped, so the JSON array can hold fewer entries than there are matrix
                    // rows.
                    if (physicalLocation == Observation.PhysicalLocation.OBSERVATION ||
                    	physicalLocation == Observation.PhysicalLocation.SELECTION){
                        JSONObject jsonObservation = new JSONObject ();
                        jsonObservation.put("and_id",observation.getId());
                        jsonObservation.put("uuid",observation.getUuid());
                        jsonObservation.put("plot",plot.getName());
                        // Sent as whole seconds, truncating the milliseconds: 90,500 ms becomes
                        // 90.
                        jsonObservation.put("date",observation.getDate().getTime()/1000);
                        Integer phnId = observation.getPhnId();
                        // phn_id is only added when set, so the key is missing rather than null
                        // for observations without one.
                        if (phnId != null) {jsonObservation.put("phn_id", phnId);}
                        if (physicalLocation == Observation.PhysicalLocation.OBSERVATION) {
                            jsonObservation.put("physical_location", "OBSERVATION");
                            jsonObservation.put("plant",observation.getPlant());
                            jsonObservation.put("suffix",observation.getSuffix());
                            // Coordinates are left out when missing or both exactly zero;
                            // latitude 0.0 with longitude 12.5 is still sent.
                            if (observation.getLatitude() != null && observation.getLongitude() != null && ((observation.getLatitude().doubleValue() != 0.0) || (observation.getLongitude().doubleValue() != 0.0))) {
                                jsonObservation.put("latitude",observation.getLatitude());
                                jsonObservation.put("longitude",observation.getLongitude());
                            }
                        }
                        if (physicalLocation == Observation.PhysicalLocation.SELECTION) {
                            BreedingMethod method = observation.getMethod();
                            // Loads the breeding method's code before it is read below.
                            methodDao.refresh(method);
                            jsonObservation.put("physical_location", "SELECTION");
                            jsonObservation.put("plant",observation.getPlant());
                            // A missing breeding method is sent as an empty code string.
                            jsonObservation.put("method",(method != null) ? method.getCode() : "");
                            jsonObservation.put("suffix",observation.getSuffix());
                            if (observation.getLatitude() != null && observation.getLongitude() != null && ((observation.getLatitude().doubleValue() != 0.0) || (observation.getLongitude().doubleValue() != 0.0))) {
                                jsonObservation.put("latitude",observation.getLatitude());
                                jsonObservation.put("longitude",observation.getLongitude());
                            }
                        }
                        JSONArray jsonValues = new JSONArray ();
                        for(int v = 0; v < variates.size(); v++) {
                            // Empty cells become "", so every values array has exactly one entry
                            // per variable, in the same order as "variables".
                            jsonValues.put((matrix[o][v]==null) ? "" : matrix[o][v]);
                        }
                        jsonObservation.put("values",jsonValues);
                        jsonObservations.put(jsonObservation);
                    }
                }
                dataSet.put("observations",jsonObservations);

            }
            catch (JSONException e)
            {
                Log.v(TAG, "onHandleIntent() - Error: JSONException (" + e.getMessage() + ")");
            }
            try {
                String file_name = "temp";
                // The name is "temp", a generated number, and the current nanoTime as suffix, so
                // each export gets its own file in the files directory.
                File tmp_file = File.createTempFile(file_name, Long.toString(System.nanoTime()), this.getFilesDir());
                FileOutputStream tmp_file_out = FileIO.openOutputStream(tmp_file);
                try {
                    // getBytes uses the platform default charset.
                    tmp_file_out.write(dataSet.toString().getBytes());
                } finally {
                    tmp_file_out.close();
                }
                return tmp_file.getAbsolutePath();
            }
            catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Reached when no field is selected or writing the file failed.
        return null;
    }

	/**
	 * Packs the form values and the JSON file name into intent extras for SaveFieldService; the
	 * field code is empty when no field is selected.
	 */
	private void fileService(String file_name)
	{
        String fieldname = "";
    	Field field = (Field)fieldNameSpinner.getSelectedItem();
        if (field != null) {
            fieldname = field.getFieldId();
        }

		//		Create intent that will call the service to transmit
		//		the JSON file.
		intent = new Intent(this, SaveFieldService.class);
		intent.putExtra("PARAM_IN_LINK",      linkEditor.getText().toString());
		intent.putExtra("PARAM_IN_FILENAME",  file_name);
		// The plants-only value of the selected field, or an empty string when there is none.
		intent.putExtra("PARAM_IN_PLANTS_ONLY", field==null ? "" : field.getPlantsOnly());
        intent.putExtra("PARAM_IN_FIELDCODE", fieldname);
		intent.putExtra("PARAM_IN_USERNAME",  usernameEditor.getText().toString());
		intent.putExtra("PARAM_IN_PASSWORD",  passwordEditor.getText().toString());
        // The token is read from SSOManager at this point, so on the SSO path it holds what the
        // login that just finished stored.
        intent.putExtra("PARAM_IN_SSO_TOKEN",SSOManager.getInstance().getSsoToken());
        // Saves started from this screen are always marked as not background.
        intent.putExtra("IS_BACKGROUND", false);
		startService(intent);
	}

	// Pass activity results on to the SSO authentication context
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		// Forwards results so an SSO login started from the Ok handler can finish; it is skipped
		// when no authentication context exists.
		super.onActivityResult(requestCode, resultCode, data);
		if (SSOManager.getInstance().getSsoAuthenticationContext()!=null) {
			SSOManager.getInstance().getSsoAuthenticationContext().onActivityResult(requestCode, resultCode, data);
		}
	}

}
