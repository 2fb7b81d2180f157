/*
 * Sets up a QueryPager over Observation rows, passing only the page size to the superclass.
 */
package com.galmelia.data;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;

public class ObservationPager extends QueryPager<Observation, Integer> { 
	
	public ObservationPager(final Field field, final int numResultsPerPage, final Plot.StarredFilter starredFilter) {
		super(numResultsPerPage);
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
	}
}
