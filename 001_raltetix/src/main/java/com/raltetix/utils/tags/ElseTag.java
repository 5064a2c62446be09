/*
 * Always true, so inside a choose it runs only if no sibling did.
 */
package com.raltetix.utils.tags;

public class ElseTag extends ConditionalTag {

  protected void evaluateExpressions() { }
  protected boolean evaluateCondition() { return true; }


}
