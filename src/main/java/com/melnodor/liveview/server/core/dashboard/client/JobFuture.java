package com.melnodor.liveview.server.core.dashboard.client;

import com.melnodor.liveview.server.core.dashboard.jobs.JobLog;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgress;

import java.io.IOException;
import java.util.List;

import org.apache.shiro.authz.UnauthorizedException;

/**
 * JobFuture provide interaction methods with asynchronous jobs, allowing to monitor their progress from both the execution and logging points of view.
 *
 */
public interface JobFuture {
	
	/**
	 * Query end of job job status and progress.
	 * 
	 * @return JobProgress JobProgress
	 */
	public JobProgress getProgress();

	/**
	 * Query intermediate job log messages.
	 * 
	 * @return List<JobLog> JobLog list
	 */
	public List<JobLog> getUnreadProgressLogs();
	
	/**
	 * Query end of job output
	 * 
	 * @param <T> job output
	 * @param jobId job ID
	 * @return T object representation of job output
	 * @throws IllegalArgumentException error message
	 * @throws UnauthorizedException error message
	 * @throws IOException error message
	 */
	<T> T getOutput(Long jobId) throws IllegalArgumentException, UnauthorizedException, IOException;
}
