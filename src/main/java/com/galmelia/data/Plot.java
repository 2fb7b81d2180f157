/*
 * Stores one plot row through ORMLite and serves as the access point to that plot's observations,
 * images and analysis files. Each database method gets the DatabaseHelper from OpenHelperManager
 * on every call. It then filters Observation or Image rows by plot_id, and usually also by a
 * physical-location value, and swallows SQLException by returning null, an empty list or an
 * unchanged value. The create methods build an Observation of one location kind, give it a suffix
 * (a running number, the plant name or a breeding-method code), insert it, and then bump and
 * persist the plot's cached observation or selection count. Analysis files live in one
 * external-storage directory shared by all plots, and their names begin with the plot id so that
 * they can be found again and deleted along with the plot.
 */
package com.galmelia.data;

import android.os.Environment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.utils.FileIO;
import com.galmelia.utils.PhnPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ORMLite maps this class to the "plots" table, and each field marked with DatabaseField is one
 * column.
 */
@DatabaseTable(tableName = "plots")
public class Plot {

	/**
	 * Cached analysis directory shared by every Plot and filled in lazily by setStorageDir. It
	 * stays null when external storage is not mounted or the directory cannot be made, and the
	 * file methods then do nothing and return null or false.
	 */
	private static File STORAGE_DIR;

	/**
	 * Three-way filter on the starred flag. toString gives the display label, so IS_STARRED prints
	 * as "Starred" rather than as its constant name.
	 */
	public enum StarredFilter {
		ANY_STARRED("All"), IS_STARRED("Starred"), NOT_STARRED("Not starred");

		private String label;

		StarredFilter(String label) {
			this.label = label;
		}

		public String toString() {
			return label;
		}
	}

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Foreign link to the owning Field. ORMLite stores only the field's id, in the field_id column
	 * that getByName and getFieldImages query. It must be set and is indexed, because plots are
	 * looked up by field.
	 */
	@DatabaseField(foreign = true, canBeNull = false, index = true)
	private Field field;

	@DatabaseField(canBeNull = false)
	private String name;

	/**
	 * Cached counter stored in the row. It is kept in step by the inc and dec methods, or rebuilt
	 * by setCounts, rather than counted on each read.
	 */
	@DatabaseField(canBeNull = false)
	private int observationsCount;

	@DatabaseField(canBeNull = false)
	private int selectionsCount;
	
	/**
	 * Cached image count. It only changes when setImagesCount recounts Image rows for this plot.
	 */
	@DatabaseField(canBeNull = false)
	private int imagesCount;


	@DatabaseField(canBeNull = false, index = true)
	private boolean starred;

	/**
	 * Lazy collection of Observation rows whose plot column points here. It is filled by the
	 * refresh in delete, where it drives the removal of each observation and its data rows.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<Observation> observationsList;

	/**
	 * Link to this plot's PLOT-location observation. It stays null until setPlotObservation finds
	 * one and writes the link back to the row.
	 */
	@DatabaseField(foreign = true)
	private Observation plotObservation;

	/**
	 * ORMLite needs a no-argument constructor to build instances from query rows.
	 */
	public Plot() {
		// for ormlite
	}

	/**
	 * A new plot starts unstarred with all three counts at zero. The id stays 0 until the DAO
	 * creates the row and the database generates it.
	 */
	public Plot(Field field, String name) {
		this.field = field;
		this.name = name;
		observationsCount = 0;
		selectionsCount = 0;
		imagesCount = 0;
		starred = false;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns true if the plot has a plot observation.
	 * Does not create new plot observations.
	 */
	public boolean hasPlotObservation(){
		// Counts matching rows instead of loading them, so no Observation objects are built just
		// to answer yes or no. A query failure reads as false.
		boolean result = false;
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		QueryBuilder<Observation, Integer> querybuilder = dao.queryBuilder();
		try {
			// Passing this to eq makes ORMLite compare plot_id with this plot's id. Only rows with
			// the PLOT location qualify.
			querybuilder.where().eq("physicalLocation",
					Observation.PhysicalLocation.PLOT).and().eq("plot_id",this);
			// setCountOf turns the select into a COUNT query, which countOf needs in order to
			// return a number rather than rows.
			querybuilder.setCountOf(true);
			int count=(int) dao.countOf(querybuilder.prepare());
			if(count>0){
				result = true;			
			}

		} catch (SQLException e) {
			// ignore, return false
		}
		return result;
	
	}

	public Observation getPlotObservation() {
		// The lookup runs only while the cached link is null. If the plot has no PLOT observation,
		// every call queries again and also rewrites the plot row through setPlotObservation().
		if(plotObservation == null) {
			setPlotObservation(); // sets it if found
		}
		return plotObservation;
	}

	public void setPlotObservation(Observation plotObservation) {
		this.plotObservation = plotObservation;
	}

	public int getObservationsCount() {
		return observationsCount;
	}

	public void setObservationsCount(int observationsCount) {
		this.observationsCount = observationsCount;
	}

	/**
	 * Adds one to the stored observation count, writes the row and returns the new value, so 4
	 * becomes 5 in both the object and the database.
	 */
	public int incObservationsCount() {
		RuntimeExceptionDao<Plot, Integer> dao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getPlotDao();
		// A plot loaded as another object's foreign field may carry only its id. A null name marks
		// that case, and the refresh loads the other columns so that the update does not write
		// blank values over the stored row.
		if (name == null) {
			// if uninitialized, refresh
			dao.refresh(this);
		}
		this.observationsCount++;
		dao.update(this);
		return this.observationsCount;
	}

	public int decObservationsCount() {
		RuntimeExceptionDao<Plot, Integer> dao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getPlotDao();
		if (name == null) {
			// if uninitialized, refresh
			dao.refresh(this);
		}
		// The count is clamped so it never goes below zero: a count of 0 becomes -1 here and is
		// reset to 0 before the update.
		this.observationsCount--;
		if (observationsCount < 0) {
			observationsCount = 0;
		}
		dao.update(this);
		return this.observationsCount;
	}
	
	public int getSelectionsCount() {
		return selectionsCount;
	}

	public void setSelectionsCount(int selectionsCount) {
		this.selectionsCount = selectionsCount;
	}

	/**
	 * Same pattern as incObservationsCount, applied to selectionsCount. It is the counter that the
	 * SELECTION create methods use.
	 */
	public int incSelectionsCount() {
		RuntimeExceptionDao<Plot, Integer> dao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getPlotDao();
		if (name == null) {
			// if uninitialized, refresh
			dao.refresh(this);
		}
		this.selectionsCount++;
		dao.update(this);
		return this.selectionsCount;
	}

	public int decSelectionsCount() {
		RuntimeExceptionDao<Plot, Integer> dao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getPlotDao();
		if (name == null) {
			// if uninitialized, refresh
			dao.refresh(this);
		}
		// Clamped at zero in the same way as the observation count, so extra decrements leave 0
		// rather than a negative number.
		this.selectionsCount--;
		if (selectionsCount < 0) {
			selectionsCount = 0;
		}
		dao.update(this);
		return this.selectionsCount;
	}
	
	/**
	 * Recounts the plot's observations and selections and stores the counts.
	 */
	public void setCounts() {
		RuntimeExceptionDao<Observation, Integer> odao;
		RuntimeExceptionDao<Plot, Integer> pdao;
		QueryBuilder<Observation, Integer> observationsQuery;
		QueryBuilder<Observation, Integer> selectionsQuery;
		DatabaseHelper helper;
		helper=OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);

		odao = helper.getObservationDao();
		pdao = helper.getPlotDao();
		observationsQuery = odao.queryBuilder();
		selectionsQuery = odao.queryBuilder();
		// The refresh happens before the counts are assigned, so that the later update writes a
		// fully loaded row with only the two counts changed.
		if (name == null) {
			// if uninitialized, refresh
			pdao.refresh(this);
		}
		try {
			// Counts rows for this plot whose location is OBSERVATION or PLANT. PLANT_OBSERVATION
			// and PLANT_SELECTION rows are not part of this recount, even though their create
			// methods also call incObservationsCount.
			observationsQuery.where().eq("physicalLocation",Observation.PhysicalLocation.OBSERVATION).or().eq("physicalLocation",Observation.PhysicalLocation.PLANT).and().eq("plot_id",this);
			observationsQuery.setCountOf(true);
			selectionsQuery.where().eq("physicalLocation",Observation.PhysicalLocation.SELECTION).and().eq("plot_id",this);
			selectionsQuery.setCountOf(true);
			// countOf returns a long, which is narrowed to int for the int columns.
			this.observationsCount = (int) odao.countOf(observationsQuery.prepare());
			this.selectionsCount =(int) odao.countOf(selectionsQuery.prepare());
			// The row is written only after both counts succeed. If the selections count throws,
			// observationsCount has already changed in memory but the row keeps its old values.
			pdao.update(this);
		} catch (SQLException e) {
			// ignore, counts stay unchanged
		}

		
	}
	
	/**
	 * Gets the images count.
	 */
	public int getImagesCount() {
		return imagesCount;
	}
	
	/**
	 * Recounts Image rows linked to this plot, stores the number in imagesCount and writes the
	 * plot row. On SQLException both the field and the row keep their previous value.
	 */
	public void setImagesCount() {
		RuntimeExceptionDao<Image, Integer> idao;
		RuntimeExceptionDao<Plot, Integer> pdao;
		QueryBuilder<Image, Integer> imagesQuery;
		DatabaseHelper helper;
		helper=OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);

		idao = helper.getImageDao();
		pdao = helper.getPlotDao();
		imagesQuery = idao.queryBuilder();
		if (name == null) {
			// if uninitialized, refresh
			pdao.refresh(this);
		}
		try {
			imagesQuery.where().eq("plot_id",this);
			imagesQuery.setCountOf(true);
			this.imagesCount = (int) idao.countOf(imagesQuery.prepare());
			pdao.update(this);
		} catch (SQLException e) {
			// ignore, count stays unchanged
		}	
	}
	

	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public Observation getPlantByPlantName(String plantName) {
		PhnPreferences prefs = PhnPreferences.getPreferences();
		// The "ObservationSort" preference chooses the id direction: only "Ascending", in any
		// letter case, gives ascending order, and any other value gives descending order.
		Boolean ascending = false;
		if (prefs.getPreference("ObservationSort")
				.equalsIgnoreCase("Ascending")) {
			ascending = true;
		}
		RuntimeExceptionDao<Observation, Integer> obsDao;
		obsDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getObservationDao();

		List<Observation> list = null;
		try {
			// When several PLANT rows share a plant name, the first element is the lowest id under
			// ascending order and the highest id otherwise. No match or a failed query gives null.
			list = obsDao.queryBuilder().orderBy("id", ascending).where()
					.eq("plot_id", this).and().eq("plant", plantName).and()
					.eq("physicalLocation",
							Observation.PhysicalLocation.PLANT).query();
		} catch (SQLException e) {
			// do nothing
		}
		if(list!=null && list.size()>0){
			return list.get(0);
		}
		return null;
	}

	/**
	 * Returns every observation of the plot, whatever its location kind. They are first ordered by
	 * id as the preference says, then re-sorted by PhysicalLocationComparator.
	 */
	public List<Observation> getObservations() {

		PhnPreferences prefs = PhnPreferences.getPreferences();
		Boolean ascending = false;
		if (prefs.getPreference("ObservationSort")
				.equalsIgnoreCase("Ascending")) {
			ascending = true;
		}

		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		try {
			list = dao.queryBuilder().orderBy("id", ascending).where()
					.eq("plot_id", this).query();
		} catch (SQLException e) {
			// do nothing, just return empty list
		}
		// Collections.sort is stable, so observations with the same physical location keep the id
		// order the query produced. A failed query sorts and returns the empty list.
		Collections.sort(list, new PhysicalLocationComparator(true));
		return list;
	}

	/**
	 * The id argument is a plant id matched against the plantId column, not an observation id.
	 * Only PLANT_SELECTION rows are returned.
	 */
	public List<Observation> getPlantSelections(int id) {
		PhnPreferences prefs = PhnPreferences.getPreferences();
		Boolean ascending = false;
		if (prefs.getPreference("ObservationSort")
				.equalsIgnoreCase("Ascending")) {
			ascending = true;
		}
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.PLANT_SELECTION);
		try {
			list = dao.queryBuilder().orderBy("id", ascending).where()
					.eq("plot_id", this).and().eq("plantId", id).and()
					.in("physicalLocation", physicalLocations).query();
		} catch (SQLException e) {
			// do nothing, just return empty list
		}
		return list;
	}

	/**
	 * Matches both PLANT_OBSERVATION and PLANT_SELECTION rows for the plant. The size of this list
	 * sets the running suffix in createPlantObservation.
	 */
	public List<Observation> getPlantObservations(int id) {
		PhnPreferences prefs = PhnPreferences.getPreferences();
		Boolean ascending = false;
		if (prefs.getPreference("ObservationSort")
				.equalsIgnoreCase("Ascending")) {
			ascending = true;
		}
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.PLANT_OBSERVATION);
		physicalLocations.add(Observation.PhysicalLocation.PLANT_SELECTION);
		try {
			list = dao.queryBuilder().orderBy("id", ascending).where()
					.eq("plot_id", this).and().eq("plantId", id).and()
					.in("physicalLocation", physicalLocations).query();
		} catch (SQLException e) {
			// do nothing, just return empty list
		}
		return list;
	}

	public int[] getObservationsIds(Observation.PhysicalLocation physicalLocation) {
		PhnPreferences prefs = PhnPreferences.getPreferences();
		Boolean ascending = false;
		if (prefs.getPreference("ObservationSort")
				.equalsIgnoreCase("Ascending")) {
			ascending = true;
		}
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> obsList = new ArrayList<Observation>();
		try {
			obsList = dao.queryBuilder().orderBy("id", ascending).where()
					.eq("plot_id", this).and()
					.eq("physicalLocation", physicalLocation).query();
		} catch (SQLException e) {
			// do nothing, just return empty list
		}
		// The array has exactly one slot per returned row, in query order, so a failed or empty
		// query gives a zero-length array.
		int[] list = new int[obsList.size()];
		int i = 0;
		for (Observation o : obsList) {
			list[i] = o.getId();
			i++;
		}

		return list;
	}

	/**
	 * Returns the plot's rows for one location kind, ordered by id as the preference says, or an
	 * empty list on failure.
	 */
	public List<Observation> getObservations(
			Observation.PhysicalLocation physicalLocation) {
		PhnPreferences prefs = PhnPreferences.getPreferences();
		Boolean ascending = false;
		if (prefs.getPreference("ObservationSort")
				.equalsIgnoreCase("Ascending")) {
			ascending = true;
		}
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		try {
			list = dao.queryBuilder().orderBy("id", ascending).where()
					.eq("plot_id", this).and()
					.eq("physicalLocation", physicalLocation).query();
		} catch (SQLException e) {
			// do nothing, just return empty list
		}
		return list;
	}

	/**
	 * Works like the single-location overload but uses an IN clause, so rows of any listed kind
	 * qualify.
	 */
	public List<Observation> getObservations(
			List<Observation.PhysicalLocation> physicalLocations) {
		PhnPreferences prefs = PhnPreferences.getPreferences();
		Boolean ascending = false;
		if (prefs.getPreference("ObservationSort")
				.equalsIgnoreCase("Ascending")) {
			ascending = true;
		}
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		try {
			list = dao.queryBuilder().orderBy("id", ascending).where()
					.eq("plot_id", this).and()
					.in("physicalLocation", physicalLocations).query();
		} catch (SQLException e) {
			// do nothing, just return empty list
		}
		return list;
	}

	/**
	 * Returns the lowest-id row among SOURCE_1, OBSERVATION and SELECTION. The order is always
	 * ascending here, whatever the sort preference, and null means there is no such row.
	 */
	public Observation getFirstObservation() {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.SOURCE_1);
		physicalLocations.add(Observation.PhysicalLocation.OBSERVATION);
		physicalLocations.add(Observation.PhysicalLocation.SELECTION);
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", true).where()
					.eq("plot_id", this).and()
					.in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	/**
	 * Returns the earliest PLANT_OBSERVATION or PLANT_SELECTION for the given plant id, found by
	 * the lowest id.
	 */
	public Observation getFirstPlantObservation(int id) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.PLANT_OBSERVATION);
		physicalLocations.add(Observation.PhysicalLocation.PLANT_SELECTION);
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", true).where()
					.eq("plot_id", this).and().eq("plantId", id).and()
					.in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	public Observation getFirstObservation(
			Observation.PhysicalLocation physicalLocation) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", true).where()
					.eq("plot_id", this).and()
					.eq("physicalLocation", physicalLocation).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	public Observation getFirstObservation(
			List<Observation.PhysicalLocation> physicalLocations) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", true).where()
					.eq("plot_id", this).and()
					.in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	/**
	 * Descending id order puts the newest row at index 0. This is the counterpart of
	 * getFirstObservation over the same three location kinds.
	 */
	public Observation getLastObservation() {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.SOURCE_1);
		physicalLocations.add(Observation.PhysicalLocation.OBSERVATION);
		physicalLocations.add(Observation.PhysicalLocation.SELECTION);
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", false).where()
					.eq("plot_id", this).and()
					.in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	/**
	 * Returns the newest PLANT_OBSERVATION or PLANT_SELECTION row for the given plant id, or null
	 * when it has none.
	 */
	public Observation getLastPlantObservation(int id) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.PLANT_OBSERVATION);
		physicalLocations.add(Observation.PhysicalLocation.PLANT_SELECTION);
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", false).where()
					.eq("plot_id", this).and().eq("plantId", id).and()
					.in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	public Observation getLastObservation(
			Observation.PhysicalLocation physicalLocation) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", false).where()
					.eq("plot_id", this).and()
					.eq("physicalLocation", physicalLocation).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	public Observation getLastObservation(
			List<Observation.PhysicalLocation> physicalLocations) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", false).where()
					.eq("plot_id", this).and()
					.in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	/**
	 * Matches the grouping value exactly and orders by date, newest first. The overloads below
	 * order by id instead, so with equal dates the chosen row can differ between them.
	 */
	public Observation getGroupingObservation(String entry) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.SOURCE_1);
		physicalLocations.add(Observation.PhysicalLocation.OBSERVATION);
		physicalLocations.add(Observation.PhysicalLocation.SELECTION);
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("date", false).where()
					.eq("plot_id", this).and().eq("groupingValue", entry).and()
					.in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	/**
	 * Returns the highest-id row of this plot with the given grouping value and the single
	 * location kind.
	 */
	public Observation getGroupingObservation(String entry,
			Observation.PhysicalLocation physicalLocation) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", false).where()
					.eq("plot_id", this).and().eq("groupingValue", entry).and()
					.eq("physicalLocation", physicalLocation).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	public Observation getGroupingObservation(String entry,
			List<Observation.PhysicalLocation> physicalLocations) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("id", false).where()
					.eq("plot_id", this).and().eq("groupingValue", entry)
					.and().in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	/**
	 * Returns the SOURCE_1 row with the latest date, or null if the plot has none.
	 */
	public Observation getSource() {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.SOURCE_1);
		List<Observation> list = new ArrayList<Observation>();
		Observation obs = null;
		try {
			list = dao.queryBuilder().orderBy("date", false).where()
					.eq("plot_id", this).and()
					.in("physicalLocation", physicalLocations).query();
			if (list.size() > 0) {
				obs = list.get(0);
			}
		} catch (SQLException e) {
			// do nothing, return null
		}
		return obs;
	}

	/**
	 * There is no orderBy, so the order of the five source and parent kinds comes only from
	 * PhysicalLocationComparator.
	 */
	public List<Observation> getParents() {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.SOURCE_1);
		physicalLocations.add(Observation.PhysicalLocation.SOURCE_2);
		physicalLocations.add(Observation.PhysicalLocation.SOURCE_3);
		physicalLocations.add(Observation.PhysicalLocation.FEMALE_PARENT);
		physicalLocations.add(Observation.PhysicalLocation.MALE_PARENT);
		List<Observation> list = new ArrayList<Observation>();
		try {
			list = dao.queryBuilder().where()
					.eq("plot_id", this).and()
					.in("physicalLocation", physicalLocations).query();
		} catch (SQLException e) {
			// do nothing, just return empty list
		}
		Collections.sort(list, new PhysicalLocationComparator(true));
		return list;
	}

	/**
	 * Collects the three PREVIOUS location kinds, with their order set only by the comparator.
	 */
	public List<Observation> getPrevious() {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.PREVIOUS_1);
		physicalLocations.add(Observation.PhysicalLocation.PREVIOUS_2);
		physicalLocations.add(Observation.PhysicalLocation.PREVIOUS_3);
		List<Observation> list = new ArrayList<Observation>();
		try {
			list = dao.queryBuilder().where()
					.eq("plot_id", this).and()
					.in("physicalLocation", physicalLocations).query();
		} catch (SQLException e) {
			// do nothing, just return empty list
		}
		Collections.sort(list, new PhysicalLocationComparator(true));
		return list;
	}

	/**
	 * Looks up the plot's PLOT observation, caches it in plotObservation and persists the link. No
	 * ordering is given, so if several PLOT rows exist the first one the database returns is used.
	 */
	public Observation setPlotObservation() {
		RuntimeExceptionDao<Observation, Integer> odao;
		RuntimeExceptionDao<Plot, Integer> pdao;
		DatabaseHelper helper;
		helper = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class);
		odao = helper.getObservationDao();
		pdao = helper.getPlotDao();
		if (name == null) {
			// if uninitialized, refresh
			pdao.refresh(this);
		}
		Observation result = null;
		try {
			result = odao.queryForFirst(odao.queryBuilder().where()
					.eq("plot_id", this).and()
					.eq("physicalLocation", Observation.PhysicalLocation.PLOT)
					.prepare());
		} catch (SQLException e) {
			// do nothing, result stays null
		}
		// The field is assigned even when result is null, so a plot whose PLOT row is gone has its
		// stored link cleared by the update.
		plotObservation = result;
		pdao.update(this);
		return result;
	}

	/**
	 * Creates a PLANT row whose suffix is "(PL)" followed by the plant name, so plant "7" gets
	 * "(PL)7". It counts toward observationsCount.
	 */
	public Observation createPlant(String plantName) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.PLANT);
		obs.setPlant(plantName);
		obs.setSuffix("(PL)" + plantName);
		dao.create(obs);
		this.incObservationsCount();
		return obs;
	}
	
	/**
	 * Same as createPlant but also records the coordinates. Note the parameter order: lon comes
	 * first, then lat.
	 */
	public Observation createPlant(String plantName, double lon, double lat) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.PLANT);
		obs.setPlant(plantName);
		obs.setSuffix("(PL)" + plantName);
		obs.setLatitude(lat);
		obs.setLongitude(lon);
		dao.create(obs);
		this.incObservationsCount();
		return obs;
	}
	
	public Observation createPlantObservation(int plantId, String plantName, double lon, double lat) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		// The existing plant observations and selections are counted before create, so the new row
		// is not counted. With two already present, the suffix is "3".
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.PLANT_OBSERVATION);
		obs.setPlantId(plantId);
		obs.setPlant(plantName);
		List<Observation> plantObservations=this.getPlantObservations(plantId);
		obs.setSuffix(String.valueOf(plantObservations.size() + 1));
		obs.setLatitude(lat);
		obs.setLongitude(lon);
		dao.create(obs);
		this.incObservationsCount();
		return obs;
	}

	public Observation createPlantObservation(int plantId, String plantName) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.PLANT_OBSERVATION);
		obs.setPlant(plantName);
		obs.setPlantId(plantId);
		List<Observation> plantObservations=this.getPlantObservations(plantId);
		obs.setSuffix(String.valueOf(plantObservations.size() + 1));
		dao.create(obs);
		this.incObservationsCount();
		return obs;
	}
	
	/**
	 * With a breeding method, the suffix comes from getSelectionSuffix and is used only if no
	 * SELECTION row of this plot and method already carries it. Otherwise the suffix stays unset.
	 * Without a method, the suffix is one more than the plant's PLANT_SELECTION count.
	 */
	public Observation createPlantSelection(BreedingMethod breedingMethod, int plantId, String plantName) {
		RuntimeExceptionDao<Observation, Integer> dao;
		dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.PLANT_SELECTION);
		obs.setPlant(plantName);
		obs.setPlantId(plantId);
		if (breedingMethod != null) {
			obs.setMethod(breedingMethod);
			String suffix = getSelectionSuffix(breedingMethod, plantName, obs);
			if (!suffixExists(suffix, breedingMethod)) {
				obs.setSuffix(suffix);
			}
		} else {
			List<Observation> plantSelections=this.getPlantSelections(plantId);
			obs.setSuffix(String.valueOf(plantSelections.size() + 1));
		}
		dao.create(obs);
		// Plant selections increase observationsCount rather than selectionsCount.
		this.incObservationsCount();
		return obs;
	}

	/**
	 * Same flow as the overload above, plus the coordinates set before the row is inserted.
	 */
	public Observation createPlantSelection(BreedingMethod breedingMethod, int plantId, String plantName, double lon, double lat) {
		RuntimeExceptionDao<Observation, Integer> dao;
		dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.PLANT_SELECTION);
		obs.setPlantId(plantId);
		obs.setPlant(plantName);
		if (breedingMethod != null) {
			obs.setMethod(breedingMethod);
			String suffix = getSelectionSuffix(breedingMethod, plantName, obs);
			if (!suffixExists(suffix, breedingMethod)) {
				obs.setSuffix(suffix);
			}
		} else {
			List<Observation> plantSelections=this.getPlantSelections(plantId);
			obs.setSuffix(String.valueOf(plantSelections.size() + 1));
		}
		obs.setLatitude(lat);
		obs.setLongitude(lon);
		dao.create(obs);
		this.incObservationsCount();
		return obs;
	}

	/**
	 * OBSERVATION rows get "(O)" followed by the plant name as suffix, so plant "B4" gives
	 * "(O)B4".
	 */
	public Observation createObservation(String plantName, double lon, double lat) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.OBSERVATION);
		obs.setPlant(plantName);
		obs.setSuffix("(O)" + plantName);
		obs.setLatitude(lat);
		obs.setLongitude(lon);
		dao.create(obs);
		this.incObservationsCount();
		return obs;
	}

	public Observation createObservation(String plantName) {
		RuntimeExceptionDao<Observation, Integer> dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.OBSERVATION);
		obs.setPlant(plantName);
		obs.setSuffix("(O)" + plantName);
		dao.create(obs);
		this.incObservationsCount();
		return obs;
	}

	/**
	 * The plant is stored only when the name is non-empty. Without a breeding method the row gets
	 * no suffix. This kind raises selectionsCount, not observationsCount.
	 */
	public Observation createSelection(BreedingMethod breedingMethod,
			String plantName, double lon, double lat) {
		RuntimeExceptionDao<Observation, Integer> dao;
		dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.SELECTION);
		if (plantName != null && plantName.length() > 0) {
			obs.setPlant(plantName);
		}
		if (breedingMethod != null) {
			obs.setMethod(breedingMethod);
			String suffix = getSelectionSuffix(breedingMethod, plantName, obs);
			if (!suffixExists(suffix, breedingMethod)) {
				obs.setSuffix(suffix);
			}
		}
		obs.setLongitude(lon);
		obs.setLatitude(lat);
		dao.create(obs);
		this.incSelectionsCount();
		return obs;
	}

	public Observation createSelection(BreedingMethod breedingMethod,
			String plantName) {
		RuntimeExceptionDao<Observation, Integer> dao;
		dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		Observation obs = new Observation(this,
				Observation.PhysicalLocation.SELECTION);
		if (plantName != null && plantName.length() > 0) {
			obs.setPlant(plantName);
		}
		if (breedingMethod != null) {
			obs.setMethod(breedingMethod);
			String suffix = getSelectionSuffix(breedingMethod, plantName, obs);
			if (!suffixExists(suffix, breedingMethod)) {
				obs.setSuffix(suffix);
			}
		}
		dao.create(obs);
		this.incSelectionsCount();
		return obs;
	}

	/**
	 * Builds a selection suffix scoped to this plot and method. CONCRETE_DERIVATIVE methods use
	 * the plant name or a running count. Other methods use the method code followed by the plant,
	 * or the code followed by one more than the highest number already in use.
	 */
	private String getSelectionSuffix(BreedingMethod breedingMethod,
			String plantName, Observation obs) {
		RuntimeExceptionDao<Observation, Integer> dao;
		dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		String suffix = null;

		if (breedingMethod.getType() == BreedingMethod.Type.CONCRETE_DERIVATIVE) {
			if (plantName != null && plantName.length() > 0) {
				suffix = plantName;
			} else {
				// "1" is the fallback if the count query fails. Otherwise, with three SELECTION
				// rows of this method in the plot, the suffix is "4".
				suffix = "1";
				QueryBuilder<Observation, Integer> qb = dao.queryBuilder();
				try {
					qb.where().eq("physicalLocation",Observation.PhysicalLocation.SELECTION).and().eq("plot_id", this)
							.and().eq("method_id", breedingMethod);
					qb.setCountOf(true);
					suffix = String.valueOf(dao.countOf(qb.prepare()) + 1);
				} catch (SQLException e) {
					// do nothing, suffix stays "1"
				}
			}
		} else {
			QueryBuilder<Observation, Integer> qb = dao.queryBuilder();
			try {
				qb.where().eq("physicalLocation",Observation.PhysicalLocation.SELECTION)
						.and().eq("plot_id", this).and()
						.eq("method_id", breedingMethod);
				// Reads every existing suffix for this method in this plot, so that the next
				// number follows the highest one rather than the row count. With suffixes S1 and
				// S3 under code "S", the next is "S4", not "S3".
				List<Observation> existingObs = dao.query(qb.prepare());
				int highest = 0;
				String methodCode = breedingMethod.getCode();
				// The method code is quoted into the pattern, so a suffix counts only when it is
				// the code followed by digits and nothing else. For example, with code "S" the
				// suffix "S12" gives 12, while "S12a" and "X3" are ignored.
				Pattern p = Pattern.compile("^" + Pattern.quote(methodCode) + "(\\d+)$");
				for (Observation existing : existingObs) {
					if (existing.getSuffix() == null)
						continue;
					Matcher m = p.matcher(existing.getSuffix());
					if (m.find()) {
						String numStr = m.group(1);
						// A digit run too long for an int, such as "S99999999999", throws here.
						// That suffix is skipped rather than aborting the scan.
						try {
							int num = Integer.parseInt(numStr);
							if (num > highest) {
								highest = num;
							}
						} catch (NumberFormatException nex) {
							// do nothing, continue
						}
					}
				}
				// The plant on obs, not the plantName argument, decides this branch. A plant "P2"
				// under code "S" gives "SP2", and the highest number found is then not used.
				if (obs.getPlant() != null && !obs.getPlant().equals("")) {
					suffix = methodCode + obs.getPlant();
				} else {
					suffix = methodCode + String.valueOf(highest + 1);
				}
			} catch (SQLException e) {
				// do nothing, suffix stays null
			}
		}
		return suffix;
	}

	/**
	 * Reports whether a SELECTION row of this plot and method already has the suffix. SelectArg
	 * binds the suffix as a query parameter, so quotes or other SQL characters in it are matched
	 * literally.
	 */
	private boolean suffixExists(String suffix, BreedingMethod breedingMethod) {
		RuntimeExceptionDao<Observation, Integer> dao;
		dao = OpenHelperManager
				.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getObservationDao();
		QueryBuilder<Observation, Integer> qb = dao.queryBuilder();
		boolean exists = false;
		try {
			qb.where().eq("physicalLocation",Observation.PhysicalLocation.SELECTION)
					.and().eq("plot_id", this).and()
					.eq("method_id", breedingMethod).and()
					.eq("suffix", new SelectArg(suffix));
			qb.setCountOf(true);
			if (dao.countOf(qb.prepare()) > 0) {
				exists = true;
			}
		} catch (SQLException e) {
			// do nothing, return exists as false
		}
		return exists;
	}

	/**
	 * Returns the position of the plot with the same id. It also returns 0 when there is no match,
	 * the id is not positive or the array is null, so 0 can also mean "first element".
	 */
	public int findInArray(Plot[] plotArray) {
		int i = 0;
		if (this.id > 0 && plotArray != null) {
			for (Plot tmpPlot : plotArray) {
				if (tmpPlot.id == this.id) {
					return i;
				} else {
					i++;
				}
			}
		} else {
			return 0;
		}
		return 0;
	}

	/**
	 * Same lookup over a plain id array, with the same fallback to 0.
	 */
	public int findInArray(int[] plotIdArray) {
		int i = 0;
		if (this.id > 0 && plotIdArray != null) {
			for (int tmpPlotId : plotIdArray) {
				if (tmpPlotId == this.id) {
					return i;
				} else {
					i++;
				}
			}
		} else {
			return 0;
		}
		return 0;
	}

	/**
	 * List version of findInArray. The positions come from iteration order, with the same fallback
	 * to 0.
	 */
	public int findInList(List<Plot> plotList) {
		int i = 0;
		if (this.id > 0 && plotList != null) {
			for (Plot tmpPlot : plotList) {
				if (tmpPlot.id == this.id) {
					return i;
				} else {
					i++;
				}
			}
		} else {
			return 0;
		}
		return 0;
	}

	/**
	 * Returns this plot's Image rows. A failed query gives null rather than an empty list.
	 */
	public List<Image> getImages() {
		DatabaseHelper helper = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class);
		RuntimeExceptionDao<Image, Integer> idao = helper.getImageDao();
		QueryBuilder<Image, Integer> qb = idao.queryBuilder();
		List<Image> images = null;

		try {
			images = qb.where().eq("plot_id", this).query();
		} catch (SQLException e) {
			// do nothing, already initialized to null
		}

		return images;
	}

	/**
	 * Returns images for the whole field this plot belongs to, matched through field_id, not only
	 * this plot's images.
	 */
	public List<Image> getFieldImages() {
		RuntimeExceptionDao<Image, Integer> dao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getImageDao();
		List<Image> images = new ArrayList<Image>();
		QueryBuilder<Image, Integer> qb = dao.queryBuilder();

		try {
			images = qb.where().eq("field_id", field).query();
		} catch (SQLException e) {
			// no-op
		}
		return images;
	}

	public File getAnalysisFile(String analysisName) {
		File analysisFile = null;
		setStorageDir();
		if (STORAGE_DIR != null) {
			DatabaseHelper helper = OpenHelperManager.getHelper(
					PhenomApp.getContext(), DatabaseHelper.class);
			// Both refreshes load the name and the field label, which an id-only instance would
			// lack, before the file name is built.
			helper.getPlotDao().refresh(this);
			helper.getFieldDao().refresh(this.field);
			// Every character outside A-Z, a-z and 0-9 becomes an underscore. Plot 12 named "A 1"
			// in field "Exp#2" with analysis "growth" gives "12-A_1-Exp_2-growth.pan". The
			// analysis name itself is used as given.
			String expName = this.field.getLabel().replaceAll("[^A-Za-z0-9]",
					"_");
			String plotName = this.getName().replaceAll("[^A-Za-z0-9]", "_");
			String name = Integer.toString(this.id) + "-" + plotName + "-"
					+ expName + "-" + analysisName + ".pan";
			analysisFile = new File(STORAGE_DIR, name);
		}
		return analysisFile;
	}

	/**
	 * Copies a file into this plot's analysis slot and returns FileIO.copyFile's result. It
	 * returns false when storage is unavailable or the copy throws.
	 */
	public boolean importAnalysisFile(File tempFile, String name) {
		File analysisFile = getAnalysisFile(name);
		if (analysisFile != null) {
			try {
				return FileIO.copyFile(tempFile, analysisFile);
			} catch (IOException e) {
				// do nothing, return false
			}
		}
		return false;
	}

	public boolean saveAnalysis(byte[] data, String analysisName) {
		File analysisFile = getAnalysisFile(analysisName);
		if (analysisFile != null) {
			// try-with-resources closes the stream even if write fails. An existing file of the
			// same name is overwritten, not appended to.
			try (FileOutputStream fos = new FileOutputStream(analysisFile)) {
				fos.write(data);
				fos.flush();
				return true;
			} catch (IOException e) {
				// do nothing, return false
			}
		}
		return false;
	}

	public void delete() {
		DatabaseHelper helper;
		RuntimeExceptionDao<Plot, Integer> pdao;
		RuntimeExceptionDao<Image, Integer> idao;
		RuntimeExceptionDao<Observation, Integer> odao;
		RuntimeExceptionDao<DataC, Integer> dcdao;
		RuntimeExceptionDao<DataD, Integer> dddao;
		RuntimeExceptionDao<DataI, Integer> didao;
		RuntimeExceptionDao<DataN, Integer> dndao;
		RuntimeExceptionDao<DataT, Integer> dtdao;
		helper = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class);
		pdao = helper.getPlotDao();
		idao = helper.getImageDao();
		odao = helper.getObservationDao();
		dcdao = helper.getDataCDao();
		dddao = helper.getDataDDao();
		didao = helper.getDataIDao();
		dndao = helper.getDataNDao();
		dtdao = helper.getDataTDao();
		// The refresh loads the lazy observationsList, which the data deletes and the observation
		// delete below work from.
		pdao.refresh(this);
		if (observationsList != null) {
			DeleteBuilder<DataC, Integer> qb_datac;
			DeleteBuilder<DataD, Integer> qb_datad;
			DeleteBuilder<DataI, Integer> qb_datai;
			DeleteBuilder<DataN, Integer> qb_datan;
			DeleteBuilder<DataT, Integer> qb_datat;
			try {
				qb_datac = dcdao.deleteBuilder();
				// Rows in the five data tables point at observations, so they are removed first,
				// by observation id, before the observations themselves. A SQLException here skips
				// the remaining data deletes but still lets the observations be deleted.
				qb_datac.where().in("observation_id", observationsList);
				dcdao.delete(qb_datac.prepare());

				qb_datad = dddao.deleteBuilder();
				qb_datad.where().in("observation_id", observationsList);
				dddao.delete(qb_datad.prepare());

				qb_datai = didao.deleteBuilder();
				qb_datai.where().in("observation_id", observationsList);
				didao.delete(qb_datai.prepare());

				qb_datan = dndao.deleteBuilder();
				qb_datan.where().in("observation_id", observationsList);
				dndao.delete(qb_datan.prepare());

				qb_datat = dtdao.deleteBuilder();
				qb_datat.where().in("observation_id", observationsList);
				dtdao.delete(qb_datat.prepare());

			} catch (SQLException e) {
				// ignore, continue deleting the observations
			}
			odao.delete(observationsList);
		}
		// Each image's file is removed before its row, while the Image objects still hold the
		// details deleteFile needs.
		List<Image> images = this.getImages();
		for (Image currentImage : images) {
			currentImage.deleteFile();
		}
		idao.delete(images);
		deleteAnalysesFiles();
		// The plot row goes last, after everything that refers to it has been removed.
		pdao.delete(this);
	}

	public void deleteAnalysesFiles() {
		setStorageDir();
		if (STORAGE_DIR != null) {
			// The trailing dash keeps ids apart: the prefix "1-" does not match
			// "12-A_1-Exp_2-growth.pan", so deleting plot 1 leaves plot 12's files alone.
			final String prefix = Integer.toString(this.id) + "-";
			File[] files = STORAGE_DIR.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(prefix);
				}
			});
			for (File f : files) {
				f.delete();
			}
		}
	}

	/**
	 * Returns the first plot in the given field with exactly this name, or null. SelectArg binds
	 * the name as a parameter.
	 */
	public static Plot getByName(Field field, String plotName) {
		Plot result = null;
		RuntimeExceptionDao<Plot, Integer> dao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getPlotDao();
		try {
			result = dao
					.queryForFirst(dao.queryBuilder().where()
							.eq("field_id", field).and()
							.eq("name", new SelectArg(plotName)).prepare());
		} catch (SQLException e) {
			// do nothing, result stays null
		}
		return result;
	}

	/**
	 * Resolves the shared directory once. If mkdirs fails the cache is reset to null, so the next
	 * call tries again rather than keeping a directory that does not exist.
	 */
	private static void setStorageDir() {
		if (STORAGE_DIR == null) {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				STORAGE_DIR = PhenomApp.getContext().getExternalFilesDir(
						"PlotAnalyses");
				if (!STORAGE_DIR.exists() && !STORAGE_DIR.mkdirs()) {
					STORAGE_DIR = null;
				}
			}
		}
	}

	/**
	 * Removes the whole PlotAnalyses tree for every plot when external storage is mounted. The
	 * cached STORAGE_DIR is left as it is.
	 */
	public static void deleteStorageDir() {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File dir = PhenomApp.getContext().getExternalFilesDir(
					"PlotAnalyses");
			deleteDir(dir);
		}
	}

	/**
	 * Deletes depth-first, because File.delete does not remove a directory that still holds
	 * entries. Children are cleared before their parent.
	 */
	private static void deleteDir(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}
}
