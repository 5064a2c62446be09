/*
 * Describes one HTTP session for tracking: trackInfo copies the session id, creation time and user
 * id from the request's session, and trackSessionEnd stamps the end time. The remaining members
 * are plain accessors used for persistence.
 */
package com.raltetix.xweb.tracking.hibernateentities;

import com.raltetix.xweb.users.AnonimousUser;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SessionInfo implements Serializable
{
    private static final long serialVersionUID = 3239916192539702776L;
    
    private long id_;
    private String userId_;
    private String sessionId_;
    private Date sessionStart_;
    private Date sessionEnd_;
    private Set pages_;
    
    
    public void trackInfo(HttpServletRequest request)
    {
        // getSession() creates a session when the request has none, so a creation time and id are
        // always available here.
        HttpSession session = request.getSession();
        // The start comes from the session's creation time, not the current time, so it is the
        // same however late trackInfo runs.
        setSessionStart(new Date(session.getCreationTime()));
        setSessionId(session.getId());
        User user = (User)session.getAttribute("LOGGED_USER");
        
        // LOGGED_USER must be set: a null value fails every instanceof test and reaches getClass,
        // throwing NullPointerException; other User types are recorded by their simple class name.
        if(user instanceof LoggedUser)
            setUserId(((LoggedUser)user).getId());
        else if(user instanceof AnonimousUser)
            setUserId("<anonymous>");
        else
            setUserId(user.getClass().getSimpleName());
    }
    
    public void trackSessionEnd(HttpSession session)
    {
        // The session argument is not read; the end is the time of this call.
        setSessionEnd(new Date());
    }
    public Set getPages()
    {
        return pages_;
    }
    public void setPages(Set pages)
    {
        this.pages_ = pages;
    }
    public Date getSessionEnd()
    {
        return sessionEnd_;
    }
    public void setSessionEnd(Date sessionEnd)
    {
        this.sessionEnd_ = sessionEnd;
    }
    public String getSessionId()
    {
        return sessionId_;
    }
    public void setSessionId(String sessionId)
    {
        this.sessionId_ = sessionId;
    }
    public Date getSessionStart()
    {
        return sessionStart_;
    }
    public void setSessionStart(Date sessionStart)
    {
        this.sessionStart_ = sessionStart;
    }
    public String getUserId()
    {
        return userId_;
    }
    public void setUserId(String userId)
    {
        this.userId_ = userId;
    }
    public long getId()
    {
        return id_;
    }
    public void setId(long id)
    {
        this.id_ = id;
    }
}
