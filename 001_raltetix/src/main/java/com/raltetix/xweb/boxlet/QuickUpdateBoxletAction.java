/*
 * Replaces the content of a boxlet's first configuration with either a URL or an HTML body taken
 * from the request. It works in its own Hibernate session and transaction on a configurable data
 * source. The steps run in order: read the boxlet, change the configuration, flush, evict the
 * cache entry, then commit; any exception is logged, sets an error and leads to rollback. The
 * session is closed and postback is called whatever the outcome. init reads the data source name
 * from its XML element, with hibernateXWeb as the default.
 */
package com.raltetix.xweb.boxlet;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;
import com.raltetix.xweb.hibernateentities.containers.ContainerSchedule;
import com.raltetix.xweb.hibernateentities.messages.Html;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.LoggedUser;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;

public class QuickUpdateBoxletAction extends Action {
	public Logger logger_ = Logger.getLogger(QuickUpdateBoxletAction.class);


	public static final String DEFAULT_DATA_SOURCE = "hibernateXWeb";

    public static final String DATASOURCE_NAME = "datasource";

	/**
	 * Set only by init; perform passes it to DataSourcesManager to open the session.
	 */
	private String datasourceName_;

    
	/**
	 * Container name
	 */
	public static final String BOXLET_NAME_PARAM = "BOXLET_NAME";
	public static final String CONFIGURATION_NAME_PARAM = "CONFIGURATION_NAME";
	public static final String URL_PARAM = "URL";
	public static final String PUBLICATION_TIME_PARAM = "PUBLICATION_TIME";
	public static final String EXPIRATION_TIME_PARAM = "EXPIRATION_TIME";
	public static final String BOXLET_CONFIG_PARAM = "EXPIRATION_TIME";
	public static final String POSITION_PARAM = "POSITION";
	public static final String ENABLED_PARAM = "ENABLED";

    /**
     * The content body
     */
    public static final String BODY_PARAM = "BODY";
    /**
     * The html's type
     */
    public static final String CONTENT_TYPE = "BOXLET";

	protected void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String boxletName = getRequest().getParameter(BOXLET_NAME_PARAM);

		String url = getRequest().getParameter(URL_PARAM);
		String body = getRequest().getParameter(BODY_PARAM);

		Session session = null;
		Transaction trx=null;
        try {
            // A wrong data source name surfaces as NamingException, which gets its own log message
            // below.
            session = DataSourcesManager.getInstance().getHibernateSession(getDatasourceName());
            trx = session.beginTransaction();

			ContainerKey id = new ContainerKey(boxletName, "BOXLET");
			// get the top level object
			Boxlet boxlet = (Boxlet) session.get(Boxlet.class, id);

			
			// get the first configuration when it's not specified
			// the configuration's position.
            int configurationIndex = 0;
			// Always edits the configuration at index 0. A missing boxlet or an empty list throws
			// here and ends in rollback.
			ContainerSchedule configuration = (ContainerSchedule) boxlet.getConfigurations().get(configurationIndex);

			// Anything but url stores the body as HTML. The schedule's name, dates and enabled
			// flag are left unchanged.
			String contentType = ((String[])getParameter("content_type"))[0];

			if ("url".equals(contentType)) {
				configuration.setUrl(url);
				configuration.setHtml(null);
			} else {
				Html html = configuration.getHtml();
				if (html == null) {
					html = new Html(CONTENT_TYPE);
				}

				LoggedUser user = (LoggedUser)getRequest().getSession().
				                  getAttribute("LOGGED_USER");

				html.addGroupPermission("EVERYONE");
				html.setAuthor(user.getId());

				// add the body
				html.setBody(body);

				// attach to the configuration
				configuration.setHtml(html);
				// reset the url
				configuration.setUrl(null);

				// save the html element.
                session.save(html);
			}

			// finally update the configuration
			session.update(configuration);
			session.update(boxlet);
			
            // Flushing before the eviction means a database error skips the eviction and takes the
            // rollback path.
            session.flush();

            // remove from the cache
			BoxletManager.getInstance().clearCache(boxletName);
            
            trx.commit();
            
        } catch (NamingException ne){
            logger_.error("Nome datasource errato. Message : "+ne.getMessage(), ne);
            setError("Per un problema tecnico, l'operazione non è stata effettuata.");
        }
		catch (Exception e) {
            logger_.error("Aggiornamento boxlet fallito. Message : "+e.getMessage(), e);
            setError("Per un problema tecnico, l'operazione non è stata effettuata.");
		} finally {
			// Every path that did not reach commit rolls back here, including errors thrown after
			// the flush.
			if (trx!=null && !trx.wasCommitted()) {
				trx.rollback();
			}

			if (session != null) {
				session.close();
			}
		}

		// Runs after both success and handled failure; only the error set in the catch blocks
		// tells them apart.
		postback();
	}
	
	public void init(Element e) throws Exception {
        // Passes DEFAULT_DATA_SOURCE to XMLConfigurator.getParam as the default for the datasource
        // parameter.
        setDatasourceName(XMLConfigurator.getParam(e, DATASOURCE_NAME, DEFAULT_DATA_SOURCE));
	}

	public String getDatasourceName() {
		return datasourceName_;
	}

	private void setDatasourceName(String datasourceName) {
		datasourceName_ = datasourceName;
	}
}
