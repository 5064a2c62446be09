/*
 * Turns a document byte stream into a Reader of its text.
 */
package com.raltetix.xweb.search;

import java.io.InputStream;
import java.io.Reader;

public interface TextExtractor {
  public Reader extractText(InputStream in) throws Exception;
}
