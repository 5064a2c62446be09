/*
 * Updates an existing dynamic group's description and rule from the request, then flushes the
 * session; failures are logged, reported through the error URL and rethrown.
 */
package com.raltetix.xweb.groups;

import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.groups.DynamicGroup;

import org.hibernate.Session;

public class UpdateDynamicGroupAction extends HibernateAction {
  static String[] paramNames={"GROUP_ID"};
  
  public void perform(Session session) throws Exception {
    try{
      checkforNullParams(paramNames, getRequest());
      String groupId = getRequest().getParameter("GROUP_ID");
      // get returns null for an unknown ID, so the next line throws and the request ends with the
      // generic technical-error message.
      DynamicGroup gRes = (DynamicGroup) session.get(DynamicGroup.class, groupId);
    
      gRes.setDescription(getRequest().getParameter("DESCRIPTION"));
      gRes.setRule(getRequest().getParameter(CreateDynamicGroupAction.RULE));
    
      session.update(gRes);
      session.flush();
    }catch(Exception e){
      logger_.error("error to update group",e);
      super.appendParamToErrorUrl("errMsg", "Per un problema tecnico non è stato possibile aggiornare il gruppo");
      throw e;
    }
  }
}
