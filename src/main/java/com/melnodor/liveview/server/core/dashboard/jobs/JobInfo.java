package com.melnodor.liveview.server.core.dashboard.jobs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.core.MediaType;

/**
 * Describes a job.  The output can be written in the formats given by the
 * MediaType Strings in produces, each of the form:
 * type "/" subtype
 *
 * Example: produces = "application/json"
 * Example: produces = "image/png"
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JobInfo {

    /**
     * Key under which JobFactory registers and looks up the job. It must be unique across scanned
     * jobs.
     */
    String name();

    String displayName();

    String description();

    /**
     * Each entry must parse as a media type.
     */
    String[] produces() default {MediaType.APPLICATION_JSON};

}
