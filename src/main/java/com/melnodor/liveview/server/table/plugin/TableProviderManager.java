package com.melnodor.liveview.server.table.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewPermission;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.Table.TableGroup;
import com.melnodor.liveview.client.Table.TableStatus;
import com.melnodor.liveview.config.AbstractConfigObject;
import com.melnodor.liveview.config.ApplicationConfig;
import com.melnodor.liveview.config.CompilationJob;
import com.melnodor.liveview.config.ConfigExceptionType.ConfigException;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.DataTableConfig;
import com.melnodor.liveview.config.LVConfUnmarshalUtil;
import com.melnodor.liveview.config.PublisherConfig;
import com.melnodor.liveview.config.TableConfig;
import com.melnodor.liveview.config.ValidationContext;
import com.melnodor.liveview.config.model.lvconf.DataSources;
import com.melnodor.liveview.config.model.lvconf.DataSources.DataSource;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalServerConnectionType;
import com.melnodor.liveview.internal.protocol.jaxb.FilteredTableAliasType;
import com.melnodor.liveview.internal.protocol.jaxb.FilteredTableAliasesType;
import com.melnodor.liveview.server.core.DefaultCatalog;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.core.LiveViewServerConfig;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.core.session.AbstractSessionTablePublisher;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.RemoteLiveViewListener;
import com.melnodor.liveview.server.table.RemoteTableListener;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.StreamBaseTable;
import com.melnodor.liveview.server.table.jdbc.JDBCTableProvider;
import com.melnodor.liveview.server.table.plugin.activespaces.ActiveSpacesTableProvider;
import com.melnodor.liveview.server.table.system.TableColumnsTable;
import com.melnodor.liveview.server.table.system.TablesTable;
import com.melnodor.liveview.server.util.SpringUtil;
import org.apache.commons.io.FileUtils;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage instances of TableProviders.
 * <p>
 * Besides holding references to TableProvider instances, responsibilities for this class include managing dynamic
 * tables and their dependencies.
 */
public class TableProviderManager {
	private static final Logger logger = LoggerFactory.getLogger(TableProviderManager.class.getName());
	
	private static final String FIELD_FILENAMES = "Filenames";

	private static final String FILE_STREAM = "ReadFromFile";

	private static final String DELETE_STREAM = "DeleteTable";
	
	private static final String TABLE_COMPLETE_STREAM = "TableCommandOut";

	private static final String TABLE_ERROR_STREAM = "ErrorTableCommandOut";

	private static final String TABLE_SERVER_STATUS = "ServerStatus";

	private static final String TABLENAME_FIELD = "Tablename";

	/**
	 * Sentinel names mixed into sets of table ids, which dropTables and startTables look for.
	 */
	private static final String TABLE_DROP_BLOCKER = "Table Drop Blocker";
	private static final String TABLE_START_BLOCKER = "Table Start Blocker";

	private static final boolean ALLOW_DROP_WHEN_LOADING = Util.getBooleanSystemProperty("liveview.allowdroptablewhenloading", false);

	private static TableProviderManager singleton;

	/**
	 * Guards use of sbClient and sbAdminClient.
	 */
	private Object clientLock = new Object();

	private Thread wakeupThread;

	private AtomicBoolean shuttingDown = new AtomicBoolean(false);

	private TableListenerThread tableChangeListenThread;

	private static LiveViewServer liveViewServer;

	/**
	 * The TablesTable from LiveViewServer
	 */
	private final TablesTable tablesTable;
	/**
	 * The TableColumnsTable from LiveViewServer
	 */
	private final TableColumnsTable columnsTable;

	/**
	 * The config from LiveViewServer
	 */
	private final LiveViewServerConfig config;

	/**
	 * A reference to a shared StreamBaseConnectionPool
	 */
	private StreamBaseConnectionPool streamBaseConnectionPool;

	// The variables here are used to allow dynamicTableCommands to work
	private StreamBaseClient sbClient;
	private StreamBaseAdminClient sbAdminClient;

	/**
	 * Tables loaded through startTables; this list is shared with the listener thread.
	 */
	private List<String> managedTables = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Maps a table id to the ids that must be dropped with it; it stays null if the constructor
	 * failed.
	 */
	private Map<String, Set<String>> tableDependantsMap = null;

	private AtomicBoolean enabled = new AtomicBoolean(false);

	/**
	 * Guarded by this object's monitor through addingNew and removeNew.
	 */
	private Set<String> currentlyCreating = new HashSet<>();

	/**
	 * should the existing singleton, if any, be ditched for a new one.
	 */
	public static boolean restartIsOK = false;

	protected Map<String, TableProviderControlImpl> tableProviderMap = new ConcurrentHashMap<>();

	protected PriorityBlockingQueue<TableProviderControlImpl> restartQueue =
		new PriorityBlockingQueue<>(16, new Comparator<TableProviderControlImpl>() {
			@Override
			public int compare(TableProviderControlImpl o1, TableProviderControlImpl o2) {
				Long l = o1.getWakeup();
				return l.compareTo(o2.getWakeup());
			}
		});

	private File createTableDir;

	private TableProviderManager(TablesTable tt, TableColumnsTable tct, LiveViewServerConfig config, StreamBaseConnectionPool streamBaseConnectionPool) {
		this.tablesTable = tt;
		this.columnsTable = tct;
		this.config = config;
		this.streamBaseConnectionPool = streamBaseConnectionPool;
		try {
			startWakeupThread();
			// Precompute the table dependencies.
			this.tableDependantsMap = getInitialTableDependencies();
			// enabled is set only when the dependency map was built. Otherwise
			// startTableChangeListenThread refuses every dynamic-table call.
			this.enabled.set(true);
		} catch (StreamBaseException e) {
			logger.error("Initialization of TableProviderManager failed.  Dynamic Tables disabled.", e);
		} catch (ConfigException e) {
			logger.error("Initialization of TableProviderManager failed.  Dynamic Tables disabled.", e);
		}
	}

	private Map<String, Set<String>> getInitialTableDependencies() throws LiveViewException, StreamBaseException, ConfigException {
		Map<String, Set<String>> initDeps = new ConcurrentHashMap<>(32, 0.75f, 1);
		if (DefaultCatalog.SERVICES_ONLY) {
			// See TableProviderManager#validateTablesContainers
			return initDeps;
		}
		// Compiles the whole project (null file list) without writing yaml. A null tableSet keeps
		// every dependent.
		Map<String, AbstractConfigObject> objectMap = compileLVConfs(null, false);
		for (AbstractConfigObject configObject : objectMap.values()) {
			if (configObject instanceof TableConfig || configObject instanceof ApplicationConfig || configObject instanceof PublisherConfig) {
				Set<String> dependents = getElementsThatDependOnMeWithinSet(configObject, null, objectMap.values());
				initDeps.put(configObject.getId(), dependents);
			}
		}
		return initDeps;
	}

	/**
	 * Callers hold clientLock. On failure both clients are reset to null, so the next call tries
	 * again, and this call returns null.
	 */
	private StreamBaseClient getSBClient() {
		if (this.sbClient == null) {
			StreamBaseURI streamBaseURI = SpringUtil.getLocalSbcp().getURI();
			try {
				this.sbClient = new StreamBaseClient(streamBaseURI);
				this.sbAdminClient = new StreamBaseAdminClient(streamBaseURI);
			} catch (StreamBaseException e) {
				logger.warn("TableProviderManager", e);
				// The admin client can fail after the plain client opened, so that client is
				// closed.
				if (sbClient != null) {
					try {
						this.sbClient.close();
					} catch (StreamBaseException e1) {}
				}
				this.sbClient = null;
				this.sbAdminClient = null;
			}
		}

		return this.sbClient;
	}

	private void startWakeupThread() {
		wakeupThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (!shuttingDown.get()) {
				// With an empty queue the thread sleeps until queueRestart interrupts it.
				long time = Long.MAX_VALUE;
				if (!restartQueue.isEmpty()) {
					time = restartQueue.peek().getWakeup();
				}
				try {
					long waitAmt = time - System.currentTimeMillis();
					if (waitAmt > 0) {
						Thread.sleep(waitAmt);
					}
					assert !restartQueue.isEmpty();
					TableProviderControlImpl control = restartQueue.take();
					// The entry is removed first because addTableProvider rejects an id still in
					// the map. The retry count grows by one per attempt.
					tableProviderMap.remove(control.getId());
					try {
						addTableProvider(control.getExternalServerConnection(), control.getFailedRetryAttempts()+1);
					} catch (LiveViewException e) {
						logger.warn("Unexpected failure during retry attempt.", e);
					}
				} catch (InterruptedException e) {
					// Just wake up and re-run...
				}
			}
			}
		});
		wakeupThread.setDaemon(true);
		wakeupThread.start();
	}

	void queueRestart(TableProviderControlImpl control) {
		control.setStatus(TableProviderStatus.NEEDS_RESTART);
		restartQueue.add(control);
		// Interrupting makes the wakeup thread recompute its sleep, so an entry due sooner than
		// the current head is not delayed.
		wakeupThread.interrupt();
	}

	/**
	 * Gets a reference to TableProviderManager
	 */
	public static synchronized TableProviderManager get() {
		assert singleton != null;
		return singleton;
	}

	/**
	 * initialize allows DefaultCatalog to pass in liveViewServer to TableProviderManager
	 *
	 * @param lvServer
	 */
	public static synchronized void initialize(LiveViewServer lvServer) {
		liveViewServer = lvServer;
	}

	/**
	 * Initializes TableProviderManager with instances of tables.
	 *
	 * @param tt
	 * @param tct
	 * @param conf
	 * @param sbConnPool
	 */
	public static synchronized void initialize(TablesTable tt, TableColumnsTable tct, LiveViewServerConfig conf, StreamBaseConnectionPool sbConnPool) {
		if (singleton != null) {
			if (! restartIsOK) {
				throw new RuntimeException("Attempting to create a second TableProviderManager");
			}
			try {
				singleton.shutdown();
			} catch (Throwable e) {
				// Ignored
			}
		}
		singleton = new TableProviderManager(tt, tct, conf, sbConnPool);
		logger.info("Initializating TableProviderManager");
	}

	/**
	 * Checks to see if any existing tables reference container StreamBase streams than are missing.
	 */
	public void validateTablesContainers() {
		if (DefaultCatalog.SERVICES_ONLY) {
			// See TableProviderManager#getInitialTableDependencies
			return;
		}
		synchronized (clientLock) {
			getSBClient();
		}
		String[] containers;
		try {
			synchronized(clientLock) {
				if (this.sbAdminClient == null) {
					logger.warn("TableProvideManager: can not validate containers against known tables");
					return;
				}
				containers = this.sbAdminClient.listEntities("container", 0);
			}
		} catch (StreamBaseException e) {
			logger.warn("TableProvideManager: can not validate containers against known tables", e);
			return;
		}

		Set<String> containerSet = new HashSet<>(Arrays.asList(containers));

		for (CatalogedTable ct : getTablesTable().getTables()) {
			if (! ct.isFilteredTable()) {
				EnumSet<LiveViewQueryLanguage> ql = ct.getQueryLanguages();
				// A LiveView-language table that is not a system table and has no external source
				// must have a container of the same name. Without one, it and its dependents go to
				// ERROR.
				if (ql.contains(LiveViewQueryLanguage.LIVEVIEW) &&
					!ct.isSystemTable() &&
					ct.getTableSource() == null && ! containerSet.contains(ct.getId())) {
					setStatusForTableAndDependents(ct, TableStatus.ERROR, "Table container missing");
				}
			}
			else {
				// Filtered tables have no container; their predicate is checked by parsing a
				// sample query against the base table.
				try {
					ct.parseQuery(getSampleQueryAgainstBaseTable(ct), LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS, false, null);
				} catch (LiveViewException e) {
					setStatusForTableAndDependents(ct, TableStatus.ERROR, "Filtered Table: Could not validate predicate filter");
				}
			}
		}
	}

	private String getSampleQueryAgainstBaseTable(CatalogedTable catalogedTable) {
		// For base table Orders and filter qty > 5 this gives "Select * from Orders where qty > 5
		// ".
		return String.format("Select * from %s where %s ", catalogedTable.getRealTable().getId(), catalogedTable.getPredicateFilter());
	}

	/**
	 * Return the LVTables table
	 */
	public TablesTable getTablesTable() { return tablesTable; }
	/**
	 * Return the LVTableColumns table
	 */
	TableColumnsTable getColumnsTable() { return columnsTable; }

	/**
	 * Return the server config
	 */
	public LiveViewServerConfig getConfig() { return config; }

	/**
	 * Add the specified TableProvider to LiveView and start it.
	 *
	 * @param externalServer
	 * @param retryCount
	 * @throws LiveViewException
	 */
	public void addTableProvider(ExternalServerConnectionType externalServer, int retryCount) throws LiveViewException {
		String id = externalServer.getId();
		// This is a fast check without the lock; it is repeated below under the lock.
		if (tableProviderMap.containsKey(id)) {
			throw LiveViewExceptionType.TABLE_PROVIDER_ALREADY_EXISTS.error(id);
		}
		String javaClassName = getJavaClassname(externalServer);
		Class<?> clazz;
		try {
			// Loaded with this class's loader. The class must implement TableProvider and have a
			// public no-argument constructor.
			clazz = this.getClass().getClassLoader().loadClass(javaClassName);
			if (!TableProvider.class.isAssignableFrom(clazz)) {
				throw LiveViewExceptionType.CLASS_NOT_FOUND_OR_NOT_TABLEPROVIDER.error(javaClassName);
			}
			TableProvider provider = (TableProvider) clazz.newInstance();
			synchronized (tableProviderMap) {
				// Check again under the lock in case of a race.
				if (tableProviderMap.containsKey(id)) {
					throw LiveViewExceptionType.TABLE_PROVIDER_ALREADY_EXISTS.error(id);
				}
				TableProviderControlImpl control = new TableProviderControlImpl(id, provider, this, externalServer, retryCount);
				provider.initialize(id, control, control, control);
				// The status is INITIALIZED before the control is put in the map and before the
				// start thread runs, which asserts that status.
				control.setStatus(TableProviderStatus.INITIALIZED);
				tableProviderMap.put(id, control);
				startProvider(control);
			}
		} catch (LiveViewException e) {
			throw e;
		} catch (Throwable e) {
			throw LiveViewExceptionType.CLASS_NOT_FOUND_OR_NOT_TABLEPROVIDER.error(e, javaClassName);
		}
	}

	public static String getJavaClassname(ExternalServerConnectionType externalServer) {
		String javaClassName;
		switch (externalServer.getType()) {
		case CEP_QUERY_TABLES:
			javaClassName = RemoteTableListener.class.getName();
			break;
		case LIVE_VIEW:
			javaClassName = RemoteLiveViewListener.class.getName();
			break;
		case JDBC_TABLES:
			javaClassName = JDBCTableProvider.class.getName();
			break;
		case ACTIVE_SPACES_TABLES:
			javaClassName = ActiveSpacesTableProvider.class.getName();
			break;
		// Any other type names its class in the connection itself; the value is not checked here.
		default:
			javaClassName = externalServer.getTableProviderClass();
			break;
		}
		return javaClassName;
	}

	private void startProvider(final TableProviderControlImpl control) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// start() runs on its own daemon thread, so a slow provider does not hold the
					// tableProviderMap lock taken in addTableProvider.
					control.getProvider().start();
					assert control.getStatus() == TableProviderStatus.INITIALIZED;
					control.setStartThread(null);
					control.setStatus(TableProviderStatus.RUNNING);
				} catch (LiveViewException e) {
					control.setStartThread(null);
					String msg = String.format("Error starting TableProvider '%s' where TableProviderClass is '%s': '%s' ",
						control.getId(), control.getProvider().getClass().getName(), e.getMessage());
					logger.info(msg);
					logger.debug(msg, e);
					control.doShutdown(true);
				} catch (InterruptedException e) {
					// Interrupted because this provider is being shut down.
					control.setStartThread(null);
					assert control.getStatus() == TableProviderStatus.SHUTTING_DOWN;
				}
			}
		};
		final Thread thread = new Thread(runnable);
		thread.setName("Thread Daemon-Start table provider");
		thread.setDaemon(true);
		// The thread is recorded before it runs, and it clears the record itself when start()
		// returns, fails or is interrupted.
		control.setStartThread(thread);
		thread.start();
	}

	/**
	 * Get the names of the tables that depend on the given table, or null if none are known.
	 * @param baseCatalogedName
	 */
	Set<String> getTableDependants(String baseCatalogedName) {
		return tableDependantsMap.get(baseCatalogedName);
	}

	/**
	 * Remove a previously registered TableProvider.
	 * <p>
	 * A request to stop a nonexistent id is ignored.
	 *
	 * @param id
	 * @throws LiveViewException
	 */
	public void removeTableProvider(String id) throws LiveViewException {
		Subject subject = SecurityUtils.getSubject();
		boolean isAuthenticated = subject.isAuthenticated();
		// The permission check applies only to an authenticated subject; an unauthenticated caller
		// passes.
		if (isAuthenticated && !subject.isPermitted(String.format("%s:%s",
			LiveViewPermission.Type.TABLE, LiveViewPermission.Action.MANAGE))) {
			throw LiveViewExceptionType.UNAUTHORIZED.error("you are not permitted to manage LiveView tables");
		}
		synchronized(tableProviderMap) {
			// Removing under the lock pairs with the re-check in addTableProvider.
			TableProviderControlImpl control = tableProviderMap.remove(id);
			if (control != null) {
				control.doShutdown(false);
			}
		}
	}

	/**
	 * Stops all running TableProviders and the background threads
	 * @throws LiveViewException
	 */
	public void shutdown() throws LiveViewException {
		// Copied because removeTableProvider removes entries from the map during the loop.
		Set<String> keySet = new HashSet<>(tableProviderMap.keySet());
		for(String s : keySet) {
			removeTableProvider(s);
		}
		shuttingDown.set(true);  // Stops the wakeup thread
		wakeupThread.interrupt();
		if(tableChangeListenThread != null) {
			tableChangeListenThread.shutdown();
		}

		synchronized (clientLock) {
			if (sbAdminClient != null) {
				try {
					sbAdminClient.close();
				} catch (Exception e) {}
			}
			if (sbClient != null) {
				try {
					sbClient.close();
				} catch (Exception e) {}
			}
			sbClient = null;
			sbAdminClient = null;
		}

		if (streamBaseConnectionPool != null) {
			streamBaseConnectionPool.shutdown();
		}
	}

	public void dropTables(List<String> tables)
			throws LiveViewException, TupleException, StreamBaseException {
		startTableChangeListenThread();
		for (String tableName : tables) {
			CatalogedTable catT = this.tablesTable.get(tableName);
			if (catT == null) {
				throw LiveViewExceptionType.TABLE_DOES_NOT_EXIST.error(tableName);
			}
			// Dropping a LOADING table is refused unless the system property
			// liveview.allowdroptablewhenloading is true.
			if (catT.getStatus() == TableStatus.LOADING && ! ALLOW_DROP_WHEN_LOADING) {
				throw LiveViewExceptionType.TABLE_DROPPING_NOT_ALLOWED_WHILE_LOADING.error(tableName);
			}
			if(catT.isFilteredTable()) {
				throw LiveViewExceptionType.FILTERED_TABLE_START_DROP_NOT_ALLOWED.error(catT.getId(), catT.getRealTable().getId());
			}
		}

		// Start with the requested tables and add everything that depends on them.
		Set<String> tableSet = new HashSet<>(tables);
		// Every requested name was checked by the loop above. An unknown, loading or filtered
		// table therefore rejects the request before anything is dropped.
		Queue<String> queue = new LinkedBlockingQueue<>();
		queue.addAll(tables);
		while (! queue.isEmpty()) {
			String tableName = queue.poll();
			Set<String> deps = this.tableDependantsMap.get(tableName);
			if (deps != null) {
				for (String depName : deps) {
					// A blocker anywhere in the transitive closure aborts the whole drop before
					// any table has been deleted.
					if (depName.equals(TABLE_DROP_BLOCKER)) {
						throw LiveViewExceptionType.TABLE_REMOVE_BLOCKED.error(tableName);
					}
					queue.add(depName);
					tableSet.add(depName);
				}
			}
		}

		// We have all the things to delete, so delete them.
		for (String tableToDelete : tableSet) {
			CatalogedTable catalogedTable = tablesTable.get(tableToDelete);
			if (catalogedTable != null) {
				deleteTable(catalogedTable);
			}
		}
	}

	/**
	 * Start a table in the LiveView Server.
	 *
	 * <p>
	 * Currently only LiveView config files are supported.  The passed in
	 * strings are assumed to be the filename of an lvconf file in the
	 * project.
	 * </p>
	 *
	 * @param tables the list of filenames for the tables.
	 * @throws LiveViewException
	 * @throws ConfigException
	 * @throws StreamBaseException
	 * @throws TupleException
	 * @throws NullValueException
	 */
	public void startTables(List<String> tables) throws LiveViewException,
		StreamBaseException, ConfigException, TupleException, NullValueException {
		startTableChangeListenThread();
		for (String tableName : tables) {
			CatalogedTable catT = this.tablesTable.get(tableName);
			// Names not yet in the catalog are new tables and skip these status checks.
			if (catT == null) {
				continue;
			}
			TableStatus status = catT.getStatus();
			if (status == TableStatus.LOADING) {
				throw LiveViewExceptionType.TABLE_IS_ALREADY_LOADING.error(tableName);
			}
			if (status == TableStatus.ENABLED) {
				throw LiveViewExceptionType.TABLE_IS_ALREADY_RUNNING.error(tableName);
			}
			// Only DEFINED or ERROR tables may be started; any other status must be dropped first.
			if (! (status == TableStatus.DEFINED || status == TableStatus.ERROR)) {
				throw LiveViewExceptionType.TABLE_MUST_BE_DROPPED.error(tableName);
			}
			if(catT.isFilteredTable()) {
				throw LiveViewExceptionType.FILTERED_TABLE_START_DROP_NOT_ALLOWED.error(catT.getId(), catT.getRealTable().getId());
			}
		}

		List<File> tableFiles = new ArrayList<>();
		for(String f : tables) {
			// Each table name doubles as its lvconf file name.
			tableFiles.add(new File(f));
		}

		Map<String, AbstractConfigObject> objectMap = compileLVConfs(tableFiles, true);
		Set<String> allTables = new HashSet<>();
		Queue<String> queue = new LinkedBlockingQueue<>();
		queue.addAll(tables);
		while (! queue.isEmpty()) {
			String table = queue.poll();
			if (allTables.add(table)) {  // Only need to check elements once
				AbstractConfigObject configObject = objectMap.get(table);
				Set<String> needed = getElementsIDependOnWithinSet(configObject, null);
				for (String depId : needed) {
					// Starting is refused outright when anything in the closure is a publisher or
					// a table fed by an application or transform.
					if (TABLE_START_BLOCKER.equals(depId)) {
						throw LiveViewExceptionType.TABLE_START_BLOCKED.error(table);
					}
					// A dependency that already has an entry in the map is treated as present and
					// is not queued for starting. Instead this table is recorded as its dependant,
					// so dropping that dependency later also drops this table. Dependencies with
					// no entry are queued and started along with the requested tables.
					if (tableDependantsMap.get(depId) == null) {
						queue.add(depId);
					} else {
						tableDependantsMap.get(depId).add(table);
					}
				}
			}
		}

		ArrayList<String> files = new ArrayList<>();
		// Now to map this back to tables enable all the table themselves and note all the dependencies
		for (String tableName : allTables) {
			// The read request lists yaml names, so Orders becomes Orders.yml.
			files.add(tableName + ".yml");
			managedTables.add(tableName);
			AbstractConfigObject configObject = objectMap.get(tableName);

			// Register dependents
			Set<String> deps = getElementsThatDependOnMeWithinSet(configObject, allTables, objectMap.values());
			// Merged so that dependants recorded by earlier starts are kept.
			if (tableDependantsMap.get(tableName) != null) {
				deps.addAll(tableDependantsMap.get(tableName));
			}
			tableDependantsMap.put(tableName, deps);

			// Set table status to loading, registering the table if it is new
			CatalogedTable catT = this.tablesTable.get(tableName);
			// Existing tables and their dependents move to LOADING, and new data tables are
			// registered in LOADING. Any other unknown object stays unregistered.
			if (catT == null) {
				if (configObject instanceof DataTableConfig) {
					registerNewDynamicTable(tableName, ((DataTableConfig) configObject).getDataTable(), TableStatus.LOADING, "Loading");
				}
			} else {
				setStatusForTableAndDependents(catT, TableStatus.LOADING, "Loading");
			}
		}

		// One tuple carries every file. Statuses were set to LOADING first, so a completion tuple
		// that finds the table can enable it.
		synchronized(clientLock) {
			if (getSBClient() == null) {
				for (String tableName : allTables) {
					CatalogedTable catT = this.tablesTable.get(tableName);
					if (catT != null) {
						setStatusForTableAndDependents(catT, TableStatus.ERROR, "Could not connect to the server");
					}
				}
				throw LiveViewExceptionType.ERROR_ENCOUNTERED_WHILE_STARTING_TABLES.error(" could not connect to the server");
			}
			StreamProperties properties = getSBClient().getStreamProperties(FILE_STREAM);
			Tuple tuple = properties.getSchema().createTuple();
			tuple.setList(FIELD_FILENAMES, files);
			getSBClient().enqueue(properties, tuple);
		}
	}


	private com.melnodor.liveview.config.Compiler getStartCompilationJobCompiler() throws com.melnodor.liveview.config.Compiler.CompilationException {
		CompilationJob job = new StartTablesCompilationJob();
		com.melnodor.liveview.config.Compiler compiler;
		String orignalProjectSbconf = Util.getSystemProperty("liveview.original.sbconf.name");
		// When liveview.original.sbconf.name is set, the compiler uses that file in the engine
		// data area. For example, area "data" and name "p.sbconf" give "data/p.sbconf".
		if (orignalProjectSbconf != null) {
			String orignalsbconfPath = Util.getSystemProperty("com.tibco.ep.dtm.engine.data.area");
			compiler = new com.melnodor.liveview.config.Compiler(job, Msg.format("{0}/{1}", orignalsbconfPath, orignalProjectSbconf), false);
		} else {
			compiler = new com.melnodor.liveview.config.Compiler(job, false);
		}
		return compiler;

	}
	/**
	 * Compile the given files into the map of
	 * AbstractConfigObjects keyed by their IDs.
	 *
	 * @param buildYaml if true write out yaml description of the tables
	 * to the appropriate location.  If false does not write the yaml files.
	 * @returns the map of AbstractConfigObject keyed by their Ids.
	 * @throws LiveViewException
	 * @throws StreamBaseException
	 */
	public Map<String, AbstractConfigObject> compileLVConfs(List<File> tableFiles, boolean buildYaml)
		throws LiveViewException, StreamBaseException {
		com.melnodor.liveview.config.Compiler compiler;
		try {
			compiler = getStartCompilationJobCompiler();
			// The dynamic-table directory is null here until some table was created.
			compiler.compile(getCreateTableDir(false), tableFiles, buildYaml);
		} catch (Throwable t) {
			if (tableFiles != null) {
				// Each file name is looked up as a table id. Matching tables and their dependents
				// go to ERROR with the compile message.
				for (File f : tableFiles) {
					CatalogedTable catT = this.tablesTable.get(f.getName());
					if (catT == null) {
						logger.debug("compileLVConfs: Table compilation error", t);
						logger.warn(Msg.format("Table compilation error, but could not find the table in LVTables: {0}", t.getMessage()));
					} else {
						setStatusForTableAndDependents(catT, TableStatus.ERROR, t.getMessage());
					}
				}
			}
			logger.debug("compileLVConfs:Underlying Exception", t);
			logger.warn(Msg.format("Underlying Exception while compiling tables from lvconf files: {0}", t.getMessage()));
			// A ConfigException reaches the caller as a LiveViewException; any other failure is
			// wrapped in StreamBaseException.
			if (t instanceof ConfigException) {
				throw LiveViewExceptionType.ERROR_ENCOUNTERED_WHILE_STARTING_TABLES.error(String.format(" %s while compiling lvconf", t.getMessage()), t);
			} else {
				throw new StreamBaseException(t);
			}
		}

		ValidationContext context = compiler.getCtx();
		Map<String, AbstractConfigObject> objectMap = context.getObjectMap();

		for (AbstractConfigObject obj : objectMap.values()) {
			// Every publisher is initialized after compiling, and one failure fails the whole
			// call.
			if (obj instanceof PublisherConfig) {
				try {
				  ((PublisherConfig) obj).init();
				}
				catch ( ConfigException ce ) {
				  throw LiveViewExceptionType.LIVEVIEW_TABLE_CONFIGURATIONS_NOT_FOUND.error();
				}
			}
		}

		return objectMap;
	}

	/**
	 * Creates a createTableDir in the current working project under lv-dynamicLVConfs (as long as create is true)
	 *
	 * @param create if true then the directory will be created if it did not yet exist otherwise just get the file location
	 * @return a file that points to the createTableDir.  If creating, the directory does exist
	 */
	public synchronized File getCreateTableDir(boolean create) {
		// Created once under the project output. With create false this returns null until a
		// creating call has happened.
		if (create && createTableDir == null) {
			File file = getProjectBin();
			createTableDir = FileUtils.getFile(file, "lv-dynamicLVConfs");
			createTableDir.mkdirs();
			// deleteOnExit removes a directory only if it is empty when the JVM exits.
			createTableDir.deleteOnExit();
		}
		return createTableDir;
	}

	public synchronized File getProjectBin() {
		String baseDirName = Util.getSystemProperty("liveview.project.out");
		// An empty liveview.project.out counts as unset.
		if (baseDirName == null || baseDirName.length() == 0) {
			baseDirName = config.getProjectHome();
		}
		File file = new File(baseDirName);
		return file;
	}

	/**
	 * Removes the given table, its queries and publishers, and its container if there is one.
	 *
	 * @param catalogedTable
	 * @throws TupleException
	 * @throws StreamBaseException
	 */
	public void deleteTable(CatalogedTable catalogedTable) throws TupleException, StreamBaseException {
		synchronized(clientLock) {
			getSBClient();
		}
		String remappedTableName = catalogedTable.getId();
		// Container connections are released first, even when the table is no longer in the
		// catalog.
		cleanUpConnectionsForTable(remappedTableName);

		CatalogedTable catT = this.tablesTable.get(remappedTableName);
		if (catT != null) {
			// Only an ENABLED table is disabled, and the change also reaches its dependents.
			if (catT.getStatus() == TableStatus.ENABLED) {
				setStatusForTableAndDependents(catT, TableStatus.DISABLED, "Table is being removed");
			}
			try {
				this.killQueriesAndPublishers(remappedTableName, LiveViewExceptionType.KILL_QUERY_TABLE_DROPPED_KILL.error(), LiveViewExceptionType.PUBLISHER_KILL_TABLE_DROPPED_KILL.error());
			} catch (LiveViewException queryKillException) {
				logger.warn(Msg.format("Exception while killing queries and publishers against table {0} with exception {1} ", remappedTableName, queryKillException));
			}
			boolean hasContainer = false;
			if (this.sbAdminClient != null) {
				// there is no point in doing this unless there is an admin client
				String[] containers;
				synchronized(clientLock) {
					containers = this.sbAdminClient.listEntities("container", 0);
				}
				for(String c : containers) {
					if (c.equals(remappedTableName)) {
						synchronized(clientLock) {
							StreamProperties deleteStringProperties = getSBClient().getStreamProperties(DELETE_STREAM);
							Tuple tuple = deleteStringProperties.getSchema().createTuple();
							tuple.setString(TABLENAME_FIELD, remappedTableName);
							getSBClient().enqueue(deleteStringProperties, tuple);
							hasContainer = true;
							// The break leaves the container loop after the first match.
							break;
						}
					}
				}
			}
			// A table with a container keeps its catalog rows until the listener sees the matching
			// removal tuple on TableCommandOut. Without a container, or without an admin client,
			// the rows are deleted here.
			if(! hasContainer) {
				tablesTable.delete(catT);
				columnsTable.delete(catT);
			}
		}
		// Always removed, even when the catalog had no row.
		tableDependantsMap.remove(remappedTableName);
	}

	private void cleanUpConnectionsForTable(String tableName) throws StreamBaseException {
		streamBaseConnectionPool.removeContainerRef(tableName);
	}

	void killQueriesAndPublishers(String tableName, LiveViewException exForQueries, LiveViewException exForPublishers) throws LiveViewException {
		LiveViewServer server = getLiveViewServer();
		Collection<AbstractQueryHandler> queriesForTable =  server.getSessionQueriesTable().getQueriesForTable(tableName);
		for (AbstractQueryHandler qh : queriesForTable) {
			// A null exception kills the query without a reason.
			if (exForQueries == null) {
				server.killQuery(qh.getSession().getId(), qh.getQid(), null);
				continue;
			}
			server.killQuery(qh.getSession().getId(), qh.getQid(), exForQueries);
		}

		Collection<AbstractSessionTablePublisher> publishersForTable = server.getSessionTablePublisherTable().getPublishersForTable(tableName);
		for (AbstractSessionTablePublisher pub : publishersForTable) {
			try {
				if (exForPublishers == null) {
					server.killPublisher(pub.getSession().getId(), pub.getId(), false, null);
					continue;
				}
				server.killPublisher(pub.getSession().getId(), pub.getId(), false, exForPublishers);
			} catch (InterruptedException e) {
				// One interrupted kill does not stop the remaining publishers.
				logger.warn("Timed out trying to kill publisher {}.", pub.getId());
			}
		}
	}

	private LiveViewServer getLiveViewServer() {
		assert liveViewServer != null;
		return liveViewServer;
	}

	/**
	 * Returns true if there is not an existing table (other than one in error) with
	 * the specified table name, and it wasn't already in the
	 * process of being created.
	 *
	 * @param tableName
	 */
	public synchronized boolean addingNew(String tableName) {
		CatalogedTable catTable = tablesTable.get(tableName);

		// A table in ERROR may be created again.
		if (catTable != null && catTable.getStatus() != TableStatus.ERROR) return false;

		// A name stays reserved until removeNew is called for it, and a second caller gets false.
		if (! currentlyCreating.add(tableName)) return false;

		return true;
	}

	/**
	 * Removes "tableName" from the list of in-progress
	 * table creations, and returns true if the table was in fact
	 * there in the list of ones in progress.
	 * @param tableName
	 * @return if the tableName was actually being registered.
	 */
	public synchronized boolean removeNew(String tableName) {
		return currentlyCreating.remove(tableName);
	}

	/**
	 * Create a table in the LiveView Server.
	 * <p>
	 * The provided LiveviewConfiguration
	 * should describe a valid table.  This
	 * method saves an LVConf for the table, either
	 * in the project or in the dynamic table directory,
	 * and registers it in lvTables in the defined status.
	 * </p>
	 * @param name
	 * @param conf
	 * @param saveInProject
	 * @throws JAXBException
	 * @throws StreamBaseException
	 */
	public void createTable(String name, LiveviewConfiguration conf, boolean saveInProject) throws JAXBException, StreamBaseException {
		// DataTable, checking validity and loading into lvTables
		createTablePreChecks(name, conf);
		saveLVConf(name, conf, saveInProject);
		startTableChangeListenThread();
		// Registered as DEFINED only; startTables loads it.
		registerNewDynamicTable(name, conf.getDataTable(), TableStatus.DEFINED, "Defined, but not loaded");
	}

	private void createTablePreChecks(String name, LiveviewConfiguration conf)
			throws LiveViewException {
		CatalogedTable catTable = tablesTable.get(name);

		if (catTable != null && catTable.getStatus() != TableStatus.ERROR) {
			throw LiveViewExceptionType.DUPLICATE_TABLE.error(name);
		}
		if (!ConfigUtil.isValidUserIdentifier(name)) {
			throw LiveViewExceptionType.INVALID_TABLE_NAME.error(name);
		}
		if (TableConfig.isReservedName(name)) {
			throw LiveViewExceptionType.RESERVED_WORDS_NOT_ALLOWED_FOR_TABLE_NAMES.error(name);
		}
		// also check the column names
		String invalidFieldNames = conf.getDataTable().getFields().getField().stream()
				.filter(field -> !ConfigUtil.isValidUserIdentifier(field.getName()))
				.map(s -> s.getName())
				.collect(Collectors.joining(", "));

		String reservedFieldNames = conf.getDataTable().getFields().getField().stream()
				.filter(field -> TableConfig.isReservedName(field.getName()))
				.map(s -> s.getName())
				.collect(Collectors.joining(", "));

		String msgString = "";
		boolean throwIt = false;
		if (invalidFieldNames != null && ! invalidFieldNames.isEmpty()) {
			throwIt = true;
			// Names are joined with ", ", so two or more read "are", as in "'a b, 1x' are
			// invalid".
			msgString += String.format(" '%s' %s invalid and cannot be used to identify table fields", invalidFieldNames, (invalidFieldNames.contains(",")? "are":"is"));
		}
		if (reservedFieldNames != null && ! reservedFieldNames.isEmpty()) {
			if (throwIt) {
				// Both problems are reported in one exception, joined by AND.
				msgString += " AND ";
			} else {
				throwIt = true;
			}
			msgString += String.format(" '%s' %s reserved(starting from CQS or '_' or from Liveview set of reserved words) and cannot be used to identify table fields", reservedFieldNames,
					(reservedFieldNames.contains(",")? "are":"is"));
		}
		if (throwIt) {
			throw LiveViewExceptionType.ERROR_ENCOUNTERED_WHILE_CREATING_TABLE.error(msgString);
		}

		//check the filtered table names and predicates
		validateDependentTables(conf);
	}

	/**
	 * Ensures that each entry in the filtered table aliases, if any,
	 * has a predicate filter.
	 */
	public void validateDependentTables(LiveviewConfiguration conf) throws LiveViewException {
		LiveviewConfiguration.DataTable dataTable = conf.getDataTable();

		//naming convention for the filtered tables
		FilteredTableAliasesType filteredTables = conf.getDataTable().getFilteredTableAliases();
		if (filteredTables != null) {
			for(FilteredTableAliasType alias: filteredTables.getFilteredTableAlias())
				validate(dataTable, alias);
		}
	}

	private void validate(LiveviewConfiguration.DataTable baseTable, FilteredTableAliasType alias)
		throws LiveViewException {
		String predicateFilter = alias.getFilter();
		String tableNameFormatter = alias.getTableNameFormatter();
		// The name is used only in the error message; formatter "%sFiltered" with base Orders
		// gives OrdersFiltered.
		String formattedName = String.format(tableNameFormatter.trim(), baseTable.getId());

		// Only the presence of a filter is checked here, not its syntax.
		if (predicateFilter != null && !predicateFilter.isEmpty())
			return;

		LiveViewExceptionType exceptionType = LiveViewExceptionType.FILTERED_TABLE_PREDICATE_MISSING;
		throw exceptionType.error(formattedName);
	}

	public void saveLVConf(String name, LiveviewConfiguration conf, boolean saveInProject) throws JAXBException, LiveViewException {
		File createDir = (saveInProject ? getProjectBin() : getCreateTableDir(true));
		LVConfUnmarshalUtil.saveToFile(name, conf, createDir, (saveInProject? false : true), true);
	}

	public void registerNewDynamicTable(String name, LiveviewConfiguration.DataTable dataTable, TableStatus initialStatus, String statusMessage) throws LiveViewException {
		// Extra fields are added before the CatalogedTable is built, so its columns include them.
		DefaultCatalog.addExtraFields(dataTable);
		CatalogedTable catTable = new CatalogedTable(dataTable);
		catTable.setRuntimeTable(new StreamBaseTable(name, streamBaseConnectionPool));
		catTable.setGroup(TableGroup.DYNAMIC.name());
		setStatusForTableAndDependents(catTable, initialStatus, statusMessage); // upserts table
		// Aliases of a new dynamic table start as DEFINED whatever the base status.
		registerDependentTables(dataTable, catTable, true);
	}

	public void registerDependentTables(TableType tableInfo, CatalogedTable baseCatalogedTable, boolean useDynamicStates) throws LiveViewException {
		FilteredTableAliasesType filteredTableAliases = tableInfo.getFilteredTableAliases();
		if (filteredTableAliases != null) {
			TableProviderManager currentSingletonProvider = TableProviderManager.get();
			List<FilteredTableAliasType> list = filteredTableAliases.getFilteredTableAlias();
			for (FilteredTableAliasType alias : list) {
				String predicateFilter = alias.getFilter();
				String tableNameFormatter = alias.getTableNameFormatter();
				String formattedName = String.format(tableNameFormatter.trim(), baseCatalogedTable.getId());
				// An alias whose name is already in the catalog fails with DUPLICATE_TABLE.
				// Aliases handled earlier in the list stay registered.
				if (!tablesTable.getTableMap().containsKey(formattedName)) {
					// The alias becomes a dependant of the base, so status changes and drops of
					// the base reach it.
					currentSingletonProvider.addDependentTable(baseCatalogedTable, registerFilteredTableAlias(baseCatalogedTable, predicateFilter, tableNameFormatter, useDynamicStates).getId());
				} else {
					throw LiveViewExceptionType.DUPLICATE_TABLE.error(formattedName);
				}
			}
		}
	}

	private CatalogedTable registerFilteredTableAlias(CatalogedTable baseCatalogTable, String predicateFilter, String tableNameFormatter, boolean useDynamicStates)
			throws LiveViewException {
		String formattedName = String.format(tableNameFormatter.trim(), baseCatalogTable.getId());
		CatalogedTable filteredTable = new CatalogedTable(baseCatalogTable, predicateFilter, formattedName);
		if (useDynamicStates) {
			filteredTable.setStatus(TableStatus.DEFINED, "Defined, but not loaded");
		} else {
			// Without dynamic states the alias copies the base table's current status.
			filteredTable.setStatus(baseCatalogTable.getStatus());
		}
		registerWithSystemTables(filteredTable);
		return filteredTable;
	}

	private void registerWithSystemTables(CatalogedTable catalogedTable) {
		this.tablesTable.upsert(catalogedTable);
		this.columnsTable.upsert(catalogedTable);
	}

	/**
	 * Sets the status for "catalogedTableToSetStatus" as well as its dependent tables using tableDependentsMap,
	 * and registers them with both system tables. Non-filtered dependents are not enabled.
	 *
	 * @param catalogedTableToSetStatus the CatalogedTable that need to be registered with System Tables
	 * @param status to set
	 * @param statusMessage to set
	 */
	private void setStatusForTableAndDependents(CatalogedTable catalogedTableToSetStatus, TableStatus status, String statusMessage){
		catalogedTableToSetStatus.setStatus(status, statusMessage);
		registerWithSystemTables(catalogedTableToSetStatus);
		Set<String> dependentsTables = getTableDependants(catalogedTableToSetStatus.getId());
		if(dependentsTables == null || dependentsTables.size() == 0){
			return;
		}
		// Only direct dependents are updated; dependents of dependents are not visited.
		for(String tableName: dependentsTables ){
			CatalogedTable cat = this.tablesTable.get(tableName);
			if(cat == null) {
				continue;
			}
			// Filtered aliases follow their base table into ENABLED. Other dependents keep their
			// status and are enabled only when their own completion tuple arrives. Every other
			// status reaches all listed dependents.
			if (!cat.isFilteredTable() && status == TableStatus.ENABLED) {
				continue;
			}
			cat.setStatus(status, statusMessage);
			registerWithSystemTables(cat);
		}
	}

	/**
	 * Find the elements that depend on this.  This takes into
	 * account a subtle bit where aggregation dependencies point
	 * toward the accumulation rather than the aggregate operator.
	 * A drop blocker is added if the element has a dangerous connection
	 * or, for a table, if a publisher depends on it.
	 *
	 * @param configObject
	 * @param tableSet a set of tables expected to exist
	 * @param configObjects all compiled config objects
	 * @return the set of Ids of the elements that depend on this.
	 * @throws ConfigException
	 */
	private static Set<String> getElementsThatDependOnMeWithinSet(AbstractConfigObject configObject, Set<String> tableSet, Collection<AbstractConfigObject> configObjects) throws ConfigException {
		Set<String> deps = getDependentsWithinSet(configObject, tableSet, true);
		// Putting the blocker in this element's own set makes dropTables refuse any drop whose
		// closure reaches this element.
		if (hasDangerousConnection(configObject)) {
			deps.add(TABLE_DROP_BLOCKER);
		} else if (configObject instanceof TableConfig) {
			// Just need to check for publishers
			for (AbstractConfigObject obj : configObjects) {
				if (obj instanceof PublisherConfig) {
					PublisherConfig pub = (PublisherConfig) obj;
					for (AbstractConfigObject objToCheck : pub.getDependents()) {
						// This is an identity comparison, and the first publisher that refers to
						// the table ends the search.
						if (configObject == objToCheck) {
							deps.add(TABLE_DROP_BLOCKER);
							return deps;
						}
					}
				}
			}
		}
		return deps;
	}

	/**
	 * Returns a list of CQS elements that another element depends on.
	 * This takes into account the aggregation connection pointing
	 * toward the accumulation operator rather than the aggregation.
	 *
	 * @param configObject the object being checked for dependencies
	 * @param tableSet a set of tables expected to exist
	 * @return a set of IDs for what the configObject depends on, including denotations of dangerous sources if there are any found
	 * @throws ConfigException
	 */
	private static Set<String> getElementsIDependOnWithinSet(AbstractConfigObject configObject, Set<String> tableSet) throws ConfigException {
		Set<String> deps = getDependentsWithinSet(configObject, tableSet, false);
		if (hasDangerousConnection(configObject)) {
			deps.add(TABLE_START_BLOCKER);
		}
		return deps;
	}

	/**
	 * Returns true for publishers and for tables fed by an application or a transform.
	 *
	 * @param configObject
	 */
	public static boolean hasDangerousConnection(AbstractConfigObject configObject) {
		if (configObject instanceof PublisherConfig) {
			return true;
		} else if (configObject instanceof TableConfig) {
			DataSources dataSources = LVConfUnmarshalUtil.getDataSources(((TableConfig) configObject).getTableType());
			if (dataSources != null) {
				for (DataSource dataSource : dataSources.getDataSource()) {
					if (dataSource.getApplication() != null || dataSource.getTransform() != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Add a dependent table to the baseTable set.
	 *
	 * @param baseTable
	 * @param dependentTableName
	 */
	public void addDependentTable(CatalogedTable baseTable, String dependentTableName) {
		// Finding the correct set
		String baseTableName = baseTable.getId();
		Set<String> dependentSet = tableDependantsMap.get(baseTableName);
		if (dependentSet != null) {
		    dependentSet.add(dependentTableName);
		} else {
			dependentSet = ConcurrentHashMap.newKeySet();
			dependentSet.add(dependentTableName);
			tableDependantsMap.put(baseTable.getId(), dependentSet);
		}

	}

	private static Set<String> getDependentsWithinSet(AbstractConfigObject configObject, Set<String> tableSet, boolean dependsOnMe) throws ConfigException {
		Set<String> deps = ConcurrentHashMap.newKeySet();
		for (AbstractConfigObject dep : configObject.getDependents()) {
			// In the "depends on me" mode a dependent is counted unless the link is an
			// aggregation. An aggregation link points from the aggregate toward its accumulation
			// table, which is the reverse of the data flow. With dependsOnMe false, the same XOR
			// keeps only the aggregation links.
			if (dependsOnMe ^ isAggregationDependency(configObject, dep)) {
				String depName = dep.getId();
				if (tableSet == null || tableSet.contains(depName)) {
					deps.add(depName);
				}
			}
		}
		for (AbstractConfigObject dep : configObject.getDependencies()) {
			if (!dependsOnMe ^ isAggregationDependency(dep, configObject)) {
				String depName = dep.getId();
				if (tableSet == null || tableSet.contains(depName)) {
					deps.add(depName);
				}
			}
		}
		return deps;
	}

	/**
	 * Return whether the dep TableConfig is the aggregation source
	 * of the first data source of the configObject.
	 *
	 * @param configObject
	 * @param dep
	 */
	private static boolean isAggregationDependency(AbstractConfigObject configObject, AbstractConfigObject dep) {
		boolean result = false;
		if (configObject instanceof TableConfig && dep instanceof TableConfig) {
			TableType tableType = ((TableConfig)configObject).getTableType();
			DataSources dataSources = LVConfUnmarshalUtil.getDataSources(tableType);
			if (dataSources != null) {
				for (DataSource ds : dataSources.getDataSource()) {
					if (ds.getAggregation() != null) {
						if (dep.getId().equals(ds.getAggregation().getTableRef())) {
							result = true;
						}
					}
					// Only the first data source is ever consulted, whether or not it has an
					// aggregation.
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Start a thread that will listen on the streams
	 * that say a table is done compiling or a table
	 * failed to load.
	 * @throws StreamBaseException
	 */
	private synchronized void startTableChangeListenThread() throws StreamBaseException {
		// Synchronized, so there is at most one listener per manager. Once set, the field is never
		// cleared, so a listener that exited is not started again.
		if(tableChangeListenThread != null) {
			return;
		}

		// The memory-catalog check comes first, so that case reports its own error even when
		// dynamic tables are disabled.
		if (this.streamBaseConnectionPool == null) {
			// In-memory catalog
			throw LiveViewExceptionType.DYNAMIC_TABLE_NOT_SUPPORTED_WITH_MEMORY_CATALOG.error();
		}
		if (! this.enabled.get()) {
			throw LiveViewExceptionType.DYNAMIC_TABLES_NOT_ALLOWED_2.error();
		}
		this.tableChangeListenThread = new TableListenerThread();
		this.tableChangeListenThread.setDaemon(true);
		this.tableChangeListenThread.start();
	}

	/**
	 * Turns completion and error tuples from the dynamic-table application into status changes in
	 * LVTables.
	 */
	private class TableListenerThread extends Thread {
		private AtomicBoolean shouldRun = new AtomicBoolean(true);
		private StreamBaseClient tableClient;

		public void shutdown() {
			shouldRun.set(false);
		}

		@Override
		public void run() {
			// Setting up streams
			try {
				StreamBaseURI streamBaseURI = SpringUtil.getLocalSbcp().getURI();
				try {
					// The listener has its own client, so its dequeue never contends for
					// clientLock.
					this.tableClient = new StreamBaseClient(streamBaseURI);
				} catch (StreamBaseException e) {
					logger.warn(String.format("TableProvider problem creating StreamBaseClient: %s",e.getMessage()));
					return;
				}
				this.tableClient.subscribe(TABLE_COMPLETE_STREAM);
				this.tableClient.subscribe(TABLE_ERROR_STREAM);
			} catch (StreamBaseException e) {
				logger.error(Msg.format("Unable to connect to Stream {0} or {1}.",
							TABLE_COMPLETE_STREAM, TABLE_ERROR_STREAM), e);
				return;
			}
			// running
			try {
			while (shouldRun.get()) {
				DequeueResult dequeueResult = null;
				try {
					// The 250 ms timeout lets the loop notice shutdown() within about a quarter
					// second.
					dequeueResult = this.tableClient.dequeue(250);
				} catch (StreamBaseException e) {
					// A failed dequeue leaves the result null, which ends the thread below.
					logger.warn(Msg.format("Error while dequeuing from {0} : {1}", TABLE_COMPLETE_STREAM, e.getMessage()));
				}

				// Status 2: the client was closed
				if (dequeueResult == null || dequeueResult.getStatus() == 2) {
					logger.warn(Msg.format("{0} was closed, exiting TableListener", TABLE_COMPLETE_STREAM));
					return;
				}

				// Status 1: the dequeue timed out
				if (dequeueResult.getStatus() == 1) {
					// This is normal, just don't do anything with it
					continue;
				}
				Iterator<Tuple> it = dequeueResult.iterator();
				String streamName = dequeueResult.getStreamName();
				if (streamName == null) {
					logger.warn("TableListener got unexpect null stream name");
					continue;
				}
				while (it.hasNext()) {
					try {
						Tuple tuple = it.next();
						if (TABLE_COMPLETE_STREAM.equals(streamName)) {
							if (tuple.isNull(TABLENAME_FIELD)) {
								logger.warn(Msg.format("Unexpected null table name: {0}", tuple));
								continue;
							}
							String tableName = tuple.getString(TABLENAME_FIELD);
							CatalogedTable catTable = tablesTable.get(tableName);
							boolean dynamicallyAddedTable = managedTables.contains(tableName);
							if (!dynamicallyAddedTable && catTable == null) {
								logger.debug(Msg.format("Got a table complete for an unknown table: {0}", tuple));
								continue;
							}

							if (tuple.getBoolean("IsAdding")) {
								if (catTable == null) {
									logger.error(Msg.format("Table {0} ready to enabled, but CatalogedTable not found.", tableName));
									continue;
								}
								// Only tables started through startTables are enabled here.
								if (!dynamicallyAddedTable) {
									logger.error(Msg.format("Table {0} ready to enabled, but was not added via API", tableName));
									continue;
								}
								// Tells the table's container that the server is ready, on a
								// stream named after the table, for example Orders.ServerStatus
								// for table Orders.
								StreamProperties serverReadyProps = tableClient.getStreamProperties(tableName + "." + TABLE_SERVER_STATUS);
								Tuple serverReadyTuple = serverReadyProps.getSchema().createTuple();
								serverReadyTuple.setBoolean("IsReady", true);
								tableClient.enqueue(serverReadyProps, serverReadyTuple);
								// Updates the table and its dependents in LVTables and LVTableColumns
								setStatusForTableAndDependents(catTable, TableStatus.ENABLED, "Dynamically added");
							} else {
								// The table was removed
								managedTables.remove(tableName);
								tablesTable.delete(catTable);
								columnsTable.delete(catTable);
							}
						} else if (TABLE_ERROR_STREAM.equals(streamName)) {
							if (tuple.isNull("originalTuple")) {
								logger.warn(Msg.format("Unexpected null originalTuple: {0}", tuple));
								continue;
							}
							String jsonOrig = tuple.getString("originalTuple");
							JSONObject jsonObject = null;
							try {
								jsonObject = (JSONObject) JSON.parse(jsonOrig);
							}  catch (Exception e) {
								logger.warn(Msg.format("Exception while parsing error json: {0}", tuple), e);
								continue;
							}
							String tableName;
							try {
								// ContainerName is preferred, and Tablename is the fallback.
								tableName = jsonObject.getString("ContainerName");
							} catch (JSONException je) {
								try {
									tableName = jsonObject.getString("Tablename");
								} catch (JSONException je2) {
									logger.warn(Msg.format("Exception while parsing error json: {0}", tuple), je2);
									continue;
								}
							}
							// A missing key gives null rather than an exception
							if (tableName == null) {
								tableName = jsonObject.getString("Tablename");
							}
							// Connections are released for any failing table, but only managed
							// tables get the ERROR status.
							cleanUpConnectionsForTable(tableName);
							if (managedTables.contains(tableName)) {
								CatalogedTable catTable = tablesTable.get(tableName);
								if (catTable == null) {
									logger.error(Msg.format("Table {0} has error loading, but CatalogedTable not found.", tableName));
									continue;
								}
								String status = Msg.format("description: {0}, type: {1}, action: {2}",
									tuple.getString("description"), tuple.getString("type"), tuple.getString("action"));
								setStatusForTableAndDependents(catTable, TableStatus.ERROR, status);
								tablesTable.upsert(catTable);
							}
						} else {
							logger.warn(Msg.format("TableListener: got an unexpected stream name: {0}", streamName));
						}
					} catch (Exception e) {
						// Log any failure while processing a tuple and go on with the next one.
						logger.warn(Msg.format("Exception in TableListener processing: {0}", e.getMessage()));
					}
				}
			}
			} finally {
				try {
					this.tableClient.close();
				} catch (StreamBaseException e) {}
			}
		}
	}

	/**
	 * A CompilationJob used to compile the lvconf files of the tables to start,
	 * whose LVConf template may be overridden by a system property.
	 */
	private final class StartTablesCompilationJob extends CompilationJob {

		private StartTablesCompilationJob() {
			super(new File(TableProviderManager.this.config.getProjectHome()));
		}

		@Override
		public File getLVConfTemplate() throws StreamBaseException {
			// The system property liveview.sbconf.template, when set, replaces the default
			// template file.
			return possiblyOverride(super.getLVConfTemplate(),
					"liveview.sbconf.template");
		}

		private File possiblyOverride(File result, String propertyName) {
			String sbconfLoc = System.getProperty(propertyName);
			if (sbconfLoc != null) {
				result = new File(sbconfLoc);
			}
			return result;
		}

	}

}
