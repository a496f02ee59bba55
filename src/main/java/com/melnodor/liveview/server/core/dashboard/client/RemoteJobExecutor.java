/*
 * Runs a named job on a remote server through the Jersey client, either synchronously by posting
 * to admin/jobs/sync or asynchronously by posting to admin/jobs/async and returning a JobFuture
 * that polls progress and output by the job id the server sends back. Job parameters are flattened
 * to strings first, with File values replaced by the id that uploadParameter returns. Every
 * response goes through readResponse, which turns error statuses into exceptions and copies stream
 * results into memory. The executingJob flag is checked and set under the instance lock, so a
 * second call is rejected only while another call is in progress, and close deletes the last async
 * job on the server.
 */
package com.melnodor.liveview.server.core.dashboard.client;

import com.melnodor.liveview.server.core.dashboard.jobs.JobLog;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgress;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.authz.UnauthorizedException;

public class RemoteJobExecutor implements JobExecutor {

    private LiveViewWebConnection connection;
    /**
     * Written outside the lock in the finally blocks and in close, so volatile is what makes those
     * resets visible to the next thread that checks the flag.
     */
    private volatile boolean executingJob;
    private String jobName;
    /**
     * Id of the most recent async job returned by the server, kept only so close can delete that
     * job.
     */
    private String jobId;

    public RemoteJobExecutor(LiveViewWebConnection connection, String jobName) {
        this.connection = connection;
        this.jobName = jobName;
        this.executingJob = false;
    }

    @Override
    public <T> T execute_sync(Map<String, Object> jobParameters, String outputType, Class<T> c)
            throws IllegalArgumentException, UnauthorizedException, IOException {
        // The check and the set happen together under the lock so two threads cannot both see
        // false; the flag is cleared in finally, so it guards only the length of this call.
        synchronized (this) {
            if (executingJob) {
                throw new IllegalStateException("job is already running");
            }
            executingJob = true;
        }
        List<String> uploadedParamIds = new LinkedList<>();
        try {
            Map<String, String> jobDetails = new HashMap<>();
            jobDetails.put("name", jobName);

            // Parameters are added after the name, so a job parameter whose key is "name"
            // overwrites the job name in the posted map.
            jobDetails.putAll(convertJobParameters(jobParameters, uploadedParamIds));

            WebResource.Builder webResource = connection.createResourceBuilder("admin/jobs/sync");
            ClientResponse response = webResource
                    .accept(outputType == null ? MediaType.APPLICATION_JSON : outputType)
                    .post(ClientResponse.class, jobDetails);

            // Error statuses leave readResponse as exceptions; 204 and 404 both come back as null.
            return readResponse(response, c);

        } finally {
            executingJob = false;
        }
    }

    @Override
    public JobFuture execute_async(Map<String, Object> jobParameters, String outputType, Class<?> c)
            throws IllegalArgumentException, UnauthorizedException, IOException {
        synchronized (this) {
            if (executingJob) {
                throw new IllegalStateException("job is already running");
            }
            executingJob = true;
        }
        List<String> uploadedParamIds = new LinkedList<>();
        try {
            Map<String, String> jobDetails = new HashMap<>();
            jobDetails.put("name", jobName);
            jobDetails.put("progress", "true");

            jobDetails.putAll(convertJobParameters(jobParameters, uploadedParamIds));

            WebResource.Builder webResource = connection.createResourceBuilder("admin/jobs/async");
            // The server answers with the job id as a plain string body; the local copy is
            // captured by the future below, so the future keeps polling its own job even if the
            // field is later overwritten by another call.
            String jobId = webResource.post(String.class, jobDetails);
            this.jobId = jobId;
            return new JobFuture() {

                // Number of log entries this future has already handed out, used as the start
                // offset of the next read.
                int progressLogsRead;

                {
                    progressLogsRead = 0;
                }

                @Override
                public JobProgress getProgress() {
                    WebResource.Builder builder =
                            connection.createResourceBuilder("admin/jobs/" + jobId + "/progress");
                    return builder.get(JobProgress.class);
                }

                @Override
                public List<JobLog> getUnreadProgressLogs() {
                    JobProgress progress = getProgress();
                    // Each call fetches the full progress and returns only the entries past the
                    // offset; for example with 3 already read and 5 logs on the server, entries 3
                    // and 4 are returned and the offset becomes 5.
                    List<JobLog> unreadLogs =
                            progress.getLogs().subList(progressLogsRead, progress.getLogs().size());

                    progressLogsRead += unreadLogs.size();

                    return unreadLogs;
                }

                @SuppressWarnings("unchecked")
                @Override
                public <T> T getOutput(Long timeout)
                        throws IllegalArgumentException, UnauthorizedException, IOException {

                    // A plain WebResource is used here rather than a builder so the optional query
                    // parameter can be added before accept.
                    WebResource webResource = connection.createWebResource("admin/jobs/" + jobId);

                    // With a null timeout no parameter is sent; otherwise the number is passed in
                    // its string form and the server decides how to use it.
                    if (timeout != null) {
                        webResource = webResource.queryParam("timeout", timeout.toString());
                    }

                    ClientResponse response = webResource
                            .accept(outputType == null ? MediaType.APPLICATION_JSON : outputType)
                            .get(ClientResponse.class);
                    // The class captured from execute_async is Class<?>, so the result is cast to
                    // the caller's T without any check.
                    return (T) readResponse(response, c);
                }
            };
        } catch (UniformInterfaceException e) {
            // The failed response is passed through readResponse so 400, 415, 403 and 500 bodies
            // surface as IllegalArgumentException, UnauthorizedException or IOException; for other
            // statuses the original exception is rethrown.
            readResponse(e.getResponse(), InputStream.class);
            throw e;
        } finally {
            // Cleared on success as well, so another call can be made while the first job is still
            // running remotely.
            executingJob = false;
        }
    }

    /**
     * Builds the string map that is posted: File values are swapped for an uploaded parameter id,
     * which is also added to convertedValues, and every other value is converted to text.
     */
    private Map<String, String> convertJobParameters(
            Map<String, Object> parameters, List<String> convertedValues) throws IOException {

        Map<String, String> convertedParams = new HashMap<>();

        for (Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() instanceof File) {
                String uploadedParameterId = uploadParameter((File) entry.getValue());
                convertedValues.add(uploadedParameterId);
                convertedParams.put(entry.getKey(), uploadedParameterId);
            } else {
                // String.valueOf turns a null value into "null" and an Integer 5 into "5".
                convertedParams.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return convertedParams;
    }

    @SuppressWarnings("unused")
    private String uploadParameter(File file) throws IOException {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("unchecked")
    private <T> T readResponse(ClientResponse response, Class<T> c)
            throws IllegalArgumentException, UnauthorizedException, IOException {
        // Error bodies for these statuses are read as a JSON map, and its "message" entry becomes
        // the exception text, or null if that entry is absent.
        if (response.getStatus() == Status.BAD_REQUEST.getStatusCode()) {
            Map<String, String> details =
                    response.getEntity(new GenericType<Map<String, String>>() {});
            throw new IllegalArgumentException(details.get("message"));
        } else if (response.getStatus() == Status.UNSUPPORTED_MEDIA_TYPE.getStatusCode()) {
            Map<String, String> details =
                    response.getEntity(new GenericType<Map<String, String>>() {});
            throw new IllegalArgumentException(details.get("message"));
        } else if (response.getStatus() == Status.FORBIDDEN.getStatusCode()) {
            Map<String, String> details =
                    response.getEntity(new GenericType<Map<String, String>>() {});
            throw new UnauthorizedException(details.get("message"));
        } else if (response.getStatus() == Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
            Map<String, String> details =
                    response.getEntity(new GenericType<Map<String, String>>() {});
            throw new IOException(details.get("message"));
        } else if (response.getStatus() == Status.NO_CONTENT.getStatusCode()) {
            return null;
        } else if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
            // The response is closed to release the connection because no entity is read; the
            // caller cannot tell this null from the 204 case.
            response.close();
            return null;
        } else if (response.getHeaders().containsKey("content-disposition")
                || InputStream.class.isAssignableFrom(c)) {
            // buffer the whole entity so the caller gets a stream independent of the connection
            try (InputStream inputStream = response.getEntityInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The entity is copied in 5120-byte chunks until read returns -1.
                byte data[] = new byte[5120];
                int count = inputStream.read(data);
                while (count != -1) {
                    bos.write(data, 0, count);
                    count = inputStream.read(data);
                }
                // If only the content-disposition header chose this branch and c is not an
                // InputStream type, c.cast throws ClassCastException.
                return c.cast(new ByteArrayInputStream(bos.toByteArray()));
            }
        } else {
            // Any other status, including 200, is deserialized straight into c.
            return response.getEntity(c);
        }
    }

    @Override
    public void close() {
        // A delete is sent only after an async submission; jobId is cleared in finally, so a
        // second close does not repeat the delete, and a UniformInterfaceException from the delete
        // is ignored.
        if (jobId != null) {
            try {
                connection.createResourceBuilder("admin/jobs/" + jobId).delete();
            } catch (UniformInterfaceException e) {

            } finally {
                jobId = null;
            }
        }
        executingJob = false;
    }
}
