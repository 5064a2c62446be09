/*
 * Deletes the files named by the index request parameters and redirects with the folder parameter
 * and any error text. With several selections each path is resolved through FileManagerRoot.inside
 * and removed with File.delete; failures are joined with <br/>, and the loop continues past them.
 * A single selection is handled apart: a plain file is deleted directly, while a directory needs
 * deleteFolder set to YES and is then removed with its contents by FileUtils.deleteDirectory.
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

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DeleteFileAction extends Action {
	
	private static final Logger logger_ = Logger.getLogger(DeleteFileAction.class);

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
		
		String[] selectedFiles = request.getParameterValues("index");
		String folder = request.getParameter("folder");
		String deleteFolder = request.getParameter("deleteFolder");
		String error;
		
		// An empty selection goes to the normal page, not the error page, with the message in the
		// error parameter.
		if (selectedFiles == null) {
			error = "No file selected";
			UrlHelper urlHelper = new UrlHelper(redirectPage_);
			urlHelper.appendParam("folder", folder);
			urlHelper.appendParam("error", error);
			super.redirect(urlHelper.getUrl(), request, response);	
		}
		else {
			
			// This branch has no YES check, and File.delete returns false for a non-empty
			// directory, so such a directory shows up as an error entry.
			if (selectedFiles.length > 1) {
				boolean withErrors = false;
				error = "";
				for (int i=0; i<selectedFiles.length; i++) {
					
					String filePath = selectedFiles[i];
					logger_.debug("Deleting file " + i + ": " + filePath);
					try {
						File file = FileManagerRoot.inside(getServletContext(), filePath);
						boolean done = file.delete();
						if (!done) {
							throw new FileManagerException("Unable to delete file " + file.getName());
						}
					}
					catch(FileManagerException fme) {
						logger_.error("Cannot delete file " + filePath, fme);
						if (withErrors) {
							error += "<br/>";
						}
						error += fme.getMessage();
						withErrors = true;
					}
				}
				
				UrlHelper urlHelper;
				if (withErrors) {
					urlHelper = new UrlHelper(errorPage_);
				}
				else {
					urlHelper = new UrlHelper(redirectPage_);
				}
				urlHelper.appendParam("folder", folder);
				urlHelper.appendParam("error", error);
				super.redirect(urlHelper.getUrl(), request, response);		
			}
			else {
				
				String filePath = selectedFiles[0];
				try {
					File file = FileManagerRoot.inside(getServletContext(), filePath);
					if (!file.isDirectory()) {
						boolean done = file.delete();
						if (!done) {
							throw new FileManagerException("Unable to delete file " + file.getAbsolutePath() + ": maybe this folder is out of sync. Try to reload the folder.");
						}
					}
					else {
						// Only the IOException from deleteDirectory is caught here; the
						// missing-YES FileManagerException passes to the outer catch.
						try {
							if (!"YES".equals(deleteFolder)) {
								throw new FileManagerException("To delete directory type YES");
							}
							FileUtils.deleteDirectory(file);
						}
						catch(IOException ioe) {
							UrlHelper urlHelper = new UrlHelper(errorPage_);
							urlHelper.appendParam("folder", folder);
							urlHelper.appendParam("error", ioe.getMessage());
							super.redirect(urlHelper.getUrl(), request, response);	
							// Returning keeps the success redirect below from running after this
							// error redirect.
							return;
						}
					}
					UrlHelper urlHelper = new UrlHelper(redirectPage_);
					urlHelper.appendParam("folder", folder);
					super.redirect(urlHelper.getUrl(), request, response);	
				}
				catch(FileManagerException fme) {
					UrlHelper urlHelper = new UrlHelper(errorPage_);
					urlHelper.appendParam("folder", folder);
					urlHelper.appendParam("error", fme.getMessage());
					super.redirect(urlHelper.getUrl(), request, response);	
				}
			}
		}
	}
}
