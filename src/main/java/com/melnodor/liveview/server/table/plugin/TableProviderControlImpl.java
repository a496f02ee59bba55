/*
 * Connects one table provider to the manager. It holds the tables the provider has published,
 * keyed by id, and keeps them in step with the manager's tables and columns system tables on
 * insert, update and delete, passing status changes and deletions on to dependant tables. The same
 * object answers the provider's parameter queries and name remapping from the external server
 * connection configuration. A status field drives the lifecycle: NEEDS_RESTART schedules a wakeup
 * time subject to the retry limit, and doShutdown disables and removes every table, stops the
 * provider and can queue a restart with the manager.
 */
package com.melnodor.liveview.server.table.plugin;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalServerConnectionType;
import com.melnodor.liveview.internal.protocol.jaxb.FilteredTableAliasType;
import com.melnodor.liveview.internal.protocol.jaxb.FilteredTableAliasesType;
import com.melnodor.liveview.internal.protocol.jaxb.MappingType;
import com.melnodor.liveview.internal.protocol.jaxb.ParameterType;
import com.melnodor.liveview.internal.protocol.jaxb.RetryParametersType;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableProviderControlImpl implements TableProviderControl, TableNameMapper, TableProviderParameters
{
    private static final Logger LOG       = LoggerFactory.getLogger(TableProviderControlImpl.class);

    private final String id;
    private final TableProvider provider;
    private final TableProviderManager manager;
    private final ExternalServerConnectionType externalServerConnection;

    /**
     * Lifecycle state; insert drops new tables once this is SHUTTING_DOWN or NEEDS_RESTART.
     */
    private TableProviderStatus status = TableProviderStatus.CONSTRUCTED;
    /**
     * A concurrent map, so getTables, which takes no lock, can copy the values while synchronized
     * methods write to it.
     */
    private Map<String, CatalogedTable> tableMap = new ConcurrentHashMap<>(8, 0.8f, 1);
    /**
     * Epoch milliseconds at which a restart is due; Long.MAX_VALUE means no restart is scheduled.
     */
    private long wakeup          = Long.MAX_VALUE;
    /**
     * Compared against the configured maximum in setStatus, and reset to zero by clearRetryCount.
     */
    private int  failedRetryAttempts;
    /**
     * Thread running the provider's start, interrupted by doShutdown and cleared when the status
     * becomes RUNNING.
     */
    private Thread startThread;

    public TableProviderControlImpl(String id, TableProvider provider,
                                    TableProviderManager manager,
                                    ExternalServerConnectionType externalServerConnection,
                                    int failedRetryAttempts)
    {
        this.id = id;
        this.provider = provider;
        this.manager = manager;
        this.externalServerConnection = externalServerConnection;
        this.failedRetryAttempts = failedRetryAttempts;
    }
    
    /**
     * Looks the table up in the manager's tables table rather than tableMap. Disabling an unknown
     * table does nothing, while enabling one throws. Only a real status change calls update, which
     * requires the id to be in this provider's tableMap and also copies the new status to filtered
     * dependants.
     */
    @Override
    public synchronized void setEnabled(String tableId, boolean enabled) throws LiveViewException
    {
        CatalogedTable realTable = manager.getTablesTable().get(tableId);
        if (realTable == null)
        {
            if (enabled)
            {
                throw LiveViewExceptionType.TABLE_DOES_NOT_EXIST.error(tableId);
            }
        }
        else
        {
            final Table.TableStatus requestedStatus = enabled ? Table.TableStatus.ENABLED : Table.TableStatus.DISABLED;
            if (requestedStatus != realTable.getStatus())
            {
                realTable.setStatus(requestedStatus);
                update(realTable);
            }
        }
    }
    
    @Override
    public synchronized CatalogedTable getTable(String remappedName)
    {
        return tableMap.get(remappedName);
    }
    
    /**
     * Returns a snapshot, so callers can iterate it while tables are added or removed.
     */
    @Override
    public Collection<CatalogedTable> getTables()
    {
        return new ArrayList<>(tableMap.values());
    }
    
    @Override
    public synchronized void insert(CatalogedTable catalogedTable)
    {
        catalogedTable.setTableSource(provider);
        
        final String id = catalogedTable.getId();
        // Late inserts during shutdown or restart are logged and ignored rather than thrown, so a
        // provider still publishing while being stopped does not fail.
        if ( status == TableProviderStatus.SHUTTING_DOWN || status == TableProviderStatus.NEEDS_RESTART )
        {
            LOG.warn("Attempt to insert Table " + id + " after TableProvider entered shutdown.");
            return;
        }
        if ( tableMap.containsKey(id))
        {
            throw new UnsupportedOperationException("Table " + id + " already exists.");
        }
        
        
        tableMap.put(id, catalogedTable);

        CatalogedTable cat = manager.getTablesTable().get(catalogedTable.getId());
        if(cat == null)
        {
            manager.getTablesTable().insert(catalogedTable);
        }
        else
        {
            manager.getTablesTable().update(catalogedTable);
        }

        manager.getColumnsTable().upsert(catalogedTable);
    }
    
    @Override
    public synchronized void upsert(CatalogedTable catalogedTable)
    {
        if ( tableMap.containsKey(catalogedTable.getId()))
        {
            update(catalogedTable);
        }
        else
        {
            insert(catalogedTable);
        }
    }
    
    @Override
    public synchronized void update(CatalogedTable catalogedTable)
    {
        if ( !tableMap.containsKey(catalogedTable.getId()))
        {
            throw new UnsupportedOperationException("Table " + catalogedTable.getId() + " does not exist.");
        }
        catalogedTable.setTableSource(provider);
        updateInSystemTablesAndTableMap(catalogedTable);
        updateDependents(catalogedTable);
    }
    
    /**
     * Dependants come from the static TableProviderManager.get() rather than the manager field.
     * Only filtered tables inherit the base status: disabling base table T, for example, disables
     * T's filtered aliases. A dependant that is missing from the tables table, or is not filtered,
     * is skipped.
     */
    private void updateDependents(CatalogedTable catalogedBaseTable)
    {
        Set<String> dependentTableSet = TableProviderManager.get().getTableDependants(catalogedBaseTable.getId());
        if (dependentTableSet != null) {
            for (String tableToUpdate: dependentTableSet) {
                CatalogedTable catalogedDependentTable = manager.getTablesTable().get(tableToUpdate);
                if ( (catalogedDependentTable != null) && catalogedDependentTable.isFilteredTable())  {
                    catalogedDependentTable.setStatus(catalogedBaseTable.getStatus());
                    // This also puts the dependant into this provider's tableMap.
                    updateInSystemTablesAndTableMap(catalogedDependentTable);
                }
            }
        }
    }
    
    private void updateInSystemTablesAndTableMap(CatalogedTable catalogedTable) {
        tableMap.put(catalogedTable.getId(), catalogedTable);
        manager.getTablesTable().update(catalogedTable);
        manager.getColumnsTable().upsert(catalogedTable);
    }
    
    @Override
    public synchronized void delete(String remappedName)
    {
        Set<String> tableSet = new HashSet<>();
        tableSet.add(remappedName);
        Queue<String> queue = new LinkedBlockingQueue<>();
        queue.add(remappedName);
        
        while (!queue.isEmpty()) {
            String tableName = queue.poll();
            Set<String> deps =  manager.getTableDependants(tableName);
            if (deps != null) {
               for (String depName : deps ) {
                   queue.add(depName);
                   tableSet.add(depName);
               }
            }
        }
        
        for ( String tableToDelete: tableSet) {
            CatalogedTable catalogedTable = manager.getTablesTable().get(tableToDelete);
            if (catalogedTable != null) {
                try {
                    tableMap.remove(catalogedTable.getId());
                    manager.deleteTable(catalogedTable);
                    
                } catch (StreamBaseException e) {
                    LOG.warn(String.format(" Error while deleting table %s ", tableToDelete));
                }
            }
        }
    }
    
    @Override
    public void shutMeDown()
    {
        doShutdown(true);
    }
    
    public TableProvider getProvider()
    {
        return provider;
    }
    
    public String getId()
    {
        return id;
    }
    
    public TableProviderStatus getStatus()
    {
        return status;
    }
    
    public synchronized void setStatus(TableProviderStatus status)
    {
        this.status = status;
        if ( status == TableProviderStatus.NEEDS_RESTART)
        {
            wakeup = Long.MAX_VALUE;

            RetryParametersType retryParameters = externalServerConnection.getRetryParameters();
            // Missing retry parameters fall back to a default-constructed instance and its default
            // values.
            if (retryParameters == null)
            {
                retryParameters = new RetryParametersType();
            }
            
            final int maxFails = retryParameters.getMaximumFailedAttempts();
            // A maximum of zero or less means unlimited retries. Once failedRetryAttempts reaches
            // a positive maximum, wakeup stays at Long.MAX_VALUE and no restart is scheduled.
            if (maxFails <= 0 || failedRetryAttempts < maxFails)
            {
                int waitSeconds = retryParameters.getWaitSeconds();
                // ensure sane value
                if (waitSeconds < 1)
                {
                    waitSeconds = 120;
                }
                
                // For example, waitSeconds 30 gives now plus 30000 ms. The long cast stops
                // waitSeconds * 1000 from overflowing int for large waits.
                wakeup = System.currentTimeMillis() + ((long) waitSeconds) * 1000L;
            }
        }
        else if ( status == TableProviderStatus.RUNNING)
        {
            setStartThread(null);
        }
    }
    
    public long getWakeup()
    {
        // Any status other than NEEDS_RESTART reports no pending wakeup, so a stale wakeup value
        // is never seen.
        if ( status != TableProviderStatus.NEEDS_RESTART)
        {
            return Long.MAX_VALUE;
        }
        return wakeup;
    }
    
    public int getFailedRetryAttempts()
    {
        return failedRetryAttempts;
    }
    
    public ExternalServerConnectionType getExternalServerConnection()
    {
        return externalServerConnection;
    }
    
    @Override
    public String getString(final String parameterKey, final String defaultValue)
    {
        
        ExternalServerConnectionType.Parameters parameters = externalServerConnection.getParameters();
        if (parameters == null || parameters.getParameter().isEmpty())
        {
            return defaultValue;
        }
        String result = null;
        for (ParameterType parameterType : parameters.getParameter())
        {
            if (parameterKey.equals(parameterType.getKey()))
            {
                result = parameterType.getValue();
                break;
            }
        }
        if (result == null)
        {
            result = defaultValue;
        }
        else
        {
            result = result.trim();
        }
        
        return result;
    }
    
    @Override
    public int getInt(final String parameterKey, final int defaultValue)
    {
        // A null default lets this tell a missing key from a present one. Blank values fall back
        // to defaultValue, and unparsable ones do too after a warning. For example, " 42 " is
        // trimmed by getString and parses to 42, while "4.2" logs and returns the default.
        final String val = getString(parameterKey, null);
        
        int result = defaultValue;
        if (val!= null && val.length() != 0)
        {
            try
            {
                result = Integer.parseInt(val);
            }
            catch (NumberFormatException e)
            {
                final String msg = String.format(
                    "External Table Connection \"%s\" Parameter \"%s\" returns value \"%s\", which can not be parsed to an integer.",
                    id, parameterKey, val);
                LOG.warn(msg, e);
            }
        }
        return result;
    }
    
    @Override
    public double getDouble(final String parameterKey, final double defaultValue)
    {
        // Follows the same fallback rules as getInt, but parses with Double.parseDouble.
        final String val = getString(parameterKey, null);
        
        double result = defaultValue;
        if (val != null && val.length() != 0)
        {
            try
            {
                result = Double.parseDouble(val);
            }
            catch (NumberFormatException e)
            {
                final String msg = String.format(
                    "External Table Connection \"%s\" Parameter \"%s\" returns value \"%s\", which can not be parsed to a double.",
                    id, parameterKey, val);
                LOG.warn(msg, e);
            }
        }
        return result;
    }
    
    @Override
    public List<String> getMultivalue(final String parameterKey)
    {
        List<String> result = new ArrayList<>();
        ExternalServerConnectionType.Parameters parameters = externalServerConnection.getParameters();
        if (parameters != null)
        {
            for (ParameterType parameterType : parameters.getParameter())
            {
                if (parameterKey.equals(parameterType.getKey()))
                {
                    String value = parameterType.getValue();
                    value = value == null ? null : value.trim();
                    result.add(value);
                }
            }
        }
        return result;
    }
    
    @Override
    public Set<String> getKeys()
    {
        final Set<String> result = new HashSet<>();
        final ExternalServerConnectionType.Parameters parameters = externalServerConnection.getParameters();
        if (parameters != null)
        {
            for (final ParameterType parameterType : parameters.getParameter())
            {
                result.add(parameterType.getKey());
            }
        }
        return result;
    }
    
    @Override
    public String remap(String name)
    {
        String result;
        ExternalServerConnectionType.Mappings mappings = externalServerConnection.getMappings();
        if (mappings == null || mappings.getMapping().isEmpty())
        {
            return name;
        }
        if (mappings.getMapping()
                .stream()
                .filter(s -> s.isIgnore())
                .anyMatch(a -> Pattern.compile(a.getSelector().trim()).matcher(name).matches()))
        {
            return null;
        }
        
        result = null;
        for (MappingType mappingType : mappings.getMapping())
        {
            Pattern pattern = Pattern.compile(mappingType.getSelector().trim());
            Matcher matcher = pattern.matcher(name);
            if (matcher.matches())
            {
                final String formatter = mappingType.getFormatter();
                final String base = matcher.group(matcher.groupCount());
                result = Util.isEmpty(formatter)
                        ? name
                        : String.format(formatter.trim(), base);
                break;
            }
        }
        
        return result;
    }
    
    @Override
    public TablePropertiesConfigurationWrapper getTableFilteredAliases(String name)
    {
        TablePropertiesConfigurationWrapper resultConfiguration;
        ExternalServerConnectionType.Mappings mappings = externalServerConnection.getMappings();
        if (mappings == null || mappings.getMapping().isEmpty())
        {
            resultConfiguration = new TablePropertiesConfigurationWrapper(name);
            return resultConfiguration;
        }
        resultConfiguration = null;
        // A name that remap ignores or does not match gets no configuration either.
        if (remap(name) == null)
        {
            return null;
        }
        
        for (MappingType mappingType : mappings.getMapping())
        {
            Pattern pattern = Pattern.compile(mappingType.getSelector().trim());
            Matcher matcher = pattern.matcher(name);
            if (matcher.matches())
            {
                final String formatter = mappingType.getFormatter();
                final String base = matcher.group(matcher.groupCount());
                resultConfiguration = new TablePropertiesConfigurationWrapper(Util.isEmpty(formatter) ? name : String.format(formatter.trim(), base));
                FilteredTableAliasesType filteredTableAliases = mappingType.getFilteredTableAliases();
                if (filteredTableAliases != null)
                {
                    List<FilteredTableAliasType> list = filteredTableAliases.getFilteredTableAlias();
                    for (FilteredTableAliasType alias: list)
                    {
                        resultConfiguration.addAliasConfiguration(alias.getTableNameFormatter(), alias.getFilter());
                    }
                }
                break;
            }
        }
        return resultConfiguration;
    }
    
    @Override
    public void clearRetryCount()
    {
        failedRetryAttempts = 0;
    }
    
    public synchronized void setStartThread(Thread thread)
    {
        startThread = thread;
    }
    
    /**
     * Does nothing if a shutdown is already in progress. Order: set the status so late inserts are
     * dropped, disable every table, interrupt the start thread, call provider.shutdown and log any
     * Throwable it raises, delete the tables and their dependants, then queue a restart if asked.
     */
    synchronized void doShutdown(boolean restart)
    {
        if ( status == TableProviderStatus.SHUTTING_DOWN)
        {
            return;
        }
        
        status = TableProviderStatus.SHUTTING_DOWN;
        
        // Takes snapshots of the keys because update and delete modify tableMap during these
        // loops.
        final List<String> tableIdList = new ArrayList<>(tableMap.keySet());
        for (String tableId : tableIdList)
        {
            // setEnabled only throws when enabling, so disabling cannot raise the checked
            // exception.
            try
            {
                setEnabled(tableId, false);
            }
            catch (LiveViewException e) {/*will not happen*/}
        }
        
        if ( startThread != null )
        {
            startThread.interrupt();
        }
        
        try
        {
            provider.shutdown();
        }
        catch (Throwable e)
        {
            final String msg = String.format("Error shutting down TableProvider: %s", getId());
            LOG.warn(msg, e);
        }
        
        // Each delete also removes dependants, which may already be gone when their own id comes
        // up; delete skips ids that are no longer in the tables table.
        for (String tableId : new ArrayList<>(tableMap.keySet()))
        {
            delete(tableId);
        }
        
        if ( restart )
        {
            manager.queueRestart(this);
        }
    }
    
    @Override
    public void disableAllAndRestart()
    {
        final List<String> tableIdList = new ArrayList<>(tableMap.keySet());
        for (String tableId : tableIdList)
        {
            try
            {
                setEnabled(tableId, false);
            }
            catch (LiveViewException e) {/*will not happen*/}
        }

        manager.queueRestart(this);
    }
    
    @Override
    public File locateFile(final String filename, final boolean required) throws LiveViewException
    {
        if ( filename == null || filename.trim().isEmpty())
        {
            if ( required )
            {
                throw LiveViewExceptionType.REQUIRED_FILE_NOT_FOUND.error(filename);
            }
            // not required return null
            return null;
        }
        File result = new File(filename);
        if ( !result.exists())
        {
            String projectHome = manager.getConfig().getProjectHome();
            File projHomeFile = new File(projectHome);
            result = new File(projHomeFile, filename);
            if ( result.exists())
            {
                // pass it on
            }
            else
            {
                if ( required )
                {
                    throw LiveViewExceptionType.REQUIRED_FILE_NOT_FOUND.error(filename);
                }
                else
                {
                    result = null;
                }
            }
        }

        return result;
    }
}
