/*
 * Defines how a JDBC ResultSet becomes CSV rows: one call returns the column names, the other the
 * current row's values.
 */
package com.galmelia.csv;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHelper {

	
	String[] getColumnNames(ResultSet rs) throws SQLException;
	String[] getColumnValues(ResultSet rs) throws SQLException, IOException;
	
}
