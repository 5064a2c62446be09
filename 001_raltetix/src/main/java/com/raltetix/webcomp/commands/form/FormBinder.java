/*
 * Runs before the action of a submitted form. It finds the form's state in the session by the id
 * carried in the query string and feeds the posted values to each input bean. It then returns the
 * request for the action, or redirects back to the rendering page when any value fails to convert.
 * Multipart posts are wrapped so their fields read as ordinary parameters and their files can be
 * saved. The form is marked as a postback so that its next render keeps the submitted texts and
 * errors.
 */
package com.raltetix.webcomp.commands.form;

import com.raltetix.webcomp.AbstractComponentStateBean;
import com.raltetix.webcomp.StateBeansManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Binds a submitted form tag to its FormStateBean, in request attribute "submittingComponent", before the action runs.
 */
public final class FormBinder {

	/** the request parameter (in the form's action url) naming the submitted form */
	public static final String FORM_PARAMETER = "submittingComponent";
	private static final Logger logger_ = Logger.getLogger(FormBinder.class);

	private FormBinder() {
	}

	/**
	 * Returns the request for the action (a multipart one wrapped), or null when bad values sent it back to the form page.
	 */
	public static HttpServletRequest bind(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// This is read before any multipart parsing, which works because FormTag puts the id in
		// the action url; without it, the request is not a form submission and passes through
		// unchanged.
		String formId = request.getParameter(FORM_PARAMETER);
		if (formId == null)
			return request;
		FormStateBean form = (FormStateBean) StateBeansManager.getInstance(request.getSession()).get(formId);
		if (form == null) {
			logger_.warn("Submitted form " + formId + " has no state in the session");
			return request;
		}
		MultipartRequest multipart = null;
		if (ServletFileUpload.isMultipartContent(request))
			request = multipart = new MultipartRequest(request);
		// Clearing first leaves only the errors of this submission.
		form.clearErrors();
		boolean valid = true;
		for (Iterator<AbstractComponentStateBean> i = form.getComponents().iterator(); i.hasNext();) {
			AbstractComponentStateBean component = i.next();
			if (component instanceof FileStateBean) {
				// Outside a multipart post, or when the field is absent, the file and its name are
				// both set to null.
				FileItem item = multipart == null ? null : multipart.files_.get(component.getId());
				((FileStateBean) component).setFile(item == null ? null : save(item, request), item == null ? null : item.getName());
			} else if (component instanceof AbstractInputStateBean) {
				// &= still calls submit on every input after one fails, so each input gets its own
				// texts and error.
				valid &= ((AbstractInputStateBean) component).submit(request.getParameterValues(component.getId()));
			}
		}
		form.setPostback(true);
		request.setAttribute("submittingComponent", form);
		if (!valid) {
			// Null tells the caller that the redirect was already sent and the action must not
			// run.
			response.sendRedirect(request.getContextPath() + form.getReferrer());
			return null;
		}
		return request;
	}

	/**
	 * Saves an upload in a new file of the context's temporary folder; an empty file name means none was sent.
	 */
	private static File save(FileItem item, HttpServletRequest request) throws ServletException {
		if (item.getName() == null || item.getName().length() == 0)
			return null;
		try {
			// Gives a unique name starting with "upload" and ending in ".tmp", since no suffix is
			// given, inside the container's temporary folder.
			File file = File.createTempFile("upload", null, (File) request.getServletContext().getAttribute("javax.servlet.context.tempdir"));
			item.write(file);
			return file;
		} catch (Exception e) {
			throw new ServletException("Unable to save the upload of " + item.getFieldName(), e);
		}
	}

	/**
	 * A multipart request whose fields are read as request parameters, besides those of the query string.
	 */
	private static class MultipartRequest extends HttpServletRequestWrapper {

		private Map<String, String[]> params_ = new HashMap<String, String[]>();
		private Map<String, FileItem> files_ = new HashMap<String, FileItem>();

		MultipartRequest(HttpServletRequest request) throws ServletException {
			super(request);
			params_.putAll(request.getParameterMap());
			String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
			try {
				for (Iterator i = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).iterator(); i.hasNext();) {
					FileItem item = (FileItem) i.next();
					// Repeated names accumulate, e.g. two checked boxes "c" with values a and b
					// give ["a", "b"]; ArrayUtils.add makes a one-element array for a new name.
					if (item.isFormField())
						params_.put(item.getFieldName(), (String[]) ArrayUtils.add(params_.get(item.getFieldName()), item.getString(charset)));
					else
						files_.put(item.getFieldName(), item);
				}
			} catch (Exception e) {
				throw new ServletException("Unable to read the multipart request", e);
			}
		}

		public String getParameter(String name) {
			String[] values = params_.get(name);
			// Only the first value is returned, as the servlet API specifies for getParameter.
			return values == null ? null : values[0];
		}

		public String[] getParameterValues(String name) {
			return params_.get(name);
		}

		public Map<String, String[]> getParameterMap() {
			return Collections.unmodifiableMap(params_);
		}

		public Enumeration<String> getParameterNames() {
			return Collections.enumeration(params_.keySet());
		}
	}
}
