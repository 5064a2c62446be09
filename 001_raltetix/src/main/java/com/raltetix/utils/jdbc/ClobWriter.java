package com.raltetix.utils.jdbc;

import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Class to ease the writing of long/clob paramter inside a database table.
 *
 * Right now Oracle, MS SQL Server, MySql and PostgreSQL are supported.
 *
 */
public class ClobWriter {

  private static final String MS_SQL_SERVER = "Microsoft";
  private static final String POSTGRESQL = "PostgreSQL";
  private static final String ORACLE = "Oracle";
  private static final String MYSQL = "MySQL";
  private static final Logger logger_ = Logger.getLogger(ClobWriter.class.getName());

  Connection conn = null;
  String sql = null;
  String tableName = null;
  String[] fieldNames = null;
  HashMap clobs = null;
  boolean insertOperation = true;
  String databaseName = null;
  PreparedStatement ps = null;
  Hashtable fields = null;

  /**
   * initialise the ClobWriter with an open SQL connection.
   *
   * This ClobWriter cannot be used for resultset updates.
   *
   * @param conn an open SQL connection in a suitable state for
   * executing the query <code>sql</code>
   * @throws SQLException if something is wrong while using the connection
   */
  public ClobWriter(Connection conn) throws SQLException {
    this.conn = conn;
    this.databaseName = this.getDBMS(conn);
    fields = new Hashtable();
  }

  /**
   * Prepare the Clob writer for writing.
   *
   * After this method you can call the setXXX methods to set all
   * the desired parameters in the preparedstatement. Remember to
   * set an empty_clob() in all the long/clob fields <b>not</b>
   * specified in the <code>sql</code>.
   *
   * @param sql an update or insert query. It has to be not multi
   * table. All <b>not</b> clob elements must have their value specified in the
   * <code>sql</code> itself.
   * @throws SQLException if something is wrong.
   */
  public void prepareStatement(String sql) throws SQLException {
    String normalizedQuery = sql.toUpperCase().trim();

    if (normalizedQuery.startsWith("INSERT"))
      this.prepareInsertStatement(sql);
    else
      if (normalizedQuery.startsWith("UPDATE"))
        this.prepareUpdateStatement(sql);
      else
        throw new SQLException("Not an INSERT or UPDATE statement");
  }

  // prepare the insert statement adjusting it for a specific Database
  private void prepareInsertStatement(String sql) throws SQLException {
    this.insertOperation = true;
    // if is not an Oracle database we delete all the empty_clob() expressions
    if (this.databaseName.indexOf(ORACLE) == -1) {
      int lastIndex = 0;
      int startIndex = 0;
      int stopIndex = 0;
      String upperSql = sql.toUpperCase();
      String outSql = sql;

      startIndex = upperSql.indexOf("EMPTY_CLOB");
      while (startIndex != -1) {
        startIndex = upperSql.indexOf("EMPTY_CLOB", lastIndex);
        if (startIndex == -1)
          break;
        stopIndex = upperSql.indexOf(',', startIndex);
        if (stopIndex != -1)
          outSql = outSql.substring(0, startIndex) + "''" + outSql.substring(stopIndex);
        else
          outSql = outSql.substring(0, startIndex) + "''" + ")";
        lastIndex = startIndex;
        upperSql = outSql.toUpperCase();
      }
      sql = outSql;
    }
    this.sql = sql;
    // calculate the field names
    String normalizedQuery = sql.toUpperCase();
    int tableNameIndex = normalizedQuery.indexOf("INSERT INTO ") + "INSERT INTO ".length();
    this.tableName = sql.substring(tableNameIndex, sql.indexOf('(', tableNameIndex)).trim();
    String fieldList = sql.substring(sql.indexOf('(') + 1, sql.indexOf(')'));
    StringTokenizer tok = new StringTokenizer(fieldList, ",");
    this.fieldNames = new String[tok.countTokens()];
    int valuesIndex = normalizedQuery.indexOf("VALUES") + "VALUES".length();
    String questionMarkList = sql.substring(sql.indexOf('(', valuesIndex) + 1, sql.lastIndexOf(')'));
    StringTokenizer questionMarkTokenizer = new StringTokenizer(questionMarkList, ",");
    int index = 0;
    String currFieldName = null;
    String questionMark = null;

    while (tok.hasMoreTokens()) {
      currFieldName = tok.nextToken().trim();
      questionMark = questionMarkTokenizer.nextToken().trim();
      if (questionMark.equals("?")) {
        fieldNames[index] = currFieldName;
        index++;
      }
    }
    this.ps = this.conn.prepareStatement(sql);
  }

  private void prepareUpdateStatement(String sql) throws SQLException {
    // calculate the name of the fields used in the update set clause

    this.insertOperation = false;
    // if MS SQL SERVER or Postgres have to delete all the empty_clob() key words
    if ((this.databaseName.indexOf(MS_SQL_SERVER) != -1) || (this.databaseName.indexOf(POSTGRESQL) != -1)
        || (this.databaseName.indexOf(MYSQL) != -1)) {
      int lastIndex = 0;
      int startIndex = 0;
      int stopIndex = 0;
      String upperSql = sql.toUpperCase();
      String outSql = sql;

      startIndex = upperSql.indexOf("EMPTY_CLOB");
      while (startIndex != -1) {
        startIndex = upperSql.indexOf("EMPTY_CLOB", lastIndex);
        if (startIndex == -1)
          break;
        stopIndex = upperSql.indexOf(',', startIndex);
        if (stopIndex == -1)
          stopIndex = upperSql.indexOf(" WHERE", startIndex);
        if (stopIndex != -1)
          outSql = outSql.substring(0, startIndex) + "''" + outSql.substring(stopIndex);
        else
          outSql = outSql.substring(0, startIndex) + "''" + ")";
        lastIndex = startIndex;
        upperSql = outSql.toUpperCase();
      }
      sql = outSql;
    }

    this.sql = sql;
    // calculate the field names
    String normalizedQuery = sql.toUpperCase();
    int tableNameIndex = normalizedQuery.indexOf("UPDATE ") + "UPDATE ".length();
    this.tableName = sql.substring(tableNameIndex, sql.indexOf(' ', tableNameIndex));
    int setIndex = normalizedQuery.indexOf("SET ");
    int whereIndex = normalizedQuery.indexOf("WHERE");
    String updateFieldList = sql.substring(setIndex + "SET ".length(), whereIndex).trim();
    StringTokenizer tok = new StringTokenizer(updateFieldList, "=,");
    Vector updateFieldNames = new Vector();
    int index = 0;
    String currFieldName = null;
    String questionMark = null;

    while (tok.hasMoreTokens()) {
      currFieldName = tok.nextToken().trim();
      questionMark = tok.nextToken().trim();
      if (questionMark.equals("?"))
        updateFieldNames.addElement(currFieldName);
    }
    // now calculate names of the fields used in the where clause
    String whereFieldList = sql.substring(normalizedQuery.indexOf("WHERE ") + "WHERE ".length()).trim();
    int andIndex = 0;
    int lastAndIndex = 0;
    String normWhere = whereFieldList.toUpperCase();
    String clause = null;
    String fieldName = null;
    String fieldValue = null;
    Vector whereFields = new Vector();

    while (andIndex != -1) {
      andIndex = normWhere.indexOf(" AND ", lastAndIndex);
      clause = null;
      if (andIndex != -1) {
        clause = whereFieldList.substring(lastAndIndex, andIndex).trim();
        lastAndIndex = andIndex + " AND ".length();
      } else
        clause = whereFieldList.substring(lastAndIndex).trim();
      fieldName = clause.substring(0, clause.indexOf('='));
      fieldValue = clause.substring(clause.indexOf('=') + 1);
      if (fieldValue.indexOf('?') != -1)
        whereFields.addElement(fieldName);
    }
    // now creates the array
    fieldNames = new String[updateFieldNames.size() + whereFields.size()];
    for (int i = 0; i < updateFieldNames.size(); i++)
      fieldNames[i] = (String)updateFieldNames.elementAt(i);
    for (int i = 0; i < whereFields.size(); i++)
      fieldNames[i + updateFieldNames.size()] = (String)whereFields.elementAt(i);
    this.ps = this.conn.prepareStatement(sql);
  }

  /**
   * set the specified value (x) in the i-th parameter of the
   * prepared statement.
   *
   * Please MUST set ALL parameters and <b>after</b> prepareStatement
   * has been called.
   *
   * @param index index of the (supposed to be) "?" in the query,
   * for OUT parameters records is the column index in the resultset.
   * @param x the object to set in the query
   * @throws SQLException if something is wrong
   */
  public void setField(int index, Object x) throws SQLException {
    this.ps.setObject(index, x);
    // remember the fields for set up the where clause for the updates of clobs
    if (this.insertOperation) {
      if (x != null) {
        if (x instanceof String) {
          if (((String)x).trim().length() > 0)
            fields.put(fieldNames[index - 1], x);
        } else
          fields.put(fieldNames[index - 1], x);
      }
    } else {
      String normSql = sql.toUpperCase();
      int whereIndex = normSql.indexOf("WHERE");
      String whereClause = sql.substring(whereIndex);

      if (fieldNames[index - 1] != null) {
        if ((whereClause.indexOf(fieldNames[index - 1]) != -1) && (x != null)) {
          if (x instanceof String) {
            if (((String)x).trim().length() > 0)
              fields.put(fieldNames[index - 1], x);
          } else
            fields.put(fieldNames[index - 1], x);
        }
      }
    }
  }

  /**
   * Set the specified column to NULL value
   *
   * @param index index of the column (first column position = 1)
   * @param sqlType sql type of the column,
   * @throws SQLException if something is wrong.
   */
  public void setNull(int index, int sqlType) throws SQLException {
    this.ps.setNull(index, sqlType);
  }

  /**
   * executes the INSERT or UPDATE prepared statement.
   *
   * @throws SQLException if something goes wrong in the execution of the
   * update statement
   */
  public int executeUpdate() throws SQLException {
    return this.ps.executeUpdate();
  }

  /**
   * close the underlying prepared statement.
   *
   * @throws SQLException if something is wrong.
   */
  public void close() throws SQLException {
    this.ps.close();
  }

  /**
   * Set the field <code>clobName</code> (of type long/clob) ready for writing.
   * This is a mandatory operation (except on Db different by Oracle, where it is not
   * implemented at all) if we want to work with null fields or with
   * really long strings.
   *
   * @param clobName Name of the long/clob field we are going to write.
   * @throws SQLException if something is wrong
   */
  public void retrieveClob(String clobName) throws SQLException {
    // I have done this only for Oracle. If a DB is different from Oracle we
    // can return without anything to do.
    if (this.databaseName.indexOf(ORACLE) == -1)
      return;
    // now we have to create a statement for selecting the field suitable for us
    // in the desired field of the desidered table
    String sqlPrefix = "SELECT " + clobName + " FROM " + this.tableName;
    String whereClause = " WHERE ";
    Enumeration en = this.fields.keys();
    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      whereClause += key + " = ? AND ";
    }
    whereClause = whereClause.substring(0, whereClause.lastIndexOf("AND"));

    PreparedStatement psSelect = this.conn.prepareStatement(sqlPrefix + whereClause + " FOR UPDATE");
    Clob currentClob = null;
    try {
      int index = 0;
      Enumeration en1 = this.fields.keys();
      while (en1.hasMoreElements()) {
        String key = (String)en1.nextElement();
        psSelect.setObject(index + 1, this.fields.get(key));
        index++;
      }
      ResultSet rsSelect = psSelect.executeQuery();
      try {
        // take the clob and put it in the clobs map
        if (rsSelect.next())
          currentClob = rsSelect.getClob(1);
      } finally {
        rsSelect.close();
      }
    } finally {
      psSelect.close();
    }
    if (this.clobs == null)
      this.clobs = new HashMap();
    this.clobs.put(clobName, currentClob);
  }

  /**
   * Set the content of a long/clob field.
   *
   * On Oracle the text is written into the clob obtained with
   * retrieveClob. For all the other databases an UPDATE statement
   * is executed, using the fields previously set to build the where clause.
   *
   * @param clobName name of the field to set.
   * @param longText the String to set. It can be as long as needed
   * @throws SQLException if something is wrong.
   */
  public void setLongText(String clobName, String longText) throws SQLException {
    // statement is different for every database
    if (this.databaseName.indexOf(ORACLE) != -1)
      this.setLongTextForOracle(clobName, longText);
    else
      if (this.databaseName.indexOf(MS_SQL_SERVER) != -1)
        this.setLongTextForSQLServer(clobName, longText);
      else
        if (this.databaseName.indexOf(POSTGRESQL) != -1)
          this.setLongTextForSQLServer(clobName, longText);
        else
          if (this.databaseName.indexOf(MYSQL) != -1)
            this.setLongTextForSQLServer(clobName, longText);
  }

  // this is to detect the name of the Database to which the connection belongs
  private String getDBMS(Connection conn) throws SQLException {
    return conn.getMetaData().getDatabaseProductName();
  }

  private void setLongTextForOracle(String clobName, String longText) throws SQLException {
    Clob currentClob = (Clob)this.clobs.get(clobName);
    if (currentClob == null)
      throw new SQLException("No clob available for field " + clobName);
    String className = null;
    String getStreamMethodName = null;
    className = currentClob.getClass().getName();
    getStreamMethodName = "getCharacterOutputStream";
    try {
      // This gets the character stream
      Class clobImplementation = Class.forName(className);
      Method getStreamMethod = clobImplementation.getDeclaredMethod(getStreamMethodName, null);
      Writer out = (Writer)getStreamMethod.invoke(currentClob, null);
      out.write(longText);
      out.flush();
      out.close();
    } catch (Exception e) {
      logger_.error("",e);
      throw new SQLException();
    }
  }

  // NOTICE: in order to work for all databases will accept only the tableName
  // and the clobName (and not the whereClause)
  private void setLongTextForSQLServer(String clobName, String longText) throws SQLException {
    String sqlPrefix = "UPDATE " + this.tableName + " SET " + clobName + " = ?";

    String whereClause = " WHERE ";

    Enumeration en = this.fields.keys();
    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      whereClause += key + " = ? AND ";
    }
    whereClause = whereClause.substring(0, whereClause.lastIndexOf("AND"));
    PreparedStatement psUpdate = this.conn.prepareStatement(sqlPrefix + whereClause);
    try {
      psUpdate.setString(1, longText);
      int index = 1;
      Enumeration en1 = this.fields.keys();
      while (en1.hasMoreElements()) {
        String key = (String)en1.nextElement();
        psUpdate.setObject(index + 1, this.fields.get(key));
        index++;
      }
      psUpdate.executeUpdate();
    } finally {
      psUpdate.close();
    }
  }

} // end of ClobWriter
