/*
 * init builds a search for unseen messages from the configured sender and gets a default mail
 * Session. start launches one polling thread that runs checkMail and then waits the poll interval,
 * until stop clears running_ and wakes it. Each check connects to the store, opens the folder
 * read-write, passes every matching message through onMessage, marks it seen, and closes folder
 * and store in finally blocks. Attachments come from getAttachments, which keeps only top-level
 * parts marked attachment or inline.
 */
package com.raltetix.xweb.resourcesdeployer.receivers;

import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.xweb.resourcesdeployer.DeployPackageReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jms.JMSException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.SearchTerm;

import org.apache.log4j.Logger;

/**
 * This class polls a mailbox for unread deploy messages from the configured
 * sender. The attachments (or inline parts) of each message are handed one by
 * one to the observers.
 */
public class MailPackageReceiver extends DeployPackageReceiver implements Runnable {
	private static final Logger logger_ = Logger.getLogger(MailPackageReceiver.class);

	private SearchTerm searchTerm_;
	private Session session_;
	private Folder folder_;
	private String host_;
	private String username_;
	private String password_;
	private String mailbox_ = "INBOX";
	private String protocol_ = "imap";
	private Store store_;
	private String fromAddress_;
	/**
	 * volatile so the polling thread sees the change made by stop without holding the lock.
	 */
	private volatile boolean running_ = false;
	/**
	 * Milliseconds, as taken by Object.wait in run.
	 */
	private long pollInterval_ = 5000;

	@Override
	public void init() throws ConfigurationException {
		try {
			if (fromAddress_ == null) {
				throw new ConfigurationException("From address must be specified");
			}

			// Any search term set earlier is replaced here, so setSearchTerm only has effect after
			// init.
			searchTerm_ = new AndTerm(new FlagTerm(new Flags(Flags.Flag.SEEN), false), new FromStringTerm(fromAddress_));
			Properties props = new Properties();
			// getDefaultInstance returns a session shared across the JVM; the empty properties
			// matter only if this call creates it.
			session_ = Session.getDefaultInstance(props, null);
		} catch (Exception exc) {
			throw new ConfigurationException(exc);
		}

	}

	@Override
	public synchronized void start() throws JMSException {
		// The running_ check keeps repeated start calls from launching a second thread while one
		// is active.
		if (!running_) {
			running_ = true;
			new Thread(this).start();
		}
	}

	@Override
	public synchronized void stop() throws JMSException {
		// Clearing the flag ends the loop after the current pass, and notify cuts the wait short
		// so the thread stops without sitting out the poll interval.
		running_ = false;
		// wake up and stop polling
		synchronized (this) {
			notify();
		}
	}

	/**
	 * The polling thread implementation
	 */
	public void run() {
		while (running_) {
			try {
				checkMail();
				synchronized (this) {
					// The wait holds this object's lock, the same one start and stop use, so the
					// notify in stop can wake it.
					wait(pollInterval_);
				}
			} catch (InterruptedException exc1) {
				// An interrupt is only logged; the loop goes on while running_ is true.
				logger_.error("Thread interrupted", exc1);
			}
		}

	}

	/**
	 * Checks the mailbox for deploy messages
	 */
	private void checkMail() {
		try {
			logger_.debug("Checking folder " + mailbox_);
			// A new store connection is made on each poll and closed in the finally below.
			store_ = session_.getStore(protocol_);
			store_.connect(host_, username_, password_);

			try {
				folder_ = store_.getFolder(mailbox_);
				folder_.open(Folder.READ_WRITE);
				Message[] messages = folder_.search(searchTerm_);
				for (int i = 0; i < messages.length; i++) {
					if (logger_.isDebugEnabled()) {
						logger_.debug("Received message: " + formatMessage(messages[i]));
					}
					try {
						// onMessage catches its own exceptions, so the message is marked seen even
						// when an attachment fails; this catch mainly covers the setFlag call.
						onMessage(messages[i]);
						// tell the server we have read the message
						messages[i].setFlag(Flags.Flag.SEEN, true);
					} catch (Exception exc) {
						logger_.error("Message processing throwed an exception: ", exc);
					}
				}
			} finally {
				try {
					if (folder_ != null && folder_.isOpen()) {
						// false means messages flagged as deleted are not expunged when the folder
						// closes.
						folder_.close(false);
					}
				} finally {
					store_.close();
				}
			}
		} catch (MessagingException exc) {
			logger_.error("error occurred", exc);
		}
	}

	/**
	 * Gets all attachments of a specific message and passes each one to the
	 * observers
	 * 
	 * @param msg
	 *            message to get the attachments of
	 */
	private void onMessage(Message msg) {
		try {
			logger_.info("Deploy package received: " + formatMessage(msg));
		} catch (MessagingException exc) {
			logger_.warn("Deploy package received: << unable to format message >>");
		}
		try {
			// A message without multipart content gives an empty list and is still marked seen by
			// checkMail.
			Iterator attachments = getAttachments(msg).iterator();
			while (attachments.hasNext()) {
				Part part = (Part) attachments.next();
				try {
					logger_.info("deploying attachment " + part.getFileName());
				} catch (MessagingException exc1) {
					logger_.warn("deploying attachment << unable to retrieve file name >>");

				}

				try {
					// A failure on one attachment is logged and the remaining attachments are
					// still deployed.
					notifyObservers(part.getInputStream());
				} catch (Exception exc) {
					logger_.error("unable to deploy file, continuing", exc);
				}
			}
		} catch (Exception exc) {
			logger_.error("unable to download attachments from message", exc);
		}
	}

	public Folder getFolder() {
		return folder_;
	}

	public void setFolder(Folder folder) {
		this.folder_ = folder;
	}

	public String getHost() {
		return host_;
	}

	public void setHost(String host) {
		this.host_ = host;
	}

	public String getUsername() {
		return username_;
	}

	public void setUsername(String username) {
		this.username_ = username;
	}

	public void setPassword(String password) {
		this.password_ = password;
	}

	public String getMailbox() {
		return mailbox_;
	}

	public void setMailbox(String mailbox) {
		this.mailbox_ = mailbox;
	}

	public String getProtocol() {
		return protocol_;
	}

	public void setProtocol(String protocol) {
		this.protocol_ = protocol;
	}

	public static List getAttachments(Message message) throws IOException,
			MessagingException {
		List parts = new ArrayList();
		// Only direct body parts are checked, so a nested multipart with no disposition of its own
		// is skipped along with what it holds.
		if (!(message.getContent() instanceof Multipart)) {
			return parts;
		}

		Multipart multipart = (Multipart) message.getContent();
		int n = multipart.getCount();
		for (int i = 0; i < n; i++) {
			Part part = multipart.getBodyPart(i);
			String disposition = part.getDisposition();

			if ((disposition != null)
					&& ((disposition.equals(Part.ATTACHMENT)) || (disposition
							.equals(Part.INLINE)))) {
				parts.add(part);
			}
		}
		return parts;
	}

	public static String formatMessage(Message m) throws MessagingException {
		// Example: a message with subject Deploy that is recent and seen formats as its first
		// sender, a tab, then "Deploy ( RECENT SEEN ) " and the received date; each set flag adds
		// a leading space.
		return m.getFrom()[0]
				+ "\t"
				+ m.getSubject()
				+ " ("
				+ (m.isSet(Flags.Flag.ANSWERED) ? " ANSWERED" : "")
				+ (m.isSet(Flags.Flag.DELETED) ? " DELETED" : "")
				+ (m.isSet(Flags.Flag.DRAFT) ? " DRAFT" : "")
				+ (m.isSet(Flags.Flag.FLAGGED) ? " FLAGGED" : "")
				+ (m.isSet(Flags.Flag.RECENT) ? " RECENT" : "")
				+ (m.isSet(Flags.Flag.SEEN) ? " SEEN" : "")
				+ (m.isSet(Flags.Flag.USER) ? " USER" : "") + " ) "
				+ m.getReceivedDate();
	}

	public SearchTerm getSearchTerm() {
		return searchTerm_;
	}

	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm_ = searchTerm;
	}

	public String getFromAddress() {
		return fromAddress_;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress_ = fromAddress;
	}

	public long getPollInterval() {
		return pollInterval_;
	}

	public void setPollInterval(String pollInterval) {
		// Long.parseLong throws NumberFormatException on non-numeric text.
		this.pollInterval_ = Long.parseLong(pollInterval);
	}
}
