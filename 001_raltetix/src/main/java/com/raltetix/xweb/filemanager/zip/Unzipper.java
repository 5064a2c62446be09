/*
 * Reads entries in turn, resolving each name against the target folder. It refuses any entry whose
 * canonical path falls outside that folder, then makes the folders and copies the bytes. The given
 * stream is closed at the end, even on failure.
 */
package com.raltetix.xweb.filemanager.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Unpacks a zip stream into a folder, making the entries' folders and replacing existing files.
 */
public class Unzipper {

	public static void unzip(InputStream in, File dir) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				// A name like "../a.txt" throws here, leaving earlier entries already written.
				if (!target.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath())) {
					throw new IOException("Zip entry is outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					IOUtils.copy(zin, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
	}
}
