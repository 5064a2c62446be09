/*
 * Deletes either whole boxlets or selected configurations of one boxlet, depending on which
 * checkbox parameters the request carries, and evicts the affected cache entries. Deleting a
 * boxlet is refused while any selected boxlet is linked from a menu item. On success the
 * BOXLET_NAME parameter is passed on to the result URL.
 */
package com.raltetix.xweb.boxlet;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.boxlet.hibernateentities.Boxlet;
import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.hibernateentities.containers.Container;
import com.raltetix.xweb.hibernateentities.containers.ContainerKey;
import com.raltetix.xweb.xmenu.entities.BoxletLinkMenuItem;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class DeleteBoxletAction extends HibernateAction {
    /**
     * Container name
     */
    public static final String BOXLET_NAME_PARAM = "BOXLET_NAME";
    public static final String CONFIG_CHECKED = "configscheked";
    public static final String BOXLET_CHECKED = "boxletscheked";

    public void perform(Session session)
                 throws Exception {

        String boxletName = getRequest().getParameter(BOXLET_NAME_PARAM);

        String[] idsBoxlet = getRequest().getParameterValues(BOXLET_CHECKED);
        String[] idsConfig = getRequest().getParameterValues(CONFIG_CHECKED);

        try {
            // Selected boxlets take precedence: when both lists are present, the configuration ids
            // are ignored.
            if (idsBoxlet!=null){
//                 controllo che nessuna boxlet sia legata ad un menu
                for(int i=0;i<idsBoxlet.length;i++ ){
                    String idBoxlet = idsBoxlet[i];
                    Criteria criteria = session.createCriteria(BoxletLinkMenuItem.class);
                    criteria.add(Restrictions.eq("boxlet.id.name", idBoxlet));
                    if (criteria.list().size()>0){
                         // This exception's text is meant for the user; the catch below passes it
                         // to the error URL instead of the generic message.
                         throw new DebugLevelException("La boxlet è legata ad un menu. " +
                                "Eliminare il menu prima di procedere con la cancellazione della boxlet.");
                    }
                }

//              effettuo la cancellazione delle boxlet selezionate
                Container.deleteContainers(idsBoxlet, session, "BOXLET");
                // Evicted after the delete so that pages stop rendering the deleted boxlets from
                // the cache.
                BoxletManager.getInstance().clearCache(idsBoxlet);

            }else if (idsConfig!=null){
                // The boxlet comes from the database by name; its configurations matching the
                // selected ids are removed within the same session.
                ContainerKey id = new ContainerKey(boxletName, "BOXLET");
                // recupero l'oggetto dalla sessione
                // non usare .load
                Boxlet boxlet = (Boxlet) session.get(Boxlet.class, id);

                //dall'oggetto gerarchico elimino le configurazioni selezionate
                boxlet.deleteConfigurations(idsConfig,session);
                BoxletManager.getInstance().clearCache(boxlet.getName());
            }
            // Also runs when neither list is present, in which case nothing is changed.
            super.appendParamToUrl(BOXLET_NAME_PARAM, boxletName);
        } catch (DebugLevelException e) {
        	super.appendParamToErrorUrl("errMsg", e.getMessage());
            throw e;
        } catch (Exception e){
        	super.appendParamToErrorUrl("errMsg", "Per un problema tecnico non è stato possibile effettuare la cancellazione della boxlet");
            throw e;
        }
    }
}
