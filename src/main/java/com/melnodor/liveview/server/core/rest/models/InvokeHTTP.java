/*
 * Action model for INVOKE_HTTP: the target, the method, headers, query parameters and a body, with
 * null fields omitted from the JSON.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Invokes an HTTP URL.
 */
public class InvokeHTTP extends ActionType {
    /**
     * The JSON key is exactly "URL", in upper case, taken from this field name, because
     * getter-based naming is turned off for actions.
     */
    @JsonProperty private String URL;
    @JsonProperty private String method;
    /**
     * headers and queryParameters are raw JsonNode trees, kept in whatever shape the JSON gives,
     * while body is a plain string.
     */
    @JsonProperty private JsonNode headers;
    @JsonProperty private JsonNode queryParameters;
    @JsonProperty private String body;

    public InvokeHTTP URL(String URL) { this.URL = URL; return this; }
    public InvokeHTTP method(String method) { this.method = method; return this; }
    public InvokeHTTP headers(JsonNode headers) { this.headers = headers; return this; }
    public InvokeHTTP queryParameters(JsonNode queryParameters) { this.queryParameters = queryParameters; return this; }
    public InvokeHTTP body(String body) { this.body = body; return this; }

    public String getURL() { return URL; }
    public String getMethod() { return method; }
    public JsonNode getHeaders() { return headers; }
    public JsonNode getQueryParameters() { return queryParameters; }
    public String getBody() { return body; }
}
