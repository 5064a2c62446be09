package com.raltetix.xweb.servlets;

import com.raltetix.utils.UrlHelper;
import com.raltetix.webcomp.utils.HttpUtils;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Redirect ad una homepage
 * dopo aver effettuato il controllo dell'utente loggato.
 */

public class Homepage extends HttpServlet{
	private static final String DEFAULT_HOME_PAGE="DefaultHomepage";
	private static final String DEFAULT_LOGIN_PAGE="LoginPage";
    private static final String PARAMS_TO_FORWARD="Params";
	private static final long serialVersionUID=6541218948046l;


	static Logger logger=Logger.getLogger(Homepage.class.getName());

	private String defaultHomePage_;
	private String defaultLoginPage_;
    private List paramsToForward_;


	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		defaultHomePage_=config.getInitParameter(DEFAULT_HOME_PAGE);
		defaultLoginPage_=config.getInitParameter(DEFAULT_LOGIN_PAGE);

        String paramsName=config.getInitParameter(PARAMS_TO_FORWARD);
        if(paramsName!=null){
            paramsToForward_=new Vector();

            StringTokenizer st=new StringTokenizer(paramsName,",");
            while(st.hasMoreTokens())
                paramsToForward_.add(st.nextToken());
        }
	}
	/**
	 * Servet per il redirect alla homepage
	 * Prende dal contesto il parametro di inizializzazione della servlet "DefaultHomepage"
	 *
	 * Nel caso che l'utente non risulti essere loggato fa il redirect
	 * alla homepage di default.
	 * Il sistema legge anche i parametri in input ed effettua il forward degli stessi
	 * secondo quanto configurato nell'init parameter
	 * @param req Http request
	 * @param resp Http response
	 * @exception java.io.IOException
	 * @exception javax.servlet.ServletException
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)throws IOException, ServletException{
		boolean isUserLogged=false;
		String homepage=getInitParameter(DEFAULT_HOME_PAGE);

		User user=(User)req.getSession().getAttribute(HttpSessionParams.LOGGED_USER);

		if(user!=null && user instanceof LoggedUser){
			LoggedUser loggedUser=(LoggedUser)user;
			isUserLogged=true;
			if(loggedUser.getHomepage()!=null && !loggedUser.getHomepage().equals(""))
				homepage=loggedUser.getHomepage();
			else logger.warn("L'utente non ha una homepage associata.");
		}
		else homepage=defaultHomePage_;

        UrlHelper urlH=new UrlHelper(HttpUtils.addContextPath(homepage,req));
        String url=attachParametersToUrl(urlH,req);

        // Redirect
        resp.sendRedirect(resp.encodeRedirectURL(url));
	}

    private String attachParametersToUrl(UrlHelper urlH, HttpServletRequest req) {
        if(paramsToForward_==null)
            return urlH.getUrl();
        Iterator i=paramsToForward_.iterator();

        while(i.hasNext()){
            String paramKey=(String)i.next();
            urlH.appendParam(paramKey,req.getParameter(paramKey));
        }
        return urlH.getUrl();
    }

    public void doPost(HttpServletRequest req,HttpServletResponse resp)throws IOException,ServletException{
		doGet(req, resp);
	}
}
