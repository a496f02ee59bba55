/*
 * Action model for LV_PUBLISH: a URI, a table and field substitutions, with null fields omitted
 * from the JSON.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Publishes a row, built from field substitutions, to a table on a server URI.
 */
public class LvPublish extends ActionType {
    @JsonProperty private String uri;
    @JsonProperty private String table;
    /**
     * A raw JsonNode, so the substitutions keep whatever shape the JSON gives, without being bound
     * to a class.
     */
    @JsonProperty private JsonNode fieldSubs;

    public LvPublish uri(String uri) { this.uri = uri; return this; }
    public LvPublish table(String table) { this.table = table; return this; }
    public LvPublish fieldSubs(JsonNode fieldSubs) { this.fieldSubs = fieldSubs; return this; }

    public String getUri() { return uri; }
    public String getTable() { return table; }
    public JsonNode getFieldSubs() { return fieldSubs; }
}
