/*
 * Creates a static group and assigns users to it from an uploaded CSV file and a comma-separated
 * list. init reads the group class, pages, upload folder and data source names from the XML action
 * element and creates the upload folder. perform validates GROUP_ID, gathers user IDs, saves a new
 * instance of the configured class through a named Hibernate session, then adds the group to each
 * user in a second session via addUsersToGroup. Success redirects to the configured page with
 * GROUP_ID; failures redirect to the error page with errMsg.
 */
package com.raltetix.xweb.groups;

import com.raltetix.utils.CSV;
import com.raltetix.utils.StringUtils;
import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.hibernateentities.groups.StaticGroup;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;

public class CreateStaticGroupAction extends Action {

  private static final Logger logger_ = Logger.getLogger(CreateStaticGroupAction.class.getName());
	static String[] paramNames={"GROUP_ID"};
	private static String  USERS_FILE="USERS_FILE";
	private static String  USERS_LIST="USERS_LIST";
	private String redirectPage_="";
	private String errorPage_="";
	private String datasourceName_=null;
  private String hibernateDatasourceName_;
	private String uploadDir_;	
	/**
	 * Configured group class; init rejects any class that is not StaticGroup or a subclass.
	 */
	private Class groupClass_;

  /* (non-Javadoc)
   * @see com.raltetix.xweb.actions.Action#perform(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    String groupId="";
    String description = "";
    String errorMessage="";
    String uploadDir = request.getSession().getServletContext().getRealPath(uploadDir_);
    try {
		  Connection conn = getConnection(datasourceName_);
	    // With auto-commit off, the finally below rolls back and closes the connection on every
	    // path; after the commit on success the rollback has nothing left to undo.
	    conn.setAutoCommit(false);    
	    try{
		    try{
				groupId=(String)super.getParameter("GROUP_ID");
				  String invalidChars = StringUtils.checkValidString(groupId);
				  // Only an empty string counts as valid here; a null result from checkValidString
				  // takes the error branch.
				  if("".equals(invalidChars))
				  {
				      description=(String)super.getParameter("DESCRIPTION");
				      Vector groupUsers = new Vector();
				      
				      File usersFile = (File) super.getParameter(USERS_FILE);
				      if(usersFile!=null){
	              
	              LoggedUser loggedUser=(LoggedUser) request.getSession().getAttribute("LOGGED_USER");
	              String loggedUserName = loggedUser.getId();
	                              
	              // The upload is moved into the upload folder under a name built from the
	              // logged-in user and the group; if the rename fails, the file is read where it
	              // was uploaded.
	              String fileNewName = createFileNewName(loggedUserName, groupId);
	              File newUsersFile = new File(uploadDir, fileNewName);      
	              if(usersFile.renameTo(newUsersFile))
	              {
	                usersFile=newUsersFile;
	              }

					      logger_.debug("Analyzing uploaded file...");
					      FileReader fread = new FileReader(usersFile);
					      try{
					      // Only column 0 is read, and empty cells are skipped.
					      for (Iterator iter = new CSV().parseCol(fread, 0).iterator(); iter.hasNext();){
					        String userId=(String)iter.next();
					        if(userId.length() > 0){
					          logger_.debug("User found: "+userId);
					          // Until the reset below, errorMessage names the last ID read, so an
					          // exception in this stage is reported with that ID rather than the
					          // exception text.
					          errorMessage="L\'utente "+userId+" non esiste";
					          groupUsers.add(userId);
					        }
					      }
					      }finally{
					        fread.close();
					      }
				      }
				      
				      String usersList = (String) super.getParameter(USERS_LIST);

				      if(usersList!=null){
				        StringTokenizer strTok=new StringTokenizer(usersList, ",");
			          while(strTok.hasMoreTokens()){
			            String userId=strTok.nextToken().trim();
			            logger_.debug("User found: "+userId);
			            errorMessage="L\'utente "+userId+" non esiste";
			            groupUsers.add(userId);
			          }
				      }

              // From here on, failures report the exception's own message.
              errorMessage="";
              StaticGroup newG=(StaticGroup)groupClass_.newInstance();
				      newG.setDescription(description);
				      newG.setId(groupId);
              
				      // The group is saved and flushed in its own named Hibernate session, closed
				      // at once, before the users are updated in a separate session.
				      Session hibernateSession = DataSourcesManager.getInstance().getHibernateSession(hibernateDatasourceName_);
              try
              {
                hibernateSession.save(newG);
						    hibernateSession.flush();
              }
              finally
              {
                hibernateSession.close(); 
              }
              
              addUsersToGroup(groupUsers, newG.getId());
              
				      conn.commit();
				      
				      UrlHelper urlhelper=new UrlHelper(redirectPage_);
				      urlhelper.appendParam("GROUP_ID", groupId);
				      super.redirect(urlhelper.getUrl(), request, response);
				  }else{
			      UrlHelper urlhelper=new UrlHelper(errorPage_);
			      urlhelper.appendParam("errMsg", "Carattere non valido ("+invalidChars+") in GROUP ID");
			      super.redirect(urlhelper.getUrl(), request, response);
				  }
        }finally{
          conn.rollback();
          conn.close();
        }
	    }catch(Exception e){
	      // Reached after the finally has rolled back and closed the connection; the exception
	      // message is used only when no user-related message was set.
	      logger_.error("", e);
		    UrlHelper urlhelper=new UrlHelper(errorPage_);
		    if(errorMessage.equals(""))
		    	errorMessage=e.getMessage();
		    urlhelper.appendParam("errMsg", errorMessage);
			    super.redirect(urlhelper.getUrl(), request, response );
	    }    
    }catch(Exception e){
      logger_.error("", e);
      UrlHelper urlhelper=new UrlHelper(errorPage_);
      if(errorMessage.equals(""))
      	errorMessage=e.getMessage();
      urlhelper.appendParam("errMsg", errorMessage);
      super.redirect(urlhelper.getUrl(), request, response );        
    }
  }

  /* (non-Javadoc)
   * @see com.raltetix.xweb.actions.Action#init(org.w3c.dom.Element)
   */
  public void init(Element e)
  {
  	try
  	{
  		// All parameters are read inside one try, so if the group class cannot be loaded or fails
  		// the StaticGroup check, the pages and data source names read after it keep their field
  		// defaults and the error is only logged.
  		setActionName(XMLConfigurator.getParam(e, "name"));
        String className = XMLConfigurator.getParam(e, "groupClassName");
        groupClass_ = Class.forName(className);
        if(!StaticGroup.class.isAssignableFrom(groupClass_))
  		    throw new Exception("Class "+className+" must be a subclass of "+StaticGroup.class.getName());
  		redirectPage_ = XMLConfigurator.getParam(e, "page");
  		errorPage_ = XMLConfigurator.getParam(e, "errpage");
  		uploadDir_ = XMLConfigurator.getParam(e, "uploadPath", "/");
  	    datasourceName_ = XMLConfigurator.getParam(e, "datasource", null);
        hibernateDatasourceName_ = XMLConfigurator.getParam(e, "hibernateDatasource", "hibernateXWeb");
  		
  		//se la cartella specificata non esiste la si crea
  		File dirUpload=new File(super.getServletContext().getRealPath("/")+ this.uploadDir_);
  		// The folder is resolved against the web application's root; mkdirs also creates missing
  		// parents, and a failure is only logged.
  		if(!dirUpload.exists())
  		{
		  	try
		  	{
				dirUpload.mkdirs();
		  	}
		  	catch(Exception exc)
		  	{
		  		logger_.fatal("unable to create directory");
		  	}
  		}
  	}
  	catch(Exception ex)
  	{
      logger_.fatal("Error creating the action table.", ex);
  	}
  }
  
  /**
   * Adds groupId to each listed user, loaded through the user factory, and updates them all in one
   * transaction on the default Hibernate session.
   */
  private void addUsersToGroup(Vector groupUsers, String groupId) throws Exception
  {
    Session session = null;
    Transaction trx = null;
    try
    {
      session = DataSourcesManager.getInstance().getHibernateSession();
      trx = session.beginTransaction();
      
      for(Iterator iter= groupUsers.iterator(); iter.hasNext();)
      {
        String userId=(String)iter.next();
        HibernateUser user = (HibernateUser)AbstractUserFactory.getInstance().getUser(userId, null);
        user.addGroup(groupId);
        session.update(user);
      }
      
      trx.commit();
    }
    catch(HibernateException he)
    {
      if (trx != null && !trx.wasCommitted()) {
        trx.rollback();
      }
      logger_.error("Error creating static group", he);
      throw he;
    }
    finally
    {
      session.close();
    }
    

  }

  /**
   * For user "u1" and group "G1" this gives "u1_" plus a 14-digit yyyyMMddHHmmss timestamp plus
   * "_group_G1.csv"; two uploads by the same user for the same group within one second get the
   * same name.
   */
  private String createFileNewName(String userName, String groupName){
    Date now = new Date(System.currentTimeMillis()); 
    SimpleDateFormat sdf=new SimpleDateFormat ("yyyyMMddHHmmss");
    return userName + "_" + sdf.format(now) + "_group_" + groupName + ".csv";
  }  
}
