/*
 * Deletes each resource collection whose name appears among the request's name values, in one
 * transaction on the configured data source. Names with no matching collection are skipped. After
 * the commit, each deleted collection is used to evict the cached authorization entries for the
 * resources it contains. On success the user is redirected to the configured page; any exception
 * sets an error and posts back.
 */
package com.raltetix.xweb.auth.management;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.auth.ResourceCollection;
import com.raltetix.xweb.auth.XWebSecurityManager;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;

public class DeleteResourceCollectionsAction extends Action {

    private static final Logger logger_ = Logger.getLogger(DeleteResourceCollectionsAction.class);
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
                // The parameter is read as an array, so several collections can be deleted in one
                // request; an empty array deletes nothing but still commits.
                String[] collectionsToDelete = (String[]) getParameter("name");
                List<ResourceCollection> deletedCollections = new ArrayList<ResourceCollection>();
                for (int i = 0; i < collectionsToDelete.length; i++) {
                    ResourceCollection collection = (ResourceCollection) session.get(ResourceCollection.class, collectionsToDelete[i]);
                    if (collection == null) {
                        continue;
                    }
                    session.delete(collection);
                    // Each deleted object is kept so that it can be evicted with its own pattern
                    // once the deletions are committed.
                    deletedCollections.add(collection);
                }

                // Eviction waits for the commit, so the next access check reloads collections from
                // the database without the deleted ones. Otherwise a resource cached with a
                // deleted collection's group set would keep requiring those groups.
                transaction.commit();
                session.flush();
                for (ResourceCollection deleted : deletedCollections) {
                    XWebSecurityManager.getInstance().clearCache(deleted);
                }
            } finally {
                session.close();
            }

            super.redirect(redirectPage_, request, response);
        } catch (Exception exc) {
            logger_.error("Unable to update resource collection", exc);
            setError("L'eliminazione delle resource collection non è stata possibile a causa di un problema tecnico");
            super.postback();
        }
    }
}
