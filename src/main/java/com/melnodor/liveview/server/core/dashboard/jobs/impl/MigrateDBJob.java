/*
 * Runs a two-stage metadata migration as a job: persistent storage first, then plugin contribution
 * configurations, each under its own child progress task of the task opened in run. A stage
 * reports start and finish through its task, and on failure marks the task errored and rethrows,
 * so the plugin stage never runs after a storage failure. run converts the checked failures into
 * JobException and only marks its own task done when both stages succeed. The storage migrator's
 * slf4j logging is redirected into its child task by the inner adapter, so migration log lines
 * become progress messages.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.plugins.MigrationException;
import com.melnodor.liveview.server.core.dashboard.plugins.PluginContributionConfigurationMigratorFactory;
import com.melnodor.liveview.server.core.dashboard.service.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageMigrator;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * The job name matches the task id "migrate_db" opened in run.
 */
@JobInfo(name = "migrate_db", displayName = "lvweb-migrate-db", description = "Migrate the meta-data if neccessary")
public class MigrateDBJob extends BaseLVWebJob {

    @Override
    protected JobOutput run(Subject subject) throws IllegalArgumentException, UnauthorizedException, JobException {
        // The parent task is marked done only after both stages return, and the job produces no
        // output, hence the null result.
        JobProgressMonitor.Task task = progressMonitor.beginTask("migrate_db");
        try {
            doMigrate(subject);
            doMigratePluginContributions(subject);
            task.done(null);
            return null;
        } catch (StorageException | ElementNotFoundException | StaleElementException | MigrationException e) {
            throw new JobException(e);
        }
    }

    private void doMigrate(Subject subject) throws StorageException, ElementNotFoundException, StaleElementException {
        JobProgressMonitor.Task task = progressMonitor.beginChildTask("store_migrate");
        task.worked("Migrating data...");

        try {
            StorageMigrator storageMigrator = new StorageMigrator();
            // The logger must be set before start so messages emitted during the migration are
            // routed into this child task.
            storageMigrator.setLogger(new TaskBasedLogger(task));
            // The store factory comes from the base job, giving the migrator the same persistent
            // store the job works with.
            storageMigrator.setPersistentStoreFactory(persistentStoreFactory);
            storageMigrator.start();
            task.done("Migrated data...");
        } catch (StorageException | ElementNotFoundException e) {
            task.errored(e.getMessage(), e);
            // Rethrown after reporting so run still fails the job; swallowing it would let the
            // plugin stage run on a failed store migration.
            throw e;
        }
    }

    private void doMigratePluginContributions(Subject subject) throws MigrationException {
        JobProgressMonitor.Task task = progressMonitor.beginChildTask("plugin_contrib_migrate");
        try {
            task.worked("Migrating plugin contributions...");
            // The migrator comes from the factory's shared instance rather than being built here,
            // so it receives no logger or store factory from this job.
            PluginContributionConfigurationMigratorFactory.getInstance()
                    .getPluginContributionConfigurationMigrator()
                    .start();
            task.done("Migrated plugin contributions...");
        } catch (MigrationException e) {
            task.errored(e.getMessage(), e);
            // Same report-then-rethrow rule as the storage stage, letting run wrap the failure in
            // a JobException.
            throw e;
        }
    }

    /** 
     * An adapter converting the slf4j logger into a progress monitor task.
     * */
    private class TaskBasedLogger extends MarkerIgnoringBase {

        /**
         * Required because the slf4j base logger class is serializable.
         */
        private static final long serialVersionUID = -3794073565485910007L;

        /**
         * Every logging call forwards to this task, so it must be the child task of the migration
         * being logged.
         */
        private JobProgressMonitor.Task task;

        TaskBasedLogger(JobProgressMonitor.Task task) {
            this.task = task;
        }

        /**
         * Debug and trace calls are discarded, matching isDebugEnabled and isTraceEnabled
         * returning false.
         */
        @Override
        public void debug(String msg) {
        }

        @Override
        public void debug(String format, Object arg) {
        }

        @Override
        public void debug(String format, Object... arguments) {
        }

        @Override
        public void debug(String msg, Throwable t) {
        }

        @Override
        public void debug(String format, Object arg1, Object arg2) {
        }

        @Override
        public void error(String msg) {
            // Plain error messages carry no cause, so null is passed as the throwable.
            task.errored(msg, null);
        }

        @Override
        public void error(String format, Object arg) {
            task.errored(MessageFormatter.format(format, arg).getMessage(), null);
        }

        @Override
        public void error(String format, Object... arguments) {
            task.errored(MessageFormatter.arrayFormat(format, arguments).getMessage(), null);
        }

        @Override
        public void error(String msg, Throwable t) {
            task.errored(msg, t);
        }

        @Override
        public void error(String format, Object arg1, Object arg2) {
            // MessageFormatter fills each {} placeholder in order, e.g. "Migrated {} of {}" with 3
            // and 5 becomes "Migrated 3 of 5".
            task.errored(MessageFormatter.format(format, arg1, arg2).getMessage(), null);
        }

        @Override
        public String getName() {
            // Every adapter instance reports the enclosing job's class name, not a per-task name.
            return MigrateDBJob.class.getName();
        }

        @Override
        public void info(String msg) {
            task.worked(msg);
        }

        @Override
        public void info(String format, Object arg) {
            task.worked(MessageFormatter.format(format, arg).getMessage());
        }

        @Override
        public void info(String format, Object... arguments) {
            task.worked(MessageFormatter.arrayFormat(format, arguments).getMessage());
        }

        @Override
        public void info(String msg, Throwable t) {
            // An info call carrying a throwable is treated as a failure and marks the task errored
            // instead of reporting progress.
            task.errored(msg, t);
        }

        @Override
        public void info(String format, Object arg1, Object arg2) {
            task.worked(MessageFormatter.format(format, arg1, arg2).getMessage());
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isTraceEnabled() {
            return false;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public void trace(String msg) {
        }

        @Override
        public void trace(String format, Object arg) {
        }

        @Override
        public void trace(String format, Object... arguments) {
        }

        @Override
        public void trace(String format, Throwable t) {
        }

        @Override
        public void trace(String format, Object arg1, Object arg2) {
        }

        /**
         * Warnings without a throwable are shown as ordinary progress; only a warning with a
         * throwable marks the task errored.
         */
        @Override
        public void warn(String msg) {
            task.worked(msg);
        }

        @Override
        public void warn(String format, Object arg) {
            task.worked(MessageFormatter.format(format, arg).getMessage());
        }

        @Override
        public void warn(String format, Object... arguments) {
            task.worked(MessageFormatter.arrayFormat(format, arguments).getMessage());
        }

        @Override
        public void warn(String msg, Throwable t) {
            task.errored(msg, t);
        }

        @Override
        public void warn(String format, Object arg1, Object arg2) {
            task.worked(MessageFormatter.format(format, arg1, arg2).getMessage());
        }
    }
}
