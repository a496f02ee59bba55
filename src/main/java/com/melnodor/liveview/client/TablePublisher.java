package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;

/**
 * Sends rows to a table; a row with the key of an existing row replaces it.
 */
public interface TablePublisher {
    /** The schema of the rows this publisher takes: the table's fields. */
    Schema getSchema();

    /**
     * Queues the row; an error of an earlier send comes out here.
     *
     * @throws LiveViewException the publisher or its connection is closed, or a send failed
     */
    void publish(com.melnodor.sb.Tuple tuple) throws LiveViewException;

    /** Sends the rows still queued and ends the publisher. */
    void close();
}
