/*
 * Buffers rows for one table publisher and sends them to the server in batches. A batch goes when
 * the buffer reaches its size, on a fixed-delay timer of the connection, and once more on close.
 * Every method that touches the buffer, the sequence, the failure or the closed flag is
 * synchronized, so flushes from the timer thread and from callers never interleave. A timed send
 * has no caller to throw to, so its error is kept and thrown by the next publish. Close sends the
 * remaining rows and then a ClosePublisher request, logging any error instead of throwing it.
 */
package com.melnodor.liveview.client.internal.ws;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.liveview.internal.protocol.jaxb.PublisherType;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.ResponseStatusType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes rows to a table through publish-tuples.bin: each send posts the buffered rows, each a
 * big-endian int length and the bytes of a tuple of the V1 publisher schema (a sequence number and
 * the row).
 */
class WebServiceTablePublisher extends AbstractTablePublisher implements TablePublisher {
    private static final Logger LOG = LoggerFactory.getLogger(WebServiceTablePublisher.class);

    private final AbstractLiveViewWebServiceConnection connection;
    private final String table;
    private final String name;
    private final Schema schema;
    private final Schema internalSchema;
    private final int bufferSize;
    private final List<Tuple> buffer = new ArrayList<>();
    private final ScheduledFuture<?> flusher;
    private long sequence;
    private LiveViewException failure;
    private boolean closed;

    WebServiceTablePublisher(AbstractLiveViewWebServiceConnection connection, String table, String name,
            Schema schema, int bufferSize, long flushMillis) {
        this.connection = connection;
        this.table = table;
        this.name = name;
        this.schema = schema;
        // Field 0 carries the sequence number and field 1 the row, as flush fills them.
        this.internalSchema = getInternalPublisherSchema(PublisherVersion.V1, schema);
        this.bufferSize = bufferSize;
        // A flush interval of zero or less means no timer. Otherwise the first timed flush comes
        // one interval after creation, and each later one comes an interval after the previous one
        // ends.
        this.flusher = flushMillis <= 0 ? null
                : connection.timer().scheduleWithFixedDelay(this::timedFlush, flushMillis, flushMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    /** The row is copied by field name into a tuple of the publisher's schema. */
    @Override
    public synchronized void publish(Tuple tuple) throws LiveViewException {
        if (closed) {
            throw LiveViewExceptionType.INVALID_PUBLISHER.error(name);
        }
        // A stored error is thrown once and then cleared, so the next publish goes on normally;
        // the row of the publish that throws it is not buffered.
        if (failure != null) {
            LiveViewException e = failure;
            failure = null;
            throw e;
        }
        if (!connection.isConnected()) {
            throw LiveViewExceptionType.CONNECTION_CLOSED.error();
        }
        // Fields are matched by name: input fields that the table lacks are ignored, and table
        // fields that the input lacks stay null.
        Tuple row = schema.createTuple();
        try {
            for (Schema.Field f : schema) {
                if (tuple.getSchema().hasField(f.getName())) {
                    row.setField(f, tuple.getField(f.getName()));
                }
            }
        } catch (TupleException e) {
            throw LiveViewExceptionType.error(e);
        }
        buffer.add(row);
        // With a bufferSize of 1 or less, every row is sent at once.
        if (buffer.size() >= bufferSize) {
            flush();
        }
    }

    private synchronized void flush() throws LiveViewException {
        if (buffer.isEmpty()) {
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(body)) {
            for (Tuple row : buffer) {
                Tuple t = internalSchema.createTuple();
                // Numbers run on from 1 across all flushes of this publisher, one per row.
                t.setLong(0, ++sequence);
                t.setTuple(1, row);
                byte[] bytes = new byte[t.getTupleLength()];
                t.serialize(bytes, 0);
                // Each row is framed by its length; for example, a 40-byte tuple is written as 00
                // 00 00 28 followed by its bytes.
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        } catch (IOException | TupleException e) {
            throw LiveViewExceptionType.error(e);
        }
        // The buffer is emptied before the post, so a later flush does not resend the rows of a
        // failed post.
        buffer.clear();
        Response resp = (Response) connection.post("publish-tuples.bin?table=" + AbstractLiveViewWebServiceConnection.encode(table)
                + "&publisher=" + AbstractLiveViewWebServiceConnection.encode(name), body.toByteArray());
        // A FAILURE answer becomes a LiveViewException with the server's code and message.
        if (resp.getStatus() == ResponseStatusType.FAILURE) {
            throw new LiveViewException(resp.getError().getCode(), resp.getError().getMessage());
        }
    }

    /** An error of a timed send comes out of the next publish. */
    private synchronized void timedFlush() {
        try {
            flush();
        } catch (LiveViewException e) {
            failure = e;
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set first so that publish refuses new rows; the final flush below still runs because
        // flush does not check this flag.
        closed = true;
        if (flusher != null) {
            // cancel(false) stops further timed flushes without interrupting one that has already
            // started.
            flusher.cancel(false);
        }
        try {
            flush();
            PublisherType p = new PublisherType();
            p.setTableName(table);
            p.setPublisherName(name);
            Request.ClosePublisher cp = new Request.ClosePublisher();
            cp.setPublisher(p);
            Request req = new Request();
            req.setClosePublisher(cp);
            connection.service(req);
        } catch (LiveViewException e) {
            LOG.debug("Closing publisher {} of {}: {}", name, table, e.getMessage());
        }
    }
}
