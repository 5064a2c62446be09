package com.raltetix.xweb.workflowmgr;

import com.raltetix.utils.MailSender;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.hibernateentities.messages.WFContent;
import com.raltetix.xweb.hibernateentities.messages.WFStatus;
import com.raltetix.xweb.initialization.Initializable;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class NewWorkflowManager - runs a poller thread that publishes, expires and (optionally) deletes
 * workflow contents, and sends mail notifications when a content changes its status
 */
public class NewWorkflowManager implements Initializable, Runnable {

    /**
     * the logger
     */
	private static final Logger logger_ = Logger.getLogger(NewWorkflowManager.class);

	/**
	 * The single instance handed out by getInstance; the constructor is private, so this is the
	 * only way to obtain one.
	 */
	private static NewWorkflowManager instance;

    /**
     * the name of the context attribute with the workflow manager instance
     */
	public static final String CONTEXT_ATTR_NAME = "WF_MANANGER";

    /**
     * the time interval (in seconds) between contents checks
     */
	private int pollInterval_;

    /**
     * true if expired contents must be deleted
     */
	private boolean deleteAfterExpiration_;

    /**
     * how much time (days) expired contents are kept before being deleted (if deleteAfterExpiration_ is set to true)
     */
	private int keepDays_;

    /**
     * the smtp server address
     */
	private String smtpServer_;

    /**
     * the smtp server port
     */
	private String smtpPort_;

    /**
     * the sender
     */
	private String mailFrom_;

	private NewWorkflowManager()
	{

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static NewWorkflowManager getInstance()
	{
		if(instance == null)
		{
			instance = new NewWorkflowManager();
		}
		return instance;
	}

	 /**
	  * Always throws, so the instance cannot be duplicated through clone.
	  */
	 public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    /**
     * Class ContentTypeMessagesConfiguration - the notification messages of a content type
     */
    private class ContentTypeMessagesConfiguration {

        /**
         * holds the message to send when the content is created
         */
        private MailNotification messageOnCreation_;

        /**
         * holds the message to send when the content is released
         */
        private MailNotification messageOnRelease_;

        /**
         * holds the message to send when the content is approved
         */
        private MailNotification messageOnApproval_;

        /**
         * holds the message to send when the content is rejected
         */
        private MailNotification messageOnRejection_;

        /**
         * holds the message to send when the content is published
         */
        private MailNotification messageOnPublication_;

        /**
         * holds the message to send when the content is expired
         */
        private MailNotification messageOnExpiration_;

        /**
         * holds the message to send when the content is taken offline
         */
        private MailNotification messageOnOffline_;

        /**
         * Constructor
         */
        public ContentTypeMessagesConfiguration() {
            messageOnCreation_ = new MailNotification();
            messageOnRelease_ = new MailNotification();
            messageOnApproval_ = new MailNotification();
            messageOnRejection_ = new MailNotification();
            messageOnPublication_ = new MailNotification();
            messageOnExpiration_ = new MailNotification();
            messageOnOffline_ = new MailNotification();
        }

        /**
         * Class initializer, loads the messages configuration
         *
         * @param element the "content" element
         */
        public void init(Element element) throws ConfigurationException {
            // The "default" element is applied to all seven messages first, and a specific element
            // such as "onRelease" is applied to the same object afterwards; swapping this order
            // would let the default overwrite the specific settings.
            Element defaultElement = XmlConfigurationHelper.getChildElementByTagName(element, "default" );
            if(defaultElement != null)
            {
                messageOnCreation_.init(defaultElement);
                messageOnRelease_.init(defaultElement);
                messageOnApproval_.init(defaultElement);
                messageOnRejection_.init(defaultElement);
                messageOnPublication_.init(defaultElement);
                messageOnExpiration_.init(defaultElement);
                messageOnOffline_.init(defaultElement);
            }

            Element confElement = XmlConfigurationHelper.getChildElementByTagName(element, "onCreation" );
            if (confElement != null) {
                messageOnCreation_.init(confElement);
            }

            confElement = XmlConfigurationHelper.getChildElementByTagName(element, "onRelease" );
            if (confElement != null) {
                messageOnRelease_.init(confElement);
            }

            confElement = XmlConfigurationHelper.getChildElementByTagName(element, "onApproval" );
            if (confElement != null) {
                messageOnApproval_.init(confElement);
            }

            confElement = XmlConfigurationHelper.getChildElementByTagName(element, "onRejection" );
            if (confElement != null) {
                messageOnRejection_.init(confElement);
            }

            confElement = XmlConfigurationHelper.getChildElementByTagName(element, "onPublication" );
            if (confElement != null) {
                messageOnPublication_.init(confElement);
            }

            confElement = XmlConfigurationHelper.getChildElementByTagName(element, "onExpiration" );
            if (confElement != null) {
                messageOnExpiration_.init(confElement);
            }

            confElement = XmlConfigurationHelper.getChildElementByTagName(element, "onOffline" );
            if (confElement != null) {
                messageOnOffline_.init(confElement);
            }
        }

    }

    /**
     * holds a content type name + messages configuration
     */
    private Map contentTypesConfiguration_ = new HashMap();

    /**
     * true if the manager thread must terminate
     */
    private boolean terminate_ = false;

    /**
     * a reference to the thread
     */
    private Thread pollerThread_;

    private String datasourceName_;

    private boolean initialized_ = false;

    /**
     * Reads the configuration, registers this object in the servlet context and starts the poller.
     * Defaults are checkInterval 60 seconds, keepDays 30 and dataSource "hibernateXWeb". A missing
     * mailSender element or smtpServer value aborts with ConfigurationException.
     */
    public void init(Element element, ServletContext context ) throws ConfigurationException {
        logger_.info("Initializing workflow manager");

        // get the manager configuration
        Element rootElement = XmlConfigurationHelper.getChildElementByTagName(element, "workflowMgr" );

        // A non-numeric value throws NumberFormatException and init fails.
        pollInterval_ = (Integer.parseInt(XMLConfigurator.getParam(rootElement, "checkInterval", "60")));

        String deleteAfterExpiration = XMLConfigurator.getParam(rootElement, "deleteAfterExpiration", "false");
        // Deletion is enabled only by "true" or "yes", in any case; any other value disables it.
        deleteAfterExpiration_ = (deleteAfterExpiration.equalsIgnoreCase("true") || deleteAfterExpiration.equalsIgnoreCase("yes"));

        keepDays_ = (Integer.parseInt(XMLConfigurator.getParam(rootElement, "keepDays", "30")));

        datasourceName_ =  XMLConfigurator.getParam(rootElement, "dataSource", "hibernateXWeb");
        
        Element mailSenderConfig = XmlConfigurationHelper.getChildElementByTagName(rootElement, "mailSender");

        if(mailSenderConfig == null)
        {
        	throw new ConfigurationException("Missing mail sender configuration in workflow manager", element);
        }

        smtpServer_ =  XMLConfigurator.getParam(mailSenderConfig, "smtpServer");

        if(smtpServer_ == null)
        {
        	throw new ConfigurationException("Missing smtp server in workflow manager configuration", element);
        }

        smtpPort_ =  XMLConfigurator.getParam(mailSenderConfig, "smtpPort", "25");

        mailFrom_ =  XMLConfigurator.getParam(mailSenderConfig, "mailFrom");

        // parse the contents definitions
        NodeList contents = rootElement.getElementsByTagName("content");
        // getElementsByTagName matches "content" elements at any depth below rootElement, not only
        // direct children.
        for (int i = 0; i < contents.getLength(); i++) {
            Element content = (Element) contents.item(i);
            String contentType = content.getAttribute("type");
            ContentTypeMessagesConfiguration contentTypeMessagesConfiguration = new ContentTypeMessagesConfiguration();
            contentTypeMessagesConfiguration.init(content);
            // A later element with the same type attribute replaces the configuration stored by an
            // earlier one.
            contentTypesConfiguration_.put(contentType, contentTypeMessagesConfiguration);
        }

        // Registered before the thread starts, so the attribute is present once polling begins.
        context.setAttribute(CONTEXT_ATTR_NAME, this);
               
        // create a new thread
        pollerThread_ = new Thread(this);
        // ... and start it
        pollerThread_.start();

        // Set last; until then notifyChange returns without sending anything.
        initialized_ = true;
    }

    /**
     * Sets the stop flag, wakes the poller from its wait, then blocks until the thread has
     * finished its current cycle.
     */
    public void terminate(ServletContext context) throws Exception {
        logger_.info("Stopping workflow manager");
        terminate_ = true;
        //wake up the poller thread
        synchronized(this)
        {
        	// notify must be called while holding this object's monitor. Without it the poller
        	// would sleep for up to the full poll interval before it sees terminate_.
        	notify();
        }
        pollerThread_.join();
        context.removeAttribute(CONTEXT_ATTR_NAME);
        logger_.info("Workflow manager stopped");
    }


    public void run() {
    	try
    	{
	        logger_.info("Workflow Manager thread succesfully started");

	        // Each cycle uses one session and one transaction for publication, expiration and
	        // optional deletion, in that order.
	        while(!terminate_) {
	            logger_.debug("checking contents");
	            try {
	                Session session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_);
	       
	                session.beginTransaction();
	
	                try {
	
	                    performPublication(session);
	
	                    performExpiration(session);
	
	                    // the content is deleted when configured and after a certain amount of time after the expiration date
	                    if(deleteAfterExpiration_)
	                    {
	                        performExpiredContentsDeletion(session);
	                    }
	                    
	                    // Reached only when all steps succeed; if any step throws, the commit is
	                    // skipped, the transaction is rolled back and the session closed in
	                    // finally, and the next cycle tries again.
	                    session.getTransaction().commit();
	                } finally {
	                    try {
	                        if (session.getTransaction().isActive()) {
	                            session.getTransaction().rollback();
	                        }
	                    } finally {
	                        session.close();
	                    }
	                }
	            } catch (NamingException e) {
	            	// A missing datasource stops the thread for good; terminate_ is still false,
	            	// so finally logs an abnormal stop.
	            	logger_.error("Unable to get datasource, workflow manager terminating.", e);
	            	return;
	            } catch (Throwable exc) {
	                // Any other failure, including Errors, is logged and polling continues.
	                logger_.warn("An exception occurred checking contents", exc);
	            }
	
	            //wait poll interval
	            if(logger_.isDebugEnabled()) logger_.debug("waiting " + pollInterval_ + " seconds");
	            long start = System.currentTimeMillis();
	            
	            synchronized (this) {
	                try {
	                    // The interval is converted to milliseconds, so 60 becomes 60000. A value
	                    // of 0 waits until terminate calls notify, and a negative value makes wait
	                    // throw IllegalArgumentException, which ends the thread. An interrupt only
	                    // ends the wait early and is otherwise ignored.
	                    if (!terminate_) {
	                        wait(pollInterval_ * 1000);
	                    }
	                } catch (InterruptedException e) {
	                }
	            }
	
	            if(logger_.isDebugEnabled()) logger_.debug("waited " + (System.currentTimeMillis() - start) / 1000 + " seconds");
	        }
	    }
	    finally
	    {
	    	// terminate_ tells a stop requested through terminate apart from an exit caused by an
	    	// exception.
	    	if(terminate_)
	    	{
	    		logger_.info("Workflow manager thread terminating");
	    	}
	    	else
	    	{
	    		logger_.warn("Workflow manager thread terminating abnormally");
	    	}
	    }
    }

    /**
     * changes the content status from published to expired
     *
     * @param session the hibernate session
     */
    private void performExpiration(Session session) {
        Query query = session.getNamedQuery("getContentsToExpire");
        query.setTimestamp("currentDate", new Date());
         //update the status for each content
        Iterator it = query.iterate();
        while(it.hasNext())
        {
            WFContent content = (WFContent)it.next();
            // The new status carries only its id, which is enough to point the content at the
            // expired status row.
            WFStatus status = new WFStatus();
            status.setId(WorkflowStatus.WF_EXPIRED.value());
            content.setStatus(status);
            session.update(content);
            logger_.debug("The content " + content.getId() + " has been expired");
        }
        logger_.debug("Contents expiration has been completed");
    }

    /**
     * changes the content status from approved to published
     *
     * @param session the hibernate session
     */
    private void performPublication(Session session) {
        Query query = session.getNamedQuery("getContentsToPublish");
        query.setTimestamp("currentDate", new Date());
         //update the status for each content
        Iterator it = query.iterate();
        while(it.hasNext())
        {
            WFContent content = (WFContent)it.next();
            WFStatus status = new WFStatus();
            status.setId(WorkflowStatus.WF_PUBLISHED.value());
            content.setStatus(status);
            session.update(content);
            logger_.debug("The content " + content.getId() + " has been published");
        }
        logger_.debug("Contents publication has been completed");
    }

    /**
     * deletes the expired contents
     *
     * @param session the hibernate session
     */
    private void performExpiredContentsDeletion(Session session) {
        // The cutoff is now minus keepDays. For example, with keepDays 30 the query receives the
        // date and time 30 days ago as "currentDate", not the current date.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -keepDays_);
        Query query = session.getNamedQuery("getExpiredContentsToDelete");
        query.setTimestamp("currentDate", calendar.getTime());
         //delete each content
        Iterator it = query.iterate();
        while(it.hasNext())
        {
            WFContent content = (WFContent)it.next();
            session.delete(content);
            logger_.debug("The content " + content.getId() + " has been deleted");
        }
        logger_.debug("Contents deletion has been completed");
    }

    /**
     * this method should be called when a content changes its status
     *
     * @param content the content changed; this is the content in its new status
     * @param oldStatus the content's old status
     */
    public void notifyChange(WFContent content, WFStatus oldStatus) {
    	
    	// Calls made before init has completed are ignored.
    	if(!initialized_)
    	{
    		return;
    	}

        // if there is no change, just return
        if(oldStatus != null && content.getStatus().getId() == oldStatus.getId())
        {
            return;
        }

        WFStatus currentStatus = content.getStatus();

        // Content types without a "content" configuration element never produce mail.
        ContentTypeMessagesConfiguration messagesConfiguration = (ContentTypeMessagesConfiguration)contentTypesConfiguration_.get(content.getContentType());
        // if there is no configuration for this content's type just exit
        if(messagesConfiguration == null) return;
        try
        {
            // No transaction is started here; the session is always closed in finally, whichever
            // branch runs.
            Session session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_);
            try
            {
                // creation
                if(oldStatus == null)
                {
                    if(currentStatus.getId() == WFStatus.DRAFT)
                    {
                        messagesConfiguration.messageOnCreation_.send(content, session);
                    }
                    else
                    {
                        //this should not happen...
                        logger_.warn("Unknown operation performed on content with id " + content.getId() + ": content was created in status " + currentStatus);
                    }
                }
                // the content existed before, check the operation
                else
                {
                    // release
                    if(oldStatus.getId() == WFStatus.DRAFT && currentStatus.getId() == WFStatus.RELEASED)
                    {
                        messagesConfiguration.messageOnRelease_.send(content, session);
                    }
                    // approval
                    else if(oldStatus.getId() == WFStatus.RELEASED && currentStatus.getId() == WFStatus.APPROVED)
                    {   
                        messagesConfiguration.messageOnApproval_.send(content, session);
                    }
                    // publication
                    else if(currentStatus.getId() == WFStatus.PUBLISHED)
                    {
                        messagesConfiguration.messageOnPublication_.send(content, session);
                    }
                    // expiration
                    else if(oldStatus.getId() == WFStatus.PUBLISHED && currentStatus.getId() == WFStatus.EXPIRED)
                    {
                        messagesConfiguration.messageOnExpiration_.send(content, session);
                    }
                    // to be updated (rejection)
                    else if(oldStatus.getId() == WFStatus.RELEASED && currentStatus.getId() == WFStatus.DRAFT)
                    {
                        messagesConfiguration.messageOnRejection_.send(content, session);
                    }
                    // to be updated (taken offline)
                    else if(oldStatus.getId() == WFStatus.PUBLISHED && currentStatus.getId() == WFStatus.DRAFT)
                    {
                        messagesConfiguration.messageOnOffline_.send(content, session);
                    }
                    else
                    {
                        //this should not happen...
                        logger_.warn("Unknown operation performed on content with id " + content.getId() + " from state " + oldStatus + " to state " + currentStatus);
                    }
                }
            }
            finally
            {
                session.close();
            }
        }
        catch (NamingException e) {
            // Only NamingException is caught here; exceptions thrown by send reach the caller.
            logger_.error("Unable to get datasource, notifications cannot be sent.", e);
        }
    }

    /**
     * Uses smtpServer_, smtpPort_ (default 25) and mailFrom_ read in init. Delivery failures are printed and never thrown,
     * so callers cannot tell whether the mail was sent.
     */
    void sendMail(String to, String cc, String bcc, String subject, String text)
    {
		//send mail to to-address
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", smtpServer_);
		props.setProperty("mail.smtp.port", smtpPort_);
		MailSender msender = new MailSender(props);
		try {
			msender.send(mailFrom_, to, cc, bcc,subject, text, true);
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

}
