/*
 * Keeps a Lucene full-text index of dashboard resource metadata and answers searches against it.
 * start picks an in-memory or file-system directory from LVWebProperties, then builds one
 * IndexWriter and a SearcherManager fed by that writer. index, indexAll, reindex and deindex write
 * through the writer, then refresh the manager so later searches see the change. search turns free
 * text, an optional resource type and an optional SearchCondition into one Lucene query, and
 * returns an iterator that holds an acquired searcher until it is closed. stop empties and closes
 * the index and deletes any temp directory start created.
 */
package com.melnodor.liveview.server.core.dashboard.search;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneSearchEngine implements SearchEngine {
  private static final Logger LOGGER = LoggerFactory.getLogger(LuceneSearchEngine.class);
  private static final String FLD_AUTHOR = "author";
  private static final String FLD_DESC = "desc";
  private static final String FLD_NAME = "name";
  private static final String FLD_TAGS = "tags";
  private static final String FLD_ID = "id";
  private static final String FLD_CREATE_DATE = "create_date";
  private static final String FLD_MODIFIED_DATE = "modified_date";
  private static final String FLD_RESOURCE_TYPE = "rType";
  private static final String FLD_INTERNAL_ID = "internal_id";
  /**
   * Fields that needsReindexing compares; a change in any of them makes the stored document stale.
   * Free-text queries search only name, tags and desc.
   */
  private static String[] SEARCHABLE_FIELDS = {FLD_AUTHOR, FLD_DESC, FLD_NAME, FLD_RESOURCE_TYPE, FLD_TAGS};
  private File storageLocationDir;
  /**
   * Set only when start made its own temp directory, so stop deletes only directories this class
   * created.
   */
  private boolean cleanup;
  private Directory directory;
  private Analyzer analyzer;
  private IndexWriter indexWriter;
  /**
   * Built on indexWriter, so searchers acquired after a refresh see the writer's uncommitted
   * changes.
   */
  private SearcherManager searcherManager;

  public LuceneSearchEngine() {
  }

  public static enum INDEX_STORAGE_TYPE {
    FILE, MEMORY;

    /**
     * Matches case-insensitively, so "memory" and "File" are both accepted; any other value,
     * including null, throws IllegalArgumentException naming the two options.
     */
    public static INDEX_STORAGE_TYPE parse(String value) {
      for (INDEX_STORAGE_TYPE sType : values()) {
        if (sType.toString().equalsIgnoreCase(value)) {
          return sType;
        }
      }
      throw new IllegalArgumentException("Only " + FILE.toString().toLowerCase() + " and " + MEMORY.toString().toLowerCase() + " are supported");
    }
  }

  /**
   * Must run before any other method, because it creates the directory, analyzer, writer and
   * manager that they all use.
   */
  @Override
  public void start() throws SearchException {
    cleanup = false;
    INDEX_STORAGE_TYPE sType = INDEX_STORAGE_TYPE.parse(LVWebProperties.SEARCH_INDEX_STORAGE_TYPE);
    if (sType.compareTo(INDEX_STORAGE_TYPE.MEMORY) == 0) {
      LOGGER.info("Using in-memory index storage...");
      directory = new RAMDirectory();
    }
    else {
      String storageLocation = LVWebProperties.SEARCH_INDEX_STORAGE_LOCATION;
      // With FILE storage and a null or blank location, a temp directory is created and flagged
      // for deletion on stop.
      if (storageLocation == null || storageLocation.trim().length() == 0) {
        try {
          storageLocation = Files.createTempDirectory("lvweb_search_lucene").toString();
          cleanup = true;
        }
        catch (IOException e) {
          throw new SearchException("could not create temp index storage", e);
        }
      }
      storageLocationDir = new File(storageLocation);
      // A configured location is created along with any missing parents, and must then be a
      // readable, writable directory.
      if (!storageLocationDir.exists()) {
        if (!storageLocationDir.mkdirs()) {
          throw new SearchException("could not create " + storageLocationDir.getAbsolutePath());
        }
      }
      if (!storageLocationDir.isDirectory()) {
        throw new SearchException(storageLocationDir.toString() + " is not a directory");
      }
      if (!storageLocationDir.canRead()) {
        throw new SearchException(storageLocationDir.toString() + " is not readable");
      }
      if (!storageLocationDir.canWrite()) {
        throw new SearchException(storageLocationDir.toString() + " is not writable");
      }
      try {
        directory = FSDirectory.open(storageLocationDir.toPath());
        LOGGER.info("Using {} for index storage...", storageLocationDir.toString());
      }
      catch (IOException e) {
        throw new SearchException("could not create search index", e);
      }
    }
    try {
      analyzer = new StandardAnalyzer();
      IndexWriterConfig config = new IndexWriterConfig(analyzer);
      // CREATE_OR_APPEND keeps the documents already in an existing on-disk index instead of
      // wiping them at startup.
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
      indexWriter = new IndexWriter(directory, config);
      searcherManager = new SearcherManager(indexWriter, null);
    }
    catch (IOException e) {
      throw new SearchException("could not create search index writer", e);
    }
  }

  @Override
  public CloseableIterator<Resource> search(final ResourceType rType, final String query, SearchCondition filter) throws SearchQueryParseException, SearchException {
    try {
      long sTime = System.currentTimeMillis();
      final MatchAllDocsQuery matchAllQuery = new MatchAllDocsQuery();
      Query luceneQuery = parse(query);
      // Resource type is indexed untokenized, so it has to match the enum's toString exactly.
      Query rTypeQuery = (rType != null) ? new TermQuery(new Term(FLD_RESOURCE_TYPE, rType.toString())) : null;
      // The text query is a MUST clause so it drives scoring, while type and condition are FILTER
      // clauses that restrict hits without scoring; for example, text "sales" with a type and an
      // author condition becomes +(text) #rType:T #(author:x).
      if (luceneQuery != null) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        builder.add(luceneQuery, BooleanClause.Occur.MUST);
        if (rTypeQuery != null) {
          builder.add(rTypeQuery, BooleanClause.Occur.FILTER);
        }
        Query filterCondition = parseCondition(matchAllQuery, filter);
        // parseCondition hands back this same matchAllQuery instance only for a null filter, so
        // the identity check means "no condition given".
        if (filterCondition != matchAllQuery) {
          builder.add(filterCondition, BooleanClause.Occur.FILTER);
        }
        luceneQuery = builder.build();
      }
      else {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        Query filterCondition = parseCondition(matchAllQuery, filter);
        // With no text, the type becomes the MUST clause; with neither text nor type, the
        // condition alone is required; with nothing at all, every document matches.
        if (rType != null) {
          builder.add(rTypeQuery, BooleanClause.Occur.MUST);
          if (filterCondition != matchAllQuery) {
            builder.add(filterCondition, BooleanClause.Occur.FILTER);
          }
          luceneQuery = builder.build();
        }
        else if (filterCondition != matchAllQuery) {
          builder.add(filterCondition, BooleanClause.Occur.MUST);
          luceneQuery = builder.build();
        }
      }
      if (luceneQuery == null) {
        luceneQuery = matchAllQuery;
      }
      long eTime = System.currentTimeMillis();
      // The searcher stays acquired until the returned iterator's close releases it, so callers
      // must close the iterator.
      IndexSearcher searcher = searcherManager.acquire();
      LOGGER.debug("Converted ({},{},{}) to [{}] in {} msec(s)", rType, query, filter, luceneQuery, (eTime - sTime));
      sTime = System.currentTimeMillis();
      // Fetches every hit, sorted newest modified date first, with relevance score breaking ties.
      final TopDocs results = searcher.search(luceneQuery, Integer.MAX_VALUE, new Sort(new SortField(FLD_MODIFIED_DATE, SortField.Type.LONG, true), SortField.FIELD_SCORE));
      eTime = System.currentTimeMillis();
      LOGGER.debug("Found {} documents for {} in {} msec(s)", results.totalHits, luceneQuery, (eTime - sTime));
      // hasNext loads the next hit lazily and caches it; next hands back the cached value and
      // clears it, so calling next without hasNext returns null.
      return new CloseableIterator<Resource>() {
        private int i = 0;
        private Resource next;

        @Override
        public Resource next() throws IOException {
          Resource curr = next;
          next = null;
          return curr;
        }

        @Override
        public boolean hasNext() throws IOException {
          while (next == null && (i < results.totalHits)) {
            // Rebuilds each Resource from the stored type name and stored id, the only two stored
            // fields read back.
            Document document = searcher.doc(results.scoreDocs[i++].doc);
            ResourceType docRType = ResourceType.valueOf(document.get(FLD_RESOURCE_TYPE));
            next = new Resource(docRType, Long.parseLong(document.get(FLD_ID)));
          }
          return next != null;
        }

        @Override
        public void close() throws IOException {
          searcherManager.release(searcher);
        }
      };
    }
    catch (IOException e) {
      throw new SearchException("could not search", e);
    }
  }

  /**
   * Returns null for a null or blank query, so search knows there is no text clause.
   */
  private Query parse(String query) throws SearchQueryParseException {
    if (query == null || query.trim().length() == 0) {
      return null;
    }
    else {
      try {
        StandardQueryParser parser = new StandardQueryParser(analyzer);
        // Unqualified terms match any of name, tags or desc, and the same StandardAnalyzer used at
        // indexing keeps tokens and case consistent. For example, "sales report" matches documents
        // with either word in any of the three fields.
        parser.setMultiFields(new String[] { FLD_NAME, FLD_TAGS, FLD_DESC });
        return parser.parse(query, null);
      }
      catch (QueryNodeException e) {
        String msg = "could not parse search query";
        // Uses the parser's own message only when it has text, otherwise a generic one.
        if (e.getMessage() != null && e.getMessage().trim().length() != 0) {
          msg = "Search query parsing failed due to '" + e.getMessage() + "'";
        }
        throw new SearchQueryParseException(msg, e);
      }
    }
  }

  /**
   * Turns one condition into a single-term query on the field the condition names, returning
   * prefixQuery itself when the condition is null.
   */
  private Query parseCondition(Query prefixQuery, SearchCondition condition) throws SearchQueryParseException {
    if (condition == null) {
      return prefixQuery;
    }
    String termValue = condition.getValue().toString();
    // author and rType are indexed untokenized with their original case, so only values for other
    // fields are lowercased to match the analyzer's output.
    if (!condition.getName().equalsIgnoreCase(FLD_AUTHOR) && !condition.getName().equalsIgnoreCase(FLD_RESOURCE_TYPE)) {
      termValue = termValue.toLowerCase();
    }
    Term term = new Term(condition.getName(), termValue);
    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    // CONTAINS and EQUAL_TO both build the same exact-term match.
    if (condition.getOperator().compareTo(SearchCondition.OPERATOR.CONTAINS) == 0) {
      builder.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
    }
    else if (condition.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) == 0) {
      builder.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
    }
    else if (condition.getOperator().compareTo(SearchCondition.OPERATOR.NOT_EQUAL_TO) == 0) {
      // A boolean query made only of MUST_NOT matches nothing, so prefixQuery supplies the
      // documents to exclude from; author NOT_EQUAL_TO x becomes (*:* -author:x).
      builder.add(prefixQuery, BooleanClause.Occur.SHOULD);
      builder.add(new TermQuery(term), BooleanClause.Occur.MUST_NOT);
    }
    else {
      throw new SearchQueryParseException("Unsupported operator used in " + condition);
    }
    return builder.build();
  }

  private Query generateFilterQuery(ResourceType rType, SearchCondition condition) throws SearchQueryParseException {
    TermQuery rTypeQuery = null;
    if (rType != null) {
      rTypeQuery = new TermQuery(new Term(FLD_RESOURCE_TYPE, rType.toString()));
    }
    if (condition == null) {
      return rTypeQuery;
    }
    String termValue = condition.getValue().toString();
    if (!condition.getName().equalsIgnoreCase(FLD_AUTHOR) && !condition.getName().equalsIgnoreCase(FLD_RESOURCE_TYPE)) {
      termValue = termValue.toLowerCase();
    }
    Term term = new Term(condition.getName(), termValue);
    BooleanQuery.Builder builder = new BooleanQuery.Builder();
    if (condition.getOperator().compareTo(SearchCondition.OPERATOR.CONTAINS) == 0) {
      if (rTypeQuery != null) {
        builder.add(rTypeQuery, BooleanClause.Occur.SHOULD);
      }
      builder.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
    }
    else if (condition.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) == 0) {
      if (rTypeQuery != null) {
        builder.add(rTypeQuery, BooleanClause.Occur.SHOULD);
      }
      builder.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
    }
    else if (condition.getOperator().compareTo(SearchCondition.OPERATOR.NOT_EQUAL_TO) == 0) {
      if (rTypeQuery != null) {
        builder.add(rTypeQuery, BooleanClause.Occur.SHOULD);
      }
      else {
        builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD);
      }
      builder.add(new TermQuery(term), BooleanClause.Occur.MUST_NOT);
    }
    else {
      throw new SearchQueryParseException("Unsupported operator used in " + condition);
    }
    return builder.build();
  }

  /**
   * Adds each resource as a new document and does not check for an existing one, so a resource
   * indexed twice gets two documents; use reindex to replace one.
   */
  @Override
  public void indexAll(ResourceType rType, Iterator<? extends BaseMetaData> resources) throws SearchException {
    try {
      while (resources.hasNext()) {
        BaseMetaData resource = resources.next();
        Document doc = doIndex(rType, resource);
        LOGGER.debug("Indexing {} as {}", resource.toString(), doc);
      }
    }
    finally {
      try {
        // Runs even if a resource fails, so documents added before the failure become searchable;
        // refresh errors are dropped.
        searcherManager.maybeRefreshBlocking();
      }
      catch (IOException ignore) {
      }
    }
  }

  @Override
  public void index(ResourceType rType, BaseMetaData resource) throws SearchException {
    try {
      Document doc = doIndex(rType, resource);
      LOGGER.debug("Indexing {} as {}", resource.toString(), doc);
    }
    finally {
      try {
        searcherManager.maybeRefreshBlocking();
      }
      catch (IOException ignore) {
      }
    }
  }

  private Document doIndex(ResourceType rType, BaseMetaData resource) throws SearchException {
    Document doc;
    try {
      doc = generateDocument(rType, resource);
      indexWriter.addDocument(doc);
    }
    catch (IOException e) {
      throw new SearchException("could not index " + resource, e);
    }
    return doc;
  }

  /**
   * Compares both versions field by field after analyzer.normalize, which lowercases, so a
   * case-only edit such as "Sales" to "sales" returns false. Ids and dates are not compared, so a
   * change in modified date alone also returns false.
   */
  @Override
  public boolean needsReindexing(ResourceType rType, BaseMetaData previousResourceValue, BaseMetaData currentResourceValue) {
    Document prevDoc = generateDocument(rType, previousResourceValue);
    Document currDoc = generateDocument(rType, currentResourceValue);
    for (String fieldName : SEARCHABLE_FIELDS) {
      BytesRef prevFldValNormalized = analyzer.normalize(fieldName, prevDoc.get(fieldName));
      BytesRef currFldValNormalized = analyzer.normalize(fieldName, currDoc.get(fieldName));
      if (prevFldValNormalized.compareTo(currFldValNormalized) != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void reindex(ResourceType rType, BaseMetaData resource) throws SearchException {
    try {
      Document doc = generateDocument(rType, resource);
      // updateDocument deletes any document with this internal id and adds the new one in a single
      // step; if none exists it only adds.
      indexWriter.updateDocument(new Term(FLD_INTERNAL_ID, generateInternalId(rType, resource)), doc);
      LOGGER.debug("Reindexing {} as {}", resource.toString(), doc);
    }
    catch (IOException e) {
      throw new SearchException("could not update index for " + resource, e);
    }
    finally {
      try {
        searcherManager.maybeRefreshBlocking();
      }
      catch (IOException ignore) {
      }
    }
  }

  @Override
  public void deindex(ResourceType rType, BaseMetaData resource) throws SearchException {
    try {
      // Deletes every document carrying this internal id; when none matches, nothing changes.
      indexWriter.deleteDocuments(new Term(FLD_INTERNAL_ID, generateInternalId(rType, resource)));
      LOGGER.debug("Removing {} from index", resource.toString());
    }
    catch (IOException e) {
      throw new SearchException("could not remove " + resource + " from index", e);
    }
    finally {
      try {
        searcherManager.maybeRefreshBlocking();
      }
      catch (IOException ignore) {
      }
    }
  }

  /**
   * After closing the manager and writer, reopens the directory in CREATE mode, deletes everything
   * and commits. This leaves even a configured on-disk index empty before the directory and
   * analyzer are closed; start must run again before further use.
   */
  @Override
  public void stop() throws SearchException {
    try {
      searcherManager.close();
      searcherManager = null;
      indexWriter.close();
      IndexWriterConfig config = new IndexWriterConfig(analyzer);
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
      indexWriter = new IndexWriter(directory, config);
      indexWriter.deleteAll();
      indexWriter.commit();
      indexWriter.close();
      indexWriter = null;
      directory.close();
      directory = null;
      analyzer.close();
    }
    catch (IOException e) {
      throw new SearchException(e);
    }
    finally {
      // Runs even after a failure; errors while deleting the temp directory are ignored.
      if (cleanup) {
        try {
          FileUtils.deleteDirectory(storageLocationDir);
        }
        catch (IOException ignore) {
        }
      }
    }
  }

  private Document generateDocument(ResourceType rType, BaseMetaData resource) {
    Document doc = new Document();
    // Internal id and type are indexed untokenized and stored; the id is stored only, not
    // searchable, so hits can be turned back into a Resource.
    doc.add(new StringField(FLD_INTERNAL_ID, generateInternalId(rType, resource), Field.Store.YES));
    doc.add(new StoredField(FLD_ID, resource.getId()));
    doc.add(new StringField(FLD_RESOURCE_TYPE, rType.toString(), Field.Store.YES));
    // Text fields are tokenized but not stored, and null values become empty strings.
    doc.add(new TextField(FLD_TAGS, ((resource.getTags() == null) ? "" : resource.getTags()), Field.Store.NO));
    doc.add(new TextField(FLD_NAME, ((resource.getName() == null) ? "" : resource.getName()), Field.Store.NO));
    doc.add(new TextField(FLD_DESC, ((resource.getDesc() == null) ? "" : resource.getDesc()), Field.Store.NO));
    doc.add(new StringField(FLD_AUTHOR, resource.getAuthor(), Field.Store.NO));
    // Dates go in as doc values only, used for sorting and never searched; a resource with no
    // modified date has no sort value.
    if (resource.getCreatedDate() != null) {
      doc.add(new NumericDocValuesField(FLD_CREATE_DATE, resource.getCreatedDate()));
    }
    if (resource.getModifiedDate() != null) {
      doc.add(new NumericDocValuesField(FLD_MODIFIED_DATE, resource.getModifiedDate()));
    }
    return doc;
  }

  /**
   * Combines type and id, so the same id under two types stays distinct; type T with id 42 gives
   * "T_42".
   */
  private String generateInternalId(ResourceType rType, BaseMetaData resource) {
    return rType.toString() + "_" + resource.getId();
  }
}
