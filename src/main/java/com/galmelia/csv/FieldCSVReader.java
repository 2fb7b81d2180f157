package com.galmelia.csv;

import android.os.Message;
import android.util.Log;

import au.com.bytecode.opencsv.CSVParser;
import au.com.bytecode.opencsv.CSVReader;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;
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
import com.galmelia.downloads.ProgressHandler;
import com.galmelia.utils.NamedCharacter;
import com.galmelia.utils.PhnPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Reads the sectioned field CSV that FieldCSVWriter writes (Field, Methods, Traits, Observations,
 * Images and Tags) into a new field stored in the database.
 * <p>
 * read() runs on a worker thread. On failure or cancel it deletes whatever it created and returns
 * null, with the reason in getError(). deleteField() is the cancel action and may be called from
 * the UI thread while read() runs.
 */
public class FieldCSVReader {

	private static final String TAG = "FieldCSVReader";

	// System columns in the order FieldCSVWriter writes them at columns 2 to 11.
	private static final String[] SYSTEM_NAMES = {"PhysicalLocation", "Date", "Id", "UUID", "SourceField", "Method", "Plant", "Suffix", "Longitude", "Latitude"};
	private static final int SYS_LOCATION = 0;
	private static final int SYS_DATE = 1;
	private static final int SYS_ID = 2;
	private static final int SYS_UUID = 3;
	private static final int SYS_SOURCE = 4;
	private static final int SYS_METHOD = 5;
	private static final int SYS_PLANT = 6;
	private static final int SYS_SUFFIX = 7;
	private static final int SYS_LONGITUDE = 8;
	private static final int SYS_LATITUDE = 9;

	// Column 0 holds Start/End, column 1 the row labels, data starts at column 2.
	private static final int DATA_OFFSET = 2;

	// Rows written per transaction. Short transactions keep the database available to the UI
	// thread while a big field is loading.
	private static final int CHUNK_SIZE = 100;

	private String error;

	// Guarded by this: the field created by the last read, and whether a read is running.
	private Field field;
	private boolean running;
	private volatile boolean cancelled;

	private ProgressHandler handler;
	private int stepsDone;

	private RuntimeExceptionDao<Field, Integer> fieldDao;
	private RuntimeExceptionDao<BreedingMethod, Integer> methodDao;
	private RuntimeExceptionDao<Variate, Integer> variateDao;
	private RuntimeExceptionDao<ScaleCon, Integer> scaleConDao;
	private RuntimeExceptionDao<ScaleDis, Integer> scaleDisDao;
	private RuntimeExceptionDao<Plot, Integer> plotDao;
	private RuntimeExceptionDao<Observation, Integer> observationDao;
	private RuntimeExceptionDao<DataC, Integer> dataCDao;
	private RuntimeExceptionDao<DataD, Integer> dataDDao;
	private RuntimeExceptionDao<DataI, Integer> dataIDao;
	private RuntimeExceptionDao<DataN, Integer> dataNDao;
	private RuntimeExceptionDao<DataT, Integer> dataTDao;
	private RuntimeExceptionDao<Image, Integer> imageDao;
	private DatabaseHelper dbHelper;

	// State of one read
	private int[] systemColumns;
	private List<TraitColumn> traitColumns;
	private Map<String, BreedingMethod> methodsByName;
	private Map<String, BreedingMethod> methodsByCode;
	private Map<String, Plot> plots;
	private Map<Plot, String> plotNames;
	private List<Observation> observations;
	private Map<Observation, Plot> observationPlots;
	private Map<String, Observation> observationsById;
	private Map<String, Observation> plants;
	private Map<Observation, String> unlinkedPlantObservations;
	private Map<Plot, Observation> plotObservations;
	private Set<Plot> starredPlots;
	private Set<Plot> plotsWithImages;
	private List<File> importedFiles;
	private SimpleDateFormat observationDateFormat;
	private SimpleDateFormat usDateFormat;

	public FieldCSVReader() {

		this.error = "";
		this.field = null;
		this.running = false;
		this.cancelled = false;
	}


	public String getError() {

		return this.error;
	}


	/**
	 * Reads file into a new field and returns it already stored in the database, or returns null
	 * with the reason in getError(). plantsOnly is stored on the field as "1" or "0".
	 */
	public Field read(File file, ProgressHandler handler, boolean plantsOnly) {

		synchronized (this) {
			this.field = null;
			this.running = true;
			this.cancelled = false;
		}
		this.error = "";
		this.handler = handler;

		boolean result = false;
		try {
			result = readField(file, plantsOnly);
		} catch (ReadException e) {
			this.error = e.getMessage();
		} catch (RuntimeException e) {
			// RuntimeExceptionDao reports database failures this way
			this.error = "Database error: " + rootMessage(e);
			Log.e(TAG, "read() - " + this.error, e);
		}

		Field created;
		boolean discard;
		synchronized (this) {
			this.running = false;
			discard = !result || this.cancelled;
			created = this.field;
			if (discard) {
				this.field = null;
			}
		}

		if (discard) {
			if (this.cancelled) {
				this.error = "Reading the field was cancelled";
			}
			Log.v(TAG, "read() - failed: " + this.error);
			discard(created);
			created = null;
		}

		this.handler = null;
		clearState();

		return created;
	}


	/**
	 * Cancel action. While read() runs this only flags the cancel, and read() deletes what it made
	 * and returns null. Otherwise the field of the last successful read is deleted.
	 */
	public void deleteField() {

		Field toDelete;
		synchronized (this) {
			if (this.running) {
				this.cancelled = true;
				Log.v(TAG, "deleteField() - cancel requested");
				return;
			}
			toDelete = this.field;
			this.field = null;
		}

		if (toDelete != null) {
			Log.v(TAG, "deleteField() - deleting field " + toDelete.getName());
			toDelete.delete();
		}
	}


	private boolean readField(File file, boolean plantsOnly) throws ReadException {

		if (file == null || !file.isFile()) {
			throw new ReadException("File not found: " + (file != null ? file.getPath() : ""));
		}

		Log.v(TAG, "read() - " + file.getPath());
		sendMessage(ProgressHandler.NEW_TASK, 1, "Reading file");

		Map<String, List<String[]>> sections = splitSections(readRows(file));

		sendMessage(ProgressHandler.DONE_TASKS, 1, null);
		checkCancelled();

		// Field section
		List<String[]> fieldRows = sections.get("field");
		if (fieldRows == null) {
			throw new ReadException("This is not a field file: it has no Field section");
		}
		Map<String, String[]> fieldValues = rowsByLabel(fieldRows);
		String name = cell(fieldValues.get("name"), DATA_OFFSET);
		String label = cell(fieldValues.get("label"), DATA_OFFSET);
		String fieldId = cell(fieldValues.get("fieldid"), DATA_OFFSET);
		String desc = cell(fieldValues.get("desc"), DATA_OFFSET);

		if (name.trim().length() == 0) {
			throw new ReadException("The Field section has no field name");
		}
		if (label.trim().length() == 0) {
			label = name;
		}
		if (fieldId.trim().length() == 0) {
			fieldId = label;
		}

		openDaos();
		clearState();

		if (Field.doesNameExists(name)) {
			throw new ReadException("A field named '" + name + "' already exists. Delete it before reading this file again.");
		}
		if (Field.doesLabelExists(label)) {
			throw new ReadException("A field with the label '" + label + "' already exists. Delete it before reading this file again.");
		}
		if (fieldIdExists(fieldId)) {
			throw new ReadException("A field with the id '" + fieldId + "' already exists. Delete it before reading this file again.");
		}

		// The remaining sections are checked before anything is stored
		final List<String[]> methodRows = listOf(sections.get("methods"));
		readTraits(listOf(sections.get("traits")));
		final List<String[]> observationRows = dataRows(listOf(sections.get("observations")));
		List<String[]> imageRows = indexedRows(listOf(sections.get("images")));
		List<String[]> tagRows = indexedRows(listOf(sections.get("tags")));

		Set<String> plotNames = new HashSet<String>();
		for (String[] row : observationRows) {
			plotNames.add(cell(row, 1));
		}

		sendMessage(ProgressHandler.NEW_TASK, observationRows.size() + imageRows.size() + plotNames.size(), "Creating field " + label);
		this.stepsDone = 0;

		// Field, methods, traits and scales
		final Field newField = new Field(name, label, plantsOnly);
		newField.setFieldId(fieldId);
		newField.setDesc(desc.length() > 0 ? desc : null);
		runInTransaction(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				fieldDao.create(newField);
				createMethods(newField, methodRows);
				createTraits(newField);
				return null;
			}
		});
		synchronized (this) {
			this.field = newField;
		}
		checkCancelled();

		// Observations with their plots and values, a chunk per transaction
		for (int start = 0; start < observationRows.size(); start += CHUNK_SIZE) {
			final int from = start;
			final int to = Math.min(start + CHUNK_SIZE, observationRows.size());
			runInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (int i = from; i < to; i++) {
						createObservation(newField, observationRows.get(i), i);
					}
					return null;
				}
			});
			progress(to - from);
			checkCancelled();
		}

		// Plant observations listed before their plant
		if (this.unlinkedPlantObservations.size() > 0) {
			runInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					linkPlants();
					return null;
				}
			});
		}

		// Images are copied outside of transactions, file copies can be slow
		File csvDir = file.getAbsoluteFile().getParentFile();
		for (int i = 0; i < imageRows.size(); i++) {
			importImage(imageRows.get(i), i, csvDir);
			progress(1);
			checkCancelled();
		}

		for (int i = 0; i < tagRows.size(); i++) {
			readTag(tagRows.get(i), i);
		}

		// Plot observation, starred flag and counts of every plot
		final List<Plot> plotList = new ArrayList<Plot>(this.plots.values());
		for (int start = 0; start < plotList.size(); start += CHUNK_SIZE) {
			final int from = start;
			final int to = Math.min(start + CHUNK_SIZE, plotList.size());
			runInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (int i = from; i < to; i++) {
						finishPlot(plotList.get(i));
					}
					return null;
				}
			});
			progress(to - from);
			checkCancelled();
		}

		Log.v(TAG, "read() - field " + name + " read with " + plotList.size() + " plots and " + this.observations.size() + " observations");

		return true;
	}


	/**
	 * Uses the separator and quote preferences the way FieldCSVWriter does. When the first row of
	 * the file shows another separator or quote (a file from another device or from the server),
	 * the file wins.
	 */
	private List<String[]> readRows(File file) throws ReadException {

		PhnPreferences phnPrefs = PhnPreferences.getPreferences();
		char separator = ',';
		char quote = '"';

		NamedCharacter namedSeparator = NamedCharacter.getCharacter(phnPrefs.getPreference("CsvSeparator"));
		if (namedSeparator != null) {
			separator = namedSeparator.getValue();
		}
		NamedCharacter namedQuote = NamedCharacter.getCharacter(phnPrefs.getPreference("CsvQuote"));
		if (namedQuote != null) {
			quote = namedQuote.getValue();
		}

		List<String[]> rows = new ArrayList<String[]>();
		try {
			// A field file starts with Start,Field: the first cell shows the quote and the
			// character after it the separator.
			String firstLine = null;
			BufferedReader lineReader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = lineReader.readLine()) != null && firstLine == null) {
					if (line.trim().length() > 0) {
						firstLine = line;
					}
				}
			} finally {
				lineReader.close();
			}

			if (firstLine != null) {
				int pos = -1;
				if (firstLine.startsWith("Start")) {
					pos = 5;
				} else if (firstLine.length() > 7 && firstLine.startsWith("Start", 1) && firstLine.charAt(6) == firstLine.charAt(0) && !Character.isLetterOrDigit(firstLine.charAt(0))) {
					quote = firstLine.charAt(0);
					pos = 7;
				}
				if (pos > 0 && pos < firstLine.length() && !Character.isLetterOrDigit(firstLine.charAt(pos))) {
					separator = firstLine.charAt(pos);
				}
			}

			// The opencsv writer escapes quote characters, and double quotes also without quoting,
			// with a double quote. With double quote as the quote character the parser handles the
			// doubled quotes itself, and backslashes must not be taken as escapes.
			char escape = quote == '"' ? CSVParser.NULL_CHARACTER : '"';

			CSVReader csvReader = new CSVReader(new BufferedReader(new FileReader(file)), separator, quote, escape, 0, false, false);
			try {
				String[] row;
				while ((row = csvReader.readNext()) != null) {
					rows.add(row);
				}
			} finally {
				csvReader.close();
			}
		} catch (IOException e) {
			Log.v(TAG, "readRows() - " + e);
			throw new ReadException("Error reading file: " + e.getMessage());
		}

		return rows;
	}


	/**
	 * Groups the rows between Start and End markers by lower-case section name. Blank rows and rows
	 * outside sections are dropped.
	 */
	private Map<String, List<String[]>> splitSections(List<String[]> rows) throws ReadException {

		Map<String, List<String[]>> sections = new HashMap<String, List<String[]>>();
		String current = null;
		List<String[]> currentRows = null;

		for (String[] row : rows) {
			String marker = cell(row, 0).trim();
			String sectionName = cell(row, 1).trim();

			if (marker.equalsIgnoreCase("Start")) {
				if (current != null) {
					throw new ReadException("The " + current + " section has no End row");
				}
				String key = sectionName.toLowerCase(Locale.US);
				if (sections.containsKey(key)) {
					throw new ReadException("The " + sectionName + " section appears twice");
				}
				current = sectionName;
				currentRows = new ArrayList<String[]>();
				sections.put(key, currentRows);
			} else if (marker.equalsIgnoreCase("End")) {
				if (current == null || !current.equalsIgnoreCase(sectionName)) {
					throw new ReadException("End of the " + sectionName + " section without its Start row");
				}
				current = null;
				currentRows = null;
			} else if (currentRows != null) {
				if (!isBlank(row)) {
					currentRows.add(row);
				}
			} else if (!isBlank(row)) {
				Log.v(TAG, "splitSections() - row outside of sections ignored");
			}
		}

		if (current != null) {
			throw new ReadException("The file ends inside the " + current + " section, it may be incomplete");
		}

		return sections;
	}


	/**
	 * Reads the trait columns: SYSTEM columns give the positions of the observation columns, the
	 * others become variates. Without a Traits section the writer's fixed positions are used.
	 */
	private void readTraits(List<String[]> traitRows) throws ReadException {

		Map<String, String[]> rowsByLabel = rowsByLabel(traitRows);
		int columnCount = 0;
		for (String[] row : traitRows) {
			columnCount = Math.max(columnCount, row.length);
		}

		String[] names = rowsByLabel.get("name");
		String[] abbrs = rowsByLabel.get("abbr");
		String[] types = rowsByLabel.get("type");
		String[] dataTypes = rowsByLabel.get("dtype");
		String[] multiples = rowsByLabel.get("multiple");
		String[] scaleDis = rowsByLabel.get("scaledis");
		String[] scaleCon = rowsByLabel.get("scalecon");

		boolean hasSystemColumns = false;
		for (int i = 0; i < SYSTEM_NAMES.length; i++) {
			this.systemColumns[i] = -1;
		}

		for (int col = DATA_OFFSET; col < columnCount; col++) {
			String name = cell(names, col);
			String type = cell(types, col).trim();

			if (type.equalsIgnoreCase(Variate.Type.SYSTEM.toString())) {
				hasSystemColumns = true;
				for (int i = 0; i < SYSTEM_NAMES.length; i++) {
					if (SYSTEM_NAMES[i].equalsIgnoreCase(name.trim()) && this.systemColumns[i] < 0) {
						this.systemColumns[i] = col;
					}
				}
			} else if (name.length() > 0 || type.length() > 0) {
				TraitColumn trait = new TraitColumn();
				trait.column = col;
				trait.name = name;
				trait.abbr = cell(abbrs, col);
				trait.type = parseType(type);
				trait.dataType = parseDataType(cell(dataTypes, col).trim());
				String multiple = cell(multiples, col).trim();
				trait.multiple = multiple.equals("1") || multiple.equalsIgnoreCase("true");
				trait.scaleDis = cell(scaleDis, col);
				trait.scaleCon = cell(scaleCon, col).trim();
				this.traitColumns.add(trait);
			}
		}

		if (!hasSystemColumns) {
			for (int i = 0; i < SYSTEM_NAMES.length; i++) {
				this.systemColumns[i] = DATA_OFFSET + i;
			}
		} else if (this.systemColumns[SYS_LOCATION] < 0) {
			throw new ReadException("The Traits section has no PhysicalLocation column");
		}
	}


	private void createMethods(Field newField, List<String[]> methodRows) throws ReadException {

		Map<String, String[]> rowsByLabel = rowsByLabel(methodRows);
		int columnCount = 0;
		for (String[] row : methodRows) {
			columnCount = Math.max(columnCount, row.length);
		}

		String[] names = rowsByLabel.get("name");
		String[] codes = rowsByLabel.get("code");
		String[] types = rowsByLabel.get("type");

		for (int col = DATA_OFFSET; col < columnCount; col++) {
			String name = cell(names, col);
			String code = cell(codes, col);
			String type = cell(types, col).trim();
			if (name.length() == 0 && code.length() == 0 && type.length() == 0) {
				continue;
			}
			if (this.methodsByCode.containsKey(code)) {
				throw new ReadException("Methods section: the method code '" + code + "' is used twice");
			}

			BreedingMethod.Type methodType = BreedingMethod.Type.UNKNOWN;
			try {
				methodType = BreedingMethod.Type.valueOf(type.toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				// Unknown types are read as UNKNOWN, as the table does
			}

			BreedingMethod method = new BreedingMethod(methodType, code, name, newField);
			this.methodDao.create(method);
			this.methodsByCode.put(code, method);
			if (!this.methodsByName.containsKey(name)) {
				this.methodsByName.put(name, method);
			}
		}
	}


	private void createTraits(Field newField) throws ReadException {

		for (TraitColumn trait : this.traitColumns) {
			Variate variate = new Variate(trait.name, newField, trait.type, trait.dataType, trait.multiple);
			// An empty abbreviation would hide the name, getShortId prefers any non-null abbr
			variate.setAbbr(trait.abbr.length() > 0 ? trait.abbr : null);
			this.variateDao.create(variate);
			trait.variate = variate;

			if (trait.scaleDis.length() > 0) {
				Set<String> values = new HashSet<String>();
				// Entries are written as value=desc joined by semicolons
				for (String entry : trait.scaleDis.split(";")) {
					if (entry.length() == 0) {
						continue;
					}
					int eq = entry.indexOf('=');
					String value = eq >= 0 ? entry.substring(0, eq) : entry;
					String desc = eq >= 0 ? entry.substring(eq + 1) : null;
					// FieldCSVWriter writes a missing description as the text "null"
					if (desc != null && desc.equals("null")) {
						desc = null;
					}
					// A value may appear only once for a variate
					if (values.add(value)) {
						this.scaleDisDao.create(new ScaleDis(variate, value, desc));
					}
				}
			} else if (trait.scaleCon.length() > 0) {
				String[] limits = trait.scaleCon.split(";", -1);
				if (limits.length != 2) {
					throw new ReadException("Traits section: the scale '" + trait.scaleCon + "' of trait '" + trait.name + "' is not written as start;end");
				}
				Double start = parseScaleLimit(limits[0].trim(), trait);
				Double end = parseScaleLimit(limits[1].trim(), trait);
				if (start != null || end != null) {
					this.scaleConDao.create(new ScaleCon(variate, start, end));
				}
			}
		}
	}


	/**
	 * Scale limits are written with the device locale, so they are parsed that way first.
	 */
	private Double parseScaleLimit(String text, TraitColumn trait) throws ReadException {

		if (text.length() == 0) {
			return null;
		}
		Double value = DataN.stringToValue(text);
		if (value == null) {
			try {
				value = Double.valueOf(text);
			} catch (NumberFormatException e) {
				throw new ReadException("Traits section: the scale limit '" + text + "' of trait '" + trait.name + "' is not a number");
			}
		}
		return value;
	}


	private void createObservation(Field newField, String[] row, int rowIndex) throws ReadException {

		String plotName = cell(row, 1);

		Plot plot = this.plots.get(plotName);
		if (plot == null) {
			plot = new Plot(newField, plotName);
			this.plotDao.create(plot);
			this.plots.put(plotName, plot);
			this.plotNames.put(plot, plotName);
		}

		String locationText = systemCell(row, SYS_LOCATION).trim();
		Observation.PhysicalLocation location;
		try {
			location = Observation.PhysicalLocation.valueOf(locationText.toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			throw new ReadException(rowError(rowIndex, plotName, "unknown physical location '" + locationText + "'"));
		}
		boolean plantRecord = location == Observation.PhysicalLocation.PLANT_OBSERVATION || location == Observation.PhysicalLocation.PLANT_SELECTION;

		String uuid = systemCell(row, SYS_UUID).trim();
		Observation observation = uuid.length() > 0 ? new Observation(plot, location, uuid) : new Observation(plot, location);

		String dateText = systemCell(row, SYS_DATE).trim();
		if (dateText.length() > 0) {
			Date date = parseDate(dateText);
			if (date == null) {
				throw new ReadException(rowError(rowIndex, plotName, "the date '" + dateText + "' is not written as yyyyMMddHHmm.ss"));
			}
			observation.setDate(date);
		}

		String id = systemCell(row, SYS_ID);
		// The Id column holds the plant of plant observations and plant selections, and the
		// record id of everything else. For the rows the server defines (plot, sources, parents,
		// ...) that id is the server's, which ImagesDownloader matches against phnId. Recorded
		// observations, selections and plants keep no phnId: they travel by uuid and a phnId
		// would lock them against deleting.
		if (!plantRecord && location != Observation.PhysicalLocation.OBSERVATION && location != Observation.PhysicalLocation.SELECTION && location != Observation.PhysicalLocation.PLANT) {
			try {
				observation.setPhnId(Integer.valueOf(id.trim()));
			} catch (NumberFormatException e) {
				// no server id
			}
		}

		String sourceField = systemCell(row, SYS_SOURCE);
		observation.setSourceField(sourceField.length() > 0 ? sourceField : null);

		String methodName = systemCell(row, SYS_METHOD);
		if (methodName.length() > 0) {
			BreedingMethod method = this.methodsByName.get(methodName);
			if (method == null) {
				method = this.methodsByCode.get(methodName);
			}
			if (method == null) {
				throw new ReadException(rowError(rowIndex, plotName, "the method '" + methodName + "' is not in the Methods section"));
			}
			observation.setMethod(method);
		}

		String plant = systemCell(row, SYS_PLANT);
		if (plantRecord && id.length() > 0) {
			// The Id column keeps the plant untrimmed
			plant = id;
		}
		if (plant.length() > 0) {
			observation.setPlant(plant);
		} else if (location == Observation.PhysicalLocation.PLANT) {
			// Plant names are compared with equals() on plant rows, so they must not be null
			observation.setPlant("");
		}

		String suffix = systemCell(row, SYS_SUFFIX);
		observation.setSuffix(suffix.length() > 0 ? suffix : null);

		observation.setLongitude(parseCoordinate(systemCell(row, SYS_LONGITUDE).trim(), rowIndex, plotName));
		observation.setLatitude(parseCoordinate(systemCell(row, SYS_LATITUDE).trim(), rowIndex, plotName));

		// Plant observations and plant selections point to their plant by its observation id
		String plantKey = plotName + "\n" + plant.trim();
		if (plantRecord) {
			Observation plantObservation = this.plants.get(plantKey);
			if (plantObservation != null) {
				observation.setPlantId(plantObservation.getId());
			}
		}

		this.observationDao.create(observation);

		if (plantRecord && observation.getPlantId() == 0) {
			this.unlinkedPlantObservations.put(observation, plantKey);
		}
		if (location == Observation.PhysicalLocation.PLANT && !this.plants.containsKey(plantKey)) {
			this.plants.put(plantKey, observation);
		}
		if (location == Observation.PhysicalLocation.PLOT && !this.plotObservations.containsKey(plot)) {
			this.plotObservations.put(plot, observation);
		}
		if (!plantRecord && id.trim().length() > 0 && !this.observationsById.containsKey(id.trim())) {
			this.observationsById.put(id.trim(), observation);
		}
		this.observations.add(observation);
		this.observationPlots.put(observation, plot);

		// Several values of one cell are joined by semicolons. A semicolon can be part of a text
		// value, so text is only split for multiple traits.
		for (TraitColumn trait : this.traitColumns) {
			String text = cell(row, trait.column).trim();
			if (text.length() == 0) {
				continue;
			}
			Variate.DataType dataType = trait.variate.getDataType();
			if (trait.multiple || (dataType != Variate.DataType.STRING && dataType != Variate.DataType.TEXT)) {
				for (String part : text.split(";")) {
					if (part.trim().length() > 0) {
						createValue(observation, trait, part.trim(), rowIndex, plotName);
					}
				}
			} else {
				createValue(observation, trait, text, rowIndex, plotName);
			}
		}
	}


	/**
	 * Stores one value with the parser of its data type. The values come from stored records, so
	 * they are not checked against the trait scales again (VariateData.createData would, with
	 * three queries per value).
	 */
	private void createValue(Observation observation, TraitColumn trait, String text, int rowIndex, String plotName) throws ReadException {

		Variate variate = trait.variate;
		switch (variate.getDataType()) {
		case INTEGER: {
			Integer value = DataI.stringToValue(text);
			if (value == null) {
				throw new ReadException(valueError(rowIndex, plotName, trait, text));
			}
			this.dataIDao.create(new DataI(observation, variate, value));
			break;
		}
		case DOUBLE: {
			Double value = parseDouble(text);
			if (value == null) {
				throw new ReadException(valueError(rowIndex, plotName, trait, text));
			}
			this.dataNDao.create(new DataN(observation, variate, value));
			break;
		}
		case DATE: {
			Date value = DataD.stringToValue(text);
			if (value == null) {
				throw new ReadException(valueError(rowIndex, plotName, trait, text));
			}
			this.dataDDao.create(new DataD(observation, variate, value));
			break;
		}
		case STRING:
			this.dataCDao.create(new DataC(observation, variate, DataC.stringToValue(text)));
			break;
		case TEXT:
			this.dataTDao.create(new DataT(observation, variate, DataT.stringToValue(text)));
			break;
		default:
			throw new ReadException(rowError(rowIndex, plotName, "trait '" + trait.name + "' has an unknown data type, its value '" + text + "' cannot be stored"));
		}
	}


	private void linkPlants() {

		for (Map.Entry<Observation, String> entry : this.unlinkedPlantObservations.entrySet()) {
			Observation observation = entry.getKey();
			Observation plantObservation = this.plants.get(entry.getValue());
			if (plantObservation != null) {
				observation.setPlantId(plantObservation.getId());
				this.observationDao.update(observation);
			} else {
				// Left at 0, as for a plant observation without a plant
				Log.v(TAG, "linkPlants() - no plant for " + entry.getValue().replace('\n', '/'));
			}
		}
	}


	/**
	 * Images row: [_, plot, 1-based observation row, file name next to the csv, id, uuid].
	 */
	private void importImage(String[] row, int rowIndex, File csvDir) throws ReadException {

		int rowNumber = rowIndex + 1;
		Observation observation = findObservation(row);
		if (observation == null) {
			throw new ReadException("Images row " + rowNumber + ": there is no observation " + cell(row, 2) + " of plot '" + cell(row, 1) + "'");
		}

		// Only a plain file name next to the csv is accepted
		String fileName = new File(cell(row, 3).trim()).getName();
		File source = new File(csvDir, fileName);
		if (fileName.length() == 0 || fileName.equals("..") || !source.isFile()) {
			Log.v(TAG, "importImage() - image file '" + cell(row, 3) + "' not found, skipped");
			return;
		}

		String uuid = cell(row, 5).trim();
		Image image = uuid.length() > 0 ? new Image(observation, uuid) : new Image(observation);
		boolean copied = image.importFile(source);
		if (image.getFile() != null) {
			this.importedFiles.add(image.getFile());
		}
		if (!copied) {
			throw new ReadException("Images row " + rowNumber + ": the image '" + fileName + "' could not be copied into the app's storage");
		}
		this.imageDao.create(image);
		this.plotsWithImages.add(this.observationPlots.get(observation));
	}


	/**
	 * Tags row: [_, plot, 1-based observation row, tag type, id]. Only "Starred" is known.
	 */
	private void readTag(String[] row, int rowIndex) throws ReadException {

		if (!cell(row, 3).trim().equalsIgnoreCase("Starred")) {
			Log.v(TAG, "readTag() - unknown tag '" + cell(row, 3) + "' ignored");
			return;
		}
		Plot plot = null;
		Observation observation = findObservation(row);
		if (observation != null) {
			plot = this.observationPlots.get(observation);
		} else {
			plot = this.plots.get(cell(row, 1));
		}
		if (plot == null) {
			throw new ReadException("Tags row " + (rowIndex + 1) + ": there is no plot '" + cell(row, 1) + "'");
		}
		this.starredPlots.add(plot);
	}


	/**
	 * Finds the observation of an Images or Tags row by its 1-based row number, checked against the
	 * plot name, or else by the id it had when written.
	 */
	private Observation findObservation(String[] row) {

		try {
			int index = Integer.parseInt(cell(row, 2).trim()) - 1;
			if (index >= 0 && index < this.observations.size()) {
				Observation observation = this.observations.get(index);
				if (plotNameOf(observation).equals(cell(row, 1))) {
					return observation;
				}
			}
		} catch (NumberFormatException e) {
			// fall back to the id
		}
		Observation observation = this.observationsById.get(cell(row, 4).trim());
		if (observation != null && plotNameOf(observation).equals(cell(row, 1))) {
			return observation;
		}
		return null;
	}


	/**
	 * The name the plot of an observation has in the file.
	 */
	private String plotNameOf(Observation observation) {

		String plotName = this.plotNames.get(this.observationPlots.get(observation));
		return plotName != null ? plotName : "";
	}


	private void finishPlot(Plot plot) {

		Observation plotObservation = this.plotObservations.get(plot);
		if (plotObservation != null) {
			plot.setPlotObservation(plotObservation);
		}
		plot.setStarred(this.starredPlots.contains(plot));
		// Recounts observations and selections and stores the plot with the fields set above
		plot.setCounts();
		if (this.plotsWithImages.contains(plot)) {
			plot.setImagesCount();
		}
	}


	/**
	 * Deletes a field left by a failed or cancelled read, and image files copied for it.
	 */
	private void discard(Field created) {

		if (created != null) {
			try {
				created.delete();
			} catch (RuntimeException e) {
				Log.e(TAG, "discard() - could not delete field: " + rootMessage(e));
			}
		}
		if (this.importedFiles != null) {
			for (File file : this.importedFiles) {
				if (file.exists() && !file.delete()) {
					Log.v(TAG, "discard() - could not delete " + file.getPath());
				}
			}
		}
	}


	private void runInTransaction(Callable<Void> work) throws ReadException {

		try {
			TransactionManager.callInTransaction(this.dbHelper.getConnectionSource(), work);
		} catch (SQLException e) {
			// The transaction wraps exceptions of the callable
			Throwable cause = e.getCause();
			if (cause instanceof ReadException) {
				throw (ReadException) cause;
			}
			Log.e(TAG, "runInTransaction() - " + rootMessage(e), e);
			throw new ReadException("Database error: " + rootMessage(e));
		}
	}


	private void openDaos() {

		this.dbHelper = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		this.fieldDao = this.dbHelper.getFieldDao();
		this.methodDao = this.dbHelper.getBreedingMethodDao();
		this.variateDao = this.dbHelper.getVariateDao();
		this.scaleConDao = this.dbHelper.getScaleConDao();
		this.scaleDisDao = this.dbHelper.getScaleDisDao();
		this.plotDao = this.dbHelper.getPlotDao();
		this.observationDao = this.dbHelper.getObservationDao();
		this.dataCDao = this.dbHelper.getDataCDao();
		this.dataDDao = this.dbHelper.getDataDDao();
		this.dataIDao = this.dbHelper.getDataIDao();
		this.dataNDao = this.dbHelper.getDataNDao();
		this.dataTDao = this.dbHelper.getDataTDao();
		this.imageDao = this.dbHelper.getImageDao();
	}


	private void clearState() {

		this.systemColumns = new int[SYSTEM_NAMES.length];
		this.traitColumns = new ArrayList<TraitColumn>();
		this.methodsByName = new HashMap<String, BreedingMethod>();
		this.methodsByCode = new HashMap<String, BreedingMethod>();
		this.plots = new LinkedHashMap<String, Plot>();
		this.plotNames = new HashMap<Plot, String>();
		this.observations = new ArrayList<Observation>();
		this.observationPlots = new HashMap<Observation, Plot>();
		this.observationsById = new HashMap<String, Observation>();
		this.plants = new HashMap<String, Observation>();
		this.unlinkedPlantObservations = new LinkedHashMap<Observation, String>();
		this.plotObservations = new HashMap<Plot, Observation>();
		this.starredPlots = new HashSet<Plot>();
		this.plotsWithImages = new HashSet<Plot>();
		this.importedFiles = new ArrayList<File>();
		// The same pattern and default locale as FieldCSVWriter
		this.observationDateFormat = new SimpleDateFormat("yyyyMMddHHmm.ss");
		this.usDateFormat = new SimpleDateFormat("yyyyMMddHHmm.ss", Locale.US);
	}


	private boolean fieldIdExists(String fieldId) {

		QueryBuilder<Field, Integer> qb = this.fieldDao.queryBuilder();
		try {
			qb.where().eq("fieldId", new SelectArg(fieldId));
			qb.setCountOf(true);
			return this.fieldDao.countOf(qb.prepare()) > 0;
		} catch (SQLException e) {
			return false;
		}
	}


	private void checkCancelled() throws ReadException {

		if (this.cancelled) {
			throw new ReadException("Reading the field was cancelled");
		}
	}


	private void progress(int steps) {

		this.stepsDone += steps;
		sendMessage(ProgressHandler.DONE_TASKS, this.stepsDone, null);
	}


	private void sendMessage(int what, int arg1, String text) {

		if (this.handler != null) {
			Message message = this.handler.obtainMessage(what, arg1, 0, text);
			this.handler.sendMessage(message);
		}
	}


	private Date parseDate(String text) {

		try {
			return this.observationDateFormat.parse(text);
		} catch (ParseException e) {
			// try the digits of the US locale
		}
		try {
			return this.usDateFormat.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * DataN writes decimals with String.valueOf, so that form is tried before the device locale.
	 */
	private static Double parseDouble(String text) {

		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return DataN.stringToValue(text);
		}
	}


	private Double parseCoordinate(String text, int rowIndex, String plotName) throws ReadException {

		if (text.length() == 0) {
			return null;
		}
		Double value = parseDouble(text);
		if (value == null) {
			throw new ReadException(rowError(rowIndex, plotName, "the coordinate '" + text + "' is not a number"));
		}
		return value;
	}


	private static Variate.Type parseType(String text) {

		try {
			return Variate.Type.valueOf(text.toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return Variate.Type.UNKNOWN;
		}
	}


	private static Variate.DataType parseDataType(String text) {

		try {
			return Variate.DataType.valueOf(text.toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return Variate.DataType.UNKNOWN;
		}
	}


	/**
	 * Drops the header row of the Observations section, written as ",Plot,PhysicalLocation,...".
	 */
	private List<String[]> dataRows(List<String[]> rows) {

		if (rows.size() > 0) {
			String[] first = rows.get(0);
			if (cell(first, 1).trim().equalsIgnoreCase("Plot") && systemCell(first, SYS_LOCATION).trim().equalsIgnoreCase(SYSTEM_NAMES[SYS_LOCATION])) {
				return rows.subList(1, rows.size());
			}
		}
		return rows;
	}


	/**
	 * Drops the header row of the Images and Tags sections, whose index column is not a number.
	 */
	private static List<String[]> indexedRows(List<String[]> rows) {

		if (rows.size() > 0) {
			try {
				Integer.parseInt(cell(rows.get(0), 2).trim());
			} catch (NumberFormatException e) {
				return rows.subList(1, rows.size());
			}
		}
		return rows;
	}


	private String systemCell(String[] row, int systemIndex) {

		int col = this.systemColumns[systemIndex];
		return col >= 0 ? cell(row, col) : "";
	}


	private static String cell(String[] row, int col) {

		if (row == null || col >= row.length || row[col] == null) {
			return "";
		}
		return row[col];
	}


	private static boolean isBlank(String[] row) {

		for (String value : row) {
			if (value != null && value.trim().length() > 0) {
				return false;
			}
		}
		return true;
	}


	/**
	 * The rows of a section by their lower-case label (column 1); the first row of a label wins.
	 */
	private static Map<String, String[]> rowsByLabel(List<String[]> rows) {

		Map<String, String[]> byLabel = new HashMap<String, String[]>();
		for (String[] row : rows) {
			String key = cell(row, 1).trim().toLowerCase(Locale.US);
			if (!byLabel.containsKey(key)) {
				byLabel.put(key, row);
			}
		}
		return byLabel;
	}


	private static List<String[]> listOf(List<String[]> rows) {

		return rows != null ? rows : new ArrayList<String[]>();
	}


	private static String rowError(int rowIndex, String plotName, String message) {

		return "Observations row " + (rowIndex + 1) + " (plot '" + plotName + "'): " + message;
	}


	private static String valueError(int rowIndex, String plotName, TraitColumn trait, String text) {

		return rowError(rowIndex, plotName, "'" + text + "' is not a valid " + trait.dataType.toString().toLowerCase(Locale.US) + " value for trait '" + trait.name + "'");
	}


	private static String rootMessage(Throwable e) {

		Throwable cause = e;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}


	/**
	 * One variate column of the Traits section.
	 */
	private static class TraitColumn {
		int column;
		String name;
		String abbr;
		Variate.Type type;
		Variate.DataType dataType;
		boolean multiple;
		String scaleDis;
		String scaleCon;
		Variate variate;
	}


	/**
	 * A reason to stop reading, shown to the user through getError().
	 */
	private static class ReadException extends Exception {

		ReadException(String message) {
			super(message);
		}
	}
}
