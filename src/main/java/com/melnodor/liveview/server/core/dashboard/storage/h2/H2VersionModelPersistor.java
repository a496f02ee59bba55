/*
 * Keeps the single version record as one row in the SYSTEMINFO key/value table, under a fixed key,
 * and exposes it as a StoredVersion with id 1. start reads that row into an in-memory copy. If the
 * table is absent, start instead creates a one-thread scheduler, and create and save queue a
 * PersistJob that retries until the table appears. read and search are answered from the in-memory
 * copy without querying the database, and each returned model is a fresh StoredVersion. create,
 * save and the job synchronize on this instance, so the cached copy and the table flag change
 * together.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.ModelPropertyAccessor;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2PersistentStore.DataConverter;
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

public class H2VersionModelPersistor extends H2ModelPersistor {

	/**
	 * The only id this persistor answers to. read compares a primitive long against it, which
	 * unboxes it to 1.
	 */
	private static final Long ID = 1l;

	private static final String KEY = "LiveViewWebVersion";

	private static final String TABLE_NAME = "SYSTEMINFO";

	private static final String SELECT_SQL = "SELECT KEY, VALUE FROM SYSTEMINFO WHERE KEY = ?";

	private static final String INSERT_SQL = "INSERT INTO SYSTEMINFO(KEY,VALUE) VALUES(?,?)";

	private static final String UPDATE_SQL = "UPDATE SYSTEMINFO SET VALUE = ? WHERE KEY = ?";

	private static final long DELAY_TIME = 15;

	private static final TimeUnit DELAY_TIME_UNITS = TimeUnit.SECONDS;

	/**
	 * Set in start and refreshed by PersistJob. Once it is true, create and save write directly
	 * instead of scheduling.
	 */
	private AtomicBoolean isTablePresent;

	/**
	 * In-memory copy of the row; null means no version is known yet. create refuses to run while
	 * it is set.
	 */
	private StoredVersion storedVersion;

	/**
	 * Created in start only when the table is missing. PersistJob shuts it down and nulls it after
	 * a successful write.
	 */
	private ScheduledExecutorService singleThreadExecutorService;

	public H2VersionModelPersistor(Logger logger, ResourceType resourceType, StorageSchema schema,
			ModelPropertyAccessor propertyAccessor, Connection connection) {
		super(logger, resourceType, schema, propertyAccessor, connection);
	}

	@Override
	public void start() throws StorageException {

		isTablePresent = new AtomicBoolean(isTablePresent(TABLE_NAME));
		if (isTablePresent.get()) {
			try (PreparedStatement statement = connection.prepareStatement(SELECT_SQL)) {
				statement.setString(1, KEY);
				ResultSet rs = statement.executeQuery();
				// Zero matching rows leaves storedVersion null; a second row aborts start with a
				// StorageException.
				while (rs.next()) {
					String data = rs.getString("VALUE");
					if (storedVersion != null) {
						throw new StorageException(String.format("Found more than one %s", KEY));
					}
					storedVersion = createStoredVersion(data);
				}
			} catch (SQLException e) {
				throw new StorageException("could not read version information", e);
			}
		} else {
			logger.info(String.format("%s does not exist yet. Any create/save operations will be delayed", TABLE_NAME));
			singleThreadExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "Delayed_H2VersionModelPersistor");
				}
			});
		}
	}

	/**
	 * The table holds only the version string, so author is empty and both dates are 0. A new
	 * object is returned on each call, so callers never hold the cached instance.
	 */
	private StoredVersion createStoredVersion(String data) {
		StoredVersion storedVersion = new StoredVersion();
		storedVersion.setAuthor("");
		storedVersion.setCreatedDate(0L);
		storedVersion.setModifiedDate(0L);
		storedVersion.setId(ID);
		storedVersion.setVersion(data);
		return storedVersion;
	}

	@Override
	public synchronized BaseModel create(BaseModel baseModel, DataConverter dataConverter) throws StorageException {
		if (storedVersion != null) {
			throw new StorageException("version information already exists");
		}

		StoredVersion persistVersion = (StoredVersion) baseModel;
		if (isTablePresent.get()) {
			try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
				statement.setString(1, KEY);
				statement.setString(2, persistVersion.getVersion());
				statement.execute();
				// The cache is updated only after the insert succeeds. The caller receives a
				// separate copy, so changing it cannot alter the cache.
				storedVersion = createStoredVersion(persistVersion.getVersion());
				return createStoredVersion(persistVersion.getVersion());
			} catch (SQLException e) {
				throw new StorageException("could not create version information", e);
			}
		} else {
			logger.info(String.format("%s does not exist yet. Scheduling create operation %d %s later", TABLE_NAME,
					DELAY_TIME, DELAY_TIME_UNITS.toString()));
			// The returned version is not yet persisted, and storedVersion stays null until the
			// job runs, so read returns null in the meantime. A repeated create in that window
			// schedules another job, and that job skips the insert if a version was stored by
			// then.
			singleThreadExecutorService.schedule(new PersistJob(baseModel, dataConverter, true), DELAY_TIME,
					DELAY_TIME_UNITS);
			return createStoredVersion(persistVersion.getVersion());
		}
	}

	@Override
	public BaseModel read(long id, DataConverter dataConverter) throws StorageException {
		// Ids other than 1 yield null rather than ElementNotFoundException, unlike save.
		if (id == ID) {
			return (storedVersion != null) ? createStoredVersion(storedVersion.getVersion()) : null;
		}
		return null;
	}

	@Override
	public synchronized BaseModel save(BaseModel baseModel, DataConverter dataConverter) throws StorageException,
			ElementNotFoundException {
		StoredVersion persistVersion = (StoredVersion) baseModel;
		// Only the record with id 1 can be saved; any other id raises ElementNotFoundException.
		if (persistVersion.getId() == ID) {
			if (isTablePresent.get()) {
				try (PreparedStatement statement = connection.prepareStatement(UPDATE_SQL)) {
					statement.setString(1, persistVersion.getVersion());
					statement.setString(2, KEY);
					statement.execute();
					storedVersion = createStoredVersion(persistVersion.getVersion());
					return createStoredVersion(persistVersion.getVersion());
				} catch (SQLException e) {
					throw new StorageException("could not save version information", e);
				}
			} else {
				logger.info(String.format("%s does not exist yet. Scheduling save operation %d %s later", TABLE_NAME,
						DELAY_TIME, DELAY_TIME_UNITS.toString()));
				singleThreadExecutorService.schedule(new PersistJob(baseModel, dataConverter, false), DELAY_TIME,
						DELAY_TIME_UNITS);
				return createStoredVersion(persistVersion.getVersion());
			}
		} else {
			throw new ElementNotFoundException();
		}
	}

	@Override
	public void delete(long id) throws StorageException, ElementNotFoundException {
		throw new UnsupportedOperationException("version information cannot be deleted");
	}

	@Override
	public CloseableIterator<BaseModel> search(SearchQuery searchQuery, DataConverter dataConverter)
			throws StorageException {
		// With no stored version, the result is empty whatever the query. With a null query or no
		// conditions, the one record is returned.
		if (storedVersion == null || (searchQuery == null || searchQuery.getConditions().isEmpty())) {
			return (storedVersion != null) ? new SingleElementIterator(createStoredVersion(storedVersion.getVersion()))
					: new EmptyResultSet();
		}
		List<SearchCondition> parameters = searchQuery.getConditions();
		// Every condition must match: name "id" with EQUAL_TO and a value equal to Long 1 (an
		// Integer 1 is not equal to it), or name "version" with EQUAL_TO and the current version
		// string. Any other name or operator empties the result. For example, with stored version
		// x, id=1 plus version=x yields the record, while id=2 yields nothing.
		for (SearchCondition parameter : parameters) {
			if (parameter.getName().equals("id")) {
				if (parameter.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) == 0
						&& parameter.getValue().equals(ID)) {
					continue;
				} else {
					return new EmptyResultSet();
				}
			} else if (parameter.getName().equals("version")) {
				if (parameter.getOperator().compareTo(SearchCondition.OPERATOR.EQUAL_TO) == 0
						&& parameter.getValue().equals(storedVersion.getVersion())) {
					continue;
				} else {
					return new EmptyResultSet();
				}
			} else {
				return new EmptyResultSet();
			}
		}
		return new SingleElementIterator(createStoredVersion(storedVersion.getVersion()));

	}

	@Override
	public void close() {
		// shutdownNow cancels queued tasks, so a pending delayed create or save is discarded.
		storedVersion = null;
		if (singleThreadExecutorService != null) {
			singleThreadExecutorService.shutdownNow();
		}
	}

	/**
	 * hasNext is true only until the first next call. close resets idx, so the same element can be
	 * iterated again.
	 */
	private class SingleElementIterator implements CloseableIterator<BaseModel> {
		private int idx;

		private BaseModel element;

		public SingleElementIterator(BaseModel element) {
			this.element = element;
			this.idx = -1;
		}

		@Override
		public boolean hasNext() throws IOException {
			return idx == -1;
		}

		@Override
		public BaseModel next() throws IOException {
			idx++;
			return element;
		}

		@Override
		public void close() throws IOException {
			idx = -1;
		}

	}

	// Runs a delayed create/save, rescheduling itself until the table exists
	private class PersistJob implements Runnable {

		/**
		 * Chooses between create and save; opName only feeds log messages.
		 */
		private boolean create;

		private String opName;

		private BaseModel data;

		private DataConverter converter;

		PersistJob(BaseModel data, DataConverter converter, boolean create) {
			this.data = data;
			this.converter = converter;
			this.create = create;
			opName = create ? "create" : "save";
		}

		@Override
		public void run() {
			// Takes the same monitor as create and save, so the delayed write cannot interleave
			// with a direct call.
			synchronized (H2VersionModelPersistor.this) {
				try {
					// If the check throws, the error is logged and the previous flag value is
					// kept, so the job reschedules.
					isTablePresent.set(isTablePresent(TABLE_NAME));
				} catch (StorageException e) {
					logger.warn(e.getMessage(), e);
				}
				if (isTablePresent.get()) {
					try {
						if (create) {
							// Skips the insert if a version was stored in the meantime, for
							// example by an earlier job.
							if (storedVersion == null) {
								logger.info(String.format("Creating version information", TABLE_NAME));
								// The flag is now true, so this call inserts directly instead of
								// scheduling again.
								create(data, converter);
							}
						} else {
							logger.info(String.format("Saving version information", TABLE_NAME));
							save(data, converter);
						}
						// Later jobs still queued are cancelled. Further creates and saves write
						// directly because the table flag is true.
						singleThreadExecutorService.shutdownNow();
						singleThreadExecutorService = null;
					} catch (StorageException e) {
						logger.warn(String.format("could not %s version information", opName), e);
					} catch (ElementNotFoundException ignore) {
					}
				} else {
					logger.info(String.format("%s does not exist yet. Scheduling %s operation %d %s later", TABLE_NAME,
							opName, 1, TimeUnit.MINUTES.toString()));
					// Retries use a one-minute delay, not the 15-second delay of the first
					// attempt.
					singleThreadExecutorService.schedule(this, 1, TimeUnit.MINUTES);
				}
			}
		}
	}

}
