/*
 * Field annotation carrying an option, a name and a description, kept at runtime so reflection can
 * read it.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JobParameterValue {

    String option();
    
    String name();
    
    String description();
}
