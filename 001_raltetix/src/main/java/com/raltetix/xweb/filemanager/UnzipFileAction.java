/*
 * Extracts a single selected zip archive into a new directory in the current folder, named after
 * the archive without its extension. init loads the success and error pages from the "page" and
 * "errorPage" configuration elements. perform checks the selection count, rejects directories and
 * names not ending in "zip", and refuses an existing target directory unless overwriting was
 * confirmed. It then streams the archive into Unzipper.unzip. Missing files, I/O failures and
 * validation errors each become a redirect to the error page carrying a matching message.
 */
package com.raltetix.xweb.filemanager;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.filemanager.zip.Unzipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Unzip a file in a folder. The folder will be the name of the zip file.
 * 
 */
public class UnzipFileAction extends Action
{
    private static final Logger logger_ = Logger.getLogger(UnzipFileAction.class);
    
    /**
     * Used after a successful extraction and when no file was selected.
     */
    private String redirectPage_;
    /**
     * Used for every other failure, with the reason in the "error" parameter.
     */
    private String errorPage_;
    
    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.Action#init(org.w3c.dom.Element)
     */
    @Override
    public void init(Element element)
    {
        Element pageNode = XmlConfigurationHelper.getChildElementByTagName(element, "page");
        Element errorPageNode = XmlConfigurationHelper.getChildElementByTagName(element, "errorPage");
        
        redirectPage_ = XmlConfigurationHelper.getElementInnerText(pageNode);
        errorPage_ = XmlConfigurationHelper.getElementInnerText(errorPageNode);
        
        logger_.debug("Redirect page: " + redirectPage_);
        logger_.debug("Error page: " + errorPage_);
    }
    
    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.Action#perform(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void perform(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        String[] selectedFiles = request.getParameterValues("index");
        String folder = request.getParameter("folder");
        // Only the exact, case-sensitive value "YES" allows extracting into an existing directory;
        // an absent or different value keeps the existence check.
        String overwrite = request.getParameter("overwriteUnzip");
        
        logger_.debug("Folder: " + folder);
        
        if(selectedFiles == null) {
            String error = "No file selected";
            UrlHelper urlHelper = new UrlHelper(redirectPage_);
            urlHelper.appendParam("folder", folder);
            urlHelper.appendParam("error", error);
            
            super.redirect(urlHelper.getUrl(), request, response);
        }
        else if (selectedFiles.length > 1) {
            String error = "You have selected more than one file";
                     
            UrlHelper urlHelper = new UrlHelper(errorPage_);
            urlHelper.appendParam("folder", folder);
            urlHelper.appendParam("error", error);
                    
            super.redirect(urlHelper.getUrl(), request, response);
        }
        else {    
            try {
                String filePath = selectedFiles[0];
                File file = FileManagerRoot.inside(getServletContext(), filePath);
                
                if(file.isDirectory()) {
                    throw new FileManagerException("You must select a zip file");
                }
                
                // The extension is whatever follows the last dot. For "files/a.ZIP" that is "ZIP",
                // which passes the case-insensitive test below. With no dot, lastIndexOf gives -1,
                // so "readme" yields itself and is rejected.
                String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
    
                if(!ext.equalsIgnoreCase("zip")) {
                    throw new FileManagerException("You must select a zip file");
                }
                
                String name = file.getName();
                // This strips the extension from the file's own name, so "archive.zip" gives the
                // directory name "archive".
                String containerName = name.substring(0, name.lastIndexOf("."));
                
                logger_.debug("Creating dir: " + containerName + " in folder " + folder);
                
                // The directory is placed in the posted folder, which is not necessarily the
                // folder that holds the archive.
                File container = FileManagerRoot.inside(getServletContext(), folder + "/" + containerName);
                                
                // Calling equals on the constant copes with a missing parameter without a null
                // check.
                if("YES".equals(overwrite) == false && container.exists()) {
                    throw new FileManagerException("The directory where the file will be" +
                    " unzipped already exists." +
                    " Type YES to overwrite the folder.");
                }                
                // The result of mkdir is not checked. When overwriting, the directory already
                // exists and the entries are written into it alongside its current contents.
                container.mkdir();
                
                // If the archive vanished after the listing was shown, this throws
                // FileNotFoundException, which is caught first below.
                FileInputStream inputStream = new FileInputStream(file);
                Unzipper.unzip(inputStream, container);
                
                UrlHelper urlHelper = new UrlHelper(redirectPage_);
                urlHelper.appendParam("folder", folder);
                
                super.redirect(urlHelper.getUrl(), request, response);
                
            } catch (FileNotFoundException fnfe) {
                
                UrlHelper urlHelper = new UrlHelper(errorPage_);
                urlHelper.appendParam("folder", folder);
                urlHelper.appendParam("error", "File not found. Maybe page is out of synch:" +
                        " try to refresh the page. " + fnfe.getMessage());
                
                super.redirect(urlHelper.getUrl(), request, response);
                
            } catch (IOException ioe) {
                
                UrlHelper urlHelper = new UrlHelper(errorPage_);
                urlHelper.appendParam("folder", folder);
                urlHelper.appendParam("error", "Unable to unzip the file: " + ioe.getMessage());
                
                super.redirect(urlHelper.getUrl(), request, response);
            
            } catch (FileManagerException fme) {
                
                UrlHelper urlHelper = new UrlHelper(errorPage_);
                urlHelper.appendParam("folder", folder);
                urlHelper.appendParam("error", fme.getMessage());
                
                super.redirect(urlHelper.getUrl(), request, response);
            }
        }
    }
}
