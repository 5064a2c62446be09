package com.raltetix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Parser of comma separated values: fields are split on the separator, a field in double quotes
 * may hold the separator ("" stands for one quote), unquoted fields are trimmed.
 */
public class CSV {

	public static final char DEFAULT_SEP = ',';

	private char sep_;

	public CSV() {
		this(DEFAULT_SEP);
	}

	public CSV(char sep) {
		sep_ = sep;
	}

	/**
	 * Returns the values of one column (0 is the first) of every line read; lines without that
	 * column are skipped.
	 */
	public ArrayList parseCol(Reader reader, int col) throws IOException {
		ArrayList result = new ArrayList();
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null) {
			ArrayList fields = parse(line);
			if (col < fields.size())
				result.add(fields.get(col));
		}
		return result;
	}

	/**
	 * Splits one line into its fields.
	 */
	public ArrayList parse(String line) {
		ArrayList fields = new ArrayList();
		int i = 0;
		int len = line.length();
		do {
			while (i < len && line.charAt(i) == ' ')
				i++;
			StringBuffer field = new StringBuffer();
			if (i < len && line.charAt(i) == '"') {
				for (i++; i < len; i++) {
					char c = line.charAt(i);
					if (c == '"') {
						if (i + 1 < len && line.charAt(i + 1) == '"')
							i++;
						else {
							i++;
							break;
						}
					}
					field.append(c);
				}
				while (i < len && line.charAt(i) != sep_)
					i++;
				fields.add(field.toString());
			} else {
				int end = line.indexOf(sep_, i);
				if (end == -1)
					end = len;
				fields.add(line.substring(i, end).trim());
				i = end;
			}
			i++;
		} while (i <= len);
		return fields;
	}
}
