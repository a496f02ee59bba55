/*
 * Stand-in for the engine's helper that gives the calling thread's stack.
 */
package com.melnodor.sb.util;

public final class GetStackTrace {
    private GetStackTrace() {
    }

    /** The frames of the calling thread, its caller first. */
    public static StackTraceElement[] get() {
        StackTraceElement[] all = Thread.currentThread().getStackTrace();
        return java.util.Arrays.copyOfRange(all, Math.min(2, all.length), all.length);
    }
}
