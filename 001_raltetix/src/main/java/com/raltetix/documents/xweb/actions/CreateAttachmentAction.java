/*
 * Uploads a file as a new document and attaches its first version to the latest version of an
 * existing document. init checks the documentDir storage directory. perform reads the upload and
 * its original name, copies the main document's permissions onto the new one, and saves it to
 * obtain an id. It then stores the upload under that id and version number, deletes the uploaded
 * file, and links the new DocumentVersion to the main document's last version. Unlike the other
 * actions shown, exceptions here propagate without logging or an error URL message.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.utils.DocumentManager;
import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.documents.xweb.entities.MimeType;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.messages.Permission;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Action to insert Document
 * 
 * 
 */
public class CreateAttachmentAction extends HibernateAction {

	public static final String FILE = "FILE";

	public static final String MIME_TYPE = "MIME_TYPE";

	public static final String AUTHOR = "AUTORE";

	public static final String SUBJECT = "SOGGETTO";

	public static final String DESCRIPTION = "DESCRIZIONE";

	public static final String KEYWORDS = "CHIAVI";

	public static final String FILENAME = "NOMEFILE";

	public static final String DOCUMENTS_PATH = "documentDir";

	private File basePath_;

	@Override
	public void init(Element dom) throws Exception {
		super.init(dom);
		
		basePath_ = new File(getServletContext().getInitParameter(
				DOCUMENTS_PATH));
		if (!basePath_.exists() || basePath_.isFile()) { throw new ConfigurationException(
				"Context param " + basePath_
						+ " doesn't exist or is not a directory" ); }
	}

	@Override
	public void perform(Session s) throws Exception {
			// The uploaded File comes from the FILE parameter, while its original name comes from
			// the state bean property originalFileName.
			File file = (File) getParameter(FILE);
			String fileName = (String)this.getStateBeanProperty(FILE, "originalFileName");
			
			// MIME_TYPE arrives as an array. Only its first element is used, as the MimeType key
			// looked up further down.
			String[] mimeType = (String[]) getParameter(MIME_TYPE);
			String author = (String) getParameter(AUTHOR);
			String subject = (String) getParameter(SUBJECT);
			String keywords = (String) getParameter(KEYWORDS);
			String descr = (String) getParameter(DESCRIPTION);
			String categoryId = (String) getParameter("categoryId");
			String contentId = (String) getParameter("contentId");
			
			Category category = (Category) s.get(Category.class, Integer
					.valueOf(categoryId));
			Document doc = (Document)s.get(Document.class, Integer.valueOf(contentId));
			Document newDoc = new Document();
			
			newDoc.setFileName(fileName);
			newDoc.setSubject(subject);
			newDoc.setDescription(descr);
			newDoc.setKeywords(keywords);
			
			 //set the permissions of the attachment to be the same as the permissions of the main document
			 Iterator iterator = doc.getPermissions().iterator();
			 // Clones are added, not the main document's own Permission instances, so the
			 // attachment starts with the same grants in separate objects.
			 while (iterator.hasNext()) {
				Permission permission = (Permission) iterator.next();
				newDoc.getPermissions().add(permission.clone());
			}
			 
			// The document is saved before the file is stored, so getId returns the generated id
			// used in the stored file name.
			s.save(newDoc);

			String lastVersNum = String.valueOf(newDoc
					.getLastVersionNumber() + 1);
			// This is the last version number plus one. For example, 0 becomes version 1.
			newDoc.setLastVersionNumber(Integer.parseInt(lastVersNum));
			String savedFileName = DocumentManager.saveFile(file,
					basePath_.getAbsolutePath(), fileName, categoryId, String
							.valueOf(newDoc.getId()), lastVersNum);
			// The upload is deleted only after saveFile returns. If saveFile throws, the uploaded
			// file is left in place.
			DocumentManager.deleteFile(file.getAbsolutePath());
			DocumentVersion docVersion = new DocumentVersion();
			docVersion.setSavedFileName(savedFileName);
			docVersion.setVersionNumber(newDoc.getLastVersionNumber());
			docVersion.setAuthor(author);
			MimeType mimeTypeObject = (MimeType)s.get(MimeType.class, mimeType[0]);
			docVersion.setMimeType(mimeTypeObject);
			newDoc.addDocumentVersion(docVersion);
			Set documents = category.getContents();
			documents.add(newDoc);
			// The attachment points at whichever version of the main document is last at this
			// moment.
			docVersion.setAttachedTo(doc.getLastDocumentVersion());
		
	}


}
