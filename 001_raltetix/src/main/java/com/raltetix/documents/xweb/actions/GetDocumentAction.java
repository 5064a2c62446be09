/*
 * Streams one stored version of a document to the HTTP response, but only if the session user
 * holds a matching permission. `init` reads the action name, error page and optional datasource
 * from the XML element, and takes the file directory from the `documentDir` context parameter.
 * Each `perform` call opens its own Hibernate session and loads the document by `contentId`. It
 * checks the document's permissions against the user's groups or id, then copies the chosen
 * version's file from that directory. Exceptions are sent to the error page with an `errMsg`
 * parameter, and the session is closed once it has been opened.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.hibernateentities.messages.Permission;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class GetDocumentAction extends Action {

	/**
	 * Copy chunk in bytes: a 3000-byte file is sent as two full chunks, then 952 bytes, then the
	 * read returns -1.
	 */
	private static final int BUFFER_SIZE = 1024;

	private Logger logger_ = Logger.getLogger(GetDocumentAction.class);

	private String errorPage_ ;
	private String datasourceName_ ;

	/**
	 * Stays null if the `documentDir` parameter is missing, because `new File(null)` throws before
	 * the assignment.
	 */
	private File documentsPath_ ;
	
	/**
	 * Any configuration failure is only logged here, so the action still exists; `perform` repeats
	 * the directory check on each request and sends failures to the error page.
	 */
	public void init(Element element) {
		try {
			setActionName(XMLConfigurator.getParam(element, "name"));
			
			this.errorPage_ = XMLConfigurator.getParam(element, "errpage");
			// Null when the `datasource` parameter is absent; that null is then passed unchanged
			// to `getHibernateSession`.
			datasourceName_ = XMLConfigurator.getParam(element, "datasource", null);

			documentsPath_ = new File(getServletContext().getInitParameter("documentDir"));
			
			// Rejects a missing path and also a path that points to a plain file.
			if (!documentsPath_.exists() || documentsPath_.isFile())
				throw new ConfigurationException("Context param " + documentsPath_ + " doesn't exist or is not a directory");
		}
		catch (Exception exc) {
			logger_.fatal("Error creating the action table.", exc);
		}
	}
	

	public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException,	ServletException {
		
		// Discards any buffered headers and body so that only the file's own headers are sent.
		response.reset();
		
		String contentId = request.getParameter("contentId") ;	
		String versionId = request.getParameter("versionId") ;
		
		Session session = null ;
		
		try {
			if (documentsPath_ == null || !documentsPath_.isDirectory())
				throw new ConfigurationException("Document directory " + documentsPath_ + " doesn't exist or is not a directory");
			session = DataSourcesManager.getInstance().getHibernateSession(datasourceName_);
			
			// A missing `contentId` throws `NumberFormatException`, and an unknown id gives a null
			// document that fails on `getPermissions`; both end in the generic handler.
			Document document = (Document) session.get(Document.class, new Integer(contentId));
			
			User user = (User) request.getSession().getAttribute("LOGGED_USER") ;
	
			// With no logged user the method returns without a redirect, leaving the response
			// empty.
			if (user == null)
				return ;
			
			boolean hasPermission = false ;
			
			Iterator docPermissions = document.getPermissions().iterator() ;
			Iterator groups ;
			while (docPermissions.hasNext()) {
				Permission permission = (Permission) docPermissions.next();
				
				// A GROUP permission matches when its principal equals one of the user's group
				// names. The `break` leaves only the group scan, and `continue` moves on to the
				// next permission.
				if ("GROUP".equals(permission.getPrincipalType())) {
					groups = user.getAssociatedGroups().iterator() ;
					while (groups.hasNext()) {
						String element = (String) groups.next();
						if (element.equals(permission.getPrincipal())) {
							hasPermission = true ;
							break ;
						}
					}
					continue ;
				}

				// Any permission that is not GROUP matches only a `LoggedUser` whose id equals the
				// principal.
				if (user instanceof LoggedUser) {
					if (((LoggedUser)user).getId().equals(permission.getPrincipal())) {
						hasPermission = true ;
						break ;
					}
				}
			}
			
			// Denied requests also end with an empty response.
			if (!hasPermission)
				return ;
				
				
			session.flush();
			
			byte[] buffer = new byte[BUFFER_SIZE];
	
			DocumentVersion version = null;
			
			// Without `versionId` the latest version is served; a non-numeric `versionId` fails in
			// `parseInt` and goes to the generic handler.
			if (versionId == null) {
				version = document.getLastDocumentVersion() ;
			} else {
				version = document.getSelectDocumentVersion (Integer.parseInt(versionId)) ;
			}
	
			try {
				// A missing file goes to the handler just below, which sends a fixed message
				// instead of the exception text.
				InputStream in = new FileInputStream(new File(documentsPath_, version.getSavedFileName()));
				OutputStream out = response.getOutputStream();
	
				// With no mime type recorded, no content type is set.
				if (version.getMimeType() != null)
					response.setContentType(version.getMimeType().getType());
	
				response.setHeader("Content-Disposition", " filename=" + document.getFileName());
				// On a freshly opened `FileInputStream`, `available()` gives the bytes left in the
				// file, which is used as the length here.
				response.addHeader( "Content-Length" , String.valueOf(in.available()));
	
				// Copy the contents of the file to the output stream
				int bytesRead;
				try {
					while ((bytesRead = in.read(buffer)) > 0) {
						out.write(buffer, 0, bytesRead);
					}
				} finally {
					// The input is closed even if a write fails.
					in.close();
				}
	
				out.flush();
				
			} catch (FileNotFoundException exc) {
				logger_.error(exc);
				UrlHelper urlHelper = new UrlHelper(errorPage_);
				urlHelper.appendParam("errMsg", "Il file potrebbe essere stato rimosso!");
				redirect(urlHelper.getUrl(), request, response);
			}
		}
		catch (NamingException exc) {
			logger_.error("Error getting datasource" , exc);
			UrlHelper urlHelper = new UrlHelper(errorPage_);
			urlHelper.appendParam("errMsg", exc.getMessage());
			redirect(urlHelper.getUrl(), request, response);
		} 
		catch (Exception exc) {
			logger_.error("Error getting document" , exc);
			UrlHelper urlHelper = new UrlHelper(errorPage_);
			urlHelper.appendParam("errMsg", exc.getMessage());
			redirect(urlHelper.getUrl(), request, response);
		}
		finally {
			// Runs on every path, including the early returns for a missing user or a denied
			// permission.
			if (session != null)
				session.close() ;
		}

		
	}
}
