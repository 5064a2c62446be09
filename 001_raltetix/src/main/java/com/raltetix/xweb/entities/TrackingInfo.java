/*
 * Records one visitor's browsing session in memory, writes it to a session table and a page table,
 * and reads those tables back as XML statistics through static methods. A TrackingInfo is built
 * from a session id and gets its start time at that moment. trackPage appends PageInfo entries
 * numbered 1, 2, 3… in call order, and setters fill in the user and client details. saveToDB must
 * come after setUserId: it draws a tracking id, stamps the end time, inserts the session row, then
 * inserts one page row per entry under that id. getGeneralStatsXml and getMonthVisits use no
 * instance state and aggregate every stored session.
 */
package com.raltetix.xweb.entities;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe per la memorizzazione della sessione di navigazione di un utente.
 */
public class TrackingInfo implements Serializable {

  private static final Logger logger_ = Logger.getLogger(TrackingInfo.class.getName());

  /**
   * These table and column names are concatenated into the SQL built below, so each must match the
   * database schema exactly.
   */
  public static final String TRACKING_TABLE_NAME = "TB_TRACKING";
  public static final String TRACKING_ID = "TRACKING_ID";
  public static final String USER_ID = "USER_ID";
  public static final String SESSION_ID = "SESSION_ID";
  public static final String SESSION_START = "SESSION_START";
  public static final String SESSION_END = "SESSION_END";
  public static final String UNIQUE_IP = "UNIQUE_IP";
  public static final String USER_AGENT = "USER_AGENT";
  public static final String BROWSER_NAME = "BROWSER_NAME";
  public static final String BROWSER_VERSION = "BROWSER_VERSION";
  public static final String PLATFORM = "PLATFORM";
  public static final String SCREEN_SIZE = "SCREEN_SIZE";

  /**
   * Stays 0 until saveToDB assigns an id from TrackingIdGenerator or setTrackingId is called.
   */
  private long trackingId_ = 0;
  private String userId_ = null;
  private String sessionId_ = null;
  private Timestamp sessionStart_ = null;
  private Timestamp sessionEnd_ = null;
  private String uniqueIp_ = null;
  private String userAgent_ = null;
  private String browserName_ = null;
  private String browserVersion_ = null;
  private String platform_ = null;
  private String screenSize_ = null;
  /**
   * Holds PageInfo objects in the order trackPage added them; the raw Vector means every read
   * casts its elements back to PageInfo.
   */
  private Vector vPageInfo_ = null;
  /**
   * The last sequence number handed out; starting at 0 makes the first tracked page number 1.
   */
  private int number_ = 0;

  /**
   * Classe personalizzata di supporto per la gestione
   * del tracciamento della navigazione di un utente
   */
  public class PageInfo implements Serializable {
    /**
     * As a non-static inner class, each PageInfo keeps a reference to its enclosing TrackingInfo,
     * which is also Serializable, so both serialize together.
     */
    public static final String PAGES_TABLE_NAME = "TB_PAGES";
    public static final String TRACKING_ID = "TRACKING_ID";
    public static final String SEQUENCE_NUMBER = "SEQUENCE_NUMBER";
    public static final String PAGE_NAME = "PAGE_NAME";
    public static final String ACCESS_TIME = "ACCESS_TIME";

    private String pageName_ = null;
    private Timestamp accessTime_ = null;
    private int seqNumber_ = 0;

    /**
     * Stores the values as given; trackPage passes the current time and the next counter value.
     */
    public PageInfo(String pageName, Timestamp accessTime, int number) {
      pageName_ = pageName;
      accessTime_ = accessTime;
      seqNumber_ = number;
    }

    public Timestamp getAccessTime() {
      return accessTime_;
    }

    public String getPageName() {
      return pageName_;
    }

    public int getSequenceNumber() {
      return seqNumber_;
    }
  }


  /**
   * The start time is taken at construction, so the stored session spans from this call to
   * saveToDB; the user id stays null until setUserId, and saveToDB skips such sessions.
   */
  public TrackingInfo(String sessionId) {
    sessionId_ = sessionId;
    sessionStart_ = new Timestamp(System.currentTimeMillis());
    vPageInfo_ = new Vector();
  }

  /**
   * Esegui il dump in XML dei dati della classe
   * @return
   */
  public String toXML() {
    // Strings pass through escapeXml, which returns null for null, and StringBuffer.append writes
    // a null String or Timestamp as the text "null". For example, sessionEnd shows "null" until
    // saveToDB has run.
    StringBuffer str = new StringBuffer();

    str.append("<TrackingInfo>\n");
    str.append("\t<trackingID>").append(trackingId_).append("</trackingID>\n");
    str.append("\t<sessionID>").append(StringEscapeUtils.escapeXml(sessionId_)).append("</sessionID>\n");
    str.append("\t<userID>").append(StringEscapeUtils.escapeXml(userId_)).append("</userID>\n");
    str.append("\t<sessionStart>").append(sessionStart_).append("</sessionStart>\n");
    str.append("\t<sessionEnd>").append(sessionEnd_).append("</sessionEnd>\n");
    str.append("\t<uniqueIP>").append(StringEscapeUtils.escapeXml(uniqueIp_)).append("</uniqueIP>\n");
    str.append("\t<userAgent>").append(StringEscapeUtils.escapeXml(userAgent_)).append("</userAgent>\n");
    str.append("\t<browserName>").append(StringEscapeUtils.escapeXml(browserName_)).append("</browserName>\n");
    str.append("\t<browserVersion>").append(StringEscapeUtils.escapeXml(browserVersion_)).append("</browserVersion>\n");
    str.append("\t<platform>").append(StringEscapeUtils.escapeXml(platform_)).append("</platform>\n");
    str.append("\t<screenSize>").append(StringEscapeUtils.escapeXml(screenSize_)).append("</screenSize>\n");
    // Emits one pageInfo element per tracked page in the order the pages were visited.
    for (int i = 0; i < vPageInfo_.size(); i++) {
      str.append("\t<pageInfo>\n");
      str.append("\t\t<pageName>").append(StringEscapeUtils.escapeXml(((PageInfo)vPageInfo_.get(i)).getPageName())).append("</pageName>\n");
      str.append("\t\t<accessTime>").append(((PageInfo)vPageInfo_.get(i)).getAccessTime()).append("</accessTime>\n");
      str.append("\t\t<seqNumber>").append(((PageInfo)vPageInfo_.get(i)).getSequenceNumber()).append("</seqNumber>\n");
      str.append("\t</pageInfo>\n");
    }
    str.append("</TrackingInfo>\n");

    return str.toString();
  }


    /**
     * Traccia la pagina
     * @param pageName
     */
    public void trackPage(String pageName) {
      logger_.debug("Visiting page " + pageName);
      // The counter is incremented before the entry is built, so three calls produce sequence
      // numbers 1, 2 and 3.
      number_++;
      vPageInfo_.add(new PageInfo(pageName, new Timestamp(System.currentTimeMillis()), number_));
    }

    /**
     * Salva l'oggetto su database utilizzando le query sql
     * @param cn
     * @throws SQLException
     */
    public void saveToDB(Connection cn) throws SQLException {
        // A null or empty user id returns before any id is drawn or any row is written, leaving
        // trackingId_ and sessionEnd_ unchanged.
        if (userId_ == null || userId_.equals("") ) {
            logger_.warn("Tracking info not saved. User id is not valid.");
            return;
        }

        // The id is taken before either insert because it is both the session key and the
        // TRACKING_ID of every page row; an SQLException here is thrown before the try block, so
        // it is not logged by the catch below.
        trackingId_ = TrackingIdGenerator.getInstance().getNextId(cn);
        // The end time is set at save time, so calling saveToDB again overwrites it and draws a
        // new id.
        sessionEnd_ = new Timestamp(System.currentTimeMillis());

        StringBuffer query = new StringBuffer();
        try {
            // The order of this column list fixes the parameter indexes 1 to 11 below; reordering
            // one requires reordering the other.
            query.append("insert into ").append(TRACKING_TABLE_NAME);
            query.append(" (");
            query.append(USER_ID);
            query.append(", ");
            query.append(SESSION_ID);
            query.append(", ");
            query.append(SESSION_START);
            query.append(", ");
            query.append(SESSION_END);
            query.append(", ");
            query.append(TRACKING_ID);
            query.append(", ");
            query.append(UNIQUE_IP);
            query.append(", ");
            query.append(BROWSER_NAME);
            query.append(", ");
            query.append(BROWSER_VERSION);
            query.append(", ");
            query.append(PLATFORM);
            query.append(", ");
            query.append(SCREEN_SIZE);
            query.append(", ");
            query.append(USER_AGENT);
            query.append(") ");
            query.append(" values (");
            // Eleven placeholders, one for each column listed above.
            query.append("?,?,?,?,?,?,?,?,?,?,?");
            query.append(")");


            PreparedStatement pst = cn.prepareStatement(query.toString());
            try {

            // The user agent already passed through setUserAgent, which limits it to 150
            // characters.
            pst.setString(1, userId_);
            pst.setString(2, sessionId_);
            pst.setTimestamp(3, sessionStart_);
            pst.setTimestamp(4, sessionEnd_);
            pst.setLong(5, trackingId_);
            pst.setString(6, uniqueIp_);
            pst.setString(7, browserName_);
            pst.setString(8, browserVersion_);
            pst.setString(9, platform_);
            pst.setString(10, screenSize_);

            // lo user agent viene troncato a 150 caratteri
            if (userAgent_ != null && userAgent_.length() > 150) {
                pst.setString(11, userAgent_.substring(0,150));
            } else {
                pst.setString(11, userAgent_);
            }

            logger_.debug("UserID: " + userId_ + " sessionID: " + sessionId_);
            logger_.debug("Start: " + sessionStart_ + " End: " + sessionEnd_);
            pst.execute();
            } finally {
                pst.close();
            }

            // salva i dati sulle pagine
            query = new StringBuffer();
            query.append("insert into ").append(PageInfo.PAGES_TABLE_NAME);
            query.append(" (");
            query.append(PageInfo.ACCESS_TIME);
            query.append(", ");
            query.append(PageInfo.PAGE_NAME);
            query.append(", ");
            query.append(PageInfo.SEQUENCE_NUMBER);
            query.append(", ");
            query.append(PageInfo.TRACKING_ID);
            query.append(") ");
            query.append(" values (");
            query.append("?,?,?,?");
            query.append(")");

            // One prepared statement is reused for every page: each row is executed on its own and
            // clearParameters resets the values between rows. With no tracked pages, the loop does
            // not run and no page rows are written.
            PreparedStatement pstm = cn.prepareStatement(query.toString());
            try {
            for (int i=0;i<vPageInfo_.size();i++) {
                pstm.setTimestamp(1, ((PageInfo) vPageInfo_.get(i)).getAccessTime());
                pstm.setString(2, ((PageInfo) vPageInfo_.get(i)).getPageName());
                pstm.setInt(3, ((PageInfo) vPageInfo_.get(i)).getSequenceNumber());
                pstm.setLong(4, trackingId_);
                pstm.execute();
                pstm.clearParameters();
            }
            } finally {
                pstm.close();
            }
            // This method neither commits nor rolls back, so whether the session row stays after a
            // failed page insert depends on the connection's auto-commit setting.
            logger_.info("Tracking information saved correctly [id: " + trackingId_ + "]");
        } catch (SQLException sqle) {
            // Logs with the id already drawn, then rethrows the same exception so the caller sees
            // the failure.
            logger_.error("Insert tracking info failed [id: " + trackingId_ + "]", sqle);
            throw sqle;
        }

    }

    /**
    * This static function generate a new TRACKING ID
    * @return the new track id used for the session
    * @throws SQLException if a error occur during DB access
    */
    public static synchronized int createTrackingId(Connection connection) throws SQLException {
        // Reads the current maximum id, adds one, and reserves it by inserting a row. On an empty
        // table MAX returns NULL, getInt reads it as 0, and the result is 1; a maximum of 41 gives
        // 42. The method is synchronized on the class, which serializes callers within this JVM
        // only.
        int id = -1;
        StringBuffer sql = new StringBuffer();
        sql.append("select max(").append(TrackingInfo.TRACKING_ID);
        sql.append(") from ").append(TrackingInfo.TRACKING_TABLE_NAME);

        Statement statement = connection.createStatement();

        ResultSet resultset = statement.executeQuery(sql.toString());
        if (resultset.next()) {
            id = resultset.getInt(1);
        }
        resultset.close();
        statement.close();

        id++;

        sql = new StringBuffer();
        sql.append("insert into ").append(TrackingInfo.TRACKING_TABLE_NAME);
        sql.append("(");
        sql.append(TrackingInfo.USER_ID);
        sql.append(",");
        sql.append(TrackingInfo.SESSION_ID);
        sql.append(",");
        sql.append(TrackingInfo.TRACKING_ID);
        // The reserved row holds empty literals for USER_ID and SESSION_ID, and the numeric id is
        // written directly into the statement text.
        sql.append(") values (''").append(",''").append(",").append(id).append(")");


        statement = connection.createStatement();
        statement.executeUpdate(sql.toString());
        statement.close();
        return id;
    }

    /**
     * Get general statistic page code
     * @param conn Database connection
     * @return Xml code of general statistics page values
     * @throws SQLException if a database error occurs
     */
    public static String getGeneralStatsXml(Connection conn) throws SQLException {

        // These defaults stand when a query returns no row. getInt and getDouble read SQL NULL as
        // 0, and getDate returns null, which leaves the matching XML element empty.
        Date startingDate = null;
        int totVisitors = 0;
        double avgVisitorsPerDay = 0;
        double avgSessionTime = 0;
        double avgPagesPerUser = 0;
        int maxUsersInMonth = 0;
        Date maxUsersMonth = null;
        int maxUsersInDay = 0;
        Date maxUsersDay = null;
        String startingDateSql = "SELECT MIN(SESSION_START) FROM TB_TRACKING";
        String totVisitorsSql =
                "SELECT COUNT(DISTINCT(TRACKING_ID)) FROM TB_TRACKING";
        // Every row with a non-null start yields the same value, total sessions divided by
        // distinct days, and only the first row is read; 30 sessions over 10 days give 3.
        String avgVisitorsPerDaySql = "SELECT CASE WHEN SESSION_START IS NOT NULL THEN (SELECT COUNT(*) / COUNT(DISTINCT TRUNC(SESSION_START)) FROM TB_TRACKING) END FROM TB_TRACKING";
        // 1440 is the number of minutes in a day, so a day-based average of 0.5 becomes 720.
        String avgSessionTimeSql = "SELECT AVG(SESSION_END-SESSION_START)*1440 FROM TB_TRACKING WHERE NOT SESSION_START IS NULL AND NOT SESSION_END IS NULL";
        // The nested aggregate averages the page rows per tracking id, so sessions without any
        // page rows do not count toward the average.
        String avgPagesPerUserSql = "SELECT AVG(COUNT(*)) FROM TB_PAGES GROUP BY TRACKING_ID";
        // Grouping on the last day of the month gives one key per month; the descending order puts
        // the busiest month first, and the first row is the only one read.
        String maxUsersInMonthSql = "SELECT TRUNC(LAST_DAY(SESSION_START)) AS MESE, COUNT(*) AS TOTALE FROM TB_TRACKING GROUP BY TRUNC(LAST_DAY(SESSION_START)) ORDER BY TOTALE DESC";
        String maxUsersInDaySql = "SELECT (TRUNC(SESSION_START)) AS GIORNO, COUNT(*) AS TOTALE FROM TB_TRACKING GROUP BY (TRUNC(SESSION_START)) ORDER BY TOTALE DESC";
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM/yyyy");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // A single Statement runs all seven queries in turn; each ResultSet is closed before the
        // next executeQuery reuses the statement.
        Statement st = conn.createStatement();

        logger_.debug("SQL DATA INIZIO STATISTICHE: " + totVisitorsSql);
        ResultSet rs = st.executeQuery(startingDateSql);
        if (rs.next()) {
            startingDate = rs.getDate(1);
        }
        rs.close();

        logger_.debug("SQL TOTALE VISITATORI: " + totVisitorsSql);
        rs = st.executeQuery(totVisitorsSql);
        if (rs.next()) {
            totVisitors = rs.getInt(1);
        }
        rs.close();

        logger_.debug("SQL VISITATORI AL GIORNO: " + avgVisitorsPerDaySql);
        rs = st.executeQuery(avgVisitorsPerDaySql);
        if (rs.next()) {
            avgVisitorsPerDay = rs.getDouble(1);
        }
        rs.close();

        logger_.debug("SQL DURATA SESSIONE: " + avgSessionTimeSql);
        rs = st.executeQuery(avgSessionTimeSql);
        if (rs.next()) {
            avgSessionTime = rs.getDouble(1);
        }
        rs.close();

        logger_.debug("SQL PAGINE PER UTENTE: " + avgPagesPerUserSql);
        rs = st.executeQuery(avgPagesPerUserSql);
        if (rs.next()) {
            avgPagesPerUser = rs.getDouble(1);
        }
        rs.close();

        logger_.debug("MASSIMI VISITATORI AL MESE: " + maxUsersInMonthSql);
        rs = st.executeQuery(maxUsersInMonthSql);
        if (rs.next()) {
            maxUsersMonth = rs.getDate("MESE");
            maxUsersInMonth = rs.getInt("TOTALE");
        }
        rs.close();

        logger_.debug("MASSIMI VISITATORI AL GIORNO: " + maxUsersInDaySql);
        rs = st.executeQuery(maxUsersInDaySql);
        if (rs.next()) {
            maxUsersDay = rs.getDate("GIORNO");
            maxUsersInDay = rs.getInt("TOTALE");
        }
        rs.close();

        StringBuffer generalStatsXml = new StringBuffer();
        generalStatsXml.append("<GENERAL_STATS STARTING_DATE=\"");
        // Without any session the attribute is written as an empty string.
        if (startingDate != null) generalStatsXml.append(dateFormat.format(startingDate));
        generalStatsXml.append("\">\n");
        generalStatsXml.append("\t<TOT_VISITORS>").append(totVisitors).append("</TOT_VISITORS>\n");
        // Math.round rounds half up to a long, so 2.5 becomes 3 and 2.4 becomes 2.
        generalStatsXml.append("\t<AVG_VISITORS_PER_DAY>").append(Math.round(avgVisitorsPerDay)).append("</AVG_VISITORS_PER_DAY>\n");
        generalStatsXml.append("\t<AVG_SESSION_TIME>").append(Math.round(avgSessionTime)).append("</AVG_SESSION_TIME>\n");
        generalStatsXml.append("\t<AVG_PAGES_PER_USER>").append(Math.round(avgPagesPerUser)).append("</AVG_PAGES_PER_USER>\n");
        generalStatsXml.append("\t<MAX_USERS_MONTH>");
        // The month key is the last day of that month, so MM/yyyy gives the month it belongs to.
        if (maxUsersMonth != null) generalStatsXml.append(monthFormat.format(maxUsersMonth));
        generalStatsXml.append("</MAX_USERS_MONTH>\n");
        generalStatsXml.append("\t<MAX_USERS_IN_MONTH>").append(maxUsersInMonth).append("</MAX_USERS_IN_MONTH>\n");
        generalStatsXml.append("\t<MAX_USERS_DAY>");
        if (maxUsersDay != null) generalStatsXml.append(dateFormat.format(maxUsersDay));
        generalStatsXml.append("</MAX_USERS_DAY>\n");
        generalStatsXml.append("\t<MAX_USERS_IN_DAY>").append(maxUsersInDay).append("</MAX_USERS_IN_DAY>\n");
        generalStatsXml.append("</GENERAL_STATS>");
        st.close();
        return generalStatsXml.toString();
    }

  /**
   * Get the xml list of all visits of the given month
   * @param conn
   * @param month the month to analyze, in MM/yyyy format; the current month if empty
   * @return xml code of the month visits
   * @throws SQLException if a database error occurs
   */
    public static String getMonthVisits(Connection conn, String month) throws SQLException, ParseException {
        // Throws ParseException when month does not parse as MM/yyyy; a null or empty month means
        // the current month.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/yyyy");
        GregorianCalendar gcalendar = new GregorianCalendar();
        String nextMonth;
        String prevMonth;

        if (month == null || "".equals(month)) {
            month = dateFormatter.format((gcalendar.getTime()));
        }

        // After parsing, the calendar sits on the first day of the requested month; it is used for
        // the neighbouring months and the day count.
        gcalendar.setTime(dateFormatter.parse(month));
        // Cloning keeps gcalendar unchanged, so adding or subtracting a month can roll the year:
        // for 12 of a year, next is 01 of the following year and previous is 11.
        GregorianCalendar tempCalendar = (GregorianCalendar)gcalendar.clone();
        tempCalendar.add(Calendar.MONTH, 1);
        nextMonth = dateFormatter.format(tempCalendar.getTime());

        tempCalendar = (GregorianCalendar)gcalendar.clone();
        tempCalendar.add(Calendar.MONTH, -1);
        prevMonth = dateFormatter.format(tempCalendar.getTime());

        // Rows are filtered by the same MM/yyyy text bound as a parameter and grouped by
        // dd/MM/yyyy day strings, one count per day.
        String monthVisitsSql = "SELECT TO_CHAR(" + SESSION_START + ",'dd/MM/yyyy') AS DAY, COUNT(*) AS VISITS FROM " + TRACKING_TABLE_NAME + " WHERE TO_CHAR(" + SESSION_START + ",'MM/yyyy') = ? GROUP BY TO_CHAR(" + SESSION_START + ",'dd/MM/yyyy') ORDER BY DAY ASC";
        PreparedStatement st = conn.prepareStatement(monthVisitsSql);
        st.setString(1, month);
        logger_.debug("SQL VISITE MENSILI: " + monthVisitsSql);
        ResultSet rs = st.executeQuery();

        // Gives the real length of the requested month, for example 29 for February in a leap
        // year, which sizes the array and the XML loop.
        int daysOfMonth = gcalendar.getActualMaximum(Calendar.DATE);
        // Days without any session keep a count of 0 in the output.
        int[] monthVisits = new int[daysOfMonth];
        for (int i=0;i<daysOfMonth;i++) {
            monthVisits[i] = 0;
        }

        while (rs.next()) {
            String date = rs.getString("DAY");
            // The first two characters of the day string are the day of month, so "07/…" maps to 7
            // and is stored at index 6.
            if (date.indexOf(month) > -1) {
                date = date.substring(0,2);
                int dateNumber = Integer.parseInt(date);
                int visits = rs.getInt("VISITS");
                monthVisits[dateNumber-1] = visits;
            }
        }

        StringBuffer xml = new StringBuffer();
        // The month text is escaped because it can come from the caller; prevMonth and nextMonth
        // are produced by the formatter.
        xml.append("<daily_visits month=\"" + StringEscapeUtils.escapeXml(month) + "\">");
        for (int i=0;i<daysOfMonth;i++) {
            xml.append("\n<day>");
            xml.append("\n\t<date>").append(i+1).append("</date>");
            xml.append("\n\t<visits>").append(monthVisits[i]).append("</visits>");
            xml.append("\n</day>");
        }
        xml.append("\n<prev_month>").append(prevMonth).append("</prev_month>");
        xml.append("\n<next_month>").append(nextMonth).append("</next_month>");
        xml.append("\n</daily_visits>");
        rs.close();
        st.close();
        return xml.toString();
    }

  /** Set User's id
   * @param userId String
   */
  public final void setUserId(String userId) {
    // saveToDB writes nothing unless this value is non-null and non-empty.
    userId_ = userId;
  }

  /** Get User Id
   * @return String
   */
  public final String getUserId() {
    return userId_;
  }

  /** Set session id
   */
  public final void setSessionId(String sessionId) {
    sessionId_ = sessionId;
  }

  /**
   * Get session id
   * @return String
   */
  public final String getSessionId() {
    return sessionId_;
  }

  public final void setUniqueIp(String uniqueIp) {
    uniqueIp_ = uniqueIp;
  }

  public final String getUniqueIp() {
    return uniqueIp_;
  }

  public final void setUserAgent(String userAgent) {
    // abbreviate leaves null and short values unchanged; a 200-character agent becomes its first
    // 147 characters plus "...", 150 in all.
    userAgent_ = StringUtils.abbreviate(userAgent, 150);
  }

  public final String getUserAgent() {
    return userAgent_;
  }

  public final void setBrowserName(String browserName) {
    browserName_ = browserName;
  }

  public final String getBrowserName() {
    return browserName_;
  }

  public final void setBrowserVersion(String browserVersion) {
    browserVersion_ = browserVersion;
  }

  public final String getBrowserVersion() {
    return browserVersion_;
  }

  public final void setPlatform(String platform) {
    platform_ = platform;
  }

  public final String getPlatform() {
    return platform_;
  }

  public final void setScreenSize(String screenSize) {
    screenSize_ = screenSize;
  }

  public final String getScreenSize() {
    return screenSize_;
  }

  public Timestamp getSessionEnd() {
    return sessionEnd_;
  }

  /**
   * saveToDB replaces this value with the current time when it saves.
   */
  public void setSessionEnd(Timestamp sessionEnd) {
    sessionEnd_ = sessionEnd;
  }

  public Timestamp getSessionStart() {
    return sessionStart_;
  }

  public void setSessionStart(Timestamp sessionStart) {
    sessionStart_ = sessionStart;
  }

  public long getTrackingId() {
    return trackingId_;
  }

  /**
   * saveToDB replaces this value with a freshly drawn id.
   */
  public void setTrackingId(long trackingId) {
    trackingId_ = trackingId;
  }

  /**
   * Returns the live Vector, so changes made by the caller show up in toXML and saveToDB.
   */
  public Vector getPageInfo() {
    return vPageInfo_;
  }
}
