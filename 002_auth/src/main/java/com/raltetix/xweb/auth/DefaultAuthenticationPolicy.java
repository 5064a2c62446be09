/*
 * Default policy that answers login problems by forwarding to configurable pages and reports
 * details through request attributes. Anonymous users are plain AnonimousUser objects, and logged
 * users pass through unchanged. Failed logins go to the login error page or, for an expired
 * password, to the change password page. Denied access sends logged users to a 403 error or an
 * unauthorized page, and anonymous users to the login page. Page addresses and messages come from
 * init, with defaults when a parameter is missing.
 */
package com.raltetix.xweb.auth;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.webcomp.utils.HttpUtils;
import com.raltetix.xweb.users.AnonimousUser;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;
import com.raltetix.xweb.users.exceptions.PasswordExpiredException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class DefaultAuthenticationPolicy
	implements AuthenticationPolicy {
	
	private static final long serialVersionUID = 4742926947726621720L;
	/**
	 * Nome dell'attributo della request utilizzato per riportare il messaggio di errore alla pagina jsp
	 */
	public static final String REQUEST_ATTRIBUTE = "error";
	
	public static final String USERNAME_ATTRIBUTE = "username";
	
	private static final String DOMAIN_ATTRIBUTE = "domain";
	
	private static final String PASSWORD_EXPIRED_REQ_ATTR = "passwordExpired";
	
    /**
     * Holds the AuthenticationException so the target page can inspect it.
     */
    public static final String AUTHENTICATION_ERROR_REQ_ATTR = "authenticationError";

	private String loginPageUrl_;
	
	private String loginErrorPageUrl_;
	
	private String passwordExpiredPageUrl_;
	
	private String defaultAuthenticationErrorMsg_;
	
	/**
	 * Null unless configured; while it is null, denied logged users get a plain 403 error.
	 */
	private String unauthorizedPage_;
	
	private String defaultAuthorizationErrorMsg_;
	
	private String name_;
	
	private String logoutPageUrl_;
	
	public AnonimousUser createAnonimousUser() {
		return new AnonimousUser();
	}
	
	public LoggedUser setupLoggedUser(LoggedUser user, HttpServletRequest httpReq) {
		return user;
	}
		
	/**
	 * Username and domain are set as request attributes even when they are null.
	 */
	public void manageAuthenticationError(AuthenticationException exception, HttpServletRequest request, HttpServletResponse response, String username,
			String domain)
		throws ServletException, IOException {
		
		request.setAttribute(AUTHENTICATION_ERROR_REQ_ATTR, exception);
		request.setAttribute(REQUEST_ATTRIBUTE, defaultAuthenticationErrorMsg_);
		request.setAttribute(USERNAME_ATTRIBUTE, username);
		request.setAttribute(DOMAIN_ATTRIBUTE, domain);
		
		// credenziali errate, messaggio di errore e si torna alla login con un
		// messaggio di errore.
		if (exception instanceof PasswordExpiredException) {
			request.setAttribute(PASSWORD_EXPIRED_REQ_ATTR, Boolean.TRUE);
			// For an expired password with no domain given, the domain carried by the exception is
			// used instead.
			if (domain == null) {
				request.setAttribute(DOMAIN_ATTRIBUTE, ((PasswordExpiredException)exception).getDomain());
			}
			request.getRequestDispatcher(passwordExpiredPageUrl_).forward(request, response);
		} else {
			request.getRequestDispatcher(loginErrorPageUrl_).forward(request, response);
		}
	}
	
	public void manageNotAuthorized(User user,
			HttpServletRequest request,
			HttpServletResponse response)
		throws ServletException, IOException {
		
		// Only a LoggedUser counts as authenticated here; any other user, such as the anonymous
		// one, is forwarded to the login page, and by then the filter has saved the requested URL
		// in the session.
		if (user instanceof LoggedUser) {
			if (unauthorizedPage_ == null) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			} else {
				request.setAttribute(REQUEST_ATTRIBUTE,
						defaultAuthorizationErrorMsg_);
				request.getRequestDispatcher(unauthorizedPage_).forward(
						request, response);
			}
		} else {
			// se l'utente e' anonimo lo spedisco alla pagina di login.
			request.getRequestDispatcher(loginPageUrl_).forward(request, response);
		}	
	}
	
	public void init(Element e) {
		loginPageUrl_ = XMLConfigurator.getParam(e, "login-page", "/login.xwb");
		loginErrorPageUrl_ = XMLConfigurator.getParam(e, "login-error-page", "/login.xwb");
		passwordExpiredPageUrl_ = XMLConfigurator.getParam(e, "change-password-page", "/password_expired.xwb");
		
		// Defaults to the login page just configured, so loginPageUrl_ must be set before this
		// line.
		logoutPageUrl_ = XMLConfigurator.getParam(e, "logout-page", loginPageUrl_);
		
		unauthorizedPage_ = XMLConfigurator.getParam(e, "unauthorized-page", null);
		
		defaultAuthenticationErrorMsg_ = XMLConfigurator.getParam(e, "default-authentication-error-message", "username o password non valida");
		defaultAuthorizationErrorMsg_ = XMLConfigurator.getParam(e, "default-authorization-error-message", "unauthorized");
	}
	
	public void terminate() {
		// Nothing to do for this class
	}

	public void manageLogout(User user, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Forward targets are context-relative, but a redirect goes to the browser, so the context
		// path is added to the logout page here.
		response.sendRedirect(HttpUtils.addContextPath(logoutPageUrl_, request));
	}

	public String getName() {
		return name_;
	}
	
}
