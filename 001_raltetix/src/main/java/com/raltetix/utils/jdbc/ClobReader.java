package com.raltetix.utils.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ClobReader {

private static final String MS_SQL_SERVER = "Microsoft";
private static final String POSTGRESQL = "PostgreSQL";
private static final String ORACLE = "Oracle";
private static final String MYSQL = "MySQL";
private static final int READ_BUFFER_SIZE = 16384;

ResultSet rs = null;
String databaseName = null;

/**
 * Initialise the ClobReader with the database name to which the resultset belong.
 *
 * @param databaseName name of the database.
 * @param rs           the resultset
 * @throws SQLException if some erros occur while inspecting the metadata.
 */
public ClobReader(String databaseName, ResultSet rs) throws SQLException {
	this.rs = rs;
	this.databaseName = databaseName;
}

/**
 * initialize the ClobReader with the database name to which the resultset belong.<br>
 * This method use the metadata inside <code>conn</code> to recognize the database.<br>
 * Only MS Sql Server, PostgreSQL, MySql and Oracle are currently recognized.
 *
 * @param conn the connection to inspect.
 * @param rs   the resultset
 * @throws SQLException if some erros occur while inspecting the metadata.
 */
public ClobReader(Connection conn, ResultSet rs) throws SQLException {
	this.rs = rs;
	this.databaseName = this.getDBMS(conn);
}

/**
 * Return the text of a long/clob column (or varchar) of the current record in the resultset.
 *
 * @param index the index of the column (first column index = 1)
 * @return the string contained in the col
 * @throws SQLException if there is something wrong.
 */
public String getText(int index) throws SQLException {
	String result = null;

	if ((databaseName.indexOf(MS_SQL_SERVER) == -1) && (databaseName.indexOf(POSTGRESQL) == -1) && (databaseName.indexOf(MYSQL) == -1)) {
		if (databaseName.indexOf(ORACLE) != -1) {
			Clob clob = this.rs.getClob(index);
			result = this.getTextFromClob(clob);
		}
	} else
		result = this.rs.getString(index);
	return result;
}

/**
 * Return the text of a long/clob column (or varchar) of the current record in the resultset.
 *
 * @param columnName the name of the col
 * @return the string contained in the col
 * @throws SQLException if there is something wrong.
 */
public String getText(String columnName) throws SQLException {
	String result = null;

	if ((databaseName.indexOf(MS_SQL_SERVER) == -1) && (databaseName.indexOf(POSTGRESQL) == -1) && (databaseName.indexOf(MYSQL) == -1)) {
		if (databaseName.indexOf(ORACLE) != -1) {
			Clob clob = this.rs.getClob(columnName);
			result = this.getTextFromClob(clob);
		}
	} else
		result = this.rs.getString(columnName);
	return result;
}

/**
 * return true if the underlying resulset has a valid
 * record, false otherwise.
 *
 * @return true if the underlying resulset has a valid
 * record, false otherwise
 * @throws SQLException if something is wrong.
 */
public boolean next() throws SQLException {
	return this.rs.next();
}

/**
 * close the underlying resultset.
 *
 * @throws SQLException if something is wrong.
 */
public void close() throws SQLException {
	this.rs.close();
}

// this is to detect the name of the Database to which the connection belongs
private String getDBMS(Connection conn) throws SQLException {
	return conn.getMetaData().getDatabaseProductName();
}

private String getTextFromClob(Clob clob) throws SQLException {
	if (clob == null)
		return null;
	int numBytesRead = 0;
	char[] buffer = new char[READ_BUFFER_SIZE];
	StringBuffer resultBuffer = new StringBuffer();
	BufferedReader in = null;

	try {
		in = new BufferedReader(clob.getCharacterStream());
		while ((numBytesRead = in.read(buffer, 0, READ_BUFFER_SIZE)) != -1)
			resultBuffer.append(buffer, 0, numBytesRead);
		in.close();
	} catch (IOException ioe) {
		ioe.printStackTrace();
		throw new SQLException();
	} finally {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	return resultBuffer.toString();
}

}
