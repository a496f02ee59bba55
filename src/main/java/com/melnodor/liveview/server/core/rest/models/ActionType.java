/*
 * Base of the alert-rule action models. When reading JSON, Jackson looks up the "type" value in
 * the subtype table to pick the subclass, and because the property is EXISTING_PROPERTY and
 * visible, the same value also fills the type field. Getters are hidden, so each value comes from
 * its annotated field, and null fields are left out.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An action of an alert rule; its "type" names which of the kinds below it is. JSON takes the
 * fields as they are named (getURL would otherwise add a second "url").
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = DeleteQuery.class, name = "DELETE_QUERY"),
        @JsonSubTypes.Type(value = ExecJava.class, name = "EXEC_JAVA"),
        @JsonSubTypes.Type(value = ExecOs.class, name = "EXEC_OS"),
        @JsonSubTypes.Type(value = LvPublish.class, name = "LV_PUBLISH"),
        @JsonSubTypes.Type(value = PublishAlert.class, name = "PUBLISH_ALERT"),
        @JsonSubTypes.Type(value = SendEmail.class, name = "SEND_EMAIL"),
        @JsonSubTypes.Type(value = InvokeHTTP.class, name = "INVOKE_HTTP"),
        @JsonSubTypes.Type(value = SendTuple.class, name = "SEND_TUPLE") })
public class ActionType {
    // Each constant matches a subtype name in the table above, so a new action kind needs both a
    // constant and a @JsonSubTypes entry.
    public enum TypeEnum {
        DELETE_QUERY, EXEC_JAVA, EXEC_OS, LV_PUBLISH, PUBLISH_ALERT, SEND_EMAIL, INVOKE_HTTP, SEND_TUPLE
    }

    // The type id is written only from this field, so an action built without type(...) gives JSON
    // with no "type", which cannot be read back as its subclass.
    @JsonProperty private TypeEnum type;
    @JsonProperty private String description;
    @JsonProperty private Boolean enabled;

    // Fluent setters return this so calls can chain, e.g. new
    // ExecOs().command("ls").type(TypeEnum.EXEC_OS); the chained type(...) call returns the
    // ActionType.
    public ActionType type(TypeEnum type) { this.type = type; return this; }
    public ActionType description(String description) { this.description = description; return this; }
    public ActionType enabled(Boolean enabled) { this.enabled = enabled; return this; }

    public TypeEnum getType() { return type; }
    public String getDescription() { return description; }
    public Boolean getEnabled() { return enabled; }
}
