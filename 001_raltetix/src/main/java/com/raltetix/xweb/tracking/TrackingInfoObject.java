/*
 * Buffers the pages visited in one tracked session and hands them to Hibernate in batches. addPage
 * stamps each page with a key built from the shared SessionInfo and a running sequence number.
 * getPageHistory returns the pages between startIndex and endIndex, then either drops them or
 * moves startIndex past them, and savePages stores the SessionInfo followed by that returned
 * range. The list and index updates happen under the object's lock.
 */
package com.raltetix.xweb.tracking;

import com.raltetix.xweb.tracking.hibernateentities.PageInfo;
import com.raltetix.xweb.tracking.hibernateentities.PageInfoKey;
import com.raltetix.xweb.tracking.hibernateentities.SessionInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class TrackingInfoObject
{
    Logger logger_ = Logger.getLogger(TrackingInfoObject.class.getName());
    
    LinkedList pageHistory_ = new LinkedList();
    /**
     *  Indicates where the last treated object was placed in the list.
     */
    int startIndex = 0;
    /**
     * Indicates the total size of the list;
     */
    int endIndex = 0;
    SessionInfo sessionInfo_;
    /**
     * Next sequence number for a page key; it starts at 0 and grows by one per added page, so keys
     * made by one object never repeat.
     */
    long sequenceIndex = 0;
    boolean sessionSaved = false;
    
    public TrackingInfoObject(SessionInfo session)
    {
        sessionInfo_ = session;
    }
    
    public synchronized void addPage(PageInfo page)
    {
        PageInfoKey pKey = new PageInfoKey(sessionInfo_, sequenceIndex++);
        page.setId(pKey);
        page.setSession(getSessionInfo());
        pageHistory_.add(page);
        // Keeps endIndex equal to the list size so the next getPageHistory includes this page.
        endIndex++;
    }
        
    public List getFullPageHistory()
    {
        return pageHistory_;
    }
    
    public List getPageHistory(boolean holdHistory)
    {
        List retList = null;
        
        synchronized(this) 
        {
                // An empty buffer returns a new empty list, not the live list.
                if(pageHistory_.size() == 0)
                    return new LinkedList();
                
                // The shallow copy keeps the returned view valid after the live list is trimmed
                // below; e.g. with 5 pages, startIndex 3 and endIndex 5, it returns pages 3 and 4.
                retList = ((List)pageHistory_.clone()).subList(startIndex, endIndex);
                // With hold, startIndex jumps to endIndex so the next call returns only pages
                // added after this one; the debug lines below run in both cases.
                if(!holdHistory)
                {
                    // Without hold, the returned pages are removed from the live list: in the
                    // example 3 pages remain, startIndex becomes 0 and endIndex 3.
                    pageHistory_.subList(startIndex, endIndex).clear();
                    startIndex = 0;
                    endIndex = pageHistory_.size();
                }
                else
                    startIndex = endIndex;
                    logger_.debug("Page history size: " + pageHistory_.size());
                    logger_.debug("Start index: " + startIndex);
                    logger_.debug("End index: " + endIndex);
        }
        
        return retList;
    }
    
    public void savePages(Session session, boolean holdHistory)
    {
        // First save the session info;
        session.saveOrUpdate(sessionInfo_);
        
       // Which pages are stored, and whether they stay in the buffer, is decided by getPageHistory
       // with the same holdHistory flag.
       Iterator currentHistory = getPageHistory(holdHistory).iterator();
       
       while(currentHistory.hasNext())
       { 
           PageInfo currentPage = (PageInfo)currentHistory.next(); 
           
           session.save(currentPage);
       }     
    }
    
    public long getPageHistorySize()
    {
        return pageHistory_.size();
    }

    /**
     * @return Returns the sessionInfo.
     */
    public SessionInfo getSessionInfo()
    {
        return sessionInfo_;
    }

    /**
     * @param sessionInfo The sessionInfo to set.
     */
    public void setSessionInfo(SessionInfo sessionInfo)
    {
        sessionInfo_ = sessionInfo;
    }
    
    
    
}
