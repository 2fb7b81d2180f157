/*
 * Exports one field as a CSV file, together with copies of its image files, into a folder in the
 * public Downloads directory named after the field label. write reads the separator and quote
 * characters from preferences, recreates the folder via prepareDirectory, then writes sections
 * framed by "Start" and "End" marker rows: Field, Methods, Traits, Observations, Images and Tags.
 * Data rows leave column 0 empty and put a row label in column 1; trait and observation rows share
 * one layout with ten system columns from index 2, followed by one column per variate. On failure
 * the partial CSV is deleted, getError returns a message and getPath still returns the attempted
 * path; deleteField clears the folder afterwards.
 */
package com.galmelia.csv;

import android.os.Environment;
import android.util.Log;

import au.com.bytecode.opencsv.CSVWriter;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.data.BreedingMethod;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.ScaleDis;
import com.galmelia.data.Variate;
import com.galmelia.data.VariateData;
import com.galmelia.downloads.ProgressHandler;
import com.galmelia.utils.FileIO;
import com.galmelia.utils.NamedCharacter;
import com.galmelia.utils.PhnPreferences;

import java.io.File;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FieldCSVWriter {

    private static final String TAG = "FieldCSVWriter";

    /**
     * SYSTEM_DTYPES[i] is the data type of SYSTEM_NAMES[i]. The observation loop fills indices 2
     * to 11 by fixed positions in this order, so both arrays must keep the same length and order.
     */
    private static final String[] SYSTEM_NAMES = {"PhysicalLocation", "Date", "Id", "UUID", "SourceField", "Method", "Plant", "Suffix", "Longitude", "Latitude"};
    private static final String[] SYSTEM_DTYPES = {"STRING", "DATE", "INTEGER", "STRING", "STRING", "STRING", "STRING", "STRING", "DOUBLE", "DOUBLE"};




    /**
     * Empty until write fails; then it holds one of three messages, chosen by how far the export
     * got.
     */
    private String error;

    /**
     * Assigned only by prepareDirectory and only when no SecurityException occurs, so null means
     * no output folder and write reports that as an error.
     */
    private String targetDir;
    private String pathName;

    public FieldCSVWriter() {

        this.pathName = null;
        this.error = "";
        this.targetDir = null;
    }


    public String getError() {

        return this.error;
    }

    public String getPath() {

        return this.pathName;
    }


    public boolean write(Field field, ProgressHandler progressHandler) {

        PhnPreferences phnPrefs;

        char separator;
        char quote;


        // Columns 0 (left empty) and 1 (row label) come before the data columns.
        final int sampleFieldOffset = 2;

        // Index of the first variate column: 10 system columns + 2 = 12.
        final int csvDataOffset = SYSTEM_NAMES.length + sampleFieldOffset;


        SimpleDateFormat inputDateFormat;



        boolean result = true;

        phnPrefs = PhnPreferences.getPreferences();

        // An empty preference gives the defaults ',' and '"'; otherwise the stored name is
        // resolved through NamedCharacter.
        separator = phnPrefs.getPreference("CsvSeparator").length() > 0 ? NamedCharacter.getCharacter(phnPrefs.getPreference("CsvSeparator")).getValue() : ',';
        quote = phnPrefs.getPreference("CsvQuote").length() > 0 ? NamedCharacter.getCharacter(phnPrefs.getPreference("CsvQuote")).getValue() : '"';
        // Dates are written as year, month, day, hour and minute run together, then a dot and the
        // seconds.
        inputDateFormat = new SimpleDateFormat("yyyyMMddHHmm.ss");


        if (field != null) {

            // Any existing folder with this label is removed first, so a new export of the same
            // field replaces the earlier one.
            prepareDirectory(field.getLabel());
            if (this.targetDir != null) {

                //Try to create a new field file for writing
                File outFile = new File(this.targetDir, field.getLabel() + ".csv");

                this.pathName = outFile.getPath();


                try {

                    CSVWriter csvWrite = new CSVWriter(new FileWriter(outFile), separator, quote);

                    // Get the DAOs used to refresh plots and methods
                    DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
                    RuntimeExceptionDao<Plot, Integer> plotDao = dbHelper.getPlotDao();
                    RuntimeExceptionDao<BreedingMethod, Integer> methodDao = dbHelper.getBreedingMethodDao();


                    // The inner try makes sure the writer is closed and the helper released even
                    // when a section throws; the exception still reaches the outer catch.
                    try {

                        // Field section
                        csvWrite.writeNext(new String[]{"Start", "Field"});

                        // A null first cell leaves column 0 empty, matching the layout of every
                        // data row.
                        csvWrite.writeNext(new String[]{null, "name", field.getName()});
                        csvWrite.writeNext(new String[]{null, "label", field.getLabel()});
                        csvWrite.writeNext(new String[]{null, "fieldId", field.getFieldId()});
                        csvWrite.writeNext(new String[]{null, "desc", field.getDesc()});

                        csvWrite.writeNext(new String[]{"End", "Field"});


                        // Methods section
                        csvWrite.writeNext(new String[]{"Start", "Methods"});

                        // Obtain all methods used in the Field
                        List<BreedingMethod> methodList = BreedingMethod.getList(field);

                        // Two leading columns plus one per method
                        int methodCount = methodList.size() + 2;


                        // With two methods the arrays have length 4: index 0 stays null, index 1
                        // holds the row label, and the methods go in columns 2 and 3.
                        String[] methodName = new String[methodCount];
                        String[] methodCode = new String[methodCount];
                        String[] methodType = new String[methodCount];


                        methodName[1] = "name";
                        methodCode[1] = "code";
                        methodType[1] = "type";




                        // -- Columns for the individual methods --
                        for (int i = 2; i < methodCount; i++) {
                            BreedingMethod method = methodList.get(i - 2);
                            methodName[i] = method.getName();
                            methodCode[i] = method.getCode();
                            methodType[i] = method.getType().toString();
                        }


                        // Write next string array to the csv
                        csvWrite.writeNext(methodName);
                        csvWrite.writeNext(methodCode);
                        csvWrite.writeNext(methodType);
                        // Finish it written out 3 rows now


                        csvWrite.writeNext(new String[]{"End", "Methods"});



                        // Do trait section
                        csvWrite.writeNext(new String[]{"Start", "Traits"});


                        List<Variate> variatesList = field.getVariatesList();
                        // With 3 variates this gives 3 + 12 = 15 columns, and the variates occupy
                        // indices 12 to 14.
                        int variateCount = variatesList.size() + csvDataOffset;



                        String[] variateName = new String[variateCount];
                        String[] variateAbbr = new String[variateCount];
                        String[] variateType = new String[variateCount];
                        String[] variateDataType = new String[variateCount];
                        String[] variateMultiple = new String[variateCount];
                        String[] variateScaleCon = new String[variateCount];
                        String[] variateScaleDis = new String[variateCount];



                        variateName[1] = "name";
                        variateAbbr[1] = "abbr";
                        variateType[1] = "type";
                        variateDataType[1] = "dtype";
                        variateMultiple[1] = "multiple";
                        // The system columns get no abbreviation or scale values, so those cells
                        // stay empty in these rows.
                        variateScaleDis[1] = "scaledis";
                        variateScaleCon[1] = "scalecon";


                        // Fills columns 2 to 11 with the fixed system columns, all typed SYSTEM
                        // and marked as not multiple.
                        for (int i = 0; i < SYSTEM_NAMES.length; i++) {
                            variateName[i + 2] = SYSTEM_NAMES[i];
                            variateType[i + 2] = "SYSTEM";
                            variateDataType[i + 2] = SYSTEM_DTYPES[i];
                            variateMultiple[i + 2] = "0";
                        }


                        // -- Columns for the individual variates --
                        for (int i = csvDataOffset; i < variateCount; i++) {
                            Variate variate = variatesList.get(i - csvDataOffset);
                            variateName[i] = variate.getName();
                            variateAbbr[i] = variate.getAbbr();
                            variateType[i] = variate.getType().toString();
                            variateDataType[i] = variate.getDataType().toString();
                            variateMultiple[i] = variate.isMultiple() ? "1" : "0";

                            // write the traits scale data
                            if (variate.hasScaleDis()) {
                                List<ScaleDis> scaleDisList = variate.getScaleDisList();

                                // Builds "value=desc" pairs joined by ';': values 1 "low" and 2
                                // "high" give "1=low;2=high", and an empty list gives "".
                                StringBuilder scaleValue = null;
                                for (ScaleDis scaleDis : scaleDisList) {

                                    if (scaleValue == null) {
                                        scaleValue = new StringBuilder(scaleDis.getValue() + "=" + scaleDis.getDesc());
                                    } else {
                                        scaleValue.append(';');
                                        scaleValue.append(scaleDis.getValue() + "=" + scaleDis.getDesc());
                                    }

                                }

                                variateScaleDis[i] = scaleValue == null ? "" : scaleValue.toString();

                            } else if (variate.hasScaleCon()) {

                                // Start and end are joined by ';' and formatted with the device
                                // locale, so 1.5 is written as "1,5" in a German locale and large
                                // numbers may include grouping separators.
                                variateScaleCon[i] = NumberFormat.getInstance(Locale.getDefault()).format(variate.getScaleCon().getStart()) + ";" + NumberFormat.getInstance(Locale.getDefault()).format(variate.getScaleCon().getEnd());

                            }
                        }

                        // Write next string array to the csv
                        csvWrite.writeNext(variateName);
                        csvWrite.writeNext(variateAbbr);
                        csvWrite.writeNext(variateType);
                        csvWrite.writeNext(variateDataType);
                        csvWrite.writeNext(variateMultiple);
                        // The scaledis row is written before the scalecon row, whatever order the
                        // labels were assigned in.
                        csvWrite.writeNext(variateScaleDis);
                        csvWrite.writeNext(variateScaleCon);

                        // Finish it written out 7 rows now

                        // End marker for the traits section
                        csvWrite.writeNext(new String[]{"End", "Traits"});


                        // Observations section
                        csvWrite.writeNext(new String[]{"Start", "Observations"});


                        // Observation rows have the same width as the trait rows, so each value
                        // sits under its variate's column.
                        int observationsCount = variatesList.size() + csvDataOffset;
                        String[] observations = new String[observationsCount];


                        observations[1] = "Plot";
                        // Append the variate names
                        System.arraycopy(variateName, sampleFieldOffset, observations, sampleFieldOffset, observationsCount - sampleFieldOffset);
                        csvWrite.writeNext(observations);


                        // Write the observation values in 1 row per observation
                        List<Observation> observationsList = field.getObservationsList();

                        // Row obsNo of the matrix belongs to observationsList.get(obsNo). Each row
                        // needs at least as many entries as there are variates, or the arraycopy
                        // below throws and the whole export fails.
                        String[][] variateMatrix = VariateData.getMatrix(observationsList, field.getVariatesList());

                        for (int obsNo = 0; obsNo < observationsList.size(); obsNo++) {

                            observations = new String[observationsCount];
                            Observation observation = observationsList.get(obsNo);
                            Plot plot = observation.getPlot();

                            BreedingMethod method = observation.getMethod();
                            // Reloads the plot and method from the database so their names can be
                            // read below.
                            plotDao.refresh(plot);
                            methodDao.refresh(method);

                            observations[1] = plot.getName();

                            // Column 2 is PhysicalLocation, the first system column; columns 3 to
                            // 11 follow SYSTEM_NAMES in order.
                            observations[sampleFieldOffset] = observation.getPhysicalLocation().toString();
                            observations[3] = observation.getDate() != null ? inputDateFormat.format(observation.getDate()) : null;

                            // The Id column holds the plant value for plant observations and plant
                            // selections, and the database record id for every other kind.
                            observations[4] = observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_OBSERVATION || observation.getPhysicalLocation() == Observation.PhysicalLocation.PLANT_SELECTION ? observation.getPlant() : Integer.toString(observation.getId());

                            observations[5] = observation.getUuid();
                            observations[6] = observation.getSourceField();

                            observations[7] = method != null ? method.getName() : null;
                            // Plant and Suffix are trimmed and left empty when blank.
                            observations[8] = observation.getPlant() != null && observation.getPlant().trim().length() > 0 ? observation.getPlant().trim() : null;
                            observations[9] = observation.getSuffix() != null && observation.getSuffix().trim().length() > 0 ? observation.getSuffix().trim() : null;

                            // A missing longitude or latitude becomes an empty string.
                            observations[10] = observation.getLongitude() != null ? String.valueOf(observation.getLongitude()) : "";
                            observations[11] = observation.getLatitude() != null ? String.valueOf(observation.getLatitude()) : "";



                            // Now add all the values for this observations list of values
                            System.arraycopy(variateMatrix[obsNo], 0, observations, csvDataOffset, observationsCount - csvDataOffset);


                            csvWrite.writeNext(observations);
                        }

                        // End marker for the observations section
                        csvWrite.writeNext(new String[]{"End", "Observations"});


                        // SECTION IMAGES
                        csvWrite.writeNext(new String[]{"Start", "Images"});

                        // Image rows keep the same empty column 0 and put the labels in columns 1
                        // to 5.
                        String[] images = new String[6];
                        images[1] = "Plot";
                        images[2] = "Plot Index";
                        images[3] = "Image name";
                        images[4] = "Id";
                        images[5] = "UUID";
                        csvWrite.writeNext(images);

                        // Go through all of the observation lines for images
                        for (int obsNo = 0; obsNo < observationsList.size(); obsNo++) {

                            images = new String[6];
                            Observation observation = observationsList.get(obsNo);
                            String plotName = observation.getPlot().getName();

                            // Keep a note of the actual table record id
                            int obsID = observation.getId();

                            //Check the images exist and copy them
                            List<Image> imageList = observation.getImages();

                            for (int j = 0; j < imageList.size(); j++) {

                                Image image = imageList.get(j);
                                File imageFile = image.getFile();
                                // Images whose file is missing are neither listed nor copied;
                                // existing ones are copied next to the CSV under their own file
                                // name.
                                if (imageFile.exists()) {

                                    File copy = new File(this.targetDir, imageFile.getName());

                                    images[1] = plotName;
                                    // Plot Index is the 1-based position of the observation in
                                    // observationsList, e.g. the first observation gives "1".
                                    images[2] = Integer.toString(obsNo + 1);
                                    images[3] = imageFile.getName();
                                    images[4] = Integer.toString(obsID);
                                    images[5] = image.getUuid();

                                    // The row is written before the copy, so a copy failure aborts
                                    // the export through the outer catch and the CSV is deleted.
                                    csvWrite.writeNext(images);
                                    FileIO.copyFile(imageFile, copy);
                                }
                            }
                        }

                        // End marker for the images section
                        csvWrite.writeNext(new String[]{"End", "Images"});


                        // SECTION TAGS

                        csvWrite.writeNext(new String[]{"Start", "Tags"});

                        String[] tags = new String[5];
                        tags[1] = "Plot";
                        tags[2] = "Plot Index";
                        tags[3] = "Tag type";
                        tags[4] = "Id";

                        csvWrite.writeNext(tags);

                        // Go through all of the observation lines for tags
                        for (int obsNo = 0; obsNo < observationsList.size(); obsNo++) {

                            Observation observation = observationsList.get(obsNo);
                            // Only plot-level observations of starred plots produce a tag row, and
                            // "Starred" is the only tag type written.
                            String type = observation.getPhysicalLocation() == Observation.PhysicalLocation.PLOT && observation.getPlot().isStarred() ? "Starred" : null;

                            if (type != null) {
                                tags = new String[5];
                                tags[1] = observation.getPlot().getName();
                                tags[2] = Integer.toString(obsNo + 1);
                                tags[3] = type;
                                tags[4] = Integer.toString(observation.getId());

                                csvWrite.writeNext(tags);
                            }
                        }

                        // End marker for the tags section
                        csvWrite.writeNext(new String[]{"End", "Tags"});


                    } finally {
                        // Closes the writer and releases the helper even when writing fails, before
                        // the partial file is deleted below.
                        csvWrite.close();
                        OpenHelperManager.releaseHelper();
                    }

                } catch (Exception e) {

                    // Any exception, including one from opening the file, is reported with this
                    // one message and logged at verbose level.
                    this.error = "Error writing to file";
                    Log.v(TAG, "saveToFile() - " + this.error + " (" + e + ")");
                    result = false;
                }

                // Only the CSV is deleted; image files already copied stay in the folder.
                if (!result) {
                    // Delete the file if error
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        outFile.delete();
                    } catch (SecurityException se) {
                        Log.e(TAG, "SecurityException: " + se.getMessage());
                    }
                }
            } else {
                this.error = "Error creating output dir";
                result = false;
            }
        } else {
            this.error = "No field was selected";
            result = false;
        }


        return result;
    }


    /**
     * Clears the folder of the most recent write; does nothing if no folder was ever prepared.
     */
    public void deleteField() {
        if (this.targetDir != null) {
            FileIO.deleteDir(new File(this.targetDir));
        }
    }


    private void prepareDirectory(String dirName) {

        // The folder is Downloads/<label>, with the label used as it is in the path.
        String targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + dirName;

        try {

            File dir = new File(targetDir);
            // The old folder is deleted before mkdir. The mkdir result is not checked, so
            // targetDir is set even if creation fails, and the FileWriter then reports the failure
            // as a write error.
            FileIO.deleteDir(dir);

            //noinspection ResultOfMethodCallIgnored
            dir.mkdir();

            this.targetDir = targetDir;

        } catch (SecurityException se) {
            Log.e(TAG, "SecurityException: " + se.getMessage());
        }
    }
}
