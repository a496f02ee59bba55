/*
 * Tracks a job's work as a stack of tasks: one main task at the bottom, opened by beginTask, with
 * child tasks pushed above it by beginChildTask. Subclasses decide how each task reports work,
 * completion and errors; the base class keeps the order, letting only the top task finish and
 * popping it when it does. done and errored close every open task from the top down.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

public abstract class JobProgressMonitor {

    /**
     * Serves as a task total meaning unknown, and as the work amount of a message that moves
     * nothing forward.
     */
    public static final int INDEFINITE = Integer.MIN_VALUE;

    private Stack<Task> tasks = new Stack<Task>();

    public Task beginTask(String name, int total) {
        if (!this.tasks.isEmpty()) {
            throw new IllegalStateException("Main task already created");
        }
        return this.tasks.push(createTask(name, total));
    }

    /**
     * A main task whose total is unknown.
     */
    public Task beginTask(String name) {
        return beginTask(name, INDEFINITE);
    }

    protected abstract Task createTask(String name, int total);

    public Task beginChildTask(String name, int total) {
        if (this.tasks.isEmpty()) {
            throw new IllegalStateException("Main task not created");
        }
        return this.tasks.push(createChildTask(name, total));
    }

    public Task beginChildTask(String name) {
        return beginChildTask(name, INDEFINITE);
    }

    protected abstract Task createChildTask(String name, int total);

    // Task.done removes the task from the stack itself
    public void done(String message) {
        // Children close first with no message, so the given message reaches only the main task.
        while (this.tasks.size() > 1) {
            Task task = this.tasks.peek();
            task.done(null);
        }
        Task task = this.tasks.peek();
        task.done(message);
    }

    public void errored(String message) {
        errored(message, null);
    }
    
    public void errored(String message, Throwable ex) {
        // The top task gets the message and exception, then each task below it is marked errored
        // with nulls and closed; with no open task, peek throws EmptyStackException.
        Task task = this.tasks.peek();
        task.errored(message, ex);
        task.done(null);
        while (!this.tasks.isEmpty()) {
            task = this.tasks.peek();
            task.errored(null, null);
            task.done(null);
        }
    }
    protected Collection<Task> getChildTasks() {
        // Index 0 holds the main task, so this returns the open children in the order they were
        // begun.
        return new ArrayList<Task>(this.tasks.subList(1, this.tasks.size()));
    }


    public abstract class Task {
        protected String name;
        protected double total;

        protected Task(String name, double total) {
            this.name = name;
            this.total = total;
        }

        public double getTotal() {
            return this.total;
        }

        public void worked(String message, double work) {
            handleWorked(message, work);
        }

        /**
         * A message that moves no work forward.
         */
        public void worked(String message) {
            worked(message, INDEFINITE);
        }

        protected abstract void handleWorked(String message, double work);

        public void done(String message) {
            try {
                if (JobProgressMonitor.this.tasks.peek() != this) {
                    throw new IllegalStateException();
                }
                handleDone(message);
            } finally {
                // The pop runs even when the check fails, so the stack shrinks by one on each
                // call.
                JobProgressMonitor.this.tasks.pop();
            }

        }

        protected abstract void handleDone(String message);

        public void errored(String message, Throwable ex) {
            handleErrored(message, ex);
        }

        protected abstract void handleErrored(String message, Throwable ex);

    }

}
