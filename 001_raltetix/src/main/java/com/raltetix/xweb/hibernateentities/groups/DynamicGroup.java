/*
 * Group whose membership is decided by a JEXL rule evaluated against a user, rather than by stored
 * associations. The rule text is the persisted state. The compiled expression is transient and is
 * rebuilt lazily when it is missing. evaluateExpression binds the user as the variable "user" and
 * treats every outcome other than a Boolean as non-membership.
 */
package com.raltetix.xweb.hibernateentities.groups;

import com.raltetix.xweb.modules.hibernateentities.Function;
import com.raltetix.xweb.users.User;

import java.util.Iterator;

import org.apache.commons.jexl.Expression;
import org.apache.commons.jexl.ExpressionFactory;
import org.apache.commons.jexl.JexlContext;
import org.apache.commons.jexl.JexlHelper;
import org.apache.log4j.Logger;

public class DynamicGroup extends Group {
   private static final long serialVersionUID = 3719432807858292455L;
	private final static Logger logger_ = Logger.getLogger(DynamicGroup.class);

	/**
	 * Transient, so it is not serialized; getRuleExpression recompiles it from rule_ when it is
	 * null.
	 */
	private transient Expression ruleExpr_;
	private String rule_;
	
	public Expression getRuleExpression() throws Exception 
	{
		if (ruleExpr_ == null) 
		{
			ruleExpr_ = ExpressionFactory.createExpression(rule_);
		}
		return ruleExpr_;
	}

	/**
	 * rule_ is assigned before compiling, so a rule that fails to compile still keeps its text
	 * while the exception propagates.
	 */
	public void setRule(String rule) throws Exception {
		rule_ = rule;
		ruleExpr_ = ExpressionFactory.createExpression(rule);
	}

	public String getRule() {
		return rule_;
	}
	
	/**
	 * Copies description, type, id and rule, and adds the same Function objects to the clone's own
	 * set; a compile error on the rule is ignored, leaving the rule text set.
	 */
	public Object clone()
    {
    	DynamicGroup clone = new DynamicGroup();
    	clone.setDescription(getDescription());
    	Function function;
    	// The update clause adds each function after the body has fetched it.
    	for(Iterator iterator = getFunctions().iterator(); iterator.hasNext(); clone.getFunctions().add(function))
        {
            function = (Function)iterator.next();
        }

    	clone.setType(getType());
    	clone.setId(getId());
    	try
    	{
    		clone.setRule(getRule());
    	}
    	catch(Exception exc)
    	{
    		
    	}
        return clone;
    }

	/**
	 * Valuta se l'<code>user</code> soddisfa la regola di appartenenza a questo gruppo. 
	 * L'<code>user</code> verra' registrato come variabile <code>user</code> nel contesto di valutazione. 
	 * @param user l'utente di cui verificare l'appartenenza al gruppo
	 * @return true se l'utente soddisfa la regola di appartenenza
	 */
	public boolean evaluateExpression(User user)
	{
    	JexlContext jc = JexlHelper.createContext();
		jc.getVars().put("user", user);
		try
		{
			Expression e = getRuleExpression();
			Object value = e.evaluate(jc);
			// A result that is not a Boolean is logged and yields false, and so does any exception
			// from compiling or evaluating, so a broken rule admits no user.
			if (value instanceof Boolean)
				return (Boolean) value;
			else
			{
				logger_.warn("La regola di appartenenza al gruppo " + getId() + " ha dato il risultato: " + value + ", atteso un valore booleano");
				return false;
			}
		}
		catch (Exception exc)
		{
			logger_.warn(exc);
			return false;
		}
	}
}
