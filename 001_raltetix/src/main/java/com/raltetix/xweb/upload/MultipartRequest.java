package com.raltetix.xweb.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Reads a multipart/form-data request and saves each uploaded file in the given folder under the
 * name the client gave it (without its path), replacing a file of the same name.
 */
public class MultipartRequest {

	private Map files_ = new HashMap();

	public MultipartRequest(HttpServletRequest request, String saveDirectory) throws IOException {
		File dir = new File(saveDirectory);
		try {
			Iterator items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).iterator();
			while (items.hasNext()) {
				FileItem item = (FileItem) items.next();
				String name = item.isFormField() ? null : FilenameUtils.getName(item.getName());
				if (name == null || name.length() == 0)
					continue;
				File file = new File(dir, name);
				item.write(file);
				files_.put(item.getFieldName(), file);
			}
		} catch (FileUploadException e) {
			throw new IOException("Unable to read the upload: " + e.getMessage(), e);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unable to save the upload: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the saved file of the named field, or null when no file was sent in it.
	 */
	public File getFile(String name) {
		return (File) files_.get(name);
	}
}
