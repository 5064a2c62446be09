/*
 * Subscribes to a JMS topic and hands the body of each BytesMessage, read fully into memory, as a
 * stream to the observers of DeployPackageReceiver. init looks up the connection factory and topic
 * by JNDI name, using the optional context factory and provider URL set beforehand. start opens a
 * non-transacted, auto-acknowledge session and subscribes this object as its listener, and stop
 * closes subscriber, session and connection. Other message types are logged and dropped.
 */
package com.raltetix.xweb.resourcesdeployer.receivers;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.resourcesdeployer.DeployPackageReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class JMSPackageReceiver extends DeployPackageReceiver implements MessageListener {
	private static final Logger logger_ = Logger.getLogger(JMSPackageReceiver.class);

	private String providerUrl_;
	private String initialContextFactory_;
	private TopicConnectionFactory connectionFactory_;
	private TopicConnection connection_;
	private TopicSession topicSession_;
	private Topic topic_;
	private String topicName_;
	private String topicConnectionFactoryJndiName_;
	private TopicSubscriber topicSubscriber_;

	public JMSPackageReceiver() {
	}

	/* (non-Javadoc)
	 * @see com.raltetix.xweb.resourcesdeployer.DeployPackageReceiver#init()
	 */
	@Override
	public void init() throws ConfigurationException {
		try {

			// Only settings that were given are put in the environment, so InitialContext uses its
			// default environment for the rest.
			Hashtable properties = new Hashtable();
			if (initialContextFactory_ != null) {
				properties.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory_);
			}
			if (providerUrl_ != null) {
				properties.put(Context.PROVIDER_URL, providerUrl_);
			}
			Context jndiContext = new InitialContext(properties);

			connectionFactory_ = (TopicConnectionFactory) jndiContext.lookup(topicConnectionFactoryJndiName_);
			topic_ = (Topic) jndiContext.lookup(topicName_);
			// The context is closed right after lookup; only the factory and topic objects are
			// kept for start.
			jndiContext.close();

		} catch (NamingException e) {
			throw new ConfigurationException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.raltetix.xweb.resourcesdeployer.DeployPackageReceiver#start()
	 */
	@Override
	public void start() throws JMSException {
		connection_ = connectionFactory_.createTopicConnection();
		topicSession_ = connection_.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		topicSubscriber_ = topicSession_.createSubscriber(topic_);
		topicSubscriber_.setMessageListener(this);
		// Delivery to onMessage begins only once the connection is started, which is after the
		// listener is in place.
		connection_.start();

		logger_.info("Sender connected to topic: " + topicName_);
	}

	/* (non-Javadoc)
	 * @see com.raltetix.xweb.resourcesdeployer.DeployPackageReceiver#stop()
	 */
	@Override
	public void stop() throws JMSException {
		// Closes in reverse order of creation; calling stop before start leaves these fields null.
		topicSubscriber_.close();
		topicSession_.close();
		connection_.close();
		logger_.info("Connection closed");
	}

	public void onMessage(Message message) {
		if (message instanceof BytesMessage) {
			try {
				// readBytes returns the number of bytes copied into this 10240-byte buffer and -1
				// at the end of the body, so a 25000-byte body takes reads of 10240, 10240 and
				// 4520 before the loop ends.
				byte[] buffer = new byte[10240];
				BytesMessage bytesMessage = (BytesMessage) message;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					int length;
					while ((length = bytesMessage.readBytes(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					// The whole body is buffered before the observers are called, so memory use
					// grows with the message size.
					InputStream in = new ByteArrayInputStream(out.toByteArray());
					try {
						notifyObservers(in);
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}

			} catch (JMSException exc) {
				// Errors are only logged; with auto-acknowledge the message still counts as
				// delivered because onMessage returns normally.
				logger_.error("Error installing deply package", exc);
			} catch (IOException exc) {
				logger_.error("Error installing deply package", exc);
			}
		} else {
			logger_.warn("Message was not a BytesMessage");
		}
	}

	/**
	 * @return Returns the initialContextFactory.
	 */
	public String getInitialContextFactory() {
		return initialContextFactory_;
	}

	/**
	 * @param initialContextFactory The initialContextFactory to set.
	 */
	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory_ = initialContextFactory;
	}

	/**
	 * @return Returns the providerUrl.
	 */
	public String getProviderUrl() {
		return providerUrl_;
	}

	/**
	 * @param providerUrl The providerUrl to set.
	 */
	public void setProviderUrl(String providerUrl) {
		this.providerUrl_ = providerUrl;
	}

	public String getQueueName() {
		return topicName_;
	}

	public void setTopicName(String queueName) {
		this.topicName_ = queueName;
	}

	public String getTopicConnectionFactoryJndiName() {
		return topicConnectionFactoryJndiName_;
	}

	public void setTopicConnectionFactoryJndiName(String topicConnectionFactoryJndiName) {
		this.topicConnectionFactoryJndiName_ = topicConnectionFactoryJndiName;
	}
}
