/*
 * Runs Job instances locally, either directly on the caller's thread or on a single background
 * thread, and records each async run in an LRUHashMap keyed by a random UUID. Later calls use that
 * id to read the job's name, parameters, progress monitor, status or output, or to cancel it.
 * start must run before executeASync because the executor is created there, and stop shuts it
 * down. An id that is not in the map gives null, or an empty map for parameters.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.utils.LRUHashMap;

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

public class CoreJobExecutor {

    /**
     * The future is assigned only after submission, so it is filled in before the entry is put
     * into the map.
     */
    private class JobRunInfo {

        private String id;
        private Job job;
        private Future<JobOutput> future;

        public JobRunInfo(Job job) {
            this.id = UUID.randomUUID().toString();
            this.job = job;
        }

    }

    private LRUHashMap<String, JobRunInfo> runningJobs;

    private ExecutorService executor;

    public CoreJobExecutor() {
        runningJobs = new LRUHashMap<>(LVWebProperties.JOBS_CACHE_SIZE);
    }

    public void start() {
        // With a single thread, async jobs run one at a time in submission order and later ones
        // wait in the queue.
        this.executor = Executors.newSingleThreadExecutor();
    }

    public JobOutput executeSync(Job job)
            throws IllegalArgumentException, UnauthorizedException, JobException {
        // Runs on the caller's thread and is never put into the map, so it has no id and none of
        // the lookups can see it.
        return job.call();
    }

    public String executeASync(Job job)
            throws IllegalArgumentException, UnauthorizedException, JobException {
        JobRunInfo runInfo = new JobRunInfo(job);
        runInfo.future = executor.submit(job);
        runningJobs.put(runInfo.id, runInfo);
        return runInfo.id;
    }

    public String getJobName(String id) {
        JobRunInfo jobRunInfo = runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        // The name comes from the JobInfo annotation on the job's class, not from the job
        // instance.
        return jobRunInfo.job.getClass().getAnnotation(JobInfo.class).name();
    }

    public Map<String, String> getJobParameters(String id)
            throws IllegalArgumentException, IllegalAccessException {
        JobRunInfo jobRunInfo = runningJobs.get(id);
        if (jobRunInfo == null) {
            return Collections.emptyMap();
        }

        Map<String, String> parameters = new HashMap<>();
        // Only fields declared on the job's own class are scanned, not inherited ones;
        // setAccessible is never called, so annotated fields must be accessible from here or
        // field.get throws IllegalAccessException, and null values become "null".
        Field[] declaredFields = jobRunInfo.job.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            JobParameterInfo jobParameterAnnotation = field.getAnnotation(JobParameterInfo.class);
            if (jobParameterAnnotation != null) {
                parameters.put(jobParameterAnnotation.name(),
                        String.valueOf(field.get(jobRunInfo.job)));
            }
        }
        return parameters;
    }

    public JobProgressMonitor getJobProgress(String id) {
        JobRunInfo jobRunInfo = runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        // Returns the job's own monitor object, so callers see its progress as it changes.
        return jobRunInfo.job.progressMonitor;
    }

    public Job.STATUS getJobStatus(String id) {
        JobRunInfo jobRunInfo = runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        return jobRunInfo.job.getStatus();
    }

    public JobOutput getJobOutput(String id) throws InterruptedException, ExecutionException {
        JobRunInfo jobRunInfo = runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        return jobRunInfo.future.get();

    }

    public JobOutput getJobOutput(String id, long timeout, TimeUnit unit)
            throws ExecutionException {
        JobRunInfo jobRunInfo = runningJobs.get(id);
        if (jobRunInfo == null) {
            return null;
        }
        try {
            // Null is returned for an unknown id, on timeout and on interrupt alike; the interrupt
            // flag is set again so callers can still see it.
            return jobRunInfo.future.get(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (TimeoutException e) {
            return null;
        }
    }

    public void cancelJob(String id) {
        JobRunInfo jobRunInfo = runningJobs.get(id);
        if (jobRunInfo != null) {
            // cancel(true) interrupts the worker if the job is running, and removing the entry
            // makes every later lookup for this id return null.
            jobRunInfo.future.cancel(true);
            runningJobs.remove(id);
        }
    }

    public void stop() {
        executor.shutdown();
        try {
            // Waits at most one minute and does not force running jobs to stop, so a job can still
            // be running when this returns.
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
