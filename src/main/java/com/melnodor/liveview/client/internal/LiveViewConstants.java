package com.melnodor.liveview.client.internal;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public final class LiveViewConstants {

    /**
     * The internal fields a table row carries in the data layer ahead of the table's own fields.
     */
    public static final Schema.Field[] DATALAYER_INTERNAL_FIELDS = {
        new Schema.Field("CQSInternalID", CompleteDataType.forLong()),
        new Schema.Field("CQSSequenceNumber", CompleteDataType.forLong()),
        new Schema.Field("CQSShardSequenceNumber", CompleteDataType.forLong()),
        new Schema.Field("PublisherID", CompleteDataType.forString()),
        new Schema.Field("PublisherSN", CompleteDataType.forLong()),
        new Schema.Field("CQSReferredCount", CompleteDataType.forLong()),
        new Schema.Field("CQSErrorCode", CompleteDataType.forInt()),
    };

    private LiveViewConstants() {
    }
}
