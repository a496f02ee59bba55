package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.Table;

import java.util.Collection;

/**
 * Catalogs relevant services to access the Tables LiveView manages: discover
 * table definitions, maintain an in-memory structure of tables, and provide
 * access to these tables by client queries.
 */
public interface Catalog
{
    /**
     * System tables are placed in group "sys" with a fixed capability set.
     */
    public abstract void registerSystemTable(AbstractObjectTable<?> table)
        throws LiveViewException;

    public abstract Collection<CatalogedTable> getSystemTables()
        throws LiveViewException;

    /**
     * The implementation in this package rejects an id that is already registered.
     */
    public abstract void registerTable(TableType tableInfo, Table table,
        com.melnodor.liveview.client.Table.TableStatus initialStatus)
        throws LiveViewException;

    public abstract Collection<CatalogedTable> getTables();

    public abstract boolean containsTable(String name);

    /**
     * Throws for an unknown name instead of returning null.
     */
    public abstract CatalogedTable getCatalogedTable(String name)
        throws LiveViewException;

    public abstract Table getTable(String name)
        throws LiveViewException;
}
