/*
 * Holds one page hit for a tracked session: trackInfo fills in the time, the requested path and
 * the referrer path from the request, and TrackingInfoObject sets its key and owning session
 * before it is saved.
 */
package com.raltetix.xweb.tracking.hibernateentities;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class PageInfo implements Serializable
{
    Date accessTime_;
    String pageName_;
    String referrer_;
    SessionInfo session;
    
    PageInfoKey id;
    URL referrerUrl_;
    
    /**
     * This method extracts the tracking info from the request object.
     */
    public void trackInfo(HttpServletRequest request)
    {
        setAccessTime(new Date());
        
        setPageName(request.getRequestURI());
        
        try
        {
            // A null or unparsable referer header makes the constructor throw, so both
            // referrerUrl_ and referrer_ keep their earlier values.
            referrerUrl_ = new URL(request.getHeader("referer"));
            setReferrer(referrerUrl_.getPath());
        }
        catch (MalformedURLException e)
        {
            // missing or malformed referrer: nothing to record
        }
    }
    
    
    
    public Date getAccessTime()
    {
        return accessTime_;
    }
    
    public void setAccessTime(Date accessTime)
    {
        this.accessTime_ = accessTime;
    }
    
    public String getReferrer()
    {
        return referrer_;
    }
    
    public void setReferrer(String referrer)
    {
        // Keeps at most the first 80 characters, e.g. a 100-character path is cut to 80; a null
        // argument throws NullPointerException.
        this.referrer_ = referrer.length() <= 80 ? referrer : referrer.substring(0,80);
    }
    
    public String getPageName()
    {
        return pageName_;
    }
    
    public void setPageName(String pageName)
    {
        // Same 80-character cut as setReferrer; in trackInfo the value comes from getRequestURI.
        this.pageName_ = pageName.length() <= 80 ? pageName : pageName.substring(0,80);
    }



    public PageInfoKey getId()
    {
        return id;
    }



    public void setId(PageInfoKey id)
    {
        this.id = id;
    }



    public SessionInfo getSession()
    {
        return session;
    }



    public void setSession(SessionInfo session)
    {
        this.session = session;
    }



    public URL getReferrerUrl()
    {
        return referrerUrl_;
    }



    public void setReferrerUrl(URL referrerUrl)
    {
        this.referrerUrl_ = referrerUrl;
    }



  

    
    
}
