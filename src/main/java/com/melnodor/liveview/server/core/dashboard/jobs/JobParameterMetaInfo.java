/*
 * Carries one job parameter's name, description, type and required flag as a plain bean. It has a
 * full constructor, and a no-argument one for filling the fields through setters.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

/**
 * Describes one parameter of a job, as declared by {@link JobParameterInfo} on the job's field.
 */
public class JobParameterMetaInfo {

    private String name;
    private String description;
    /**
     * The type is held as a name string, not as a class.
     */
    private String type;
    /**
     * Stays false unless it is set, including after the no-argument constructor.
     */
    private boolean required;

    public JobParameterMetaInfo() {
    }

    public JobParameterMetaInfo(String name, String description, String type, boolean required) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
