/*
 * Describes one job for clients as a JSON-ready bean: name, display name, description, output
 * content types as strings, and its parameter descriptions keyed by parameter name. Null fields
 * are left out of the JSON. The typed constructor turns the media types into strings and starts an
 * empty parameter map, while the no-argument constructor leaves both null for the setters to fill.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobMetaInfo {

    private String name;

    private String displayName;

    private String description;

    private String[] contentTypes;

    private Map<String, JobParameterMetaInfo> parameters;

    public JobMetaInfo() {
    }

    public JobMetaInfo(String name, String displayName, String description, MediaType[] outputMediaTypes) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.contentTypes = new String[outputMediaTypes.length];
        for (int i = 0; i < outputMediaTypes.length; i++) {
            this.contentTypes[i] = outputMediaTypes[i].toString();
        }
        this.parameters = new HashMap<String, JobParameterMetaInfo>();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getContentTypes() {
        return this.contentTypes;
    }

    @JsonIgnore
    public MediaType[] getContentTypesAsMediaType() {
        // Parses the stored strings again on each call; it is excluded from JSON so the content
        // types appear only once, as strings.
        MediaType[] mediaTypes = new MediaType[this.contentTypes.length];
        for (int i = 0; i < this.contentTypes.length; i++) {
            mediaTypes[i] = MediaType.valueOf(this.contentTypes[i]);
        }
        return mediaTypes;
    }

    public void setContentTypes(String[] contentTypes) {
        // validate each entry before accepting them
        for (int i = 0; i < contentTypes.length; i++) {
            MediaType.valueOf(contentTypes[i]);
        }
        this.contentTypes = contentTypes;
    }

    public Map<String, JobParameterMetaInfo> getParameters() {
        return this.parameters;
    }

    public void setParameters(Map<String, JobParameterMetaInfo> parameters) {
        // The keys of the given map are ignored; each entry is re-keyed by its own name, and two
        // entries with the same name throw.
        this.parameters = new HashMap<String, JobParameterMetaInfo>();
        for (JobParameterMetaInfo parameterMetaInfo : parameters.values()) {
            addParameter(parameterMetaInfo);
        }
    }

    public void addParameter(JobParameterMetaInfo parameterMetaInfo) {
        String name = parameterMetaInfo.getName();
        // Rejecting a repeat keeps one description per parameter name, so a subclass field reusing
        // a superclass parameter name is an error.
        if (this.parameters.containsKey(name)) {
            throw new IllegalArgumentException();
        }
        this.parameters.put(name, parameterMetaInfo);
    }

}
