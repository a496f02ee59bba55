package com.melnodor.liveview.client.internal.ws;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * Base of the client's table publishers.
 */
public abstract class AbstractTablePublisher {

    /** V2 adds a command and a flag to each published tuple. */
    public enum PublisherVersion {
        V1,
        V2
    }

    /**
     * The schema of the tuples a publisher sends: V2 has queueId (long), command (string), flag
     * (bool) and userTuple (the table's tuple) at fields 0 to 3; V1 has queueId and userTuple.
     */
    public static Schema getInternalPublisherSchema(PublisherVersion version, Schema userSchema) {
        Schema.Field queueId = new Schema.Field("queueId", CompleteDataType.forLong());
        Schema.Field userTuple = new Schema.Field("userTuple", CompleteDataType.forTuple(userSchema));
        if (version == PublisherVersion.V2) {
            return new Schema(null, queueId, new Schema.Field("command", CompleteDataType.forString()),
                    new Schema.Field("flag", CompleteDataType.forBool()), userTuple);
        }
        return new Schema(null, queueId, userTuple);
    }
}
