/*
 * Callbacks a table provider uses to publish, change and remove cataloged tables, to enable or
 * disable them, to end or restart its own lifecycle, to reset its retry count and to resolve
 * configuration files.
 */
package com.melnodor.liveview.server.table.plugin;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.CatalogedTable;

import java.io.File;
import java.util.Collection;

public interface TableProviderControl
{
    void setEnabled(String tableId, boolean enabled) throws LiveViewException;
    CatalogedTable getTable(String remappedName);
    Collection<CatalogedTable> getTables();
    void insert(CatalogedTable catalogedTable);
    void update(CatalogedTable catalogedTable);
    void upsert(CatalogedTable catalogedTable);
    void delete(String remappedName);
    void shutMeDown();
    void disableAllAndRestart();
    void clearRetryCount();

    File locateFile(final String filename, final boolean required) throws LiveViewException;
}
