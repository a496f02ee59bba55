/*
 * Action model for DELETE_QUERY, holding a table name and a predicate string. Like every action,
 * it needs its type set for its JSON to read back as this class.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Deletes the rows of a table that a predicate selects.
 */
public class DeleteQuery extends ActionType {
    @JsonProperty private String table;
    @JsonProperty private String predicate;

    public DeleteQuery table(String table) { this.table = table; return this; }
    public DeleteQuery predicate(String predicate) { this.predicate = predicate; return this; }

    public String getTable() { return table; }
    public String getPredicate() { return predicate; }
}
