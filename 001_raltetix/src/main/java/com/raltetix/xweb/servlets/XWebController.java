/*
 * Routes each request to the Action registered for its servlet path in the ActionsMap stored in
 * the servlet context under "ACTIONS". GET and POST share one path: look up the action, answer 501
 * if there is none, bind form data through FormBinder, then call perform with this servlet. DELETE
 * always answers 501. getConnection gives callers a database connection from DataSourcesManager.
 */
package com.raltetix.xweb.servlets;

import com.raltetix.webcomp.commands.form.FormBinder;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.actions.ActionsMap;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Front-Controller servlet. Requests are dispatched to the Action
 * registered for the requested servlet path.
 * 
 * @see Action
 * @see ActionsMap
 */
public class XWebController extends HttpServlet{

	private static final long serialVersionUID = 4531873454671L;
	/**
	 * Standard log category
	 */
	private static final Logger logger = Logger.getLogger(XWebController.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		doPost(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		String actionName = request.getServletPath();
		if(logger.isDebugEnabled()){
			logger.debug("requested action: "+actionName);
		}
		// The map must be in the context before the first request; without it the lookup below
		// throws.
		ActionsMap actionsMap = (ActionsMap)getServletContext().getAttribute("ACTIONS");

		Action action = actionsMap.getAction(actionName);

		if(action == null){
			logger.warn("requested action: "+actionName+" not found");
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}
		// bind may return a different request object, which replaces the original for the action;
		// a null result ends handling without calling perform.
		request = FormBinder.bind(request, response);
		if(request == null) return;
		action.perform(request, response, this);
	}
	
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
	
	public static Connection getConnection() throws SQLException{
		try {
			return DataSourcesManager.getInstance().getConnection();
		} catch (NamingException exc) {
			// Only the message is kept, so callers receive naming failures as an SQLException.
			throw new SQLException(exc.getMessage());
		}
	}
	
}
