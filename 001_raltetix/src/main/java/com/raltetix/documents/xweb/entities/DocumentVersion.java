/*
 * A single stored version of a Document, extending WFContent with a version number, date, MIME
 * type and saved file name. The saved file name is what Document.deleteFile uses to locate the
 * file on disk. Versions can hold attachments, which are other versions, and each attachment can
 * point back through attachedTo.
 */
package com.raltetix.documents.xweb.entities;

import com.raltetix.xweb.hibernateentities.messages.WFContent;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DocumentVersion extends WFContent implements Serializable, Cloneable {

	private static final long serialVersionUID = 67534530;

	private int versionNumber_;

	private Date versionDate_;

	private String savedFileName_;

	private MimeType mimeType_;
	
	private Document document_;

	private Set<DocumentVersion> attachments_ = new HashSet<DocumentVersion>();
	
	private DocumentVersion attachedTo_;

	/**
	 * Each new version is stamped with the current time and given a single "EVERYONE" entry and an
	 * empty array through the inherited setPermissions.
	 */
	public DocumentVersion(){
		setVersionDate(new Date());		
		setPermissions(new String[]{"EVERYONE"}, new String[] {});
	}
	
        public MimeType getMimeType() {
                return mimeType_;
        }

        public void setMimeType(MimeType mimeType) {
                mimeType_ = mimeType;
        }

        public Date getVersionDate() {
                return versionDate_;
        }

        public void setVersionDate(Date versionDate) {
                versionDate_ = versionDate;
        }

        public int getVersionNumber() {
                return versionNumber_;
        }

        public void setVersionNumber(int versionNumber) {
                versionNumber_ = versionNumber;
        }

        public String getSavedFileName() {
                return savedFileName_;
        }

        public void setSavedFileName(String savedFileName) {
                savedFileName_ = savedFileName;
        }

		public Document getDocument() {
	                return document_;
        }

        public void setDocument(Document document) {
                document_ = document;
        }

        @Override
	public DocumentVersion clone() {
            DocumentVersion clone = new DocumentVersion();
			clone.setApprovalDate(getApprovalDate());
			clone.setApprover(getApprover());
			clone.setAuthor(getAuthor());
			clone.setCreationDate(getCreationDate());
			clone.setDraftDate(getDraftDate());
			clone.setExpirationDate(getExpirationDate());
			clone.setMimeType(getMimeType());
			clone.setPermissions(getPermissions());
			clone.setPublishDate(getPublishDate());
			clone.setReleaseDate(getReleaseDate());
			clone.setReleaser(getReleaser());
			clone.setSavedFileName(getSavedFileName());
			clone.setStatus(getStatus());
			clone.setVersionDate(getVersionDate());
			clone.setVersionNumber(getVersionNumber());
			return clone;
        }


        public Set<DocumentVersion> getAttachments() {
            // A null set, for example after setAttachments(null), is replaced with an empty one so
            // callers never receive null.
            if(this.attachments_ == null)
            {
                this.attachments_ = new HashSet<DocumentVersion>();
            }
			return attachments_;
		}

		public void setAttachments(Set<DocumentVersion> attachments) {
			attachments_ = attachments;
		}

		public DocumentVersion getAttachedTo() {
			return attachedTo_;
		}

		public void setAttachedTo(DocumentVersion attachedTo) {
			attachedTo_ = attachedTo;
		}

	
	
}
