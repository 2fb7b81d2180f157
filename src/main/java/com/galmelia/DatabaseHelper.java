/*
 * Opens the app's SQLite database through ORMLite and creates the thirteen tables on a fresh
 * install. It adds columns when an older database is opened and hands out one cached
 * RuntimeExceptionDao per table. The version number passed to the base class decides whether
 * onCreate or onUpgrade runs. DAOs are built on first request and dropped in close(), so a getter
 * called after close builds a new one.
 */
package com.galmelia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galmelia.data.BreedingMethod;
import com.galmelia.data.DataC;
import com.galmelia.data.DataD;
import com.galmelia.data.DataI;
import com.galmelia.data.DataN;
import com.galmelia.data.DataT;
import com.galmelia.data.Field;
import com.galmelia.data.Image;
import com.galmelia.data.Observation;
import com.galmelia.data.Plot;
import com.galmelia.data.ScaleCon;
import com.galmelia.data.ScaleDis;
import com.galmelia.data.Variate;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for your application
	private static final String DATABASE_NAME = "icis_dms.db";
	
	// any time you make changes to your database objects, you may have to increase the database version
	public static final int DATABASE_VERSION = 469;
	
	// cached DAO objects, one per table
	private RuntimeExceptionDao<BreedingMethod, Integer> breedingMethodDao = null;
	/**
	 * Each cached DAO field stays null until its getter first runs, and again after close().
	 */
	private RuntimeExceptionDao<DataC, Integer> dataCDao = null;
	private RuntimeExceptionDao<DataD, Integer> dataDDao = null;
	private RuntimeExceptionDao<DataI, Integer> dataIDao = null;
	private RuntimeExceptionDao<DataN, Integer> dataNDao = null;
	private RuntimeExceptionDao<DataT, Integer> dataTDao = null;
	private RuntimeExceptionDao<Field, Integer> fieldDao = null;
	private RuntimeExceptionDao<Image, Integer> imageDao = null;
	private RuntimeExceptionDao<Observation, Integer> observationDao = null;
	private RuntimeExceptionDao<Plot, Integer> plotDao = null;
	private RuntimeExceptionDao<ScaleCon, Integer> scaleConDao = null;
	private RuntimeExceptionDao<ScaleDis, Integer> scaleDisDao = null;
	private RuntimeExceptionDao<Variate, Integer> variateDao = null;
	
	
	/**
	 * DATABASE_VERSION goes to the base helper, which compares it with the version stored in the
	 * database file and calls onUpgrade when the stored one is lower. The value 469 matches the
	 * highest step in onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		// R.raw.ormlite_config is the ORMLite table configuration resource
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

	/**
	 * Creates every table from its annotated class. Any SQLException is logged and rethrown
	 * unchecked, so a partly created schema stops the open instead of letting it continue.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, BreedingMethod.class);
			TableUtils.createTable(connectionSource, DataC.class);
			TableUtils.createTable(connectionSource, DataD.class);
			TableUtils.createTable(connectionSource, DataI.class);
			TableUtils.createTable(connectionSource, DataN.class);
			TableUtils.createTable(connectionSource, DataT.class);
			TableUtils.createTable(connectionSource, Field.class);
			TableUtils.createTable(connectionSource, Image.class);
			TableUtils.createTable(connectionSource, Observation.class);
			TableUtils.createTable(connectionSource, Plot.class);
			TableUtils.createTable(connectionSource, ScaleCon.class);
			TableUtils.createTable(connectionSource, ScaleDis.class);
			TableUtils.createTable(connectionSource, Variate.class);
        } catch (SQLException e) {
        	Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
        
	}

	/**
	 * Each step runs only when the stored version is below the step's number and the target
	 * reaches it, so later opens at the same version skip every step. Example: from 466 to 469,
	 * only the plantsOnly and plantId steps run. From 464, all three run, in code order 469, 465,
	 * 468. Each step only adds columns, so that order does not change the result.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            if (oldVersion < 469 && newVersion >= 469) {
                db.execSQL("ALTER TABLE fields ADD plantsOnly BOOL");
            }

            if (oldVersion < 465 && newVersion >= 465) {
                db.execSQL("ALTER TABLE observations ADD longitude FLOAT");
                db.execSQL("ALTER TABLE observations ADD latitude FLOAT");
            }

            // A failure adding plantId is logged and swallowed, so the upgrade still completes
            // when this column cannot be added, for example if it already exists. Failures in the
            // other steps end in the RuntimeException below.
            if (oldVersion < 468 && newVersion >= 468) {
                try {
                    db.execSQL("ALTER TABLE observations ADD plantId INT");
                } catch (Exception e) {
                    Log.d("DatabaseHelper", "failed to add plantId to observations table");
                }
            }
		} catch (Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Returns the RuntimeExceptionDao (Database Access Object) version of a Dao for the BreedingMethod class. It will
	 * create it or just give the cached value.
	 */
    public RuntimeExceptionDao<BreedingMethod, Integer> getBreedingMethodDao() {
        if (breedingMethodDao == null) {
        	breedingMethodDao = getRuntimeExceptionDao(BreedingMethod.class);
        }
        return breedingMethodDao;
    }
    /**
     * This getter and the ones below follow the same lazy caching as getBreedingMethodDao, with
     * one cached DAO per table class.
     */
    public RuntimeExceptionDao<DataC, Integer> getDataCDao() {
        if (dataCDao == null) {
        	dataCDao = getRuntimeExceptionDao(DataC.class);
        }
        return dataCDao;
    }
    public RuntimeExceptionDao<DataD, Integer> getDataDDao() {
        if (dataDDao == null) {
        	dataDDao = getRuntimeExceptionDao(DataD.class);
        }
        return dataDDao;
    }
    public RuntimeExceptionDao<DataI, Integer> getDataIDao() {
        if (dataIDao == null) {
        	dataIDao = getRuntimeExceptionDao(DataI.class);
        }
        return dataIDao;
    }
    public RuntimeExceptionDao<DataN, Integer> getDataNDao() {
        if (dataNDao == null) {
        	dataNDao = getRuntimeExceptionDao(DataN.class);
        }
        return dataNDao;
    }
    public RuntimeExceptionDao<DataT, Integer> getDataTDao() {
        if (dataTDao == null) {
        	dataTDao = getRuntimeExceptionDao(DataT.class);
        }
        return dataTDao;
    }
    public RuntimeExceptionDao<Field, Integer> getFieldDao() {
        if (fieldDao == null) {
        	fieldDao = getRuntimeExceptionDao(Field.class);
        }
        return fieldDao;
    }
    public RuntimeExceptionDao<Image, Integer> getImageDao() {
        if (imageDao == null) {
        	imageDao = getRuntimeExceptionDao(Image.class);
        }
        return imageDao;
    }
    public RuntimeExceptionDao<Observation, Integer> getObservationDao() {
        if (observationDao == null) {
        	observationDao = getRuntimeExceptionDao(Observation.class);
        }
        return observationDao;
    }
    public RuntimeExceptionDao<Plot, Integer> getPlotDao() {
        if (plotDao == null) {
        	plotDao = getRuntimeExceptionDao(Plot.class);
        }
        return plotDao;
    }
    public RuntimeExceptionDao<ScaleCon, Integer> getScaleConDao() {
        if (scaleConDao == null) {
        	scaleConDao = getRuntimeExceptionDao(ScaleCon.class);
        }
        return scaleConDao;
    }
    public RuntimeExceptionDao<ScaleDis, Integer> getScaleDisDao() {
        if (scaleDisDao == null) {
        	scaleDisDao = getRuntimeExceptionDao(ScaleDis.class);
        }
        return scaleDisDao;
    }
    public RuntimeExceptionDao<Variate, Integer> getVariateDao() {
        if (variateDao == null) {
        	variateDao = getRuntimeExceptionDao(Variate.class);
        }
        return variateDao;
    }
	
	/**
	 * The base close runs first, then every cached DAO is cleared, so later getter calls build
	 * fresh DAOs instead of reusing ones from the closed helper.
	 */
	@Override
	public void close() {
		super.close();
		breedingMethodDao = null;
		dataCDao = null;
		dataDDao = null;
		dataIDao = null;
		dataNDao = null;
		dataTDao = null;
		imageDao = null;
		fieldDao = null;
		observationDao = null;
		plotDao = null;
		scaleConDao = null;
		scaleDisDao = null;
		variateDao = null;
	}
	
}
