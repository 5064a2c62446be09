/*
 * Base for conditional tags that decide in doStartTag whether to include their body; within an
 * enclosing choose tag only the first true branch runs.
 */
package com.raltetix.utils.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class ConditionalTag extends TagSupport {

  public int doStartTag() throws JspException {

    // evaluated before evaluateCondition()
    evaluateExpressions();

    ChooseTag parent = getParentChooseTag();
    if (parent != null) {
      // Order matters: once a sibling has run, evaluateCondition is not called, and the first true
      // branch marks the parent so later ones skip.
      if (! parent.isBlockExecuted() && evaluateCondition()) {
         parent.setBlockExecuted();
         return EVAL_BODY_INCLUDE;
      }
      else {
         return SKIP_BODY;
      }
    }
    else {
      // Outside a choose tag each true condition includes its body on its own.
      if (evaluateCondition())
         return EVAL_BODY_INCLUDE;
      else
         return SKIP_BODY;
    }
  }

  private ChooseTag getParentChooseTag() {

    Tag parent = getParent();

    while (parent != null) {

      if (parent instanceof ChooseTag)
        return (ChooseTag) parent;

      if (parent instanceof ConditionalTag) {
        // nested inside another conditional tag: no enclosing choose applies
        return null;
      }

      parent = parent.getParent();

    }

    return null;
  }

  /**
   * @deprecated
   */
  @Deprecated
  protected void evaluateExpressions() throws JspException { }
  protected abstract boolean evaluateCondition() throws JspException;
}
