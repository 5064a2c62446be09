/*
 * Configurable Action that copies a fixed list of request parameters into the HTTP session and
 * then redirects to a page named by a request parameter. When that parameter is absent or empty,
 * it falls back to a configured error page.
 */
package com.raltetix.documents.utils;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * <pre>
 * &lt;action class=&quot;com.raltetix.documents.utils.SetSessionParamsAction&quot;&gt;
 *              &lt;param name=&quot;errorPage&quot;&gt;/page X&lt;/param&gt;
 *              &lt;param name=&quot;redirectPageParam&quot;&gt;paramName&lt;/param&gt;
 *              &lt;param name=&quot;sessionParams&quot;&gt;p1,p2,p3&lt;/param&gt;
 *          &lt;/action&gt;
 * </pre>
 */
public class SetSessionParamsAction extends Action {

    private Logger logger_ = Logger.getLogger(SetSessionParamsAction.class);

    private String redirectPageParam_;
    /**
     * Split on commas without trimming, so "p1, p2" gives a second name " p2" with a leading
     * space.
     */
    private String[] sessionParams_;
    private String errPage_;

    public void init(Element element) {
        redirectPageParam_ = XMLConfigurator.getParam(element, "redirectPageParam");
        sessionParams_ = XMLConfigurator.getParam(element, "sessionParams").split(",");
        errPage_ = XMLConfigurator.getParam(element, "errorPage");
    }

    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Redirect the client to the page specified in the input parameter "redirectPageParam"
        String redirectPage = request.getParameter(redirectPageParam_);
        if (redirectPage == null || redirectPage.equals("")) {
            redirectPage = errPage_;   // If not specified redirect to error page
        }
        // Runs before the redirect so the target page sees the new values. A parameter absent from
        // the request stores null, which the Servlet API treats as removing the attribute.
        for (int i = 0; i < sessionParams_.length; i++) {
            String param = request.getParameter(sessionParams_[i]);
            request.getSession().setAttribute(sessionParams_[i], param);
            logger_.debug("Setting session parameter: " + sessionParams_[i] + "=" + param);
        }
        super.redirect(redirectPage, request, response);
    }

}
