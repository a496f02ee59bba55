/*
 * Snapshot of a job's progress as a JSON bean: an optional progress number and a list of log
 * entries, each left out of the JSON while null.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobProgress {

    private Double progress;

    private List<JobLog> logs;

    public JobProgress() {
    }

    public Double getProgress() {
        return this.progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public List<JobLog> getLogs() {
        return this.logs;
    }

    public void setLogs(List<JobLog> logs) {
        // Copies the given list, so later changes to the caller's list do not show here.
        this.logs = new LinkedList<JobLog>(logs);
    }

    public void addLog(JobLog log) {
        if (this.logs == null) {
            // Created only on the first log, so a report without logs keeps the list null and
            // omits it from JSON.
            this.logs = new LinkedList<JobLog>();
        }
        this.logs.add(log);
    }

}
