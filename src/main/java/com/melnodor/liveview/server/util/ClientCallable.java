/*
 * Marks methods with the permission a client needs to call them; runtime retention lets reflection
 * read it.
 */
package com.melnodor.liveview.server.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ClientCallable {

	String permission();

}
