/*
 * Publishes each deploy package file as one JMS bytes message on a topic found through JNDI. The
 * setters supply the JNDI factory class, provider URL, connection factory name and topic name.
 * init then looks up the factory, opens a connection, a non-transacted auto-acknowledge session
 * and a publisher, and keeps them in fields. send reuses that session and publisher for every
 * package, so it needs a successful init first, and terminate closes publisher, session and
 * connection in that order.
 */
package com.raltetix.xweb.resourcesdeployer.senders;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.resourcesdeployer.DeployPackage;
import com.raltetix.xweb.resourcesdeployer.DeployPackageSender;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Sends {@link DeployPackage} to a JMS topic
 * 
 */
public class JMSPackageSender implements DeployPackageSender {

    private static final Logger logger_ = Logger.getLogger( JMSPackageSender.class );
    private String providerUrl_;
    private String initialContextFactory_;
    private TopicConnectionFactory connectionFactory_;
    private TopicConnection connection_;
    private TopicSession topicSession_;
    private Topic topic_;    
    private TopicPublisher publisher_;
    private String topicName_;
    private String topicConnectionFactoryJndiName_;

    /**
     * {@inheritDoc}
     */
    public void init() throws ConfigurationException {
        Context jndiContext = null;
        try {
            // Only the properties that were set go into the environment; a missing one is left for
            // InitialContext to resolve from its usual defaults, such as system properties or a
            // jndi.properties file.
            Hashtable properties = new Hashtable();
            if (initialContextFactory_ != null) {
                properties.put( Context.INITIAL_CONTEXT_FACTORY, initialContextFactory_);
            }
            if (providerUrl_ != null) {
                properties.put( Context.PROVIDER_URL, providerUrl_ );
            }
            jndiContext = new InitialContext(properties);
            
            connectionFactory_ = (TopicConnectionFactory)jndiContext.lookup(topicConnectionFactoryJndiName_);
            connection_ = connectionFactory_.createTopicConnection();
            topicSession_ = connection_.createTopicSession(false,
                                                           Session.AUTO_ACKNOWLEDGE);
            // The topic is looked up after the session exists, so a bad topic name still leaves an
            // open connection, which the catch blocks close.
            topic_ = (Topic) jndiContext.lookup(topicName_);
            logger_.info("Sender connected to topic: " + topicName_);
            publisher_ = topicSession_.createPublisher(topic_);    
        
        }
        catch( NamingException exc ) {
            // Only the connection is closed on failure; closing a JMS connection also closes the
            // session and publisher created from it.
            closeConnection();
            throw new ConfigurationException( exc );
        }
        catch(JMSException jms) {
            closeConnection();
            throw new ConfigurationException(jms);
        }
        finally {
            // The JNDI context is needed only for the two lookups and is closed whether init
            // succeeded or not; a failure to close it is logged and not rethrown.
            if (jndiContext != null) {
                try {
                    jndiContext.close();
                }
                catch (NamingException e) {
                    logger_.warn("Error closing JNDI context", e);
                }
            }
        }
    }

    private void closeConnection() {
        if (connection_ != null) {
            try {
                connection_.close();
            }
            catch (JMSException e) {
                logger_.error("Error closing connection", e);
            }
            // Cleared so that a second call does nothing.
            connection_ = null;
        }
    }
     
    
    /**
     * {@inheritDoc}
     */
    public void send(DeployPackage deployPackage) throws Exception {
        BytesMessage message = topicSession_.createBytesMessage();
        InputStream in = new FileInputStream(deployPackage.getFile());
        try {
            byte[] buffer = new byte[2048];
            int length;
            
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 2048
            // bytes is appended, so the message body holds the whole file.
            while ((length = in.read(buffer)) > 0) {  
                message.writeBytes(buffer, 0, length);
            }            
            // The message is published only after the whole file has been read; if reading throws,
            // nothing is sent and the stream is still closed.
            publisher_.publish(message);
        }
        finally {
            in.close();  
        }        
    }    
    
    /**
     * {@inheritDoc}
     */
    public void terminate() {
        try {
            // The three closes share one try, so a JMSException from an earlier close skips the
            // later ones and is only logged.
            publisher_.close();
            topicSession_.close();
            connection_.close();
            logger_.info("Connection closed");
        }
        catch(JMSException e) {
            logger_.error("Error terminating JMSPackageSender", e);
        }
    }

    /**
     * @return the initialContextFactory
     */
    public String getInitialContextFactory() {
        return initialContextFactory_;
    }

    /**
     * @param initialContextFactory the initialContextFactory to set
     */
    public void setInitialContextFactory(String initialContextFactory) {
        initialContextFactory_ = initialContextFactory;
    }

    /**
     * @return the providerUrl
     */
    public String getProviderUrl() {
        return providerUrl_;
    }

    /**
     * @param providerUrl the providerUrl to set
     */
    public void setProviderUrl(String providerUrl) {
        providerUrl_ = providerUrl;
    }

    /**
     * @return the queueName
     */
    public String getQueueName() {
        // Returns the topic name stored by setTopicName.
        return topicName_;
    }

    /**
     * @param queueName the queueName to set
     */
    public void setTopicName(String queueName) {
        topicName_ = queueName;
    }


    /**
     * @return the topicConnectionFactoryJndiName
     */
    public String getTopicConnectionFactoryJndiName() {
        return topicConnectionFactoryJndiName_;
    }


    /**
     * @param topicConnectionFactoryJndiName the topicConnectionFactoryJndiName to set
     */
    public void setTopicConnectionFactoryJndiName(
            String topicConnectionFactoryJndiName) {
        topicConnectionFactoryJndiName_ = topicConnectionFactoryJndiName;
    }


    
}
