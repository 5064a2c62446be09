/*
 * Supplies a recipient whose address is fixed when configured: init wraps the element's inner text
 * in an immutable one-entry list, and getAddresses returns that same list for every content,
 * ignoring content and session.
 */
package com.raltetix.xweb.workflowmgr;

import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.hibernateentities.messages.WFContent;

import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * Class SimpleAddressRecipient - a recipient with a single fixed address
 */
public class SimpleAddressRecipient implements NotificationRecipient {
    private List addresses_;

    public void init(Element element) {
        String address = XmlConfigurationHelper.getElementInnerText(element);
        addresses_ = Collections.singletonList(address);
    }

    public List getAddresses(WFContent content, Session session) {
        return addresses_;
    }
}
