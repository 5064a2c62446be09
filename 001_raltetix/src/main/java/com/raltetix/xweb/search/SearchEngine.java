package com.raltetix.xweb.search;

import com.raltetix.utils.XMLConfigurator;
import com.raltetix.utils.configuration.ConfigurationException;
import com.raltetix.utils.configuration.XmlConfigurationHelper;
import com.raltetix.xweb.hibernateentities.messages.Permission;
import com.raltetix.xweb.hibernateentities.messages.WFContent;
import com.raltetix.xweb.initialization.Initializable;
import com.raltetix.xweb.users.LoggedUser;
import com.raltetix.xweb.users.User;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps a Lucene index of the contents that have an IndexingPolicy registered. Each indexed
 * content is one Lucene document with its id, its content type (the class name of the policy's
 * content type), the users and groups it is visible by, and the fields its policy adds.
 * 
 * Configuration:
 * &lt;component class="com.raltetix.xweb.search.SearchEngine"&gt;
 *   &lt;indexDir&gt;index folder&lt;/indexDir&gt;
 *   &lt;analyzer language="it" class="org.apache.lucene.analysis.standard.StandardAnalyzer"/&gt;
 *   &lt;indexingPolicy class="com.raltetix.xweb.search.DocumentIndexingPolicy"/&gt;
 *   &lt;textExtractor mimeType="application/msword" class="com.raltetix.xweb.search.WordTextExtractor"/&gt;
 * &lt;/component&gt;
 * The documents folder is the context init param documentDir. An analyzer without language is
 * the default one (StandardAnalyzer if none).
 */
public class SearchEngine implements Initializable {

    private static final Logger logger_ = Logger.getLogger(SearchEngine.class);

    private static SearchEngine instance_;

    private File indexDir_;
    private File documentsDir_;
    private Analyzer defaultAnalyzer_ = new StandardAnalyzer();
    private Map<String, Analyzer> analyzers_ = new HashMap<String, Analyzer>();
    private Map<Class, IndexingPolicy> policies_ = new LinkedHashMap<Class, IndexingPolicy>();
    private Map<String, TextExtractor> textExtractors_ = new HashMap<String, TextExtractor>();
    private IndexSearcher searcher_;

    private SearchEngine() {
    }

    public static SearchEngine getInstance() {
        if (instance_ == null) {
            instance_ = new SearchEngine();
        }
        return instance_;
    }

    public void init(Element element, ServletContext context) throws ConfigurationException {
        String indexDir = XMLConfigurator.getParam(element, "indexDir");
        if (indexDir.length() == 0) {
            throw new ConfigurationException("Missing indexDir in search engine configuration", element);
        }
        indexDir_ = new File(indexDir);
        String documentDir = context.getInitParameter("documentDir");
        documentsDir_ = documentDir == null ? null : new File(documentDir);
        try {
            Map<String, String> classes = new HashMap<String, String>();
            XmlConfigurationHelper.setMap(element, classes, "analyzer", "language", "class");
            for (Map.Entry<String, String> entry : classes.entrySet()) {
                Analyzer analyzer = (Analyzer) Class.forName(entry.getValue()).newInstance();
                if (entry.getKey().length() == 0) {
                    defaultAnalyzer_ = analyzer;
                } else {
                    analyzers_.put(entry.getKey(), analyzer);
                }
            }
            classes.clear();
            XmlConfigurationHelper.setMap(element, classes, "textExtractor", "mimeType", "class");
            for (Map.Entry<String, String> entry : classes.entrySet()) {
                textExtractors_.put(entry.getKey(), (TextExtractor) Class.forName(entry.getValue()).newInstance());
            }
            NodeList policies = element.getElementsByTagName("indexingPolicy");
            for (int i = 0; i < policies.getLength(); i++) {
                IndexingPolicy policy = (IndexingPolicy) Class.forName(((Element) policies.item(i)).getAttribute("class")).newInstance();
                policies_.put(policy.getContentType(), policy);
            }
            // creates the index when it does not exist yet, so that searches find an empty one
            new IndexWriter(indexDir_, defaultAnalyzer_, IndexWriter.MaxFieldLength.UNLIMITED).close();
        } catch (Exception e) {
            throw new ConfigurationException("Unable to initialize the search engine", e, null, element);
        }
        logger_.info("Search engine initialized, index in " + indexDir_.getAbsolutePath());
    }

    public synchronized void terminate(ServletContext context) throws Exception {
        if (searcher_ != null) {
            searcher_.close();
            searcher_ = null;
        }
        analyzers_.clear();
        policies_.clear();
        textExtractors_.clear();
    }

    public File getDocumentsDir() {
        return documentsDir_;
    }

    public TextExtractor getTextExtractor(String mimeType) {
        return textExtractors_.get(mimeType);
    }

    /**
     * The analyzer configured for the language, or the default one.
     */
    public Analyzer getAnalyzerForLanguage(String language) {
        Analyzer analyzer = analyzers_.get(language);
        return analyzer != null ? analyzer : defaultAnalyzer_;
    }

    /**
     * The field names of all the registered policies.
     */
    public String[] getAllIndexedFieldNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (IndexingPolicy policy : policies_.values()) {
            String[] fields = policy.getIndexedFieldNames();
            for (int i = 0; i < fields.length; i++) {
                names.add(fields[i]);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public void addContent(WFContent content) throws IOException {
        updateContent(content);
    }

    /**
     * Replaces the content's Lucene document, or removes it when the policy no longer indexes it.
     */
    public synchronized void updateContent(WFContent content) throws IOException {
        IndexingPolicy policy = getPolicy(content);
        if (policy == null) {
            return;
        }
        Term idTerm = new Term("id", String.valueOf(content.getId()));
        IndexWriter writer = new IndexWriter(indexDir_, defaultAnalyzer_, IndexWriter.MaxFieldLength.UNLIMITED);
        try {
            if (policy.isToBeIndexed(content)) {
                writer.updateDocument(idTerm, createDocument(content, policy), getAnalyzerForLanguage(content.getLanguage()));
            } else {
                writer.deleteDocuments(idTerm);
            }
        } finally {
            writer.close();
        }
    }

    public synchronized void deleteContent(WFContent content) throws IOException {
        if (getPolicy(content) == null) {
            return;
        }
        IndexWriter writer = new IndexWriter(indexDir_, defaultAnalyzer_, IndexWriter.MaxFieldLength.UNLIMITED);
        try {
            writer.deleteDocuments(new Term("id", String.valueOf(content.getId())));
        } finally {
            writer.close();
        }
    }

    /**
     * Runs the query over the contents visible by the user: those with a USER permission for
     * the user's id (for a LoggedUser) or a GROUP permission for one of the user's groups.
     * With no user nothing is found.
     */
    public Hits performQuery(Query query, User user) throws IOException {
        BooleanQuery visibleBy = new BooleanQuery();
        if (user != null) {
            if (user instanceof LoggedUser) {
                visibleBy.add(new TermQuery(new Term("userPermission", ((LoggedUser) user).getId())), BooleanClause.Occur.SHOULD);
            }
            Iterator<String> groups = user.getAssociatedGroups().iterator();
            while (groups.hasNext()) {
                visibleBy.add(new TermQuery(new Term("groupPermission", groups.next())), BooleanClause.Occur.SHOULD);
            }
        }
        return getSearcher().search(query, new QueryWrapperFilter(visibleBy));
    }

    /**
     * A searcher on the last state of the index. A replaced searcher is not closed, since the
     * Hits of earlier queries may still read from it.
     */
    private synchronized IndexSearcher getSearcher() throws IOException {
        if (searcher_ == null || !searcher_.getIndexReader().isCurrent()) {
            searcher_ = new IndexSearcher(indexDir_.getPath());
        }
        return searcher_;
    }

    /**
     * The policy registered for the content's class or its nearest superclass.
     */
    private IndexingPolicy getPolicy(WFContent content) {
        for (Class c = content.getClass(); c != null; c = c.getSuperclass()) {
            IndexingPolicy policy = policies_.get(c);
            if (policy != null) {
                return policy;
            }
        }
        return null;
    }

    private Document createDocument(WFContent content, IndexingPolicy policy) {
        Document doc = new Document();
        doc.add(new Field("id", String.valueOf(content.getId()), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field("contentType", policy.getContentType().getName(), Field.Store.YES, Field.Index.UN_TOKENIZED));
        Iterator<Permission> permissions = content.getPermissions().iterator();
        while (permissions.hasNext()) {
            Permission permission = permissions.next();
            String field = Permission.USER_PERMISSION.equals(permission.getPrincipalType()) ? "userPermission" : "groupPermission";
            doc.add(new Field(field, permission.getPrincipal(), Field.Store.NO, Field.Index.UN_TOKENIZED));
        }
        policy.apply(content, doc);
        return doc;
    }
}
