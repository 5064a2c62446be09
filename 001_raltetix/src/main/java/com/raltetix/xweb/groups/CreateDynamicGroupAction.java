/*
 * Creates a dynamic group from the request's GROUP_ID, DESCRIPTION and RULE values and saves it in
 * the session supplied by the base action; any failure is logged, reported through the error URL
 * and rethrown.
 */
package com.raltetix.xweb.groups;

import com.raltetix.utils.StringUtils;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.groups.DynamicGroup;

import org.hibernate.Session;

public class CreateDynamicGroupAction extends HibernateAction {
  /**
   * Request parameter name for the group rule, also read by UpdateDynamicGroupAction.
   */
  final static String RULE="RULE";
  static String[] paramNames={"GROUP_ID"};
  
  public void perform(Session session) throws Exception {
    try{
      // Rejects a missing GROUP_ID before its characters are validated below.
      checkforNullParams(paramNames, getRequest());
      String groupId = getRequest().getParameter("GROUP_ID");
      String invalidChars = StringUtils.checkValidString(groupId);
      if(invalidChars==null || invalidChars.equals("")){
          String description=getRequest().getParameter("DESCRIPTION");
          String rule = getRequest().getParameter(RULE);
          DynamicGroup newG= new DynamicGroup();
          newG.setId(groupId);
          newG.setDescription(description);
          newG.setRule(rule);
          session.save(newG);       
      }else{
        // The catch below also appends its generic message, so this one is followed by the
        // technical-error text.
        super.appendParamToErrorUrl("errMsg", "Il parametro GROUP_ID è nullo o vuoto");
        throw new Exception("Il parametro GROUP_ID è nullo o vuoto");
      }
    } catch(Exception e){
      logger_.error("error create dynamic group", e);
      super.appendParamToErrorUrl("errMsg", "Per un problema tecnico non è stato possibile creare il gruppo");
      throw e;      
    }
  }
}
