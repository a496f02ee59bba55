/*
 * Stand-in for the engine's process reader: threads collect the standard output and standard
 * error lines of a process while it runs.
 */
package com.melnodor.sb.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessReader {
    private final Process process;
    private final List<String> stdOut = new ArrayList<>();
    private final List<String> stdErr = new ArrayList<>();
    private final Thread stdOutReader;
    private final Thread stdErrReader;

    public ProcessReader(Process process) {
        this.process = process;
        stdOutReader = read(process.getInputStream(), stdOut);
        stdErrReader = read(process.getErrorStream(), stdErr);
    }

    private static Thread read(InputStream in, List<String> lines) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
                for (String line; (line = r.readLine()) != null;) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                // the process is gone; what was read stays
            }
        }, "ProcessReader");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** The lines written to standard output so far. */
    public String[] getStdOutLines() {
        synchronized (stdOut) {
            return stdOut.toArray(new String[0]);
        }
    }

    public String[] getStdErrLines() {
        synchronized (stdErr) {
            return stdErr.toArray(new String[0]);
        }
    }

    /** Standard output so far, one line a line. */
    public String getStdOut() {
        return String.join(System.lineSeparator(), getStdOutLines());
    }

    public String getStdErr() {
        return String.join(System.lineSeparator(), getStdErrLines());
    }

    public void destroy() {
        process.destroy();
    }

    /** Waits until the process has ended and all its output has been read; returns its exit code. */
    public int waitFor() throws InterruptedException {
        int exit = process.waitFor();
        stdOutReader.join();
        stdErrReader.join();
        return exit;
    }

    public int exitValue() {
        return process.exitValue();
    }
}
