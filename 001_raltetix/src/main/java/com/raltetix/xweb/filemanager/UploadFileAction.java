/*
 * Receives a multipart form upload and either writes each uploaded file into a target folder or
 * extracts it as a zip archive there. init reads the success and error pages and an optional
 * "tempDir" element. Without that element it falls back to the servlet container's temporary
 * directory, which commons-fileupload uses for spooling. perform delegates to handleUpload, which
 * walks the parsed items in the order the form sent them. The "uploadDir" field must come before
 * the file fields, because each file is saved with the folder known at that moment. The same value
 * is also stored in folder_, which perform reads afterwards to build its redirect.
 */
package com.raltetix.xweb.filemanager;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.filemanager.zip.Unzipper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Upload a file to the server, optionally unzipping it.
 * 
 */
public class UploadFileAction extends Action
{
    private static final Logger logger_ = Logger.getLogger(UploadFileAction.class);
    
    private String redirectPage_;
    private String errorPage_;
    /**
     * Directory where DiskFileUpload stores large items while parsing.
     */
    private File tempDir_;
    /**
     * Instance state written by handleUpload during each request and read by perform when it
     * builds either redirect.
     */
    private String folder_;

    /* (non-Javadoc)
     * @see com.raltetix.xweb.actions.Action#init(org.w3c.dom.Element)
     */
    @Override
    public void init(Element element)
    {
        Element pageNode = XmlConfigurationHelper.getChildElementByTagName(element, "page");
        Element errorPageNode = XmlConfigurationHelper.getChildElementByTagName(element, "errorPage");
        Element tempDirNode = XmlConfigurationHelper.getChildElementByTagName(element, "tempDir");
                
        redirectPage_ = XmlConfigurationHelper.getElementInnerText(pageNode);
        errorPage_ = XmlConfigurationHelper.getElementInnerText(errorPageNode);
        
        // Starting from an empty string means a missing "tempDir" element and an empty one both
        // take the fallback branch.
        String tempDirPath = "";
        if (tempDirNode != null) {
            tempDirPath = XmlConfigurationHelper.getElementInnerText(tempDirNode);
        }
        
        if (tempDirPath != null && !tempDirPath.equals("")) {
            tempDir_ = new File(tempDirPath);
        }
        else {
            // The servlet specification defines "javax.servlet.context.tempdir" as a context
            // attribute holding a File.
            tempDir_ = (File) getServletContext().getAttribute("javax.servlet.context.tempdir");
        }
            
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
        try {            
            handleUpload(request);
            
            UrlHelper urlHelper = new UrlHelper(this.redirectPage_);
            urlHelper.appendParam("folder", folder_);
            
            super.redirect(urlHelper.getUrl(), request, response);
            
        }
        catch (Exception e)
        {
            logger_.error("Cannot upload to directory", e);
            
            UrlHelper urlHelper = new UrlHelper(this.errorPage_);
            urlHelper.appendParam("folder", folder_);
            urlHelper.appendParam("error", "Unable to zip files." +
                    " Exception: " + e.getMessage());
                    
            super.redirect(urlHelper.getUrl(), request, response);
        }
    }
    
    /**
    * parse multipart form-data requests.
    * @param request The request
    */
    private String handleUpload(HttpServletRequest request) throws Exception {
        DiskFileUpload upload = new DiskFileUpload();
        
        upload.setRepositoryPath(tempDir_.toString());
        // Nothing here calls setSizeMax, so the logged limit is the library default.
        logger_.debug("Max size to upload: " + upload.getSizeMax());
        
        List items = upload.parseRequest(request);
        
        // Walk through the parsed items
        Iterator itr = items.iterator();
        
        // Once a file field named "unzipFile" has been seen, this stays true for it and for every
        // later file item in the same request.
        boolean unzip = false;
        // Stays null until an "uploadDir" field is read, so any file item that comes before it is
        // saved with a null folder.
        String folder = null;
        
        while(itr.hasNext()) {
            FileItem item = (FileItem)itr.next();
            
            // save the folder-form-data...
            if(item.isFormField()) {
                String name = item.getFieldName();
                String value = item.getString();
                if (name.equals("uploadDir")) {
                    this.folder_ = value;
                    folder = value;
                }
            }
            else {
                // save the file-form-data...
                String name = item.getFieldName();
                
                if (name.equals("unzipFile")) {
                    unzip = true;
                }
                   
                // Browsers send an empty file name for a file input left blank, so such parts are
                // skipped.
                if (!"".equals(item.getName())) {
                    upload(item, unzip, folder);
                
                }
            }
        }
        return "";
    }

    /**
     * Picks up the filename as specified by the client, removes
     * the directory prefix, and writes the file or unzips it
     *
     * @param item a <code>FileItem</code>
     */
    public void upload(final FileItem item, boolean unzip, String folder) throws Exception
    {   
        String name = item.getName();
        
        File dir = FileManagerRoot.inside(getServletContext(), folder);
        
        // Client file names may carry a full path. "C:\docs\a.txt" becomes "C:/docs/a.txt", and
        // the substring below keeps "/a.txt", slash included, which new File(dir, name) then joins
        // under dir.
        name = name.replaceAll("\\\\", "/");
        int lastSlash = name.lastIndexOf('/');
        
        if(lastSlash > -1)
            name = name.substring(lastSlash);
        
        // When extracting, the computed name is ignored and the archive's entries are unpacked
        // straight into the folder.
        if(unzip) {
            InputStream inputStream = item.getInputStream();
            Unzipper.unzip(inputStream, dir);
        }
        else {
            File target = new File(dir, name);
            // FileItem.write copies the item's contents, held in memory or spooled to disk, into
            // the target file.
            item.write(target);
        }
    }
}
