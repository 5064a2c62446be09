/*
 * Deletes each group chosen in the groupscheck request values, after removing it from every user
 * whose static groups contain it; system groups are skipped without error. Any failure is logged,
 * reported through the error URL and rethrown.
 */
package com.raltetix.xweb.groups;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.groups.Group;
import com.raltetix.xweb.hibernateentities.groups.SystemGroup;
import com.raltetix.xweb.users.hibernateentities.HibernateUser;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.hibernate.Session;

public class DeleteGroupAction extends HibernateAction {
  public static String GROUPS_CHECKED="groupscheck";
  static String[] paramNames={GROUPS_CHECKED};

  public void perform(Session session) throws Exception {
    try{
      checkforNullParams(paramNames, getRequest());
      String[] checks = getRequest().getParameterValues(GROUPS_CHECKED);
    
      for (int i=0; i<checks.length; i++){
        StringTokenizer st=new StringTokenizer(checks[i], ",");
		    // Only the text before the first comma is the group ID, e.g. "G1,extra" gives "G1"; an
		    // empty value makes nextToken throw.
		    String groupId=st.nextToken();
			  Group g=(Group)session.load(Group.class, groupId);
			  if(!(g instanceof SystemGroup)) {
			    // The users are loaded in the same session that then deletes the group.
			    for (Iterator users = session.createQuery("from HibernateUser u where :groupId in elements(u.staticGroups)")
			        .setParameter("groupId", groupId).list().iterator(); users.hasNext();)
			      ((HibernateUser) users.next()).removeGroup(groupId);
			    session.delete(g);
			  }
      }
    }catch(Exception exc){
      logger_.error("error delete group", exc);
      super.appendParamToErrorUrl("errMsg", "Per un problema tecnico non è stato possibile effettuare la cancellazione del gruppo");
      throw exc;
    }
  }
}
