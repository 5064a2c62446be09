/*
 * Writes an XML list of a folder's entries into the JSP page. The list has a files root with one
 * dir or file element per entry, and each element carries the entry name and a URL built from the
 * context path and the folder.
 */
package com.raltetix.xweb.questionario.tags;

import com.raltetix.utils.XmlUtils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlFileListTag extends TagSupport
{
    private Logger logger_ = Logger.getLogger(XmlFileListTag.class);
    private String folder_;
    private String folderExpr_;

    public XmlFileListTag()
    {
        super();
    }

    public int doStartTag() throws javax.servlet.jsp.JspException
    {
        evaluateExpressions();

        try
        {
            HttpServletRequest request=(HttpServletRequest) pageContext.getRequest();
            // The folder is first taken as a filesystem path; if nothing exists there, it is
            // resolved inside the web application through getRealPath.
            File dir=new File(folder_);
            if (!dir.exists()) { // Controlla se si tratta di un percorso relativo
                dir=new File(request.getSession().getServletContext().getRealPath(folder_));
            }
            // listFiles returns null when the path is not a readable directory. The resulting
            // exception, like the one from a null folder, is only logged and nothing is written.
            File files[]=dir.listFiles();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder        builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            Element root=doc.createElement("files");
            doc.appendChild(root);
            // For context path "/app", folder "/docs" and entry "a.xml", the url attribute is
            // "/app/docs/a.xml".
            String baseUrl=request.getContextPath()+folder_+"/";
            // Entries appear in the order listFiles returns them, and the platform does not
            // guarantee that order.
            for(int i=0; i<files.length; i++) {
                Element element;
                if (files[i].isDirectory())
                    element=doc.createElement("dir");
                else
                    element=doc.createElement("file");
                element.setAttribute("name", files[i].getName());
                element.setAttribute("url", baseUrl+files[i].getName());
                root.appendChild(element);
            }
            pageContext.getOut().write(XmlUtils.Node2String(doc));

        }
        catch (Exception exc) {
            logger_.error(exc);
        }
        return EVAL_PAGE;
    }

    private void evaluateExpressions() throws JspException {

        if (folderExpr_ != null)
            folder_=(String) ExpressionEvaluatorManager.evaluate("folder", folderExpr_, String.class, this, pageContext);
        else
            folder_=null;
    }

    public void setFolder(String folder) {
        folderExpr_=folder;
    }
}
