/*
 * Static helpers that read, write and delete a variate's values for an observation, storing each
 * value in one of five typed tables (DataI, DataN, DataC, DataT, DataD) chosen by the variate's
 * DataType. Every table is filtered on the observation_id and variate_id columns. getData,
 * createData and deleteData each switch on the type to pick the right DAO. getValues, getValue and
 * updateValue are built on those three. getMatrix instead reads all five tables at once for a
 * whole set of observations and variates.
 */
package com.galmelia.data;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.galmelia.DatabaseHelper;
import com.galmelia.PhenomApp;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class VariateData {

	/**
	 * Each subclass renders its stored value as text. getValues and getValue pass this text on as
	 * is, and getMatrix trims it before joining.
	 */
	public abstract String valueToString();

	/**
	 * Returns every row stored for the pair from the table of the variate's current type. The list
	 * is empty when nothing matches, and null when the type has no case or the query throws
	 * SQLException.
	 */
	public static List<VariateData> getData(Observation observation, Variate variate) {
		DatabaseHelper dbh = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		List<VariateData> result = null;
		try {
			Variate.DataType dataType = variate.getDataType();
			switch (dataType) {
			case INTEGER:
				RuntimeExceptionDao<DataI, Integer> daoI = dbh.getDataIDao();
				List<DataI> iResult = daoI.queryBuilder()
						.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate)
						.query();
				// The rows are copied into a new list because a List<DataI> cannot be assigned to
				// List<VariateData>. The same copy is made in every case below.
				result = new ArrayList<>(iResult);
				break;
			case DOUBLE:
				RuntimeExceptionDao<DataN, Integer> daoN = dbh.getDataNDao();
				List<DataN> nResult = daoN.queryBuilder()
						.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate)
						.query();
				result = new ArrayList<>(nResult);
				break;
			case STRING:
				RuntimeExceptionDao<DataC, Integer> daoC = dbh.getDataCDao();
				List<DataC> cResult = daoC.queryBuilder()
						.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate)
						.query();
				result = new ArrayList<>(cResult);
				break;
			case TEXT:
				RuntimeExceptionDao<DataT, Integer> daoT = dbh.getDataTDao();
				List<DataT> tResult = daoT.queryBuilder()
						.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate)
						.query();
				result = new ArrayList<>(tResult);
				break;
			case DATE:
				RuntimeExceptionDao<DataD, Integer> daoD = dbh.getDataDDao();
				List<DataD> dResult = daoD.queryBuilder()
						.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate)
						.query();
				result = new ArrayList<>(dResult);
				break;
			default:
				return null;
			}
		} catch (SQLException e) {
			return null;
		}

		return result;

	}

	/**
	 * Inserts one new row and returns it; existing rows for the pair are left alone, so repeated
	 * calls add several values to one cell. Null is returned without writing when isLegalValue
	 * rejects the text, when the typed stringToValue returns null, or when the type has no case.
	 */
	public static VariateData createData(Observation observation, Variate variate, String value) {

		if (variate.isLegalValue(value)) {
			DatabaseHelper dbh = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
			Variate.DataType dataType = variate.getDataType();
			VariateData vdObj;
			switch (dataType) {
			case INTEGER: {
				Integer i = DataI.stringToValue(value);
				if (i != null) {
					RuntimeExceptionDao<DataI, Integer> daoI = dbh.getDataIDao();
					vdObj = new DataI(observation, variate, i);
					// The cast is needed because vdObj is declared as VariateData. create performs
					// the insert.
					daoI.create((DataI) vdObj);
				} else {
					return null;
				}
				break;
			}
			case DOUBLE: {
				Double n = DataN.stringToValue(value);
				if (n != null) {
					RuntimeExceptionDao<DataN, Integer> daoN = dbh.getDataNDao();
					vdObj =  new DataN(observation, variate, n);
					daoN.create((DataN) vdObj);
				} else {
					return null;
				}
				break;
			}
			case STRING: {
				String s = DataC.stringToValue(value);
				if (s != null) {
					RuntimeExceptionDao<DataC, Integer> daoC = dbh.getDataCDao();
					vdObj = new DataC(observation, variate, s);
					daoC.create((DataC) vdObj);
				} else {
					return null;
				}
				break;
			}
			case TEXT: {
				String t = DataT.stringToValue(value);
				if (t != null) {
					RuntimeExceptionDao<DataT, Integer> daoT = dbh.getDataTDao();
					vdObj = new DataT(observation, variate, t);
					daoT.create((DataT) vdObj);
				} else {
					return null;
				}
				break;
			}
			case DATE: {
				Date date = DataD.stringToValue(value);
				if (date != null) {
					RuntimeExceptionDao<DataD, Integer> daoD = dbh.getDataDDao();
					vdObj = new DataD(observation, variate, date);
					daoD.create((DataD) vdObj);
				} else {
					return null;
				}
				break;
			}
			default:
				return null;
			}
			return vdObj;
		} else {
			return null;
		}
	}

	/**
	 * Removes every row for the pair, but only from the table of the variate's current type. An
	 * SQLException is swallowed, so callers cannot tell whether anything was deleted.
	 */
	public static void deleteData(Observation observation, Variate variate) {
		DatabaseHelper dbh = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		Variate.DataType dataType = variate.getDataType();
		try {
			switch (dataType) {
			case INTEGER:
				RuntimeExceptionDao<DataI, Integer> daoI = dbh.getDataIDao();
				DeleteBuilder<DataI, Integer> diqb = daoI.deleteBuilder();
				diqb.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate);
				// prepare turns the builder into a delete statement, and delete runs it against
				// the same table.
				daoI.delete(diqb.prepare());
				break;
			case DOUBLE:
				RuntimeExceptionDao<DataN, Integer> daoN = dbh.getDataNDao();
				DeleteBuilder<DataN, Integer> dnqb = daoN.deleteBuilder();
				dnqb.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate);
				daoN.delete(dnqb.prepare());
				break;
			case STRING:
				RuntimeExceptionDao<DataC, Integer> daoC = dbh.getDataCDao();
				DeleteBuilder<DataC, Integer> dcqb = daoC.deleteBuilder();
				dcqb.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate);
				daoC.delete(dcqb.prepare());
				break;
			case TEXT:
				RuntimeExceptionDao<DataT, Integer> daoT = dbh.getDataTDao();
				DeleteBuilder<DataT, Integer> dtqb = daoT.deleteBuilder();
				dtqb.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate);
				daoT.delete(dtqb.prepare());
				break;
			case DATE:
				RuntimeExceptionDao<DataD, Integer> daoD = dbh.getDataDDao();
				DeleteBuilder<DataD, Integer> ddqb = daoD.deleteBuilder();
				ddqb.where()
						.eq("observation_id", observation)
						.and()
						.eq("variate_id", variate);
				daoD.delete(ddqb.prepare());
				break;
			default:
				return;
			}
		} catch (SQLException e) {
		}
	}

	/**
	 * Gives one string per stored row, in the order getData returns them. A null row stays in the
	 * list as a null element.
	 */
	public static List<String> getValues(Observation observation, Variate variate) {
		List<VariateData> listVD = getData(observation, variate);
		List<String>list = new ArrayList<String>();
		// getData returns null on SQL failure or an unmatched data type; that gives an empty list.
		for(VariateData vd:listVD==null? new ArrayList<VariateData>() : listVD){
			list.add( vd==null? null : vd.valueToString());
		}
		return list;
	}
	
	public static String getValue(Observation observation, Variate variate) {
		List<VariateData> listVD = getData(observation, variate);
		// An empty list or a null from getData (SQL failure or unknown type) gives null. Only the
		// first row is read, so extra rows for the same pair are ignored.
		return listVD==null || listVD.isEmpty()? null : listVD.get(0)==null? null : listVD.get(0).valueToString();
	}

	public static void updateValue(Observation observation, Variate variate, String value) {
		// Every row for the pair is removed first, so an update never leaves several values
		// behind; a null value therefore means clearing the cell. A non-empty value that fails
		// validation returns before the delete, so the stored value stays.
		if (value != null && value.length() > 0 && !variate.isLegalValue(value)) {
			return;
		}
		deleteData(observation, variate);
		// An empty string passes the check above, so the old value is deleted and createData is
		// called with "". A row is then written only if isLegalValue accepts "".
		if (value != null) {
			createData(observation, variate, value);
		}
	}

	/**
	 * Builds a matrix of values, one row per observation and one column per variate;
	 * several values in one cell are joined with ";"
	 */
	public static String[][] getMatrix(List<Observation> observations, List<Variate> variates) {
		DatabaseHelper dbh = OpenHelperManager.getHelper(PhenomApp.getContext(), DatabaseHelper.class);
		// Rows follow the order of observations and columns the order of variates. A cell stays
		// null until a non-blank value is found for it.
		String[][] result = new String[observations.size()][variates.size()]; 
		// These maps turn a database id into its row or column index. If two list entries share an
		// id, the later index is kept.
		Map<Integer, Integer> rowByObservationId = new Hashtable<Integer, Integer>();
		Map<Integer, Integer> columnByVariateId = new Hashtable<Integer, Integer>();
		for (int i = 0; i < observations.size(); ++i) {
			rowByObservationId.put(observations.get(i).getId(), i);
			Arrays.fill(result[i], null);
		}
		for (int j = 0; j < variates.size(); ++j){
			columnByVariateId.put(variates.get(j).getId(), j);
		}
		try {
			// Each table is queried with IN filters on both lists, so every returned row belongs
			// to some observation and variate in the maps. Tables are read in the order C, D, I,
			// N, T, which is the order in which a cell's values are joined when they come from
			// different tables.
			CloseableIterator<DataC> iteratorC = dbh.getDataCDao().queryBuilder()
					.where()
					.in("observation_id", observations)
					.and()
					.in("variate_id", variates)
					.iterator();
			while(iteratorC.hasNext()) {
				DataC dataC = iteratorC.next();
				// The lookup is unboxed into an int; the IN filter above is what guarantees the id
				// is present in the map.
				int i = rowByObservationId.get(dataC.getObservation().getId());
				int j = columnByVariateId.get(dataC.getVariate().getId());
				// Blank values are dropped after trimming, so a cell never gets an empty entry.
				// For example, rows "3" and " 5 " in one cell give "3;5", and rows "3" and " "
				// give just "3".
				String value = dataC.valueToString().trim();
				if (value.length() > 0) {
					if (result[i][j] == null) {
						result[i][j] = value;
					} else {
						result[i][j] += ";" + value;
					}
				}
			}
			// The cursor is closed before the next table is queried. If an SQLException is thrown,
			// the catch below returns the matrix with whatever cells were filled before the
			// failure.
			iteratorC.close();
			CloseableIterator<DataD> iteratorD = dbh.getDataDDao().queryBuilder()
					.where()
					.in("observation_id", observations)
					.and()
					.in("variate_id", variates)
					.iterator();
			while(iteratorD.hasNext()) {
				DataD dataD = iteratorD.next();
				int i = rowByObservationId.get(dataD.getObservation().getId());
				int j = columnByVariateId.get(dataD.getVariate().getId());
				String value = dataD.valueToString().trim();
				if (value.length() > 0) {
					if (result[i][j] == null) {
						result[i][j] = value;
					} else {
						result[i][j] += ";" + value;
					}
				}
			}
			iteratorD.close();
			CloseableIterator<DataI> iteratorI = dbh.getDataIDao().queryBuilder()
					.where()
					.in("observation_id", observations)
					.and()
					.in("variate_id", variates)
					.iterator();
			while(iteratorI.hasNext()) {
				DataI dataI = iteratorI.next();
				int i = rowByObservationId.get(dataI.getObservation().getId());
				int j = columnByVariateId.get(dataI.getVariate().getId());
				String value = dataI.valueToString().trim();
				if (value.length() > 0) {
					if (result[i][j] == null) {
						result[i][j] = value;
					} else {
						result[i][j] += ";" + value;
					}
				}
			}
			iteratorI.close();
			CloseableIterator<DataN> iteratorN = dbh.getDataNDao().queryBuilder()
					.where()
					.in("observation_id", observations)
					.and()
					.in("variate_id", variates)
					.iterator();
			while(iteratorN.hasNext()) {
				DataN dataN = iteratorN.next();
				int i = rowByObservationId.get(dataN.getObservation().getId());
				int j = columnByVariateId.get(dataN.getVariate().getId());
				String value = dataN.valueToString().trim();
				if (value.length() > 0) {
					if (result[i][j] == null) {
						result[i][j] = value;
					} else {
						result[i][j] += ";" + value;
					}
				}
			}
			iteratorN.close();
			CloseableIterator<DataT> iteratorT = dbh.getDataTDao().queryBuilder()
					.where()
					.in("observation_id", observations)
					.and()
					.in("variate_id", variates)
					.iterator();
			while(iteratorT.hasNext()) {
				DataT dataT = iteratorT.next();
				int i = rowByObservationId.get(dataT.getObservation().getId());
				int j = columnByVariateId.get(dataT.getVariate().getId());
				String value = dataT.valueToString().trim();
				if (value.length() > 0) {
					if (result[i][j] == null) {
						result[i][j] = value;
					} else {
						result[i][j] += ";" + value;
					}
				}
			}
			iteratorT.close();
		} catch (SQLException e) {

		}
		return result;
	}

	/**
	 * Delegates to the format check of the variate's typed class. A type without a case is
	 * accepted as correct.
	 */
	public static boolean isCorrectFormat(Variate variate, String value) {
		Variate.DataType dataType = variate.getDataType();
		switch (dataType) {
			case INTEGER:
				return DataI.isCorrectFormat(value);
			case DOUBLE:
				return DataN.isCorrectFormat(value);
			case STRING:
				return DataC.isCorrectFormat(value);
			case TEXT:
				return DataT.isCorrectFormat(value);
			case DATE:
				return DataD.isCorrectFormat(value);
			default:
				return true;
		}
	}

}
