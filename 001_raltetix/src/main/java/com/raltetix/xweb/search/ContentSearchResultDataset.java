/*
 * A dataset bean that runs a Lucene query through SearchEngine and turns the hits into ResultItem
 * rows holding a score and a content id. The Hibernate session passed in as the connection is kept
 * by each row and is used only when getContent is called, which loads the WFContent entity by id.
 * executeQuery returns one page of rows together with the total hit count, while getIterator walks
 * every hit lazily. The query, user, query language, search fields and content-type filter are
 * read when either method runs.
 */
package com.raltetix.xweb.search;

import com.raltetix.webcomp.dataset.DataSetStateBean;
import com.raltetix.webcomp.dataset.QueryExecutionResult;
import com.raltetix.xweb.hibernateentities.messages.WFContent;
import com.raltetix.xweb.users.User;

import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hit;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.hibernate.Session;

public class ContentSearchResultDataset extends DataSetStateBean {

    private static final long serialVersionUID = -1758921700713601219L;
    
    /**
     * Wraps the Hits iterator so that each hit becomes a ResultItem only when next is called; a
     * hit whose id cannot be read or parsed yields null and a logged error instead of an
     * exception, so callers must allow null elements.
     */
    private static class HitsIterator implements Iterator<ContentSearchResultDataset.ResultItem> {
        
        private Iterator<Hit> hits_;
        private Session hibernateSession_;
        
        public HitsIterator(Hits hits, Session hibernateSession) {
            hits_ = hits.iterator();
            hibernateSession_ = hibernateSession; 
        }
        
        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            return hits_.hasNext();
        }

        /**
         * @see java.util.Iterator#next()
         */
        public ResultItem next() {
            Hit hit = hits_.next();
            try {
                return new ContentSearchResultDataset.ResultItem(hit.getScore(), Integer.parseInt(hit.getDocument().get("id")), hibernateSession_);
            }
            catch(Exception e) {
                logger_.error("Unable to retrieve search hit", e);
                return null;
            }
        }

        /**
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            hits_.remove();
        }
    }

    private static final Logger logger_ = Logger.getLogger(ContentSearchResultDataset.class);

    private User user_;
    private String queryLanguage_;
    private String[] searchFields_;
    private String[] contentType_;

    public ContentSearchResultDataset(String datasource) {
        super(datasource);
    }

    protected QueryExecutionResult executeQuery(int startRow, int results, Object connection) throws Exception {

        // The connection must be a Hibernate Session; anything else, including null, fails with a
        // NamingException.
        if (!(connection instanceof Session) ) {
            throw new NamingException("Connection is not a hibernate Session, " + connection);
        }
        
        Session session = (Session) connection;
        
        // A null or empty field list means the search runs over every field name that SearchEngine
        // reports as indexed; the analyzer is chosen by the query language.
        String[] fields = !ArrayUtils.isEmpty(searchFields_) ? searchFields_ : SearchEngine.getInstance().getAllIndexedFieldNames();
        
        MultiFieldQueryParser queryParser = new MultiFieldQueryParser(fields, SearchEngine.getInstance().getAnalyzerForLanguage(queryLanguage_));
        
        Query query = queryParser.parse(getQuery());
        
        // A content-type filter wraps the parsed query in a BooleanQuery in which both parts are
        // required. With several types, the type clauses are SHOULD inside their own BooleanQuery,
        // so a hit needs any one of them; a single type is added directly as a required term. For
        // example, types {news, doc} give +(query) +(contentType:news contentType:doc).
        if (!ArrayUtils.isEmpty(getContentType())) {

            BooleanQuery booleanQuery = new BooleanQuery();
            booleanQuery.add(query, BooleanClause.Occur.MUST);
            
            if (getContentType().length != 1) {
                BooleanQuery contentTypeFilterQuery = new BooleanQuery();
                for (int i = 0; i < getContentType().length; i++) {
                    contentTypeFilterQuery.add(new TermQuery(new Term("contentType", getContentType()[i])), BooleanClause.Occur.SHOULD);
                }
                booleanQuery.add(contentTypeFilterQuery, BooleanClause.Occur.MUST);
            }
            else {
                TermQuery contentTypeFilterQuery = new TermQuery(new Term("contentType", getContentType()[0]));
                booleanQuery.add(contentTypeFilterQuery, BooleanClause.Occur.MUST);
            }
            query = booleanQuery;
        }

        
        Hits hits = SearchEngine.getInstance().performQuery(query, getUser());

        // A positive page size is cut down to the hits left after startRow and never goes below
        // zero: with 25 hits, startRow 20 and 10 per page, 5 rows are built, and with startRow 30,
        // none. A page size of zero or less takes hits.length() rows.
        if (results > 0) {
            results = Math.max(0, Math.min(results, hits.length() - startRow));
        }
        else {
            results = hits.length();
        }

        Object[] array = new Object[results];
        for (int i = 0; i < array.length; i++) {
            float score = hits.score(startRow + i);
            int contentId = Integer.parseInt(hits.doc(startRow + i).get("id"));
            
            ResultItem item = new ResultItem(score, contentId, session);
            
            array[i] = item;
        }
        
        // The columns are named score and content, and the third argument is the total number of
        // hits, which is larger than the page when more pages exist.
        return new QueryExecutionResult(new String[] { "score", "content" }, array, hits.length());
    }
    
    /**
     * Parses the query the same way as executeQuery but adds no content-type clause and no paging.
     * Any failure while parsing or searching is logged and null is returned, so callers must
     * handle a null iterator.
     */
    public Iterator<ResultItem> getIterator(Object connection) throws NamingException {
        if (!(connection instanceof Session)) {
            throw new NamingException("Connection is not a hibernate Session, " + connection);   
        }
        Session session = (Session) connection;
        try {
            String[] fields = !ArrayUtils.isEmpty(searchFields_) ? searchFields_ : SearchEngine.getInstance().getAllIndexedFieldNames();
            MultiFieldQueryParser queryParser = new MultiFieldQueryParser(fields, SearchEngine.getInstance().getAnalyzerForLanguage(queryLanguage_));
            Query query = queryParser.parse(getQuery());
            Hits hits = SearchEngine.getInstance().performQuery(query, getUser());
            return new HitsIterator(hits, session);
        }
        catch(Exception e) {
            logger_.error("Cannot perform query", e);
            return null;
        }
    }

    /**
     * @return user_
     */
    public User getUser() {
        return user_;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        user_ = user;
    }
    
    public static class ResultItem {
        private float score_;
        private int contentId_;
        private Session hibernateSession_;
        public ResultItem(float score, int contentId, Session hibernateSession) {
            score_ = score;
            contentId_ = contentId;
            hibernateSession_ = hibernateSession;
        }
        
        public float getScore() {
            return score_;
        }
        
        /**
         * Loads the entity through the stored session on every call, so that session must still be
         * open; Session.get returns null when no row has this id.
         */
        public WFContent getContent() {
            return (WFContent) hibernateSession_.get(WFContent.class, contentId_);
        }
        
        public int getContentId() {
            return contentId_;
        }
    }

    public String getQueryLanguage() {
        return queryLanguage_;
    }

    public void setQueryLanguage(String queryLanguage) {
        queryLanguage_ = queryLanguage;
    }

    /**
     * @return the searchFields
     */
    public String[] getSearchFields() {
        return searchFields_;
    }

    /**
     * @param searchFields the searchFields to set
     */
    public void setSearchFields(String[] searchFields) {
        searchFields_ = searchFields;
    }

    public String[] getContentType() {
        return contentType_;
    }

    public void setContentType(String[] contentTypeFilter_) {
        this.contentType_ = contentTypeFilter_;
    }
    
}
