/*
 * Writes a help navigation tree as HTML list items, built from the regular files in the directory
 * named by the PathXML init parameter. Each file is parsed with XMLConfigurator; each element
 * returned for its root and nodes section becomes an item holding a hidden url field and a nested
 * list of its node elements. POST is handled the same as GET.
 */
package com.raltetix.xweb.servlets;

import com.raltetix.utils.XMLConfigurator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HelpLoader extends HttpServlet{
    private static final long serialVersionUID=6541218948046l;

    static Logger logger=Logger.getLogger(HelpLoader.class.getName());

    /**
     * Servlet di caricamento dell'albero dei nodi dell'help
     * @param req Http request
     * @param resp Http response
     * @exception IOException
     * @exception ServletException
     */

	public void doGet(HttpServletRequest req, HttpServletResponse resp)throws IOException, ServletException{
        // PathXML becomes a filesystem path inside the web application, while PathHTML becomes a
        // browser path under the context path with backslashes turned into slashes, so \help\pages
        // gives /ctx/help/pages.
        String pathXml=getServletContext().getRealPath(getInitParameter("PathXML"));
        String pathHtml=req.getContextPath()+getInitParameter("PathHTML").replace("\\","/");
        boolean isUserLogged=false;
        PrintWriter outStream = resp.getWriter();
        resp.setContentType("text/html");

        File dir=new File(pathXml);

        // If the path is not a directory nothing is written.
        if(dir.isDirectory()){
            FileFilter fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.isFile();
                }
            };

			// Only plain files are read, not subdirectories, in the order listFiles returns, which
			// the platform does not guarantee.
			for(File file:dir.listFiles(fileFilter)){
                XMLConfigurator config=null;
                FileInputStream in = new FileInputStream(file);
                try {
                    // A parse failure is printed and leaves config null, which skips the file
                    // below; the finally block closes the stream in every case.
                    config = new XMLConfigurator(in);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } finally {
                    in.close();
                }
                // file non leggibile
                if(config==null)
                    continue;
                NodeList root=config.getSubSection("root","nodes");
                for(int x=0;x<root.getLength();x++){
                    //nodo radice
                    Element node=(Element)root.item(x);
                    outStream.println("<li class=\""+XMLConfigurator.getAttribute(node,"name")+"\">"+
                            "<input type='hidden' name='url' value='"+pathHtml+"/'/>"+
                            "<ul>");
                    //nodi centrali
                    NodeList subNodes=node.getElementsByTagName("node");
                    // getElementsByTagName finds node elements at any depth under the root item,
                    // so nested nodes are flattened into this one inner list.
                    for(int y=0;y<subNodes.getLength();y++){
                        node=(Element)subNodes.item(y);
                        outStream.println("<li id=\""+XMLConfigurator.getAttribute(node,"id")+"\">");
                        //nodo foglia
                        outStream.println(XMLConfigurator.getParam(node,"text")+"</li>");
                    }
                    outStream.println("</ul></li>");
                }
            }
        }
	}
	public void doPost(HttpServletRequest req,HttpServletResponse resp)throws IOException,ServletException{
		doGet(req, resp);

	}
}
