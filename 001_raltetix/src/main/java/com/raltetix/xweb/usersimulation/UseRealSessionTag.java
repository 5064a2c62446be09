/*
 * Puts the real user's attributes back into the session while the tag body renders, and swaps the
 * simulated ones in again at the end tag. The switched_ flag makes the end tag swap back only when
 * the start tag swapped.
 */
package com.raltetix.xweb.usersimulation;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag is used in the page that should be rendered using the 
 * real user session.  
 */
public class UseRealSessionTag extends BodyTagSupport
{
    private static final long serialVersionUID = 4840415160L;

    private SimulatedSessionManager sessionManager_;
    
    private boolean switched_ = false;
    
    public int doStartTag()
    throws JspException
    {
        sessionManager_ = 
                        new SimulatedSessionManager(pageContext.getSession());

        if ( sessionManager_.isSimulationModeOn() )
        {
            sessionManager_.restoreRealSession();
            // Restoring leaves the simulated attributes in SIMULATED_SESSION, which the end tag's
            // switch needs.
            switched_ = true;
        }
        else
        {
            switched_ = false;
        }

        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag()
    throws JspException
    {
        if  ( switched_ )
        {
            sessionManager_.switchToSimulatedSession();
        }
            
        return EVAL_PAGE;
    }
}
