/*
 * Action model for EXEC_JAVA: a class name and free-form parameters, with null fields left out of
 * the JSON.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Runs a Java class allowed by the whitelist, with parameters.
 */
public class ExecJava extends ActionType {
    @JsonProperty private String className;
    /**
     * Kept as a raw JsonNode, so any JSON shape is accepted and stored as given, without being
     * bound to a class.
     */
    @JsonProperty private JsonNode parameters;

    public ExecJava className(String className) { this.className = className; return this; }
    public ExecJava parameters(JsonNode parameters) { this.parameters = parameters; return this; }

    public String getClassName() { return className; }
    public JsonNode getParameters() { return parameters; }
}
