/*
 * Resolves a notification recipient to one configured user's e-mail address: init stores the user
 * name from the element text and an optional domain from its "domain" attribute, and getAddresses
 * looks the user up through the user factory on every call.
 */
package com.raltetix.xweb.workflowmgr;

import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.hibernateentities.messages.WFContent;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.exceptions.UserManagementException;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Class UserRecipient - a recipient resolved to the e-mail address of a configured user
 *
 */
public class UserRecipient implements NotificationRecipient {

    /**
     * the logger
     *
     */
    private static final Logger logger_ = Logger.getLogger(UserRecipient.class);

    private String userName_;
    private String domainName_;

    public void init(Element element) {
        userName_ = XmlConfigurationHelper.getElementInnerText(element);
        // getAttribute yields an empty string for a missing attribute, so a blank domain is turned
        // into null and the user is looked up without a domain.
        domainName_ = element.getAttribute("domain").trim();
        if(domainName_ != null && domainName_.length() == 0) domainName_ = null;
    }

    public List getAddresses(WFContent content, Session session) {
        try {
            LoggedUser user = AbstractUserFactory.getInstance().getUser(userName_, domainName_);
            String email = user.getEmail();
            if(email != null)
            {
                return Collections.singletonList(email);
            }
        } catch (UserManagementException e) {
            logger_.warn("Unable to get user " + userName_ + " in domain " + domainName_, e);
        }
        // Reached when the user has no e-mail or the lookup throws UserManagementException;
        // callers get an immutable empty list.
        return Collections.EMPTY_LIST;

    }
}
