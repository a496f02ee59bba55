package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.table.system.SessionQueriesTable;
import com.melnodor.liveview.server.table.system.SessionTablePublisherTable;
import com.melnodor.liveview.server.table.system.SessionsTable;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server representation of a <i>client session</i> for protocols that support an asynchronous, <b>server push</b>
 * style of communication model such as WebSockets. Clients or to be more precise, Liveview <b>sessions</b> maintain
 * and share a channel/pipe/stream with the LiveView Server though which all information is sent and received.
 */
public abstract class StreamingSession extends AbstractSession {
    private static final Logger LOG = LoggerFactory.getLogger(StreamingSession.class);

    private Thread pushToClientThread;
    private final Set<Thread> extraThreads = ConcurrentHashMap.newKeySet();

    private long heartbeatInterval;
    private final int maxEventsBeforeFlush;
    private long maxMSBetweenHeartbeat;
    private long maxMSBeforeFlush;

    private final AtomicBoolean done;

	public StreamingSession(LiveViewServer server, Subject subject, ClientType clientType,
			String clientInfo, SessionsTable sessionTable,
			SessionQueriesTable sessionQueriesTable,
			SessionTablePublisherTable sessionsPublishersTable, long heartbeatInterval,
			int maxEventsBeforeFlush, long maxMSBetweenHeartbeat,
			long maxMSBeforeFlush
			) {
		super(server, subject, clientType, clientInfo, sessionTable, sessionQueriesTable,
				sessionsPublishersTable);
		this.heartbeatInterval = heartbeatInterval;
		this.maxEventsBeforeFlush = maxEventsBeforeFlush;
		this.maxMSBetweenHeartbeat = maxMSBetweenHeartbeat;
		this.maxMSBeforeFlush = maxMSBeforeFlush;
		this.done = new AtomicBoolean(false);

		confirmSafeHeartbeat();
	}

	@Override
	public void setClientCapabilities(EnumSet<LiveViewClientCapability> clientCapabilities) {
		super.setClientCapabilities(clientCapabilities);
		if(clientCapabilities.contains(LiveViewClientCapability.TOLERATES_REDUCED_HEARTBEAT_RATE)) {
			// Only the exact 100 ms settings are relaxed, to 1000 and 5000 ms. Other configured
			// values are kept. The limits are re-checked because the new interval may exceed them.
			if(heartbeatInterval == 100) { heartbeatInterval = 1000; }
			if(maxMSBetweenHeartbeat == 100) { maxMSBetweenHeartbeat = 5000; }
			confirmSafeHeartbeat();
		}
	}

	/**
	 * Caps the heartbeat at a quarter of the subject's session timeout, so heartbeats, which touch
	 * the session, arrive well before it expires. The flush delay is then capped at the heartbeat.
	 * With a 1800000 ms timeout the heartbeat is at most 450000 ms.
	 */
	private void confirmSafeHeartbeat() {
		long sessionTimeout = getSubject().getSession().getTimeout();
		if (heartbeatInterval > (sessionTimeout / 4)) {
			heartbeatInterval = (sessionTimeout / 4);
		}
		if (maxMSBeforeFlush > heartbeatInterval) {
			maxMSBeforeFlush = heartbeatInterval;
		}
	}
	
	/**
	 * @return the heartbeat interval for this session, at most a quarter of the session timeout
	 */
	public long getHeartbeatInterval() {
		return heartbeatInterval;
	}
	
	public int getMaxEventsBeforeFlush() {
		return maxEventsBeforeFlush;
	}

	public long getMaxMSBetweenHeartbeat() {
		return maxMSBetweenHeartbeat;
	}
	
	public long getMaxMSBeforeFlush() {
		return maxMSBeforeFlush;
	}


	/**
	 * Runs the loop that takes any queue events and sends them directly off to the Atmosphere layer. This method blocks
	 * until the session is closed or the thread is interrupted.
	 */
	protected void startHeartbeat() {
		// Multiple clients on the channel, this is an extra thread to allow all the clients to get heartbeats, we merely fall into an endless
		//  loop and wait to be interrupted so that we can go away from this earth.
		if(pushToClientThread != null) {
			// A later caller does no channel work. It parks until close() interrupts it, and the
			// first thread serves every channel.
			extraThreads.add(Thread.currentThread());

			try {
				for(;;) {
					Thread.sleep(1000000);
				}
			} catch (InterruptedException e) {
				// time to die..
			}
		}
		else {
			pushToClientThread = Thread.currentThread();
			// The idle sleep is a quarter of the smaller of flush delay and heartbeat interval.
			// For 1000 and 400 it is 100 ms.
			long idleDelay = (maxMSBeforeFlush < heartbeatInterval ? maxMSBeforeFlush : heartbeatInterval) / 4;
			try {
				while(!done.get()) {
					boolean keepWorking = false;
					for (AbstractSessionChannel streamingChannel : this.sessionChannels.values()) {
						// With exactly one channel, check() uses a blocking timed poll instead of
						// a plain poll.
						keepWorking |= ((StreamingSessionChannel) streamingChannel).check(
								this.sessionChannels.size() == 1);
					}
					// Don't bother pausing if we found channel(s) with pending events (in which case keepWorking is true)
					// or if we are the ONLY channel, since in that case check() above did a blocking read of the queue
					if(!keepWorking && sessionChannels.size() != 1) {
						Thread.sleep(idleDelay);
					}
				}
			} catch (InterruptedException e) {
				// Time to leave
			} catch(IOException e) {
				if(e.getLocalizedMessage() != null) { LOG.info(Msg.format("IOException on session {0}: {1}", this.getId(), e.getLocalizedMessage()));}
				LOG.trace(Msg.format("IOException on session {0}: {1}: {2}: {3}", this.getId(), e.getLocalizedMessage(), e.getMessage(), Util.join("\n", e.getStackTrace())));
				// A write failure ends the session. It is logged at info only when the exception
				// has a message.
				close();
			} catch (Throwable t) {
				LOG.warn("Throwable on session {} output stream. ", this.getId(), t);
				close();
			}
			LOG.debug(Msg.format("Heartbeat thread exiting: {0}", this.getId()));
		}
	}
	
	protected boolean handyBreakpointplace() {
		return true;
	}

	@Override
	public void close() {
		// done is set first so the push loop stops after its current pass. Each parked extra thread
		// needs an explicit interrupt to leave its sleep.
		done.set(true);
		super.close();
		extraThreads.forEach(Thread::interrupt);
	}

	synchronized void addChannel(String channelId, StreamingSessionChannel streamingChannel) {
		// The new channel gets a heartbeat before it is registered with the session.
		streamingChannel.sendHeartbeat();
		super.addChannel(channelId, streamingChannel);
	}
}
