package com.melnodor.liveview.client;

/**
 * Told of the tables of a server as they come, change and go.
 */
public interface TableListListener {
    /** Forget every table of this server: it was reconnected or restarted. */
    void handleTablesReset();

    void handleTableAdded(Table table);

    void handleTableModified(Table table);

    void handleTableRemoved(Table table);

    void handleTableDisabled(Table table);
}
