package com.melnodor.liveview.server.core.dashboard.client;

import java.io.IOException;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;

/**
 * Generic job execution interface provide standard
 * methods to be invoked both asynchronously or synchronously as well as closing
 * terminating executor resources.
 *
 */
public interface JobExecutor {

	/**
	 * Send job for the asynchronously execution.
	 * 
	 * @param queryParams query params
	 * @param jobName job name
	 * @param responseType response type
	 * @return JobFuture
	 * @throws IllegalArgumentException error message
	 * @throws UnauthorizedException error message
	 * @throws IOException error message
	 */
	JobFuture execute_async(Map<String, Object> queryParams, String jobName, Class<?> responseType) throws IllegalArgumentException, UnauthorizedException, IOException;
	
	/**
	 * Send job for the synchronously execution.
	 * 
	 * @param <T> object type
	 * @param queryParams query params
	 * @param jobName job name
	 * @param responseType response type
	 * @return the job output
	 * @throws IllegalArgumentException error message
	 * @throws UnauthorizedException error message
	 * @throws IOException error message
	 */
	<T> T execute_sync(Map<String, Object> queryParams, String jobName, Class<T> responseType) throws IllegalArgumentException, UnauthorizedException, IOException;
	
	/**
	 * Close the executor.
	 */
	void close();
	
}
