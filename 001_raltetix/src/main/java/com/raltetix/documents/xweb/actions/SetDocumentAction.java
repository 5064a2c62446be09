package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.utils.DocumentManager;
import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.documents.xweb.entities.MimeType;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.hibernateentities.XWebUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * action per l'inserimento di un documento
 */
public class SetDocumentAction extends HibernateAction {
    public static final String FILE = "FILE";
    public static final String MIME_TYPE = "MIME_TYPE";
    public static final String AUTHOR = "AUTORE";
    public static final String SUBJECT = "SOGGETTO";
    public static final String DESCRIPTION = "DESCRIZIONE";
    public static final String KEYWORDS = "CHIAVI";
    public static final String FILENAME = "NOMEFILE";
    
    SimpleDateFormat	df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    
    private File basePath_;
    
    /**
     * context param containing path of document folder
     */
    public static final String DOCUMENTS_PATH = "documentDir";
    
    public void init(Element e) throws Exception {
    	super.init(e);
        basePath_ = new File(getServletContext().getInitParameter(DOCUMENTS_PATH));
        if (!basePath_.exists() || basePath_.isFile()) {
            throw new ConfigurationException("Context param " + basePath_ + " doesn't exist or is not a directory");
        }
    }
    
    /**
     * executes the action
     * @param	session	the hibernate session
     */
    public void perform(Session session) throws Exception {
        File file;
        String fileName;
        String mimeType[];
        String author, subject, keywords, descr;
        String categoryId, contentId;
        boolean newDocument;
        String readGroups, writeGroups;
        String readUsers, writeUsers;
        String locale[];
        Document document;
        DocumentVersion docVersion;
        MimeType mimeTypeObject;
        
        try {
        	// retrieve all parameters
            file = (File)getParameter(FILE);
            fileName = (String)super.getStateBeanProperty(FILE, "originalFileName");
            mimeType = (String[])getParameter(MIME_TYPE);
	        author = (String)getParameter(AUTHOR);
	        subject = (String)getParameter(SUBJECT);
	        keywords = (String)getParameter(KEYWORDS);
	        descr = (String)getParameter(DESCRIPTION);
	        categoryId = (String)getParameter("categoryId");
	        contentId = (String)getParameter("contentId");
	        newDocument = "-1".equals(contentId);
	        
	        readGroups = (String)getParameter("readGroups");
	        writeGroups = (String)getParameter("writeGroups");
	        readUsers = (String)getParameter("readUsers");
	        writeUsers = (String)getParameter("writeUsers");
	        
	        locale = (String[])getParameter("locale");
	        
	        // keep only the last path segment of the uploaded filename
            if (fileName.contains("\\") || fileName.contains("/")) {
	        	String tokens[] = fileName.split("[\\\\/]");
	        	fileName = tokens[tokens.length - 1];
            }
	        
	        // load the category object. It's needed to add the document
            document = null;
            Category category = (Category)session.get(Category.class, Integer.valueOf(categoryId));
            Set attachments = null;
            if (newDocument) {
    	        // create a new document
    	        document = new Document();
    	        // adds permissions: author is always allowed
    	        document.addLoggedPermission(((LoggedUser)getRequest().getSession().getAttribute("LOGGED_USER")).getId());
    	        // check if group permissions has been assigned
    	        if (readGroups != null && !readGroups.equals("")) {
    	            document.addGroupPermissions(readGroups, writeGroups, "GROUP");
    	        }
    	        // check if user permissions has been assigned
    	        if (readUsers != null && !readUsers.equals("")) {
    	            document.addUserPermissions(readUsers, writeUsers, "USER");
    	        }
    	        Set documents = category.getContents();
    	        documents.add(document);
    	        
            	
            } else {
            	// load the document to update
            	document = (Document)session.get(Document.class, Integer.valueOf(contentId));
            	// attachments of the last version, moved to the new version below
            	attachments = document.getLastDocumentVersion().getAttachments();
        	}
	        
	        document.setFileName(fileName);
	        document.setSubject(subject);
	        document.setDescription(descr);
	        document.setKeywords(keywords);
	        document.setAuthor(author);
	        if (locale[0] == null || locale[0].trim().length() == 0) {
            	String languageLoggedUser = ((XWebUser)getRequest().getSession().getAttribute("LOGGED_USER")).getLocale().getLanguage();
            	document.setLanguage(languageLoggedUser);
            } else {
            	document.setLanguage(locale[0]);
            }
	        
	        // saves to get an id
	        if (newDocument) session.save(document);
	        
	        // generate a version number (last version + 1) 
	        String lastVersNum  = String.valueOf(document.getLastVersionNumber() + 1);
	        document.setLastVersionNumber(Integer.parseInt(lastVersNum));
	        
	        // use the documentManager to save file on disk
	        String savedFileName = DocumentManager.saveFile(file, basePath_.getAbsolutePath(), fileName, categoryId, String.valueOf(document.getId()), lastVersNum);
	        
	        // delete the uploaded temporary file
	        DocumentManager.deleteFile(file.getAbsolutePath());
	
	        // create the DocumentVersion and load the mime type object
	        docVersion = new DocumentVersion();
	        docVersion.setSavedFileName(savedFileName);
	        docVersion.setVersionNumber(document.getLastVersionNumber());
	        docVersion.setAuthor(author);
	        mimeTypeObject = (MimeType)session.get(MimeType.class, mimeType[0]);
	        docVersion.setMimeType(mimeTypeObject);
	        
	        // combine document and its new version
	        document.addDocumentVersion(docVersion);
	        
	        // attach existent attchment to the new document version
	        if (attachments != null) {
	        	Iterator i = attachments.iterator();
	        	while (i.hasNext()) {
	        		((DocumentVersion)i.next()).setAttachedTo(docVersion);
	        	}
	        }
	        
	        // save changed objects
	        session.save(docVersion);
	        session.save(document);
        } catch (Exception exc) {
            logger_.error("Errore all'inserimento del documento", exc);
            super.appendParamToErrorUrl("errMsg", "Per un problema tecnico \u00e9 stato impossibile aggiungere un documento");
            throw exc;
        }

    }
    
}
