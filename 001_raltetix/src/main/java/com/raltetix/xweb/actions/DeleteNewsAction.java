/*
 * Deletes the content records whose ids arrive in the repeated newscheck parameter, in one
 * Hibernate transaction on a session from the configured data source, and then redirects to the
 * configured page. If the session cannot be obtained because of a NamingException, it redirects to
 * the error page with an errMsg parameter instead.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.hibernateentities.messages.WFContent;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class DeleteNewsAction extends Action{
	
	
	public static String NEWS_CHECKED = "newscheck";

	
	private static final Logger  logger_ = Logger.getLogger(DeleteNewsAction.class.getName());

	private String redirectPage_ = "";
	private String errorPage_ = "";
	private String datasourceName_ = null;

	
	@Override
	public void perform(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		UrlHelper urlhelper = new UrlHelper(redirectPage_);
		try {
			Session session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_); 
			try {
				
				session.beginTransaction();
				
				String newsList[] = request.getParameterValues(NEWS_CHECKED);
				// The null check in the loop condition lets a request with no ids commit an empty
				// transaction and still redirect, and ids with no matching row are skipped. A
				// non-numeric id throws NumberFormatException, which skips the commit and the
				// redirect; finally still closes the session.
				for(int i=0;newsList!=null && i<newsList.length;i++) {
					Integer contentId = Integer.valueOf(newsList[i]);
					WFContent content = (WFContent)session.get(WFContent.class,contentId);
					if (content != null) {
						session.delete(content);
					}
				}
				
				// Flushing before commit sends the pending deletes to the database inside the
				// transaction.
				session.flush();
				session.getTransaction().commit();
				
				super.redirect(urlhelper.getUrl(), request, response);
			} finally {
				session.close();
			}
		} catch (NamingException ne) {
            logger_.error("Cannot obtain a hibernate session", ne);
            UrlHelper urlhelper_ = new UrlHelper(errorPage_);
            urlhelper_.appendParam("errMsg", "Cancellazione non effettuata a causa di un problema tecnico");
            super.redirect(urlhelper_.getUrl(), request, response);
        }
		
	}
	
	public void init(Element e) {
		try {
			super.setActionName(XMLConfigurator.getParam(e,"name"));
			// Both pages default to the news detail page, and the data source to hibernateXWeb.
			redirectPage_ = XMLConfigurator.getParam(e,"page","/xweb-res/news/newsdetail.xwb");
			errorPage_ = XMLConfigurator.getParam(e,"errpage","/xweb-res/news/newsdetail.xwb");
			datasourceName_ = XMLConfigurator.getParam(e,"datasource","hibernateXWeb");
		} catch (Exception ex) {
			logger_.fatal("Error creating the action table.", ex);
		}
	}


}
