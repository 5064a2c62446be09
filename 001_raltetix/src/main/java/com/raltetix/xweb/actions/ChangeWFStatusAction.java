/*
 * Moves one or more workflow contents to the status configured for this action. init reads the
 * module, function and status names from configuration and resolves the status into a
 * WorkflowStatus. perform first checks that the logged-in user has both the configured module and
 * the function. It then updates each content named by WF_CONTENT_ID in turn. Any exception is
 * logged, reported as a generic error message and rethrown.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.hibernateentities.messages.WFContent;
import com.raltetix.xweb.hibernateentities.messages.WFStatus;
import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.modules.hibernateentities.FunctionKey;
import com.raltetix.xweb.modules.hibernateentities.Module;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.UsersHelper;
import com.raltetix.xweb.workflowmgr.WorkflowStatus;

import java.util.Date;
import java.util.Set;

import org.hibernate.Session;
import org.w3c.dom.Element;

public class ChangeWFStatusAction extends HibernateAction {

	private static String WF_CONTENT_ID = "WF_CONTENT_ID";
	/**
	 * Request parameter names used by this action; only WF_CONTENT_ID is listed.
	 */
	static String[] paramNames = new String[]{WF_CONTENT_ID};	
	
	private String module_ = "";
	private String function_ = "";
	private String status_ = "";
	private WorkflowStatus newStatus_ = null;
	
	
	@Override
	public void perform(Session session) throws Exception {

		// Declared outside the try so the error log can name the content id being processed when a
		// failure occurred.
		String wfContentId = null;
		
		try {
		
	        LoggedUser user = (LoggedUser)getRequest().getSession().getAttribute("LOGGED_USER");
	        Set functions = UsersHelper.getFunctionsForUser(user, session);
	        Set modules = UsersHelper.getModulesForUser(user, session);

	        // The module is loaded by its configured id, then used together with the function id
	        // to form the composite key of the Function.
	        Module modulo = (Module)session.get(Module.class, module_);
	        FunctionKey key = new FunctionKey();
						
	        key.setFunctionId(function_);
	        key.setModule(modulo);
	        
	        Function function = (Function)session.get(Function.class, key);
	        	        	        
	        // The module check runs first; the user needs both the module and the function, and
	        // failing either one sets the error and throws.
	        if (!modules.contains(modulo)) {
	            super.setError("L'utente non ha i permessi per effettuare l'operazione");
	            throw new Exception("L'utente non ha i permessi per effettuare l'operazione");
	        }
	        
	        if (!functions.contains(function)) {
	            super.setError("L'utente non ha i permessi per effettuare l'operazione");
	            throw new Exception("L'utente non ha i permessi per effettuare l'operazione");
	        }
			
	        
	        // Several values are allowed, so one request can move several contents; each is parsed
	        // as an Integer id.
	        String[] wfContentIdParams = getRequest().getParameterValues(WF_CONTENT_ID);
	        
	        for (int i=0; i<wfContentIdParams.length; i++) {
		        wfContentId = wfContentIdParams[i];
		        WFContent content = (WFContent)session.get(WFContent.class, Integer.valueOf(wfContentId));
		        
		        WFStatus newStatus = new WFStatus();
		        newStatus.setId(newStatus_.value());
		        
		        // The user is stored as approver for APPROVED and as releaser for RELEASED; other
		        // statuses leave both fields unchanged.
		        if (newStatus.getId() == WFStatus.APPROVED) {
		        	content.setApprover(user.getId());
		        } else if (newStatus.getId() == WFStatus.RELEASED) {
		        	content.setReleaser(user.getId());
		        }
		        content.setStatus(newStatus);
		        // The publish date is set to the current time only when the target status is
		        // WF_PUBLISHED.
		        if (newStatus_.equals(WorkflowStatus.WF_PUBLISHED)) {
		            content.setPublishDate(new Date(System.currentTimeMillis()));
		        }
		        session.update(content);
		        logger_.info("User " + user.getId() + " changed WorkFlowContent with id " + wfContentId + " to " + status_);
	        }
	        
		} catch (Exception e) {
			// If the failure comes before the loop, the id logged here is null.
			logger_.error("Unable to change wf content status to " + status_ + " for content with id=" + wfContentId, e);
	        super.setError("Per un problema tecnico non è stato possibile eseguire l'operazione");
	        throw e;
		}
	}

	@Override
	public void init(Element e) {
        try {
            super.init(e);
            module_ = XMLConfigurator.getParam(e, "module", "/");
            function_ = XMLConfigurator.getParam(e, "function", "/");
            status_ = XMLConfigurator.getParam(e, "status", "/");
            // An unrecognised status name gives null and is only logged as a warning, so init
            // still completes.
            newStatus_ = WorkflowStatus.getWorkflowStatus(status_);
            if (newStatus_ == null) {
                logger_.warn("Status parameter in action " + getActionName() + " is not valid.");
            }
        } catch (Exception ex) {
            // Configuration errors are logged and swallowed, leaving the fields at the values they
            // had reached.
            logger_.fatal("Error creating the action table.", ex);
        }
    }
}
