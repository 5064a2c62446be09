package com.raltetix.utils.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a single SQL statement kept trimmed. Single quotes delimit literals and a backslash
 * escapes inside them.
 */
public class  QueryParser {

  public static int SELECT_TYPE = 0;
  public static int INSERT_TYPE = 1;
  public static int DELETE_TYPE = 2;
  public static int UPDATE_TYPE = 3;

  private static char quoteIdentifier_ = '\'';
  private static char quoteIdentifierEscapeChar_ = '\\';
  private static char placeHolderChar_ = '?';

  private String query_;

  public QueryParser(String query) {
    // A null query throws NullPointerException here.
    query_ = query.trim();
  }

  public boolean isSelectQuery() {
    if (query_.toUpperCase().startsWith("SELECT"))
      return true;
    return false;
  }

  public boolean isInsertQuery() {
    if (query_.toUpperCase().startsWith("INSERT"))
      return true;
    return false;
  }

  public boolean isDeleteQuery() {
    if (query_.toUpperCase().startsWith("DELETE"))
      return true;
    return false;
  }

  public boolean isUpdateQuery() {
    if (query_.toUpperCase().startsWith("UPDATE"))
      return true;
    return false;
  }

  /**
   * Checks only the leading keyword, case-insensitively. Returns -1 when the statement starts with
   * none of the four.
   */
  public int getQueryType() {
    if (isSelectQuery()) return SELECT_TYPE;
    if (isInsertQuery()) return INSERT_TYPE;
    if (isDeleteQuery()) return DELETE_TYPE;
    if (isUpdateQuery()) return UPDATE_TYPE;
    return -1;
  }

  /**
   * Skips any '?' inside a quoted literal by resuming after the literal's closing quote. Returns
   * -1 for a negative start, an unterminated literal or no placeholder.
   */
  public int getNextPlaceholderIndex(int startAt) {

    if (startAt<0) return -1;

    int stringDelimiterIndex = getNextStringDelimiterIndex(startAt);
    int placeHolderIndex = query_.indexOf(placeHolderChar_, startAt);

    if (stringDelimiterIndex >= 0 && stringDelimiterIndex < placeHolderIndex) {
      //i have a placeholder inside a string here
      // so let's find the end of the string and then
      // search from this position to find the index of the next placeholder

      startAt = getNextStringDelimiterIndex(stringDelimiterIndex+1);

      if (startAt == -1) return -1;

      placeHolderIndex = getNextPlaceholderIndex(startAt+1);
    }

    return placeHolderIndex;
  }

  /**
   * Returns -1 when no quote follows startAt.
   */
  public int getNextStringDelimiterIndex(int startAt) {

    int stringDelimiterIndex = query_.indexOf(quoteIdentifier_, startAt);

     if (stringDelimiterIndex > 1) {
        // skip delimiters that are preceded by an escape character

      while (stringDelimiterIndex > 0 && isEscaped(stringDelimiterIndex, quoteIdentifierEscapeChar_)) {

        stringDelimiterIndex = query_.indexOf(quoteIdentifier_,stringDelimiterIndex + 1);

      }

     }

    return stringDelimiterIndex;
  }

  /**
   * Counts the run of escape chars directly before charIndex. An odd run escapes it: for \' the
   * count is 1 (escaped), for \\' it is 2 (not escaped).
   */
  public boolean isEscaped(int charIndex, char escapeChar) {

    int count = 1;

    while (charIndex - count >= 0 &&
           query_.charAt(charIndex - count) == escapeChar) {
      count ++;
    }

    count --;

    if (count % 2 == 1) return true;

    return false;
  }

  public String getSelectQuery() throws SQLException {

    // Keywords are searched in this upper-cased copy, so indexes line up with query_.
    String upperCaseQuery = query_.toUpperCase();
    String selectQuery;

    // need to convert an UPDATE into a SELECT
    //from
    //UPDATE TABLE SET field1 = value1, field2 = value2 WHERE field1 = value1 [AND field3=value3]
    //to
    //SELECT field1, field2 FROM TABLE WHERE field1 = value1 [AND field3=value3]
    if (upperCaseQuery.startsWith("UPDATE")) {

      int indexOfTableName = "UPDATE".length();
      Matcher setKW = Pattern.compile("\\bSET\\b").matcher(upperCaseQuery);
      int startOfSetSection = setKW.find() ? setKW.start() : -1;

      //malformed update statement
      if (startOfSetSection < 0)
        throw new SQLException("Unable to convert query '" +
                               query_ + "' to a select query");

      // The table name is whatever lies between UPDATE and the first word SET in the text.
      String tableName = query_.substring(indexOfTableName, startOfSetSection).trim();

      int endOfSetSection = upperCaseQuery.indexOf("WHERE", startOfSetSection);

      if (endOfSetSection == -1)
        endOfSetSection = upperCaseQuery.length();

      String setSection   = upperCaseQuery.substring(startOfSetSection + "SET".length(), endOfSetSection).trim();
      StringBuffer fieldNames = new StringBuffer();

      // Field names come from the upper-cased copy, so "UPDATE t SET a = 1, b = 2 WHERE a = 1"
      // gives "SELECT A, B FROM t WHERE a = 1". A comma inside a quoted literal doesn't split.
      // A token without '=' throws StringIndexOutOfBoundsException.
      List tokens = splitOutsideLiterals(setSection);
      int tokensNumber = tokens.size();

      for (int i=0; i<tokensNumber; i++) {
        String token = (String) tokens.get(i);
        int indexOfFieldName = token.indexOf('=');

        fieldNames.append(token.substring(0, indexOfFieldName).trim());

        if (i != tokensNumber - 1)
          fieldNames.append(", ");
      }

      // Starts at WHERE, so it includes the keyword, or is empty when there is no WHERE.
      String whereClause = query_.substring(endOfSetSection);

      selectQuery = "SELECT " + fieldNames + " FROM " + tableName + " " + whereClause;

      //then if this a DELETE query
      //from
      //DELETE FROM TABLE WHERE field1 = value1 [AND field3=value3]
      //to
      //SELECT * FROM TABLE WHERE field1 = value1 [AND field3=value3]
    } else if (upperCaseQuery.startsWith("DELETE")) {

      int indexOfFromKW = upperCaseQuery.indexOf("FROM");

      // malformed delete statement
      if (indexOfFromKW < 0)
        throw new SQLException("Unable to convert query '" +
                               query_ + "' to a select query");

      // "DELETE FROM t WHERE x=1" becomes "SELECT * FROM t WHERE x=1".
      selectQuery = "SELECT * " + query_.substring(indexOfFromKW);

      //if is an INSERT
      //from
      //INSERT INTO TABLE [(field1, field2)] VALUES (value1, value2)
      //to
      //SELECT field1, field2 [or *] FROM table WHERE field1 = value1 AND field2 = value2
    } else if (upperCaseQuery.startsWith("INSERT")) {

      int indexOfIntoKW = upperCaseQuery.indexOf("INTO");

      if (indexOfIntoKW < 0)
        throw new SQLException("Unable to convert query '" +
                               query_ + "' to a select query");

      Matcher valuesKW = Pattern.compile("\\bVALUES\\b").matcher(upperCaseQuery);
      int indexOfValuesKW = valuesKW.find() ? valuesKW.start() : -1;

      if (indexOfValuesKW < 0)
        throw new SQLException("Unable to convert query '" +
                               query_ + "' to a select query");

      // Assumes exactly one space after INTO.
      int indexOfTableName = indexOfIntoKW + "INTO ".length();
      String temp = query_.substring(indexOfTableName, indexOfValuesKW).trim();

      String fieldNames, tableName;

      int indexOfFieldNames = temp.indexOf('(');

      if (indexOfFieldNames == -1) {
        fieldNames = "*";
        tableName = temp;
      } else {
        fieldNames = temp.substring(indexOfFieldNames + 1, temp.indexOf(')'));
        tableName = temp.substring(0, indexOfFieldNames).trim();
      }

      // "INSERT INTO t (a, b) VALUES (1, 2)" gives "SELECT a, b FROM t WHERE a = 1 AND b = 2".
      String fieldValues = query_.substring(indexOfValuesKW + "VALUES".length()).trim();

      //rip off '(' and ')'
      fieldValues = fieldValues.substring(1, fieldValues.length() - 1).trim();

      StringBuffer queryBuffer = new StringBuffer("SELECT "+fieldNames+" FROM "+tableName+" WHERE ");

      StringTokenizer fieldNamesTok = new StringTokenizer(fieldNames, ",");
      // Names and values pair up by position, a comma inside a quoted literal not splitting a
      // value. Fewer values than names throws NoSuchElementException.
      Iterator fieldValuesTok = splitOutsideLiterals(fieldValues).iterator();

      while (fieldNamesTok.hasMoreTokens()) {

        queryBuffer.append(fieldNamesTok.nextToken().trim());
        queryBuffer.append(" = ");
        queryBuffer.append(((String) fieldValuesTok.next()).trim());
        queryBuffer.append(" AND ");

      }

      selectQuery = queryBuffer.toString();
      // Drops the trailing " AND " left by the loop.
      selectQuery = selectQuery.substring(0, selectQuery.length() - " AND ".length());

      // has to be a select
    } else {

      selectQuery = query_;

    }

    return selectQuery;
  }

  /**
   * The parts of the text between commas that lie outside quoted literals.
   */
  private static List splitOutsideLiterals(String text) {
    List parts = new ArrayList();
    boolean inLiteral = false;
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      char current = text.charAt(i);
      if (inLiteral && current == quoteIdentifierEscapeChar_)
        i++;
      else if (current == quoteIdentifier_)
        inLiteral = !inLiteral;
      else if (!inLiteral && current == ',') {
        parts.add(text.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(text.substring(start));
    return parts;
  }

  /**
   * Literals that change when unescaped become " ? " and are bound as strings. Other literals are
   * copied with their quotes.
   */
  public PreparedStatement createStatement(Connection conn, int resultSetType, int resultSetConcurrency) throws SQLException {

    StringBuffer sqlWithPlaceholders = new StringBuffer();

    List paramValues = new ArrayList();

    int currentIndex = 0;

    int stringLeftIndex = getNextStringDelimiterIndex(currentIndex);
    int stringRightIndex = getNextStringDelimiterIndex(stringLeftIndex + 1);

    while (stringLeftIndex > 0) {

      String paramValue = query_.substring(stringLeftIndex + 1, stringRightIndex);
      String unescapedParamValue = unescapeSQL(paramValue);

      if (!paramValue.equals(unescapedParamValue)) {
        paramValues.add(unescapeSQL(paramValue));
        sqlWithPlaceholders.append(query_.substring(currentIndex, stringLeftIndex));
        sqlWithPlaceholders.append(" ? ");

      } else {
        sqlWithPlaceholders.append(query_.substring(currentIndex, stringRightIndex + 1));

      }

      currentIndex = stringRightIndex + 1;

      stringLeftIndex = getNextStringDelimiterIndex(currentIndex);
      stringRightIndex = getNextStringDelimiterIndex(stringLeftIndex + 1);
    }

    sqlWithPlaceholders.append(query_.substring(currentIndex));

    PreparedStatement stat = conn.prepareStatement(sqlWithPlaceholders.toString(),
                                              resultSetType, resultSetConcurrency);

    // JDBC parameters are 1-based and follow literal order.
    for (int i=0; i<paramValues.size(); i++)
      stat.setString(i + 1, (String) paramValues.get(i));

    return stat;
  }

  /**
   * Doubles each single quote: "it's" becomes "it''s". Input without a quote is returned as is.
   */
  public static String stringToSql(String input) {

    if (input.indexOf('\'') == -1)
      return input;

    StringBuffer escaped = new StringBuffer();

    for (int i=0; i<input.length(); i++) {

        char current = input.charAt(i);

        if (current == '\'')
          escaped.append(quoteIdentifier_);

        escaped.append(current);

    }

    return escaped.toString();
  }


  /**
   * Prefixes quotes and backslashes with a backslash. Input without either is returned as is.
   */
  public static String escapeQuotes(String input) {

    if (input.indexOf('\'') == -1 && input.indexOf(quoteIdentifierEscapeChar_) == -1)
      return input;

    StringBuffer escaped = new StringBuffer();

    for (int i=0; i<input.length(); i++) {

        char current = input.charAt(i);

        if (current == '\'' || current == quoteIdentifierEscapeChar_)
          escaped.append(quoteIdentifierEscapeChar_);

        escaped.append(current);

    }

    return escaped.toString();
  }

  /**
   * Drops each single backslash and turns \\ into one backslash. A trailing lone backslash throws
   * StringIndexOutOfBoundsException.
   */
  public static String unescapeSQL(String input) {

    if (input.indexOf(quoteIdentifierEscapeChar_) == -1) return input;

    StringBuffer unescaped = new StringBuffer();

    int left = 0;
    int right = input.indexOf(quoteIdentifierEscapeChar_, left);

    while (right >= 0) {
      unescaped.append(input.substring(left, right));

      if (input.charAt(right + 1) == quoteIdentifierEscapeChar_) {
        unescaped.append(quoteIdentifierEscapeChar_);
        right++;
      }

      left = right + 1;

      right = input.indexOf(quoteIdentifierEscapeChar_, left);
    }

    unescaped.append(input.substring(left));

    return unescaped.toString();
  }

  /**
   * Prints a value, its escaped form and the unescaped round trip.
   */
  public static void main(String[] args) {

    String original = "d$'agostino'";

    System.out.println(original);

    String escaped = escapeQuotes(original);

    System.out.println(escaped);

    String unescaped = unescapeSQL(escaped);

    System.out.println(unescaped);


  }


}
