/*
 * Maps one row of the ORMLite "fields" table and gathers the queries that read, count and delete
 * the plots, variates, observations and images linked to it. Each query method gets its DAO from
 * the DatabaseHelper returned by OpenHelperManager for the app context and filters the "field_id"
 * column with this object, which ORMLite matches by its id. Most of them catch SQLException and
 * return the empty list, null or zero they started with. Level and creation/update dates are not
 * columns: they live in PhnPreferences under keys built from the generated id, so they only belong
 * to this row once it has been saved. delete() removes dependent rows and files child-first before
 * the field row, and the static helpers look up fields by name or label or list them all ordered
 * by name for a Spinner.
 */
package com.galmelia.data;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
import com.galmelia.utils.PhnPreferences;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@DatabaseTable(tableName = "fields")
public class Field {

	/**
	 * Assigned by the database on create, so it stays 0 until then; findInList relies on this to
	 * treat ids of 0 or less as unsaved.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String desc;
	/**
	 * Unique index, so creating a second field with the same name fails in the database; getByName
	 * and doesNameExists query this column.
	 */
	@DatabaseField(canBeNull = false, uniqueIndex = true)
	private String name;
	@DatabaseField(canBeNull = false, uniqueIndex = true)
	private String label;
	/**
	 * Not set by the constructor yet not nullable, so setFieldId must be called before the row is
	 * created.
	 */
	@DatabaseField(canBeNull = false, uniqueIndex = true)
	private String fieldId;

	/**
	 * Stored as the string "1" or "0" rather than a boolean; getPlantsOnly reads a missing value
	 * as "0".
	 */
	@DatabaseField
	private String plantsOnly;

	// Not persisted in the database.
	public boolean isChanged;


	/**
	 * Lazy collection that ORMLite fills only on objects loaded through a DAO, so it is null on a
	 * Field built by a constructor; delete() refreshes first so it can use it.
	 */
	@ForeignCollectionField(eager = false)

	private ForeignCollection<Variate> variatesList;



	// Constructors
	public Field() {
	}

	public Field(String name, String label, boolean myPlantsOnly) {
		super();
		this.name = name;
		this.label = label;
		// Turns the boolean flag into the "1"/"0" string form of the column.
		this.plantsOnly =   myPlantsOnly==true ? "1" : "0" ;
	}
	
	// level, stored in shared preferences per field id
	public String getLevel() {
		String value; 
		// For id 7 the key is "7_LEVEL"; a null or empty stored value falls back to "plot".
		value = PhnPreferences.getPreferences().getPreference(String.format("%d_LEVEL", this.getId()));
		return (( value == null || value.equals("")) ? "plot": value);
	}
	public void setLevel(String code) {
		// The key uses the current id, so a value saved before the first insert is stored under
		// the "0_LEVEL" key shared by every unsaved field.
		PhnPreferences.getPreferences().savePreference(String.format("%d_LEVEL", this.getId()), code);
	}
	
	//created_at
	public Date getCreatedAt() {
		Long value; 
		value = PhnPreferences.getPreferences().getPreferenceLong(String.format("%d_CREATED_AT", this.getId()));
		// A stored 0 is treated as no date and yields null; any other value is read as epoch
		// milliseconds.
		return (( value == 0L) ? null: new Date(value));
	}
	public void setCreatedAt(Date createdAt) {
		// createdAt must not be null, because getTime() is called on it.
		PhnPreferences.getPreferences().savePreferenceLong(String.format("%d_CREATED_AT", this.getId()), createdAt.getTime());
	}
	
	//updated_at
	public Date getUpdatedAt() {
		Long value; 
		value = PhnPreferences.getPreferences().getPreferenceLong(String.format("%d_UPDATED_AT", this.getId()));
		return (( value == 0L) ? null: new Date(value));
	}
	public void setUpdatedAt(Date modifiedAt) {
		// Saved under "<id>_UPDATED_AT", for example "7_UPDATED_AT", as epoch milliseconds.
		PhnPreferences.getPreferences().savePreferenceLong(String.format("%d_UPDATED_AT", this.getId()), modifiedAt.getTime());
	}
	
	
	/*--------------------------------------------*/

	public String getPlantsOnly() {
		return plantsOnly != null ? plantsOnly : "0";
	}

	public void setPlantsOnly(String plantsOnly) {
		this.plantsOnly = plantsOnly;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Methods
	
	public List<Variate> getVariatesList() {
		RuntimeExceptionDao<Variate, Integer> variateDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getVariateDao();
		List<Variate> variates = new ArrayList<Variate>();
		try {
			// Variates of this field in ascending id order; on SQLException the empty list built
			// above is returned.
			variates = variateDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).query();
		} catch (SQLException e) {
		}
		return variates;
	}

	public List<Variate> getVariatesList(Variate.Type type) {
		RuntimeExceptionDao<Variate, Integer> variateDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getVariateDao();
		List<Variate> variates = new ArrayList<Variate>();
		try {
			// Adds the type filter to the same id-ordered query.
			variates = variateDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).and().eq("type", type)
					.query();
		} catch (SQLException e) {
		}
		return variates;
	}

	public List<Plot> getPlotsList() {
		List<Plot> plots = new ArrayList<Plot>();
		RuntimeExceptionDao<Plot, Integer> plotDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getPlotDao();
		try {
			plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).query();
		} catch (SQLException e) {
		}
		return plots;
	}

	public List<Plot> getPlotsList(Plot.StarredFilter starred) {
		RuntimeExceptionDao<Plot, Integer> plotDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getPlotDao();
		List<Plot> plots = new ArrayList<Plot>();
		try {
			// IS_STARRED and NOT_STARRED add a condition on the starred column; any other filter
			// value falls to default and returns every plot of the field.
			switch (starred) {
			case IS_STARRED:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).and()
						.eq("starred", true).query();
				break;
			case NOT_STARRED:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).and()
						.eq("starred", false).query();
				break;
			default:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).query();
			}
		} catch (SQLException e) {
		}

		return plots;
	}

	public String[] getPlotNames(Plot.StarredFilter starred) {
		RuntimeExceptionDao<Plot, Integer> plotDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getPlotDao();
		List<Plot> plots = new ArrayList<Plot>();
		try {
			switch (starred) {
			case IS_STARRED:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).and()
						.eq("starred", true).query();
				break;
			case NOT_STARRED:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).and()
						.eq("starred", false).query();
				break;
			default:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).query();
			}
		} catch (SQLException e) {
		}
		// Names are copied in the same ascending id order as the query, so index i here matches
		// index i of getPlotIds for the same filter.
		int i = 0;
		String[] plotNames = new String[plots.size()];
		for (Plot plot : plots) {
			plotNames[i] = plot.getName();
			i++;
		}
		return plotNames;
	}

	public String[] getPlantNames(Plot.StarredFilter starred) {
		List<String> plantsList = new ArrayList<String>();
		// Walks all plots of the field in id order and keeps every non-empty plant name from their
		// PLANT observations, duplicates included.
		for (Plot plot : this.getPlotsList()) {
			for (Observation obs : plot.getObservations(Observation.PhysicalLocation.PLANT)) {
				if (!obs.getPlant().equals("")) {
					plantsList.add(obs.getPlant());
				}
			}
		}
		return plantsList.toArray(new String[plantsList.size()]);
	}

	public int[] getPlotIds(Plot.StarredFilter starred) {
		RuntimeExceptionDao<Plot, Integer> plotDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getPlotDao();
		List<Plot> plots = new ArrayList<Plot>();
		try {
			switch (starred) {
			case IS_STARRED:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).and()
						.eq("starred", true).query();
				break;
			case NOT_STARRED:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).and()
						.eq("starred", false).query();
				break;
			default:
				plots = plotDao.queryBuilder().orderBy("id", true).where().eq("field_id", this).query();
			}
		} catch (SQLException e) {
			// Unlike the sibling queries, a failure is logged here before the empty array is
			// returned.
			Log.d("FIELD", e.toString());
		}
		int i = 0;
		int[] plotIds = new int[plots.size()];
		for (Plot plot : plots) {
			plotIds[i] = plot.getId();
			i++;
		}
		return plotIds;
	}

	public List<Observation> getObservationsList() {
		RuntimeExceptionDao<Observation, Integer> observationDao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getObservationDao();
		List<Observation> observations = new ArrayList<Observation>();
		try {
			// Sorted by plot_id, so observations of the same plot come out next to each other.
			observations = observationDao.queryBuilder().orderBy("plot_id", true).where().eq("field_id", this).query();
		} catch (SQLException e) {
		}
		return observations;
	}

	public List<Observation> getObservationsListByLocations(List<Observation.PhysicalLocation> locations) {
		RuntimeExceptionDao<Observation, Integer> observationDao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getObservationDao();
		List<Observation> observations = new ArrayList<Observation>();
		try {
			// Keeps observations whose physicalLocation is any of the given locations.
			observations = observationDao.queryBuilder().orderBy("plot_id", true).where().eq("field_id", this).and()
					.in("physicalLocation", locations).query();
		} catch (SQLException e) {
		}
		return observations;
	}

	public List<Observation> getObservationsList(Observation.PhysicalLocation location) {
		RuntimeExceptionDao<Observation, Integer> observationDao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getObservationDao();
		List<Observation> observations = new ArrayList<Observation>();
		try {
			observations = observationDao.queryBuilder().orderBy("plot_id", true).where().eq("field_id", this).and()
					.eq("physicalLocation", location).query();
		} catch (SQLException e) {
		}
		return observations;
	}

	public List<Observation> getObservationsList(List<Plot> plots) {
		RuntimeExceptionDao<Observation, Integer> observationDao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getObservationDao();
		List<Observation> observations = new ArrayList<Observation>();
		try {
			// Filters by the given plots rather than by this field, and only PLOT-level
			// observations are returned.
			observations = observationDao.queryBuilder().orderBy("plot_id", true).where().in("plot_id", plots).and()
					.eq("physicalLocation", Observation.PhysicalLocation.PLOT).query();
		} catch (SQLException e) {
		}
		return observations;
	}
	

	public Plot getPlotById(int id) {
		RuntimeExceptionDao<Plot, Integer> plotDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getPlotDao();
		// Returns null when no plot has this id; this DAO rethrows database errors as runtime
		// exceptions, since nothing here catches them.
		return plotDao.queryForId(id);
	}

	// Returns the plot of this field with the given name.
	public Plot getPlotByName(String plotName) {
		RuntimeExceptionDao<Plot, Integer> plotDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getPlotDao();
		QueryBuilder<Plot, Integer> qb = plotDao.queryBuilder();
		Plot plot = null;
		try {
			// SelectArg binds the name as a parameter, so quotes in plotName cannot change the
			// query.
			qb.where().eq("field_id", this).and().eq("name", new SelectArg(plotName));
			PreparedQuery<Plot> query = qb.prepare();
			// queryForFirst yields the first match or null; plot also stays null if the query
			// throws.
			plot = plotDao.queryForFirst(query);
		} catch (SQLException e) {
		}
		return plot;
	}
	
	/**
	 * Returns this field's OBSERVATION and SELECTION entries, newest date first. n > 0 caps the
	 * count and n <= 0 returns all; a non-null currentPlot keeps only that plot and a non-null
	 * excludedPlot drops one. With n = 5, currentPlot null and excludedPlot P, the result is the
	 * five newest entries from every other plot. On failure the immutable empty list is returned.
	 */
	public List<Observation> getRecentObservations(Plot currentPlot, Plot excludedPlot, int n) {
		RuntimeExceptionDao<Observation, Integer> observationDao = OpenHelperManager.getHelper(
				PhenomApp.getContext(), DatabaseHelper.class).getObservationDao();
		List<Observation.PhysicalLocation> physicalLocations = new ArrayList<Observation.PhysicalLocation>();
		physicalLocations.add(Observation.PhysicalLocation.OBSERVATION);
		physicalLocations.add(Observation.PhysicalLocation.SELECTION);
		List<Observation> observations = Collections.emptyList();
		try {
			QueryBuilder<Observation, Integer> qb;
			qb = observationDao.queryBuilder()
					.orderBy("date", false);
			// The limit can be set before the where clause because the builder assembles the SQL
			// only when the query runs.
			if (n > 0)
				qb = qb.limit((long) n);
			Where<Observation, Integer> where = qb.where().eq("field_id", this)
					.and().in("physicalLocation", physicalLocations);
			if (currentPlot != null)
				where = where.and().eq("plot_id", currentPlot);
			if (excludedPlot != null)
				where = where.and().ne("plot_id", excludedPlot);
			observations = where.query();
		} catch (SQLException e) {
		}
		return  observations;
	}

	public List<Image> getImages() {
		RuntimeExceptionDao<Image, Integer> imageDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getImageDao();
		List<Image> images = new ArrayList<Image>();
		QueryBuilder<Image, Integer> qb = imageDao.queryBuilder();
		try {
			// No ordering, so images come back in whatever order the database returns.
			images = qb.where().eq("field_id", this).query();
		} catch (SQLException e) {
		}
		return images;
	}

	// Returns the plant observation with the given plant name by looping
	// through all plant observations of this field.
	public Observation getPlantByName(String plantName) {
		// Linear scan that returns the first PLANT observation whose name matches exactly, or null
		// if none does.
		for (Observation plant : getObservationsList(Observation.PhysicalLocation.PLANT)) {
			if (plant.getPlant().equals(plantName))
				return plant;
		}
		return null;
	}

	// Returns the number of plots stored in the current Field object.
	public long getPlotCount() {
		RuntimeExceptionDao<Plot, Integer> plotDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getPlotDao();
		QueryBuilder<Plot, Integer> qb = plotDao.queryBuilder();
		long count = 0;
		try {
			qb.where().eq("field_id", this);
			// Turns the query into a COUNT, so only the number is read; 0 is returned if it fails.
			qb.setCountOf(true);
			count = plotDao.countOf(qb.prepare());
		} catch (SQLException e) {
		}
		return count;
	}

	public void setPlotCounts() {
		// Delegates to each plot of the field in id order.
		for (Plot plot : this.getPlotsList()) {
			plot.setCounts();
		}
	}

	/**
	 * Removes everything tied to this field, then the field row itself. Each step catches its own
	 * SQLException, so one failing step does not stop the later ones. Order matters: analysis
	 * files and image files are found by reading plot and image rows, so those files go first, and
	 * the scale and data rows are found through the variates, so they go before the variate rows.
	 */
	public void delete() {
		DatabaseHelper databaseHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);

		RuntimeExceptionDao<Field, Integer> fieldDao = databaseHelper.getFieldDao();
		RuntimeExceptionDao<Image, Integer> imageDao = databaseHelper.getImageDao();
		RuntimeExceptionDao<Variate, Integer> variateDao = databaseHelper.getVariateDao();
		RuntimeExceptionDao<ScaleCon, Integer> scaleconDao = databaseHelper.getScaleConDao();
		RuntimeExceptionDao<ScaleDis, Integer> scaledisDao = databaseHelper.getScaleDisDao();
		RuntimeExceptionDao<BreedingMethod, Integer> methodDao = databaseHelper.getBreedingMethodDao();
		RuntimeExceptionDao<Plot, Integer> plotDao = databaseHelper.getPlotDao();
		RuntimeExceptionDao<Observation, Integer> observationDao = databaseHelper.getObservationDao();
		RuntimeExceptionDao<DataC, Integer> dataCDao = databaseHelper.getDataCDao();
		RuntimeExceptionDao<DataD, Integer> dataDDao = databaseHelper.getDataDDao();
		RuntimeExceptionDao<DataI, Integer> dataIDao = databaseHelper.getDataIDao();
		RuntimeExceptionDao<DataN, Integer> dataNDao = databaseHelper.getDataNDao();
		RuntimeExceptionDao<DataT, Integer> dataTDao = databaseHelper.getDataTDao();

		// Reloads the row from the database, which also fills variatesList when this object was
		// built by a constructor.
		fieldDao.refresh(this);

		// delete breeding methods for this field:
		try {
			DeleteBuilder<BreedingMethod, Integer> methodsDB = methodDao.deleteBuilder();
			methodsDB.where().eq("field_id", this);
			methodDao.delete(methodsDB.prepare());
		} catch (SQLException e) {	}

		
		// delete all analyses stored in files for this field:
		for (Plot plot : this.getPlotsList()) {
			plot.deleteAnalysesFiles();
		}
		
		// delete plots for this field:
		try {
			DeleteBuilder<Plot, Integer> plotDB = plotDao.deleteBuilder();
			plotDB.where().eq("field_id", this);
			plotDao.delete(plotDB.prepare());
		} catch (SQLException e) {	}

		// delete observations for this field:
		try {
			DeleteBuilder<Observation, Integer> obsDB = observationDao.deleteBuilder();
			obsDB.where().eq("field_id", this);
			observationDao.delete(obsDB.prepare());
		} catch (SQLException e) {	}

		// delete scales for this field:
		if (this.variatesList != null) {
			try {
				DeleteBuilder<ScaleCon, Integer> scaleconDB = scaleconDao.deleteBuilder();
				scaleconDB.where().in("variate_id", this.variatesList);
				scaleconDao.delete(scaleconDB.prepare());
				DeleteBuilder<ScaleDis, Integer> scaledisDB = scaledisDao.deleteBuilder();
				scaledisDB.where().in("variate_id", this.variatesList);
				scaledisDao.delete(scaledisDB.prepare());

				// delete data levels for this field:
				DeleteBuilder<DataC, Integer> dataCDB = dataCDao.deleteBuilder();
				dataCDB.where().in("variate_id", this.variatesList);
				dataCDao.delete(dataCDB.prepare());
				DeleteBuilder<DataD, Integer> dataDDB = dataDDao.deleteBuilder();
				dataDDB.where().in("variate_id", this.variatesList);
				dataDDao.delete(dataDDB.prepare());
				DeleteBuilder<DataI, Integer> dataIDB = dataIDao.deleteBuilder();
				dataIDB.where().in("variate_id", this.variatesList);
				dataIDao.delete(dataIDB.prepare());
				DeleteBuilder<DataN, Integer> dataNDB = dataNDao.deleteBuilder();
				dataNDB.where().in("variate_id", this.variatesList);
				dataNDao.delete(dataNDB.prepare());
				DeleteBuilder<DataT, Integer> dataTDB = dataTDao.deleteBuilder();
				dataTDB.where().in("variate_id", this.variatesList);
				dataTDao.delete(dataTDB.prepare());
			} catch (SQLException e) {	}
		}

		// delete variates for this field:
		try {
			DeleteBuilder<Variate, Integer> variateDB = variateDao.deleteBuilder();
			variateDB.where().eq("field_id", this);
			variateDao.delete(variateDB.prepare());
		} catch (SQLException e) {	}

		// delete images in files and references for this field:
		for (Image image : this.getImages()) {
			image.deleteFile();
		}
		try {
			DeleteBuilder<Image, Integer> imageDB = imageDao.deleteBuilder();
			imageDB.where().eq("field_id", this);
			imageDao.delete(imageDB.prepare());
		} catch (SQLException e) { }

		// finally, delete this field
		fieldDao.delete(this);
	}

	public static Field getByName(String name) {
		RuntimeExceptionDao<Field, Integer> fieldDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getFieldDao();
		Field field = null;
		try {
			// SelectArg binds the name as a parameter; the result is the first match or null.
			PreparedQuery<Field> query = fieldDao.queryBuilder().where().eq("name", new SelectArg(name)).prepare();
			field = fieldDao.queryForFirst(query);
		} catch (SQLException e) {
		}
		return field;
	}

	public static boolean doesNameExists(String name) {
		boolean status = false;
		RuntimeExceptionDao<Field, Integer> fieldDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getFieldDao();
		QueryBuilder<Field, Integer> qb = fieldDao.queryBuilder();
		try {
			qb.where().eq("name", new SelectArg(name));
			qb.setCountOf(true);
			// True only when at least one field has this name; a failed query also yields false.
			if ((int) fieldDao.countOf(qb.prepare()) > 0)
				status = true;
		} catch (SQLException e) {
		}
		return status;
	}

	public static Field getByLabel(String label) {
		RuntimeExceptionDao<Field, Integer> fieldDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getFieldDao();
		Field field = null;
		try {
			// Same lookup as getByName but on the unique label column.
			PreparedQuery<Field> query = fieldDao.queryBuilder().where().eq("label", new SelectArg(label)).prepare();
			field = fieldDao.queryForFirst(query);
		} catch (SQLException e) {
		}
		return field;
	}

	public static boolean doesLabelExists(String label) {
		boolean status = false;
		RuntimeExceptionDao<Field, Integer> fieldDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getFieldDao();
		QueryBuilder<Field, Integer> qb = fieldDao.queryBuilder();
		try {
			qb.where().eq("label", new SelectArg(label));
			qb.setCountOf(true);
			if ((int) fieldDao.countOf(qb.prepare()) > 0)
				status = true;
		} catch (SQLException e) {
		}
		return status;
	}

	/**
	 * Returns the position of the entry with the same id. For ids [3, 7, 9] and id 7 it returns 1;
	 * for id 5, an unsaved field or a null list it returns 0, the same as a match on the first
	 * entry.
	 */
	public int findInList(List<Field> list) {
		if (id > 0 && list != null) {
			int i = 0;
			for (Field field : list) {
				if (field.id == id)
					return i;
				else
					i++;
			}
		}
		return 0;
	}

	public static List<Field> getList() {
		List<Field> fields = null;
		RuntimeExceptionDao<Field, Integer> fieldDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getFieldDao();
		try {
			// Ordered by name; stays null if the query throws.
			fields = fieldDao.queryBuilder().orderBy("name", true).query();
		} catch (SQLException e) {
		}
		return fields;
	}

	public static Spinner getSpinner(Context context, int id) {
		Spinner spinner = new Spinner(context);
		spinner.setId(id);
		List<Field> fields = Field.getList();
		// ArrayAdapter shows each field through toString(), so the spinner lists field names.
		ArrayAdapter<Field> fieldsArrayAdapter = new ArrayAdapter<Field>(context,
				android.R.layout.simple_spinner_item, fields);
		fieldsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setPrompt("Select field:");
		spinner.setAdapter(fieldsArrayAdapter);
		spinner.setSelection(0);
		return spinner;
	}

	public static Spinner getSpinner(Context context, int id, Field field) {
		Spinner spinner = Field.getSpinner(context, id);
		List<Field> fields = Field.getList();
		// Uses a second getList with the same name ordering, so the index from findInList matches
		// the adapter position; a null or unmatched field selects the first entry.
		spinner.setSelection(field != null ? field.findInList(fields) : 0);
		return spinner;
	}

	/**
	 * Sets or clears each of this field's observations' grouping value inside one database
	 * transaction.
	 */
	public void setGroupingValue(final Variate factor) {
		final RuntimeExceptionDao<Observation, Integer> obsDao = OpenHelperManager.getHelper(PhenomApp.getContext(),
				DatabaseHelper.class).getObservationDao();
		final List<Observation> observations = this.getObservationsList();
		ConnectionSource connection = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getConnectionSource();
		try {
			// callInTransaction rolls back all updates if any throws; the exception is then caught
			// and dropped.
			TransactionManager.callInTransaction(connection, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					String[][] factorValues = null;
					if (factor != null)
						factorValues = VariateData.getMatrix(observations, Arrays.asList(factor));
					for (int i = 0; i < observations.size(); i++) {
						// A null factor clears the grouping value of every observation instead of
						// setting one.
						observations.get(i).setGroupingValue(factor != null ? factorValues[i][0] : null);
						obsDao.update(observations.get(i));
					}
					return null;
				}
			});
		} catch (SQLException e) {}
	}

	@Override
	public String toString() {
		// Returns the name, the text ArrayAdapter shows for each spinner entry; null for a Field
		// whose name was never set.
		return name;
	}

}
