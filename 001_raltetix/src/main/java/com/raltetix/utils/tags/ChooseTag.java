/*
 * Tracks whether a nested conditional branch has run; doStartTag clears the flag and includes the
 * body so children can claim it.
 */
package com.raltetix.utils.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class  ChooseTag extends TagSupport {

  private boolean done_ = false;

  public int doStartTag() throws JspException {
    done_ = false;
    return EVAL_BODY_INCLUDE;
  }

  public void setBlockExecuted() {
    done_ = true;
  }

  public boolean isBlockExecuted() {
    return done_;
  }
}
