/*
 * Search query with a public switch, set at construction, for suppressing exceptions, plus the
 * tokens used when queries are rewritten for storage.
 */
package com.melnodor.liveview.server.persistence.ldm.search;

import com.melnodor.liveview.server.persistence.search.SearchQuery;

public class LDMSearchQuery extends SearchQuery {

    private static final long serialVersionUID = -1358029857382610859L;

    /**
     * Condition name that the query cleaner renames to the storage 'author' column, compared
     * case-insensitively.
     */
    public static final String TOKEN_USER = "user";
    public static final String TOKEN_STAR = "*";

    /**
     * Disables exception throwing for this query
     */
    public boolean beCalmAndDoNotThrowExceptions = false;

    public LDMSearchQuery(boolean beCalmAndDoNotThrowExceptions) {
        super();
        this.beCalmAndDoNotThrowExceptions = beCalmAndDoNotThrowExceptions;
    }
}
