/*
 * Moves an existing document into a destination category and, unless the origin category id is
 * "0", removes it from the origin category's contents. init resolves the document directory from
 * the servlet context once; perform then works only on Hibernate-loaded objects and their content
 * collections, with no explicit save call. updateFileName renames the stored file of each version
 * through updateFileSystemName, which copies the bytes to the new name and then deletes the old
 * file.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.actions.HibernateAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.w3c.dom.Element;

public class SetOrphanedDocumentAction extends HibernateAction {
    
    /**
     * context param containing path of document folder
     */
    public static final String DOCUMENTS_PATH = "documentDir";
    
    /**
     * Directory holding the stored document files; set in init and used by updateFileSystemName to
     * resolve both the old and the new file names.
     */
    private File basePath_;
    
    public void init(Element e) throws Exception {
    	super.init(e);
        basePath_ = new File(getServletContext().getInitParameter(DOCUMENTS_PATH));
        // Rejects both a missing path and a path that points to a plain file, so later file
        // operations can assume a directory.
        if (!basePath_.exists() || basePath_.isFile()) {
            throw new ConfigurationException("Context param " + basePath_ + " doesn't exist or is not a directory");
        }
    }
    
    /**
     * executes the action
     */
    public void perform(Session session) throws Exception {

        try {

            // parameters

	        String categoryId = (String)getParameter("categoryId");
	        String contentId = (String)getParameter("contentId");
            String originCatId = (String)getParameter("originCatId");

            Category category = (Category)session.get(Category.class, Integer.valueOf(categoryId));
            // A non-numeric categoryId or contentId makes Integer.valueOf throw
            // NumberFormatException, which is handled by the catch block below.
            Document document = (Document)session.get(Document.class, Integer.valueOf(contentId));

            // delete the orphaned from the Origin category
            if (!"0".equals(originCatId)) {
                // An originCatId of "0" skips this step, so the document is only added to the
                // destination category.
                Category originalCategory = (Category)session.get(Category.class, Integer.valueOf(originCatId));
                originalCategory.getContents().remove(document);
            }

            // and adds the document to the destination category
            category.getContents().add(document);
            
        } catch (Exception exc) {
            // The failure is logged and an error message is added to the error URL, then the
            // exception is rethrown so the caller still sees it.
            logger_.error("Errore all'inserimento del documento", exc);
            super.appendParamToErrorUrl("errMsg", "Per un problema tecnico \u00e9 stato impossibile aggiungere un documento");
            throw exc;
        }

    }
    
    /**
     * Stored names follow "D" + document id + ".V" + version number + "." + file name; for
     * example, document 12, version 3 and file name "a.pdf" give "D12.V3.a.pdf".
     */
    public void updateFileName(Document document, String categoryId, String contentId) {
    	List docVersions = document.getDocumentVersions();
    	Iterator i = docVersions.iterator();
    	while(i.hasNext()) {
    		
    		// retrieve a DocumentVersion
    		DocumentVersion currentVersion = (DocumentVersion)i.next();
    		
    		// builds the new filename
    		String newSavedFileName = "D" + document.getId() + ".V" + currentVersion.getVersionNumber() + "." + document.getFileName();  
    		try {
				updateFileSystemName(currentVersion.getSavedFileName(), newSavedFileName, categoryId);
			} catch (IOException e) {
				e.printStackTrace();
				// On an IOException the version keeps its old saved name, so its record still
				// matches the file that remains on disk.
				continue;
			}
    		
    		// The new name is recorded only after the file copy has succeeded.
    		currentVersion.setSavedFileName(newSavedFileName);
    	}
    }

    public synchronized void updateFileSystemName(String oldFileName, String newFileName, String categoryId) throws IOException {

        File oldFile = new File(basePath_, oldFileName);

        String completeNewFileName = basePath_ + "/" + newFileName;

        // The rename works by copying: the whole old file is transferred from position 0 to a file
        // with the new name in the same base directory.
        FileChannel in = new FileInputStream(oldFile).getChannel();
        try {
            FileChannel out = new FileOutputStream(completeNewFileName).getChannel();
            try {
                in.transferTo(0, in.size(), out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        
        // The old file is deleted only after both channels are closed; if the copy throws, this
        // line is never reached and the old file stays.
        oldFile.delete();
    }

}
