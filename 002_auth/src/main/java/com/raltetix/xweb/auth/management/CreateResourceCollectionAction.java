/*
 * Creates a resource collection from the name, description and urlPattern request parameters, with
 * constraints enabled and the EVERYONE group attached, in one transaction on the configured data
 * source. After the commit, cached authorization entries for resources the collection contains are
 * evicted. On success the user is redirected to the configured page; a constraint violation or any
 * other exception sets an error and posts back.
 */
package com.raltetix.xweb.auth.management;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.auth.ResourceCollection;
import com.raltetix.xweb.auth.XWebSecurityManager;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.w3c.dom.Element;

public class CreateResourceCollectionAction extends Action {

    private static final Logger logger_ = Logger.getLogger(CreateResourceCollectionAction.class);
    /**
     * Id of the group attached to every new collection, so a user must share this group to reach
     * the resources the collection contains.
     */
    private static final String DEFAULT_GROUP = "EVERYONE";
    private String redirectPage_ = "";
    private String datasourceName_ = null;

    @Override
    public void init(Element e) {
        try {
            redirectPage_ = XMLConfigurator.getParam(e, "page");
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", "hibernateXWeb");
        } catch (Exception ex) {
            logger_.fatal("Error creating the action table.", ex);
        }
    }

    @Override
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        ResourceCollection collection = new ResourceCollection();
        collection.setName((String) getParameter("name"));
        collection.setDescription((String) getParameter("description"));
        collection.setUrlPattern((String) getParameter("urlPattern"));
        // Set on from the start, so the security manager counts this collection's groups when it
        // builds constraints for matching resources.
        collection.setConstraintsEnabled(true);

        try {
            Session session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_);
            Transaction transaction = session.beginTransaction();

            try {
                session.save(collection);

                //associate default group
                Group group = (Group) session.get(Group.class, DEFAULT_GROUP);
                // A new collection may have no set yet, so one is created before the default group
                // is added. The change is made after save, while the object belongs to this
                // session, and is written out with the commit.
                if (collection.getGroups() == null) {
                    collection.setGroups(new TreeSet<Group>());
                }
                collection.getGroups().add(group);

                transaction.commit();
                session.flush();

                // Without this, a resource already cached with an older constraint set would not
                // pick up the new collection's groups.
                XWebSecurityManager.getInstance().clearCache(collection);
            } finally {
                session.close();
            }
            super.redirect(redirectPage_, request, response);
        } //in case of exception in creation of the same collection
        catch (ConstraintViolationException exc) {
            logger_.error("Unable to create resource collection", exc);
            // The other actions look collections up by name with session.get, so the name is the
            // key, and this branch reports a duplicate name; it must stay ahead of the general
            // catch.
            setError("Esiste già una collection con questo nome");
            super.postback();
        } catch (Exception exc) {
            logger_.error("Unable to create resource collection", exc);
            setError("La creazione della resource collection non è stata possibile a causa di un problema tecnico");
            super.postback();
        }
    }
}
