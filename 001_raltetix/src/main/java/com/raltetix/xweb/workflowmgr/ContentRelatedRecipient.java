/*
 * Turns one role on a workflow content item, its author, releaser or approver, into that user's
 * email address. init picks the role from the configuration element's tag name. getAddresses reads
 * the matching user id from WFContent, loads the user through AbstractUserFactory and returns the
 * email as a list.
 */
package com.raltetix.xweb.workflowmgr;

import com.raltetix.xweb.hibernateentities.messages.WFContent;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.exceptions.UserManagementException;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

public class ContentRelatedRecipient implements NotificationRecipient
{
    private static final Logger logger_ = Logger.getLogger(ContentRelatedRecipient.class);

    private static final int AUTHOR = 0;
    private static final int RELEASER = 1;
    private static final int APPROVER = 2;

    /**
     * Stays 0, which is AUTHOR, when init sees another tag name, since int fields start at zero.
     */
    private int recipientType_;
    
    public void init(Element element)
    {
        if ( element.getTagName().equals("author") )
        {
            recipientType_ = AUTHOR;
        }
        else if ( element.getTagName().equals("releaser") )
        {
            recipientType_ = RELEASER;
        }
        else if ( element.getTagName().equals("approver") )
        {
            recipientType_ = APPROVER;
        }
    }
    
    public List getAddresses(WFContent content, Session session)
    {
       String userId;
       
       switch ( recipientType_ )
       {
       case AUTHOR:
           userId = content.getAuthor();
           break;
       case RELEASER:
           userId = content.getReleaser();
           break;
       case APPROVER:
           userId = content.getApprover();
           break;
       default:
           userId = null;
           break;
       }
       
       // A null id, a user with no email, or a failed lookup (which is logged) all give an empty
       // list rather than an exception.
       if ( userId != null )
       {
           try
           {
               LoggedUser user = AbstractUserFactory.getInstance().getUser(userId, null);
               if ( user.getEmail() != null )
               {
                   return Collections.singletonList(user.getEmail());
               }
           }
           catch (UserManagementException e)
           {
               logger_.error("error loading user " + userId, e );
           }
       }
       
       return Collections.EMPTY_LIST;
    }
}
