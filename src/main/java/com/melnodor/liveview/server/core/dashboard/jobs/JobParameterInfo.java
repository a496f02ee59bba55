/*
 * Marks a job field as a named parameter; JobFactory lists it in the job's metadata and
 * JobExecutor reads its current value.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JobParameterInfo {

    String name();

    String description();

    boolean required() default false;
}
