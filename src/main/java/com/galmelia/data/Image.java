/*
 * Maps one photo of an observation to the ORMLite "images" table, keeping foreign links to its
 * field, plot and observation, a date, and the path of its file on external storage. Constructors
 * fill field and plot through setObservation, which reloads the observation when they are not
 * loaded. File-writing methods first resolve the static storage directory and then name the file
 * from field id, plot name and date; without mounted storage they store nothing. delete removes
 * the file before the row, then has the plot update its image count.
 */
package com.galmelia.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.utils.FileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "images")
public class Image {

    /**
     * Shared by all instances and set lazily by setStorageDir; it stays null while storage is
     * unmounted or the folder cannot be made, and then getImageFile returns null.
     */
    private static File STORAGE_DIR;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(index = true)
    private String uuid;

    @DatabaseField(canBeNull = false, foreign = true, index = true)
    private Field field;

    @DatabaseField(canBeNull = false, foreign = true, index = true)
    private Plot plot;

    @DatabaseField(canBeNull = false, foreign = true, index = true)
    private Observation observation;

    @DatabaseField(canBeNull = false)
    private Date date;

    /**
     * Holds a plain filesystem path taken from toURI().getPath(), which is why getFile and
     * thumbnail pass it straight to new File.
     */
    @DatabaseField(canBeNull = false)
    private String fileUri;

    @DatabaseField
    private Integer phnId;

    public Image() {
    }

    public Image(Observation observation) {
        this.uuid = UUID.randomUUID().toString();
        this.setObservation(observation);
        this.date = new Date();
        this.fileUri = null;
        this.phnId = null;
    }

    /**
     * Same as the other constructor, but keeps the given uuid instead of generating one.
     */
    public Image(Observation observation, String uuid) {
        this.uuid = uuid;
        this.setObservation(observation);
        this.date = new Date();
        this.fileUri = null;
        this.phnId = null;
    }

    public int getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Field getField() {
        return field;
    }

    public Plot getPlot() {
        return plot;
    }

    public Observation getObservation() {
        return observation;
    }

    /**
     * Field and plot are copied from the observation; if either is null, the observation is
     * refreshed from the database first so its getters return loaded values. A null observation
     * throws here.
     */
    public void setObservation(Observation observation) {
        field = observation.getField();
        plot = observation.getPlot();

        if (field == null || plot == null) {
            DatabaseHelper helper =
                    OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
            helper.getObservationDao().refresh(observation);
            field = observation.getField();
            plot = observation.getPlot();
        }

        this.observation = observation;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public File getFile() {
        return fileUri != null ? new File(this.fileUri) : null;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String uri) {
        this.fileUri = uri;
    }

    /**
     * Moves an existing file to the name built from the current field, plot and date with a ".jpg"
     * extension, so calling it after setDate renames the file. If no old file exists, only the
     * stored path changes.
     */
    public void setFileUri() {
        setStorageDir();
        File f, oldfile;

        oldfile = getFile();
        f = getImageFile(".jpg");

        if (f == null)
            return;

        if (oldfile != null && oldfile.exists())
            oldfile.renameTo(f);

        this.fileUri = f.toURI().getPath();
    }

    public Integer getPhnId() {
        return phnId;
    }

    public void setPhnId(Integer id) {
        phnId = id;
    }

    /**
     * The source file's name becomes the suffix, joined with a hyphen unless it starts with a dot.
     * The path is stored before copying, so it still points at dst when the copy fails or throws.
     */
    public boolean importFile(File src) {
        setStorageDir();
        File dst = getImageFile(src.getName());

        if (dst == null)
            return false;

        this.fileUri = dst.toURI().getPath();

        try {
            return FileIO.copyFile(src, dst);
        } catch (IOException e) {
        }

        return false;
    }

    public boolean saveFile(byte[] data, String fileSuffix) {
        setStorageDir();
        File f = getImageFile(fileSuffix);
        if (f == null)
            return false;

        this.fileUri = f.toURI().getPath();

        // Try-with-resources closes the stream on both the success and the exception path.
        try (FileOutputStream out = FileIO.openOutputStream(f)) {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
        }

        return false;
    }

    // Builds "<fieldId>-<plotName>-<date><suffix>" inside the storage directory
    private File getImageFile(String suffix) {
        if (STORAGE_DIR == null) {
            return null;
        }

        DatabaseHelper helper =
                OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);

        RuntimeExceptionDao<Field, Integer> fieldDao = helper.getFieldDao();
        RuntimeExceptionDao<Plot, Integer> plotDao = helper.getPlotDao();
        RuntimeExceptionDao<Observation, Integer> obsDao = helper.getObservationDao();

        // Refreshing loads the field id and plot name from the database before they are read for
        // the file name.
        fieldDao.refresh(field);
        plotDao.refresh(plot);
        obsDao.refresh(observation);

        String fieldId = field.getFieldId();
        String plotName = plot.getName();
        observation.getSuffix();
        // Second-level timestamp, so each part of the name is safe for file names.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        String dateString = format.format(this.date);

        StringBuilder sb = new StringBuilder("");

        // Characters other than ASCII letters and digits become underscores, e.g. field "A 1",
        // plot "p/2", suffix ".jpg" gives "A_1-p_2-<date>.jpg". Empty parts are skipped.
        if (fieldId != null && fieldId.length() > 0)
            sb.append(fieldId.replaceAll("[^A-Za-z0-9]", "_"));

        if (plotName != null && plotName.length() > 0)
            sb.append("-" + plotName.replaceAll("[^A-Za-z0-9]", "_"));

        if (dateString != null && dateString.length() > 0)
            sb.append("-" + dateString);

        // A leading dot marks an extension and is appended directly; any other suffix is joined
        // with a hyphen.
        if (suffix != null && suffix.length() > 0) {
            if (suffix.charAt(0) == '.')
                sb.append(suffix);
            else
                sb.append("-" + suffix);
        }

        return new File(STORAGE_DIR, sb.toString());
    }

    public Bitmap thumbnail(int thumbnailSize) {
        if (this.fileUri == null)
            return null;

        File f = new File(fileUri);

        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Reads only the image dimensions into outWidth and outHeight without decoding pixels.
            bitmapOptions.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, bitmapOptions);
            }

            // Largest power-of-two sample size that keeps both sides at least thumbnailSize
            int scale = 1;
            // For a 4000x3000 image and size 500: scale goes to 2 (2000x1500), then 4 (1000x750),
            // and stops because 3000/8 = 375 < 500, so the decode is about 1000x750.
            while ((bitmapOptions.outWidth / (scale * 2)) >= thumbnailSize &&
                    (bitmapOptions.outHeight / (scale * 2)) >= thumbnailSize) {
                scale *= 2;
            }

            // Fresh options so the bounds-only flag from the first pass is not carried over.
            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = scale;
            try (FileInputStream in = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(in, null, bitmapOptions);
            }
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Returns true when there is no path or the file is already gone; false only when delete()
     * fails.
     */
    public boolean deleteFile() {
        // A missing path may only mean this instance was not fully loaded, so the row is reloaded
        // before giving up.
        if (this.fileUri == null) {
            DatabaseHelper helper =
                    OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);

            RuntimeExceptionDao<Image, Integer> dao = helper.getImageDao();
            dao.refresh(this);
        }

        if (this.fileUri != null) {
            File f = new File(this.fileUri);
            if (f.exists()) {
                return f.delete();
            }
        }

        return true;
    }

    public void delete() {
        if (deleteFile()) {
            DatabaseHelper helper =
                    OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);

            RuntimeExceptionDao<Image, Integer> dao = helper.getImageDao();

            // Refresh loads the plot link, which the image count update below needs.
            if (plot == null)
                dao.refresh(this);
            dao.delete(this);
            // Runs after the row is deleted so the recount leaves this image out.
            plot.setImagesCount();
        }
    }

    /**
     * Does nothing once a directory is cached or while storage is unmounted; if mkdirs fails the
     * cache is cleared, so a later call tries again.
     */
    private static void setStorageDir() {
        if (STORAGE_DIR != null ||
                !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        STORAGE_DIR = PhenomApp.getContext().getExternalFilesDir("PlotImages");

        if (STORAGE_DIR != null && !STORAGE_DIR.exists() && !STORAGE_DIR.mkdirs())
            STORAGE_DIR = null;
    }

    public static void deleteStorageDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return;

        // Asks for the directory again rather than using STORAGE_DIR, so it works even if this
        // class never cached it.
        FileIO.deleteDir(PhenomApp.getContext().getExternalFilesDir("PlotImages"));
    }
}
