package com.raltetix.xweb.tracking.statistics;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Tracking info class which contains the overall tracking information: user name, session details,
 * pages visited by the session etc.
 * 
 * This class represents the parent table TB_TRACKING (primary key TRACKING_ID); each session may
 * have several TrackingInfo.PageInfo objects (from the child table TB_PAGES).
 */
public class TrackingInfo implements Serializable {
    /**
     * Log4j logger instance.
     */
    private static final Logger logger_ = Logger
            .getLogger(TrackingInfo.class.getName());

    /**
     * Table and field names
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
     * tracking id
     */
    private long trackingId_ = 0;

    /**
     * User id
     */
    private String userId_ = null;

    /**
     * Session id
     */
    private String sessionId_ = null;

    /**
     * Session start date.
     */
    private Timestamp sessionStart_ = null;

    /**
     * Session end date.
     */
    private Timestamp sessionEnd_ = null;

    /**
     * User IP
     */
    private String uniqueIp_ = null;

    /**
     * User agent browser info.
     */
    private String userAgent_ = null;

    /**
     * Name of user's browser.
     */
    private String browserName_ = null;

    /**
     * Version of the user browser
     */
    private String browserVersion_ = null;

    /**
     * The user platform.
     */
    private String platform_ = null;

    /**
     * The user screen size.
     */
    private String screenSize_ = null;

    /**
     * Contains objects of type PageInfo.
     */
    private Vector vPageInfo_ = null;

    /**
     * Temporal number for counting page visits in current session. It is used
     * only for page info.
     */
    private int number_ = 0;

    /**
     * Tracking page info class. Contains the information for a single page
     * (from TB_PAGES).
     */
    public class PageInfo implements Serializable {
        /**
         * Table and field names
         */
        public static final String PAGES_TABLE_NAME = "TB_PAGES";
        /**
         * This column links each TB_PAGES row to its parent TB_TRACKING row and has the same name
         * as the parent's key column.
         */
        public static final String TRACKING_ID = "TRACKING_ID";
        public static final String SEQUENCE_NUMBER = "SEQUENCE_NUMBER";
        public static final String PAGE_NAME = "PAGE_NAME";
        public static final String ACCESS_TIME = "ACCESS_TIME";

        /**
         * Page name
         */
        private String pageName_;

        /**
         * The access time
         */
        private Timestamp accessTime_;

        /**
         * Sequence number. It is used only for statistics.
         */
        private int seqNumber_;

        /**
         * Constructor.
         * 
         * @param pageName
         * @param accessTime
         * @param number
         */
        public PageInfo(String pageName, Timestamp accessTime, int number) {
            // PageInfo is an inner class, so it can only be created from a TrackingInfo, as
            // trackPage does. Serializing a PageInfo also serializes the enclosing TrackingInfo.
            pageName_ = pageName;
            accessTime_ = accessTime;
            seqNumber_ = number;
        }

        /**
         * Returns the access time.
         * 
         * @return accessTime_
         */
        public Timestamp getAccessTime() {
            return accessTime_;
        }

        /**
         * Returns the name of page.
         * 
         * @return page name
         */
        public String getPageName() {
            return pageName_;
        }

        /**
         * It is used only for statistics. Returns 'number' of current page for
         * current session.
         * 
         * @return seqNumber_
         */
        public int getSequenceNumber() {
            return seqNumber_;
        }
    }

    /**
     * Constructor.
     * 
     * @param sessionId
     */
    public TrackingInfo(String sessionId) {
        sessionId_ = sessionId;
        // The session start is taken at construction time. The session end remains null until it
        // is set.
        sessionStart_ = new Timestamp(System.currentTimeMillis());
        // The list is created here because toXML and trackPage use it without checking for null.
        vPageInfo_ = new Vector();
    }

    /**
     * Returns the tracking information as an XML string in the following
     * format:
     * 
     * <TrackingInfo> 
     *     <trackingID/> 
     *     <sessionID/> 
     *     <userID/>  
     *     <sessionStart/> 
     *     <sessionEnd/> 
     *     <uniqueIP/> 
     *     <userAgent/> 
     *     <browserName/> 
     *     <browserVersion/> 
     *     <platform/> 
     *     <screenSize/> 
     *     <pageInfo>
     *        <pageName/>
     *        <accessTime/>
     *        <seqNumber/>
     *     </pageInfo>
     *     ...
     * </TrackingInfo>
     * 
     * @return the XML string
     */
    public String toXML () {
        StringBuffer xml = new StringBuffer();
        xml.append("<TrackingInfo>\n");
        // The tracking id stays 0 until setTrackingId is called.
        xml.append("\t<trackingID>").append(trackingId_).append("</trackingID>\n");
        // String.valueOf turns a null field into the text "null" before escaping, so unset fields
        // appear as "null" instead of failing.
        xml.append("\t<sessionID>").append(escapeXml(String.valueOf(sessionId_))).append("</sessionID>\n");
        xml.append("\t<userID>").append(escapeXml(String.valueOf(userId_))).append("</userID>\n");
        // Timestamps are appended without escaping. A null timestamp is written as "null", which
        // is the case for sessionEnd until setSessionEnd is called.
        xml.append("\t<sessionStart>").append(sessionStart_).append("</sessionStart>\n");
        xml.append("\t<sessionEnd>").append(sessionEnd_).append("</sessionEnd>\n");
        xml.append("\t<uniqueIP>").append(escapeXml(String.valueOf(uniqueIp_))).append("</uniqueIP>\n");
        xml.append("\t<userAgent>").append(escapeXml(String.valueOf(userAgent_))).append("</userAgent>\n");
        xml.append("\t<browserName>").append(escapeXml(String.valueOf(browserName_))).append("</browserName>\n");
        xml.append("\t<browserVersion>").append(escapeXml(String.valueOf(browserVersion_))).append("</browserVersion>\n");
        xml.append("\t<platform>").append(escapeXml(String.valueOf(platform_))).append("</platform>\n");
        xml.append("\t<screenSize>").append(escapeXml(String.valueOf(screenSize_))).append("</screenSize>\n");
        // Pages are written in the order trackPage added them, which is visit order.
        for (int i = 0; i < vPageInfo_.size(); i++) {
            xml.append("\t<pageInfo>\n");
            xml.append("\t\t<pageName>").append(escapeXml(String.valueOf(((PageInfo)vPageInfo_.get(i)).getPageName()))).append("</pageName>\n");
            xml.append("\t\t<accessTime>").append(((PageInfo)vPageInfo_.get(i)).getAccessTime()).append("</accessTime>\n");
            xml.append("\t\t<seqNumber>").append(((PageInfo)vPageInfo_.get(i)).getSequenceNumber()).append("</seqNumber>\n");
            xml.append("\t</pageInfo>\n");
        }
        xml.append("</TrackingInfo>\n");
        return xml.toString();
    }

    /**
     * Adds the information for a visited page to the list.
     * 
     * @param pageName
     *            - The name of visited page.
     */
    public void trackPage(String pageName) {
        // Adding the visited page to the list
        logger_.debug("Visiting page " + pageName);
        // The counter is incremented before the page is created, so the first page visited gets
        // sequence number 1 and later pages follow in visit order.
        number_++;
        vPageInfo_.add(new PageInfo(pageName, new Timestamp(System
                .currentTimeMillis()), number_));
    }

    /**
     * Returns the general statistics as an XML string. For information about
     * each value refer to Statistics class.
     * 
     * @param session
     *            The Hibernate session.
     * @return Statistics information as a XML string.
     * @throws SQLException 
     */
    public static String getGeneralStatsXml(Session session) throws SQLException {
        // Data that is needed for general statistics
        String startingDate = null;
        int totVisitors = 0;
        double avgVisitorsPerDay = 0;
        double avgSessionTime = 0;
        double avgPagesPerUser = 0;
        int maxUsersInMonth = 0;
        String maxUsersMonth = null;
        int maxUsersInDay = 0;
        String maxUsersDay = null;

        Map tmpMap = null;
        Statistics statistics = new Statistics(session);

        // Getting general statistics
        startingDate = statistics.getStartingDate();
        totVisitors = statistics.getTotalVisitors();
        avgPagesPerUser = statistics.getAveragePagesPerUser();
        avgVisitorsPerDay = statistics.getAverageVisitorsPerDay();
        avgSessionTime = statistics.getAverageSessionTime();
        tmpMap = statistics.getMaxUsersInMonth();
        // The map must hold a non-null TOTAL entry, otherwise intValue fails. TOTAL is read
        // through Number, so any numeric column type works.
        maxUsersInMonth = ((Number) tmpMap.get("TOTAL")).intValue();
        maxUsersMonth = (String) tmpMap.get("DATE");
        tmpMap = statistics.getMaxUsersInDay();
        maxUsersInDay = ((Number) tmpMap.get("TOTAL")).intValue();
        maxUsersDay = (String) tmpMap.get("DATE");

        StringBuffer generalStatsXml = new StringBuffer();
        generalStatsXml.append("<GENERAL_STATS STARTING_DATE=\"");
        // When there is no starting date, the attribute is written empty, as STARTING_DATE="".
        if (startingDate != null) {
            generalStatsXml.append(startingDate);
        }
        generalStatsXml.append("\">\n");
        generalStatsXml.append("\t<TOT_VISITORS>").append(totVisitors).append(
                "</TOT_VISITORS>\n");
        // Math.round writes the averages as whole numbers, so 12.5 becomes 13 and 12.49 becomes
        // 12.
        generalStatsXml.append("\t<AVG_VISITORS_PER_DAY>").append(
                Math.round(avgVisitorsPerDay)).append(
                "</AVG_VISITORS_PER_DAY>\n");
        generalStatsXml.append("\t<AVG_SESSION_TIME>").append(
                Math.round(avgSessionTime)).append("</AVG_SESSION_TIME>\n");
        generalStatsXml.append("\t<AVG_PAGES_PER_USER>").append(
                Math.round(avgPagesPerUser)).append("</AVG_PAGES_PER_USER>\n");
        generalStatsXml.append("\t<MAX_USERS_MONTH>");
        // When no month is known, the element is written empty rather than omitted.
        if (maxUsersMonth != null) {
            generalStatsXml.append(maxUsersMonth);
        }
        generalStatsXml.append("</MAX_USERS_MONTH>\n");
        generalStatsXml.append("\t<MAX_USERS_IN_MONTH>").append(
                maxUsersInMonth).append("</MAX_USERS_IN_MONTH>\n");
        generalStatsXml.append("\t<MAX_USERS_DAY>");
        // When no day is known, the element is written empty rather than omitted.
        if (maxUsersDay != null) {
            generalStatsXml.append(maxUsersDay);
        }
        generalStatsXml.append("</MAX_USERS_DAY>\n");
        generalStatsXml.append("\t<MAX_USERS_IN_DAY>").append(maxUsersInDay)
                .append("</MAX_USERS_IN_DAY>\n");
        generalStatsXml.append("</GENERAL_STATS>");
        return generalStatsXml.toString();
    }

    /**
     * Returns the users number for every day of the requested month. The
     * returned XML string is in next format:
     * 
     * <daily_visits month = "09/2005"> <day> <date>1</date>
     * <visits>150</visits> </day> ... <prev_month>08/2005</prev_month>
     * <next_month>10/2005</next_month> </daily_visits>
     * 
     * where month attribute indicates the month for next statistics. If it is
     * null then the statistics for current month will be returned. The "prev"
     * and "next" tags hold the months before and after the requested one.
     * 
     * @param session
     *            The Hibernate session.
     * @param month
     *            - statistics for which month will be returned.
     * @return users number for every day of requested month.
     * @throws ParseException 
     * @throws SQLException 
     */
    public static String getMonthVisits(Session session, String month)
            throws SQLException, ParseException {
        // Creating date parser
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/yyyy");
        // Getting the current date
        GregorianCalendar gcalendar = new GregorianCalendar();
        // If the requested month is null then return stats for current month
        if (month == null || "".equals(month)) {
            // The current month is formatted with the same MM/yyyy pattern that is parsed below,
            // so the default value always parses.
            month = dateFormatter.format(gcalendar.getTime());
        }

        /* Only the month number (i.e. 01 - 12 for January - December) is passed to the query */
        String monthParam = month.substring(0, 2);

        // Changing the calendar to the requested date
        gcalendar.setTime(dateFormatter.parse(month));

        // Getting the next month based on current month
        GregorianCalendar tempCalendar = (GregorianCalendar) gcalendar.clone();
        // Adding a month rolls the year over when needed, so "12/2005" gives "01/2006".
        tempCalendar.add(GregorianCalendar.MONTH, +1);
        String nextMonth = dateFormatter.format(tempCalendar.getTime());
        // Getting the previous month based on current month
        tempCalendar = (GregorianCalendar) gcalendar.clone();
        // Subtracting a month also crosses the year boundary, so "01/2005" gives "12/2004".
        tempCalendar.add(GregorianCalendar.MONTH, -1);
        String prevMonth = dateFormatter.format(tempCalendar.getTime());

        Statistics statistics = new Statistics(session);
        // Getting users number for every day of requested month
        List daysList = statistics.getMonthVisits(monthParam, String.valueOf(gcalendar.get(Calendar.YEAR)));

        // Creating an array of integers of size 'n' where 'n' is
        // the number of days in current month
        int daysOfMonth = gcalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        int dateNumber;
        int[] monthVisits = new int[daysOfMonth];
        // Days that have no row in the query result keep 0 visits in the output.
        for (int i = 0; i < daysOfMonth; i++) {
            monthVisits[i] = 0;
        }

        // Processing Statistics Iterator object which contains the
        // DAY date and VISIT visits number.
        Iterator daysIterator = daysList.iterator();
        Map dayVisitorMap;
        while (daysIterator.hasNext()) {
            dayVisitorMap = (Map) daysIterator.next();
            String date = (String) dayVisitorMap.get("DAY");
            // Getting the month of current date and comparing it with
            // parameter month
            if (date.indexOf(month) > -1) {
                // The DAY value must start with a two-digit day of the month, so "05/09/2005"
                // gives "05" and then the day number 5.
                date = date.substring(0, 2);
                dateNumber = Integer.parseInt(date);
                // VISIT is read through Number, so any numeric type the query returns is accepted.
                int visits = ((Number) dayVisitorMap.get("VISIT")).intValue();
                // Day numbers run from 1, so day 5 goes into slot 4. The day must lie between 1
                // and daysOfMonth or the array index is out of range.
                monthVisits[dateNumber - 1] = visits;
            }
        }

        // Filling the statistics XML
        StringBuffer xml = new StringBuffer();
        xml.append("<daily_visits month=\"");
        // The month comes from the caller, so it is escaped for the attribute. The previous and
        // next months are produced by the formatter and contain only digits and '/'.
        xml.append(escapeXml(month)).append("\">");
        for (int i = 0; i < daysOfMonth; i++) {
            xml.append("\n<day>");
            // The slot index is converted back to a day number, so slot 0 is written as day 1.
            xml.append("\n\t<date>").append(i + 1).append("</date>");
            xml.append("\n\t<visits>").append(monthVisits[i]).append(
                    "</visits>");
            xml.append("\n</day>");
        }
        xml.append("\n<prev_month>").append(prevMonth).append("</prev_month>");
        xml.append("\n<next_month>").append(nextMonth).append("</next_month>");
        xml.append("\n</daily_visits>");
        return xml.toString();
    }

    /**
     * Escapes the XML special characters of the given text.
     * 
     * @param text
     *            - the text to escape.
     * @return the escaped text.
     */
    private static String escapeXml(String text) {
        // The text must not be null, which is why callers wrap values in String.valueOf first.
        // Both quote characters are escaped, so the result fits in element content and in quoted
        // attributes. For example, "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&apos;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Sets the userID.
     * 
     * @param userId
     */
    public final void setUserId(String userId) {
        userId_ = userId;
    }

    /**
     * Returns the user ID.
     * 
     * @return the userId_
     */
    public final String getUserId() {
        return userId_;
    }

    /**
     * @param sessionId
     *            The sessionId_ to set.
     */
    public final void setSessionId(String sessionId) {
        sessionId_ = sessionId;
    }

    /**
     * Returns the session ID.
     * 
     * @return the sessionId_
     */
    public final String getSessionId() {
        return sessionId_;
    }

    /**
     * @param uniqueIp
     *            The uniqueIp_ to set.
     */
    public final void setUniqueIp(String uniqueIp) {
        uniqueIp_ = uniqueIp;
    }

    /**
     * Returns the IP address.
     * 
     * @return the uniqueIp_
     */
    public final String getUniqueIp() {
        return uniqueIp_;
    }

    /**
     * @param userAgent
     *            The userAgent_ to set.
     */
    public final void setUserAgent(String userAgent) {
        userAgent_ = userAgent;
    }

    /**
     * Returns the user agent info.
     * 
     * @return the userAgent_
     */
    public final String getUserAgent() {
        return userAgent_;
    }

    /**
     * @param browserName
     *            The browserName_ to set.
     */
    public final void setBrowserName(String browserName) {
        browserName_ = browserName;
    }

    /**
     * Returns the name of the browser.
     * 
     * @return the browserName_
     */
    public final String getBrowserName() {
        return browserName_;
    }

    /**
     * @param browserVersion
     *            The browserVersion_ to set.
     */
    public final void setBrowserVersion(String browserVersion) {
        browserVersion_ = browserVersion;
    }

    /**
     * Returns the browser version.
     * 
     * @return the browserVersion_
     */
    public final String getBrowserVersion() {
        return browserVersion_;
    }

    /**
     * @param platform
     *            The platform_ to set.
     */
    public final void setPlatform(String platform) {
        platform_ = platform;
    }

    /**
     * Returns the user platform.
     * 
     * @return the platform_
     */
    public final String getPlatform() {
        return platform_;
    }

    /**
     * @param screenSize
     *            The screenSize_ to set.
     */
    public final void setScreenSize(String screenSize) {
        screenSize_ = screenSize;
    }

    /**
     * Returns the user screen size.
     * 
     * @return the screenSize_
     */
    public final String getScreenSize() {
        return screenSize_;
    }

    /**
     * Returns the session end date.
     * 
     * @return The sessionEnd.
     */
    public Timestamp getSessionEnd() {
        return sessionEnd_;
    }

    /**
     * Sets the session end date.
     * 
     * @param sessionEnd
     *            The sessionEnd to set.
     */
    public void setSessionEnd(Timestamp sessionEnd) {
        sessionEnd_ = sessionEnd;
    }

    /**
     * Returns the session start date.
     * 
     * @return The sessionStart.
     */
    public Timestamp getSessionStart() {
        return sessionStart_;
    }

    /**
     * Sets the session start date.
     * 
     * @param sessionStart
     *            The sessionStart to set.
     */
    public void setSessionStart(Timestamp sessionStart) {
        sessionStart_ = sessionStart;
    }

    /**
     * Returns the tracking id.
     * 
     * @return trackingId_
     */
    public long getTrackingId() {
        return trackingId_;
    }

    /**
     * Sets the tracking id.
     * 
     * @param trackingId
     */
    public void setTrackingId(long trackingId) {
        trackingId_ = trackingId;
    }

    /**
     * Returns a vector with information about pages visited from this
     * session.
     * 
     * @return The vPageInfo_
     */
    public Vector getPageInfo() {
        // This returns the live vector itself, so any change the caller makes shows up in later
        // toXML output.
        return vPageInfo_;
    }
}
