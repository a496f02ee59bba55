/*
 * Encodes query results, publisher status and heartbeats as bytes and writes them to per-channel
 * output streams, in the byte order that the client type selects. setOutputStream registers a
 * buffered channel under an id and starts the heartbeat. Each channel encodes an event into two
 * reusable buffers and writes the non-tuple bytes before the tuple bytes. Writes are not flushed
 * per event; the stream is flushed by endBlock or by a heartbeat. Query and publisher handlers
 * come from the queued variants, which bound how many events wait in the channel queue.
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
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import org.apache.shiro.subject.Subject;
import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BinaryStreamingSession extends StreamingSession {
    private static final Logger LOG = LoggerFactory.getLogger(BinaryStreamingSession.class);

    /**
     * These limits come from server-wide properties and are passed unchanged to the
     * StreamingSession constructor.
     */
    private static final long HEARTBEAT_INTERVAL = LiveViewProperties.Server.LIVEVIEW_HEARTBEAT_INTERVAL;
    private static final int MAX_EVENTS_BEFORE_FLUSH = LiveViewProperties.Server.MAX_EVENTS_BEFORE_FLUSH;
    private static final long MAX_MS_BETWEEEN_HEARTBEAT = LiveViewProperties.Server.MAX_MS_BETWEEEN_HEARTBEAT;
    private static final long MAX_MS_BEFORE_FLUSH = LiveViewProperties.Server.MAX_MS_BEFORE_FLUSH;

    private int binaryBufferInitialSize;
    private ByteOrder order;

    public BinaryStreamingSession(LiveViewServer server, Subject subject, ClientType type, String clientInfo,
            SessionsTable sessionsTable, SessionQueriesTable sessionQueriesTable,
            SessionTablePublisherTable sessionsPublishersTable) {
        super(server, subject, type, clientInfo, sessionsTable, sessionQueriesTable,
                sessionsPublishersTable, HEARTBEAT_INTERVAL, MAX_EVENTS_BEFORE_FLUSH,
                MAX_MS_BETWEEEN_HEARTBEAT, MAX_MS_BEFORE_FLUSH);
        // Only STREAMING_BINARY_BIG gets big-endian; every other client type is encoded
        // little-endian. The same order is used by each channel's buffers and by publisher
        // handlers, so the bytes of one session agree.
        this.order = (type == ClientType.STREAMING_BINARY_BIG) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        this.binaryBufferInitialSize = server.getConfig().getBinaryBufferInitialSize();
    }

    /**
     * An id that already has a channel fails with CHANNEL_ALREADY_EXISTS; the existing channel is
     * not replaced.
     */
    public void setOutputStream(String channelId, OutputStream out) throws LiveViewException {
        BinarySessionChannel channel = (BinarySessionChannel) getChannel(channelId);
        if (null != channel) {
            throw LiveViewExceptionType.CHANNEL_ALREADY_EXISTS.error(channelId);
        }
        // A 128 KiB (131072-byte) buffer sits in front of the client stream, so bytes from
        // processEvent reach the client only when endBlock or a heartbeat flushes.
        channel = new BinarySessionChannel(this, new BufferedOutputStream(out,1024*128)); // TODO Observe performance with external config value instead of hard coded.
        addChannel(channelId, channel);
        this.startHeartbeat(); // start the heartbeat for this channel.
    }

    /**
     * Owns one client stream and two scratch buffers. Both buffers are reset and reused for every
     * event and every heartbeat, so their contents hold only until the next one.
     */
    public class BinarySessionChannel extends StreamingSessionChannel {
        private final ByteOrderedDataOutput nonTupleOut;
        private final ByteOrderedDataOutput tupleOut;
        private final OutputStream out;

        public BinarySessionChannel(StreamingSession session, OutputStream out) {
            super(session);
            this.out = out;
            // toBin decides which bytes go to tupleOut and which go to nonTupleOut.
            this.tupleOut = new ByteOrderedDataOutput(binaryBufferInitialSize, order); // must be in sync with Decoding classes
            this.nonTupleOut = new ByteOrderedDataOutput(binaryBufferInitialSize, order);
        }

        /**
         * A QueryExceptionEvent also closes the query of the handler that raised it. This happens
         * after the exception bytes have been written to the stream.
         */
        @Override
        protected void processEvent(AbstractEvent evt) throws IOException {
            // flush is called elsewhere.
            tupleOut.reset(); // reset the byte array
            nonTupleOut.reset(); // reset the byte array
            evt.toBin(tupleOut, nonTupleOut);
            BinaryStreamingSession.write(out, nonTupleOut, tupleOut);
            if (evt instanceof QueryExceptionEvent) {
                BinaryStreamingSession.closeQuery((AbstractQueryHandler) evt.getHandler());
            }
        }

        @Override
        protected void endBlock() throws IOException {
            out.flush();
        }

        /**
         * Writes and flushes at once, outside the event batching. Any failure closes the whole
         * session, not only this channel: Jetty's EofException when the client has gone, any other
         * IOException, or any other Throwable. Only the log level differs.
         */
        @Override
        protected void sendHeartbeat() {
            try {
                tupleOut.reset();
                nonTupleOut.reset();
                // A heartbeat encodes only into nonTupleOut. tupleOut was just reset to position
                // 0, so write skips it.
                new HeartbeatEvent(this).toBin(nonTupleOut);
                BinaryStreamingSession.write(out, nonTupleOut, tupleOut);
                out.flush();
            } catch (EofException e) {
                LOG.trace("Heartbeat could not be sent; client closed connection");
                BinaryStreamingSession.this.close();
            } catch (IOException e) {
                LOG.trace("IOException on session {} output stream during heartbeat: {}", BinaryStreamingSession.this.getId(), e.getLocalizedMessage());
                BinaryStreamingSession.this.close();
            } catch (Throwable t) {
                LOG.warn("Throwable on session {} output stream during heartbeat: {}", BinaryStreamingSession.this.getId(), t);
                BinaryStreamingSession.this.close();
            }
        }
    }

    /**
     * For every event and heartbeat, the non-tuple part goes to the stream before the tuple part.
     */
    private static void write(OutputStream out, ByteOrderedDataOutput nonTupleOut, ByteOrderedDataOutput tupleOut) throws IOException {
        write(out, nonTupleOut);
        write(out, tupleOut);

    }

    private static void write(OutputStream out, ByteOrderedDataOutput byteOrdedData) throws IOException {
        // An empty buffer writes nothing. Otherwise only bytes 0 to position-1 are sent, so stale
        // bytes left in the backing array from a larger earlier event never go out.
        if (byteOrdedData.getPosition() > 0) {
            out.write(byteOrdedData.getBuffer(), 0, byteOrdedData.getPosition());
        }
    }

    /**
     * Passing the session's byte order keeps publisher encoding consistent with the channel's.
     */
    @Override
    protected AbstractSessionTablePublisher createSessionTablePublisher(long id, String name,
            TablePublisher tablePublisher, Schema schema, String tableName, AbstractSessionChannel sessionChannel
            ) throws LiveViewException {
        return new BinaryPublisherhandler(id, tablePublisher, this, sessionChannel, tableName, schema, order);
    }

    @Override
    protected AbstractQueryHandler createQueryHandler(short qid, QueryModel qm, boolean isSnapshotOnly, Table table,
            AbstractSessionChannel sessionChannel) {
        return new BinaryQueryHandler(qid, qm, table, isSnapshotOnly, this, sessionChannel);
    }

    // *******************
    // Classes
    // *******************
    private final class BinaryQueryHandler extends QueuedQueryHandler {
        private BinaryQueryHandler(short qid, QueryModel qm, Table table, boolean isSnapshotOnly,
                BinaryStreamingSession session, AbstractSessionChannel sessionChannel) {
            super(qid, qm, isSnapshotOnly, table, session, sessionChannel);
        }
    }

    private final class BinaryPublisherhandler extends QueuedPublisherHandler {
        BinaryPublisherhandler(long id, TablePublisher publisher, StreamingSession session, 
               AbstractSessionChannel sessionChannel, String table, Schema schema, ByteOrder order) {
            super(id, publisher, session, sessionChannel, table, schema, order);
        }
    }
}
