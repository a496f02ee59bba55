/*
 * Action model for SEND_TUPLE: a stream name, a URI and field substitutions, with null fields
 * omitted from the JSON.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Sends a tuple, built from field substitutions, to an engine stream.
 */
public class SendTuple extends ActionType {
    @JsonProperty private String stream;
    @JsonProperty private String uri;
    /**
     * A raw JsonNode, so the substitutions keep whatever shape the JSON gives, without being bound
     * to a class.
     */
    @JsonProperty private JsonNode fieldSubs;

    public SendTuple stream(String stream) { this.stream = stream; return this; }
    public SendTuple uri(String uri) { this.uri = uri; return this; }
    public SendTuple fieldSubs(JsonNode fieldSubs) { this.fieldSubs = fieldSubs; return this; }

    public String getStream() { return stream; }
    public String getUri() { return uri; }
    public JsonNode getFieldSubs() { return fieldSubs; }
}
