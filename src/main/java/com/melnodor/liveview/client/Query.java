package com.melnodor.liveview.client;

/**
 * A query registered on a connection.
 */
public interface Query {
    /** Cancels the query on the server; its listener then gets queryClosed. Closing twice does nothing. */
    void close();
}
