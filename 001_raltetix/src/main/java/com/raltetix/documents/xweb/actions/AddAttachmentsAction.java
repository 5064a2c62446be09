package com.raltetix.documents.xweb.actions;

import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.xweb.actions.HibernateAction;

import java.util.StringTokenizer;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * This action accepts a parameter "attachments" which contains
 * ids of documents separated by comma. These documents
 * are attached to the last version of the document with id passed in
 * the parameter "contentId".
 *  
 */
public class AddAttachmentsAction extends HibernateAction {

	@Override
	public void perform(Session s) throws Exception {
		String contentId = (String)getParameter("contentId");
		String attachments = (String)getParameter("attachments");
		
		Criteria criteria = s.createCriteria(DocumentVersion.class);
		criteria.add(Restrictions.eq("document.id", Integer.parseInt(contentId)));
		
		//take document Last Version
		int lastVersionNumber = 0;
		DocumentVersion doc = null;
		for(Object version : criteria.list()){
			if(((DocumentVersion)version).getVersionNumber()>lastVersionNumber){
				doc = (DocumentVersion)version;
				lastVersionNumber = doc.getVersionNumber();
			}
		}
		if(doc==null){
			throw new Exception("Error. Last version of document "+contentId+" wasn't found.");
		}
		
		StringTokenizer tokenizer = new StringTokenizer(attachments, ",");
		while(tokenizer.hasMoreTokens()){
			Integer attachmentId = Integer.parseInt(tokenizer.nextToken());
			Document attachment = (Document)s.get(Document.class, attachmentId);
			if(attachment==null)throw new Exception("Error. Couldn't find Document with id "+attachmentId);
			
			attachment.getLastDocumentVersion().setAttachedTo(doc);
		}
	}
}
