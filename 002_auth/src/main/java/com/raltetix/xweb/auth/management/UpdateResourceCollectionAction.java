/*
 * Updates the description, URL pattern and constraint switch of the resource collection named by
 * the request, and saves the change in one transaction on the configured data source. Cached
 * authorization entries are evicted for resources matching either the old or the new pattern. On
 * success the session-held state stored under the resource browser id is dropped and the user is
 * redirected to the configured page; a missing collection or any exception sets an error and posts
 * back.
 */
package com.raltetix.xweb.auth.management;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.webcomp.StateBeansManager;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.auth.ResourceCollection;
import com.raltetix.xweb.auth.XWebSecurityManager;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;

public class UpdateResourceCollectionAction extends Action {

    private static final Logger logger_ = Logger.getLogger(UpdateResourceCollectionAction.class);
    /**
     * Id under which StateBeansManager keeps the resource browser's state; it is removed after a
     * successful update.
     */
    private static final String FILE_BROWSER_COMP_ID = "resource_browser_form";
    private String redirectPage_ = "";
    private String datasourceName_ = null;

    @Override
    public void init(Element e) {
        try {
            redirectPage_ = XMLConfigurator.getParam(e, "page");
            // Failures here are only logged, and any field not yet assigned keeps its initial
            // value.
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", "hibernateXWeb");
        } catch (Exception ex) {
            logger_.fatal("Error creating the action table.", ex);
        }
    }

    @Override
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            Session session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_);
            Transaction transaction = session.beginTransaction();

            try {
                ResourceCollection collection = (ResourceCollection) session.get(ResourceCollection.class, (String) getParameter("name"));
                // Returning here skips the commit, and the finally block still closes the session,
                // so nothing is written.
                if (collection == null) {
                    logger_.warn("Unable to update resource collection, provided name does not exist");
                    setError("Non è stato possibile trovare la resource collection da modificare");
                    super.postback();
                    return;
                }

                collection.setDescription((String) getParameter("description"));
                // This must run before setUrlPattern, because eviction matches resources through
                // the collection's current pattern. A resource matched only by the old pattern
                // would otherwise keep a cached constraint set that still holds this collection's
                // groups.
                XWebSecurityManager.getInstance().clearCache(collection);
                collection.setUrlPattern((String) getParameter("urlPattern"));
                String[] constraints = (String[]) getParameter("constraintsEnabled");

                // Any submitted constraintsEnabled value turns constraints on, and an empty array
                // turns them off; while they are off, the security manager skips this collection
                // when it builds constraints.
                if (constraints.length > 0) {
                    collection.setConstraintsEnabled(true);
                } else {
                    collection.setConstraintsEnabled(false);
                }

                session.save(collection);

                transaction.commit();
                session.flush();

                // Eviction uses the URL pattern now set on the collection, as above the old one.
                XWebSecurityManager.getInstance().clearCache(collection);
            } finally {
                session.close();
            }
            // This runs only after the update has committed and the session is closed; the error
            // paths leave this state in place.
            StateBeansManager stateManager = StateBeansManager.getInstance(request.getSession());
            stateManager.remove(FILE_BROWSER_COMP_ID);

            super.redirect(redirectPage_, request, response);
            return;
        } catch (Exception exc) {
            logger_.error("Unable to update resource collection", exc);
            setError("La modifica della resource collection non è stata possibile a causa di un problema tecnico");
            super.postback();
        }
    }
}
