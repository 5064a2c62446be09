/*
 * Collects the email addresses of users in any static group that grants the configured function of
 * the configured module. init reads the element's name and module attributes, and getAddresses
 * binds them into one HQL query.
 */
package com.raltetix.xweb.workflowmgr;

import com.raltetix.xweb.hibernateentities.messages.WFContent;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class FunctionRecipient implements NotificationRecipient
{
    private String functionName_;
    private String moduleName_;
    
    public void init(Element element)
    {
        functionName_ = element.getAttribute("name");
        moduleName_ = element.getAttribute("module");
    }
    
    public List getAddresses(WFContent content, Session session)
    {
        // The exists subquery only tests membership, so a user in several granting groups yields
        // one row; distinct also merges users who share an address.
        Query query = session.createQuery(
                     "select distinct u.email " +
                     "from HibernateUser u " +
                     "where " +
                     "exists " +
                       "(select s.id from StaticGroup s inner join s.functions f " +
                        "where f.id.functionId = :functionId and " +
                        "f.id.moduleId = :moduleId and s.id in elements(u.staticGroups)) " +
                     "and u.email is not null");
        
        query.setParameter("functionId", functionName_);
        query.setParameter("moduleId", moduleName_);
        
        return query.list();
    }
}
