package com.melnodor.liveview.server.core.dashboard.jobs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;

/**
 * <pre>
 * Progress monitor for executing jobs. Can handle hierarchy of tasks and updating job progress.
 * Used to update Job Progress for Job Manager UI and also for maintain logs of the job execution
 * </pre> 
 *
 */
public class WebJobProgressMonitor extends JobProgressMonitor{
	
	/**
	 * pointer to jobProgress structure which is updated by the task
	 */
	private JobProgress jobProgress;
	
	/**
	 * logger for the job. If provided by the job, then the progress and log messages are also logged using this logger
	 */
	private Logger logger;
	
	/**
	 * The task created last by createTask. Child work is added to it, and it drives jobProgress.
	 */
	private TaskImpl mainTask;
	
	/**
	 * create a progress monitor
	 * @param jobProgress the job Progress structure which is updated by the progress monitor
	 */
	public WebJobProgressMonitor(final JobProgress jobProgress) {
		this.jobProgress = jobProgress;
		this.jobProgress.setProgress(new Double(0));
	}
	
	/**
	 * set the slf4j logger for the job. If provided by the job, then the progress and log messages are also logged using this logger
	 * @param logger the slf4j logger for the job
	 */
	public void setLogger(final Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * get the job progress structure
	 * @return the job progress structure
	 */
	public JobProgress getJobProgress() {
		return jobProgress;
	}
	
	@Override
	protected Task createTask(final String name, final int total) {
		// An unknown total clears the job progress to null instead of a percentage.
		if (total == Integer.MIN_VALUE) {
			jobProgress.setProgress(null);
		}
		mainTask = new TaskImpl(name, total);
		return mainTask;
	}

	@Override
	protected Task createChildTask(final String name, final int total) {
		if (total == Integer.MIN_VALUE) {
			jobProgress.setProgress(null);
		}
		TaskImpl taskImpl = new TaskImpl(name, total);
		return taskImpl;
	}
	
	protected void updateJobProgress(){
		if (jobProgress != null && mainTask.total != Integer.MIN_VALUE) {
			jobProgress.setProgress(mainTask.completedWork/mainTask.total);
			if (logger != null) {
				logger.info("[" + mainTask.name + "][" +  mainTask.completedWork + "/" + mainTask.total + "]" + jobProgress.getProgress() * 100 + "%");
			}
		}
	}
	
	private class TaskImpl extends Task {
		
		private double completedWork = 0;
		
		private double progress;
		
		TaskImpl(final String name, final double total) {
			super(name, total);
			
			// add task name as initial entry to logs
			if (this.name != null) {
				jobProgress.addLog(new JobLog(this.name, ""));
			}
		}

	    @Override
	    public void handleWorked(final String message, final double work) {
	    	StringBuilder progressOutput = new StringBuilder("--/--(--%)");
	    	
	    	// Integer.MIN_VALUE marks an unknown total or amount. It widens to double exactly, so
	    	// this comparison still holds, and the output stays --/--(--%).
	    	if (total != Integer.MIN_VALUE && work != Integer.MIN_VALUE) {
	    		computeProgress(work);
	    		progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
	    	}
	    	
	    	if (message != null) {
	    		jobProgress.addLog(new JobLog(name, message));
	    		
	    		// if logger is specified, then also log the progress to the logger
	    		if (logger != null) {
	    			logger.info("[{}][{}] {}", name, progressOutput, message);
	    		}
	    	} else {
	    		if (logger != null) {
	    			logger.info("[{}][{}]", name, progressOutput);
	    		}
	    	}
	    }

		private void computeProgress(final double work) {
			completedWork += work;
			progress = completedWork / total;
			
			// if task is not the main/root task, then update the main task
			if (this != mainTask) {
				
				double totalChildWork = 0;
				for (Task childTask : getChildTasks()) {
					totalChildWork = totalChildWork + childTask.getTotal();
				}
				
				// A child's share of the main task is its total over the sum of totals from
				// getChildTasks(). Each unit of child work adds to the main task on a 0 to 100
				// scale. Example: a child with total 10 out of 40 has contribution 0.25, so work 2
				// adds 2/10*100*0.25 = 5. A zero sum gives Infinity or NaN from double division
				// rather than an exception.
				double contribution = total / totalChildWork;
				
				// update main task completed work
				mainTask.completedWork = mainTask.completedWork + ((work/total) * 100 * contribution);
				
				// Only child work reaches jobProgress. Work reported on the main task itself
				// changes just its own fields.
				updateJobProgress();
			}
		}

	    @Override
	    public void handleDone(final String message) {
	    	StringBuilder progressOutput = new StringBuilder("--/--(--%)");
	    	
	    	if (total != Integer.MIN_VALUE) {
	    		if (total != completedWork) {
	    			// Adds the remaining work so the task ends at its total. For example, 7 of 10
	    			// adds 3, which also passes a child's unfinished share to the main task.
	    			computeProgress(total - completedWork);
	    			progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
	    		}
	    	}
	    	
	    	if (message != null) {
	    		jobProgress.addLog(new JobLog(name, message));
	    		if (logger != null) {
	    			logger.info("[{}][{}] {}", name, progressOutput, message);
	    		}
	
	    	} else {
	    		if (logger != null) {
	    			logger.info("[{}][{}]", name, progressOutput);
	    		}
	    	}
	    }

	    @Override
	    public void handleErrored(final String message, final Throwable exception) {
	    	StringBuilder progressOutput = new StringBuilder("--/--(--%)");
	    	
	    	if (total != Integer.MIN_VALUE) {
	    		if (total != completedWork) {
	    			// A failed task is counted as finished the same way, so the job's progress
	    			// still moves past it.
	    			computeProgress(total - completedWork);
	    			progressOutput = new StringBuilder(completedWork + "/" + total + "(" + progress * 100 + "%)");
	    		}
	    	}
	    	
	    	String details = null;
	    	if (exception != null) {
	    		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    		exception.printStackTrace(new PrintStream(outputStream));
	    		details = outputStream.toString();
	    	}
	    	// An error entry is always added, even with a null message or exception. When there is
	    	// an exception, details hold its printed stack trace.
	    	jobProgress.addLog(new JobLog(name, JobLog.TYPE.ERROR, message, details));
	    	
	    	if (logger != null) {
	    		if (message == null) {
	    			logger.info("[{}][{}] {}", name, progressOutput, details);
	    		} else {
	    			logger.info("[{}][{}] {} {}", name, progressOutput, message, details);
	    		}
	    	}
	    }
	}
}
