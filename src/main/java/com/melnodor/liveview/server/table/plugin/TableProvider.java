/*
 * Lifecycle contract for a table source plugin: initialize it with an id, a control, parameters
 * and a name mapper, then start it, and later shut it down.
 */
package com.melnodor.liveview.server.table.plugin;

import com.melnodor.liveview.client.LiveViewException;

public interface TableProvider
{
    void initialize(final String id, final TableProviderControl control, TableProviderParameters params, TableNameMapper tableNameMapper) throws LiveViewException;
    void start() throws LiveViewException, InterruptedException;
    void shutdown();
}
