package com.raltetix.xweb.tracking.statistics;

import com.raltetix.xweb.tracking.hibernateentities.SessionInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Aggregates over stored sessions using named queries. One instance loads the session list once
 * and reuses it for its whole life.
 */
public class Statistics
{
	//	format dd/MM/yyyy
	public static final String DATE_FORMAT = "dd/MM/yyyy";
	
	//	format MM/yyyy
	public static final String MONTH_DATE_FORMAT = "MM/yyyy";
	/**
	 * Total session count alias
	 */
	public static final String TOTAL_COUNT_ALIAS = "TOTAL";
	/**
	 * Grouped date key
	 */
	public static final String DATE_KEY = "DATE";
	
	/**
	 * Day name alias
	 */
	public static final String DAY_ALIAS = "DAY";

	
	public static final String VISIT_ALIAS = "VISIT";
  
  /**
   * Hibernate session provider 
   */
  private Session session_;
  
  /**
   * List of session info
   *  
   */
  private List sessionInfo_;
  
  /**
   * Cached query
   */
  private boolean isSessionInfoLoaded_;
  
  /**
   * Private so every instance is built with a Hibernate session.
   */
  private Statistics( )
  {
    //empty
  }
  
  public Statistics(Session session)
  {
    session_ = session;
  }
  
  /**
   * Method loads all sessionInfo objects and cache this object.
   */
  private void loadSessionInfo() 
  {
    // Once loaded, the list is reused even if new rows are saved later.
    if(isSessionInfoLoaded_)
      return;
    
    Query query = session_.getNamedQuery("getSessionInfo");
    sessionInfo_ = query.list(); 
    isSessionInfoLoaded_ = true;
  }
  
  /**
   * Return a cached list of session information; this list is the 
   * results of getSessionInfo named query.
   *  
   * @return the sessionInfo
   */
  public List getSessionInfo()
  {
    loadSessionInfo();
    
    return sessionInfo_;
  }
  
  /**
   * Returns data minimum since tracking sessions have been saved
   * to database.
   */
  public String getStartingDate()
  {
	  Query query = session_.getNamedQuery("getStartingDate");
	  
	  Date minDate = (Date)query.uniqueResult();
	  
	  SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	  return minDate == null ? null : sdf.format(minDate);
  }
  
  /**
   * Returns total visitors
   */
  public int getTotalVisitors()
  {
    Query query = session_.getNamedQuery("getTotalVisitors");
    // Going through Number accepts whatever numeric type the count query returns.
    Integer tot = new Integer(((Number)query.uniqueResult()).intValue());
    return tot;
  }
  
  /**
   * Returns average pages for user
   */
  public int getAveragePagesPerUser()
  {
    Query query = session_.getNamedQuery("getAveragePagesPerUser");
    List count = query.list();
    
    // Integer average that truncates: values 3 and 4 give 3.
    int result = averageFunction(count);
	//Average Function: return the average result     
	return result;
  }
  
  
  /**
   * Returns the average session time in minute.
   * 
   */
  public int getAverageSessionTime()
  {
    List infoList = getSessionInfo();

    int listSize = 0;
    int totalMinutes = 0;
    for (Iterator i = infoList.iterator(); i.hasNext();)
    {
      SessionInfo info = (SessionInfo) i.next();
      
      // Sessions without an end time are left out of both the total and the count.
      if(info.getSessionEnd() != null)
      {
        long sessionEnd = info.getSessionEnd().getTime();
        long sessionBegin = info.getSessionStart().getTime();
        
        // Milliseconds to whole minutes, truncated: 150000 ms gives 2.
        long diff = (sessionEnd - sessionBegin) / (60 * 1000); // 1 min = 1000 ms * 60
        
        totalMinutes += diff;
        
        listSize++;
      }
    }
    
    // Integer division: 5 minutes over 2 sessions gives 2.
    return listSize == 0 ? 0 : totalMinutes / listSize;
  }
            
  /**
   * Returns map with max users for day and the corrisponding 
   * day;
   */
  public Map getMaxUsersInDay()
  {
      // Same pattern as DATE_FORMAT, so groups are calendar days.
      return groupByFormatDate("dd/MM/yyyy");
  }
  
  /**
   * Returns map with max users for month and the corrisponding 
   * month;
   */
  public Map getMaxUsersInMonth()
  {
      return groupByFormatDate("MM/yyyy");
  }
  
  /**
   * Returns average of visitors per day; 
   */
  public int getAverageVisitorsPerDay()
  {
    List infoList = getSessionInfo();
    
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    
    // Counts every session, including those without an end time.
    int totalSession = infoList.size();
      
    int totalDays = 0;
    String dateMatch = "";
    // A new day is counted at each change from the previous row. This equals the number of
    // distinct days only when the getSessionInfo query returns rows grouped by date.
    for (Iterator i = infoList.iterator(); i.hasNext();)
    {
      SessionInfo info = (SessionInfo) i.next();
      String formattedDate = sdf.format(info.getSessionStart());
      
      if(!formattedDate.equals(dateMatch))
      {
          dateMatch = formattedDate;
          totalDays++;
      }
    }
    
    // 10 sessions over 3 days gives 3.
    return totalDays == 0 ? 0 : totalSession / totalDays;
      
  }
  
  /**
   * List of visitors for month name;
   */
  public List getMonthVisits(String month, String year)
  {
    // Month and year must parse as integers. They appear in the result text exactly as passed;
    // only the day is padded.
    Query query = session_.getNamedQuery("getMonthVisits").setInteger("month", Integer.parseInt(month)).
        setInteger("year", Integer.parseInt(year));
    
    List resultList = new Vector();
    
    List list = query.list();
    for (Iterator i = list.iterator(); i.hasNext(); )
    {
      Map resultMap = new HashMap();
      
      Map dayVisitorMap = (Map) i.next();
      
      // Each row is a map keyed by the query aliases DAY and VISIT.
      Number dayInt = (Number) dayVisitorMap.get(DAY_ALIAS);
      String day = String.valueOf(dayInt); 
  		if ( day != null ) 
  		{
  		  day = day.trim();
  		  
  		  // A single-digit day is padded: 7 becomes "07".
  		  if (day.length() == 1) 
  			  day = "0" + day;
  		}
      Number visitor = (Number) dayVisitorMap.get(VISIT_ALIAS);

      String date = day + "/" + month + "/" + year;
      
      resultMap.put(DAY_ALIAS, date);
      resultMap.put(VISIT_ALIAS, visitor);
      
      resultList.add(resultMap);
    }
    
    return resultList;
  }
  
  
  /**
   * Function for average calculation 
   * 
   * @param integerList list of integer
   * @return average 
   */
  private int averageFunction(List integerList)
  {
	  int size = integerList.size();
	  
	  int total = 0;
	  
	  for (Iterator i = integerList.iterator(); i.hasNext(); )
	  {
		  Number value = (Number)i.next();
		  
		  total = total + value.intValue();
	  }
	  
	  int result = size == 0 ? 0 : total/size;
	  
	  return result;
  }
  
  /**
   * Counts all the session by the same date
   * (or by month).
   * 
   * @param dateFormat format for string that represent the date
   * @return max tot session found by date
   */
  private Map groupByFormatDate(String dateFormat)
  {
      // A null format falls back to DATE_FORMAT.
      SimpleDateFormat sdf = null;
      if (dateFormat == null)
        sdf = new SimpleDateFormat(DATE_FORMAT);
      else
        sdf = new SimpleDateFormat(dateFormat);
      // Holds the running count for each formatted date.
      Map mapGrouped = new HashMap(); // Key: formatted date
            
      Map max = new HashMap();
      int maxCount = 0;
      for (Iterator i = getSessionInfo().iterator(); i.hasNext(); )
      {
          SessionInfo info = (SessionInfo)i.next();
          
          Date data = info.getSessionStart();
          String dataFormatted = sdf.format(data);
          
          int count = 1;
          
          
          Number alreadyMappedValue = (Number)mapGrouped.get(dataFormatted);
          if(alreadyMappedValue != null)
              count = count + alreadyMappedValue.intValue();
          // The strict comparison keeps the first group to reach the top count when there is a
          // tie. The result holds DATE_KEY and TOTAL_COUNT_ALIAS, and is empty when there are no
          // sessions.
          if(count > maxCount)
          {
              maxCount = count;
              max.put(DATE_KEY, dataFormatted);
              max.put(TOTAL_COUNT_ALIAS, new Integer(count));
          }
          mapGrouped.put(dataFormatted, new Integer(count));
      }
      return max;
  }
    
  
}
