/*
 * Clears the `attachedTo` link of the document version named by `attachmentId`, working on the
 * persistent object loaded from the session without an explicit save.
 */
package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.xweb.actions.HibernateAction;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class RemoveAttachmentAction extends HibernateAction {

	private static final Logger logger_ = Logger.getLogger(RemoveAttachmentAction.class) ;
	
	public void perform(Session session) throws Exception {
			
		String attachmentId = (String) this.getParameter("attachmentId");
		
		// A non-numeric id throws `NumberFormatException` here.
		DocumentVersion version = (DocumentVersion) session.get(DocumentVersion.class, Integer.parseInt(attachmentId)) ;
		
		// An unknown id logs, sets the error, posts back and returns, so nothing is changed.
		if (version == null) {
			logger_.warn("unable to find document version with id " + attachmentId) ;
			
			super.setError("unable to find document version with id " + attachmentId) ;
			super.postback() ;
			
			return ;
		}
		
		version.setAttachedTo(null) ;
	}

}
