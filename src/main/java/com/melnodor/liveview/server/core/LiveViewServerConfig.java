package com.melnodor.liveview.server.core;

/**
 * Configuration for the server.
 * <P>
 * No support is provided for modifying these configuration properties. They should
 * be considered parameters for initializing the server at startup/instantiation time.
 */
public final class LiveViewServerConfig {
	/**
	 * All values are kept exactly as given. Nothing is range-checked, and nothing can change after
	 * construction.
	 */
	private final String projectHome;
	private final long sessionTimeout;
	private final int maxEventsBetweenHeartbeatBinary;
	private final int maxSessions;
	private final int maxQueriesPerSession;
	/**
	 * Wait time in milliseconds before an empty poll result is returned.
	 */
	private final int maxQueryPollWaitMillis;
	private final int maxQueryQueueSize;
	private final int binaryBufferInitialSize;
	private final int maxPublisherAckQueueSize;

	/**
	 * Seven of the parameters are ints in a row, so passing two of them in the wrong order still
	 * compiles. Check the order at each call site.
	 */
	public LiveViewServerConfig(
			String projectHome,
			long sessionTimeout,
			int maxEventsBetweenHeartbeatBinary,
			int maxSessions,
			int maxQueriesPerSession,
			int maxQueryPollWaitMillis,
			int maxQueryQueueSize,
			int binaryBufferInitialSize,
			int maxPublisherAckQueueSize) {
		this.projectHome = projectHome;
		this.sessionTimeout = sessionTimeout;
		this.maxEventsBetweenHeartbeatBinary = maxEventsBetweenHeartbeatBinary;
		this.maxSessions = maxSessions;
		this.maxQueriesPerSession = maxQueriesPerSession;
		this.maxQueryPollWaitMillis = maxQueryPollWaitMillis;
		this.maxQueryQueueSize = maxQueryQueueSize;
		this.binaryBufferInitialSize = binaryBufferInitialSize;
		this.maxPublisherAckQueueSize = maxPublisherAckQueueSize;
	}

	/**
	 * The maximum number of events between heartbeats for binary clients.
	 */
	public int getMaxEventsBetweenHeartbeatBinary() {
		return maxEventsBetweenHeartbeatBinary;
	}

	/**
	 * LiveView session timeout.
	 */
	public long getSessionTimeout() {
		return sessionTimeout;
	}

	/** Initial size of the buffers used in creating packets destined for clients of the server
	 */
	public int getBinaryBufferInitialSize() {
		return binaryBufferInitialSize;
	}

	/**
	 * Home location of the project on disk.
	 */
	public String getProjectHome() {
		return projectHome;
	}

	/**
	 * Returns the maximum number of sessions this server can service.
	 */
	public int getMaxSessions() {
		return maxSessions;
	}

	/**
	 * Returns the maximum number of queries a client can have open on this server at one time.
	 */
	public int getMaxQueriesPerSession() {
		return maxQueriesPerSession;
	}

	/**
	 * Returns the maximum number of milliseconds the server should wait for an event
	 * to be ready for a client before returning an empty set.
	 */
	public int getMaxQueryPollWaitMillis() {
		return maxQueryPollWaitMillis;
	}

	/** The maximum number of query update events that should be allowed to
	 * wait in the memory of the server for each query.
	 */
	public int getMaxQueryQueueSize() {
		return maxQueryQueueSize;
	}

	/** The maximum number of ACK responses that will be queued by the server
	 *  for publishers when publishing waits for ACK responses.
	 */
	public int getMaxPublisherAckQueueSize() {
		return maxPublisherAckQueueSize;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Lists every field; a new field needs adding here too.
		return "LiveViewServerConfig [projectHome=" + projectHome + ", sessionTimeout=" + sessionTimeout
				+ ", maxEventsBetweenHeartbeatBinary=" + maxEventsBetweenHeartbeatBinary
				+ ", maxSessions=" + maxSessions + ", maxQueriesPerSession=" + maxQueriesPerSession
				+ ", maxQueryPollWaitMillis=" + maxQueryPollWaitMillis
				+ ", maxQueryQueueSize=" + maxQueryQueueSize
				+ ", binaryBufferInitialSize=" + binaryBufferInitialSize
				+ ", maxPublisherAckQueueSize=" + maxPublisherAckQueueSize + "]";
	}
}
