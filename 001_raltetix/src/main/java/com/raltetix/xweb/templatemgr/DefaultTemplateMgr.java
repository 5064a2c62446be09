/*
 * Chooses a template page for a request from an ordered list of rules read from "policy" elements.
 * Each rule holds a template page, an optional include regex taken from "match", and an optional
 * exclude regex that ORs together every "exclude" value. getTemplate tests the servlet path
 * against the rules in document order. It returns the page of the first rule whose include pattern
 * fully matches and whose exclude pattern does not, or null if no rule qualifies.
 */
package com.raltetix.xweb.templatemgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultTemplateMgr implements TemplateManager
{

  /**
   * Filled by init in the order the policies appear; getTemplate uses that order for precedence.
   */
  List<TemplateRule> rules_ = new ArrayList<TemplateRule>();

  public void init(Element element)
  {
    // getElementsByTagName searches all descendants, so nested policy elements are also read.
    NodeList policyList = element.getElementsByTagName("policy");
    for (int i = 0; i < policyList.getLength(); i++)
    {
      Node policy = policyList.item(i);
      NodeList params = policy.getChildNodes();
      String templatePage = null;
      String match = null;
      String exclude = null;
      for (int j = 0; j < params.getLength(); j++)
      {
        Node n = params.item(j);
        // Only element children are read; text and comment nodes between them are skipped.
        if (n.getNodeType() == Node.ELEMENT_NODE)
        {
          if ("templatePage".equalsIgnoreCase(n.getNodeName()))
          {
            templatePage = ((Element) n).getAttribute("value");
          }
          else if ("match".equalsIgnoreCase(n.getNodeName()))
          {
            // If a policy has several match elements, the last one wins.
            match = ((Element) n).getAttribute("value");
          }
          else if ("exclude".equalsIgnoreCase(n.getNodeName()))
          {
            // Excludes "/a.*" and "/b.*" become "(/a.*)|(/b.*)"; the parentheses keep each
            // alternative whole.
            if (exclude == null)
              exclude = "(" + ((Element) n).getAttribute("value") + ")";
            else
              exclude += "|(" + ((Element) n).getAttribute("value") + ")";
          }
        }
      }
      // Pattern.compile throws PatternSyntaxException on an invalid expression, which ends init at
      // that policy.
      Pattern includePattern = match == null ? null : Pattern.compile(match);
      Pattern excludePattern = exclude == null ? null : Pattern.compile(exclude);
      rules_.add(new TemplateRule(templatePage, includePattern, excludePattern));
    }
  }

  public String getTemplate(HttpServletRequest request)
  {
    String requestedUrl = request.getServletPath();
    boolean included = false;
    TemplateRule rule;
    for (Iterator iterator = rules_.iterator(); iterator.hasNext();)
    {
      rule = (TemplateRule) iterator.next();
      // matches() requires the whole servlet path to match, not just a part of it; a rule without
      // an include pattern is never selected.
      if (rule.getIncludePattern() != null && rule.getIncludePattern().matcher(requestedUrl).matches())
      {
        // if it has to be matched, check if it is
        // matched
        included = true;
      }
      // The exclude check runs after the include check, so an exclude match overrides an include
      // match on the same rule.
      if (rule.getExcludePattern() != null && rule.getExcludePattern().matcher(requestedUrl).matches())
      {
        // if it has an exclude pattern match and the
        // URL matches
        included = false;
      }
      // included is false at the start of every iteration, because any true value returns at once.
      if (included)
      {
        return rule.getTemplateUrl();
      }
    }
    return null;
  }

  /**
   * Holds one policy: the template page and its include and exclude patterns, any of which may be
   * null.
   */
  private class TemplateRule
  {

    public TemplateRule(String templateUrl, Pattern includePattern, Pattern excludePattern)
    {
      setTemplateUrl(templateUrl);
      setIncludePattern(includePattern);
      setExcludePattern(excludePattern);
    }

    /**
     * @return the excludePattern
     */
    public Pattern getExcludePattern()
    {
      return excludePattern_;
    }

    /**
     * @param excludePattern the excludePattern to set
     */
    public void setExcludePattern(Pattern excludePattern)
    {
      excludePattern_ = excludePattern;
    }

    /**
     * @return the includePattern
     */
    public Pattern getIncludePattern()
    {
      return includePattern_;
    }

    /**
     * @param includePattern the includePattern to set
     */
    public void setIncludePattern(Pattern includePattern)
    {
      includePattern_ = includePattern;
    }

    /**
     * @return the templateUrl
     */
    public String getTemplateUrl()
    {
      return templateUrl_;
    }

    /**
     * @param templateUrl the templateUrl to set
     */
    public void setTemplateUrl(String templateUrl)
    {
      templateUrl_ = templateUrl;
    }

    private String templateUrl_;
    private Pattern includePattern_;
    private Pattern excludePattern_;
  }
}
