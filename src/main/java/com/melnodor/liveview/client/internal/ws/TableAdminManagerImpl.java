package com.melnodor.liveview.client.internal.ws;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Table administration of the client.
 */
public class TableAdminManagerImpl {

    /**
     * Words that may not name a table, in any case: the words the table configuration reserves and
     * the keywords of the query and expression languages.
     */
    public static final Set<String> RESERVED;
    static {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(Arrays.asList(
                "key", "publisherid", "publishersn", "old", "command", "pivot", "for", "values",
                "as", "define", "or", "and", "between", "not", "true", "false", "null", "if", "then",
                "else", "function", "cacheable", "asc", "by", "delete", "desc", "from", "group",
                "having", "limit", "on", "order", "predicate", "select", "size", "table", "where",
                "when", "in", "is", "like", "into", "insert", "update", "set", "create", "input",
                "output", "stream", "schema", "apply", "module", "declare", "parameter", "constant",
                "default", "join", "union", "gather", "merge", "split", "filter", "window", "over",
                "advance", "time", "index", "primary", "using", "with", "lock", "lockset", "error"));
        RESERVED = Collections.unmodifiableSet(set);
    }
}
