/*
 * Progress monitor whose tasks ignore all work, done and error calls; Job.call installs it when no
 * monitor was set, so job code can report progress without null checks. The stack order rules of
 * the base class still apply.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

public class NullJobProgressMonitor extends JobProgressMonitor {

    @Override
    protected Task createTask(String name, int total) {
        return new NullTask();
    }

    @Override
    protected Task createChildTask(String name, int total) {
        return new NullTask();
    }

    private class NullTask extends Task {

        NullTask() {
            super(null, INDEFINITE);
        }

        @Override
        public void handleWorked(String message, double work) {
        }

        @Override
        public void handleDone(String message) {
        }

        @Override
        public void handleErrored(String message, Throwable exception) {
        }
    }

}
