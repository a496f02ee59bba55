/*
 * Action model for PUBLISH_ALERT: a message, a recipient, a key and field substitutions, with each
 * null field omitted from the JSON.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Publishes an alert row (message, recipient, key, field substitutions).
 */
public class PublishAlert extends ActionType {
    @JsonProperty private String message;
    @JsonProperty private String recipient;
    @JsonProperty private String key;
    /**
     * fieldSubs is a raw JsonNode, so any JSON object or array is stored as given rather than
     * bound to a class.
     */
    @JsonProperty private JsonNode fieldSubs;

    public PublishAlert message(String message) { this.message = message; return this; }
    public PublishAlert recipient(String recipient) { this.recipient = recipient; return this; }
    public PublishAlert key(String key) { this.key = key; return this; }
    public PublishAlert fieldSubs(JsonNode fieldSubs) { this.fieldSubs = fieldSubs; return this; }

    public String getMessage() { return message; }
    public String getRecipient() { return recipient; }
    public String getKey() { return key; }
    public JsonNode getFieldSubs() { return fieldSubs; }
}
