/*
 * Accepts a file when its name fully matches the include pattern and does not match the exclude
 * pattern; a null or empty pattern skips that test.
 */
package com.raltetix.xweb.resourcesdeployer;

import java.io.File;
import java.io.FileFilter;

public class RegExpFileFilter implements FileFilter {

	String match, exclude;

	public RegExpFileFilter(String match, String exclude) {
		this.match = match;
		this.exclude = exclude;
	}

	public boolean accept(File file) {
		boolean accept = true;
		if (match != null && !match.equals("")) {
			// String.matches needs the whole name to match, so ".*\.xml" accepts "a.xml" but "xml"
			// alone matches no such name.
			accept = file.getName().matches(match);
		}
		if (exclude != null && !exclude.equals("")) {
			accept = accept && !file.getName().matches(exclude);
		}
		return accept;
	}

}
