/*
 * Models one configured workflow email: subject and body expressions evaluated against the
 * content, plus to, cc and bcc recipient lists. init compiles both expressions and turns the
 * children of the to, cc and bcc sections into NotificationRecipient objects, setting initialized_
 * only after all of that succeeds. send then resolves each list to a comma-separated address
 * string, evaluates the templates with the content bound as content, and passes everything to
 * NewWorkflowManager.sendMail.
 */
package com.raltetix.xweb.workflowmgr;

import com.raltetix.utils.StringUtils;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.hibernateentities.messages.WFContent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.JexlContext;
import org.apache.commons.jexl.JexlHelper;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MailNotification
{
    private static final Logger logger_ = Logger.getLogger(MailNotification.class);

    private Expression subject_;
    private Expression body_;
    /**
     * Empty until init finds the matching section, so an absent to, cc or bcc yields an empty
     * address string rather than null.
     */
    private List to_ = Collections.EMPTY_LIST;
    private List cc_ = Collections.EMPTY_LIST;
    private List bcc_ = Collections.EMPTY_LIST;
    /**
     * Set last in init, so a ConfigurationException from any step leaves it false and send
     * silently does nothing, without logging.
     */
    private boolean initialized_ = false; 
    
    public void init ( Element element ) throws ConfigurationException 
    {
        String subjectExpr = XMLConfigurator.getParam(element, "subject");
        try
        {
            subject_ = StringUtils.buildExpression(subjectExpr);
        }
        catch (Exception e)
        {
            // Compile errors are rethrown as ConfigurationException carrying the element, which
            // stops init before initialized_ is set.
            throw new ConfigurationException("Error in subject expression", e, null, element);
        }
            
        String bodyExpr = XMLConfigurator.getParam(element, "body");
        try
        {
            body_ = StringUtils.buildExpression(bodyExpr);
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Error in body expression", e, null, element);
        }
        
        // Each section is optional; when one is absent its field keeps the empty list.
        Element recipientsElement = XmlConfigurationHelper.getChildElementByTagName(element, "to");
        if ( recipientsElement != null )
        {
            to_ = loadRecipients(recipientsElement);
        }

        recipientsElement = XmlConfigurationHelper.getChildElementByTagName(element, "cc");
        if ( recipientsElement != null )
        {
            cc_ = loadRecipients(recipientsElement);
        }

        recipientsElement = XmlConfigurationHelper.getChildElementByTagName(element, "bcc");
        if ( recipientsElement != null )
        {
            bcc_ = loadRecipients(recipientsElement);
        }
        
        initialized_ = true;
    }

    /**
     * This function is to configure the recipients of an email 
     * @param recipientsElement
     * @throws ConfigurationException
     */
    private List loadRecipients(Element recipientsElement)
                                        throws ConfigurationException
    {
        List result = new LinkedList();
            
        NodeList children = recipientsElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node node  = children.item(i);
            // Text and comment nodes between the recipient tags are skipped.
            if ( node instanceof Element )
            {
                Element recipientElement = (Element)node;
                if (recipientElement.getTagName().equals("address"))
                {
                    NotificationRecipient recipient = new SimpleAddressRecipient();
                    recipient.init(recipientElement);
                    result.add(recipient);
                }
                else if (recipientElement.getTagName().equals("user"))
                {
                    NotificationRecipient recipient = new UserRecipient();
                    recipient.init(recipientElement);
                    result.add(recipient);
                }
                else if (recipientElement.getTagName().equals("group"))
                {
                    NotificationRecipient recipient = new GroupRecipient();
                    recipient.init(recipientElement);
                    result.add(recipient);
                }
                else if (recipientElement.getTagName().equals("function"))
                {
                    NotificationRecipient recipient = new FunctionRecipient();
                    recipient.init(recipientElement);
                    result.add(recipient);
                }
                else if (recipientElement.getTagName().equals("author") 
                        || recipientElement.getTagName().equals("approver")
                        || recipientElement.getTagName().equals("releaser"))
                {
                    NotificationRecipient recipient = new ContentRelatedRecipient();
                    recipient.init(recipientElement);
                    result.add(recipient);
                }
                else
                {
                    // One unknown tag aborts the whole init, e.g. a misspelled adress tag leaves
                    // initialized_ false.
                    throw new ConfigurationException(
                       "Unknown tag " + recipientElement.getTagName() + " found, " +
                       "one of 'address', 'user', 'group', 'function', " +
                       "'author', 'approver', 'releaser' was expected",
                        recipientElement );
                }
            }
        }
        
        return result;
    }
    
    /**
     * Send the email base on the params configured
     *
     */
    public void send ( WFContent content, Session session) 
    {
        if ( ! initialized_ ) return;
        
        // Recipients are resolved on every send through the given Hibernate session, so the
        // addresses reflect users and groups as they are at send time.
        String to = computeAddresses(to_, content, session);
        String cc = computeAddresses(cc_, content, session);
        String bcc = computeAddresses(bcc_, content, session);
        
        JexlContext context = JexlHelper.createContext();
        // The content is the only variable, so templates reach it as content, e.g. content.author
        // calls getAuthor.
        context.getVars().put("content", content);
        
        // The raw template text is the fallback: if evaluation throws, including a non-String
        // result failing the cast, the unevaluated text is sent.
        String subject = subject_.getExpression();
        try
        {
            subject = (String) subject_.evaluate(context);
        }
        catch (Exception e)
        {
            logger_.error("Error evaluating subject expression " + subject_.getExpression(), e );
        }
        
        String body = body_.getExpression();
        try
        {
            body = (String) body_.evaluate(context);
        }
        catch (Exception e)
        {
            logger_.error("Error evaluating body expression " + body_.getExpression(), e );
        }
        NewWorkflowManager.getInstance().sendMail ( to, cc, bcc, subject, body );
    }

    private String computeAddresses(List recipientsList, WFContent content,
            Session session)
    {
        // A set merges duplicates within one list, but not across to, cc and bcc, and gives no
        // fixed order; e.g. recipients yielding [A] and [A, B] give "A,B" or "B,A".
        Set addresses = new HashSet();
        
        for (Iterator iterator = recipientsList.iterator(); iterator.hasNext();)
        {
            NotificationRecipient recipient = (NotificationRecipient) iterator.next();
            
            for (Iterator addrIter = recipient.getAddresses(content, session)
                    .iterator(); addrIter.hasNext();)
            {
                String address = (String) addrIter.next();
                addresses.add(address);
            }
        }
        
        // create the address string
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = addresses.iterator(); iter.hasNext();)
        {
            buffer.append((String)iter.next());
            // Commas go only between entries, so an empty list gives an empty string.
            if (iter.hasNext())
            {
                buffer.append(',');
            }
        }
        return buffer.toString();
    }
}
