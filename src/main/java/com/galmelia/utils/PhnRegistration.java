/*
 * Answers licensing questions from compile-time constants and limits the stored observation count.
 * With the constants as set, isRegistered is always true, so hasOption grants web connection,
 * export and unlimited observations and withholds registration. setRegistered writes a flag to its
 * own preferences file.
 */
package com.galmelia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.data.Observation;

import java.sql.SQLException;

public class PhnRegistration {
	
	private static final String PHN_REGISTRATION = "com.galmelia.ObservationsEditorRegistration";
	private static final String PHN_REGISTERED = "registered";

	private static final boolean PHN_IS_REGISTERED = true;
	private static final boolean PHN_STANDALONE = false;
	private static final boolean PHN_ALLOW_EXPORT = true;
	private static final boolean PHN_UNLIMITED_OBSERVATIONS = true;
	private static final boolean PHN_IN_MARKET = false;
	private static final int UNREGISTERED_MAX_OBSERVATIONS = 100;

    private SharedPreferences prefs;

    public enum OptionType {
    	WEB_CONNECTION,
    	ALLOW_EXPORT,
    	UNLIMITED_OBSERVATIONS,
    	ENABLE_REGISTRATION
    }
	
	public PhnRegistration() {
		prefs = PhenomApp.getContext().getSharedPreferences(PHN_REGISTRATION, Context.MODE_PRIVATE);
	}

	
	public boolean isRegistered() {
		return PHN_IS_REGISTERED;
	}
	
	/**
	 * Each case reads a constant or isRegistered, so results change only when those constants are
	 * edited; an enum value added without a case would fall through to false.
	 */
	public boolean hasOption(OptionType type) {
		boolean result = false;
		
    	switch (type) {
	    	case WEB_CONNECTION:
	    		result = !PHN_STANDALONE;
	    		break;
	    	case ALLOW_EXPORT: 
	    		result = PHN_ALLOW_EXPORT || isRegistered();
	    		break;
	    	case UNLIMITED_OBSERVATIONS:
	    		result = PHN_UNLIMITED_OBSERVATIONS || isRegistered();
	    		break;
	    	case ENABLE_REGISTRATION:
	    		result = !isRegistered();
	    		break;
    	}
    	
    	return result;
	}
	
	/**
	 * Counts observations whose physicalLocation is SELECTION or OBSERVATION, using the ORMLite
	 * DAO from the shared DatabaseHelper.
	 */
	public boolean maxObservationsReached() {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getObservationDao();
		
		QueryBuilder<Observation, Integer> builder = dao.queryBuilder();

		// Treated as reached unless the count shows otherwise
		boolean result = true;

		try {
			Where<Observation, Integer> where = builder.where();
			where.eq("physicalLocation", Observation.PhysicalLocation.SELECTION)
					.or()
					.eq("physicalLocation", Observation.PhysicalLocation.OBSERVATION);
			
			// Turns the query into a COUNT, so countOf receives a prepared count query instead of
			// a row select.
			builder.setCountOf(true);
			PreparedQuery<Observation> countQuery = builder.prepare();
			int count = (int)dao.countOf(countQuery);

			// The limit is reached at 100: 99 counted rows give false, 100 or more give true, and
			// an SQLException leaves the result true.
			if (count < UNREGISTERED_MAX_OBSERVATIONS) {
				result = false;
			}

		} catch (SQLException e) { }

		return result;
	}

	public void setRegistered(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PHN_REGISTERED, value);
		editor.commit();
	}
}
