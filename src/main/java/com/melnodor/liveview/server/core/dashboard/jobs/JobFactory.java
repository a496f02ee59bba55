/*
 * Finds job classes on the classpath at start and lets callers create new instances by name and
 * look up descriptions of them. start scans this factory's own package and its subpackages for
 * classes carrying JobInfo, keeps those that extend Job, and records each under its JobInfo name
 * together with a JobMetaInfo built from the annotation and its JobParameterInfo fields. createJob
 * and the lookup methods only read the maps start fills, so they find nothing before start has
 * run.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class JobFactory {

    private Map<String, Class<? extends Job>> jobs = new HashMap<String, Class<? extends Job>>();
    private Map<String, JobMetaInfo> jobsMetaInfo = new HashMap<String, JobMetaInfo>();

    public JobFactory() {
    }

    public void start() throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(JobInfo.class));
        // The false passed to the provider turns off Spring's default component filters, so only
        // the JobInfo filter selects classes.
        Set<BeanDefinition> candidateJobs = provider.findCandidateComponents(getClass().getPackage().getName());
        for (BeanDefinition candidateJob : candidateJobs) {
            Class<?> clazz = Class.forName(candidateJob.getBeanClassName());
            if (Job.class.isAssignableFrom(clazz)) {
                Class<? extends Job> jobClazz = clazz.asSubclass(Job.class);
                JobInfo annotation = jobClazz.getAnnotation(JobInfo.class);
                String name = annotation.name();
                // When two classes share a name, the one scanned later replaces the earlier one in
                // both maps.
                this.jobs.put(name, jobClazz);
                this.jobsMetaInfo.put(name, generateMetaInfo(jobClazz));
            }
        }
    }

    public Job createJob(String name) throws IllegalArgumentException, JobException {
        Class<? extends Job> jobClass = this.jobs.get(name);
        if (jobClass == null) {
            throw new IllegalArgumentException("Unknown Job");
        }
        try {
            // Each call returns a fresh instance, which needs a reachable no-argument constructor;
            // the caller must still set the store factory and metadata service before calling it.
            return jobClass.newInstance();
        } catch (InstantiationException e) {
            throw new JobException("could not create job", e);
        } catch (IllegalAccessException e) {
            throw new JobException("could not create job", e);
        }
    }

    public JobMetaInfo getJobMetaInfo(String name) {
        return this.jobsMetaInfo.get(name);
    }

    public Collection<JobMetaInfo> getJobMetaInfos(String nameOrPattern) {
        List<JobMetaInfo> requestedInfo = new LinkedList<JobMetaInfo>();
        // A null or blank argument returns every job; otherwise it is a case-insensitive regular
        // expression that must match the whole name, so "exp.*" matches "Export" but "port" does
        // not.
        if ((nameOrPattern == null) || (nameOrPattern.trim().length() == 0)) {
            requestedInfo.addAll(this.jobsMetaInfo.values());
        } else {
            Pattern pattern = Pattern.compile(nameOrPattern, Pattern.CASE_INSENSITIVE);
            for (JobMetaInfo jobMetaInfo : this.jobsMetaInfo.values()) {
                if (pattern.matcher(jobMetaInfo.getName()).matches()) {
                    requestedInfo.add(jobMetaInfo);
                }
            }
        }
        return requestedInfo;
    }

    private JobMetaInfo generateMetaInfo(Class<? extends Job> job) {
        JobInfo jobInfoAnnotation = job.getAnnotation(JobInfo.class);
        MediaType[] outputMediaTypes = new MediaType[jobInfoAnnotation.produces().length];
        int i = 0;
        for (String supportMediaType : jobInfoAnnotation.produces()) {
            // A string MediaType.valueOf cannot parse throws IllegalArgumentException, which makes
            // start fail.
            outputMediaTypes[i++] = MediaType.valueOf(supportMediaType);
        }
        JobMetaInfo jobMetaInfo = new JobMetaInfo(jobInfoAnnotation.name(),
                jobInfoAnnotation.displayName(), jobInfoAnnotation.description(),
                outputMediaTypes
        );

        // collect parameters declared on the job class and on its Job superclasses
        while (job != null) {
            for (Field declaredField : job.getDeclaredFields()) {
                JobParameterInfo jPAnnontation = declaredField.getAnnotation(JobParameterInfo.class);
                if (jPAnnontation != null) {
                    jobMetaInfo.addParameter(new JobParameterMetaInfo(jPAnnontation.name(),
                            jPAnnontation.description(), declaredField.getType().getName(), jPAnnontation.required()));
                }
            }
            // The walk covers Job itself and stops at its superclass Object; a parameter name
            // repeated anywhere in the chain makes addParameter throw.
            if (Job.class.isAssignableFrom(job.getSuperclass())) {
                job = job.getSuperclass().asSubclass(Job.class);
            } else {
                job = null;
            }
        }
        return jobMetaInfo;
    }

    public void stop() {
    }

}
