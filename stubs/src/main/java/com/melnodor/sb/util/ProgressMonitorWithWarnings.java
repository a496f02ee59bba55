/*
 * Stand-in for the engine's progress monitor that also collects warnings while an application is
 * read.
 */
package com.melnodor.sb.util;

public interface ProgressMonitorWithWarnings {

    void warning(String message);

    /** A monitor that drops every warning. */
    static ProgressMonitorWithWarnings nullMonitor() {
        return message -> { };
    }
}
