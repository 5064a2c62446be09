package com.raltetix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * A class to allow sending both plain and multipart messages via SMTP mail with
 * attachments
 * 
 * Requires the JavaMail api.
 */
public class MailSender
{
    private static final Logger logger_ = Logger.getLogger(MailSender.class
            .getName());

    /**
     * Package-visible and not final, so any class in the package can change the content type used
     * for every later message.
     */
    static String TEXT_PLAIN_MIME_TYPE = "text/plain";
    static String HTML_MIME_TYPE = "text/html";

    /**
     * Both constructors replace this initial value.
     */
    private Properties props_ = new Properties();

    /**
     * Initializes the class with the given mail session properties
     * 
     * @param props
     *            Mail session properties
     */
    public MailSender(Properties props)
    {
        // The caller's Properties object is kept, not copied.
        props_ = props;
    }

    /**
     * Initializes the class to send via SMTP
     * 
     * @param SMTPServer
     *            Your SMTP server address
     */
    public MailSender(String SMTPServer)
    {
        // Only the protocol and host are set; settings such as port or authentication keep the
        // JavaMail defaults.
        props_ = new Properties();
        props_.setProperty("mail.transport.protocol", "smtp");
        props_.setProperty("mail.smtp.host", SMTPServer);
    }

    /**
     * Send a message optionally using HTML content
     * 
     * @param from
     *            Who is from
     * @param to
     *            Who is to
     * @param subject
     *            The subject of the message
     * @param text
     *            The text of the message
     * @param sendHTML
     *            If true, then we will set the content type to html
     * @return true when the message has been sent
     * @throws MessagingException
     * @throws IOException
     */
    public boolean send(String from, String to, String subject, String text,
            boolean sendHTML) throws MessagingException, IOException
    {
        // Returns true on every normal return; failures are thrown instead.
        Message msg = getMessage(subject, from, to, null, null, text, sendHTML);
        Transport.send(msg);
        return true;
    }

    /**
     * Send a message using only text formatting
     * 
     * @param from
     *            Who is from
     * @param to
     *            Who is to
     * @param subject
     *            The subject of the message
     * @param text
     *            The text of the message
     * @return true when the message has been sent
     * @throws MessagingException
     * @throws IOException
     */
    public boolean send(String from, String to, String subject, String text)
            throws MessagingException, IOException
    {
        return send(from, to, subject, text, false);
    }

    /**
     * Send a message with attachments, optionally using HTML content
     * 
     * @param from
     *            Who is from
     * @param to
     *            Who is to
     * @param subject
     *            The subject of the message
     * @param text
     *            The text of the message
     * @param fileAttach
     *            A map of attachment file names to their input streams
     * @param sendHtml
     *            If true, the we will set the content type to html
     * @return true when the message has been sent
     * @throws MessagingException
     * @throws IOException
     */
    public boolean send(String from, String to, String subject, String text,
            Map fileAttach, boolean sendHtml) throws MessagingException,
            IOException
    {
        Message msg = getMessage(subject, from, to, null, null, text,
                fileAttach, sendHtml);
        Transport.send(msg);
        return true;
    }

    /**
     * fileAttach holds file path strings, which getAttachments opens before sending. Paths that
     * cannot be found are left out, and the message is still sent.
     */
    public boolean send(String from, String to, String subject, String text,
            Vector fileAttach, boolean sendHtml) throws MessagingException,
            IOException
    {
        Map attach = getAttachments(fileAttach);
        try
        {
            return send(from, to, subject, text, attach, sendHtml);
        } finally
        {
            closeAttachments(attach);
        }
    }

    public boolean send(String from, String to, String subject, String text,
            Vector fileAttach) throws MessagingException, IOException
    {
        return send(from, to, subject, text, fileAttach, false);
    }
    

    /**
     * Send a message optionally using HTML content
     * 
     * @param from
     *            Who is from
     * @param to
     *            Who is to
     * @param cc
     *            A comma separated list of carbon copy people
     * @param bcc
     *            A comma separated list of blind carbon copy people
     * @param subject
     *            The subject of the message
     * @param text
     *            The text of the message
     * @param sendHTML
     *            If true, then we will set the content type to html
     * @return true when the message has been sent
     * @throws MessagingException
     * @throws IOException
     */
    public boolean send(String from, String to, String cc, String bcc,
            String subject, String text, boolean sendHTML)
            throws MessagingException, IOException
    {
        // cc and bcc are comma-separated lists; null or blank skips them.
        Message msg = getMessage(subject, from, to, cc, bcc, text, sendHTML);
        Transport.send(msg);
        return true;
    }

    /**
     * Send a message using only text formatting
     * 
     * @param from
     *            Who is from
     * @param to
     *            Who is to
     * @param cc
     *            A comma separated list of carbon copy people
     * @param bcc
     *            A comma separated list of blind carbon copy people
     * @param subject
     *            The subject of the message
     * @param text
     *            The text of the message
     */
    public boolean send(String from, String to, String cc, String bcc,
            String subject, String text) throws MessagingException, IOException
    {
        return send(from, to, cc, bcc, subject, text, false);
    }

    /**
     * Send a message with optional HTML content and a map of attachments
     * 
     * @param from
     *            Who is from
     * @param to
     *            Who is to
     * @param cc
     *            A comma separated list of carbon copy people
     * @param bcc
     *            A comma separated list of blind carbon copy people
     * @param subject
     *            The subject of the message
     * @param text
     *            The text of the message
     * @param fileAttach
     *            A map of attachment file names to their input streams
     * @param sendHtml
     *            true if the text is html, else false
     * @return true when the message has been sent
     * @throws MessagingException
     * @throws IOException
     */
    public boolean send(String from, String to, String cc, String bcc,
            String subject, String text, Map fileAttach, boolean sendHtml)
            throws MessagingException, IOException
    {
        Message msg = getMessage(subject, from, to, cc, bcc, text, fileAttach,
                sendHtml);
        Transport.send(msg);
        return true;
    }

    /**
     * Invokes send with a vector of file paths instead of a map of files to attach
     * 
     * @param from
     * @param to
     * @param cc
     * @param bcc
     * @param subject
     * @param text
     * @param fileAttach
     * @param sendHtml
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public boolean send(String from, String to, String cc, String bcc,
            String subject, String text, Vector fileAttach, boolean sendHtml)
            throws MessagingException, IOException
    {
        Map attach = getAttachments(fileAttach);
        try
        {
            return send(from, to, cc, bcc, subject, text, attach, sendHtml);
        } finally
        {
            closeAttachments(attach);
        }
    }

    /**
     * Send a text message with a vector of attachment file paths
     * 
     * @param from
     *            Who is from
     * @param to
     *            Who is to
     * @param cc
     *            A comma separated list of carbon copy people
     * @param bcc
     *            A comma separated list of blind carbon copy people
     * @param subject
     *            The subject of the message
     * @param text
     *            The text of the message
     * @param fileAttach
     *            A vector of file paths
     * @return true when the message has been sent
     * @throws MessagingException
     * @throws IOException
     */
    public boolean send(String from, String to, String cc, String bcc,
            String subject, String text, Vector fileAttach)
            throws MessagingException, IOException
    {
        return send(from, to, cc, bcc, subject, text, fileAttach, false);
    }

    /**
     * Private methods to return for a vector the list of file attached .
     * 
     * @return Map
     */
    private Map getAttachments(Vector fileNames)
    {
        // Attachments are keyed by bare file name, so two paths ending in the same name keep only
        // the later file. Hashtable order is unspecified, so attachments may not follow the Vector
        // order.
        Iterator iterator = fileNames.iterator();
        Map attach = new Hashtable();

        while (iterator.hasNext())
        {
        	String item=(String) iterator.next();
            File myFile = new File(item);
            try
            {
                attach.put(myFile.getName(), new FileInputStream(myFile));
            } catch (FileNotFoundException fnf)
            {
                // A missing file is only logged, and sending goes on without it.
                logger_.warn("Cannot attach file " + myFile.getName()
                        + ":FileNotFound");
            }
        }

        return attach;
    }

    private void closeAttachments(Map attach)
    {
        Iterator iterator = attach.values().iterator();
        while (iterator.hasNext())
        {
            try
            {
                ((InputStream) iterator.next()).close();
            } catch (IOException ioe)
            {
                logger_.warn("Cannot close attachment stream", ioe);
            }
        }
    }

    /**
     * Set the from attribute on the into MimeMessage
     * 
     * @param from
     *            Source email attribute
     * @param message
     *            Mime message to set from attribute
     * @throws AddressException
     * @throws MessagingException
     */
    private void setFrom(String from, Message message) throws AddressException,
            MessagingException
    {
        // A null or blank sender falls back to the From address JavaMail derives from the session
        // properties, such as mail.from, or from the local address.
        if (from != null && from.trim().length() > 0)
        {
            Address personFrom = new InternetAddress(from);
            message.setFrom(personFrom);
        } else
        {
            message.setFrom();
        }
    }

    /**
     * Set the to attribute on the into MimeMessage
     * 
     * @param to
     *            Source email attribute
     * @param message
     *            Mime message to set to attribute
     * @throws MessagingException
     */
    private void setTo(String to, Message message) throws MessagingException
    {
        // Accepts a comma-separated list; null or blank leaves the field unset. A malformed
        // address makes parse throw AddressException.
        if (to != null && to.trim().length() > 0)
        {
            message.setRecipients(Message.RecipientType.TO, InternetAddress
                    .parse(to));
        }
    }

    /**
     * Set the bcc attribute on the into MimeMessage
     * 
     * @param bcc
     *            Source email attribute
     * @param message
     *            Mime message to set bcc attribute
     * @throws MessagingException
     */
    private void setBcc(String bcc, Message message) throws MessagingException
    {
        if (bcc != null && bcc.trim().length() > 0)
        {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress
                    .parse(bcc));
        }
    }

    /**
     * Set the cc attribute on the into MimeMessage
     * 
     * @param cc
     *            Source email attribute
     * @param message
     *            Mime message to set cc attribute
     * @throws MessagingException
     */
    private void setCc(String cc, Message message) throws MessagingException
    {
        if (cc != null && cc.trim().length() > 0)
        {
            message.setRecipients(Message.RecipientType.CC, InternetAddress
                    .parse(cc));
        }
    }


    
    /**
     * Gets the session object that will create our mail connection
     * 
     * @return The mail session
     */
    private Session getMailSession()
    {
        // getInstance returns a new session built from this sender's own properties.
        Session mailConn = Session.getInstance(props_, null);
        return mailConn;
    }

    /**
     * Gets the mime message for this class
     * @return The mime message with all properties set
     * @throws MessagingException
     */
    private Message getMessage(String subject, String from, String to,
            String cc, String bcc, String text, Map attachments, boolean sendHtml)
            throws MessagingException, IOException
    {

        // The body is always the first part of a multipart message, even when no attachments
        // follow.
        MimeBodyPart textPart = new MimeBodyPart();

        if (sendHtml)
            textPart.setContent(text, HTML_MIME_TYPE);
        else
            textPart.setContent(text, TEXT_PLAIN_MIME_TYPE);



        Multipart mp = new MimeMultipart();
        mp.addBodyPart(textPart);

        try
        {
            // A null attachments map throws here, and the catch turns that into a text-only
            // message; the seven-argument getMessage relies on this.
            Iterator iterator = attachments.keySet().iterator();
            while (iterator.hasNext())
            {
                MimeBodyPart attachFilePart = new MimeBodyPart();
                String fileName = (String) iterator.next();
                InputStream stream = (InputStream) attachments.get(fileName);
                byte[] buff = IOUtils.toByteArray(stream);
                DataSource bds = new BufferedDataSource(buff, "name");
                attachFilePart.setDataHandler(new DataHandler(bds));
                // The name shown for the attachment is the map key.
                attachFilePart.setFileName(fileName);
                mp.addBodyPart(attachFilePart);
            }
        } catch (NullPointerException np)
        {
            logger_.debug("No attachment found");
            //Got nothing so we add nothing
        }
        // Transport.send uses the session of this message, so the SMTP settings come from
        // getMailSession.
        Message msg = new MimeMessage(getMailSession());
        setFrom(from, msg);
        setTo(to, msg);
        setBcc(bcc, msg);
        setCc(cc, msg);
        msg.setSubject(subject);
        msg.setContent(mp);

        return msg;
    }
    

    private Message getMessage(String subject, String from, String to,
            String cc, String bcc, String text, boolean sendHtml)
            throws MessagingException, IOException
    {
        return getMessage(subject,from,to, cc, bcc, text, null, sendHtml);
    }
}
