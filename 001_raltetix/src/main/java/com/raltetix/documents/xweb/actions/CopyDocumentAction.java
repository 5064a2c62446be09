/*
 * Creates a new document in a chosen category as a copy of the latest version of an existing
 * document. init resolves the documentDir context parameter to the storage directory. perform
 * reads the metadata parameters, builds a Document with a permission for the logged user, and
 * copies the source version's stored file under the new id and version number. It records that
 * copy as a DocumentVersion with the source's MIME type. Failures are logged, an error message
 * goes on the error URL, and the exception is rethrown.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.utils.DocumentManager;
import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.users.LoggedUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Set;

import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Action to insert Document
 *  
 */
public class CopyDocumentAction extends HibernateAction {

	public static final String FILE_NAME = "FILE_NAME";

	public static final String MIME_TYPE = "MIME_TYPE";

	public static final String AUTHOR = "AUTORE";

	public static final String SUBJECT = "SOGGETTO";

	public static final String DESCRIPTION = "DESCRIZIONE";

	public static final String KEYWORDS = "CHIAVI";

	public static final String FILENAME = "NOMEFILE";

	public static final String DOCUMENTS_PATH = "documentDir";

	SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/**
	 * Storage directory taken from documentDir. Every stored file name is resolved against it, so
	 * init must run before perform.
	 */
	private File basePath_;

	@Override
	public void init(Element dom) throws Exception {
		super.init(dom);
		basePath_ = new File(getServletContext().getInitParameter(
				DOCUMENTS_PATH));
		// A missing path fails exists() and a regular file passes isFile(), so only an existing
		// directory is accepted.
		if (!basePath_.exists() || basePath_.isFile()) { throw new ConfigurationException(
				"Context param " + basePath_
						+ " doesn't exist or is not a directory" ); }
	}

	@Override
	public void perform(Session s) throws Exception {
		try {
			String fileName = (String) getParameter(FILE_NAME);
			String author = (String) getParameter(AUTHOR);
			String subject = (String) getParameter(SUBJECT);
			String keywords = (String) getParameter(KEYWORDS);
			String descr = (String) getParameter(DESCRIPTION);
			String categoryId = (String) getParameter("categoryId");
			String contentId = (String) getParameter("contentId");
			// This is always true, so the save below always runs before the document id is needed.
			boolean newDocument = true;
			String fileToCopyPath;

			Document docToCopy = (Document) s.get(Document.class, Integer.valueOf(contentId));
			
			DocumentVersion docToCopyVersion = docToCopy.getLastDocumentVersion();
			fileToCopyPath = docToCopyVersion.getSavedFileName();
			// The source file is the saved file name of the source document's last version,
			// resolved against basePath_.
			File file = new File(basePath_, fileToCopyPath);
			
			Document document = null;

			Category category = (Category) s.get(Category.class, Integer
					.valueOf(categoryId));

			document = new Document();
			// The permission uses the id of the LOGGED_USER session attribute. With no such
			// attribute, getId is called on null and throws.
			document.addLoggedPermission(((LoggedUser)this.getRequest().getSession().getAttribute("LOGGED_USER")).getId());
			Set documents = category.getContents();
			documents.add(document);
			document.setFileName(fileName);
			document.setAuthor(author);
			document.setSubject(subject);
			document.setDescription(descr);
			document.setKeywords(keywords);
			if (newDocument) {
				// Hibernate's save assigns the generated id, which saveFile then puts into the
				// stored file name.
				s.save(document);
			}
			// The new version number is the last version number plus one. For example, a last
			// version number of 0 makes the copy version 1.
			String lastVersNum = String.valueOf(document
					.getLastVersionNumber() + 1);
			document.setLastVersionNumber(Integer.parseInt(lastVersNum));
			
			// The returned name is what gets stored on the version, and later reads resolve it
			// against basePath_.
			String savedFileName = DocumentManager.saveFile(file,
					basePath_.getAbsolutePath(), fileName, categoryId, String
					.valueOf(document.getId()), lastVersNum);
			
			DocumentVersion docVersion = new DocumentVersion();
			docVersion.setSavedFileName(savedFileName);
			docVersion.setVersionNumber(document.getLastVersionNumber());
			// The MIME type object is taken over from the source version rather than looked up
			// again.
			docVersion.setMimeType(docToCopyVersion.getMimeType());
			document.addDocumentVersion(docVersion);
			s.save(document);
			s.save(category);
		} catch (Exception exc) {
			logger_.error("Errore all'inserimento del documento", exc);
			super.appendParamToErrorUrl("errMsg",
					"Per un problema tecnico è stato impossibile aggiungere un documento");
			throw exc;
		}
	}

}
