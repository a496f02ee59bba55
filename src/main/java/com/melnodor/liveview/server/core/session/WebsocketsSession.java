/*
 * A WebSocket-backed streaming session in which each channel wraps an Atmosphere Broadcaster.
 * setBroadcaster adds a channel and, for the first channel only, starts a daemon thread that runs
 * the inherited heartbeat loop over all channels. That loop calls each channel's check, which
 * drives startBlock, processBetweenEvents, processEvent and endBlock. Those calls build one JSON
 * message of the form {"events":[...]} per flush and broadcast it. Publishing is refused, and
 * closeAllQueries tears down only the queries bound to one channel.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.event.AbstractEvent;
import com.melnodor.liveview.server.event.HeartbeatEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.liveview.server.table.system.SessionQueriesTable;
import com.melnodor.liveview.server.table.system.SessionTablePublisherTable;
import com.melnodor.liveview.server.table.system.SessionsTable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.shiro.subject.Subject;
import org.atmosphere.cpr.Broadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketsSession extends StreamingSession {
    private static final Logger LOG = LoggerFactory.getLogger(WebsocketsSession.class);
	private static final long HEARTBEAT_INTERVAL = LiveViewProperties.Server.WEBSOCKETS_HEARTBEAT_INTERVAL;
	private static final int MAX_EVENTS_BEFORE_FLUSH = LiveViewProperties.Server.WEBSOCKETS_MAX_EVENTS_BEFORE_FLUSH;
	private static final long MAX_MS_BETWEEEN_HEARTBEAT = LiveViewProperties.Server.WEBSOCKETS_MAX_MS_BETWEEEN_HEARTBEAT;
	private static final long MAX_MS_BEFORE_FLUSH = LiveViewProperties.Server.WEBSOCKETS_MAX_MS_BEFORE_FLUSH;
	/**
	 * When the liveview.debug.event.order system property is true, every event written is also
	 * logged with its class name.
	 */
	private static final boolean DEBUG_EVENT_ORDER = Util.getBooleanSystemProperty("liveview.debug.event.order", false);

	/**
	 * Created once per session; later channels reuse this thread, which loops over every channel.
	 */
	private Thread heartbeatThread;

	public WebsocketsSession(LiveViewServer server, Subject subject, ClientType clientType,
			String clientInfo, SessionsTable sessionTable,
			SessionQueriesTable sessionQueriesTable,
			SessionTablePublisherTable sessionsPublishersTable) {
		// The constructor may lower these property values, capping the heartbeat interval at a
		// quarter of the subject's session timeout and the flush delay at the heartbeat interval.
		super(server, subject, clientType, clientInfo, sessionTable, sessionQueriesTable, sessionsPublishersTable,
				HEARTBEAT_INTERVAL,
				MAX_EVENTS_BEFORE_FLUSH,
				MAX_MS_BETWEEEN_HEARTBEAT,
				MAX_MS_BEFORE_FLUSH);
	}

	@Override
	protected AbstractQueryHandler createQueryHandler(short qid, QueryModel qm, boolean snapshotOnly, Table table, AbstractSessionChannel sessionChannel) {
		return new WebsocketQueryHandler(qid, qm, snapshotOnly, table, this, sessionChannel);
	}
	
    /**
     * Synchronized so that the existence check, channel creation and thread start happen as one
     * step; a duplicate channel id throws CHANNEL_ALREADY_EXISTS.
     */
    public synchronized void setBroadcaster(String channelId, Broadcaster broadcaster) throws LiveViewException {
		WebsocketsSessionChannel channel = (WebsocketsSessionChannel) getChannel(channelId);
		
		if(channel != null) { 
			throw LiveViewExceptionType.CHANNEL_ALREADY_EXISTS.error(channelId);
		}
		
		setLastRequest("Channel created");
		channel = new WebsocketsSessionChannel(this, broadcaster);
		// Adding the channel sends it an immediate heartbeat before it joins the session.
		addChannel(channelId, channel);
		
		if(heartbeatThread == null) {
			heartbeatThread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						startHeartbeat();
					}
				}
			);
			String threadName = String.format("%s Heartbeat thread", getId());
			heartbeatThread.setName(threadName);
			// As a daemon thread, it does not keep the JVM alive; it ends when the session closes
			// or the loop hits an error.
			heartbeatThread.setDaemon(true);
			heartbeatThread.start();
		}
    }


    public static class WebsocketsSessionChannel extends StreamingSessionChannel {
		private Broadcaster broadcaster;
		private Writer writer;

		public WebsocketsSessionChannel(WebsocketsSession session, Broadcaster broadcaster) {
			super(session);
			this.broadcaster = broadcaster;
		}

		/**
		 * Called for the first event of a batch, so the writer exists before processEvent uses it.
		 */
		@Override protected void startBlock() throws IOException {
			writer = new StringWriter();
			writer.append('{');
			com.melnodor.liveview.server.core.Util.appendJSONKey(writer, "events");
			writer.append('[');
		}

		@Override
		protected void processEvent(AbstractEvent event) throws IOException {
			event.toJSON(writer);
			if(DEBUG_EVENT_ORDER) LOG.info(event + ": " + event.getClass().getName());

			if(event instanceof QueryExceptionEvent) {
				// The exception event is written into the batch before its query is closed, so the
				// client receives the error.
				AbstractSession.closeQuery(((QueryExceptionEvent)event).getQueryHandler());
			}
		}

		@Override protected void processBetweenEvents() throws IOException {
			// Separates consecutive events in the JSON array; it is never called before the first
			// event of a block.
			writer.append(',');
		}

		@Override protected void endBlock() throws IOException {
			writer.append("]}");
			String data = writer.toString();
			broadcaster.broadcast(data);
			// Cleared so the next batch starts a fresh writer in startBlock.
			writer = null;
		}

		@Override
		protected void sendHeartbeat() {
			HeartbeatEvent heartbeatEvent = new HeartbeatEvent(this);
			// Uses its own writer, so a heartbeat is broadcast as a standalone message apart from
			// the event batch.
			Writer writer = new StringWriter();

            try {
                heartbeatEvent.toJSON(writer);
                broadcaster.broadcast(writer.toString());
            } catch (IOException e) {
                // a heartbeat that cannot be written is skipped
            }
		}
	}


    @Override
    protected AbstractSessionTablePublisher createSessionTablePublisher(long tablePublisherId,
            String tableName, TablePublisher tablePublisher, Schema schema, String queue, AbstractSessionChannel sessionChannel) throws LiveViewException {
		// WebSocket sessions never create table publishers, so every publish request fails here.
		throw LiveViewExceptionType.PUBLISHING_NOT_SUPPORTED.error();
    }

	private final class WebsocketQueryHandler extends QueuedQueryHandler {
		public WebsocketQueryHandler(short qid, QueryModel qm, boolean isSnapshotOnly, Table table, StreamingSession session, AbstractSessionChannel sessonChannel) {
			super(qid, qm, isSnapshotOnly, table, session, sessonChannel);
		}
	}

	/**
	 * Implemented differently than base class. The general implementation closes all queries
	 * in this session regardless of channel. For Websockets, we close only queries for this
	 * channel.
	 * @param channelId the id of the channel whose queries are closed
	 */
	public void closeAllQueries( String channelId ) {
		try {
			// The session lock is held for the whole scan, so queries and channels cannot change
			// while this channel is being dismantled; finally releases it even on the early
			// return.
			this.getLock().lock();
			WebsocketsSessionChannel closingChannel = (WebsocketsSessionChannel) getChannel(channelId);
			if ( closingChannel == null ) {
				LOG.error( "Attempt to close Websockets Channel {}, which does not exist.", channelId );
				return;
			}
			for( Map.Entry<Short, AbstractQueryHandler> entry: queries.entrySet() ) {
				QueuedQueryHandler handler = (QueuedQueryHandler) entry.getValue();
				AbstractSessionChannel queryChannel = handler.getSessionChannel();
				// Matches by identity, because each query handler holds a reference to the channel
				// it was opened on.
				if ( closingChannel == queryChannel ) {
					cancelQuery(entry.getKey());
				}
			}
			// Drain the queue and remove the channel.
			closingChannel.getQueue().clear(); // pending outgoing messages, if any
			super.removeChannel( channelId );
		}
		finally {
			this.getLock().unlock();
		}
	}

}
