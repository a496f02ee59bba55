/*
 * Stand-in for the transactional memory's mark of a field kept as a serialized copy.
 */
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ByValue {
}
