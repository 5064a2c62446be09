/*
 * Renames one selected file and then sends the browser back to a page from the action's
 * configuration, whether the rename worked or not. init reads the inner text of the "page" and
 * "errorPage" child elements into fields. perform reads the "index", "renameTo" and "folder"
 * request parameters. It rejects requests with no selection or with more than one, looks for a
 * sibling that already has the new name, and then renames. Each outcome ends in a redirect that
 * carries "folder", plus an "error" parameter when something failed, so init must run before
 * perform.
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

/**
 * Action for rename a file/directory.
 * 
 */
public class RenameFileAction extends Action
{
    private static final Logger logger_ = Logger.getLogger(RenameFileAction.class);
    
    /**
     * Destination after a successful rename, and also the destination when nothing was selected.
     */
    private String redirectPage_;
    /**
     * Destination for a multiple selection, a name clash or a failed rename, with the message in
     * the "error" parameter.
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
        // getParameterValues returns null when no "index" value was posted, which is what the
        // first branch tests.
        String[] selectedFiles = request.getParameterValues("index");
        // The parameter must be present; trimming turns " b.txt " into "b.txt" before the clash
        // check and the rename use it.
        String renameTo = request.getParameter("renameTo").trim();
        String folder = request.getParameter("folder");
            
        logger_.debug("SelectedFiles: " + selectedFiles);
        logger_.debug("RenameTo: " + renameTo);
        
        // An empty selection goes to the normal page, not the error page, with the message
        // attached.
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
            String filePath = selectedFiles[0];
            
            try {
                File fileToRename = FileManagerRoot.inside(getServletContext(), filePath);
                File parent = fileToRename.getParentFile();
                
                logger_.debug("Renaming file: " + filePath);
                logger_.debug("Renaming file: " + folder + "/" + renameTo);
                logger_.debug("Folder: " + folder);
                
                // The comparison is exact and case-sensitive. Renaming to "a.txt" fails if the
                // parent already lists "a.txt", but succeeds if the parent lists only "A.txt".
                for(int i = 0; i < parent.list().length; i++)
                {                    
                    String fileName = parent.list()[i];
                    logger_.debug("File: " + fileName);
                    
                    if (fileName.equals(renameTo)) {
                        throw new FileManagerException("File already exists");
                    }
                }
                                
                // The target is built from the posted folder, not from the file's parent: folder
                // "docs" and renameTo "b.txt" give "docs/b.txt". File.renameTo reports failure by
                // returning false instead of throwing, hence the check below.
                boolean done = fileToRename.renameTo(FileManagerRoot.inside(getServletContext(), folder + "/" + renameTo));
                
                if(!done) {
                    throw new FileManagerException("Unable to rename file");
                }
                
                UrlHelper urlHelper = new UrlHelper(redirectPage_);
                urlHelper.appendParam("folder", folder);
                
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
