package com.melnodor.liveview.server.core.dashboard.jobs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This is an {@link LoggingJobProgressMonitor} which stores all the messages into {@link JobLog} elements.
 * It can be used for any supported progress monitor where logging is needed.
 * All the messages that are reached here will be added into the list specified.
 * TODO: Way to remove the older progress logs after some time and store them in some log file 
 */
public class LoggingJobProgressMonitor extends JobProgressMonitor {
    
    /**
     * Shared by every task this monitor creates, in the order messages arrive; getLogs hands out
     * copies only.
     */
    private List<JobLog> logs = new LinkedList<>();
    /**
     * Fraction of the job's work done, not a percentage. Becomes null once any task is created
     * with unknown total work, and nothing here sets it back.
     */
    private Double progress = 0.0;
    private TaskImpl mainTask;
    private Logger logger;
    
    
    /**
     * set the logger into which messages of the tasks should be logged.
     */
    public void setLogger(Logger logger){
        this.logger = logger;
    }
    
    /**
     * get all diagnostic information for this job
     * 
     * @return list containing all the information logged / reported by this job. This will be a 
     * new instance i,e NOT backed by the instance used by the sub-tasks  
     */
    public List<JobLog> getLogs(){
        return new LinkedList<JobLog>(logs);
    }
    
    /**
     * get the estimated completion of the job. If the total work of a task is unknown
     * then this API returns the null value
     * 
     * @return completion as a Double or null
     */
    public Double getProgress(){
        return progress;
    }
    
    /**
     * Create the main task for this job
     * @param name name of the task
     * @param totalWork total work needed to be finished for this job 
     * @return task main task of this job
     */
    @Override
    protected Task createTask(String name, int totalWork) {
        // Integer.MIN_VALUE marks unknown total work; job progress then stays null for the rest of
        // this monitor's life.
        if (totalWork == Integer.MIN_VALUE){
            progress = null;
        }
        // Each call replaces the main task, so child work is always credited to the most recently
        // created main task.
        mainTask = new TaskImpl(name, totalWork);
        return mainTask;
    }
    
    
    @Override
    protected Task createChildTask(String name, int totalWork) {
        // One child with unknown work is enough to switch the whole job's progress to null.
        if (totalWork == Integer.MIN_VALUE){
            progress = null;
        }
        Task taskImpl = new TaskImpl(name, totalWork);
        return taskImpl;
    }
    
    /**
     * This method is used by all the child tasks to update the 'progress' attribute on the main task
     * i,e the job, accordingly
     */
    protected void updateJobProgress(){
        if (progress != null){
            // Both operands are doubles, e.g. 25.0/100.0 gives 0.25, which is logged as 25.0%.
            progress = mainTask.completedWork/mainTask.total;
            if (logger != null) {
                logger.info("[" + mainTask.name + "][" +
                    mainTask.completedWork + "/" + mainTask.total + "]" + progress * 100 + "%"); 
            }
        } 
    } 
    
    private class TaskImpl extends Task {
        
        private double completedWork = 0; // keeps track of the work completed
        /**
         * Shadows the monitor's progress, so inside TaskImpl a bare "progress" means this task's
         * own fraction.
         */
        private double progress;
        
        /**
         * Callers pass an int widened to double; Integer.MIN_VALUE becomes -2147483648.0, which
         * still equals Integer.MIN_VALUE in the checks below.
         */
        TaskImpl(String name, double totalWork) {
            super(name, totalWork);
            // Each named task gets an entry with an empty message at creation, so its start shows
            // up in getLogs.
            if (this.name != null) {
                logs.add(new JobLog(this.name, ""));
            }
        }
        
        @Override
        public void handleWorked(String message, double work) {
            StringBuilder progressOutput = null;
            // Progress is skipped when either the task total or this amount is unknown, but the
            // message is still recorded.
            if ((total != Integer.MIN_VALUE) && (work != Integer.MIN_VALUE)){
                computeProgress(work);
                // E.g. 3 of 10 done gives "3.0/10.0(30.0%)".
                progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
            }
            
            
            // store the message and print in the logs if an actual message has been sent
            if (message != null){
                // Only non-null messages reach the job log; a null message with progress is sent
                // to the logger only.
                logs.add(new JobLog(name, message));
                if (logger != null) {
                    if (progressOutput == null) {
                        logger.info("[{}] {}", name, message);
                    } else {
                        logger.info("[{}][{}] {}", name, progressOutput, message);
                    }
                }
            } else {
                if (logger != null) {
                    if (progressOutput != null){
                        logger.info("[{}][{}]", name, progressOutput);
                    }    
                }
            }
        }

        /**
         * Computes the current progress with respect to the work that has been finished so far.
         * And also updates the progress on the main task
         * 
         * @param work worked that has been done 
         */
        private void computeProgress(double work) {
            completedWork += work;
            progress = completedWork/total;
            
            // Only child tasks move the job-level progress; work reported on the main task changes
            // its own fraction only.
            if (this != mainTask) { // for non-main tasks we update the progress on the main task
                double totalChildWork = 0;
                for(Task childTask : getChildTasks()){
                    totalChildWork += childTask.getTotal();
                }
                // The credit to the main task simplifies to work*100/totalChildWork, e.g. 5 of
                // work with child totals summing to 20 adds 25. A zero sum gives Infinity under
                // double division instead of throwing.
                double contribution = total / totalChildWork;
                mainTask.completedWork +=  (work/total) * 100 * contribution;
                
                // now update the main task's progress
                updateJobProgress();
            }
        }
        
        @Override
        public void handleDone(String message) {
            StringBuilder progressOutput = null;
            // Done tops the task up to exactly its total. If more work than the total was
            // reported, the difference is negative and pulls the count back down to the total.
            if ((total != Integer.MIN_VALUE) 
                    && (total != completedWork)){
                computeProgress(total - completedWork);
                progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
            }
            
            if (message != null) {
                logs.add(new JobLog(name, message));
                if (logger != null) {
                    if (progressOutput == null){
                        logger.info("[{}] {}", name, message);
                    } else {
                        logger.info("[{}][{}] {}", name, progressOutput, message);
                    }
                } 
            } else {
                if (logger != null) {
                    if (progressOutput != null){
                        logger.info("[{}][{}]", name, progressOutput);
                    }
                }
            }
        }

        @Override
        public void handleErrored(String message, Throwable exception) {
            StringBuilder progressOutput = null;
            // An errored task also has its remaining work counted, so the job's progress advances
            // as if the task had finished.
            if ((total != Integer.MIN_VALUE) 
                    && (total != completedWork)){
                computeProgress(total - completedWork);
                progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
            }
            
            String details = null;
            if (exception != null){
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The full stack trace is captured as text and becomes the details of the error
                // entry.
                exception.printStackTrace(new PrintStream(outputStream));
                details = outputStream.toString();
            }
            // An error entry is stored even when both message and exception are null.
            logs.add(new JobLog(name, JobLog.TYPE.ERROR, message, details));
            if (logger != null) {
                if (message != null) { 
                    if (progressOutput != null) {
                        logger.info("[{}][{}] {} {}", name, progressOutput, message, details);
                    } else {
                        logger.info("[{}]{} {}", name, message, details);
                    } 
                } else {
                    if (progressOutput != null) {
                        logger.info("[{}][{}] {}", name, progressOutput, details);
                    } else {
                        logger.info("[{}] {}", name, details);
                    }
                }
            } 
        }
    }
}
