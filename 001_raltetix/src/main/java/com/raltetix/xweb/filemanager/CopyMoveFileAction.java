/*
 * Copies or moves the files named by the repeated index request parameters, then redirects the
 * browser. init reads the success and error page URLs from the page and errorPage child elements
 * of the configuration element. perform picks one destination string, resolves each source and
 * destination folder through FileManagerRoot.inside, builds the target file name, then copies or
 * renames. A failure on one file is recorded and the loop goes on, and the redirect carries the
 * folder parameter plus all collected messages joined with <br/>.
 */
package com.raltetix.xweb.filemanager;

import com.raltetix.utils.UrlHelper;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.actions.Action;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CopyMoveFileAction extends Action {
	
	private static final Logger logger_ = Logger.getLogger(CopyMoveFileAction.class);

	/**
	 * Both URLs are read once in init and chosen between on each perform call, so init must run
	 * first.
	 */
	private String redirectPage_;
	private String errorPage_;
	
	
	@Override
	public void init(Element element) {

		Element pageNode = XmlConfigurationHelper.getChildElementByTagName(element, "page");
		Element errorPageNode = XmlConfigurationHelper.getChildElementByTagName(element, "errorPage");
		
		redirectPage_ = XmlConfigurationHelper.getElementInnerText(pageNode);
		errorPage_ = XmlConfigurationHelper.getElementInnerText(errorPageNode);
		
		logger_.debug("Redirect page: " + redirectPage_);
		logger_.debug("Error page: " + errorPage_);

	}
	

	@Override
	public void perform(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		String[] selectedFiles = request.getParameterValues("index");
		String copyTo = request.getParameter("copyTo");
		String moveTo = request.getParameter("moveTo");
		String folder = request.getParameter("folder");
		String action = request.getParameter("action");
		String overwrite = request.getParameter("overwrite");
		
		logger_.debug("SelectedFiles: " + selectedFiles);
		
		if (selectedFiles != null) {
			
			boolean withErrors = false;
			String error = "";
			// copyTo wins over moveTo, and if both are empty the target is ".", the source's own
			// folder; copy versus move is decided by the action parameter, not by which field was
			// filled.
			String to = "";
			
			if (copyTo != null && !copyTo.equals("")) {
				to = copyTo;
			}
			else if (moveTo != null && !moveTo.equals("")) {
				to = moveTo;
			}
			else {
				to = ".";
			}
			
			for (int i=0; i<selectedFiles.length; i++) {
				
				String filePath = selectedFiles[i];
				logger_.debug("Copying file " + i + ": " + filePath);
				
				File src = new File(filePath);
				File dest = null;
				File destFolder = null;
				String destFoldName = "";
				String destFileName = "";
				
				try {

					src = FileManagerRoot.inside(getServletContext(), filePath);
					// check destination
					if (to.startsWith(".")) {
						// destination dir is in the same folder of the file source
						destFoldName = src.getParent() + "/" + to;
						destFolder = new File(destFoldName);
						logger_.debug("Destionation folder " + destFoldName);
					}
					else {

						// check if the path is absolute or relative
						if (to.matches("(\\w:)?[\\\\/].*")) {
							logger_.debug("Absolute path");
							destFoldName = to.trim();
						}
						else {
							logger_.debug("Relative path");
							destFoldName = src.getParent() + "/" + to;
						}
						destFolder = new File(destFoldName);
					}
					
					// Example: source /d/a.txt with to = backup/b.txt, not a directory, gives
					// folder /d/backup and file /d/backup/b.txt; if /d/backup/b.txt were a
					// directory, the file would be /d/backup/b.txt/a.txt.
					if (!destFolder.isDirectory()) {
						// not a local folder
						// so the copy has been renamed
						destFoldName = destFolder.getParent();
						destFileName = destFoldName + "/" + destFolder.getName();
						// destination folder to check for existent
						destFolder = new File(destFoldName);
					}
					else {
						destFoldName = destFolder.getAbsolutePath();
						// destination file name to create
						destFileName = destFoldName + "/" + src.getName();
					}
					destFolder = FileManagerRoot.inside(getServletContext(), destFoldName);
					
					logger_.debug("Destination folder name: " + destFoldName);
					logger_.debug("Destination file name: " + destFileName);
					
					// control if destination folder exists
					if (!destFolder.exists()) {
						throw new FileManagerException("Destination folder does not exists: " + destFolder.getAbsolutePath());
					}
					
					// Any action value other than copy, in any letter case, is handled as a move.
					if (action.equalsIgnoreCase("copy")) {
						// source and destination could be the same
						// check for file existence before copy
						dest = checkCopyDestFileName(destFileName);
					}
					else {
						dest = new File(destFileName);
					}
					
					// Trims spaces around the last name element only, e.g. " b.txt " becomes
					// "b.txt"; the parent path is kept as it is.
					dest = new File(dest.getParent() + "/" + dest.getName().trim());
					
					if (action.equalsIgnoreCase("copy")) {
						// copy file
						FileUtils.copyFile(src, dest, true);
					}
					else {
						
						// check for file existence
						if (!src.renameTo(dest)) {
							if (!"YES".equals(overwrite)) {
								throw new FileManagerException("File " + dest.getAbsolutePath() + " already exists: type YES to overwrite the file");
							}
							FileUtils.copyFile(src, dest, true);
							if (!src.delete()) {
								throw new IOException("Cannot delete source file " + src.getAbsolutePath());
							}
						}
						
					}
				}
				catch(IOException ioe) {
					// The user sees only a generic sentence for I/O failures; the exception detail
					// goes to the log.
					logger_.error("Cannot copy file " + filePath + " to " + to.trim(), ioe);
					if (withErrors) {
						error += "<br/>";
					}
					error += "Unable to copy file " + src.getName() + " to " + to.trim();
					withErrors = true;
				}
				catch(FileManagerException fme) {
					if (withErrors) {
						error += "<br/>";
					}
					error += fme.getMessage();
					withErrors = true;
				}
			}
			
			UrlHelper urlHelper;
			if (!withErrors) {
				urlHelper = new UrlHelper(redirectPage_);
			}
			else {
				urlHelper = new UrlHelper(errorPage_);
			}
			urlHelper.appendParam("folder", folder);
			urlHelper.appendParam("error", error);
			super.redirect(urlHelper.getUrl(), request, response);			
			
		}
		else {
			String error = "No file selected";
			UrlHelper urlHelper = new UrlHelper(errorPage_);
			urlHelper.appendParam("folder", folder);
			urlHelper.appendParam("error", error);
			super.redirect(urlHelper.getUrl(), request, response);	
		}

	}
	
	
	/**
	 * Returns the name unchanged when free; otherwise tries "Copy of " plus the name, then numbers
	 * it before the extension. Example with a.txt taken: Copy of a.txt, then Copy of a(1).txt,
	 * then Copy of a(2).txt; a name without a dot, such as readme, becomes Copy of readme(1).
	 */
	private File checkCopyDestFileName(String destFileName) {

		File dest = new File(destFileName);
		
		String fname = dest.getName();
		
		if (dest.exists()) {
			dest = new File(dest.getParent() + "/" + "Copy of " + fname);
		}
		
		int n = 1;
		while (dest.exists()) {
			
			fname = dest.getName().trim();
			
			if (fname.lastIndexOf(".") == -1) {
				
				if (fname.lastIndexOf("(") == -1) {
					destFileName = dest.getParent() + "/" + fname + "(" + n + ")";
				}
				else {
					// Rewrites the text between the last ( and the last ), e.g. Copy of x(1)
					// becomes Copy of x(2); text already in parentheses, as in x(old), is replaced
					// by n too.
					destFileName = dest.getParent() + "/" + fname.substring(0, fname.lastIndexOf("(")+1) + n + fname.substring(fname.lastIndexOf(")"));
				}

			}
			else {
				
				if (fname.lastIndexOf("(") == -1) {
					destFileName = dest.getParent() + "/" + fname.substring(0, fname.lastIndexOf(".")) + "(" + n + ")" + fname.substring(fname.lastIndexOf("."));
				}
				else {
					destFileName = dest.getParent() + "/" + fname.substring(0, fname.lastIndexOf("(")+1) + n + fname.substring(fname.lastIndexOf(")"));
				}
			}
			dest = new File(destFileName);
			n++;
		}
		
		return dest;
	}
	
	public static void main(String[] args) {
		
		String s = args[0];
		
		System.out.println("args[0]: " + s);
		
		System.out.println(s.matches("(\\w:)?[\\\\/].*"));
		
		File f = new File("c:/temp/qiowh.txt");
		System.out.println(f.renameTo(new File("c:/temp/wrapper.txt")));
	}

}
