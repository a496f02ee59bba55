/*
 * Holds one entry of a job's progress log as a plain bean. The class annotation leaves null fields
 * out of its JSON, so an INFO entry built with the two-argument constructor has no details field.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One line of a job's progress log: the task it belongs to, its kind, the message and, for
 * errors, the details.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobLog {

    /**
     * The two kinds of entry: INFO for progress and ERROR for failures.
     */
    public enum TYPE {
        INFO, ERROR
    }

    private String task;
    private TYPE type;
    private String message;
    private String details;

    /**
     * The no-argument constructor and the setters let an entry be filled field by field.
     */
    public JobLog() {
    }

    /**
     * Makes an INFO entry whose details are null.
     */
    public JobLog(String task, String message) {
        this(task, TYPE.INFO, message, null);
    }

    public JobLog(String task, TYPE type, String message, String details) {
        this.task = task;
        this.type = type;
        this.message = message;
        this.details = details;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
