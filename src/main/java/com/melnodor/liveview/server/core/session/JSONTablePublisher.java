/*
 * Publishes a list of JSON objects into a table, one tuple per object. Each field name is matched
 * to the schema field of that name, and the value is converted according to that field's data
 * type. Each tuple is upserted through the table publisher and counted as one published. The
 * publisher is closed in a finally block at the end of every service call, whether it succeeded or
 * failed.
 */
package com.melnodor.liveview.server.core.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.Date;
import java.util.List;

public final class JSONTablePublisher extends AbstractSessionTablePublisher<List<JsonNode>> {


    JSONTablePublisher(long id, TablePublisher publisher, AbstractSession session,
            AbstractSessionChannel sessionChannel, String table, Schema schema) {
        super(id, publisher, session, table, schema);
    }
    /**
     * Stays null unless enableDelete is called, and is passed to upsert as is. A plain publish
     * therefore sends null, not false.
     */
    Boolean delete = null;
    public void enableDelete() {
        delete = true;
    }
    @Override
    public void service(List<JsonNode> in) throws LiveViewException {
        try {
            for (JsonNode d : in) {
                Tuple tuple = schema.createTuple();
                d.fields().forEachRemaining(entry -> {
                    try {
                        Schema.Field f = this.schema.getField(entry.getKey());
                        // A JSON null sets the field null whatever its type. Schema fields missing
                        // from the object keep whatever value createTuple gave them.
                        if (entry.getValue().isNull()) {
                            tuple.setNull(f);
                        } else {
                            switch (f.getDataType()) {
                                case INT:
                                    tuple.setInt(f, entry.getValue().asInt());
                                    break;
                                case LONG:
                                    tuple.setLong(f, entry.getValue().asLong());
                                    break;
                                case DOUBLE:
                                    tuple.setDouble(f, entry.getValue().asDouble());
                                    break;
                                case STRING:
                                    tuple.setString(f, entry.getValue().asText());
                                    break;
                                case TIMESTAMP:
                                    // The JSON value is read as milliseconds since the epoch; for
                                    // example 1500 becomes 1.5 seconds after the epoch.
                                    tuple.setTimestamp(f, new Timestamp(new Date(entry.getValue().asLong())));
                                    break;
                                case BOOL:
                                    tuple.setBoolean(f, entry.getValue().asBoolean());
                                    break;
                                default:
                                    // An unsupported type aborts the rest of the batch. Tuples
                                    // already upserted in this call stay published.
                                    throw new RuntimeException("Not a supported tuple to publish to");
                            }
                        }
                    } catch (TupleException e) {
                        // Wrapped because the lambda cannot throw a checked exception; the catch
                        // below reports it as UNDERLYING_SB_EXCEPTION.
                        throw new RuntimeException(e);
                    }
                });
                this.publisher.upsert(null, null, delete, tuple);
                updatePublished(1);
            }
        } catch (RuntimeException e) {
            // If the publisher was already closed, the error is dropped and the call returns
            // normally.
            if (closed.get())
                return;
            throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
        } catch (LiveViewException e) {
            if (closed.get())
                return;
            throw e;
        } finally {
            close(null);
        }
    }

}
