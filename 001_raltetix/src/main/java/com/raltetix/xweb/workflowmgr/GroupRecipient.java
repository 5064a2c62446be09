/*
 * Collects the email addresses of users whose static groups include the group id given as the
 * configuration element's inner text.
 */
package com.raltetix.xweb.workflowmgr;

import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.hibernateentities.messages.WFContent;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class GroupRecipient implements NotificationRecipient
{
    private String groupName_;
    
    public void init(Element element)
    {
        groupName_ = XmlConfigurationHelper.getElementInnerText(element);
    }
    
    public List getAddresses ( WFContent content, Session session )
    {
        // There is no distinct here, so a shared address comes back once per user;
        // MailNotification's set merges them.
        Query query = session.createQuery(
                "select u.email from HibernateUser u where :groupId in elements(u.staticGroups) and u.email is not null");
        
        query.setParameter("groupId", groupName_);

        return query.list();
    }
}
