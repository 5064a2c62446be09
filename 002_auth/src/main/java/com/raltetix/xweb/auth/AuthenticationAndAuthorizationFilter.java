/*
 * Guards each filtered request: it makes sure the session holds a user, logs the user in when the
 * request carries form credentials or a name verified upstream, and lets the request through only
 * if the security manager grants access to the servlet path. The authentication policy chosen for
 * that path supplies the anonymous user and may adjust the logged user. It also writes the
 * response for failed logins and denied access. A static registry maps each user and domain to one
 * session id so the single-session rule can be enforced, and the session listener callback removes
 * entries when sessions end.
 */
package com.raltetix.xweb.auth;

import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.tracking.TrackingInfoManager;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.exceptions.UserAlreadyLoggedInException;
import com.raltetix.xweb.users.exceptions.UserManagementException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public class AuthenticationAndAuthorizationFilter
	implements Filter, HttpSessionListener {
	
	/**
	 * Names of request or session attributes for a user already verified elsewhere, such as by the
	 * NTLM filter, which sets them on the request; their presence skips the password check.
	 */
	public static final String ALREADY_AUTH_DOMAIN_PARAM = "auth_domain";
	
	public static final String ALREADY_AUTH_USERNAME_PARAM = "auth_username";

	private static final Logger logger_ = Logger.getLogger(
			AuthenticationAndAuthorizationFilter.class);
	
	public static final String AUTHENTICATION_ERROR_REQ_ATTR = "authenticationError";
	
	public static final String LOGIN_PAGE_URL = "loginPage";
	
	private static final String REQUESTED_URL = "requestedUrl";
	
	/**
	 * Values compared with the user factory's getBehaviourOnMultipleSessions; any other value
	 * still records the session id but neither throws nor invalidates.
	 */
	public static final int ALLOW_MULTIPLE_SESSIONS = 0;
	
	public static final int EXCEPTION_ON_MULTIPLE_SESSIONS = 1;
	
	public static final int TERMINATE_OTHER_ON_MULTIPLE_SESSIONS = 2;
	
	public void init(FilterConfig filterConfig) throws ServletException {}

	/**
	 * Maps UniqueUserId to the id of the session that last logged that user in, shared by all
	 * filter instances and synchronized because requests run concurrently; it is filled only when
	 * multiple sessions are not allowed.
	 */
	private static Map loggedUsers_ = Collections.synchronizedMap(new HashMap());
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain)
	throws IOException, ServletException {
		
		HttpServletRequest httpReq = (HttpServletRequest)request;
		String requestedResource = httpReq.getServletPath();
		
		logger_.debug("Requested resource: " + requestedResource);
		
		User user = (User)httpReq.getSession().getAttribute("LOGGED_USER");
		
		AuthenticationPoliciesManager manager = AuthenticationPoliciesManager.getInstance();
		AuthenticationPolicy authenticationPolicy = manager.getAuthenticationPolicyForUrl(requestedResource);
		
		// A new session first gets the browser locale for JSTL formatting and the policy's
		// anonymous user.
		if (user == null) {
			// se non c'e' un token di autorizzazione in sessione metto quello di unknown user
			logger_.debug("Session token was null, setting the anonimous user token");
			Config.set(httpReq.getSession(), "javax.servlet.jsp.jstl.fmt.locale", request.getLocale());
			user = authenticationPolicy.createAnonimousUser();
			httpReq.getSession().setAttribute("LOGGED_USER", user);
		}
		
		// A pre-verified name may arrive either as a request attribute or as a session attribute.
		boolean isAlreadyAuthenticated = (
				(request.getAttribute(ALREADY_AUTH_USERNAME_PARAM) != null) ||
				(httpReq.getSession().getAttribute(ALREADY_AUTH_USERNAME_PARAM) != null));

		// j_username e j_password sono i nomi dei campi nel form di login
		if ((request.getParameter("j_username") != null) ||
				(isAlreadyAuthenticated)) {
			
			String username;
			String domain;
			String password;
			if (isAlreadyAuthenticated) {
				username = (String)request.getAttribute(ALREADY_AUTH_USERNAME_PARAM);
				domain = (String)request.getAttribute(ALREADY_AUTH_DOMAIN_PARAM);
				// The request attribute takes precedence; the session pair is removed once read,
				// so it yields a single login.
				if (username == null) {
					username = (String)httpReq.getSession().getAttribute(ALREADY_AUTH_USERNAME_PARAM);
					domain = (String)httpReq.getSession().getAttribute(ALREADY_AUTH_DOMAIN_PARAM);
					httpReq.getSession().removeAttribute(ALREADY_AUTH_DOMAIN_PARAM);
					httpReq.getSession().removeAttribute(ALREADY_AUTH_USERNAME_PARAM);
				}
				// The name was verified upstream, so there is no password, authenticate is skipped
				// and the domain is taken as given.
				password = null;
			} else {
				username = request.getParameter("j_username");
				password = request.getParameter("j_password");
				domain   = request.getParameter("j_domain");
			}
			
			try {
				AbstractUserFactory userFactory = AbstractUserFactory.getInstance();
				
				if (!isAlreadyAuthenticated) {
					// The domain returned here replaces the submitted one for the user lookup and
					// for the registry key.
					domain = userFactory.authenticate(
							username, password, domain);
				}

				int duplicateSessionBehaviour =
					userFactory.getBehaviourOnMultipleSessions();
				if (duplicateSessionBehaviour != ALLOW_MULTIPLE_SESSIONS) {
					// EXCEPTION_ON_MULTIPLE_SESSIONS or TERMINATE_OTHER_ON_MULTIPLE_SESSIONS
					UniqueUserId uniqueUserId = new UniqueUserId(username, domain);
					// Example: with TERMINATE_OTHER, a second login for (user1, CORP) finds the
					// old session id, looks up that session through TrackingInfoManager and
					// invalidates it; the login then continues and the new id replaces the old one
					// below.
					if (loggedUsers_.containsKey(uniqueUserId)) {
						// utente già in sessione
						if (duplicateSessionBehaviour == EXCEPTION_ON_MULTIPLE_SESSIONS) {
							throw new UserAlreadyLoggedInException("User " + username + " is already logged in.");
						} else
						if (duplicateSessionBehaviour == TERMINATE_OTHER_ON_MULTIPLE_SESSIONS) {
							HttpSession session = TrackingInfoManager.getInstance().getSession((String)loggedUsers_.get(uniqueUserId));
							if (session != null) {
								session.invalidate();
							}
						}
					} 
				}

				// The loaded user is treated as a LoggedUser; its stored locale, when present,
				// overrides the browser locale set for the anonymous user.
				user = userFactory.getUser(username, domain);
				
				// setup locale
				Locale locale = ((LoggedUser)user).getLocale();
				if (locale != null) {
					Config.set(httpReq.getSession(), "javax.servlet.jsp.jstl.fmt.locale", locale);
				}
				
				// The policy may return a different LoggedUser object, and the returned object is
				// what goes into the session.
				user = authenticationPolicy.setupLoggedUser((LoggedUser)user, httpReq);
				
				// setup user effettuato
				httpReq.getSession().setAttribute("LOGGED_USER", user);
				
				// Registered only after the session holds the logged user, so a failed login
				// leaves no registry entry.
				if (duplicateSessionBehaviour != ALLOW_MULTIPLE_SESSIONS) {
					UniqueUserId uniqueUserId = new UniqueUserId(username, domain);
					loggedUsers_.put(uniqueUserId, httpReq.getSession().getId());
				}
				
				logger_.debug("New authorization session token set: " + user);
			} catch (AuthenticationException exc) {
				// credenziali non valide, rimane il vecchio user in sessione
				logger_.debug("Invalid credentials provided, old session token remains " + user);
				// On a failed login the policy writes the response and the method stops here; the
				// chain is not called and the session keeps its previous user.
				authenticationPolicy.manageAuthenticationError(exc, httpReq, (HttpServletResponse)response, username, domain);
				return;
			} catch (UserManagementException exc) {
				logger_.error("Error loading user", exc);
				// User loading errors are wrapped so the policy handles them like bad credentials.
				authenticationPolicy.manageAuthenticationError(new AuthenticationException(exc), httpReq, (HttpServletResponse)response, username, domain);
				return;
			}
		}
		
		// Applies whichever JSTL locale the session ended up with to the response.
		Locale currentLocale = (Locale)Config.get(httpReq.getSession(), "javax.servlet.jsp.jstl.fmt.locale");
		if (currentLocale != null) {
			response.setLocale(currentLocale);
		}
		
		// controllo se l'utente possiede l'autorizzazione
		Session hibSession = null;
		try {
			hibSession = DataSourcesManager.getLocalInstance().getHibernateSession();
		} catch (NamingException exc) {
			logger_.error("Unable to get datasource", exc);
		}
		// Without a Hibernate session the access check cannot run, so a failure to get one is
		// treated as denied access.
		if ((hibSession != null) &&
			(XWebSecurityManager.getInstance().checkUserAccess(user, requestedResource, hibSession))) {
			// OK, si procede all'esecuzione della richiesta
			filterChain.doFilter(request, response);
		} else {
			// KO, l'utente non è autorizzato
			logger_.debug("User " + user +" unauthorized");
			// The full URI plus query string, e.g. /app/report.xwb?id=7, is saved in the session
			// under requestedUrl before the policy answers.
			String requestedUrl = httpReq.getRequestURI();
			if (httpReq.getQueryString() != null) {
				requestedUrl = requestedUrl + '?' + httpReq.getQueryString();
			}
			httpReq.getSession().setAttribute(REQUESTED_URL, requestedUrl);
			authenticationPolicy.manageNotAuthorized(user, httpReq, (HttpServletResponse)response);
		}
	}
	
	public void destroy() {}

	/**
	 * Registry key: equality and hash use both the user id and the domain, and two nulls compare
	 * equal, so (user1, null) and (user1, CORP) are distinct keys.
	 */
	private class UniqueUserId {
		
		private String userId;
		
		private String domain;
		
		public UniqueUserId(String userId, String domain) {
			this.userId = userId;
			this.domain = domain;
		}
		
		/**
		 * Built from the session's user when the session ends; it matches the login key only when
		 * getId and getDomain equal the username and domain used at login.
		 */
		public UniqueUserId(LoggedUser user) {
			this.userId = user.getId();
			this.domain = user.getDomain();
		}
		
		public String getDomain() {
			return domain;
		}
		
		public void setDomain(String domain) {
			this.domain = domain;
		}
		
		public String getUserId() {
			return userId;
		}
		
		public void setUserId(String userId) {
			this.userId = userId;
		}
		
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (! (other instanceof UniqueUserId)) {
				return false;
			}
			UniqueUserId castOther = (UniqueUserId) other;
			return new EqualsBuilder().append(userId,
					castOther.userId).append(domain, castOther.domain)
					.isEquals();
		}

		public int hashCode() {
			return new HashCodeBuilder().append(userId).append(domain)
					.toHashCode();
		}

		public String toString() {
			return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE).append(
					"userId", userId).append("domain", domain).toString();
		}
		
	}
	
	public void sessionCreated(HttpSessionEvent se) {}

	/**
	 * Drops the registry entry of the user whose session is ending; anonymous users were never
	 * registered and are skipped.
	 */
	public void sessionDestroyed(HttpSessionEvent se) {
		
		User user = (User)se.getSession().getAttribute("LOGGED_USER");
		if ((user != null) && (user instanceof LoggedUser)) {
			LoggedUser loggedUser = (LoggedUser)user;
			UniqueUserId uniqueUserId = new UniqueUserId(loggedUser);
			loggedUsers_.remove(uniqueUserId);
		}
		
	}
}
