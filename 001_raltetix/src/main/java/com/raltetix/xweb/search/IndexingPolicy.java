package com.raltetix.xweb.search;

/**
 * Tells the SearchEngine how contents of one class are indexed. Contents of a class with no
 * policy registered are not indexed.
 */
public interface IndexingPolicy<T> {

    /**
     * Adds the fields of content to the Lucene document.
     */
    public void apply(T content, org.apache.lucene.document.Document doc);

    public Class<T> getContentType();

    /**
     * The names of the fields offered for searching.
     */
    public String[] getIndexedFieldNames();

    public boolean isToBeIndexed(T content);
}
