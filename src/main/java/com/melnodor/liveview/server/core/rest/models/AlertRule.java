/*
 * Jackson model of an alert rule, built with fluent setters that return this so calls can chain.
 * Getters cover most fields, and Jackson reads and writes all fields through their @JsonProperty
 * annotations. Null fields are dropped from the JSON.
 */
package com.melnodor.liveview.server.core.rest.models;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * REST form of an alert rule; its trigger is in the cron and query forms that extend it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AlertRule {
    /**
     * The fields are boxed types so that a value never set stays null and is omitted from the
     * JSON.
     */
    @JsonProperty private String id;
    @JsonProperty private String name;
    @JsonProperty private String description;
    @JsonProperty private String message;
    /**
     * status, valid, created and lastUpdate have no getter, but Jackson still writes them from
     * these annotated fields.
     */
    @JsonProperty private String status;
    @JsonProperty private Integer severity;
    @JsonProperty private Long quiescence;
    @JsonProperty private Boolean enabled;
    @JsonProperty private Boolean valid;
    @JsonProperty private String owner;
    @JsonProperty private Long created;
    @JsonProperty private Long lastUpdate;
    @JsonProperty private String alertGroup;
    /**
     * Each element is written with its own "type" and read back as the matching ActionType
     * subclass.
     */
    @JsonProperty private List<ActionType> actions;

    public AlertRule id(String id) { this.id = id; return this; }
    public AlertRule name(String name) { this.name = name; return this; }
    public AlertRule description(String description) { this.description = description; return this; }
    public AlertRule message(String message) { this.message = message; return this; }
    public AlertRule status(String status) { this.status = status; return this; }
    public AlertRule severity(Integer severity) { this.severity = severity; return this; }
    public AlertRule quiescence(Long quiescence) { this.quiescence = quiescence; return this; }
    public AlertRule enabled(Boolean enabled) { this.enabled = enabled; return this; }
    /**
     * valid and created take primitives, so once set they are never null and always appear in the
     * JSON. The other setters accept null, which removes that key from the output.
     */
    public AlertRule valid(boolean valid) { this.valid = valid; return this; }
    public AlertRule owner(String owner) { this.owner = owner; return this; }
    public AlertRule created(long created) { this.created = created; return this; }
    public AlertRule lastUpdate(Long lastUpdate) { this.lastUpdate = lastUpdate; return this; }
    public AlertRule alertGroup(String alertGroup) { this.alertGroup = alertGroup; return this; }
    public AlertRule actions(List<ActionType> actions) { this.actions = actions; return this; }

    public String getId() { return id; }
    /**
     * setId and setOwner are the only plain setters; they let a caller fill in id and owner after
     * the rule has been built.
     */
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getMessage() { return message; }
    public Integer getSeverity() { return severity; }
    public Long getQuiescence() { return quiescence; }
    public Boolean getEnabled() { return enabled; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getAlertGroup() { return alertGroup; }
    public List<ActionType> getActions() { return actions; }
}
