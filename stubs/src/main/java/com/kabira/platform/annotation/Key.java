/*
 * Stand-in for the transactional memory's key of a managed class: its name and fields.
 */
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key {
    String name();

    String[] fields();

    boolean unique() default true;

    boolean ordered() default false;

    boolean mutable() default false;
}
