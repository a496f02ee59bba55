/*
 * Exposes job handling as REST endpoints under "jobs": listing job metadata, running a named job
 * synchronously and returning its output, or starting it asynchronously and returning an id. That
 * id is then used to read progress, fetch output with a timeout, or cancel the job. Each request
 * body is a map of string parameters, where "name" selects the job's metadata and the rest are
 * written into the job instance through bean setters found by introspection. The output media type
 * comes from matching the Accept header against the types the job declares. Stream outputs are
 * copied to the response by the inner JobOutputStream.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.jobs.Job;
import com.melnodor.liveview.server.core.dashboard.jobs.JobExecutor;
import com.melnodor.liveview.server.core.dashboard.jobs.JobFactory;
import com.melnodor.liveview.server.core.dashboard.jobs.JobMetaInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobParameterMetaInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgress;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.WebJobProgressMonitor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("jobs")
public class JobResource extends BaseResource
{
    /**
     * Used for this class's own error logging and also handed to the base class, whose inherited
     * logger field is used in the authorization branches.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JobResource.class);

    @Resource
    private JobFactory jobFactory;
    @Resource
    private JobExecutor jobExecutor;

    protected JobResource() 
    {
        super(LOGGER);
    }

    @GET
    @Path("info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJobMetaInfo(@QueryParam("name") String nameOrPattern)
    {
        // When nothing matches, the method answers 200 with no body rather than an empty JSON
        // array.
        Collection<JobMetaInfo> jobMetaInfos = jobFactory.getJobMetaInfos(nameOrPattern);
        if(jobMetaInfos.isEmpty()) {
            return Response.ok().build();
        }
        return Response.ok(jobMetaInfos.toArray(new JobMetaInfo[jobMetaInfos.size()])).build();
    }

    /**
     * Create and submit a Job for execution with the given job detail parameters.  This job will be run synchronously and the
     * request thread will block until the job is FINISHED.
     * 
     * @param headers
     * @param jobDetails
     * @return Response output of the job
     */
    @POST
    @Path("sync")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createJobAndExecuteSync(@Context HttpHeaders headers, Map<String, String> jobDetails)
    {
        JobMetaInfo metaInfo;
        try {
            // A missing "name" entry raises IllegalArgumentException, which becomes a 400 with the
            // message in the body.
            metaInfo = getJobMetaInfo(SecurityUtils.getSubject(), jobDetails);
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap(e.getMessage(), e)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        if(metaInfo == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Unknown Job", null)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // The media type is resolved before the job is built, so an unacceptable Accept header
        // gives 415 without running anything.
        MediaType outputType = getOutputMediaType(headers, metaInfo);
        if(outputType == null) {
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }
        try {
            // No progress monitor is given, so this job never exposes progress through the
            // progress endpoint.
            Job job = createJob(SecurityUtils.getSubject(), metaInfo, jobDetails, null);
            JobOutput output = jobExecutor.executeSync(job);
            if(output == null) {
                return Response.ok().build();
            }
            try {
                Object entity = output.getEntity(outputType);
                if(entity instanceof InputStream) {
                    Response.ResponseBuilder responseBuilder = Response.ok(new JobOutputStream((InputStream)entity), outputType);
                    // A length of -1 means unknown, so no content-length header is set and the
                    // container decides how to frame the body.
                    if(output.getLength(outputType) != -1) {
                        responseBuilder.header("content-length", output.getLength(outputType));
                    }
                    if(output.getName() != null) {
                        responseBuilder.header("content-disposition", "attachment; filename = " + output.getName());
                    }
                    return responseBuilder.build();
                }
                return Response.ok(entity, outputType).build();
            } catch(IllegalArgumentException e) {
                return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
            }
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap(e.getMessage(), e)).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to execute %s", jobDetails.get("name").toString());
            logger.error(msg, e);
            return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, null)).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception e) {
            // metaInfo and outputType are both non-null here, because null values returned
            // earlier.
            LOGGER.error(metaInfo.getName() + " failed", e);
            Object entity = toMap(e.getMessage(), e);
            // A client that did not accept JSON gets the stack trace as text in its own chosen
            // type instead of a JSON map.
            if(!outputType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                entity = toString(e);
            }
            return Response.serverError().entity(entity).type(outputType).build();
        }
    }

    /**
     * Captures the full printed stack trace, including causes, as text for non-JSON error bodies.
     */
    private String toString(Exception e)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(outputStream));
        return outputStream.toString();
    }

    /**
     * returns the best outputType for the output of the job, otherwise null
     * 
     * @param headers
     * @param metaInfo
     * @return MediaType
     */
    private MediaType getOutputMediaType(HttpHeaders headers, JobMetaInfo metaInfo)
    {
        List<MediaType> acceptableMediaTypes = headers.getAcceptableMediaTypes();
        MediaType[] supportedMediaTypes = metaInfo.getContentTypesAsMediaType();
        if(supportedMediaTypes == null || supportedMediaTypes.length == 0) {
            // default application/json
            supportedMediaTypes = new MediaType[] { MediaType.APPLICATION_JSON_TYPE };
        }

        // first acceptable media type supported by the job wins
        for(MediaType acceptableMediaType : acceptableMediaTypes) {
            for(MediaType supportedMediaType : supportedMediaTypes) {
                if(acceptableMediaType.isCompatible(supportedMediaType)) {
                    return supportedMediaType;
                }
            }
        }
        return null;
    }

    /**
     * <p>Create and submit a Job with the given job detail parameters.  Return the job id used to identify the job in later
     * job operations.  This job will run asynchronously and the request thread will terminate immediately with the job id.
     * The caller is responsible for tracking the state of the Job and retrieve the output accordingly through the following operations:</p>
     * 
     * <ul>
     * <li>{@link #deleteJob(String)}
     * <li>{@link #getJobOutput(HttpHeaders, String, long)}
     * <li>{@link #getJobProgress(String)}
     * </ul>
     * 
     * @param uriInfo
     * @param jobDetails
     * @return Response with the job id
     */
    @POST
    @Path("async")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createJobAndExecuteASync(@Context UriInfo uriInfo, Map<String, String> jobDetails)
    {
        JobMetaInfo metaInfo;
        try {
            metaInfo = getJobMetaInfo(SecurityUtils.getSubject(), jobDetails);
        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap(e.getMessage(), e)).build();
        }
        if(metaInfo == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Unknown Job", null)).build();
        }
        try {
            // The monitor is held by the job, and the executor later hands it back through
            // getJobProgress for this job's id.
            WebJobProgressMonitor progressMonitor = new WebJobProgressMonitor(new JobProgress());
            Job job = createJob(SecurityUtils.getSubject(), metaInfo, jobDetails, progressMonitor);
            String jobId = jobExecutor.executeASync(job);
            // Responds 201 with a Location of /jobs/{id} under the base URI and the bare id as the
            // body. Error bodies here carry no explicit type and rely on @Produces JSON.
            URI uri = uriInfo.getBaseUriBuilder().path("/jobs/" + jobId).build();
            return Response.created(uri).entity(jobId).build();

        } catch (IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap(e.getMessage(), e)).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to execute %s", jobDetails.get("name").toString());
            logger.error(msg, e);
            return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, null)).build();
        } catch (Exception e) {
            return Response.serverError().entity(toMap(e.getMessage(), e)).build();
        }
    }

    /**
     * Only "name" is read here, and it is required. An unknown name yields null from the factory,
     * which callers turn into "Unknown Job".
     */
    private JobMetaInfo getJobMetaInfo(Subject subject, Map<String, String> jobDetails)
    {
        String value = getValue(jobDetails, "name", true);
        return jobFactory.getJobMetaInfo(value);
    }

    /**
     * Builds a configured job: the factory instance gets the subject, then a logger named after
     * the job's concrete class. That same logger is shared with the monitor, so progress messages
     * log under the job. Each declared parameter is then copied from the request map, and keys
     * that are not declared parameters are ignored. For example, a field annotated with name
     * "limit" on int maxRows with setMaxRows receives parse(int, "25") = 25. Finally the inherited
     * store factory, metadata service and monitor are attached. Reflection failures propagate as
     * Exception and become a 500.
     */
    private Job createJob(Subject subject, JobMetaInfo jobMetaInfo, Map<String, String> jobDetails, WebJobProgressMonitor progressMonitor) throws IllegalArgumentException, Exception
    {
        Job job = jobFactory.createJob(jobMetaInfo.getName());
        job.setSubject(subject);
        Logger jobLogger = LoggerFactory.getLogger(job.getClass());
        job.setLogger(jobLogger);
        if(progressMonitor != null) {
            progressMonitor.setLogger(jobLogger);
        }
        BeanInfo beanInfo = Introspector.getBeanInfo(job.getClass());

        for(JobParameterMetaInfo jobParameter : jobMetaInfo.getParameters().values()) {
            // A required parameter that is absent throws here, so the job is not returned and the
            // caller answers 400.
            String value = getValue(jobDetails, jobParameter.getName(), jobParameter.isRequired());
            if(value != null) {
                PropertyDescriptor descriptor = getDescriptor(beanInfo, jobParameter.getName());
                if(descriptor == null) {
                    throw new IllegalArgumentException("Missing " +  jobParameter.getName() + " as a property in " + job.getClass());
                }
                if(descriptor.getWriteMethod() == null) {
                    throw new IllegalArgumentException("Missing setter for " +  jobParameter.getName() + " in " + job.getClass());
                }
                if(descriptor != null) {
                    descriptor.getWriteMethod().invoke(job, parse(descriptor.getPropertyType(), value));
                }
            }
        }
        job.setPersistentStoreFactory(storeFactory);
        job.setMetaDataService(metaDataService);
        job.setProgressMonitor(progressMonitor);
        return job;
    }

    @GET
    @Path("{jobid}/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJobProgress(@PathParam("jobid") String jobId)
    {
        JobProgressMonitor jobProgress = jobExecutor.getJobProgress(jobId);
        // Unknown ids give 404, and so do monitors that are not the web kind, including the null
        // monitor of a sync-created job.
        if(jobProgress == null || !(jobProgress instanceof WebJobProgressMonitor)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(((WebJobProgressMonitor)jobProgress).getJobProgress()).build();
    }

    /**
     * getJobOutput will return the output of the job execution blocking for up to 5s | timeout.
     * 
     * @param headers
     * @param jobId
     * @param timeout
     * @return 404 if jobId is unknown
     */
    @GET
    @Path("{jobid}")
    public Response getJobOutput(@Context HttpHeaders headers, 
                                 @PathParam("jobid") String jobId,
                                 @DefaultValue("5000") @QueryParam("timeout") long timeout
                                 )
    {
        // Any other value, including 0, is passed on to the executor unchanged.
        if(timeout == -1) {
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap("Invalid timeout", null)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        // The monitor lookup serves only to test whether the id is known, so that unknown ids give
        // 404 before any waiting.
        JobProgressMonitor jobProgress = jobExecutor.getJobProgress(jobId);
        if(jobProgress == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The job's metadata is found again by the name the executor recorded, because the
        // original request map is gone.
        MediaType outputType = getOutputMediaType(headers, jobFactory.getJobMetaInfo(jobExecutor.getJobName(jobId)));
        if(outputType == null) {
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }

        try {
            // Blocks for at most timeout milliseconds, for example the default 5000.
            JobOutput output = jobExecutor.getJobOutput(jobId, timeout, TimeUnit.MILLISECONDS);
            if(output == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            try {
                Object entity = output.getEntity(outputType);
                if(entity instanceof InputStream) {
                    Response.ResponseBuilder responseBuilder = Response.ok(new JobOutputStream((InputStream)entity), outputType);
                    if(output.getLength(outputType) != -1) {
                        responseBuilder.header("content-length", output.getLength(outputType));
                    }
                    if(output.getName() != null) {
                        responseBuilder.header("content-disposition", "attachment; filename = " + output.getName());
                    }
                    return responseBuilder.build();
                }

                return Response.ok(entity, outputType).build();
            } catch(IllegalArgumentException e) {
                return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
            }
        } catch (TimeoutException e) {
            // A job that has not finished in time also answers 404, so callers cannot tell "not
            // ready" from "unknown" by status alone.
            return Response.status(Response.Status.NOT_FOUND).build();

        } catch (ExecutionException e) {
            // The executor wraps the job's own failure, so an authorization failure inside the job
            // appears as the cause and maps to 403.
            if(e.getCause() instanceof UnauthorizedException) {
                String msg = String.format("Not authorized to execute %s", jobExecutor.getJobName(jobId));
                logger.error(msg, e);
                return Response.status(Response.Status.FORBIDDEN).entity(toMap(msg, null)).type(MediaType.APPLICATION_JSON_TYPE).build();
            }
            LOGGER.error("Job[id=" + jobId + "] failed", e);
            Object entity = toMap(e.getMessage(), e);
            if(!outputType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                entity = toString(e);
            }
            return Response.serverError().entity(entity).type(outputType).build();

        } catch (Exception e) {
            // Covers failures other than the job's own, such as interruption while waiting.
            String message = "Failed to get output of job[id=" + jobId + "]";
            LOGGER.error(message, e);
            Object entity = toMap(e.getMessage(), e);
            if(!outputType.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                entity = toString(e);
            }
            return Response.serverError().entity(entity).type(outputType).build();
        }
    }

    @DELETE
    @Path("{jobid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteJob(@PathParam("jobid") String jobId)
    {
        JobProgressMonitor jobProgress = jobExecutor.getJobProgress(jobId);
        if(jobProgress == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Responds 200 once the cancel call returns. The response does not report whether the job
        // was still running.
        jobExecutor.cancelJob(jobId);
        return Response.ok().build();
    }

    /**
     * An absent optional parameter yields null and is skipped by createJob. An empty string counts
     * as present and goes to parse.
     */
    private String getValue(Map<String, String> parameters, String name, boolean required) throws IllegalArgumentException
    {
        String value = parameters.get(name);
        if(required && value == null) {
            throw new IllegalArgumentException("Missing [" + name + "]");
        }
        if(value == null) {
            return null;
        }
        return value;
    }

    /**
     * Resolves a parameter name to a bean property by walking from the job's concrete class up
     * through Job superclasses, looking for a field whose JobParameterInfo name equals the
     * parameter name. The property must be named after the field, not after the annotation. If a
     * matching annotated field has no such property, the search continues, and null results only
     * when every class is exhausted.
     */
    private PropertyDescriptor getDescriptor(BeanInfo beanInfo, String jobParameterName) throws IntrospectionException
    {
        Class<?> beanClass = beanInfo.getBeanDescriptor().getBeanClass();

        while(beanClass != null) {
            for(Field field : beanClass.getDeclaredFields()) {
                JobParameterInfo jobParameterAnnotation = field.getAnnotation(JobParameterInfo.class);
                if(jobParameterAnnotation == null) {
                    continue;
                }
                if(jobParameterAnnotation.name().equals(jobParameterName)) {
                    for(PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
                        if(propertyDescriptor.getName().equals(field.getName())) {
                            return propertyDescriptor;
                        }
                    }
                }
            }
            // The walk stops once the superclass is no longer a Job type, so fields declared on
            // Job itself are still searched but those on its ancestors are not.
            if(Job.class.isAssignableFrom(beanClass.getSuperclass())) {
                beanClass = beanClass.getSuperclass().asSubclass(Job.class);
            } else {
                beanClass = null;
            }
        }

        return null;
    }

    /**
     * Converts by the setter's declared type. Only the listed primitives, String and File are
     * handled, so boxed types such as Integer reach the final throw.
     */
    private Object parse(Class<?> type, String value)
    {
        if(type.equals(boolean.class)) {
            // Boolean.parseBoolean yields false for anything other than "true" in any letter case.
            // It never fails.
            return Boolean.parseBoolean(value);
        } else if(type.equals(long.class)) {
            // A malformed number throws NumberFormatException, which is an
            // IllegalArgumentException, so the request ends as 400.
            return Long.parseLong(value);
        } else if(type.equals(float.class)) {
            return Float.parseFloat(value);
        } else if(type.equals(int.class)) {
            return Integer.parseInt(value);
        } else if(type.equals(double.class)) {
            return Double.parseDouble(value);
        } else if(type.equals(String.class)) {
            return value;
        } else if(type.equals(File.class)) {
            return new File(value);
        }
        throw new IllegalArgumentException("unknown type [" + type.getTypeName() + "]"); 
    }

    /**
     * Streams the job's output into the response body.
     * 
     */
    private class JobOutputStream implements StreamingOutput
    {
        private InputStream inputStream;

        public JobOutputStream(InputStream inputStream) 
        {
            this.inputStream = inputStream;
        }

        @Override
        public void write(OutputStream output) throws IOException, WebApplicationException 
        {
            try {
                byte [] data = new byte[5 * 1024];
                int read = inputStream.read(data);
                while (read != -1) {
                    output.write(data, 0, read);
                    read = inputStream.read(data);
                }
            } finally {
                output.flush();
                inputStream.close();
            }
        }
    }
}
