package com.raltetix.xweb.filemanager;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * The folder the file manager works in (context param fileManagerRoot): a path of a request is
 * taken only when it lies inside it.
 */
public class FileManagerRoot {

	/** the file manager folder, canonical */
	public static File root(ServletContext context) throws IOException {
		return new File(context.getInitParameter("fileManagerRoot")).getCanonicalFile();
	}

	/** the file of the path, when its canonical form lies inside the file manager folder */
	public static File inside(ServletContext context, String path) throws IOException, FileManagerException {
		File file = new File(path);
		if (!file.getCanonicalFile().toPath().startsWith(root(context).toPath())) {
			throw new FileManagerException("Path outside the file manager folder: " + path);
		}
		return file;
	}
}
