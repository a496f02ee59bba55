/*
 * Opens the session's binary event stream, checks that it starts with a heartbeat, then runs a
 * daemon thread that reads one key byte at a time and turns each query event into a call on that
 * query's listener. Queries are looked up by id in the connection's shared queries map. Row events
 * wait in readTuple until their query's schema is set. The reader ends through lost on end of
 * stream, on a read failure or on an unknown key, and stop closes the stream.
 */
package com.melnodor.liveview.client.internal.ws;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.melnodor.liveview.client.BeginDeleteEvent;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryListener;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection whose query events come on one long binary stream, retrieve-session-queries.bin,
 * in big-endian order. Each event is a key byte; a query event then has the query id (short) and
 * its own parts; a row is an int length and the tuple's bytes.
 */
public class BinaryStreamingConnection extends AbstractLiveViewWebServiceConnection {
    private static final Logger LOG = LoggerFactory.getLogger(BinaryStreamingConnection.class);

    /**
     * Key bytes of the stream; HEARTBEAT is the only key that is not followed by a query id.
     */
    private static final int BEGIN_SNAPSHOT = 1;
    private static final int END_SNAPSHOT = 2;
    private static final int TUPLE_ADDED = 3;
    private static final int TUPLE_UPDATED = 4;
    private static final int TUPLE_REMOVED = 5;
    private static final int QUERY_EXCEPTION = 6;
    private static final int HEARTBEAT = 7;
    private static final int BEGIN_DELETE = 8;
    private static final int END_DELETE = 9;
    private static final int AGG_MARK = 10;

    /**
     * Volatile because stop may read it on a thread other than the reader; it is null if
     * openStream failed.
     */
    private volatile InputStream stream;

    public BinaryStreamingConnection(ConnectionConfig config) throws LiveViewException {
        super(config, ClientType.STREAMING_BINARY_BIG);
        DataInputStream in;
        try {
            stream = openStream("retrieve-session-queries.bin");
            in = new DataInputStream(new BufferedInputStream(stream));
            // The server sends a heartbeat as it opens the session's channel, which queries need.
            if (in.read() != HEARTBEAT) {
                // A stream that ends at once (read gives -1), or that starts with any other byte,
                // counts as a closed connection.
                throw LiveViewExceptionType.CONNECTION_CLOSED.error();
            }
        } catch (LiveViewException | IOException e) {
            // Releases what was opened before the exception leaves the constructor, so a failed
            // connection never starts a reader thread.
            close();
            throw LiveViewExceptionType.error(e);
        }
        // The reader starts only after the opening heartbeat, and as a daemon it does not keep the
        // JVM alive.
        Thread reader = new Thread(() -> read(in), "lv-events-" + base.getHost() + ":" + base.getPort());
        reader.setDaemon(true);
        reader.start();
    }

    private void read(DataInputStream in) {
        try {
            for (int key = in.read(); key >= 0; key = in.read()) {
                if (key != HEARTBEAT) {
                    event(key, in);
                }
            }
            lost(new EOFException("the server ended the event stream"));
        } catch (IOException | InterruptedException e) {
            // An unknown key arrives here as an IOException from event, so it ends reading just as
            // a broken stream does.
            lost(e);
        }
    }

    /** Reads one query event and hands it to its query's listener; events of closed queries are dropped. */
    private void event(int key, DataInputStream in) throws IOException, InterruptedException {
        // The id is read for every non-heartbeat key, unknown ones included. For a closed query, q
        // and l are null, but the event's bytes are still read so the stream stays aligned.
        WebServiceQuery q = queries.get(in.readShort());
        QueryListener l = q == null ? null : q.getListener();
        try {
            switch (key) {
            case BEGIN_SNAPSHOT:
            case BEGIN_DELETE:
                // The string is skipped in both cases; only the key tells a snapshot from a
                // delete.
                readString(in);
                if (l != null && key == BEGIN_SNAPSHOT) {
                    l.snapshotBegin(new BeginSnapshotEvent(q));
                } else if (l != null) {
                    l.deleteBegin(new BeginDeleteEvent(q));
                }
                break;
            case END_SNAPSHOT:
                if (l != null) {
                    l.snapshotEnd(new EndSnapshotEvent(q));
                    // Only a snapshot query closes when its snapshot ends; other types go on
                    // receiving changes.
                    if (q.getQueryType() == LiveViewQueryType.SNAPSHOT) {
                        q.close();
                    }
                }
                break;
            case END_DELETE:
                if (l != null) {
                    l.deleteEnd(new EndDeleteEvent(q));
                    q.close();
                }
                break;
            case TUPLE_ADDED: {
                long k = in.readLong();
                Tuple t = readTuple(in, q);
                if (t != null) {
                    l.tupleAdded(new TupleAddedEvent(q, k, t));
                }
                break;
            }
            case TUPLE_UPDATED: {
                long k = in.readLong();
                // A count n, then n shorts; for example, n = 3 skips 6 bytes, and the event gets
                // null in their place.
                in.readFully(new byte[2 * in.readShort()]); // the indexes of the changed fields
                Tuple t = readTuple(in, q);
                if (t != null) {
                    l.tupleUpdated(new TupleUpdatedEvent(q, k, t, null));
                }
                break;
            }
            case TUPLE_REMOVED: {
                long k = in.readLong();
                Tuple t = readTuple(in, q);
                if (t != null) {
                    l.tupleRemoved(new TupleRemovedEvent(q, k, t));
                }
                break;
            }
            case QUERY_EXCEPTION: {
                int code = in.readInt();
                String message = readString(in);
                if (q != null) {
                    q.failed(new LiveViewException(code, message));
                }
                break;
            }
            case AGG_MARK:
                readString(in);
                break;
            default:
                throw new IOException("unknown event " + key + " on the event stream");
            }
        } catch (RuntimeException e) {
            // A listener's RuntimeException is logged, and reading goes on with the next event.
            LOG.warn("Query listener of {} failed on event {}", base, key, e);
        }
    }

    /** The row; null when its query is closed or was refused. */
    private static Tuple readTuple(DataInputStream in, WebServiceQuery q) throws IOException, InterruptedException {
        // The bytes are read before the schema wait, so a dropped row still leaves the stream at
        // the next event.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        // Blocks the reader until the schema is set or the query's wait runs out; a null schema
        // drops the row.
        Schema schema = q == null ? null : q.awaitSchema();
        return schema == null ? null : schema.createReadOnlyTuple(bytes, 0);
    }

    /** A length in 7-bit groups, lowest first, then that many bytes of UTF-8. */
    private static String readString(DataInputStream in) throws IOException {
        int length = 0;
        for (int shift = 0;; shift += 7) {
            // Example: bytes 0x96 0x01 give 22 from the low seven bits of 0x96, then 1 << 7 = 128,
            // so the length is 150. A byte below 0x80 is the last one.
            int b = in.readUnsignedByte();
            length |= (b & 0x7f) << shift;
            if (b < 0x80) {
                break;
            }
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    protected void stop() {
        // An error from closing the stream is only logged.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            LOG.debug("Closing the event stream of {}: {}", base, e.getMessage());
        }
    }
}
