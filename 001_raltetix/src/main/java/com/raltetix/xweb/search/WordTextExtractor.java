/*
 * Implements TextExtractor for Word documents: Apache POI opens the stream as a POIFS file system,
 * and the extracted text comes back whole through a StringReader.
 */
package com.raltetix.xweb.search;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class WordTextExtractor implements TextExtractor {

  public Reader extractText(InputStream in) throws Exception {
    WordExtractor wordExtractor = new WordExtractor(new POIFSFileSystem(in));
    String text = wordExtractor.getText();
    return new StringReader(text);
  }

}
