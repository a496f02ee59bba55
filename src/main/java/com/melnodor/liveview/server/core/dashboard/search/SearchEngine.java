/*
 * Contract for a resource search index. Callers start it before use, keep it in step with index,
 * indexAll, reindex and deindex, query it with search and stop it to release it. needsReindexing
 * lets callers skip reindex when an edit leaves the searchable content unchanged.
 */
package com.melnodor.liveview.server.core.dashboard.search;

import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.util.Iterator;

public interface SearchEngine {
  void start() throws SearchException;
  /**
   * rType, query and filter are each optional; the returned iterator must be closed.
   */
  CloseableIterator<Resource> search(ResourceType rType, String query, SearchCondition filter) throws SearchQueryParseException, SearchException;
  void indexAll(ResourceType rType, Iterator<? extends BaseMetaData> resources) throws SearchException;
  void index(ResourceType rType, BaseMetaData resource) throws SearchException;
  void reindex(ResourceType rType, BaseMetaData resource) throws SearchException;
  void deindex(ResourceType rType, BaseMetaData resource) throws SearchException;
  boolean needsReindexing(ResourceType rType, BaseMetaData previousResourceValue, BaseMetaData currentResourceValue);
  void stop() throws SearchException;
}
