/*
 * Action that redirects to a fixed configured page, appending request parameters renamed by the
 * param elements in its configuration.
 */
package com.raltetix.documents.utils;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.actions.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Redirects to the configured page, passing request parameters on under the configured output names.
 */
public class SwitchParamAction extends Action {

    private Logger logger_ = Logger.getLogger(SwitchParamAction.class);

    /**
     * Holds the target page itself, read from the "page" parameter, not the name of a request
     * parameter.
     */
    String redirectPageParam_;
    String errPage_;
    NodeList params_;

    public void init(Element element) {
        redirectPageParam_ = XMLConfigurator.getParam(element, "page");
        errPage_ = XMLConfigurator.getParam(element, "errpage");
        Element switchNode = (Element) element.getElementsByTagName("switchParams").item(0);
        // Only the first switchParams element is read; each of its param children supplies
        // inputName and outputName attributes.
        params_ = switchNode.getElementsByTagName("param");
    }

    public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        UrlHelper urlhelper = new UrlHelper(redirectPageParam_);
        Element node;
        for (int i = 0; i < params_.getLength(); i++) {
            node = (Element) params_.item(i);
            String inputParam = node.getAttribute("inputName");
            String outputParam = node.getAttribute("outputName");
            // Example: inputName "id", outputName "categoryId" and the request value id=5 append
            // categoryId=5. A missing attribute reads as an empty string under DOM rules.
            urlhelper.appendParam(outputParam, request.getParameter(inputParam));
            
        }
        logger_.info(urlhelper.getUrl());
        redirect(urlhelper.getUrl(), request, response);
    }

}
