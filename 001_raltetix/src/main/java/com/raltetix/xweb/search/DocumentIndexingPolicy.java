/*
 * Turns a Document entity into Lucene fields for the search index. apply adds each non-empty
 * metadata value as an indexed, unstored, tokenized field. When the document has a last version,
 * apply then reads that version's file from SearchEngine's documents directory and, if a
 * TextExtractor exists for its mime type, adds the extracted text as the body field.
 * getIndexedFieldNames reports the metadata field names, and isToBeIndexed accepts every Document.
 */
package com.raltetix.xweb.search;

import com.raltetix.documents.xweb.entities.Document;
import com.raltetix.documents.xweb.entities.DocumentVersion;
import com.raltetix.documents.xweb.entities.MimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Field;

/**
 * Indexing policy for Document objects. Besides the metadata fields, the
 * extracted body of the last DocumentVersion is indexed. For the body to be 
 * indexed a TextExtractor must be registered for the mime type
 * of the document.
 * 
 * The indexed fields are:
 *   - author
 *   - keywords
 *   - subject
 *   - description
 *   - body
 *   - filename
 *   
 *
 */
public class DocumentIndexingPolicy implements IndexingPolicy<Document> {

    private static final Logger logger_ = Logger.getLogger(DocumentIndexingPolicy.class);

    /**
     * The five metadata field names written by apply; the body field is not in this list.
     */
    private static final String[] INDEXED_FIELDS = new String[] {
        "author", "description", "filename", "keywords", "subject" 
    };
    
    /**
     * @see com.raltetix.xweb.search.IndexingPolicy#apply(java.lang.Object, org.apache.lucene.document.Document)
     */
    public void apply(Document content, org.apache.lucene.document.Document doc) {
        
        // Null and empty values are skipped, so no empty field is added; Store.NO means the value
        // can be searched but not read back from the index.
        if (!StringUtils.isEmpty(content.getAuthor())) {
            doc.add(new Field("author", content.getAuthor(), Field.Store.NO, Field.Index.TOKENIZED));
        }
        if (!StringUtils.isEmpty(content.getDescription())) {
            doc.add(new Field("description", content.getDescription(), Field.Store.NO, Field.Index.TOKENIZED));
        }
        if (!StringUtils.isEmpty(content.getFileName())) {
            doc.add(new Field("filename", content.getFileName(), Field.Store.NO, Field.Index.TOKENIZED));
        }
        if (!StringUtils.isEmpty(content.getKeywords())) {
            doc.add(new Field("keywords", content.getKeywords(), Field.Store.NO, Field.Index.TOKENIZED));
        }
        if (!StringUtils.isEmpty(content.getSubject())) {
            doc.add(new Field("subject", content.getSubject(), Field.Store.NO, Field.Index.TOKENIZED));
        }
        
        DocumentVersion lastVersion = content.getLastDocumentVersion();
        if ( lastVersion != null) {
            try {
                File file = new File(SearchEngine.getInstance().getDocumentsDir(), lastVersion.getSavedFileName());
                MimeType mimeType = lastVersion.getMimeType();
                String mimeTypeString = null;
                // With no stored mime type, MimetypesFileTypeMap guesses the type from the file
                // name; otherwise the stored type string is used.
                if (mimeType == null) {
                    mimeTypeString = new MimetypesFileTypeMap().getContentType(file);
                } else {
                    mimeTypeString = mimeType.getType();
                }
                TextExtractor textExtractor = SearchEngine.getInstance().getTextExtractor(mimeTypeString);
                // With no extractor for the type, the body is left out and only the metadata
                // fields remain.
                if (textExtractor != null) {
                    InputStream in = new FileInputStream(file);
                    try {
                      Reader reader = textExtractor.extractText(in);
                      if (reader != null) {
                          // A Reader-valued field is tokenized and not stored; a null reader from
                          // the extractor means no body field is added.
                          doc.add(new Field("body", reader));
                      }
                    } catch(Exception ex) {
                        // Extraction failures are logged with the document id, and the metadata
                        // fields added above stay on the Lucene document.
                        logger_.error("Unable to extract text from document with id " + content.getId(), ex);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
              
            } catch (FileNotFoundException e) {
                // Only opening the file can throw FileNotFoundException here; it is logged, and
                // the document is still indexed by its metadata.
                logger_.error("Unable to get file for document with id " + content.getId(), e);
            }
        }
    }

    /**
     * @see com.raltetix.xweb.search.IndexingPolicy#getContentType()
     */
    public Class<Document> getContentType() {
        return Document.class;
    }

    /**
     * @see com.raltetix.xweb.search.IndexingPolicy#getIndexedFieldNames()
     */
    public String[] getIndexedFieldNames() {
        return INDEXED_FIELDS;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isToBeIndexed(Document content) {
        return true;
    }

}
