/*
 * Defines an Action whose init ignores its configuration element and whose perform writes nothing
 * to the response and performs no redirect.
 */
package com.raltetix.documents.utils;

import com.raltetix.xweb.actions.Action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class DeleteAction extends Action {
    public DeleteAction() {
        super();
    }

    public void init(Element element) {
    }

    public void perform(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
    }
}
