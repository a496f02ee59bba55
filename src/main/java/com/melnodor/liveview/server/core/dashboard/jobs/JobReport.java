/*
 * Pairs a job's output with its progress in one JSON bean; a null part is left out of the JSON, so
 * a report may carry only one of them.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class JobReport {

    private JobProgress progress;

    private Object output;

    public JobReport() {
    }

    public JobReport(Object output, JobProgress progress) {
        this.progress = progress;
        this.output = output;
    }

    public JobProgress getProgress() {
        return this.progress;
    }

    public void setProgress(JobProgress progress) {
        this.progress = progress;
    }

    public Object getOutput() {
        return this.output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }

}
