/*
 * Creates one directory named newDir inside folder, then redirects to the success page, or to the
 * error page when the path is rejected or creation fails, passing folder back in both cases.
 */
package com.raltetix.xweb.filemanager;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.actions.Action;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class MakeDirAction extends Action {
	
	private static final Logger logger_ = Logger.getLogger(MakeDirAction.class);

	/**
	 * Read once in init and used by every request.
	 */
	private String redirectPage_;
	private String errorPage_;
	
	
	@Override
	public void init(Element element) {

		Element pageNode = XmlConfigurationHelper.getChildElementByTagName(element, "page");
		Element errorPageNode = XmlConfigurationHelper.getChildElementByTagName(element, "errorPage");
		
		redirectPage_ = XmlConfigurationHelper.getElementInnerText(pageNode);
		errorPage_ = XmlConfigurationHelper.getElementInnerText(errorPageNode);
		
		logger_.debug("Redirect page: " + redirectPage_);
		logger_.debug("Error page: " + errorPage_);

	}
	

	@Override
	public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	
		String folder = request.getParameter("folder");
		String newDir = request.getParameter("newDir");
		File f;
		try {
			// The two parameters are joined with a slash before resolution, so a
			// FileManagerException covers the combined path.
			f = FileManagerRoot.inside(getServletContext(), folder + "/" + newDir);
		} catch (FileManagerException fme) {
			UrlHelper urlHelper = new UrlHelper(errorPage_);
			urlHelper.appendParam("folder", folder);
			urlHelper.appendParam("error", fme.getMessage());
			super.redirect(urlHelper.getUrl(), request, response);
			return;
		}
		// mkdir creates only the last element and returns false if it already exists or its parent
		// is missing, e.g. newDir = a/b with no a fails.
		boolean done = f.mkdir();
		if (done) {
			UrlHelper urlHelper = new UrlHelper(redirectPage_);
			urlHelper.appendParam("folder", folder);
			super.redirect(urlHelper.getUrl(), request, response);	
		}
		else {
			UrlHelper urlHelper = new UrlHelper(errorPage_);
			urlHelper.appendParam("folder", folder);
			urlHelper.appendParam("error", "Unable to create dir " + f.getName());
			super.redirect(urlHelper.getUrl(), request, response);	
		}
		
	}
}
