package com.raltetix.xweb.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet che rifiuta le richieste a j_security_check.
 */
public class JSecurityCheck extends HttpServlet {

    /**
     * Ritorna sempre un errore.
     * @param req Http request
     * @param resp Http response
     * @exception IOException
     * @exception ServletException
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)throws IOException, ServletException{
        throw new ServletException("Unable to load j_security_check");
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp)throws IOException,ServletException{
        doGet(req,resp);
    }
}
