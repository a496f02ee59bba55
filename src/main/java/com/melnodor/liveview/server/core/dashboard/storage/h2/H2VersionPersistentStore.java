/*
 * Keeps a single version record, under the fixed id "1", cached in memory and mirrored as one
 * KEY/VALUE row of the SYSTEMINFO table. When the table exists, start reads the row into the
 * cache. When it does not, start creates a one-thread scheduler, and doCreate and doSave then
 * queue a PersistJob that waits for the table instead of running SQL directly. read and search
 * answer only from the cache, never from the database. start must run before the other operations
 * because it initializes the table flag and the scheduler; stop clears the cache and cancels
 * queued jobs.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store for {@link ResourceType#VERSION}. The version is kept in memory and is read from and written to the
 * SYSTEMINFO table when that table is present. While the table is absent, create and save operations are
 * scheduled for later execution.
 */
public class H2VersionPersistentStore extends H2PersistentStore
{
    private static final Logger LOGGER = LoggerFactory.getLogger(H2VersionPersistentStore.class);

    /**
     * The only id this store knows: read, save and search treat any other id as absent, and every
     * model built here carries it.
     */
    private static final String ID = "1";
    /**
     * Value of the KEY column that marks the version row; all three statements filter or insert by
     * it.
     */
    private static final String KEY = "LiveViewWebVersion";
    private static final String TABLE_NAME = "SYSTEMINFO";

    private static final String SELECT_SQL = "SELECT KEY, VALUE FROM " + TABLE_NAME + " WHERE KEY = ?";
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "(KEY,VALUE) VALUES(?,?)";
    private static final String UPDATE_SQL = "UPDATE " + TABLE_NAME + " SET VALUE = ? WHERE KEY = ?";

    /**
     * Delay before the first attempt of a queued create or save; retries inside PersistJob wait
     * one minute instead.
     */
    private static final long DELAY_TIME = 15L;
    private static final TimeUnit DELAY_TIME_UNITS = TimeUnit.SECONDS;

    /**
     * Snapshot of whether SYSTEMINFO exists, set in start and refreshed by PersistJob on the
     * scheduler thread; doCreate and doSave consult this flag rather than querying the database as
     * exists() does.
     */
    private AtomicBoolean isTablePresent;
    /**
     * Cached version: null until start reads a row or a create completes, and reset by stop; while
     * it is non-null, doCreate fails.
     */
    private StoredVersion storedVersion;
    /**
     * Created only when start found the table absent; PersistJob shuts it down and sets it to null
     * once a queued job has persisted successfully.
     */
    private ScheduledExecutorService singleThreadExecutorService;

    public H2VersionPersistentStore(StorageSchema storageSchema, Connection connection) throws StorageException
    {
        super(ResourceType.VERSION, storageSchema, connection);
    }

    /**
     * Checks the presence of the {@link #TABLE_NAME} in the database.
     */
    @Override
    public boolean exists()
        throws StorageException
    {
        // Queries the database on every call, so it can report true before the cached flag used by
        // doCreate and doSave has been refreshed.
        return isTablePresent(TABLE_NAME);
    }

    /**
     * Migration tracking does not apply to the version record: marking it throws, and
     * hasBeenMigrated always reports false.
     */
    @Override
    public void markAsMigrated()
        throws StorageException
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean hasBeenMigrated()
        throws StorageException
    {
        return false;
    }
    
    @Override
    public void start()
        throws StorageException
    {
        isTablePresent = new AtomicBoolean(isTablePresent(TABLE_NAME));
        
        if (isTablePresent.get())
        {
            try (PreparedStatement statement = connection.prepareStatement(SELECT_SQL))
            {
                statement.setString(1, KEY);
                // Zero matching rows leaves storedVersion null, so a later doCreate is allowed;
                // exactly one row fills the cache.
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next())
                {
                    String version = resultSet.getString("VALUE");
                    // A second row with the same key fails start with a StorageException instead
                    // of letting the later row overwrite the first.
                    if(storedVersion != null)
                    {
                        throw new StorageException(String.format("Found more than one %s", KEY));
                    }
                    storedVersion = createStoredVersion(version); 
                } 
            }
            catch (SQLException e)
            {
                throw new StorageException("could not read version information", e);
            }
        }
        else
        {
            LOGGER.info(String.format("%s does not exist yet. Any create/save operations will be delayed", TABLE_NAME));
            // The single named thread runs the delayed create and save jobs one at a time.
            singleThreadExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    return new Thread(r, "Delayed_H2VersionModelPersistor");
                }
            });
        }
    }

    /**
     * Builds a new model on each call with id "1", an empty author and zero created and modified
     * dates, so only the version string carries information; callers never receive the cached
     * instance itself.
     */
    private StoredVersion createStoredVersion(String version)
    {
        StoredVersion storedVersion = new StoredVersion();
        storedVersion.setAuthor("");
        storedVersion.setCreatedDate(0L);
        storedVersion.setModifiedDate(0L);
        storedVersion.setId(ID);
        storedVersion.setVersion(version);
        return storedVersion;
    }

    @Override
    protected synchronized BaseModel doCreate(BaseModel model)
        throws StorageException
    {
        // Only one version record may exist; once it is cached, a create is rejected and doSave
        // must be used instead.
        if (storedVersion != null)
        {
            throw new StorageException("version information already exists");
        }
        
        StoredVersion version = (StoredVersion) model;
        if (isTablePresent.get())
        {         
            try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL))
            {
                statement.setString(1, KEY);
                statement.setString(2, version.getVersion());
                statement.execute();
                // The cache and the returned model are built separately, so a caller that changes
                // the returned object does not alter the cache.
                storedVersion = createStoredVersion(version.getVersion());
                return createStoredVersion(version.getVersion());
            }
            catch (SQLException e)
            {
                throw new StorageException("could not create version information", e);
            }
        }
        else 
        {
            LOGGER.info(String.format("%s does not exist yet. Scheduling create operation %d %s later", TABLE_NAME, DELAY_TIME,
                DELAY_TIME_UNITS.toString()));
            // The cache stays null until the job runs, so a second doCreate before then queues
            // another job; PersistJob creates only while storedVersion is still null.
            singleThreadExecutorService.schedule(new PersistJob(model, true), DELAY_TIME, DELAY_TIME_UNITS);
            // The returned model already shows the requested version, although nothing has been
            // written yet.
            return createStoredVersion(version.getVersion());
        }
    }

    @Override
    protected BaseModel read(String id, DataConverter converter)
        throws StorageException
    {
        // Any id other than "1" yields null, and so does "1" while nothing is cached.
        if(id.equals(ID))
        {
            return storedVersion == null ? null : createStoredVersion(storedVersion.getVersion());
        }
        return null;
    }

    @Override
    protected synchronized BaseModel doSave(BaseModel model, boolean skipModifiedDate)
        throws StorageException, ElementNotFoundException, StaleElementException
    {
        StoredVersion version = (StoredVersion) model;
        // Any id other than "1" falls through to the ElementNotFoundException at the end of the
        // method.
        if(version.getId().equals(ID))
        {
            if (isTablePresent.get())
            {
                try (PreparedStatement statement = connection.prepareStatement(UPDATE_SQL))
                {
                    statement.setString(1, version.getVersion());
                    statement.setString(2, KEY);
                    statement.execute();
                    storedVersion = createStoredVersion(version.getVersion());
                    return createStoredVersion(version.getVersion()); 
                }
                catch (SQLException e)
                {
                    throw new StorageException("could not save version information", e);
                }
            }
            else
            {
                LOGGER.info(String.format("%s does not exist yet. Scheduling save operation %d %s later", TABLE_NAME, DELAY_TIME,
                    DELAY_TIME_UNITS.toString()));
                // A queued save leaves the cache unchanged: storedVersion keeps its old value
                // until the job runs doSave against the table.
                singleThreadExecutorService.schedule(new PersistJob(model, false), DELAY_TIME, DELAY_TIME_UNITS);
                return createStoredVersion(version.getVersion());
            }
        }
        throw new ElementNotFoundException();
    }

    /**
     * Deleting version information is not supported
     */
    @Override
    public void doDelete(String id)
        throws StorageException,
        ElementNotFoundException
    {
        throw new UnsupportedOperationException("version information cannot be deleted");   
    }

    @Override
    protected CloseableIterator<BaseModel> search(SearchQuery query, DataConverter converter)
        throws StorageException
    {
        // Searching covers only the cached record, so with no cached version the result is always
        // empty.
        if(storedVersion != null && query != null)
        {
            // Every condition must match for the record to be returned, and any condition on a
            // field other than "id" or "version", or with an operator other than EQUAL_TO, yields
            // an empty result. For example, [id = "1", version = current] returns the record,
            // while [id = "2"] returns nothing.
            if(!query.getConditions().isEmpty())
            {
                List<SearchCondition> parameters = query.getConditions();
                for(SearchCondition parameter : parameters)
                {
                    if(parameter.getName().equals("id"))
                    {
                        if(parameter.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) == 0 && parameter.getValue().equals(ID))
                        {
                            continue;
                        }
                        return new EmptyResultSet();
                    }
                    else if(parameter.getName().equals("version"))
                    {
                        if(parameter.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) == 0 && parameter.getValue().equals(storedVersion.getVersion()))
                        {
                            continue;
                        }
                        return new EmptyResultSet();
                    }
                    else
                    {
                        return new EmptyResultSet();
                    }
                }
                
                return new SingleElementIterator(createStoredVersion(storedVersion.getVersion()));
            }
        }
        // A null query, or one without conditions, returns the cached record unfiltered.
        if(storedVersion != null)
        {
            return new SingleElementIterator(createStoredVersion(storedVersion.getVersion()));   
        }
        
        return new EmptyResultSet();
    }

    @Override
    public void stop()
    {
        // Because the cache is cleared, a later start reads the version again. shutdownNow also
        // cancels jobs still waiting in the scheduler, so a create or save queued while the table
        // was absent is dropped.
        storedVersion = null;
        if(singleThreadExecutorService != null)
        {
            singleThreadExecutorService.shutdownNow();
        }
    }
    
    /**
     * Yields its element once: hasNext is true only before the first call to next, and close
     * resets the position so the element can be iterated again.
     */
    private class SingleElementIterator implements CloseableIterator<BaseModel>
    {
        private int idx;
        private BaseModel element;
        
        public SingleElementIterator(BaseModel element)
        {
            this.element = element;
            this.idx = -1;
        }
        
        @Override
        public boolean hasNext()
            throws IOException
        {
            return idx == -1;
        }

        @Override
        public BaseModel next()
            throws IOException
        {
            idx++;
            return element;
        }

        @Override
        public void close()
            throws IOException
        {
            idx = -1;   
        }
    }
    
    /**
     * Deferred create or save of one model on the scheduler thread, repeated every minute until
     * the table appears.
     */
    private class PersistJob implements Runnable
    {
        private boolean create;
        private String opName;
        private BaseModel data;

        PersistJob(BaseModel data, boolean create)
        {
            this.data = data;
            this.create = create;
            this.opName = create ? "create" : "save";
        }

        @Override
        public void run()
        {
            // Locks the store itself, which is the same monitor doCreate and doSave hold, so the
            // job cannot interleave with direct calls.
            synchronized (H2VersionPersistentStore.this)
            {
        	try
        	{
        		// If the presence check fails, the warning is logged and the previous flag value
        		// stays in effect for the decision below.
        		isTablePresent.set(isTablePresent(TABLE_NAME));
        	}
        	catch (StorageException e)
        	{
        		LOGGER.warn(e.getMessage(), e);
        	}
            if (isTablePresent.get())
            {

                try
                {
                    if (create)
                    {
                    	// The create is skipped when a version is already cached by the time the
                    	// job runs.
                    	if(storedVersion == null)
                    	{
	                        LOGGER.info(String.format("Creating version information", TABLE_NAME));
	                        create(data);
                    	}
                    }
                    else
                    {
                        LOGGER.info(String.format("Saving version information", TABLE_NAME));
                        // Goes through doSave, which now sees the flag set and issues the UPDATE
                        // directly.
                        doSave(data, true);
                    }

                    // shutdown lets every other job still queued run afterwards, in order.
                    if (singleThreadExecutorService != null)
                    {
                        singleThreadExecutorService.shutdown();
                        singleThreadExecutorService = null;
                    }
                    // the table exists now, so no further delayed jobs are needed
                }
                catch (StorageException e)
                {
                    // log an exception and assume that persisting failed
                    LOGGER.warn(String.format("could not %s version information", opName), e);
                }
                catch (ElementNotFoundException e)
                {
                    // ignored
                }
                catch (StaleElementException e)
                {
                    // ignored
                }
            }
            else
            {
                LOGGER.info(String.format("%s does not exist yet. Scheduling %s operation %d %s later", TABLE_NAME, opName, 1L,
                	TimeUnit.MINUTES.toString()));
                // Reschedules this same job, keeping its model and mode, with a one-minute delay
                // in place of the initial fifteen seconds.
                singleThreadExecutorService.schedule(this, 1L, TimeUnit.MINUTES);
            }
            }
        }
        
    }
}
