/*
 * Document entity built on WFContent that holds descriptive metadata and an ordered list of
 * versions, the last of which is treated as the latest. The version list is exposed both live and
 * read-only. getAssociatedGroupPermissions turns the group permissions of the latest version into
 * a quoted, comma-separated string. deleteFile removes each version's stored file from disk, and
 * clone copies the metadata and clones each version.
 */
package com.raltetix.documents.xweb.entities;

import com.raltetix.xweb.hibernateentities.messages.Permission;
import com.raltetix.xweb.hibernateentities.messages.WFContent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Document extends WFContent implements Serializable, Cloneable {

	private static final long serialVersionUID = 998051053;

	private static final Logger logger_ = Logger.getLogger(Document.class);

	private String fileName_;

	private int lastVersionNumber_;

	private String subject_;

	private String description_;

	private String keywords_;

	private List<DocumentVersion> documentVersions_ = new ArrayList<DocumentVersion>();

	public String getDescription() {
		return description_;
	}

	public void setDescription(String description) {
		this.description_ = description;
	}

	public String getKeywords() {
		return keywords_;
	}

	public void setKeywords(String keywords) {
		this.keywords_ = keywords;
	}

	public int getLastVersionNumber() {
		return lastVersionNumber_;
	}

	public void setLastVersionNumber(int lastRevisionNumber) {
		this.lastVersionNumber_ = lastRevisionNumber;
	}

	/**
	 * Uses list order, not version numbers. An empty list logs and returns null, so
	 * getAssociatedGroupPermissions would then throw NullPointerException.
	 */
	public DocumentVersion getLastDocumentVersion() {
		if (!getDocumentVersions().isEmpty())
			return getDocumentVersions().get(getDocumentVersions().size() - 1);
		else {
			logger_.error("Database inconsistente: non esistono versioni del documento con id:"+getId());
			return null;
		}
	}

	/**
	 * versionId is a 1-based position, so 1 reads index 0. A value past the end throws
	 * IndexOutOfBoundsException.
	 */
	public DocumentVersion getSelectDocumentVersion(int versionId) {
		if (!getDocumentVersions().isEmpty())
			return getDocumentVersions().get(versionId - 1);
		else {
			logger_.error("Database inconsistente: non esistono versioni del documento con id:"+getId());
			return null;
		}
	}

	public String getSubject() {
		return subject_;
	}

	public void setSubject(String subject) {
		this.subject_ = subject;
	}

	public String getFileName() {
		return fileName_;
	}
	//get all groupPermissions of last document version
	public String getAssociatedGroupPermissions(){
		// Only "GROUP" principals are kept. For groups g1 and g2 this builds "'g1','g2'," and then
		// drops the trailing comma to give "'g1','g2'".
		String temp="";
		Permission currentPermission;
		for (Iterator i =getLastDocumentVersion().getGroupPermissions().iterator(); i.hasNext();) 
		{
			currentPermission = (Permission)i.next();
			if("GROUP".equals(currentPermission.getPrincipalType()))
			{
				temp= new StringBuilder(temp).append("'").append(currentPermission.getPrincipal()).append("',").toString();
			}
		}
		if(temp!="")
			temp=temp.substring(0,temp.length()-1);

		return temp;
	}
	public void setFileName(String fileName) {
		this.fileName_ = fileName;
	}

	/**
	 * @return returns a reference to the list contained in this document, so it is possible to change document versions
	 */
	public List<DocumentVersion> getDocumentVersions() {
		return documentVersions_;
	}

	/**
	 * The view wraps the live list, so versions added later still appear in it.
	 */
	public List getReadOnlyDocumentVersions() {
		return Collections.unmodifiableList(getDocumentVersions());
	}


	public void addDocumentVersion(DocumentVersion version){
		getDocumentVersions().add(version);
	}

	protected void setDocumentVersions(List<DocumentVersion> documentVersions){
		documentVersions_ = documentVersions;
	}


	/**
	 * Cancella i file fisici associati alla versioni
	 *
	 * @param basePath Directory base in cui risiedono i file fisici
	 * @throws Exception
	 */
	public synchronized void deleteFile(String basePath)
	throws Exception
	{
		// Paths are basePath + "/" + the saved file name. The first failed delete throws, and
		// files already removed stay deleted while later versions are not tried.
		List<DocumentVersion> versions = getDocumentVersions();

		// Rimuove i files fisici delle varie versioni
		DocumentVersion version;
		File deletingFile;
		String fileName;
		for (Iterator versionIterator = versions.iterator(); versionIterator.hasNext();) {
			version = (DocumentVersion) versionIterator.next();
			fileName = version.getSavedFileName();
			deletingFile = new File(basePath + "/" + fileName);
			if (!deletingFile.delete()) {
				throw new Exception("Cancellazione del file "+basePath+"/"+fileName+" fallita!");
			}
		}
	}

        @Override
	protected Document clone() {
		Document clone = new Document();
		clone.setDescription(getDescription());
		clone.setFileName(getFileName());
		clone.setKeywords(getKeywords());
		clone.setLastVersionNumber(getLastVersionNumber());
		clone.setSubject(getSubject());
		for (DocumentVersion version : getDocumentVersions()) {
			clone.addDocumentVersion(version.clone());
		}
		return clone;
	}

}
