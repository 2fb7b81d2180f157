/*
 * Counts saved changes per field and, when auto-backup is on, writes the field out on a background
 * thread every tenth change. addField or addFields must register a field before saveChange is
 * called for it. setActivity must supply the activity before a backup runs, because the UI thread,
 * the database helper and the files directory all come from it. The one shared instance holds
 * per-field counters keyed by the field id as a string. field2Json serialises a field to a
 * temporary JSON file, and startBackupService builds an intent for SaveFieldService.
 */
package com.galmelia;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.galmelia.csv.FieldCSVWriter;
import com.galmelia.data.BreedingMethod;
import com.galmelia.data.Field;
import com.galmelia.data.Observation;
import com.galmelia.data.Observation.PhysicalLocation;
import com.galmelia.data.Plot;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.service.SaveFieldService;
import com.galmelia.utils.FileIO;
import com.galmelia.utils.PhnPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupHelper {

    private static final BackupHelper ourInstance = new BackupHelper();
    /**
     * Number of saved changes between backups; saveChange tests the count for equality, so the
     * tenth change triggers a backup and resets the count to 0.
     */
    private static int MAX_COUNT = 10;

    /**
     * Change count per field, keyed by String.valueOf(field id); an entry exists only after
     * addField.
     */
    private HashMap<String, Integer> counters = new HashMap<>();
    /**
     * Fields seen by addField; the first Field object added for an id is kept, and later ones with
     * the same id are ignored.
     */
    private HashMap<String, Field> fields = new HashMap<>();
    /**
     * Supplies the database helper, the files directory, the UI thread and the Context for the
     * service intent; it stays null until setActivity is called.
     */
    private OrmLiteBaseActivity activity;
    private PhnPreferences phnPrefs = PhnPreferences.getPreferences();
    private FieldCSVWriter fieldCSVWriter;

    private BackupHelper() {
    }

    public static BackupHelper getInstance() {
        return ourInstance;
    }

    public void setActivity(OrmLiteBaseActivity activity) {
        this.activity = activity;
    }

    public void addFields(List<Field> fields) {
        for (Field field : fields) {
            addField(field);
        }
    }

    /**
     * Registers a field without overwriting: repeated calls leave an existing counter and stored
     * Field as they are. Only missing timestamps are filled, and both get the same instant.
     */
    public void addField(Field field) {
        if (!counters.containsKey(String.valueOf(field.getId()))) {
            counters.put(String.valueOf(field.getId()), 0);
        }
        if (!fields.containsKey(String.valueOf(field.getId()))) {
            fields.put(String.valueOf(field.getId()), field);
        }
        Date now = new Date();
        if (field.getCreatedAt() == null) {
            field.setCreatedAt(now);
        }
        if (field.getUpdatedAt() == null) {
            field.setUpdatedAt(now);
        }
    }

    /**
     * Counts a change and starts a backup on every MAX_COUNT-th one while the AutoBackup
     * preference is Yes, in any case. Example: with the count at 9, this call makes it 10, resets
     * it to 0 and starts a backup, and the next nine calls only count. The timestamp is updated
     * even when auto-backup is off, but the count does not move then. The counter lookup needs the
     * entry made by addField.
     */
    public void saveChange(Field field) {
        field.setUpdatedAt(new Date());
        if (phnPrefs.getPreference("AutoBackup").equalsIgnoreCase("Yes")) {
            int value = counters.get(String.valueOf(field.getId())) + 1;
            counters.put(String.valueOf(field.getId()), value);
            if (value == MAX_COUNT) {
                counters.put(String.valueOf(field.getId()), 0);
                startBackup(field);
            }
        }
    }

    private void startBackup(Field field) {
        // A new writer is made for each backup, and each SaveThread keeps the one made for it.
        fieldCSVWriter = new FieldCSVWriter();
        new SaveThread(field).start();
    }

    /**
     * Builds the intent for SaveFieldService from the stored preferences. The uuid is passed as
     * the file name, and the field's label is passed as the field code, or an empty string when
     * field is null.
     */
    private void startBackupService(String uuid, Field field) {
        String phennetworksCode = field == null ? "" : field.getLabel();
        Intent intent = new Intent(activity, SaveFieldService.class);
        intent.putExtra("PARAM_IN_LINK", phnPrefs.getPreference("Link"));
        intent.putExtra("PARAM_IN_FILENAME", uuid);
        intent.putExtra("PARAM_IN_FIELDCODE", phennetworksCode);
        intent.putExtra("PARAM_IN_USERNAME", phnPrefs.getPreference("Username"));
        intent.putExtra("PARAM_IN_PASSWORD", phnPrefs.getPreference("Password"));
        // Run the service in the background
        intent.putExtra("IS_BACKGROUND", true);
        activity.startService(intent);
    }

    /**
     * Serialises the field's variates and observations to JSON, writes the result to a temporary
     * file in the app's files directory and returns only that file's name, or null if writing
     * fails. If building the JSON throws, the error is logged and whatever was already put is
     * still written.
     */
    private String field2Json(Field field) {
        JSONObject jsonField = new JSONObject();
        String tempFileName = null;
        try {
            DatabaseHelper databaseHelper = ((DatabaseHelper) activity.getHelper());
            RuntimeExceptionDao<BreedingMethod, Integer> breedingMethodDao = databaseHelper.getBreedingMethodDao();
            RuntimeExceptionDao<Plot, Integer> plotDao = ((DatabaseHelper) activity.getHelper()).getPlotDao();

            JSONArray variables = new JSONArray();
            List<Variate> variates = field.getVariatesList(Variate.Type.VARIATE);
            for (Variate variate : variates) {
                variables.put(variate.getName());
            }
            jsonField.put("variables", variables);
            JSONArray observations = new JSONArray();
            List<Observation> allObs = field.getObservationsList();
            // Matrix rows follow allObs and columns follow variates, so data[obsi][variatei] uses
            // the index into allObs even when some observations are skipped below.
            String[][] data = VariateData.getMatrix(allObs, variates);
            for (int obsi = 0; obsi < allObs.size(); ++obsi) {
                Observation obs = allObs.get(obsi);
                Plot plot = obs.getPlot();
                // Refresh loads the plot's columns from the database so that its name is filled in
                // for the JSON.
                plotDao.refresh(plot);

                PhysicalLocation location = obs.getPhysicalLocation();
                // Only observations at OBSERVATION or SELECTION are written; other locations leave
                // no entry.
                if (location == PhysicalLocation.OBSERVATION || location == PhysicalLocation.SELECTION) {
                    // Each entry carries the observation's id, uuid, plot name and date. The
                    // date's milliseconds are divided by 1000 with integer division, so 1,500 ms
                    // becomes 1.
                    JSONObject observation = new JSONObject();
                    observation.put("and_id", obs.getId());
                    observation.put("uuid", obs.getUuid());
                    observation.put("plot", plot.getName());
                    // convert to seconds
                    observation.put("date", obs.getDate().getTime() / 1000);

                    // phn_id is left out when null rather than written as null.
                    Integer phnId = obs.getPhnId();
                    if (phnId != null) {
                        observation.put("phn_id", phnId);
                    }


                    // An observation entry gets a geo-tag only when both coordinates are non-zero;
                    // for example, latitude 0 with longitude 12.5 is left out here.
                    if (location == PhysicalLocation.OBSERVATION) {
                        observation.put("physical_location", "OBSERVATION");
                        observation.put("plant", obs.getPlant());
                        observation.put("suffix", obs.getSuffix());
                        // Add the geo-tag info to the observation if it exists
                        if (obs.getLatitude() != null && obs.getLatitude() != 0 && obs.getLongitude() != null && obs.getLongitude() != 0) {
                            observation.put("latitude", obs.getLatitude());
                            observation.put("longitude", obs.getLongitude());
                        }
                    }
                    // A selection entry adds the breeding method's code, or an empty string when
                    // there is none. It keeps coordinates when either one is non-zero, so latitude
                    // 0 with longitude 12.5 is written here.
                    if (location == PhysicalLocation.SELECTION) {
                        BreedingMethod method = obs.getMethod();
                        breedingMethodDao.refresh(method);
                        observation.put("physical_location", "SELECTION");
                        observation.put("plant", obs.getPlant());
                        observation.put("method", method != null ? method.getCode() : "");
                        observation.put("suffix", obs.getSuffix());
                        // Add the geo-tag info to the observation if it exists
                        if (obs.getLatitude() != null && obs.getLongitude() != null && (obs.getLatitude() != 0 || obs.getLongitude() != 0)) {
                            observation.put("latitude", obs.getLatitude());
                            observation.put("longitude", obs.getLongitude());
                        }
                    }
                    JSONArray values = new JSONArray();
                    for (int variatei = 0; variatei < variates.size(); ++variatei) {
                        // Empty cells become empty strings so that each values array has one entry
                        // per variate, in the same order as variables.
                        values.put(data[obsi][variatei] == null ? "" : data[obsi][variatei]);
                    }
                    observation.put("values", values);

                    observations.put(observation);
                }
            }
            jsonField.put("observations", observations);
        } catch (Exception ex) {
            Log.v(getClass().getSimpleName(), "onHandleIntent() - Error: JSONException (" + ex.getMessage() + ")");
        }

        try {
            // The nanoTime suffix varies the name, and createTempFile makes it unique within the
            // files directory.
            File tempFile = File.createTempFile("temp", Long.toString(System.nanoTime()), activity.getFilesDir());
            FileOutputStream fos = FileIO.openOutputStream(tempFile);
            fos.write(jsonField.toString().getBytes());
            fos.close();
            // Only the bare name is returned, not the full path.
            tempFileName = tempFile.getName();
        } catch (IOException ex) {

        }

        return tempFileName;
    }

    /**
     * Writes one field through the writer captured when the thread was built, then reports the
     * outcome as a long toast posted to the UI thread, since toasts are shown from there.
     */
    private class SaveThread extends Thread {
        private final Field field;
        private final FieldCSVWriter fieldCSVWriter = BackupHelper.this.fieldCSVWriter;

        public SaveThread(Field field) {
            this.field = field;
        }

        @Override
        public void run() {
            boolean writeOk = fieldCSVWriter.write(field, null);
            // result (if ok or fail)
            if (writeOk) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Field was saved to a file successfully.", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // The error text is read from this thread's own writer, so a backup started
                // meanwhile cannot replace it.
                final String errMsg = "Saving field to file failed.\n" + fieldCSVWriter.getError();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

}
