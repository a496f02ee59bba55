/*
 * Keeps a registry of tables in the TablesTable system table, mirrors each table's field list into
 * TableColumnsTable, and looks tables up by id. The constructor creates both system tables, hands
 * them to TableProviderManager.initialize, and then registers the two tables in their own
 * registry. Both public registration paths end in the private registerTable, which rejects an id
 * already present and then inserts into both tables. Tables registered from configuration also go
 * on to the TableProviderManager so that it can register their dependent tables. Lookups read
 * tablesTable, and a missing name is reported as an UNKNOWN_TABLE error.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.system.TableColumnsTable;
import com.melnodor.liveview.server.table.system.TablesTable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catalog that handles the tables known to LiveView. The tables and their
 * columns are kept in the system tables {@link TablesTable} and
 * {@link TableColumnsTable}, which are registered themselves on construction.
 */
public abstract class AbstractCatalog
    implements Catalog
{
    private static final Logger LOG = LoggerFactory.getLogger(AbstractCatalog.class);
    /**
     * Capability set given to every table registered through registerSystemTable; configured
     * tables get theirs from their TableType instead.
     */
    private static final EnumSet<LiveViewTableCapability> SYSTEM_TABLE_CAPABILITIES = EnumSet
        .of(LiveViewTableCapability.SNAPSHOT, LiveViewTableCapability.HAVING_QUERIES,
            LiveViewTableCapability.CONTINUOUS, LiveViewTableCapability.CALCULATED_COLUMNS,
            LiveViewTableCapability.ALERT_RULES);
    private static final EnumSet<LiveViewQueryLanguage> LIVEVIEW_LANGUAGE_ONLY = Table.LIVEVIEW_LANGUAGE_ONLY;
    protected final TablesTable tablesTable;
    protected final TableColumnsTable tableColumnsTable;
    protected final LiveViewServerConfig config;

    public AbstractCatalog(LiveViewServerConfig config, StreamBaseConnectionPool streamBaseConnectionPool)
        throws LiveViewException
    {
        this.config = config;
        this.tablesTable = new TablesTable();
        this.tableColumnsTable = new TableColumnsTable();
        // Must run before any call to registerTable(TableType, ...), because that method reaches
        // the manager through TableProviderManager.get().
        TableProviderManager.initialize(tablesTable, tableColumnsTable, config, streamBaseConnectionPool);
        // After these two calls tablesTable holds an entry for itself and for tableColumnsTable,
        // each in the "sys" group.
        registerSystemTable(tablesTable);
        registerSystemTable(tableColumnsTable);
    }

    @Override
    public CatalogedTable getCatalogedTable(String name)
        throws LiveViewException
    {
        // A null result for an unknown name becomes an exception here, so callers of this method
        // and of getTable never receive null.
        CatalogedTable catalogedTable = tablesTable.get(name);
        if (catalogedTable == null)
        {
            throw LiveViewExceptionType.UNKNOWN_TABLE.error(name);
        }

        return catalogedTable;
    }

    @Override
    public com.melnodor.liveview.server.table.Table getTable(String name)
        throws LiveViewException
    {
        return getCatalogedTable(name).getRuntimeTable();
    }

    @Override
    public void registerSystemTable(AbstractObjectTable<?> table)
        throws LiveViewException
    {
        // The catalog id is the schema name, the "sys" group is what getSystemTables filters on,
        // and the natural key field becomes the only index.
        CatalogedTable catalogedTable = new CatalogedTable(table
            .getSchema().getName())
                .setGroup("sys")
                .setSchema(table.getSchema())
                .setRuntimeTable(table)
                .setDescription(table.getDescription())
                .setShortDescription(table.getShortDescription())
                .setIsSystemTable(true)
                .setQueryLanguages(LIVEVIEW_LANGUAGE_ONLY)
                .setCapabilities(SYSTEM_TABLE_CAPABILITIES)
                .setIndices(table.getNaturalKeyField())
                .setStatus(Table.TableStatus.ENABLED)
                .setStatusMessage("System Table");
        registerTable(catalogedTable);
    }

    @Override
    public void registerTable(TableType tableInfo, com.melnodor.liveview.server.table.Table table,
        Table.TableStatus initialStatus)
        throws LiveViewException
    {
        // Status and message come from the caller's initial status, with a fixed note that the
        // table was found at start time.
        CatalogedTable catalogedTable = new CatalogedTable(tableInfo)
            .setRuntimeTable(table)
            .setStatus(initialStatus, "Discovered at start time");
        registerTable(catalogedTable);
        // Runs only after the table itself is in the catalog; a duplicate id throws earlier, so no
        // dependents are registered for it.
        TableProviderManager.get().registerDependentTables(tableInfo, catalogedTable, false);
    }

    private void registerTable(CatalogedTable catalogedTable)
        throws LiveViewException
    {
        // Duplicates are detected by exact id; the first table registered under an id stays, and
        // the second call fails with DUPLICATE_TABLE.
        if (containsTable(catalogedTable.getId()))
        {
            throw LiveViewExceptionType.DUPLICATE_TABLE.error(catalogedTable.getId());
        }
        else
        {
            tablesTable.insert(catalogedTable);
            // Column rows are keyed by the same id as the table row, so the two system tables stay
            // consistent for each registered table.
            this.tableColumnsTable.insert(catalogedTable.getId(), catalogedTable.getFieldList());
        }
        // Logs the group-qualified name, for example "user.Orders", or just the id when the group
        // is null.
        LOG.debug("Registered table {}{}",
            ((catalogedTable.getGroup() == null) ? "" : catalogedTable.getGroup() + "."),
                 catalogedTable.getId());
    }

    @Override
    public Set<CatalogedTable> getSystemTables()
        throws LiveViewException
    {
        // Membership is decided by group only, so a configured table placed in "sys" (as
        // DefaultCatalog does for LiveViewStatistics) is included; each call builds a new set.
        return getTables().stream().filter(ea -> "sys".equals(ea.getGroup())).collect(Collectors.toSet());
    }

    @Override
    public Collection<CatalogedTable> getTables()
    {
        return tablesTable.getTables();
    }

    @Override
    public boolean containsTable(String name)
    {
        // Exact, case-sensitive key match against the map of registered ids.
        return tablesTable.getTableMap().containsKey(name);
    }

    /**
     * Get the Tables Table
     */
    public TablesTable getTablesTable()
    {
        return tablesTable;
    }
}
