/*
 * Removes selected pictures from a news item's picture list and redirects back. The news id comes
 * from the NEWS_ID parameter and the chosen picture positions from the picturecheck values. A
 * Hibernate session is opened on the configured datasource, the list is changed in place and
 * flushed, and the session is closed in every case. If no session can be obtained, the user goes
 * to the error page with an errMsg.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.hibernateentities.messages.NewsMessage;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Azione che rimuove un elemento multimediale da una news.
 *
 */
public class RemovePictureFromNewsAction extends Action {

    public static String PICTURES_CHECKED = "picturecheck";

    private static final Logger logger_ = Logger.getLogger(RemovePictureFromNewsAction.class.getName());

    private String redirectPage_ = "";
    private String errorPage_ = "";

    private String datasourceName_ = null;

    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        UrlHelper urlhelper = new UrlHelper( redirectPage_ );

        Integer newsId = new Integer( (String)getParameter("NEWS_ID") );

        try {
            Session session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_);
            // session.get returns null for an unknown id; the loop below then does nothing and the
            // user is still redirected to the success page.
            NewsMessage news = (NewsMessage)session.get(NewsMessage.class, newsId);
            try {
                String[] checks = request.getParameterValues(PICTURES_CHECKED);
                int removed = 0;

                // Each position is shifted down by the number of positions already handled. For
                // example, checks 1 and 3 remove positions 1 and 2. The checks must arrive in
                // ascending order.
                for( int i = 0; checks != null && news != null && i < checks.length; i++ )
                {
                    news.getNewsPictureList().remove(Integer.parseInt(checks[i]) - removed);
                    removed++;
                }

                // The list removals are written to the database here; the redirect follows only
                // after the flush.
                session.flush();
                super.redirect(urlhelper.getUrl(), request, response);
            } finally {
                session.close();
            }
        } catch(NamingException ne)
        {
            logger_.error("Cannot obtain a hibernate session", ne);
            // Only a failure to obtain the session is handled here; the error page gets an errMsg
            // parameter appended.
            urlhelper = new UrlHelper( errorPage_ );
            urlhelper.appendParam("errMsg", "Cancellazione non effettuata a causa di un problema tecnico");
            super.redirect(urlhelper.getUrl(), request, response);
        }
    }

    public void init( Element e )
    {
        try {
            setActionName( XMLConfigurator.getParam(e, "name") );
            redirectPage_ = XMLConfigurator.getParam(e, "page", "/xweb-res/news/newsdetail.xwb");
            errorPage_ = XMLConfigurator.getParam(e, "errpage", "/xweb-res/news/newsdetail.xwb");
            // Without a datasource parameter the same default name as HibernateAction's
            // DEFAULT_DATA_SOURCE is used.
            datasourceName_ = XMLConfigurator.getParam(e, "datasource", "hibernateXWeb");
        } catch(Exception ex)
        {
            logger_.fatal("Error creating the action table.",ex);
        }
    }
}
