/*
 * Stand-in for the engine's collection of generated code, compiled together into one class
 * loader. The stand-in's expressions are interpreted, so nothing is generated: compile gives the
 * loader that already holds the interpreter.
 */
package com.melnodor.sb.appgen;

import java.util.ArrayList;
import java.util.List;

public class AppGenResults {
    private final List<Object> parts = new ArrayList<>();

    public void add(Object part) {
        parts.add(part);
    }

    public AppGenResults compile() {
        return this;
    }

    public ClassLoader getClassLoader() {
        return AppGenResults.class.getClassLoader();
    }
}
