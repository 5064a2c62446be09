package com.raltetix.xweb.resourcesdeployer.senders;

import com.raltetix.utils.MailSender;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.resourcesdeployer.DeployPackage;
import com.raltetix.xweb.resourcesdeployer.DeployPackageSender;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

    /**
     * Sends {@link DeployPackage} through email. Recipient, subject and text are
     * configurable.  
     * @blm.business Sends each {@link DeployPackage} archive as a mail attachment.
     */
    public class MailPackageSender implements DeployPackageSender {
    
        private String smtpServer_;
        private String toAddress_;
        private String fromAddress_;
        private String ccAddress_;
        private String bccAddress_;
        private String subject_;
        private String text_;
        
        private MailSender sender_;
    
    
    /**
     * smtpServer_ must be set before init. The MailSender is built once here and reused for every
     * send.
     */
    public void init() throws ConfigurationException {
        sender_ = new MailSender(smtpServer_);
    }

    /**
     * init must have run first, because sender_ is created there.
     */
    public void send(DeployPackage deployPackage) throws Exception {
        
        Map attachments = new HashMap();
        // Every package is attached under the same fixed name, whatever the source file is called.
        // The stream is handed to MailSender inside the map and is closed here once the mail is sent.
        FileInputStream in = new FileInputStream(deployPackage.getFile());
        attachments.put("deployPackage.xar", in);
        
        // A new formatter is created on each call, so concurrent sends never share a
        // SimpleDateFormat, which is not thread-safe. Day and month names follow the JVM default
        // locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy HH:mm:ss z");
        // The configured text comes first, then a blank line, the author line and the creation
        // time line. A null text_ appears as the word null.
        String text = text_ + "\n\nPackage author: "  + deployPackage.getAuthor();
        text += "\nPackage creation time: " + sdf.format(deployPackage.getTimestamp());
        // Addresses and subject are read through the getters, so a subclass that overrides them
        // changes what is sent. Null cc or bcc values are passed on as they are.
        try {
            sender_.send(getFromAddress(), getToAddress(), getCcAddress(), getBccAddress(), getSubject(), text, attachments, false);
        } finally {
            in.close();
        }
    }
    
    public void terminate() {}
    

    /**
     * @return the bccAddress
     */
    public String getBccAddress() {
        return bccAddress_;
    }

    /**
     * @param bccAddress the bccAddress to set
     */
    public void setBccAddress(String bccAddress) {
        bccAddress_ = bccAddress;
    }

    /**
     * @return the ccAddress
     */
    public String getCcAddress() {
        return ccAddress_;
    }

    /**
     * @param ccAddress the ccAddress to set
     */
    public void setCcAddress(String ccAddress) {
        ccAddress_ = ccAddress;
    }

    /**
     * @return the fromAddress
     */
    public String getFromAddress() {
        return fromAddress_;
    }

    /**
     * @param fromAddress the fromAddress to set
     */
    public void setFromAddress(String fromAddress) {
        fromAddress_ = fromAddress;
    }

    /**
     * @return the smtpServer
     */
    public String getSmtpServer() {
        return smtpServer_;
    }

    /**
     * @param smtpServer the smtpServer to set
     */
    public void setSmtpServer(String smtpServer) {
        smtpServer_ = smtpServer;
    }

    /**
     * @return the toAddress
     */
    public String getToAddress() {
        return toAddress_;
    }

    /**
     * @param toAddress the toAddress to set
     */
    public void setToAddress(String toAddress) {
        toAddress_ = toAddress;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject_;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject(String subject) {
        subject_ = subject;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text_;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        text_ = text;
    }
    
    public static void main(String[] args) {
            
            try {
            Map attachments = new HashMap();
                attachments.put("file1.txt", new FileInputStream("changelog.txt") );
                
                MailSender sender = new MailSender("mbox.mail.example");
                
                sender.send("user.one@mail.example", "user.one@mail.example", "user.two@mail.example",
                        null, "funziona?", "Controlla se ci sono attachment", attachments, false);
            } catch (FileNotFoundException exc) {
                exc.printStackTrace();
            } catch (MessagingException exc) {
                exc.printStackTrace();
            } catch (IOException exc) {
                exc.printStackTrace();
            }
    }
}
