/*
 * Maps one row of the "observations" table: a dated record tied to a plot, its field and a
 * physical location, with optional breeding, plant and coordinate details. Its measured values do
 * not live in this table; they sit in five value tables (DataC, DataD, DataI, DataN, DataT), each
 * row keyed by observation_id and variate_id. The copy, clear and delete methods run the same
 * filter over all five tables, or over the one matching a variate's data type. Each database
 * method gets its DatabaseHelper from OpenHelperManager. A SQLException skips the rest of its try
 * block and is not rethrown.
 */
package com.galmelia.data;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@DatabaseTable(tableName = "observations")
public class Observation {
	
	/**
	 * Generated by the database on insert and 0 before then; the find methods use id > 0 to tell a
	 * saved row from an unsaved one.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * Filled with a random UUID by the two-argument constructor and with the caller's value by the
	 * three-argument one.
	 */
	@DatabaseField(index = true)
	private String uuid;
	
	/**
	 * Stored as the field_id column, which is the column getFieldImages filters on.
	 */
	@DatabaseField(canBeNull = false, foreign = true, index = true)
	private Field field;
	
	/**
	 * Stored as the plot_id column; delete() and getPlotImages() follow this reference, so it must
	 * be set on saved rows.
	 */
	@DatabaseField(canBeNull = false, foreign = true, index = true)
	private Plot plot;
	
	/**
	 * ORMLite stores enums by constant name by default, so renaming a PhysicalLocation constant
	 * leaves old rows unreadable.
	 */
	@DatabaseField(canBeNull = false, index = true)
	private PhysicalLocation physicalLocation;
	
	/**
	 * Both constructors set this to the creation time; toString prints it as day and short month.
	 */
	@DatabaseField(canBeNull = false)
	private Date date;
	
	@DatabaseField
	private String sourceField;
	
	/**
	 * Nullable, and both constructors set it to null; hasPhnId reports whether one has been
	 * assigned.
	 */
	@DatabaseField
	private Integer phnId;
	
	/**
	 * Optional foreign reference, null unless set after construction.
	 */
	@DatabaseField(foreign=true)
	private BreedingMethod method;
	
	@DatabaseField
	private String plant;
	
	@DatabaseField
	private String suffix;
	
	/**
	 * Latitude and longitude are boxed so null can mean no position was recorded.
	 */
	@DatabaseField
	private Double longitude;
	
	@DatabaseField
	private Double latitude;
	
	@DatabaseField
	private String groupingValue;
	/**
	 * Plain int, so 0 is stored when no plant id has been set.
	 */
	@DatabaseField
	private int plantId;

	public int getPlantId() {
		return plantId;
	}
	public void setPlantId(int plantId) {
		this.plantId = plantId;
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
	public void setField(Field field) {
		this.field = field;
	}
	
	public Plot getPlot() {
		return plot;
	}	
	
	public PhysicalLocation getPhysicalLocation() {
		return physicalLocation;
	}
	public void setPhysicalLocation(PhysicalLocation physicalLocation) {
		this.physicalLocation = physicalLocation;
	}
	
	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	public String getSourceField() {
		return sourceField;
	}
	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}
	
	/**
	 * Only tests for null; any number, including 0, counts as present.
	 */
	public boolean hasPhnId() {
		return phnId != null;
	}
	public Integer getPhnId() {
		return phnId;
	}
	public void setPhnId(Integer phnId) {
		this.phnId = phnId;
	}
	
	public BreedingMethod getMethod() {
		return method;
	}
	public void setMethod(BreedingMethod method) {
		this.method = method;
	}
	
	public String getPlant() {
		return plant;
	}
	public void setPlant(String plant) {
		this.plant = plant;
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public String getSuffix() {
		return suffix;
	}
	
	/**
	 * Besides toString and getPhysicalLoactionCode, the rank map in PhysicalLocationComparator
	 * must list every constant, so a new constant needs an entry there as well.
	 */
	public enum PhysicalLocation {
		UNKNOWN, PLOT,
		SOURCE_1, SOURCE_2, SOURCE_3,
		PREVIOUS_1, PREVIOUS_2, PREVIOUS_3,
		FEMALE_PARENT, MALE_PARENT, CONTROL,
		OBSERVATION, SELECTION,PLANT,PLANT_OBSERVATION,PLANT_SELECTION
	}
	
	/**
	 * Maps the location to a short code. UNKNOWN has no case and returns "". A null location
	 * throws NullPointerException at the switch.
	 */
	public String getPhysicalLoactionCode() {
		String loc = "";
		switch (physicalLocation) {
		case PLOT:
			loc = "Plot";
			break;
		case SOURCE_1:
			loc = "S-1";
			break;
		case SOURCE_2:
			loc = "S-2";
			break;
		case SOURCE_3:
			loc = "S-3";
			break;
		case PREVIOUS_1:
			loc = "P-1";
			break;
		case PREVIOUS_2:
			loc = "P-2";
			break;
		case PREVIOUS_3:
			loc = "P-3";
			break;

		case FEMALE_PARENT:
			loc = "F";
			break;
		case MALE_PARENT:
			loc = "M";
			break;
		case CONTROL:
			loc = "CTL";
			break;
		case OBSERVATION:
			loc = "OBS";
			break;
		case SELECTION:
			loc = "SEL";
			break;
		case PLANT_OBSERVATION:
		// PLANT shares the PL_OBS code with PLANT_OBSERVATION, so the code alone cannot tell these
		// two apart.
		case PLANT:
			loc = "PL_OBS";
			break;
		case PLANT_SELECTION:
			loc = "PL_SEL";
			break;
		}
		return loc;
		
	}
	
	public String getGroupingValue() {
		return groupingValue;
	}
	
	public void setGroupingValue(String groupingValue) {
		this.groupingValue = groupingValue;
	}
	/**
	 * Copies all data values of this observation to the given observation
	 * @param target observation receiving the copied values
	 */
	public void cloneOunit(Observation target) {
		// For each value table, every row of this observation is re-created with the same variate
		// and value but pointing at target. Target should already be saved, because the copies
		// store its id. Rows already on target are kept, so calling this twice gives duplicates.
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		RuntimeExceptionDao<DataC, Integer> dataCDao = dbHelper.getDataCDao();
		RuntimeExceptionDao<DataD, Integer> dataDDao = dbHelper.getDataDDao();
		RuntimeExceptionDao<DataI, Integer> dataIDao = dbHelper.getDataIDao();
		RuntimeExceptionDao<DataN, Integer> dataNDao = dbHelper.getDataNDao();
		RuntimeExceptionDao<DataT, Integer> dataTDao = dbHelper.getDataTDao();
		try {
			// ORMLite matches a foreign column against the id of the object passed, here this
			// observation's id.
			List<DataC> dataCList = dataCDao.queryBuilder().where().eq("observation_id", this).query();
			for (DataC dataC: dataCList) {
				dataCDao.create(new DataC(target, dataC.getVariate(), dataC.getValue()));
			}
			List<DataD> dataDList = dataDDao.queryBuilder().where().eq("observation_id", this).query();
			for (DataD dataD: dataDList) {
				dataDDao.create(new DataD(target, dataD.getVariate(), dataD.getValue()));
			}
			List<DataI> dataIList = dataIDao.queryBuilder().where().eq("observation_id", this).query();
			for (DataI dataI: dataIList) {
				dataIDao.create(new DataI(target, dataI.getVariate(), dataI.getValue()));
			}
			List<DataN> dataNList = dataNDao.queryBuilder().where().eq("observation_id", this).query();
			for (DataN dataN: dataNList) {
				dataNDao.create(new DataN(target, dataN.getVariate(), dataN.getValue()));
			}
			List<DataT> dataTList = dataTDao.queryBuilder().where().eq("observation_id", this).query();
			for (DataT dataT: dataTList) {
				dataTDao.create(new DataT(target, dataT.getVariate(), dataT.getValue()));
			}
		} catch (SQLException e) {
		}
	}
	
	@SuppressWarnings("incomplete-switch")
	public void cloneOunit(Observation target, Variate v) {
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		Variate.DataType dt = v.getDataType();
		switch (dt) {
		case STRING:{
		RuntimeExceptionDao<DataC, Integer> dataCDao = dbHelper.getDataCDao();
			try {
				// Both conditions are needed; without the variate filter, every string value of
				// this observation would be copied.
				List<DataC> dataCList = dataCDao.queryBuilder().where().eq("observation_id", this).and().eq("variate_id", v).query();
				for (DataC dataC: dataCList) {
					dataCDao.create(new DataC(target, dataC.getVariate(), dataC.getValue()));
				}
			} catch (SQLException e) {
			};
		}
			break;
		case DATE:{
		RuntimeExceptionDao<DataD, Integer> dataDDao = dbHelper.getDataDDao();
			try {
				List<DataD> dataDList = dataDDao.queryBuilder().where().eq("observation_id", this).and().eq("variate_id", v).query();
				for (DataD dataD: dataDList) {
					dataDDao.create(new DataD(target, dataD.getVariate(), dataD.getValue()));
				}
			} catch (SQLException e) {
			};
		}
			break;
		case INTEGER:{
		RuntimeExceptionDao<DataI, Integer> dataIDao = dbHelper.getDataIDao();
			try {
				List<DataI> dataIList = dataIDao.queryBuilder().where().eq("observation_id", this).and().eq("variate_id", v).query();
				for (DataI dataI: dataIList) {
					dataIDao.create(new DataI(target, dataI.getVariate(), dataI.getValue()));
				}
			} catch (SQLException e) {
			};
		}
			break;
		case DOUBLE:{
		RuntimeExceptionDao<DataN, Integer> dataNDao = dbHelper.getDataNDao();
			try {
				List<DataN> dataNList = dataNDao.queryBuilder().where().eq("observation_id", this).and().eq("variate_id", v).query();
				for (DataN dataN: dataNList) {
					dataNDao.create(new DataN(target, dataN.getVariate(), dataN.getValue()));
				}
			} catch (SQLException e) {
			};
		}
			break;
		case TEXT:{
		RuntimeExceptionDao<DataT, Integer> dataTDao = dbHelper.getDataTDao();
			try {
				List<DataT> dataTList = dataTDao.queryBuilder().where().eq("observation_id", this).and().eq("variate_id", v).query();
				for (DataT dataT: dataTList) {
					dataTDao.create(new DataT(target, dataT.getVariate(), dataT.getValue()));
				}
			} catch (SQLException e) {
			};
		}
		}
	}
	
	/**
	 * Deletes v's rows from all five tables without checking v's data type, so v's values are
	 * removed whichever table holds them.
	 */
	public void clearVariate(Variate v) {
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		RuntimeExceptionDao<DataC, Integer> dataCDao = dbHelper.getDataCDao();
		RuntimeExceptionDao<DataD, Integer> dataDDao = dbHelper.getDataDDao();
		RuntimeExceptionDao<DataI, Integer> dataIDao = dbHelper.getDataIDao();
		RuntimeExceptionDao<DataN, Integer> dataNDao = dbHelper.getDataNDao();
		RuntimeExceptionDao<DataT, Integer> dataTDao = dbHelper.getDataTDao();
		try {
			DeleteBuilder<DataC, Integer> delB = dataCDao.deleteBuilder();
			delB.where().eq("observation_id", this).and().eq("variate_id", v);
			dataCDao.delete(delB.prepare());
			
			DeleteBuilder<DataD, Integer> delBD = dataDDao.deleteBuilder();
			delBD.where().eq("observation_id", this).and().eq("variate_id", v);
			dataDDao.delete(delBD.prepare());
			
			DeleteBuilder<DataI, Integer> delBI = dataIDao.deleteBuilder();
			delBI.where().eq("observation_id", this).and().eq("variate_id", v);
			dataIDao.delete(delBI.prepare());
			
			DeleteBuilder<DataN, Integer> delBN = dataNDao.deleteBuilder();
			delBN.where().eq("observation_id", this).and().eq("variate_id", v);
			dataNDao.delete(delBN.prepare());
			
			DeleteBuilder<DataT, Integer> delBT = dataTDao.deleteBuilder();
			delBT.where().eq("observation_id", this).and().eq("variate_id", v);
			dataTDao.delete(delBT.prepare());
		
		} catch (SQLException e) {
		}
	}
	
	/**
	 * A null or empty list returns at once and touches nothing.
	 */
	public void clearData(List<Variate> vList ) {
		if (vList != null && vList.size() > 0) {
			DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
			RuntimeExceptionDao<DataC, Integer> dataCDao = dbHelper.getDataCDao();
			RuntimeExceptionDao<DataD, Integer> dataDDao = dbHelper.getDataDDao();
			RuntimeExceptionDao<DataI, Integer> dataIDao = dbHelper.getDataIDao();
			RuntimeExceptionDao<DataN, Integer> dataNDao = dbHelper.getDataNDao();
			RuntimeExceptionDao<DataT, Integer> dataTDao = dbHelper.getDataTDao();
			try {
					DeleteBuilder<DataC, Integer> delB = dataCDao.deleteBuilder();
					// One IN delete per table removes every listed variate in a single statement,
					// instead of one call per variate.
					delB.where().eq("observation_id", this).and().in("variate_id", vList);
					dataCDao.delete(delB.prepare());
					
					DeleteBuilder<DataD, Integer> delBD = dataDDao.deleteBuilder();
					delBD.where().eq("observation_id", this).and().in("variate_id", vList);
					dataDDao.delete(delBD.prepare());
					
					DeleteBuilder<DataI, Integer> delBI = dataIDao.deleteBuilder();
					delBI.where().eq("observation_id", this).and().in("variate_id", vList);
					dataIDao.delete(delBI.prepare());
					
					DeleteBuilder<DataN, Integer> delBN = dataNDao.deleteBuilder();
					delBN.where().eq("observation_id", this).and().in("variate_id", vList);
					dataNDao.delete(delBN.prepare());
					
					DeleteBuilder<DataT, Integer> delBT = dataTDao.deleteBuilder();
					delBT.where().eq("observation_id", this).and().in("variate_id", vList);
					dataTDao.delete(delBT.prepare());
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Returns the index of the first element equal to this id, for example id 7 in {3, 7, 7} gives
	 * 1. A missing id, an unsaved row (id 0) or a null array also give 0, which looks the same as
	 * a match at index 0.
	 */
	public int findInArray(int[] arr) {
		int pos = 0;
		if (this.id > 0 && arr != null) {
			int currPos = 0;
			for(int curr : arr) {
				if (curr == this.id) {
					pos = currPos;
					break;
				}
				currPos++;
			}
		}
		return pos;
	}
	
	/**
	 * Same search matching on each element's id, so a different object with the same id still
	 * counts as a match.
	 */
	public int findInArray(Observation []  arr) {
		int pos = 0;
		if (this.id > 0 && arr != null) {
			int currPos = 0;
			for(Observation obs : arr) {
				if (obs.id == this.id) {
					pos = currPos;
					break;
				}
				currPos++;
			}
		}
		return pos;
	}
	/**
	 * List form of the same search, with the same 0 result for no match.
	 */
	public int findInList(List<Observation> observationList) {
		int pos = 0;
		if (this.id > 0 && observationList != null) {
			int currPos = 0;
			for(Observation obs : observationList) {
				if (obs.id == this.id) {
					pos = currPos;
					break;
				}
				currPos++;
			}
		}
		return pos;
	}

	/**
	 * ORMLite needs a no-argument constructor to build objects from query rows.
	 */
	public Observation() {
	}
	
	/**
	 * Returns the images whose observation_id is this row's id. Returns null, not an empty list,
	 * if the query throws.
	 */
	public List<Image> getImages()
	{
		QueryBuilder<Image, Integer> builder = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getImageDao().queryBuilder();
		List<Image> imgs = null;
		try {
			imgs = builder.where().eq("observation_id", this).query();
		} catch (SQLException e) {
		}
		return imgs;		
	}
	
	/**
	 * Matches on plot_id, so it returns images from every observation of the same plot, not just
	 * this one.
	 */
	public List<Image> getPlotImages()
	{
		QueryBuilder<Image, Integer> builder = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getImageDao().queryBuilder();
		List<Image> imgs = null;
		try {
			imgs = builder.where().eq("plot_id", this.plot).query();
		} catch (SQLException e) {
		}
		return imgs;		
	}

	/**
	 * Matches on field_id, widening the scope to the whole field.
	 */
	public List<Image> getFieldImages()
	{
		QueryBuilder<Image, Integer> builder = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class)
				.getImageDao().queryBuilder();
		List<Image> imgs = null;
		try {
			imgs = builder.where().eq("field_id", this.field).query();
		} catch (SQLException e) {
		}
		return imgs;		
	}

	public void delete() {
		DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		RuntimeExceptionDao<Observation, Integer> oDao = dbHelper.getObservationDao();
		RuntimeExceptionDao<Image, Integer> imgDao = dbHelper.getImageDao();
		
		RuntimeExceptionDao<DataC, Integer> dataCDao = dbHelper.getDataCDao();
		RuntimeExceptionDao<DataD, Integer> dataDDao = dbHelper.getDataDDao();
		RuntimeExceptionDao<DataI, Integer> dataIDao = dbHelper.getDataIDao();
		RuntimeExceptionDao<DataN, Integer> dataNDao = dbHelper.getDataNDao();
		RuntimeExceptionDao<DataT, Integer> dataTDao = dbHelper.getDataTDao();
		
		// Reloads this row first, so the location checks and plot counters use the stored values,
		// not stale fields in memory.
		oDao.refresh(this);
		// Only OBSERVATION, SELECTION, PLANT and plant record rows are deleted; any other location
		// makes this method do nothing.
		if (this.getPhysicalLocation() == PhysicalLocation.OBSERVATION
				|| this.getPhysicalLocation() == PhysicalLocation.SELECTION ||
				this.getPhysicalLocation()==PhysicalLocation.PLANT ||
				this.getPhysicalLocation()==PhysicalLocation.PLANT_OBSERVATION ||
				this.getPhysicalLocation()==PhysicalLocation.PLANT_SELECTION) {
			if (this.getPhysicalLocation() == PhysicalLocation.OBSERVATION||
				this.getPhysicalLocation()==PhysicalLocation.PLANT ||
				this.getPhysicalLocation()==PhysicalLocation.PLANT_OBSERVATION ||
				this.getPhysicalLocation()==PhysicalLocation.PLANT_SELECTION) {
				// PLANT and plant records count toward the plot's observation count, matching how
				// they are counted on creation elsewhere.
				this.getPlot().decObservationsCount();
			}
			// SELECTION rows lower only the selections count, not the observations count.
			if (this.getPhysicalLocation() == PhysicalLocation.SELECTION) {
				this.getPlot().decSelectionsCount();
			}
			// Value rows are removed before the observation row, so no data row is left pointing
			// at a deleted observation id.
			try {
				
				DeleteBuilder<DataC, Integer> delB = dataCDao.deleteBuilder();
				delB.where().eq("observation_id", this);
				dataCDao.delete(delB.prepare());
				
				DeleteBuilder<DataD, Integer> delBD = dataDDao.deleteBuilder();
				delBD.where().eq("observation_id", this);
				dataDDao.delete(delBD.prepare());
				
				DeleteBuilder<DataI, Integer> delBI = dataIDao.deleteBuilder();
				delBI.where().eq("observation_id", this);
				dataIDao.delete(delBI.prepare());
				
				DeleteBuilder<DataN, Integer> delBN = dataNDao.deleteBuilder();
				delBN.where().eq("observation_id", this);
				dataNDao.delete(delBN.prepare());
				
				DeleteBuilder<DataT, Integer> delBT = dataTDao.deleteBuilder();
				delBT.where().eq("observation_id", this);
				dataTDao.delete(delBT.prepare());
			} catch (SQLException e) {
			}

			// Each image's file is removed before the rows are deleted in one batch call.
			List<Image> imgList = getImages();
			for (Image img: imgList) {
				img.deleteFile();
			}
			imgDao.delete(imgList);
			// Reloads the row when the plot reference is missing, so the image count update below
			// has a plot to work on.
			if (this.plot == null) {
				oDao.refresh(this);
			}
			// Runs only after the image rows are deleted.
			this.plot.setImagesCount();
			// The observation row is deleted last, after its values and images.
			oDao.delete(this);
		}
	}
	
	/**
	 * If the plot's field reference is not loaded, the plot is refreshed from the database and
	 * read again. This needs plot to be a saved row.
	 */
	public Observation(Plot plot, PhysicalLocation physicalLocation) {
		this.uuid = UUID.randomUUID().toString();
		this.field = plot.getField();
		if (this.field == null) {
			DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
			dbHelper.getPlotDao().refresh(plot);
			this.field = plot.getField();
		}
		this.plot = plot;
		this.physicalLocation = physicalLocation;
		// Creation time becomes the record date. Every optional detail starts as null and plantId
		// starts as 0.
		this.date = new Date();
		this.sourceField = null;
		this.phnId = null;
		this.method = null;
		this.plant = null;
		this.suffix = null;
		this.longitude = null;
		this.latitude = null;
		this.plantId = 0;
	}

	/**
	 * Same as the constructor above, except the caller's uuid is kept instead of a new random one.
	 */
	public Observation(Plot plot, PhysicalLocation physicalLocation, String uuid) {
		this.uuid= uuid;
		this.field = plot.getField();
		if (this.field == null) {
			DatabaseHelper dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
			dbHelper.getPlotDao().refresh(plot);
			this.field = plot.getField();
		}
		this.plot = plot;
		this.physicalLocation = physicalLocation;
		this.date = new Date();
		this.sourceField = null;
		this.phnId = null;
		this.method = null;
		this.plant = null;
		this.suffix = null;
		this.longitude = null;
		this.latitude = null;
		this.plantId = 0;
	}
	@Override
	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
		String name = "";
		// This local hides the field, so the label uses the padded copy and leaves the stored
		// suffix unchanged.
		String suffix = "";
		if (this.suffix!=null){
			suffix=this.suffix+" ";
		}
		switch (this.physicalLocation) {
		case PLOT:
			name = "Plot";
			break;
		case SOURCE_1:
			name = "Source 1";
			break;
		case SOURCE_2:
			name = "Source 2";
			break;
		case SOURCE_3:
			name = "Source 3";
			break;
		case PREVIOUS_1:
			name = "Previous 1";
			break;
		case PREVIOUS_2:
			name = "Previous 2";
			break;
		case PREVIOUS_3:
			name = "Previous 3";
			break;
			
		case FEMALE_PARENT:
			name = "Female";
			break;
		case MALE_PARENT:
			name = "Male";
			break;
		case OBSERVATION:
			name = "Observation " + suffix + sdf.format(this.getDate());
			break;
		case SELECTION:
			name = "Selection " + suffix + sdf.format(this.getDate());
			break;
		case PLANT:{
			name="Plant "+suffix+sdf.format(this.getDate());
		}
			break;
		case PLANT_OBSERVATION:{
			name="Plant Observation  "+suffix+sdf.format(this.getDate());
		}
		break;
		case PLANT_SELECTION:
			name="Plant Selection  "+suffix+sdf.format(this.getDate());
			break;
		}
		return name;
	}
}
