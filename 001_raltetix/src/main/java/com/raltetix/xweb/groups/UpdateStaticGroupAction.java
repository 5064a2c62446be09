/*
 * Adds users to or removes them from an existing static group and updates its description. perform
 * takes user IDs from column COL of an uploaded CSV file and from a comma-separated USERS_LIST and
 * drops empty entries. In one Hibernate transaction it then adds or removes GROUP_ID on each known
 * user, depending on opType. IDs the user factory does not know are collected and reported
 * afterwards, while the changes for the other users stay committed. Every path ends in a redirect
 * carrying GROUP_ID.
 */
package com.raltetix.xweb.groups;

import com.raltetix.utils.CSV;
import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;
import com.raltetix.xweb.exceptions.NullParamException;
import com.raltetix.xweb.hibernateentities.groups.StaticGroup;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.users.AbstractUserFactory;
import com.raltetix.xweb.users.exceptions.UnknownUserException;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.w3c.dom.Element;

public class UpdateStaticGroupAction extends Action {

  
  private static final Logger logger_ = Logger.getLogger(UpdateStaticGroupAction.class.getName());
	static String[] paramNames={"GROUP_ID"};
	private static String USERS_FILE="USERS_FILE";
	private static String USERS_LIST="USERS_LIST";
	private static String COL_CSV="COL";
	/**
	 * opType_, col_ and groupId_ are instance fields set on each request, so concurrent requests
	 * to the same action instance share them.
	 */
	private String opType_="";
	private String col_="";
	private String groupId_="";
	private String redirectPage_="";
	private String errorPage_="";
	private String datasourceName_=null;
  private String hibernateDatasourceName_ = "hibernateXWeb";
  private String uploadDir_;
    
  /* (non-Javadoc)
   * @see com.raltetix.xweb.actions.Action#perform(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void perform(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
	  
    Connection conn=null;
    String errorMessage="";
    try {
      // A missing GROUP_ID skips all work and throws NullParamException, which the generic catch
      // turns into an error redirect.
      if(super.getParameter("GROUP_ID")!=null){    
        conn = getConnection(datasourceName_);
        
        groupId_=(String)super.getParameter("GROUP_ID");
        col_=(String)super.getParameter(COL_CSV);
        String[] opTypes=(String[]) super.getParameter("opType");
        // Only the first opType value counts: "insert" adds the group, any other value removes it.
        opType_=opTypes[0];

        Vector groupUsers = new Vector();
  
        File usersFile = (File) super.getParameter(USERS_FILE);
        if(usersFile!=null){
          FileReader fread = new FileReader(usersFile);
          try {
            CSV csvParser=new CSV();
            // A non-numeric COL throws NumberFormatException and reaches the generic catch; any
            // IndexOutOfBoundsException is reported by its own catch as a wrong column number.
            int CSVCol=Integer.parseInt(col_);
            ArrayList listUsers=csvParser.parseCol(fread,CSVCol);
            groupUsers.addAll(listUsers);
          } finally {
            fread.close();
          }
        }
        
        String usersList = (String) super.getParameter(USERS_LIST);
        
        if(usersList!=null){
          CSV csvListParser=new CSV(',');
          ArrayList listUsers=csvListParser.parse(usersList);
          groupUsers.addAll(listUsers);
        }
        
        // Rimuove elementi vuoti dalla lista
        ArrayList empty=new ArrayList();
        empty.add("");
        // For example ["a", "", "b", ""] becomes ["a", "b"], since removeAll drops every
        // occurrence.
        groupUsers.removeAll(empty);
        
        logger_.debug("groupUsers: "+groupUsers.toString());

        Session hibernateSession = DataSourcesManager.getInstance().getHibernateSession(hibernateDatasourceName_);
        Transaction trx = hibernateSession.beginTransaction();
 
        try
        {
          // get returns null for an unknown GROUP_ID, so the next line throws and the error
          // redirect shows that exception's message.
          StaticGroup group = (StaticGroup)hibernateSession.get(StaticGroup.class, groupId_);
          group.setDescription((String)super.getParameter("DESCRIPTION"));
  
            // gestione utenti inesistenti
            Vector usersNotPresent = new Vector();
            Vector usersJustIns = new Vector();
            
  		    for(Iterator iter= groupUsers.iterator();iter.hasNext();){
              String userId=(String)iter.next();
              try
  		      {
                // An ID the factory cannot find raises UnknownUserException; it is recorded and
                // the loop continues with the next ID.
                HibernateUser user=(HibernateUser) AbstractUserFactory.getInstance().getUser(userId, "xweb");
                if(opType_.equals("insert"))
                {				          
                  user.addGroup(groupId_);                    
                  usersJustIns.add(user.getId());
                }
                else
                {
                  user.removeGroup(groupId_);
                }
                hibernateSession.update(user);
              }
              catch(UnknownUserException exc)
  		      {
                usersNotPresent.add(userId);
  		      }
            }
            hibernateSession.update(group);
            // Committed before unknown users are reported, so the other users' changes persist
            // even though the request then ends on the error path.
            trx.commit();
            
            if(!usersNotPresent.isEmpty())
            {				        
              // Two unknown IDs a and b give "Gli utenti 'a','b' non esistono."; a single one
              // gives "L'utente 'a' non esiste."; a sentence saying the other users were inserted
              // or removed is then added.
              if(usersNotPresent.size()!=1){
                errorMessage="Gli utenti ";
                for(int x = 0; x < usersNotPresent.size()-1 ; x++)
                  errorMessage+="\'"+((String)usersNotPresent.elementAt(x))+"\'"+",";					       
                errorMessage+="\'"+((String)usersNotPresent.elementAt(usersNotPresent.size()-1))+"\'"+" non esistono.";
              }
              else{
                errorMessage="L\'utente "+"\'"+((String)usersNotPresent.elementAt(0))+"\'"+" non esiste.";				        
              }
              if(!groupUsers.isEmpty()){
                errorMessage=errorMessage+" Gli altri utenti sono stati ";
                if(opType_.equals("insert"))
                  errorMessage=errorMessage+"inseriti.";
                else
                  errorMessage=errorMessage+"rimossi.";
              }							
              // Overwrites the instance field so the error redirect goes to the normal page, and
              // it stays changed for later requests on this instance; the empty exception carries
              // errorMessage through the generic catch.
              errorPage_=redirectPage_;
              throw new Exception();
            }
            	
          }
          finally
  		  {
            // Rolls back only when commit was not reached, such as an unknown group or a failed
            // update; the session is closed on every path.
            if(trx != null && !trx.wasCommitted()) {
              trx.rollback();          
            }
            hibernateSession.close();
          }
          // The uploaded file is deleted only on success; the error paths leave it in place.
          if(usersFile!=null)
            usersFile.delete();
          UrlHelper urlhelper=new UrlHelper(redirectPage_);
          urlhelper.appendParam("GROUP_ID", groupId_);		      
          super.redirect(urlhelper.getUrl(), request, response);
      }
      else
      {
        throw new NullParamException("Parametro GROUP_ID mancante");
      }
    }catch(IndexOutOfBoundsException e){
      UrlHelper urlhelper=new UrlHelper(errorPage_);
      // errorMessage is still empty unless unknown users were reported, so this normally shows the
      // wrong-column message.
      if(errorMessage.equals(""))
      	errorMessage= "Numero colonna errato.";
      urlhelper.appendParam("errMsg", errorMessage);
      urlhelper.appendParam("GROUP_ID", groupId_);
      super.redirect(urlhelper.getUrl(), request, response);
    }catch(Exception e){
      logger_.error("Error updating static group", e);
      UrlHelper urlhelper=new UrlHelper(errorPage_);
      if(errorMessage.equals(""))
      	errorMessage= e.getMessage();
      urlhelper.appendParam("errMsg", errorMessage);
      urlhelper.appendParam("GROUP_ID", groupId_);
      super.redirect(urlhelper.getUrl(), request, response);
    }finally
    {
      // The connection is only opened and closed in this method; a close failure is printed and
      // does not change the redirect already sent.
      try {
        if(conn!=null)
        {
        	conn.close();
        }
      } catch (SQLException e1) {
        e1.printStackTrace();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.raltetix.xweb.actions.Action#init(org.w3c.dom.Element)
   */
  public void init(Element e)
  {
  	try
  	{
  		// Failures are only logged, so fields read after the failing one keep their defaults.
  		setActionName(XMLConfigurator.getParam(e, "name"));
  		redirectPage_ = XMLConfigurator.getParam(e, "page");
  		errorPage_ = XMLConfigurator.getParam(e, "errpage");
  		uploadDir_ = XMLConfigurator.getParam(e, "uploadPath", "/");
  	    datasourceName_ = XMLConfigurator.getParam(e, "datasource", null);
        hibernateDatasourceName_ = XMLConfigurator.getParam(e, "hibernateDatasource", "hibernateXWeb");
  		
  		//se la cartella specificata non esiste la si crea
  		File dirUpload=new File(super.getServletContext().getRealPath("/") + this.uploadDir_);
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
}
