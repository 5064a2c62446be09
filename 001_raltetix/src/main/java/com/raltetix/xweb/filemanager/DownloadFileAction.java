/*
 * Sends the selected files and folders to the browser as one zip archive named fpm_download.zip.
 * perform sets the zip headers. zip then resolves each URL-decoded index value, expands every
 * folder to the files beneath it, resolves the folder parameter as a base, and passes the list to
 * Zipper before closing the zip stream. Errors redirect to the error page unless output is already
 * committed, in which case they are only logged.
 */
package com.raltetix.xweb.filemanager;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.filemanager.zip.Zipper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class DownloadFileAction extends Action {
	
	private static final Logger logger_ = Logger.getLogger(DownloadFileAction.class);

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
		

		// As in the delete action, an empty selection goes to the normal page with the message in
		// the error parameter.
		if (selectedFiles == null) {
			String error = "No file selected";
			UrlHelper urlHelper = new UrlHelper(redirectPage_);
			urlHelper.appendParam("folder", folder);
			urlHelper.appendParam("error", error);
			super.redirect(urlHelper.getUrl(), request, response);	
		}
		else {

			OutputStream out = null;

			try {
		        // Headers are set before any byte is written so they still reach the client.
		        response.setContentType("application/zip");
		        response.setHeader("Content-Disposition", "inline; filename=\"fpm_download.zip\"");
		        
		        out = response.getOutputStream();
		        logger_.debug("Zipping files in folder: " + folder);
		        zip(out, selectedFiles, folder);
		        out.flush();
		        out.close();
			}
			catch(IOException ioe) {
				// Once the response is committed a redirect can no longer be sent, so the error is
				// only logged and the stream closed.
				if (response.isCommitted()) {
					logger_.error("Unable to zip files", ioe);
					if (out != null) {
						out.close();
					}
					return;
				}
				UrlHelper urlHelper = new UrlHelper(errorPage_);
				urlHelper.appendParam("folder", folder);
				urlHelper.appendParam("error", "Unable to zip files. Exception: " + ioe.getMessage()); 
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
	
	
	private String zip(OutputStream out, String[] selectedIDs, String folder) throws IOException, FileManagerException  {
		Collection c = null;
		List l = new ArrayList();

		for (int i=0; i<selectedIDs.length; i++) {
			File f = checkAndGet(selectedIDs[i]);
			if (f.isDirectory()) {
				// Both filters accept everything, so every file in every subfolder is listed; the
				// folders themselves are not added.
				c = FileUtils.listFiles(f, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
				l.addAll(c);
			}
			else {
				l.add(f);
			}
		}
		
		File base = FileManagerRoot.inside(getServletContext(), folder);
		ZipOutputStream z = new ZipOutputStream(out);

		try {
			new Zipper().zip(z, l, base);
		}
		finally {
			// Closing the ZipOutputStream finishes the archive and also closes the response stream
			// it wraps.
			z.close();
		}


		return null;
	}
	
	
    /**
     * Decodes the id as UTF-8 URL encoding, e.g. a%20b.txt and a+b.txt both become "a b.txt", then
     * resolves the result through FileManagerRoot.inside.
     */
    private File checkAndGet(String id) throws IOException, FileManagerException {
    	String s = null;
		try {
			s = URLDecoder.decode(id, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		File f = FileManagerRoot.inside(getServletContext(), s);

		return f;
    }
}
