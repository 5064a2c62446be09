/*
 * Serves named files held in memory, plus files read on demand from the web application. init
 * reads the XML mapping named by the ResurceFileMapping init parameter into config_, then
 * initResourceTable reads every listed file into a Resource and publishes the finished table in
 * resources_. doGet and doPost look the requested name up in that table and stream its bytes.
 * Unknown names fall back to a context file that passes isPublicResource, then to
 * DefaultImageFile, then to a 404. A reload action rebuilds the table from the same config_, so
 * init must have succeeded first.
 */
package com.raltetix.xweb.servlets;

import com.raltetix.utils.StringUtils;
import com.raltetix.utils.XMLConfigurator;
import com.raltetix.xweb.entities.Resource;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This servlet loads a resource file at startup and keep it in memory.
 * The document is streamed directly from memory. If the resource is under
 * development, it offers a 'reload' option to load a new resource into memory.
 */
public class ResourceServlet extends HttpServlet{

	private static final long serialVersionUID = 15632315168464512L;
	/**
	 * Standard log category
	 */
	private static final Logger logger_ = Logger.getLogger(ResourceServlet.class.getName());
	/**
	 * Parsed mapping, kept after init so that a reload can read the resource list again without
	 * reopening the file.
	 */
	private XMLConfigurator config_ = null;
	/**
	 * Volatile and replaced as a whole, so a request running during a reload sees either the old
	 * table or the new one, never a half-filled table.
	 */
	private volatile Hashtable resources_ = null;
	/**
	 * Context path of the fallback file, and the content type sent with every file that is not in
	 * the table; both come from init parameters and may be null.
	 */
	String defaultImageFile_ ="";
	String defaultMimeType_ = "";
	
	@Override
	public void init() throws ServletException {
		try{
			String configPath = this.getInitParameter("ResurceFileMapping");
			defaultImageFile_ = this.getInitParameter("DefaultImageFile");
			defaultMimeType_ = this.getInitParameter("DefaultMimeType");
			InputStream in  = null;
			
			if(configPath != null){
				try {
					// The copy under WEB-INF is tried first; if it cannot be opened, the same name
					// is looked up on the class path.
					String path = getServletContext().getRealPath("WEB-INF/" + configPath);
					in = new FileInputStream(path);
				}
				catch (FileNotFoundException exc) {
					in = getClass().getResourceAsStream(configPath);
				}

				config_ = new XMLConfigurator(in);
			}else{
				// config_ then stays null, so the table build below throws and init ends with a
				// ServletException.
				System.out.println("Parameter '" + "ResourceFileMapping" + "' not found in web.xml");
			}
			
			initResourceTable(config_.getSection("resources"));
			
		}catch(IOException ioe){
			throw new ServletException(ioe);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	/**
	 * This method loads the resource files into memory.
	 */
	private void initResourceTable(Element section)throws ServletException{
		Resource resource = null;
		Hashtable table = new Hashtable();
		Element subsection = null;
		NodeList nlResources = null;
		String errorMsg = "";
		int size = 0;
		// The section argument is not read; the count and node list come from config_ by section
		// and element name.
		int resCount = config_.getCountSubSection("resources", "resource");
		nlResources = config_.getSubSection("resources", "resource");
		
		try{
			for(int x=0; x<resCount; x++){
				subsection = (Element)nlResources.item(x);
				String name = config_.getParam(subsection, "name");
				// Each missing field adds to errorMsg; a non-empty message makes the whole entry
				// be logged and skipped rather than failing init.
				if(!StringUtils.isValid(name)){
					errorMsg += " - resource "+name+" is not valid !";
				}
				String filePath = config_.getParam(subsection, "file-path");
				if(!StringUtils.isValid(filePath)){
					errorMsg += " - resource "+name+" is not valid !";
				}
				String mimeType = config_.getParam(subsection, "mime-type");
				if(!StringUtils.isValid(mimeType)){
					errorMsg += " - resource "+name+" is not valid !";
				}
				
				if(errorMsg.equals("")){
					// The class path is tried first, then the web application, with the same path.
					InputStream ios = getClass().getResourceAsStream(filePath);
					
					if(ios == null){
						ios = getServletContext().getResourceAsStream(filePath);
					}
					
					if(ios != null){
						
						try{
							//Create the resource in memory
							size = ios.available();
							resource = new Resource(name, mimeType, size);
							
							int bytesRead=0;
							// offset counts the bytes already copied. For example, a 10000-byte
							// file read in full chunks gives a write of 8192 bytes at 0, then a
							// write of 1808 bytes at 8192.
							int offset=0;
							byte[] emptyBuffer = new byte[8192];
							while((bytesRead = ios.read(emptyBuffer)) != -1){
								resource.write(emptyBuffer, offset, bytesRead);
								offset+=bytesRead;
							}
							//Add the resource to the table
							table.put(resource.getResourceName(), resource);
						}finally{
							ios.close();
						}
					}else{
						logger_.fatal("Resource " + subsection +" cannot be found.");
					}
				}else{
					logger_.fatal("Resource configuration is incomplete: " + errorMsg);
					// Reset so the next entry's check starts from an empty message.
					errorMsg = "";
				}
			}
			// Published only after every entry has loaded; an exception leaves the previous table
			// in place.
			resources_ = table;
		}catch(NullPointerException ex){
			// Names the entry that was being processed when the null appeared.
			logger_.fatal(config_.getParam(subsection, "name")+" - resource unavailable",ex);
			throw new ServletException(ex);
		}catch(Exception ex){
			logger_.fatal("Error creating the Resource table", ex);
			throw new ServletException(ex);
		}
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		String resName = request.getParameter("resource");
		
		if(resName != null){
			
			//Check if some action is required
			if(request.getParameter("action")!= null){
				String actionName = request.getParameter("action");
				// Any "reload" value, in any letter case, rebuilds the table before the lookup
				// below, so this request already gets the new bytes; the lock keeps two reloads
				// from running at once.
				if(actionName.equalsIgnoreCase("reload")){
					synchronized (this) {
						initResourceTable(config_.getSection("resources"));
					}
				}
			}
			
			Resource resource = (Resource)resources_.get(resName);
			
			if(resource != null){
				response.setContentType(resource.getMimeType());
				ServletOutputStream outStream = response.getOutputStream();

				try{
					// The whole in-memory buffer is sent in one write; write errors are only
					// logged.
					outStream.write(resource.getBuffer());
					outStream.close();
				}catch(Exception e){
					logger_.error("Error writing resource",e);
				}
			}else{
				InputStream ios = null;
				
				// Only names that pass isPublicResource are looked up in the web application; all
				// others go straight to the default image.
				if(isPublicResource(resName)){
					ios = getServletContext().getResourceAsStream(resName);
				}
				
				if(ios==null){
					ios = getServletContext().getResourceAsStream(defaultImageFile_);
					logger_.debug("The param "+resName+" does not have resource associated. Using the default image");
				}
				
				if(ios==null){
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				
				// The default type is used both for a found context file and for the default
				// image.
				response.setContentType(defaultMimeType_);
				ServletOutputStream outStream = response.getOutputStream();
				int bytesRead = 0;
				byte[] emptyBuffer = new byte[8192];
				try{
					while((bytesRead = ios.read(emptyBuffer)) != -1){
						outStream.write(emptyBuffer, 0, bytesRead);
					}
				}catch(Exception e){
					logger_.error("Error writing resource",e);
				}finally{
					ios.close();
				}
			}
		}else{
			logger_.error("The resource param in ResourceServlet is not valid.");
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
		}
	}

	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
	
	/**
	 * Tells whether the path stays inside the web application and outside
	 * its WEB-INF and META-INF folders.
	 */
	private static boolean isPublicResource(String path) {
		LinkedList<String> parts = new LinkedList<String>();
		// Example: "/img/../WEB-INF/x" becomes [WEB-INF, x] after ".." removes "img", so the
		// result is false; "../x" returns false at once.
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() == 0 || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (parts.isEmpty()) {
					return false;
				}
				parts.removeLast();
				continue;
			}
			parts.add(part);
		}
		// A path such as "/" or "./" leaves no segments and counts as public.
		if (parts.isEmpty()) {
			return true;
		}
		// Spaces and trailing dots are dropped before comparing, so "web-inf." and " Meta-Inf "
		// both match.
		String first = parts.getFirst().trim().toUpperCase(Locale.ROOT);
		while (first.endsWith(".")) {
			first = first.substring(0, first.length() - 1).trim();
		}
		return !first.equals("WEB-INF") && !first.equals("META-INF");
	}
	
	public void destroy() {
		// Clears the shared table, so a request arriving afterwards finds no entries.
		resources_.clear();
		System.gc();
	}
	
}
