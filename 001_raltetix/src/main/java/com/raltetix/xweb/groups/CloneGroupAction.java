/*
 * Copies an existing group under a new ID taken from the request. It loads the source group by
 * CLONED_GROUP_ID and clones it, then gives the copy GROUP_ID, the requested description and a set
 * of functions produced by the source. It saves the copy in the session passed in by the base
 * action. Any failure is logged, a generic error message is appended to the error URL and the
 * exception is rethrown.
 */
package com.raltetix.xweb.groups;

import com.raltetix.utils.StringUtils;
import com.raltetix.xweb.actions.HibernateAction;
import com.raltetix.xweb.hibernateentities.groups.Group;

import java.util.Set;

import org.hibernate.Session;

public class CloneGroupAction extends HibernateAction{

  /* (non-Javadoc)
   * @see com.raltetix.xweb.actions.HibernateAction#perform(org.hibernate.Session)
   */
  public void perform(Session session) throws Exception {
    String clonedGroupId = getRequest().getParameter("CLONED_GROUP_ID");
    logger_.debug("Getting GROUP_TYPE: "+getRequest().getParameter("GROUP_TYPE"));
    
    try {
      Group group = (Group) session.load(Group.class, clonedGroupId);
      
      String groupId = getRequest().getParameter("GROUP_ID");
      String invalidChars = StringUtils.checkValidString(groupId);
      // A null or empty result from checkValidString means GROUP_ID holds no invalid characters.
      if(invalidChars==null || invalidChars.equals("")){
          Group clonedGroup = (Group) group.clone();
          clonedGroup.setId(groupId);
          clonedGroup.setDescription(getRequest().getParameter("DESCRIPTION"));
          Set clonedFunction = group.cloneFunctions(session);
          clonedGroup.setFunctions(clonedFunction);
          session.save(clonedGroup);
      }else{
        super.appendParamToErrorUrl("errMsg", "Il parametro GROUP_ID è nullo o vuoto");
        throw new Exception("Il parametro GROUP_ID è nullo o vuoto");
      }
    } catch (Exception e) {
      logger_.error("error cloning group", e);
      super.appendParamToErrorUrl("errMsg", "Per un problema tecnico non è stato possibile effettuare la clonazione del gruppo");
      throw e;      
    }
  }

}
