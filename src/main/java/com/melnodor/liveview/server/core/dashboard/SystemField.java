package com.melnodor.liveview.server.core.dashboard;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to mark fields inherent to the internal behaviour of the entity.<br>
 * Those fields might need special treatment when persisted or retrieved.<br>
 * For this reason in some cases they could be omitted from the final data structures.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SystemField {

  boolean primary() default false;

  boolean identity() default false;

  String name() default "";

}
