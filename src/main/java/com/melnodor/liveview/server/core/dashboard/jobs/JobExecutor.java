/*
 * Runs jobs either on the caller's thread or on one background thread, and tracks each background
 * run by a random UUID string so later calls can read the job's name, parameter values, progress
 * monitor and output, or cancel it. start must run before executeASync or stop, because the
 * executor is created there. Jobs submitted asynchronously run one at a time in submission order,
 * since the executor has a single thread.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.shiro.authz.UnauthorizedException;

public class JobExecutor {

    /**
     * Keyed by the id returned from executeASync; entries leave only through cancelJob, so
     * finished jobs stay queryable.
     */
    private Map<String, JobRunInfo> runningJobs = new HashMap<String, JobRunInfo>();
    private ExecutorService executor;


    public JobExecutor() {
    }

    public void start() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Runs on the calling thread, so the job's exceptions reach the caller directly rather than
     * wrapped.
     */
    public JobOutput executeSync(Job job) throws JobException, MissingJobParameterException, UnauthorizedException {
        return job.call();
    }

    public String executeASync(Job job) throws JobException, MissingJobParameterException {
        JobRunInfo runInfo = new JobRunInfo(job);
        runInfo.future = this.executor.submit(job);
        this.runningJobs.put(runInfo.id, runInfo);
        return runInfo.id;
    }

    public String getJobName(String id) {
        JobRunInfo jobRunInfo = this.runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        return jobRunInfo.job.getClass().getAnnotation(JobInfo.class).name();
    }

    public Map<String, String> getJobParameters(String id) throws IllegalArgumentException, IllegalAccessException {
        JobRunInfo jobRunInfo = this.runningJobs.get(id);
        if (jobRunInfo == null) {
            return Collections.emptyMap();
        }
        Map<String, String> parameters = new HashMap<String, String>();
        // Only fields declared directly on the job's concrete class are read, and each value
        // becomes text through String.valueOf, so a null field shows as "null".
        Field[] declaredFields = jobRunInfo.job.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            JobParameterInfo jobParameterAnnotation = field.getAnnotation(JobParameterInfo.class);
            if (jobParameterAnnotation != null) {
                parameters.put(jobParameterAnnotation.name(), String.valueOf(field.get(jobRunInfo.job)));
            }
        }
        return parameters;
    }

    public JobProgressMonitor getJobProgress(String id) {
        JobRunInfo jobRunInfo = this.runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        // Null when no monitor was set and the job's call has not run yet, since call installs a
        // NullJobProgressMonitor only at that point.
        return jobRunInfo.job.progressMonitor;
    }

    public JobOutput getJobOutput(String id) throws InterruptedException, ExecutionException {
        JobRunInfo jobRunInfo = this.runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        // Blocks until the job finishes; an exception thrown by the job arrives wrapped in
        // ExecutionException.
        return jobRunInfo.future.get();
    }

    public JobOutput getJobOutput(String id, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        JobRunInfo jobRunInfo = this.runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        return jobRunInfo.future.get(timeout, unit);
    }

    public void cancelJob(String id) {
        JobRunInfo jobRunInfo = this.runningJobs.get(id);
        if (jobRunInfo != null) {
            // true interrupts the job's thread if it is running; the id is then forgotten, so
            // later lookups return null or an empty map.
            jobRunInfo.future.cancel(true);
            this.runningJobs.remove(id);
        }
    }

    public void stop() {
        // Jobs already queued still run; the wait for them is bounded to one minute.
        this.executor.shutdown();
        try {
            this.executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class JobRunInfo {
        private String id;
        private Job job;
        private Future<JobOutput> future;

        public JobRunInfo(Job job) {
            this.id = UUID.randomUUID().toString();
            this.job = job;
        }
    }
}
