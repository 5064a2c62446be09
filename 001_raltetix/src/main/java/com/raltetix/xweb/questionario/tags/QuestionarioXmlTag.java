/*
 * A JSP tag that writes a questionnaire as XML into the page, optionally transformed by an XSL
 * stylesheet. The attribute setters only store expressions. evaluateExpressions resolves them at
 * the start of each doStartTag and opens the stylesheet stream, which doStartTag closes in its
 * finally. With a user id the XML comes from a QuestionarioCompilato built for that user;
 * otherwise it comes from the questionnaire alone.
 */
package com.raltetix.xweb.questionario.tags;

import com.raltetix.utils.XmlUtils;
import com.raltetix.xweb.initialization.initializers.DataSourcesManager;
import com.raltetix.xweb.questionario.Questionario;
import com.raltetix.xweb.questionario.QuestionarioCompilato;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.w3c.dom.Document;

public class QuestionarioXmlTag extends TagSupport {

    static Logger logger_ = Logger.getLogger(QuestionarioXmlTag.class.getName());

    private int id_;
    private String encoding_ = "";
    private InputStream xslSource_;
    private String userId_;
    /**
     * Defaults to empty, so when no xslSource attribute is given evaluation yields no stylesheet
     * and raw XML is written.
     */
    private String idExpr_ = "";
    private String encodingExpr_;
    private String xslSourceExpr_ = "";
    private String userIdExpr_;

    public QuestionarioXmlTag() {
        super();
    }

    public int doStartTag() throws JspException {

        // Runs outside the try, so a non-numeric id or an evaluation error propagates as an
        // exception instead of being logged.
        evaluateExpressions();

        try {
            Connection conn = DataSourcesManager.getInstance().getConnection();

            try {
                Questionario questionario = new Questionario(id_);
                // Any failure from here on, including a missing questionnaire, is only logged, and
                // nothing is written to the page.
                if (!questionario.load(conn))
                    throw new Exception("Il questionario con id " + id_ + " non è stato trovato");

                Document doc;
                if (userId_ != null) {
                    QuestionarioCompilato questionarioCompilato = new QuestionarioCompilato(questionario, userId_);
                    questionarioCompilato.load(conn);
                    doc = questionarioCompilato.getXml();
                } else {
                    doc = questionario.getXml();
                }
                // The declared encoding is only a label in the prolog; the string itself is
                // written through the page's own writer.
                String xml = "<?xml version=\"1.0\" encoding=\"" + encoding_ + "\"?>\n" +
                        XmlUtils.Node2String(doc);
                String html;
                if (xslSource_ != null) {
                    Properties params = new Properties();
                    // The stylesheet receives the web application's context path as the parameter
                    // "context".
                    params.put("context", ((HttpServletRequest) pageContext.getRequest()).getContextPath());
                    html = XmlUtils.applyStyleSheet(xml, xslSource_, params);
                } else {
                    html = xml.toString();
                }
                pageContext.getOut().write(html);
            } finally {
                conn.close();
            }
        } catch (Exception ee) {
            logger_.fatal("", ee);
        } finally {
            // The stream is closed and cleared after each use, so a reused tag instance never
            // reads a stream that has already been consumed.
            if (xslSource_ != null) {
                try {
                    xslSource_.close();
                } catch (IOException e) {
                    logger_.error("", e);
                }
                xslSource_ = null;
            }
        }

        return SKIP_BODY;
    }

    public void setId(String newsid) {
        idExpr_ = newsid;
    }


    public void setEncoding(String val) {
        encodingExpr_ = val;
    }

    public void setXslSource(String val) {
        xslSourceExpr_ = val;
    }


    public void setUserId(String userId) {
        userIdExpr_ = userId;
    }

    /**
     * A value starting with "/" is looked up first on the classpath relative to this class and
     * then in the web application; anything else is opened as a URL. Returns null when nothing is
     * found or opening fails, which makes doStartTag write raw XML.
     */
    private InputStream getXslSourceInputStream(String val) {
        InputStream source = null;
        try {
            InputStream is = null;
            if (val.substring(0, 1).trim().equals("/")) {

                is = this.getClass().getResourceAsStream(val);
                if (is != null) {
                    source = is;
                } else {
                    is = pageContext.getServletContext().
                            getResourceAsStream(val);
                    if (is != null) {
                        source = is;
                    } else {
                        logger_.error(val + ": Invalid XSL resource URL");
                    }
                }
            } else {
                URL url = new URL(val);
                is = url.openStream();
                if (is != null) {
                    source = is;
                } else {
                    logger_.error(val + ": Invalid XSL resource URL");
                }
            }
        } catch (Exception e) {
            logger_.error(val + ": Invalid XSL resource URL", e);
        }
        return source;
    }

    private void evaluateExpressions() throws JspException {

        id_ = Integer.parseInt((String) ExpressionEvaluatorManager.evaluate("newsId", idExpr_, String.class, this,
                pageContext));
        // Without an encoding attribute the prolog declares ISO-8859-1.
        if (encodingExpr_ != null) {
            encoding_ = (String) ExpressionEvaluatorManager.evaluate("encoding", encodingExpr_, String.class, this, pageContext);
        } else {
            encoding_ = "ISO-8859-1";
        }

        String xslSource = (String) ExpressionEvaluatorManager.evaluate("xslSource", xslSourceExpr_, String.class, this, pageContext);
        if (!xslSource.equals("")) {
            xslSource_ = getXslSourceInputStream(xslSource);
        } else {
            xslSource_ = null;
        }

        // Reset on every evaluation, so a user id from an earlier evaluation is not carried over.
        if (userIdExpr_ != null) {
            userId_ = (String) ExpressionEvaluatorManager.evaluate("userId", userIdExpr_, String.class, this, pageContext);
        } else {
            userId_ = null;
        }

    }
}
