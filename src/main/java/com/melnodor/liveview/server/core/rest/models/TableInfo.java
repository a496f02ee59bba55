/*
 * JSON model of a table with fluent setters only and no getters. Values reach the JSON only
 * through Jackson reading the annotated private fields, and any field left null is dropped. Each
 * setter returns this, so a caller can chain the calls it needs and leave the rest unset.
 */
package com.melnodor.liveview.server.core.rest.models;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * REST description of a table: its names, capabilities, keys, status and schema.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableInfo {
    @JsonProperty private String name;
    @JsonProperty private String tableGroup;
    @JsonProperty private String shortDescription;
    @JsonProperty private String description;
    @JsonProperty private String tableSpace;
    @JsonProperty private List<String> capabilities;
    @JsonProperty private List<String> queryLanguages;
    @JsonProperty private List<String> keyFields;
    @JsonProperty private List<String> reqClientCapabilities;
    /**
     * A list of lists, written as nested JSON arrays, e.g. [["a","b"],["c"]].
     */
    @JsonProperty private List<List<String>> indices;
    @JsonProperty private String status;
    @JsonProperty private String statusMessage;
    /**
     * The JSON key is "isSystemTable", taken straight from the field; no getter exists from which
     * Jackson could derive a shorter name.
     */
    @JsonProperty private Boolean isSystemTable;
    @JsonProperty private Long createTime;
    @JsonProperty private String filter;
    @JsonProperty private Integer numServers;
    @JsonProperty private Integer rejectedServers;
    /**
     * The schema is a JsonNode, written into the output as a nested JSON value exactly as given.
     */
    @JsonProperty private JsonNode schema;
    @JsonProperty private List<String> allowedPermissions;

    public TableInfo name(String name) { this.name = name; return this; }
    public TableInfo tableGroup(String tableGroup) { this.tableGroup = tableGroup; return this; }
    public TableInfo shortDescription(String shortDescription) { this.shortDescription = shortDescription; return this; }
    public TableInfo description(String description) { this.description = description; return this; }
    public TableInfo tableSpace(String tableSpace) { this.tableSpace = tableSpace; return this; }
    public TableInfo capabilities(List<String> capabilities) { this.capabilities = capabilities; return this; }
    public TableInfo queryLanguages(List<String> queryLanguages) { this.queryLanguages = queryLanguages; return this; }
    public TableInfo keyFields(List<String> keyFields) { this.keyFields = keyFields; return this; }
    public TableInfo reqClientCapabilities(List<String> reqClientCapabilities) { this.reqClientCapabilities = reqClientCapabilities; return this; }
    public TableInfo indices(List<List<String>> indices) { this.indices = indices; return this; }
    public TableInfo status(String status) { this.status = status; return this; }
    public TableInfo statusMessage(String statusMessage) { this.statusMessage = statusMessage; return this; }
    /**
     * isSystemTable, createTime, numServers and rejectedServers take primitives, so once set they
     * are never null and always appear in the JSON; left unset, they stay null and are omitted.
     */
    public TableInfo isSystemTable(boolean isSystemTable) { this.isSystemTable = isSystemTable; return this; }
    public TableInfo createTime(long createTime) { this.createTime = createTime; return this; }
    public TableInfo filter(String filter) { this.filter = filter; return this; }
    public TableInfo numServers(int numServers) { this.numServers = numServers; return this; }
    public TableInfo rejectedServers(int rejectedServers) { this.rejectedServers = rejectedServers; return this; }
    public TableInfo schema(JsonNode schema) { this.schema = schema; return this; }
    public TableInfo allowedPermissions(List<String> allowedPermissions) { this.allowedPermissions = allowedPermissions; return this; }
}
