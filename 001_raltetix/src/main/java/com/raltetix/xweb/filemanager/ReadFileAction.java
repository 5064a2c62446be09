/*
 * Streams one file, named by the selectedFile parameter, back as the response body. The path is
 * resolved through FileManagerRoot.inside. The content type comes from the servlet container's
 * mapping for the file name, or text/plain when there is none, and the file is sent inline under
 * its own name.
 */
package com.raltetix.xweb.filemanager;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.actions.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class ReadFileAction extends Action {
	
	private static final Logger logger_ = Logger.getLogger(ReadFileAction.class);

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
	
		String selectedFile = request.getParameter("selectedFile");

		logger_.debug("Reading file: " + selectedFile);

        File file;
        try {
            file = FileManagerRoot.inside(getServletContext(), selectedFile);
        } catch (FileManagerException fme) {
            // This action has no folder parameter, so only the error text is passed.
            UrlHelper urlHelper = new UrlHelper(errorPage_);
            urlHelper.appendParam("error", fme.getMessage());
            super.redirect(urlHelper.getUrl(), request, response);
            return;
        }
        String name = file.getName();
        
        String mimeType = getServletContext().getMimeType(name);
		if (mimeType == null) {
			response.setContentType("text/plain"); 
		}
		else {
			response.setContentType(mimeType);
		}        
        logger_.debug("Mime type: " + mimeType);
        response.setHeader("Content-Disposition", "inline; filename=\"" + name + "\"");
        response.setContentLength((int)file.length());

        OutputStream out = response.getOutputStream();
        // Opened after the headers are set; a missing file makes this constructor throw, and
        // perform ends with that exception.
        FileInputStream in = new FileInputStream(file);
        byte[] buf = new byte[512];
        int l;
        try {
        	
            // read returns -1 at end of file, which ends the loop; each pass copies up to 512
            // bytes.
            while ((l = in.read(buf)) > 0) {
            	out.write(buf, 0, l);
            }
        }
        catch(IOException ioe) {
        	throw ioe;
        }
        finally {
            // The input is closed and the output flushed whether or not copying failed.
            in.close();
            out.flush();
        }
	}

}
