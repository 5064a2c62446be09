/*
 * Action that invalidates the HTTP session whose id is given in the "sessionId" parameter, looking
 * the session up in TrackingInfoManager's session map, and then finishes with postback.
 */
package com.raltetix.xweb.tracking;

import com.raltetix.xweb.actions.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

public class KillSessionAction extends Action
{

  public void init(Element e) throws Exception
  {
  }

  public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    String sessionId = request.getParameter("sessionId");
    if(sessionId != null)
    {
    HttpSession session = TrackingInfoManager.getInstance().getSession(sessionId);
      // An id that the manager does not know is ignored.
      if(session != null) session.invalidate();
    }
    super.postback();
  }
  
}
