package com.melnodor.liveview.client;

import java.util.List;

import com.melnodor.liveview.internal.protocol.jaxb.VersionType;

/**
 * A session on a server: its tables, queries and publishers. Made by
 * {@link LiveViewConnectionFactory}.
 */
public interface LiveViewConnection {

    /** The tables this connection may see, without the system tables. */
    List<Table> listTables() throws LiveViewException;

    /**
     * @throws LiveViewException UNKNOWN_TABLE when there is none of that name
     */
    Table getTable(String name) throws LiveViewException;

    /**
     * Runs the query; its events go to the listener until the query or the connection closes.
     * A query the server refuses is thrown here.
     */
    Query registerQuery(QueryConfig config, QueryListener listener) throws LiveViewException;

    /** The query as the server would run it, without running it. */
    Query describeQuery(QueryConfig config) throws LiveViewException;

    /**
     * Tells the listener of tables that come, change and go from now on; with reportCurrent it
     * is first told of each table there is now, as added.
     */
    void registerTableListListener(TableListListener listener, boolean reportCurrent) throws LiveViewException;

    VersionType getVersion() throws LiveViewException;

    /** Whether the server lists the capability, one of the members of {@link LiveViewServerCapability}. */
    boolean hasCapability(Class<? extends LiveViewServerCapability> capability);

    boolean isConnected();

    /** Ends the session; its queries get queryClosed. Closing twice does nothing. */
    void close();
}
