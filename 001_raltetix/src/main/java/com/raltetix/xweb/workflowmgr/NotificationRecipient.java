package com.raltetix.xweb.workflowmgr;

import com.raltetix.xweb.hibernateentities.messages.WFContent;

import java.util.List;

import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * interface NotificationRecipient - a source of notification e-mail addresses
 */
public interface NotificationRecipient {
    /**
     * Configures this recipient from its XML element; this must happen before getAddresses is
     * called.
     */
    void init(Element element);

    /**
     * returns the list of recipients
     * 
     * @param content the content which need to be notified
     * @param session an hibernate session
     * @return a java.util.List of String objects
     */
    List getAddresses(WFContent content, Session session);
}
