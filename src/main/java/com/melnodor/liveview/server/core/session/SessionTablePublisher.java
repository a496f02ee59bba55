/*
 * Reads a stream of length-prefixed tuples from a client and passes each one to the table
 * publisher as an upsert. service() loops on the stream, reading each length with the configured
 * byte order and then the tuple bytes through readTupleData. It decodes the bytes with the
 * internal publisher schema for the session's publisher version and counts each upsert with
 * updatePublished. End of stream ends the loop normally, while decode or I/O failures are rethrown
 * only if the publisher has not been closed.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.internal.ws.AbstractTablePublisher;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The socket-level representation of a table publisher offered by the server.
 */
public class SessionTablePublisher extends AbstractSessionTablePublisher<InputStream> {
    /**
     * Byte order applied both to the 4-byte length prefix and to decoding the tuple body.
     */
    private ByteOrder order;

    SessionTablePublisher(long id, TablePublisher tablePublisher, AbstractSession session,
            AbstractSessionChannel sessionChannel, String tableName, Schema schema, ByteOrder order) {
        super(id, tablePublisher, session, tableName, schema);

        this.order = order;
    }

    /**
     * Blocks for as long as the stream delivers tuples, so it runs on the caller's thread until
     * end of stream, an error, or close.
     */
    @Override
    public void service(InputStream in) throws LiveViewException {
        final Schema internalSchema =
            AbstractTablePublisher.getInternalPublisherSchema(session.publisherVersion, schema);
        DataInputStream din = new DataInputStream(in);

        try {
            while(true) {
                // readInt always decodes big-endian, so the value is byte-swapped below for
                // little-endian clients; for example, bytes 10 00 00 00 read as 268435456 become
                // 16.
                int tupleLen = din.readInt();
                if(order == ByteOrder.LITTLE_ENDIAN) {
                    tupleLen = Integer.reverseBytes(tupleLen);
                }
                byte[] data = readTupleData(din, tupleLen);
                Tuple tuple = internalSchema.createReadOnlyTuple(data, 0, order);

                // V2 internal tuples carry four fields (queueId, command, flag, user tuple); other
                // versions carry two, so command and flag are passed as null.
                if (session.publisherVersion.equals(AbstractTablePublisher.PublisherVersion.V2)) {
                    // decode the internal tuple into queueId, command, flag, userTuple fields
                    publisher.upsert(tuple.isNull(0) ? null : tuple.getLong(0), // queueId
                            tuple.isNull(1) ? null : tuple.getString(1),        // command
                            tuple.isNull(2) ? null : tuple.getBoolean(2),       // flag
                            tuple.getTuple(3));                                 // userTuple
                } else {
                    // simulate the call to upsert(queueId, command, flag, userTuple)
                    publisher.upsert(tuple.isNull(0) ? null : tuple.getLong(0), // queueId
                            null, // no command
                            null, // no flag
                            tuple.getTuple(1));                                 // userTuple
                }

                // Counts one tuple only after its upsert returns, so a tuple whose upsert throws
                // is not counted.
                updatePublished(1);
            }
        }
        catch(NullValueException e) {
            // If we're closing that's ok... otherwise it is not
            if(!closed.get()) {
                // A failure seen after close is expected because the stream is torn down
                // underneath the loop, so it is swallowed and service returns.
                throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
            }
        }
        catch(TupleException e) {
            // If we're closing that's ok... otherwise it is not
            if(!closed.get()) {
                throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
            }
        }
        catch(LiveViewException e) {
            if(!closed.get()) {
                throw e;
            }
        }
        catch(EOFException e) {
            // End of the input stream: publishing is done, so simply return.
        }
        catch(IOException e) {
            if(!closed.get()) {
                // This also covers the IOException that readTupleData throws for a negative length
                // prefix.
                throw LiveViewExceptionType.UNEXPECTED.error(e, e.getMessage());
            }
        }
    }

    /**
     * Fills a buffer of exactly len bytes, starting at no more than 8192 and doubling as it fills,
     * so a bogus huge length does not allocate everything up front; for len 20000 the buffer grows
     * 8192, 16384, then 20000. A zero length returns an empty array, and a stream that ends
     * mid-tuple raises EOFException.
     */
    private static byte[] readTupleData(DataInputStream din, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid tuple length: " + len);
        }
        byte[] data = new byte[Math.min(len, 8192)];
        int filled = 0;
        while (filled < len) {
            if (filled == data.length) {
                // The long arithmetic keeps the doubled size from overflowing int before it is
                // capped at len.
                data = Arrays.copyOf(data, (int) Math.min((long) len, (long) data.length * 2));
            }
            int n = din.read(data, filled, data.length - filled);
            if (n < 0) {
                throw new EOFException();
            }
            filled += n;
        }
        return data;
    }
}
