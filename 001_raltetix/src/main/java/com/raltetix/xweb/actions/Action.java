package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.StateBeanLocator;
import com.raltetix.webcomp.StateBeansManager;
import com.raltetix.webcomp.commands.form.AbstractInputStateBean;
import com.raltetix.webcomp.commands.form.FormStateBean;
import com.raltetix.webcomp.exceptions.ComponentStateBeanNotFoundException;
import com.raltetix.webcomp.exceptions.ComponentStateBeanPropertyNotFoundException;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.hibernateentities.events.Event;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.w3c.dom.Element;

/**
 * This class is an action. An action is a class that is executed when a user clicks
 * on a link or a button.
 * <p>
 * Every action must be defined, in the actions.xml, as the following:
 * 
 * 	<action name="your_action_name" class="your_action_classname">
 *		<param name="your_param_name1">your_param_value1</param>
 *		<param name="your_param_name2">your_param_value</param>
 *		[...]
 * 	</action>
 * 
 * where "name" is the name which identifies that action and "class" is the action
 * fully qualified class name (for example "org.xweb.actions.MyOwnAction"). The action
 * node is passed to the init(Element e) method which is implemented in every real
 * action class.
 * <p>
 * Every action acts on the HttpServletRequest and the HttpServletResponse that
 * are passed to its perform() method.
 * <p>
 * 
 * @see com.raltetix.utils.UrlHelper
 */
public abstract class Action {
	private static final Logger logger_=Logger.getLogger(Action.class.getName());
	public static final String ERROR_MSG = "errMsg";
	private static final String XWEB_RESOURCES = "/xweb-res";
	
	private String actionName_="";
	private boolean eventLoggingEnabled_;
	protected UrlHelper urlhelper_ = null;
	private ServletContext context_ = null;
	private Vector<String> forwardParams_ = new Vector<String>(1, 1);
	
	public static final String ACTIONS = "ACTIONS";
	
	/**
	 * Class abstract method, called on action initialization with the action's XML node.
	 * It must be overriden by children classes and should manage any local calculation based upon XML configuration data.
	 * 
	 * @param e
	 * @exception Exception
	 */
	public abstract void init(Element e) throws Exception;

	/**
	 * It calls subclass concrete init(Element e) method, then reads the action name,
	 * the event logging flag and the comma separated list of forward parameters.
	 * @param e
	 * @exception Exception
	 */
	public final void init(Element e, ServletContext context) throws Exception {
		context_ = context;
		String s = null;
		init(e);

		String name = XMLConfigurator.getParam(e, "name");
		setActionName(name);
		
		String loggingEnabled = XMLConfigurator.getParam(e, "eventLoggingEnabled");
		if (loggingEnabled != null && loggingEnabled.equalsIgnoreCase("true")) {
			eventLoggingEnabled_ = true;
		}
		
		for (s = XMLConfigurator.getParam(e, "forward", null); s != null && s.length() > 0; s = s.substring(s.indexOf(",") + 1, s.length()).trim()) {
			if (s.indexOf(",") == -1) {
				forwardParams_.add(s.substring(0, s.length()));
				logger_.debug("Forwarding Parameters in " + getActionName() + ": " + forwardParams_.toString());
				break;
			}

			forwardParams_.add(s.substring(0, s.indexOf(",")));
		}
	}

	/**
	 * Dispatches the current request to the URL passed as parameter (through an include).
	 * This method takes care of appending the parameters specified
	 * in "forward" attribute of actions.xml for the current action
	 * to such url.
	 * This method differs from {@link #redirect(String, HttpServletRequest, HttpServletResponse) redirect} method since
	 * the latter performs a "redirect" (a call to {@link HttpServletResponse}.sendRedirect() method) so changing the
	 * request URL.
	 * @param myUrl
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	public void forward(String myUrl, HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException 
	{
		UrlHelper uh = new UrlHelper(myUrl);
		Enumeration<String> params = forwardParams_.elements();
		String name = "";
		while (params.hasMoreElements()) {
			name = params.nextElement();
			logger_.debug("Appending Forward param: " + name + "=" + request.getParameter(name));
			if (request.getParameter(name) != null)
				uh.appendParam(name, request.getParameter(name));
		}
		String pageUrl = myUrl;
		int paramsIndex = pageUrl.indexOf("?");
		if (paramsIndex != -1) {
			pageUrl = pageUrl.substring(0, paramsIndex);
		}
		logger_.debug("appending param page_url = "
			+ pageUrl);
		request.setAttribute("source_uri", pageUrl);
		logger_.debug("Forwarding request to: " + uh.getUrl());
		RequestDispatcher rd = request.getRequestDispatcher(uh.getUrl());
		rd.include(request, response);
	}

	/**
	 * Redirects to the URL specified as first parameter.
	 * This method takes care of appending to the Url the forwarding parameters (see 
	 * actions.xml "forward" param), taking their values from the current request
	 * or, if missing there, from {@link #getParameter(String) getParameter}.
	 * <p>
	 * If myUrl argument starts with "/", the current webapplication context path
	 * is prepended to myUrl.
	 * @param myUrl
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	public void redirect(String myUrl, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		UrlHelper uh;
		
		if (myUrl.startsWith("/") && !(request.getContextPath().equals("/"))) {
			uh = new UrlHelper(request.getContextPath() + myUrl);
		} else {
			uh = new UrlHelper(myUrl);
		}

		Enumeration<String> params = forwardParams_.elements();
		String name = "";
		while (params.hasMoreElements()) {
			name = params.nextElement();
			logger_.debug("Appending Redirect param: " + name + "=" + getParameter(name));
			if (request.getParameter(name) != null) {
				// Controlla se il parametro controllato richiama un valore multiplo
				String[] values = request.getParameterValues(name);
				for (int i = 0; i < values.length; i++)
					uh.appendParam(name, values[i]);
				continue;
			} else if (getParameter(name) != null) {
				uh.appendParam(name, getParameter(name).toString());
			}
		}
		String pageUrl = myUrl;
		int paramsIndex = pageUrl.indexOf("?");
		if (paramsIndex != -1) {
			pageUrl = pageUrl.substring(0, paramsIndex);
		}
		logger_.debug("appending param page_url = " + pageUrl);
		request.setAttribute("source_uri", pageUrl);
		logger_.debug("Redirecting request to: " + uh.getUrl());
		response.sendRedirect(uh.getUrl());
	}

	/**
	 * return an open connection to the database, see DataSourceManager for further details
	 * 
	 * @return a database connection
	 * @see com.raltetix.xweb.initialization.initializers.DataSourcesManager
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException, NamingException {
		return DataSourcesManager.getInstance().getConnection();
	}

	/**
	 * return an open connection to the database, see DataSourceManager for further details
	 * 
	 * @param dsName
	 * @return a database connection
	 * @see com.raltetix.xweb.initialization.initializers.DataSourcesManager
	 * @throws SQLException
	 */
	public Connection getConnection(String dsName) throws SQLException, NamingException {
		return DataSourcesManager.getInstance().getConnection(dsName);
	}

	/**
	 * utility method to be called within perform() to check if, within an action, some required parameters
	 * are missing. For example, a login action requires login and password to perform its login management
	 * operations. Parameter names are passed in paramNames.
	 * 
	 * @param paramNames
	 * @param request
	 * @throws NullParamException
	 */
	public void checkforNullParams(String[] paramNames, HttpServletRequest request) throws NullParamException {
		if (paramNames == null) {
			return;
		}
		StringBuffer nullParam = new StringBuffer();
		nullParam.append("Parametri mancanti: ");
		boolean thrw = false;
		for (int i = 0; i < paramNames.length; i++) {
			if (request.getParameter(paramNames[i]) == null) {
				thrw = true;
				nullParam.append(paramNames[i]);
				nullParam.append(", ");
			}
		}
		if (thrw) {
			throw new NullParamException(nullParam.substring(0, nullParam.length() - 2));
		}
	}

	private class LocalAttributes {
		HttpServletRequest request_;
		HttpServletResponse response_;
		User loggedUser_;
		public LocalAttributes(HttpServletRequest request, HttpServletResponse response, User loggedUser) {
			request_=request;
			response_=response;
			loggedUser_=loggedUser;
		}
	}
	
	private ThreadLocal<LocalAttributes> localAttributes = new ThreadLocal<LocalAttributes>();
	
	/**
	 * returns current servlet request
	 * 
	 * @return
	 */
	protected HttpServletRequest getRequest() {
		return getLocalAttributes().request_;
	}

	/**
	 * returns current servlet response
	 * 
	 * @return
	 */
	protected HttpServletResponse getResponse() {
		return getLocalAttributes().response_;
	}

	protected User getInvokingUser() {
		return getLocalAttributes().loggedUser_;
	}

	/**
	 * This is the execution method for an Action instance. It calls
	 * perform(HttpServletRequest request, HttpServletResponse response) after
	 * saving state information and, if enabled, logging the action call as an event.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	public void perform(HttpServletRequest request, HttpServletResponse response, HttpServlet controller) 
		throws IOException, ServletException
	{
		User user=(User)request.getSession().getAttribute("LOGGED_USER");
		LocalAttributes localAttributes=new LocalAttributes(request, response, user);
		this.localAttributes.set(localAttributes);
		try {
		if(eventLoggingEnabled_) {
			//new event
			
			User loggedUser=user;
			String userId;
			if(loggedUser!=null && loggedUser instanceof LoggedUser) {
				userId=((LoggedUser)loggedUser).getId();
			} else {
				userId="[anonimous]";
			}
			Event newEvent=new Event(userId, 1, actionName_);
			Session session=null;
			try{
				session=DataSourcesManager.getInstance().getHibernateSession();
			}catch(NamingException ne){
				logger_.error("Errore durante la get hibernate session",ne);
				throw new ServletException(ne);
			}
			try{
				session.save(newEvent);
				session.flush();
			}catch(HibernateException he){
				logger_.warn("Errore durante il salvataggio dell'evento. Unable to log action call",he);
			}finally{				
				session.close();
			}
		}
		perform(request, response);
		} finally {
			this.localAttributes.remove();
		}
	}
	
	/**
	 * This method must be implemented by every single action. Here actions
	 * do their jobs. It is called by perform(HttpServletRequest, HttpServletResponse, HttpServlet).
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected abstract void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

	/**
	 * checks if current user is properly authenticated
	 * 
	 * @param request
	 * @return
	 */
	boolean isAuthenticated(HttpServletRequest request) {
		boolean isAuthenticated = false;
		HttpSession session = request.getSession();
		if (session.getAttribute("LOGGED_USER") != null) {
			isAuthenticated = true;
		}
		return isAuthenticated;
	}

	/**
	 * Returns the Action name as specified in actions.xml within a <action> tag.
	 * @return action name
	 */
	public String getActionName() {
		return actionName_;
	}

	/**
	 * Sets the name of the action. Do not use this method if you want to change action name since
	 * it does modify the name of the Action but not the key of the HashMap used to reference the 
	 * action or the name attribute of the <action> element in actions.xml
	 * @param name
	 */
	public void setActionName(String name) {
		actionName_ = name;
	}

	/**
	 * Returns the pages folder for this action relative to XWeb Context operations.
	 * Classes which extend this one might define folders outside of the pages web application folder.
	 *
	 * @return pages folder path for this action relative to the webapplication under which
	 * the current xweb web application is deployed.
	 */
	public String getPagesFolder() {
		return XWEB_RESOURCES;
	}
	
	/**
	 * returns servlet context
	 * 
	 * @return current servlet context
	 */
	public ServletContext getServletContext() {
		return context_;
	}

	/**
	 * puts a reference to exc in the proper state bean to be able to display an error message
	 * @param exc
	 * @param fieldName
	 */
	protected void setError(Throwable exc, String fieldName) {
		HttpServletRequest request=getLocalAttributes().request_;
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		if(form!=null){
			try{
				AbstractInputStateBean comp=(AbstractInputStateBean) form.getComponent(fieldName);
				comp.setError(exc);
			}catch(ComponentStateBeanNotFoundException notFound){
				form.setError(exc);
			}
		}else{
			logger_.warn("Cannot find submitting form component trying to set the error message '"
					+ exc.getLocalizedMessage()
					+ "' on field " + fieldName );
		}
	}
	
	/**
	 * sets an error message to be displayed by proper xweb error display tags
	 * @param message
	 * @param fieldName
	 */
	protected void setError(String message, String fieldName) {
		HttpServletRequest request=getLocalAttributes().request_;
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		if(form!=null){
			try{
				AbstractInputStateBean comp=(AbstractInputStateBean) form.getComponent(fieldName);
				comp.setError(message);
			}catch(ComponentStateBeanNotFoundException notFound){
				form.setError(message);
			}
		}else{
			logger_.warn("Cannot find submitting form component trying to set the error message '"
					+message
					+ "' on field " + fieldName );
		}
	}
	
	/**
	 * puts a reference to exc in form state bean to be able to display an error message
	 * @param exc
	 */
	protected void setError(Throwable exc) {
		HttpServletRequest request=getLocalAttributes().request_;
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		if(form!=null){
			form.setError(exc);
		}else{
			logger_.warn("Cannot find submitting form component trying to set the error message '"
					+ exc.getLocalizedMessage()
					+ "'" );
		}
	}
	
	/**
	 * sets an error message to the form state bean to be able to be displayed by a proper xweb error display tag
	 * @param message
	 */
	protected void setError(String message) {
		HttpServletRequest request=getLocalAttributes().request_;
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		if(form!=null){
			form.setError(message);
		}else{
			logger_.warn("Cannot find submitting form component trying to set the error message '"
					+message
					+ "'" );
		}
	}
	
	/**
	 * clears form, removing state bean. <br>
	 * <b>Warning:</b> The form state bean is accessed using form Id, so form Id must be specified in form definition
	 * @see FormStateBean.getId()
	 */
	protected void clearForm() {
		HttpServletRequest request=getLocalAttributes().request_;
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		if(form!=null){
			StateBeansManager beansManager = StateBeansManager.getInstance(request.getSession());
			beansManager.remove(form.getId());
		}
	}
	
	/**
	 * clears the error messages of the submitting form
	 */
	protected void clearErrors() {
		HttpServletRequest request=getLocalAttributes().request_;
	
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		if(form!=null){
			form.clearErrors();
		}else{
			logger_.warn("Cannot find submitting form component trying to clear error messages");
		}
	}
	
	/**
	 * returns submitting form state bean
	 * @return
	 */
	protected FormStateBean getForm() {
		HttpServletRequest request=getLocalAttributes().request_;
		
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		
		return form;
	}
	
	/**
	 * returns a state bean in the user session using an id as search key
	 * @param tagId
	 * @return
	 * @throws ComponentStateBeanNotFoundException
	 */
	protected AbstractComponentStateBean getStateBean(String tagId) throws ComponentStateBeanNotFoundException {
		if (tagId == null)
			throw new ComponentStateBeanNotFoundException("tagId is null");
		
		HttpServletRequest request=getLocalAttributes().request_;
		
		StateBeansManager manager = StateBeansManager.getInstance(request.getSession());
		AbstractComponentStateBean stateBean=null;
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		if (form != null) {
			try {
				stateBean = form.getComponent(tagId);
			} catch (ComponentStateBeanNotFoundException e) {}
			
			if (stateBean != null)
				return stateBean;
		}
		
		StateBeanLocator locator =new StateBeanLocator(tagId);
		stateBean=manager.getStateBean(locator);
		if (stateBean == null)
			throw new ComponentStateBeanNotFoundException(tagId + " state bean not found");

		return stateBean;
	}
	
	/**
	 * retrieves a property of an input state bean by looking for it both in the submitting form state
	 * bean and into the session state beans.
	 * @param inputTagId
	 * @param propertyName
	 * @return Object
	 * @throws ComponentStateBeanNotFoundException
	 * @throws ComponentStateBeanPropertyNotFoundException
	 */
	protected Object getStateBeanProperty(String inputTagId, String propertyName) throws ComponentStateBeanNotFoundException, ComponentStateBeanPropertyNotFoundException {
		AbstractComponentStateBean stateBean = getStateBean(inputTagId); 
		return stateBean.getProperty(propertyName);
	}
	
	/**
	 * retrieves a request attribute or a form parameter.
	 * @param parameterName
	 * @return
	 */
	protected Object getParameter(String parameterName) {
		HttpServletRequest request = getLocalAttributes().request_;
		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		if(form!=null){
			try{
				AbstractComponentStateBean component=form.getComponent(parameterName);
				if(component!=null && component instanceof AbstractInputStateBean)
					return ((AbstractInputStateBean)component).getObjectValue();
			}catch(ComponentStateBeanNotFoundException notFound){
			}
		}
		Object value = request.getAttribute(parameterName);
		if (value != null)
			return value;
		String val[] = request.getParameterValues(parameterName);
		if (val == null)
			return null;
		else if (val.length == 1)
			return val[0];
		else
			return val;
	}
	
	/**
	 * Immediately return to referrer page
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void postback() throws IOException, ServletException {
		HttpServletRequest request=getLocalAttributes().request_;
		HttpServletResponse response = getLocalAttributes().response_;
		
		String referrer = getReferrer();	

		if (referrer == null) {
			logger_.error("Cannot detect referrer page trying to postback");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			redirect(referrer, request, response);
		}
	}

	/**
	 * Returns referrer page to current action: the referrer of the submitting form if any,
	 * otherwise the "referer" request header
	 * @return
	 */
	protected String getReferrer() {
		HttpServletRequest request=getLocalAttributes().request_;

		FormStateBean form = (FormStateBean)request.getAttribute("submittingComponent");
		String referrer;
		if (form != null) {
			referrer = form.getReferrer();
		} else {
			logger_.warn("Cannot find submitting form component trying to postback, using referer header ");
			referrer = request.getHeader("referer");
		}
		
		return referrer;
	}
	
	private LocalAttributes getLocalAttributes() {
		return localAttributes.get();
	}
	
}
