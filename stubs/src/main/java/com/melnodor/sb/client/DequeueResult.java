/*
 * Stand-in for the engine client's result of one dequeue: a status and, when tuples came, the
 * stream they came on and the tuples.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.Iterator;
import java.util.List;

public class DequeueResult implements Iterable<Tuple> {
    public static final int GOOD = 0;
    public static final int TIMEOUT = 1;
    public static final int CLOSED = 2;

    private final int status;
    private final StreamProperties stream;
    private final String streamName;
    private final List<Tuple> tuples;

    DequeueResult(int status, StreamProperties stream, String streamName, List<Tuple> tuples) {
        this.status = status;
        this.stream = stream;
        this.streamName = streamName;
        this.tuples = tuples;
    }

    /** GOOD (tuples came), TIMEOUT or CLOSED. */
    public int getStatus() { return status; }

    /** The status; the connection closing is an error. */
    public int checkStatus() throws StreamBaseException {
        if (status == CLOSED) {
            throw new StreamBaseException("The connection to the engine is closed");
        }
        return status;
    }

    public StreamProperties getStreamProperties() { return stream; }
    /** The name the stream was subscribed under. */
    public String getStreamName() { return streamName; }
    public Schema getSchema() { return stream == null ? null : stream.getSchema(); }
    public int getTupleCount() { return tuples.size(); }

    @Override
    public Iterator<Tuple> iterator() { return tuples.iterator(); }
}
