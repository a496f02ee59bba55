package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The query of a query alert: table, query, internal fields, and whether the snapshot counts (live)
 * or only the changes (no type).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QueryTrigger {
    public enum TypeEnum {
        LIVE
    }

    @JsonProperty private String table;
    @JsonProperty private String query;
    @JsonProperty private Boolean includeInternal;
    @JsonProperty private TypeEnum type;

    public QueryTrigger table(String table) { this.table = table; return this; }
    public QueryTrigger query(String query) { this.query = query; return this; }
    public QueryTrigger includeInternal(Boolean includeInternal) { this.includeInternal = includeInternal; return this; }
    public QueryTrigger type(TypeEnum type) { this.type = type; return this; }

    public String getTable() { return table; }
    public String getQuery() { return query; }
    public Boolean getIncludeInternal() { return includeInternal; }
    public TypeEnum getType() { return type; }
}
