/*
 * Serves a formatting-objects document fetched from a URL of this site, either rendered to PDF
 * through Apache FOP or returned as text. service checks the foSource address and picks the output
 * by action; getFo downloads the document into a string, and transform runs it through an FOP
 * Driver using the parser from createParser, collecting the output in memory.
 */
package com.raltetix.xweb.servlets;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.fop.apps.Driver;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FopServlet extends HttpServlet{

  private static final Logger logger_=Logger.getLogger(FopServlet.class.getName());
  public static final String OUTPUT_PDF="pdf";
  public static final String OUTPUT_FO="fo";
  public static final String PARAM_SOURCE="foSource";
  public static final String PARAM_ACTION="action";

  /**
   * Servet for generate pdf file and to view xsl formatter
   * @param request
   * @param response
   * @throws ServletException
   */
  public void service(HttpServletRequest request,HttpServletResponse response) throws ServletException{
    InputStream fis=null;
    String foSource=request.getParameter(PARAM_SOURCE);
    String action=request.getParameter(PARAM_ACTION);
    try {
      URL url=new URL(foSource);
      // only a file or page of this site, at this server's own address
      URL site=new URL(request.getScheme(),request.getLocalAddr(),request.getLocalPort(),request.getContextPath()+"/");
      // The allowed prefix is scheme, local IP address, local port and context path plus a slash;
      // the check compares URL text, so a host written by name fails it.
      if(!url.toString().startsWith(site.toString())){
        throw new MalformedURLException(foSource+" is not an address of this site");
      }
      byte bytes[]=null;
      // Matched ignoring case; a missing or unknown action falls through to the red HTML message.
      if(action !=null && action.equalsIgnoreCase(OUTPUT_PDF)){
        // Se action vale pdf l'applicazione crea il file .pdf
        bytes=transform(getFo(url),Driver.RENDER_PDF);
        response.setContentType("application/pdf");
        response.setContentLength(bytes.length);
        response.getOutputStream().write(bytes);
        response.getOutputStream().flush();
        response.getOutputStream().close();

      }else if(action !=null && action.equalsIgnoreCase(OUTPUT_FO)){
        // Altrimenti l'applicazione visualizza il file formattato xsl
        PrintWriter out=response.getWriter();
        out.println(getFo(url));
        out.flush();
        out.close();

      }else{
        PrintWriter out=response.getWriter();
        out.println("<font color=red>param "+PARAM_ACTION+" not supported</font>");
        out.flush();
        out.close();
      }
    } catch (MalformedURLException mfue) {
      logger_.error("Error printing fop",mfue);
    } catch(Exception e){
      logger_.error("Error printing fop",e);
      throw new ServletException(e.getMessage());
    }

  }
  /**
   * Start transformation
   * @param fo xsl-fo document
   * @param renderType
   * @return bytes of document
   * @throws Exception
   */
  private byte[] transform(String fo, int renderType) throws Exception{
    // The text is handed over as characters, so any encoding named in its XML declaration is not
    // used for decoding.
    InputSource input= new InputSource(new CharArrayReader(fo.toCharArray()));
    Driver driver = null;
    ByteArrayOutputStream out= null;
    byte[] content=null;

    try{
      out=new ByteArrayOutputStream();
      driver = new Driver(input,out);
      driver.setXMLReader(createParser());
      driver.setRenderer(renderType);
      driver.run();

    } catch (Exception e){
      // Errors are printed and rethrown as a plain Exception carrying only the message.
      e.printStackTrace();
      throw new Exception(e.getMessage());
    }

    content=out.toByteArray();

    return content;
  }

  /**
   * Create Parser
   * @return xmlReader
   * @throws Exception
   */
  private XMLReader createParser() throws Exception{
    XMLReader xmlReader=null;
    String parserClassName=null;
    parserClassName= System.getProperty("org.xml.sax.parser");
    if(parserClassName == null){
      parserClassName="org.apache.xerces.parsers.SAXParser";
    }
    try{
      // The named class needs a public no-argument constructor and must implement XMLReader, or
      // creation fails with an Exception.
      xmlReader =(XMLReader) Class.forName(parserClassName).newInstance();
    } catch (Exception e){
      e.printStackTrace();
      throw new Exception(e.getMessage());
    }

    // disable external entities where the parser supports it
    try{
      // Stops the parser fetching external entities named in the document; a parser lacking either
      // feature throws a SAXException subtype, which is logged while parsing goes ahead.
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities",false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
    } catch (SAXException e){
      logger_.warn("Unable to disable external entities",e);
    }

    return xmlReader;
  }
  /**
   * Gets Fo
   * @param url
   * @return fo
   * @throws IOException
   */
  public synchronized String getFo(URL url) throws IOException{
    // Assumes the URL content is an InputStream; the body is copied in 8192-byte chunks.
    InputStream is=(InputStream)url.getContent();
    int bytesRead=0;
    int offset=0;

    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte [] tmpBuffer = new byte[8192];
    while((bytesRead = is.read(tmpBuffer)) != -1) {
      buffer.write(tmpBuffer,0,bytesRead);
      offset += bytesRead;
    }
    is.close();
    int index=0;

    //salto i caratteri che precedono il primo '<'
    String tmpFo=buffer.toString();

    // The bytes were decoded with the platform default charset; characters before the first '<'
    // are skipped, and with no '<' at all the index reaches the end and an empty string is
    // returned.
    while(index<tmpFo.length() && tmpFo.charAt(index)!='<'){
      index++;
    }

    tmpFo=tmpFo.substring(index,tmpFo.length());

    return tmpFo;
  }
}
