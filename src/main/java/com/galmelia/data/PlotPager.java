/*
 * Builds the query that QueryPager pages through: the given field's plots in ascending id order,
 * optionally narrowed by the starred flag. It fills the inherited dao and qBuilder.
 */
package com.galmelia.data;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;

import java.sql.SQLException;

public class PlotPager extends QueryPager<Plot, Integer> {

	public PlotPager(final Field field, final int numResultsPerPage, final Plot.StarredFilter starredFilter) {
		super(numResultsPerPage);
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		dao = dbHelper.getPlotDao();

		try {  
			qBuilder = dao.queryBuilder();
			// IS_STARRED and NOT_STARRED add a starred condition; any other filter value lists
			// every plot in the field.
			switch (starredFilter) {
			
			case IS_STARRED: {
				qBuilder.orderBy("id", true).where().eq("field_id", field).and().eq("starred", true);
				break;
			}
			case NOT_STARRED: {
				qBuilder.orderBy("id", true).where().eq("field_id", field).and().eq("starred", false);
				break;
			}
			default: {
				qBuilder.orderBy("id", true).where().eq("field_id", field);
				break;
			}
			}
		} 
		catch (SQLException e) {
		}
	}
}
