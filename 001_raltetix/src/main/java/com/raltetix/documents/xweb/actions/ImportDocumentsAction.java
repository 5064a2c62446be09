package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.utils.DocumentManager;
import com.raltetix.documents.xweb.entities.Category;
import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.documents.xweb.entities.MimeType;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.LoggedUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;

/**
 * Import a list of documents. Both a directory or a single document can be
 * imported.<br/>
 * If the imported object is a directory then the directory itself is saved as a
 * new category into the database (and so on recursively for the sub directories
 * too). If the imported object is a single document then it is saved with
 * permissions inherited from the father category.
 */
public class ImportDocumentsAction extends Action {

	private static final String TARGET_CATEGORY_PARAM = "targetCategory";
	private static final String IMPORT_FROM_PARAM = "importFrom";

	private static final Logger logger_ = Logger
			.getLogger(ImportDocumentsAction.class);

	private String datasource_;
	private File basePath_;
	private String page_;
	private String errorPage_;
	private String languageLoggedUser;


	@Override
	public void init(Element element) throws Exception {
		datasource_ = XMLConfigurator.getParam(element, "datasource",
				"hibernateXWeb");
		page_ = XMLConfigurator.getParam(element, "page", null);
		errorPage_ = XMLConfigurator.getParam(element, "error-page", null);
		basePath_ = new File(getServletContext().getInitParameter("documentDir"));
		
		if (!basePath_.exists() || basePath_.isFile()) {
			throw new ConfigurationException("Context param " + basePath_ + " doesn't exist or is not a directory");
		}
	}

	/**
	 * Import a document or a directory into the database.
	 */
	protected void perform(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		try {
			languageLoggedUser = ((LoggedUser)request.getSession().getAttribute("LOGGED_USER")).getLocale().getLanguage();
			
			/** reading the "importFrom" parameter. */
			String importFrom = request.getParameter(IMPORT_FROM_PARAM);

			if (StringUtils.isEmpty(importFrom)) {
				throw new Exception("Unspecified source for import");
			}

			File from = new File(importFrom);
			if (!from.getCanonicalFile().toPath().startsWith(basePath_.getCanonicalFile().toPath())) {
				throw new Exception(importFrom + " is outside " + basePath_);
			}
			if (!from.exists()) {
				throw new FileNotFoundException("Cannot find "
						+ from.getAbsolutePath());
			}

			/** reading the "targetCategory" parameter. */
			String targetCategoryId = request.getParameter(TARGET_CATEGORY_PARAM);
			int targetCatId;

			if (StringUtils.isEmpty(targetCategoryId)) {
				targetCatId = 1;
			} else {
				try {
					targetCatId = Integer.parseInt(targetCategoryId);
				} catch (NumberFormatException exc) {
					throw new Exception(targetCategoryId
							+ " is not a valid category id", exc);
				}
			}

			/**
			 * getting from the "targetCategory" parameter the category into
			 * which the new document has to be imported.
			 */
			Session session = DataSourcesManager.getInstance().getHibernateSession(datasource_);
			try {
				Transaction transaction = session.beginTransaction();

				Category category = (Category) session.get(Category.class,
						new Integer(targetCatId));
				if (category == null) {
					throw new Exception("Unknown category id: " + targetCatId);
				}

				importDocuments(from, category, session);

				transaction.commit();
			} finally {
				session.close();
			}
			
			if (page_ != null)
				super.redirect(page_, request, response);
			else
				super.postback();
			
		} catch (Exception exc) {
			logger_.error("Error importing documents" , exc);
			super.setError("Impossibile effettuare l'importazione");
			
			if (errorPage_ != null)
				super.redirect(errorPage_, request, response);
			else 
				super.postback();
		} 
	}

	/**
	 * Import a document or a directory into the database.
	 */
	private void importDocuments(File from, Category category, Session session)
			throws Exception {
		if (from.isDirectory()) {
			importDirectory(from, category, session);
		} else {
			importFile(from, category, session);
		}
	}

	/**
	 * Import into the database the file fixed in the variable "from". Permission
	 * are inherited from the father category.
	 */
	private void importFile(File from, Category category, Session session)
			throws Exception {
		Document document = new Document();
		document.setPermissions(category.getAllPermissions());
		document.setFileName(from.getName());
		document.setLanguage(languageLoggedUser);
		session.save(document);
		
		String lastVersNum = String.valueOf(document.getLastVersionNumber()+1);
		document.setLastVersionNumber(Integer.parseInt(lastVersNum));

		/** writing the file on disk; a document whose file can't be written is not kept */
		String savedFileName;
		try {
			savedFileName = DocumentManager.saveFile(from,
				basePath_.getAbsolutePath(), from.getName(), String
						.valueOf(category.getId()), String.valueOf(document
						.getId()), lastVersNum);
		} catch (IOException e) {
			session.delete(document);
			throw e;
		}

		DocumentVersion docVersion = new DocumentVersion();
		docVersion.setSavedFileName(savedFileName);
		docVersion.setVersionNumber(document.getLastVersionNumber());
		String mimeType = new MimetypesFileTypeMap().getContentType(from
				.getName());
		MimeType mType = (MimeType) session.get(MimeType.class, mimeType);
		docVersion.setMimeType(mType);

		document.addDocumentVersion(docVersion);		
		category.getContents().add(document);
	}

	/**
	 * Save a directory recursively as a new category into the database, unless
	 * a category with the same name already exists under the parent. If the
	 * parent category is the root then permissions are granted to EVERYONE and
	 * to the logged user, otherwise they are inherited from the parent category.
	 */
	private void importDirectory(File from, Category category, Session session) {
		String categoryName = from.getName();

		Query query = session.createQuery("from Category where parent = :parent and upper(name) = upper(:name)");
		query.setEntity("parent", category);
		query.setString("name", from.getName());
		Category result = (Category) query.uniqueResult();

		if (result == null) {
			//NOT found
			result = new Category();
			result.setName(categoryName);
			result.setParent(category);
			result.setEnabled(true);
			result.setDescription(categoryName);

			category.addChild(result);

			if (result.getParent().isRoot()) {
				result.addLoggedPermission(((LoggedUser) this.getRequest()
						.getSession().getAttribute(
								"LOGGED_USER")).getId());
				result.addGroupPermission("EVERYONE", true, true);
			} else {
				result.setPermissions(result.getParent().getAllPermissions());
			}

			session.save(result);

		}

		File[] files = from.listFiles();
		for (int i = 0; i < files.length; i++) {

			try {
				importDocuments(files[i], result, session);
			} catch (Exception e) {
				logger_.warn("Document " + files[i] + " has not been imported",e);
			}
		}

	}
}
