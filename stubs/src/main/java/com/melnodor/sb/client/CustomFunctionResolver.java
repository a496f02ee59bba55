/*
 * Stand-in for the engine's annotation of a custom function: it names the static method that the
 * engine calls with the argument types to learn the function's return type.
 */
package com.melnodor.sb.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomFunctionResolver {
    String value();
}
