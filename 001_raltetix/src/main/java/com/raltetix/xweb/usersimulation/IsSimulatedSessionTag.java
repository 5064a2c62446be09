/*
 * Reports as its condition whether a simulation is switched in, meaning the session currently
 * holds the REAL_SESSION table; evaluateExpressions has nothing to evaluate.
 */
package com.raltetix.xweb.usersimulation;

import com.raltetix.utils.tags.ConditionalTag;

import javax.servlet.jsp.JspException;

public class IsSimulatedSessionTag extends ConditionalTag
{
    private static final long serialVersionUID = 45040531L;

    protected void evaluateExpressions() throws JspException
    {
    }

    protected boolean evaluateCondition()
    {
        SimulatedSessionManager sessionManager = new SimulatedSessionManager(pageContext.getSession());
        return sessionManager.isSimulationModeOn();
    }
}
