/*
 * Names entries relative to base with '/' separators, falling back to the bare file name; the
 * caller owns the stream and must finish it.
 */
package com.raltetix.xweb.filemanager.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes files into a zip stream, each entry named by its path relative to a base folder.
 */
public class Zipper {

	public void zip(ZipOutputStream out, List files, File base) throws IOException {
		for (Iterator i = files.iterator(); i.hasNext();) {
			zip(out, (File) i.next(), base);
		}
	}

	public void zip(ZipOutputStream out, File file, File base) throws IOException {
		String name = file.getAbsolutePath();
		String basePath = base.getAbsolutePath() + File.separator;
		// Base /data and file /data/a/b.txt give "a/b.txt"; /tmp/c.txt gives "c.txt".
		if (name.startsWith(basePath))
			name = name.substring(basePath.length());
		else
			name = file.getName();
		name = name.replace(File.separatorChar, '/');
		if (file.isDirectory()) {
			// A folder gets only an empty entry; its contents are not added.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			IOUtils.copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}
}
