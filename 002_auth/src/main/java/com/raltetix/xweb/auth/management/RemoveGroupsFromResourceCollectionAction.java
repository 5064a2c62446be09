/*
 * Removes the groups named by the request's group_id values from the resource collection named by
 * its name parameter, and saves the change in one transaction on the configured data source. After
 * the commit, the cached authorization entries for resources the collection contains are evicted.
 * On success the form is cleared and the user is redirected to the configured page; a missing
 * collection or any exception sets an error and posts back.
 */
package com.raltetix.xweb.auth.management;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.auth.ResourceCollection;
import com.raltetix.xweb.auth.XWebSecurityManager;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;

public class RemoveGroupsFromResourceCollectionAction extends Action {

    private static final Logger logger_ = Logger.getLogger(RemoveGroupsFromResourceCollectionAction.class);
    private String redirectPage_ = "";
    private String datasourceName_ = null;

    @Override
    public void init(Element e) {
        try {
            redirectPage_ = XMLConfigurator.getParam(e, "page");
            // If reading fails, the error is only logged, and any field not yet assigned keeps its
            // initial value.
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
                // Returning here skips the commit, and the finally block below still closes the
                // session, so nothing is written.
                if (collection == null) {
                    logger_.warn("Unable to update resource collection, provided name does not exist");
                    setError("Non è stato possibile trovare la resource collection da modificare");
                    super.postback();
                    return;
                }

                String[] groups = request.getParameterValues("group_id");
                // A missing group_id parameter gives null, so the loop removes nothing; ids with
                // no matching group are skipped.
                for (int i = 0; groups != null && i < groups.length; i++) {
                    Group group = (Group) session.get(Group.class, groups[i]);
                    if (group == null) {
                        continue;
                    }
                    collection.getGroups().remove(group);
                }

                session.save(collection);

                transaction.commit();
                session.flush();

                // Suppose the collection held groups A and B and B is removed. A cached set still
                // containing B would keep admitting B's users to matching resources; evicting
                // after the commit makes the next check reload only A.
                XWebSecurityManager.getInstance().clearCache(collection);
            } finally {
                session.close();
            }
            super.clearForm();
            super.redirect(redirectPage_, request, response);
            return;
        } catch (Exception exc) {
            logger_.error("Unable to update resource collection", exc);
            setError("La modifica della resource collection non è stata possibile a causa di un problema tecnico");
            super.postback();
        }
    }
}
