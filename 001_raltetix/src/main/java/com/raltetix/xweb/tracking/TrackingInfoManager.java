/*
 * Singleton that collects per-session browsing data in memory and saves it through Hibernate. init
 * reads the "tracking-config" element, picks the SessionInfo and PageInfo classes, optionally
 * starts an AutoSaver thread and publishes itself in the servlet context. trackPage adds one
 * PageInfo per request to the session's TrackingInfoObject. dumpInfo saves every entry,
 * terminateSession saves and drops one session, and terminate stops the saver and saves a last
 * time. Request threads and the saver thread share trackingInfo_ and sessions_, which are
 * synchronized maps keyed by session id.
 */
package com.raltetix.xweb.tracking;

import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.initialization.Initializable;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.tracking.hibernateentities.PageInfo;
import com.raltetix.xweb.tracking.hibernateentities.SessionInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class TrackingInfoManager implements Initializable
{
  private static final Logger logger_ = Logger.getLogger(TrackingInfoManager.class);

  /** Name of the tracking info manager attribute in the servlet context. */
  public static final String CONTEXT_ATTR_NAME = "TrackingInfoManager";

  private static final String TRACKING_ROOT_TAG = "tracking-config";
  private static final String SESSION_INFO_CONFIG_TAG = "session-info";
  private static final String PAGE_INFO_CONFIG_TAG = "page-info";
  private static final String AUTO_SAVE_ATTR = "autoSave";
  private static final String HOLD_PAGES = "holdPagesAfterSave";
  private static final String IMPLEMENTOR = "class";

  private static TrackingInfoManager instance_;


  /**
   * Set by init and read by getSessionInfoImplementor and getPageInfoImplementor, so init must run
   * before those lookups.
   */
  Element root;
  // Map used to hold all the tracking info for all the active sessions
  Map trackingInfo_;
  // Map (session id->session) used to kill the sessions with the forced exit
  // form the Tracking Info
  Map sessions_;
  // Auto dumper runnable
  AutoSaver autoSave;
  // Thread running the auto dumper
  Thread autoSaveThread;


  public static TrackingInfoManager getInstance()
  {
    if (instance_ == null)
      instance_ = new TrackingInfoManager();
    return instance_;
  }


  private TrackingInfoManager()
  {
    trackingInfo_ = Collections.synchronizedMap(new HashMap());
    sessions_ = Collections.synchronizedMap(new HashMap());

  }


  public void init(Element element, ServletContext context)
  {
    root = XmlConfigurationHelper.getChildElementByTagName(element, TRACKING_ROOT_TAG);
    // The implementor fields are still null here, so these calls read the configuration and cache
    // the classes.
    sessionImpl_ = getSessionInfoImplementor();
    pagesImpl_ = getPageInfoImplementor();

    // The value is in milliseconds: 60000 saves once a minute and is logged as 60 seconds. Zero or
    // a missing attribute disables autosave, and a non-numeric value throws NumberFormatException.
    long autoSaveTime = 0;
    if (root.hasAttribute(AUTO_SAVE_ATTR))
      autoSaveTime = Long.parseLong(root.getAttribute(AUTO_SAVE_ATTR));
    if (root.hasAttribute(HOLD_PAGES))
      holdPages = new Boolean(root.getAttribute(HOLD_PAGES)).booleanValue();
    logger_.info("holdPagesAfterSave: " + holdPages);

    if (autoSaveTime > 0)
    {
      autoSave = new AutoSaver(autoSaveTime);
      logger_.info("Starting autosaver. Cycle : " + autoSaveTime/1000 + " seconds ");
      autoSaveThread = new Thread(autoSave);
      autoSaveThread.start();
    } else
    {
      logger_.info("AutoSave disabled");
    }


    // TrackingFilter and DumpTrackingInfoAction find the manager through this attribute.
    context.setAttribute(CONTEXT_ATTR_NAME, this);
  }

  public void terminate(ServletContext context) throws Exception
  {
    logger_.info("dumping last info");
    if (autoSave != null)
    {
      logger_.debug("Stopping autosave");
      autoSave.stop();
      // The saver is stopped and joined before the final dump, so the two saves never run at the
      // same time.
      autoSaveThread.join();
      dumpInfo();
    } else
    {
      dumpInfo();
    }
    trackingInfo_.clear();
    context.removeAttribute(TrackingInfoManager.CONTEXT_ATTR_NAME);
  }

  public void terminateSession(HttpSession session)
  {
    logger_.info("Terminating session: " + session.getId());
    // The entry is removed before saving, so a later dumpInfo will not save this session again; a
    // session that was never tracked returns here.
    TrackingInfoObject tracking = (TrackingInfoObject) trackingInfo_.remove(session.getId());
    sessions_.remove(session.getId());
    if (tracking == null)
    {
      return;
    }
    Session hibernateSession = null;
    try
    {

      hibernateSession = DataSourcesManager.getInstance().getHibernateSession();
      SessionInfo sessionInfo = tracking.getSessionInfo();
      sessionInfo.trackSessionEnd(session);
      // Passes false as the hold flag, whereas dumpInfo() passes the configured holdPages.
      tracking.savePages(hibernateSession, false);
      // flush sends pending changes to the database before the Hibernate session is closed.
      hibernateSession.flush();
    }
    catch (NamingException ne)
    {
      // Only NamingException is caught; other exceptions reach the caller after the Hibernate
      // session is closed.
      logger_.error("Unable to get Hibernate Datasource.", ne);
    }
    finally
    {
      if (hibernateSession != null)
      {
        hibernateSession.close();
      }
    }
  }


  public void trackPage(HttpServletRequest request)
  {

    TrackingInfoObject tracking = (TrackingInfoObject)
            trackingInfo_.get(request.getSession().getId());
    SessionInfo sessionInfo = null;
    try
    {
      // A missing entry means this is the session's first tracked request, so its SessionInfo and
      // the session itself are registered.
      if (tracking == null)
      {
        // create the surrogates of a tracking tuple
        logger_.debug("Creating session: " + request.getSession().getId());
        // newInstance calls the no-argument constructor of the configured class.
        sessionInfo = (SessionInfo) sessionImpl_.newInstance();
        tracking = new TrackingInfoObject(sessionInfo);
        trackingInfo_.put(request.getSession().getId(), tracking);
        sessions_.put(request.getSession().getId(), request.getSession());
      } else
      {
        sessionInfo = tracking.getSessionInfo();
      }

      // now track info (sessionInfo contains the page infos)
      sessionInfo.trackInfo(request);

      // create and add a new pageInfo entry to the sessionInfo
      PageInfo currentPage = (PageInfo) pagesImpl_.newInstance();
      currentPage.trackInfo(request);
      tracking.addPage(currentPage);
    }
    catch (Exception e)
    {
      // Any failure is logged and swallowed, so tracking problems do not break the request.
      logger_.error("Unable to track page info.", e);
    }
  }


  /**
   * Default for dumpInfo(); init sets it from the holdPagesAfterSave attribute.
   */
  boolean holdPages = false;


  public void dumpInfo()
  {
    dumpInfo(holdPages);
  }


  public void dumpInfo(boolean holdHistory)
  {
    Session session = null;
    try
    {
      session = DataSourcesManager.getInstance().getHibernateSession();
      // tracking info object contains only session data +
      // vector of pages
      synchronized (trackingInfo_)
      {
        for (Iterator trackingValues = trackingInfo_.values().iterator();
                trackingValues.hasNext();)
        {
          TrackingInfoObject tracking = (TrackingInfoObject) trackingValues.next();
          tracking.savePages(session, holdHistory);
        }
      }
      session.flush();
    }
    catch (NamingException ne)
    {
      logger_.error("Unable to get Hibernate Datasource.", ne);
    }
    finally
    {
      if (session != null)
      {
        session.close();
      }
    }
  }


  /**
   * Cached on first lookup, so the configuration is read at most once for each class.
   */
  Class sessionImpl_;
  Class pagesImpl_;


  public Class getSessionInfoImplementor()
  {
    // it has been already set
    if (sessionImpl_ != null)
      return sessionImpl_;
    Element sessionInfoConfig = XmlConfigurationHelper.
            getChildElementByTagName(root, SESSION_INFO_CONFIG_TAG);
    if (sessionInfoConfig.hasAttribute(IMPLEMENTOR))
    {
      String className = sessionInfoConfig.getAttribute(IMPLEMENTOR);
      try
      {
        logger_.info("Loading session implementor: " + className);
        sessionImpl_ = Class.forName(className);
      }
      catch (ClassNotFoundException cnf)
      {
        // An unknown class name falls back to SessionInfo instead of failing init.
        logger_.info("Class " + className + " not found. Using default.");
        sessionImpl_ = SessionInfo.class;
      }
    } else
    {
      logger_.info("No class attribute found  for " + SESSION_INFO_CONFIG_TAG + ". Using default");
      sessionImpl_ = SessionInfo.class;
    }

    return sessionImpl_;
  }

  public Class getPageInfoImplementor()
  {
    // it has been already set
    if (pagesImpl_ != null)
      return pagesImpl_;
    Element sessionInfoConfig = XmlConfigurationHelper.
            getChildElementByTagName(root, PAGE_INFO_CONFIG_TAG);
    if (sessionInfoConfig.hasAttribute(IMPLEMENTOR))
    {
      String className = sessionInfoConfig.getAttribute(IMPLEMENTOR);
      try
      {
        logger_.info("Loading pages implementor: " + className);
        pagesImpl_ = Class.forName(className);
      }
      catch (ClassNotFoundException cnf)
      {
        // An unknown class name falls back to PageInfo instead of failing init.
        logger_.info("Class " + className + " not found. Using default.");
        pagesImpl_ = PageInfo.class;
      }
    } else
    {
      logger_.info("No class attribute found  for " + PAGE_INFO_CONFIG_TAG + ". Using default");
      pagesImpl_ = PageInfo.class;
    }
    return pagesImpl_;
  }

  public Collection getTrackingInfoValues()
  {
    // Returns the live view; callers that iterate it must synchronize on the map.
    return trackingInfo_.values();
  }

  public Map getTrackingInfo()
  {
    return trackingInfo_;
  }


  public HttpSession getSession(String sessionId)
  {
    // Returns null when the id is unknown or the session has already been terminated.
    return (HttpSession) sessions_.get(sessionId);
  }


  /**
   * Runnable that calls dumpInfo periodically until stop is called.
   */
  private class AutoSaver implements Runnable
  {

    private boolean running_ = true;
    private long autoDumpCycle_;

    public AutoSaver(long cycle)
    {
      autoDumpCycle_ = cycle;
    }


    /**
     * Each cycle waits up to autoDumpCycle_ ms and then dumps. A notify from stop ends the wait
     * early, and one more dumpInfo runs before the loop sees running_ as false and exits. Only
     * HibernateException is caught inside the loop, so any other runtime exception ends the
     * thread.
     */
    public void run()
    {
      try
      {
        while (running_)
        {
          synchronized (this)
          {
            // Wait for the cycle time
            wait(autoDumpCycle_);
            logger_.debug("Autosaving pages");
            try
            {
              dumpInfo();
            }
            catch (HibernateException hibEx)
            {
              logger_.error("Error during tracking information dump", hibEx);
            }
            finally
            {
              logger_.debug("Autosaving terminated");
            }
          }
        }
      }
      catch (InterruptedException e)
      {
      }
    }


    public void stop()
    {
      // The flag is set before notify, so the woken loop exits after its current dump.
      running_ = false;
      synchronized (this)
      {
        notify();
      }
    }
  }
}
