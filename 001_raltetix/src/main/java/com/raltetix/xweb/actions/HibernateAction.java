/*
 * A base action that runs a subclass's Hibernate work inside one transaction per request and then
 * redirects to a success or an error URL. init reads the redirect page, error page, datasource
 * name, logger category and list of required request parameters from an XML element. perform
 * stores both target URLs as request attributes, checks the required parameters, opens a session
 * and transaction, calls the abstract perform(Session), commits and clears the form. Any failure
 * becomes an error message, and the transaction is rolled back if not committed. Error messages go
 * to the submitting form bean when the request has one, otherwise into an errMsg parameter on the
 * error URL; hasError reads the same two places.
 */
package com.raltetix.xweb.actions;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.webcomp.commands.form.FormStateBean;
import com.raltetix.xweb.exceptions.DebugLevelException;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;

import java.io.IOException;
import java.io.Serializable;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.CallbackException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public  abstract class HibernateAction extends Action {
	
	/**
	 * Datasource used when the init element gives none.
	 */
	public static final String DEFAULT_DATA_SOURCE = "hibernateXWeb";
	
    /**
     * Request attribute names under which perform stores the success and error UrlHelper for the
     * current request.
     */
    public static final String ACTUAL_URL_KEY = "url";
    public static final String ACTUAL_ERROR_URL_KEY = "errorUrl";
    
    /**
     * Names of the child parameters and elements that init reads from the action's XML element.
     */
    public static final String REDIRECT_NAME = "page";
    public static final String ERROR_PAGE_NAME = "errpage";
    public static final String DATASOURCE_NAME = "datasource";
    public static final String CLASS_NAME="class";
    public static final String NOTNULL_PARAMS_NAME = "params";
    public static final String NOTNULL_PARAM_NAME = "param";
    
	private String redirectPage_;
	private String errorPage_;
	private String datasourceName_;
    public Logger logger_;
    private String[] params_;
    
    /**
     * custom initialization from tag: this will be called whenever an action with an init tag is encountered.
     */
    public void init( Element e ) throws Exception {
	    	//pagina di redirect	
        setRedirectPage( XMLConfigurator.getParam(e, REDIRECT_NAME, null) );
        
        //pagina di errore
        setErrorPage( XMLConfigurator.getParam(e, ERROR_PAGE_NAME, null) );
        //nome della datasource
        setDatasourceName(XMLConfigurator.getParam(e,DATASOURCE_NAME,DEFAULT_DATA_SOURCE));
        // The logger category comes from the configured class parameter, so each subclass logs
        // under its own configured name.
        logger_=Logger.getLogger(XMLConfigurator.getParam(e,CLASS_NAME));
        
        // The params block is optional; without it params_ stays null and no parameters are
        // checked as required.
        Element paramsEl = (Element)e.getElementsByTagName(NOTNULL_PARAMS_NAME).item(0);
        if(paramsEl == null) {
        	return;
        }
        
        NodeList params = paramsEl.getElementsByTagName(NOTNULL_PARAM_NAME);
        // The array is sized to the number of param elements, and each slot takes the text of that
        // element's first child.
        setParams(new String[params.getLength()]);
        for(int x=0; x<params.getLength(); x++) {
        	Node child = params.item(x);
        	params_[x] = child.getFirstChild().getNodeValue();
        }
    }
    
    /**
     * @param ids
     * @param session
     */
    public void deleteObjects(Serializable[] ids, Session session,Class clazz)  throws Exception{
        // A null or empty id array is a no-op. An id with no matching row gets null from
        // session.get and is skipped, so missing ids are ignored rather than reported.
        if(ids == null || ids.length == 0) return;
        Object obj;
        try {
        	
        	for(int i=0; i < ids.length; i++) {
        		obj = session.get(clazz, ids[i]);
        		if(obj != null) {
        			session.delete(obj);
        			logger_.debug("Deleted object: " +obj);
        		}
        	}
        	
        } catch(HibernateException he) {
        	logger_.error("Errore nella cancellazione. Message: " +he.getMessage(),he);
        	// Rethrown after logging so that perform's generic catch records the error and the
        	// uncommitted transaction is rolled back.
        	throw he;
        } 
    }
    
    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	 	//pagina di default che verrà utilizzata quando la url per il redirect o la pagina di errore non sono specificate
       	setRedirectUrl(new UrlHelper((redirectPage_ != null ? redirectPage_ : cleanFromError(getReferrer()))));
		// Both URLs must be stored before anything calls setError or appendParamTo*, since those
		// read the request attributes. Falling back to the referrer with errMsg removed keeps
		// earlier error messages from piling up on the returned page.
		setErrorUrl(new UrlHelper((errorPage_ != null ? errorPage_ : cleanFromError(getReferrer()))));
		boolean error = false;
		Session session = null;
		Transaction trx = null;
		try {
			// Runs before any session is opened, so a missing required parameter never touches the
			// database.
			super.checkforNullParams(getParams(),request);
			try{
				// A bad datasource name raises NamingException here; it is caught locally and sets
				// error, so the business step below is skipped and trx stays null.
				session = DataSourcesManager.getInstance().getHibernateSession(getDatasourceName());
				trx = session.beginTransaction();
			} catch(NamingException ne)  {
		    			logger_.error("Nome datasource errato. Message : "+ne.getMessage(),ne);
		        		error = true;
		        		setError("Per un problema tecnico, l'operazione non è stata effettuata.");
		    } 
	    	
		    if(!error) {
		    // Clears any stale form error before the business step; with no form bean,
		    // setError(null) does nothing.
		    setError((String) null);
	        perform(session);
		    trx.commit();
	        // The form is cleared only after a successful commit, so a failed submission keeps the
	        // user's input.
	        super.clearForm();
		    }
		
		} catch(NullParamException npe) {
			setError(npe.getMessage());
		    logger_.debug("Un parametro obbligatorio è nullo. Message: " +npe.getMessage(),npe);
			error = true;
		} catch(CallbackException cbe) {
			logger_.debug(cbe);
	    	setError(cbe.getMessage());
	    	error = true;
    	
		} catch(DebugLevelException dle) {
			logger_.debug(dle);
			// The generic message is set only if nothing more specific was recorded first, for
			// example by a subclass calling setError before throwing.
			if( !hasError() )
				setError("Per un problema tecnico, l'operazione non è stata effettuata.");
	    	error = true;
	    	
		} catch(Exception e) {
			logger_.error("Eccezione. Message: " +e.getMessage(),e);
			if( !hasError() )
				setError("Per un problema tecnico, l'operazione non è stata effettuata.");
			error = true;
			
		} finally {
			// wasCommitted is false whenever commit was not reached, so every failure path after
			// beginTransaction rolls back. After a NamingException, trx is null and nothing is
			// rolled back.
			if(trx!=null && !trx.wasCommitted()) {
				trx.rollback();
			}
			if(session!=null) {
				session.close();
			}
		}
		
		UrlHelper urlHelper;
        // Any caught exception, or a datasource lookup failure, sends the user to the error URL;
        // otherwise the redirect URL is used.
        if(error) {
            urlHelper = getErrorUrl();
            
        } else { 
            urlHelper = getRedirectUrl();
        }
        
        logger_.debug("Redirected to url: " +urlHelper.getUrl());
        super.redirect(urlHelper.getUrl(), request, response);
    }
    
    /**
     * Serve a capire se si è verificato un errore.
     * 
     * @return
     */
    public boolean hasError() {
    		// With a form bean, only the bean's error counts. Without one, an errMsg already
    		// appended to the error URL counts as an error.
    		FormStateBean form = (FormStateBean) getRequest().getAttribute("submittingComponent");
    		if(form != null) {
    			if(form.getError() != null)	return true;
    		} else if( getErrorUrl().getUrl().indexOf("errMsg") > -1 ) {
    			return true;	
    		}
    		return false;
    }
    
    private UrlHelper getRedirectUrl() {
       return (UrlHelper)getRequest().getAttribute(ACTUAL_URL_KEY);
    }
    
    private void setRedirectUrl(UrlHelper urlHelper) {
        getRequest().setAttribute(ACTUAL_URL_KEY, urlHelper );
    }
    
    protected void setErrorUrl(UrlHelper urlHelper) {
        getRequest().setAttribute(ACTUAL_ERROR_URL_KEY, urlHelper );
    }
    private UrlHelper getErrorUrl() {
       return (UrlHelper)getRequest().getAttribute(ACTUAL_ERROR_URL_KEY);
    }
  

 
    /**
     * Aggiunge un parametro all'url di redirect
     * 
     * @param key
     * @param value
     */
    public void appendParamToUrl(String key, String value) {
         UrlHelper urlHelper = getRedirectUrl();
         urlHelper.appendParam(key,value);
    }
    /**
     * Aggiunge un parametro all'url di error
     * 
     * @param key
     * @param msg
     */
    public void appendParamToErrorUrl(String key, String msg) {
         UrlHelper urlHelper =getErrorUrl();
         urlHelper.appendParam(key,msg);
       
    }
    
    public void saveError(String message) {
    			setError(message);
    }
    
    /**
     * Aggiunge l'errore al form (nel caso ci fosse) oppure, se si lavora con redirect, l'errore viene aggiunto all' errorUrl
     */
    public void setError( String message ) {
    		// Same request attribute that hasError checks. A null message with no form bean is
    		// ignored, so nothing empty is appended to the URL.
    		FormStateBean form = (FormStateBean) getRequest().getAttribute("submittingComponent");
	    	if(form != null) {
	    		form.setError( message );
	    	} else if(message != null) {
	    		appendParamToErrorUrl("errMsg",message);
	    	}
    }
    /**
     * metodo da implementare con la propria logica di business
     * throws Exception
     */
    public abstract void perform(Session session) throws Exception;


	/** Il nome del Datasource che viene utilizzato per la costruzione della sessione hibernate. */
	public String getDatasourceName() { return datasourceName_; }
	private void setDatasourceName( String datasourceName ) { datasourceName_ = datasourceName; }
	
	/** Return the errorPage_. */
    public String getErrorPage() { return errorPage_; }
    private void setErrorPage(String errorPage) { errorPage_ = errorPage; }
    
    /** Return the redirectPage_. */
    public String getRedirectPage() { return redirectPage_; }
    private void setRedirectPage(String redirectPage) { redirectPage_ = redirectPage; }

    private void setParams(String[] params) { params_ = params; }
    public String[] getParams() { return params_; }
    /**
     * Removes the first errMsg parameter from a URL. For example, "/p.xwb?errMsg=x&id=5" becomes
     * "/p.xwb?id=5" by cutting up to and including the following '&'. "/p.xwb?id=5&errMsg=x"
     * becomes "/p.xwb?id=5" by dropping errMsg and the separator just before it. A null URL yields
     * "".
     */
    protected String cleanFromError(String url) {
    	if(url==null){
    		return "";
    	}
    	final int index = url.indexOf("errMsg");
    	if(index!=-1) {
    		final StringBuffer buffer = new StringBuffer(url);
    		final int secondIndex=url.indexOf('&',index);
    		if(secondIndex!=-1) {
    			return buffer.replace(index, secondIndex + 1, "").toString();
    		} else {
    			return buffer.substring(0, index - 1);
    		}
    	} else {
    		return url;
    	}
    	 
    }
}
