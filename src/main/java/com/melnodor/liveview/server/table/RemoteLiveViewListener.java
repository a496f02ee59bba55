/*
 * Joins the same-named tables of several remote LiveView servers into one cataloged table each,
 * and sends every query on it to one of those servers. The flow is: initialize reads the
 * parameters and picks a query issue strategy; start hands each uri to a Reconnector, which calls
 * eachUri. eachUri opens a LiveView connection and a StreamBase pool for the server, then
 * registers a TableControlListener. That listener's callbacks feed upsertTable and removeTable,
 * which keep allTables and lvTableRef, per server uri, under this object's monitor. In those
 * methods the servers vote on the schema, and a tie puts the table in purgatory. Queries go
 * through RemoteProxyTable, whose issuer picks among quorum members; queries left outside a new
 * quorum are collected under quorumsLock and reissued once the monitor is released.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.TableListListener;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.dtmmarket.LDMServer;
import com.melnodor.liveview.server.dtmmarket.MarketHATable;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.liveview.server.table.ha.QueryIssueStrategy;
import com.melnodor.liveview.server.table.ha.Reconnector;
import com.melnodor.liveview.server.table.ha.RemoteTable;
import com.melnodor.liveview.server.table.ha.RunningQuery;
import com.melnodor.liveview.server.table.plugin.TableNameMapper;
import com.melnodor.liveview.server.table.plugin.TablePropertiesConfigurationWrapper;
import com.melnodor.liveview.server.table.plugin.TableProvider;
import com.melnodor.liveview.server.table.plugin.TableProviderControl;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.plugin.TableProviderParameters;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.liveview.server.util.Swallow;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table provider that hosts the tables of one or more remote LiveView servers as an HA pool.
 */
public class RemoteLiveViewListener implements TableProvider {
	private static final Logger LOG = LoggerFactory.getLogger(RemoteLiveViewListener.class);
	/**
	 * Parameter keys read by initialize and start; uri is read as a multivalue, one value per
	 * remote server.
	 */
	public static final String ARG_PASSWORD = "password";
	public static final String ARG_USERNAME = "username";
	public static final String ARG_URI = "uri";
	public static final String ARG_TABLE_GROUP = "table-group";

	/**
	 * Pool sizing and timeout keys, each with its default beside it, read again in eachUri each
	 * time a server is connected.
	 */
	public static final String ARG_MAX_CONNECTIONS = "liveview.streambase.connection.pool.max.connections";
	public static final int DEFAULT_MAX_CONNECTIONS = 200;
	public static final String ARG_QUERIES_PER_CONNECTION = "liveview.streambase.connection.pool.queries.per.connections";
	public static final int DEFAULT_QUERIES_PER_CONNECTION = 10000;
	public static final String ARG_PUBLISHERS_PER_CONNECTION = "liveview.streambase.connection.pool.publishers.per.connections";
	public static final int DEFAULT_PUBLISHERS_PER_CONNECTION = 10000;
	public static final String ARG_XMLRPC_TIMEOUT_MILLIS = "liveview.streambase.connection.pool.connection.xmlrpc.timeout.millis";
	public static final int DEFAULT_XMLRPC_TIMEOUT_MILLIS = 5000;
	/**
	 * Capabilities that are never exposed on a remotely hosted table.
	 */
	private static EnumSet<LiveViewTableCapability> invalid = EnumSet
			.of(LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED, LiveViewTableCapability.PUBLISH,
					LiveViewTableCapability.DELETE);
	/**
	 * Provider id, also the prefix of every pool name built in eachUri.
	 */
	private String id;

	/**
	 * Catalog through which the merged tables are fetched, updated, upserted and deleted.
	 */
	private TableProviderControl control;

	/**
	 * Maps a remote table name to its catalog name; a null remap makes upsertTable skip the table.
	 */
	private TableNameMapper mappings;

	/**
	 * LiveView connection per server uri; eachUri stores it only after the pool is built, and
	 * cleanUpServer and shutdown close it.
	 */
	private Map<String, LiveViewConnection> allcons = new ConcurrentHashMap<>();

	/**
	 * StreamBase pool per server uri, passed to each RemoteTable created for that server.
	 */
	private Map<String, StreamBaseConnectionPool> streamBaseConnectionPools = new ConcurrentHashMap<>();

	/**
	 * Client table description per server uri and remote name, used to intersect capabilities and
	 * query languages and to copy descriptions and indices.
	 */
	private Map<String, Map<String, com.melnodor.liveview.client.Table>> lvTableRef = new ConcurrentHashMap<>();

	private TableProviderParameters parameters;

	/**
	 * Configured uris; createPublisher works only when there is exactly one.
	 */
	private List<String> lvUris;
	/**
	 * The nested map of {server uri -> {table name -> remote table}}.
	 */
	private Map<String, Map<String, RemoteTable>> allTables = new ConcurrentHashMap<>();

	/**
	 * Chooses a server for each new query and the queries to move on rebalance; set once in
	 * initialize.
	 */
	private QueryIssueStrategy strategy;

	/**
	 * Built in initialize with eachUri as its connect action; connectTo and remove are called with
	 * server uris.
	 */
	private Reconnector reconnector;

	/**
	 * Credentials from parameters; start clears them when several uris are configured, so eachUri
	 * then sets none.
	 */
	private String username;

	private String password;
	private String tableGroup;
	/**
	 * Peers advertising HA tables, filled in start when a table group is set and read by
	 * checkPeerTables.
	 */
	private LiveSet<MarketHATable> dtmPeerTables;

	/**
	 * Must run before start; it validates that a uri or a table group exists and that a table
	 * group has an LDM server, then builds the strategy and reconnector.
	 */
	@Override
	public void initialize(String id, TableProviderControl control, TableProviderParameters parameters,
			TableNameMapper mappings) throws LiveViewException {
		// A null LDM server means no transactional memory, which the table group check below turns
		// into an error.
		LDMServer ldms = DTMarket.getInstance().getLdm();
		if (ldms != null) {
			// advertise HA table support to peers
			Dtm.run(() -> {
				ldms.advertise("HATables");
			});
		}

		this.id = id;
		this.control = control;
		this.parameters = parameters;
		this.mappings = mappings;

		lvUris = parameters.getMultivalue(ARG_URI);
		tableGroup = parameters.getString(ARG_TABLE_GROUP, null);

		// either a table group or at least one uri is required
		if (tableGroup == null && (lvUris == null || lvUris.size() < 1)) {
			throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS
					.error(RemoteLiveViewListener.class.getName(), ARG_URI);
		}

		/*
		 * Table groups require transactional memory
		 */
		if (tableGroup != null && ldms == null) {
			throw LiveViewExceptionType.TRANSACTIONAL_MEMORY_REQUIRED.error(id);
		}

		// preferred and preferred-server are one case; custom loads the class named by
		// custom-strategy through its no-arg constructor; balanced and unknown names both give
		// Balanced, unknown ones with a warning.
		switch (parameters.getString("strategy", "balanced")) {
		case "preferred":
		case "preferred-server":
			strategy = new QueryIssueStrategy.PreferredServer();
			break;
		case "custom":
			try {
				// A missing name, a missing class or a class that isn't a QueryIssueStrategy all
				// end in the missing-parameter error carrying the exception's message.
				Class<? extends QueryIssueStrategy> c = Class.forName(parameters.getString("custom-strategy", null))
						.asSubclass(QueryIssueStrategy.class);
				strategy = c.newInstance();
			} catch (Exception e) {
				throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS
						.error(RemoteLiveViewListener.class.getName(), e.getMessage());
			}
			if (parameters.getString("custom-strategy", null) == null) {
				throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS
						.error(RemoteLiveViewListener.class.getName(), "custom-strategy");
			}
			break;
		case "balanced":
			strategy = new QueryIssueStrategy.Balanced();
			break;
		case "session-aware-balanced":
			strategy = new QueryIssueStrategy.BalancedStickySessions();
			break;
		default:
			strategy = new QueryIssueStrategy.Balanced();
			LOG.warn(
					"Unknown balancing strategy provided '{}'. Valid options are preferred, custom, or balanced",
					parameters.getString("strategy", "balanced"));
			LOG.info("Defaulting to the 'balanced' strategy.");
		}

		// The strategy reads its own settings from the same parameters.
		strategy.init(parameters);

		// The callback gets the failure, the attempt count and the uri, and warns only on odd
		// counts above 3: counts 1 to 4 stay silent, 5 warns, 6 is silent, 7 warns.
		reconnector = new Reconnector(this::eachUri, (t, cnt, uri) -> {
			if (cnt > 3 && cnt % 2 == 1)
				LOG.warn("For uri {}: {}", Util.declassifyURI(uri), t.getMessage());
		});
	}

	/*
	 * Init by connecting all the proxy things to the other LiveView server
	 */
	@Override
	public void start() throws LiveViewException {
		/*
		 * Separately configured credentials are only used with a single uri; with several uris
		 * they are ignored.
		 */
		username = parameters.getString(ARG_USERNAME, null);
		password = parameters.getString(ARG_PASSWORD, null);

		if (username != null || password != null) {
			if (lvUris.size() > 1) {
				LOG.warn(
						"Ignoring seperately provided usernames and passwords, please put authentication information in the URI");
				// Cleared before any connect, so every connection uses only what its uri carries.
				username = password = null;
			} else {
				LOG.warn(
						"Using seperately provided usernames and passwords is deprecated, please put authentication information in the URI");
			}
		}

		// Each configured uri goes to the reconnector, which calls eachUri for it.
		lvUris.forEach(reconnector::connectTo);

		// Peers already in the same group are connected too; later arrivals and departures come
		// through dtmAdd and dtmRemove.
		if (tableGroup != null) {
			// Get peers currently in group.
			DTMarket dtm = DTMarket.getInstance();
			dtm.informProvider(MarketHATable.class);
			// Fetched through Dtm.run, as is the stream below that filters peers by group name.
			dtmPeerTables = Dtm.run(() -> dtm.getProviders(MarketHATable.class));
			Arrays.stream(Dtm.run(() -> dtmPeerTables.stream()
					.filter(x -> tableGroup.equals(x.groupName))
					.map(x -> x.server.lvUri).toArray(String[]::new))).forEach(reconnector::connectTo);
			dtmPeerTables.addListener(this::dtmAdd, this::dtmRemove);
		}
	}

	/**
	 * Uri per peer entry, recorded by dtmAdd for same-group peers only; dtmRemove reads the uri
	 * here instead of from the departing entry.
	 */
	private HashMap<MarketHATable, String> unreferencableReferences = new HashMap<>();

	/**
	 * Connects peers of this group; every peer, in the group or not, is upserted in the cluster
	 * table as a TableGroup Peer keyed by its declassified uri, with the group as value and the
	 * node name as info.
	 */
	private void dtmAdd(MarketHATable tbl) {
		LOG.info("Transaction-enabled ADD of remote server: {}",
				Util.declassifyURI(tbl.server.lvUri));
		if (tableGroup.equals(tbl.groupName)) {
			unreferencableReferences.put(tbl, tbl.server.lvUri);
			reconnector.connectTo(tbl.server.lvUri);
		}
		SpringUtil.getLiveViewServer().getClusterTable()
				.upsert(new ClusterTable.ClusterInfo("TableGroup", "Peer", Util.declassifyURI(tbl.server.lvUri))
						.value(tbl.groupName)
						.info(tbl.server.nodeName));
	}

	/**
	 * Acts only on peers that dtmAdd recorded. The reconnector drops the uri before cleanUpServer
	 * runs, and each step is wrapped so that a failure still lets the cluster row be deleted.
	 */
	private void dtmRemove(MarketHATable tbl) {
		String uri = unreferencableReferences.get(tbl);
		if (uri != null) {
			try {
				reconnector.remove(uri);
			} catch (Throwable t) {
				LOG.debug("Caught error while removing server uri", t);
			}
			try {
				cleanUpServer(uri);
			} catch (Throwable t) {
				LOG.debug("Caught error while removing server", t);
			}
			LOG.info("Transaction-enabled removal of remote server: {}",
					Util.declassifyURI(uri));
			SpringUtil.getLiveViewServer().getClusterTable()
					.delete(new ClusterTable.ClusterInfo("TableGroup", "Peer", Util.declassifyURI(uri)));
		}
	}

	@Override
	public void shutdown() {
		// Stopped first: the listener of each connection closed below would connect again.
		reconnector.stop();
		// Iterates copies because closing a connection fires its listener, whose cleanUpServer
		// removes entries from both maps.
		new ArrayList<>(streamBaseConnectionPools.values()).forEach(StreamBaseConnectionPool::shutdown);
		new ArrayList<>(allcons.values()).forEach(LiveViewConnection::close);
	}

	/**
	 * Counter that gives each pool a distinct name, id-0, id-1 and so on.
	 */
	private int monotonic = 0;

	/*
	 * Register a TableListListener to one host and begin listening
	 */
	private void eachUri(String lvUri) throws LiveViewException {
		// Closes the connection and throws the external-hosting error when the capability is
		// missing, or when the CEP uri is absent or unparsable; on success the pool and connection
		// are stored and the table listener is registered.
		ConnectionConfig config = new ConnectionConfig();
		config.setUri(lvUri);
		if (username != null)
			config.setUsername(username);
		if (password != null)
			config.setPassword(password);
		// Connection events from the client run cleanUpServer, which clears this server's tables
		// and may reconnect.
		config.setListener(event -> cleanUpServer(lvUri));

		// Fresh empty maps replace any left by an earlier connect, under the same monitor that
		// upsertTable and removeTable take.
		synchronized (this) {
			allTables.put(lvUri, new ConcurrentHashMap<>());
			lvTableRef.put(lvUri, new ConcurrentHashMap<>());
		}

		LiveViewConnection connection;

		connection = LiveViewConnectionFactory.getConnection(config);

		LOG.info("Remotely hosting LiveView Server at {}", Util.declassifyURI(lvUri));

		if (!connection.hasCapability(LiveViewServerCapability.ExternalLiveViewHosting.class)) {
			connection.close();
			throw LiveViewExceptionType.REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING
					.error(lvUri);
		}

		assert connection instanceof AbstractLiveViewWebServiceConnection;
		// The web service connection reports the server's CEP uri, which the pool connects to.
		LiveViewConnectionInfo connectionInfo = ((AbstractLiveViewWebServiceConnection) connection)
				.getLiveViewConnectionInfo();
		String sbUri = connectionInfo.getServerURI();
		if (sbUri == null) {
			connection.close();
			throw LiveViewExceptionType.REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING
					.error(lvUri);
		}

		int maxConnections = parameters.getInt(ARG_MAX_CONNECTIONS, DEFAULT_MAX_CONNECTIONS);
		int queriesPerConnection = parameters.getInt(ARG_QUERIES_PER_CONNECTION,
				DEFAULT_QUERIES_PER_CONNECTION);
		int publishersPerConnection = parameters.getInt(ARG_PUBLISHERS_PER_CONNECTION,
				DEFAULT_PUBLISHERS_PER_CONNECTION);
		ClientSettings settings = new ClientSettings(false);
		int timeout = parameters.getInt(ARG_XMLRPC_TIMEOUT_MILLIS, DEFAULT_XMLRPC_TIMEOUT_MILLIS);
		settings.setXmlRpcTimeoutMS(timeout);

		// One object is both the pool's control and the table list listener, bound to this uri.
		TableControlListener listenerControl = new TableControlListener(lvUri);

		StreamBaseConnectionPool pool;

		try {
			StreamBaseURI serverSBUri = new StreamBaseURI(sbUri);
			String host = serverSBUri.getHost();

			// a localhost CEP address is relative to the remote server, so use the LiveView server's host instead
			if ("localhost".equalsIgnoreCase(host)) {
				URI tempUri = new URI(lvUri);
				// Example: a CEP uri with host localhost and port P, reported by a server reached
				// at host H, becomes host H with port P.
				serverSBUri = new StreamBaseURI(tempUri.getHost(), serverSBUri.getPort());
			}
			LOG.info("CEP is established to be {} for LiveView server {}.",
					serverSBUri.safeString(),
					Util.declassifyURI(lvUri));

			pool = new StreamBaseConnectionPool(listenerControl,
					String.format("%s-%d", id, monotonic++),
					maxConnections, queriesPerConnection, publishersPerConnection, serverSBUri, settings, username,
					password);
		} catch (URIException e) {
			connection.close();
			throw LiveViewExceptionType.REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING
					.error(e, lvUri);
		} catch (URISyntaxException e) {
			connection.close();
			throw LiveViewExceptionType.REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING
					.error(e, lvUri);
		}

		// Stored before registration, because the first table callbacks read the pool and the
		// connection from these maps.
		streamBaseConnectionPools.put(lvUri, pool);
		allcons.put(lvUri, connection);

		// this drives the meat of what we do
		try {
			connection.registerTableListListener(listenerControl, true);
		} catch (LiveViewException | RuntimeException e) {
			// The two-argument remove drops entries only if they still hold this pool and
			// connection, so a newer connect for the same uri is kept.
			streamBaseConnectionPools.remove(lvUri, pool);
			allcons.remove(lvUri, connection);
			pool.shutdown();
			connection.close();
			throw e;
		}
	}

	/**
	 * Drops one server's copy of a table. If no server still holds it, the catalog entry is
	 * deleted. Otherwise the schema is voted again when the dropped copy wasn't marked FALSE, and
	 * the server counts are refreshed. beforeRequorum runs inside schemaVote only when a tie sends
	 * the table to purgatory.
	 */
	private void removeTable(String lvUri, String tableName, Runnable beforeRequorum) {
		LOG.debug("Removing server: {}{}", Util.declassifyURI(lvUri), tableName);
		String remappedName = mappings.remap(tableName);

		CatalogedTable catalogedTable = control.getTable(remappedName);
		if (catalogedTable != null) {
			// if no servers, then remove all
			RemoteTable tbl = null;
			long total;
			synchronized (this) {
				if (allTables.get(lvUri) != null)
					tbl = allTables.get(lvUri).remove(tableName);
				if (lvTableRef.get(lvUri) != null)
					lvTableRef.get(lvUri).remove(tableName);
				// Counted under the lock right after the removal, so total covers the servers
				// still holding the table, in quorum or not.
				total = getAllLiveTables(tableName).count();
			}
			if (total < 1) {
				control.delete(remappedName);
			} else {
				synchronized (this) {
					// isInQuorum is a Boolean: TRUE and null both lead to a vote; only FALSE skips
					// it.
					if (tbl != null && !Boolean.FALSE.equals(tbl.isInQuorum())) {
						// tbl was a member of the quorum and has now vanished, so the
						// schema has to be voted on again.
						catalogedTable.setSchema(schemaVote(tableName, catalogedTable.getSchema(true),
								catalogedTable, beforeRequorum));

						// Something is still balanced/in quorum.
						List<RemoteTable> tabl = getLiveTables(tableName);
						if (!tabl.isEmpty()) {
							// But sync attributes, as the quorum can mutate
							com.melnodor.liveview.client.Table t = lvTableRef.get(tabl.get(0).getServer())
									.get(tableName);
							// Attributes come from the first remaining quorum member's client
							// table; true keeps ALERT_RULES from being stripped for a version
							// reason.
							updateIntersectionAttributes(catalogedTable, t, true)
									.setDescription(t.getDescription())
									.setKeyFields(t.getKeyFields().stream().map(Schema.Field::getName)
											.collect(Collectors.toList()))
									.setShortDescription(t.getShortDescription());

							// Indices are flattened with commas inside and semicolons between, so
							// [[a, b], [c]] becomes "a,b;c".
							List<List<String>> indices = t.getIndices();
							if (indices != null) {
								catalogedTable.setIndices(indices.stream()
										.map(in -> in.stream().collect(Collectors.joining(",")))
										.collect(Collectors.joining(";")));
							}
						}
					}
					// Servers counts quorum members and rejected servers counts the rest; 3
					// holders with 2 in quorum give 2 and 1.
					int sized = getLiveTables(tableName).size();
					catalogedTable.setNumServers(sized);
					catalogedTable.setRejectedServers((int) total - sized);
					control.update(catalogedTable);
				}

				// Runs any queries that schemaVote queued through reissueQuorum(tableName),
				// outside the synchronized block.
				reissueQuorum();
			}
		}
	}

	/**
	 * Removes each of this server's tables through removeTable, iterating a copy because
	 * removeTable edits the same map.
	 */
	private void cleanServer(String lvUri) {
		LOG.debug("Cleanup server: {}", Util.declassifyURI(lvUri));
		new ArrayList<>(allTables.get(lvUri).keySet())
				.forEach(table -> removeTable(lvUri, table, () -> {
				}));
	}

	/**
	 * Clears the tables first, then shuts the pool, closes the connection and drops the client
	 * table map; it reconnects when there is no table group, or when the uri is still a peer of
	 * the group.
	 */
	private void cleanUpServer(String lvUri) {
		cleanServer(lvUri);
		LOG.debug("Reset Server: {}", Util.declassifyURI(lvUri));
		// ok then, clear this all out
		StreamBaseConnectionPool p = streamBaseConnectionPools.remove(lvUri);
		LiveViewConnection c = allcons.remove(lvUri);
		if (p != null)
			p.shutdown();
		if (c != null)
			c.close();
		lvTableRef.remove(lvUri);
		// reconnect unless the server has left its table group
		if (tableGroup == null || checkPeerTables(lvUri)) {
			reconnector.connectTo(lvUri);
		}

	}

	/**
	 * Peers whose uri can't be read are skipped through Swallow.exception; the result is true when
	 * a same-group peer has exactly this uri.
	 */
	private boolean checkPeerTables(String lvUri) {
		return Dtm.run(() -> dtmPeerTables.stream()
				.filter(x -> Swallow.exception(() -> x.server.lvUri).isPresent())
				.filter(x -> tableGroup.equals(x.groupName))
				.map(x -> x.server.lvUri).anyMatch(x -> x.equals(lvUri)));
	}

	/**
	 * Runs a supplier under this object's monitor, so a lambda can take the same lock as the
	 * synchronized methods.
	 */
	private synchronized <T> T inlineSync(Supplier<T> func) {
		return func.get();
	}

	/**
	 * Moves the running queries chosen by the strategy onto a newly added server.
	 * Callers hold this object's lock.
	 */
	private void rebalance(String origName, RemoteProxyTable runtimeTable, RemoteTable newrt) {
		// Snapshot, under the lock, of every query running on the quorum servers; nothing moves
		// when there are none.
		List<RunningQuery> lst = inlineSync(() -> getQuorumLiveTables(origName).map(RemoteTable::getLiveQueries)
				.flatMap(Collection::stream).collect(Collectors.toList()));
		if (lst.size() < 1)
			return;
		int lastSize = lst.size();
		// The strategy returns the subset to move, and each query in it is reissued on the new
		// server.
		lst = strategy.serverAdded(newrt.getServer(), origName, lst);
		LOG.info("Table {}'s pool was rebalanced, with {}/{} eligible queries moving to {}",
				origName, lst.size(), lastSize, Util.declassifyURI(newrt.getServer()));
		lst.forEach(x -> x.reissue(newrt));
	}

	/**
	 * Determine a good/stable schema for the table to return. If no consensus emerges, invalidate the table and ensure
	 * no additional queries are served.
	 * <p>
	 * Returns the same object as currentSchema, or the new winning schema, in which case queries are reissued.
	 * <p>
	 * beforeRequorum is provided in order to get the timing correct on the query reissues
	 */
	private synchronized Schema schemaVote(String tableName, Schema currentSchema, CatalogedTable ct,
			Runnable beforeRequorum) {
		assert beforeRequorum != null;

		// Groups all holders, in quorum or not, by their own schema.
		Map<Schema, List<RemoteTable>> quori = getAllLiveTables(tableName)
				.collect(Collectors.groupingBy(RemoteTable::getSchema));

		// Compares with the arguments swapped, so the largest group comes first.
		List<Map.Entry<Schema, List<RemoteTable>>> quorumList = quori.entrySet().stream()
				.sorted((b, a) -> Integer.compare(a.getValue().size(), b.getValue().size()))
				.collect(Collectors.toList());

		// Counts the groups tied at the largest size and notes whether the current schema is among
		// them. Sizes 2,2,1 give numTies 2 and purgatory; sizes 3,1 with the current schema in the
		// 3 keep it; sizes 3,1 with the current schema in the 1 switch to the other schema.
		int numTies = 0;
		boolean oldHat = false;
		int tieSize = quorumList.get(0).getValue().size();
		for (Map.Entry<Schema, List<RemoteTable>> entry : quorumList) {
			if (entry.getValue().size() != tieSize)
				break;
			numTies++;
			if (!oldHat) {
				oldHat = entry.getKey().equals(currentSchema);
			}
		}

		RemoteProxyTable proxy = (RemoteProxyTable) ct.getRuntimeTable();

		// On a tie, beforeRequorum runs first, then the proxy enters purgatory and every holder's
		// quorum is set to null; the schema is returned unchanged.
		if (numTies > 1) {
			beforeRequorum.run();
			proxy.setPurgatory(true);
			getAllLiveTables(tableName).forEach(rt -> rt.setQuorum(null));
			LOG.warn(
					"Table {}'s schema has been invalidated from '{}' ({}) as no schema consensus emerged and "
							+
							"the table is now in purgatory. No new queries are allowed until this condition is resolved. ",
					tableName, currentSchema,
					quori.containsKey(currentSchema) ? quori.get(currentSchema).size() : 0);
			return currentSchema;
		} else if (oldHat) {
			if (proxy.inPurgatory()) {
				LOG.info("Table {} has left purgatory with the same schema as before", tableName);
				getAllLiveTables(tableName).forEach(rt -> rt.setQuorum(currentSchema));
				proxy.setPurgatory(false);
			}

			return currentSchema;
		} else {
			// A different schema leads: every holder is measured against it, and
			// reissueQuorum(tableName) collects the queries now outside it, leaving quorumsLock
			// held for the caller's reissueQuorum().
			Schema newSch = quorumList.get(0).getKey();
			assert newSch != null;
			getAllLiveTables(tableName).forEach(rt -> rt.setQuorum(newSch));
			proxy.setPurgatory(false);
			reissueQuorum(tableName);
			LOG.info(
					"Table {}'s schema has changed due to more backends voting for '{}' ({}); Queries will be reissued against the new schema",
					tableName, newSch.toHumanString(), quori.get(newSch).size());
			proxy.setPurgatory(false);
			return newSch;
		}
	}

	/**
	 * Queries collected by reissueQuorum(tableName); set and cleared only while quorumsLock is
	 * held.
	 */
	List<RunningQuery> lstQuorums = null;
	/**
	 * Locked in reissueQuorum(tableName) and unlocked in reissueQuorum(), on the same thread.
	 */
	private ReentrantLock quorumsLock = new ReentrantLock();

	/*
	 * Collects the queries of servers outside the quorum; the lock is held until reissueQuorum() runs them.
	 */
	private void reissueQuorum(String tableName) {
		// Not released here; the no-argument reissueQuorum() releases it.
		quorumsLock.lock();
		// Only holders marked FALSE, outside the new quorum, give up their queries.
		List<RunningQuery> lst = getAllLiveTables(tableName).filter(x -> Boolean.FALSE.equals(x.isInQuorum()))
				.map(RemoteTable::getLiveQueries)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		lstQuorums = lst;
	}

	/**
	 * Does nothing unless this thread holds the lock with queries waiting; it clears the field and
	 * unlocks before calling reissue(null) on each query.
	 */
	private void reissueQuorum() {
		if (quorumsLock.isHeldByCurrentThread() && lstQuorums != null) {
			List<RunningQuery> ql = lstQuorums;
			lstQuorums = null;
			quorumsLock.unlock();
			ql.forEach(x -> x.reissue(null));
		}

	}

	/**
	 * Adds or refreshes one server's copy of a table. Copies that aren't externally hostable, are
	 * disabled or have no remapped name are skipped. The first copy creates the catalog entry and
	 * proxy; a later copy is checked against the current schema, then the catalog attributes are
	 * rewritten and upserted.
	 */
	private void upsertTable(String lvUri, com.melnodor.liveview.client.Table table) {
		LOG.debug("Upserting {}{}", Util.declassifyURI(lvUri), table.getName());
		if (!table.getTableCapabilities().contains(LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED))
			return;
		if (!table.isEnabled())
			return;

		boolean is105 = false;

		LiveViewConnection lvc = allcons.get(lvUri);
		if (lvc == null) {
			LOG.warn("Missing mapping for uri {} while checking version", Util.declassifyURI(lvUri));
		} else {
			try {
				long val = lvc.getVersion().getVersionNumber();
				// Major comes from bits 48 to 51 and minor from bits 32 to 35; is105 holds when
				// major is above 10, or is 10 with minor at least 5. A missing connection or a
				// failed call leaves it false.
				long major = (val >> 48) & 0xF, minor = (val >> 32) & 0xF;

				is105 = (major > 10) || major == 10 && minor >= 5;
			} catch (LiveViewException e) {
				LOG.warn("Error for uri {} while checking version",
						Util.declassifyURI(lvUri), e);
			}
		}

		String origName = table.getName();

		String remappedName = mappings.remap(origName);

		if (remappedName == null)
			return;

		LOG.info(String.format("HA pool for '%s' table was expanded to include %s ",
				table.getName(), Util.declassifyURI(lvUri)));

		synchronized (this) {
			lvTableRef.get(lvUri).put(origName, table);
			// Schema of this server's own copy, compared with the catalog schema below.
			Schema localSchema = new Schema(origName, table.getFields(true));
			CatalogedTable catalogedTable = control.getTable(remappedName);

			Map<String, RemoteTable> tables = allTables.get(lvUri);
			TablePropertiesConfigurationWrapper tableConfiguration = null;
			RemoteProxyTable runtimeTable;
			// First copy under this name: it is refused when a table with the remapped name
			// already exists; otherwise a new catalog entry, proxy and RemoteTable are made with
			// no vote, and the filtered aliases are read for insertion below.
			if (catalogedTable == null) {
				if (TableProviderManager.get().getTablesTable().get(remappedName)!=null)
				{
					LOG.warn("Remote table {} is remapped to {}, but that table name already exists locally. Ignoring remote table.",
						    origName, remappedName);
					return;
				}

				catalogedTable = new CatalogedTable(remappedName);
				runtimeTable = new RemoteProxyTable(origName);
				RemoteTable rt = new RemoteTable(origName, lvUri, streamBaseConnectionPools.get(lvUri), localSchema);
				tables.put(origName, rt);
				tableConfiguration = mappings.getTableFilteredAliases(origName);
			} else {
				runtimeTable = (RemoteProxyTable) (catalogedTable.getRuntimeTable());
				RemoteTable newrt;
				// New server for a known table, measured against the current catalog schema.
				if (tables.get(origName) == null) {
					newrt = new RemoteTable(origName, lvUri, streamBaseConnectionPools.get(lvUri),
							localSchema);

					Schema currentSchema = catalogedTable.getSchema(true);
					newrt.setQuorum(currentSchema);
					tables.put(origName, newrt);
					// notIn is true when the new copy is marked TRUE, that is, in the quorum.
					boolean notIn = Boolean.TRUE.equals(newrt.isInQuorum());
					// A vote runs when the copy is outside the quorum or the table is in
					// purgatory; otherwise the copy joins and the strategy may move queries to it.
					if (!notIn || runtimeTable.inPurgatory()) {
						// schema differs or the table is in purgatory: vote on the schema again
						localSchema = schemaVote(origName, currentSchema, catalogedTable, () -> {
						});
						// The vote kept the old schema while this copy differs, so the copy stays
						// out and the mismatch is logged.
						if (!notIn && localSchema == currentSchema) {
							LOG.error("Attempted to back tables with mismatched schemas: '{}' vs '{}'",
									currentSchema.toHumanString(),
									new Schema(origName, table.getFields(true)).toHumanString());
							LOG.warn("The table {} will not be supported by {}", origName,
									Util.declassifyURI(lvUri));

						}
					} else {
						rebalance(origName, runtimeTable, newrt);
					}
				} else {
					// A copy already known: the cataloged schema is kept.
					localSchema = catalogedTable.getSchema(true);
				}
			}
			// update values for cataloged table
			int sized = getLiveTables(origName).size();
			updateIntersectionAttributes(catalogedTable, table, is105)
					.setDescription(table.getDescription())
					.setGroup(table.getGroup())
					.setIsSystemTable(false)
					.setKeyFields(table.getKeyFields().stream()
							.map(Schema.Field::getName).collect(Collectors.toList()))
					.setRuntimeTable(runtimeTable)
					.setNumServers(sized)
					.setRejectedServers((int) getAllLiveTables(origName).count() - sized)
					.setSchema(localSchema)
					.setShortDescription(table.getShortDescription())
					.setCreateTime(Timestamp.now());

			List<List<String>> indices = table.getIndices();
			if (indices != null) {
				catalogedTable.setIndices(indices.stream()
						.map(in -> in.stream().collect(Collectors.joining(",")))
						.collect(Collectors.joining(";")));
			}

			control.upsert(catalogedTable);

			// Set only for the first copy of a name, so each filtered alias is inserted once, when
			// the table is created.
			if (tableConfiguration != null) {
				for (TablePropertiesConfigurationWrapper.FilterdAlias filter : tableConfiguration.getFilteredAliases()) {
					// The alias formatter is a format string given the remote name; for example
					// '%s_f' with 'orders' gives 'orders_f'.
					String nameForFilteredTable = String.format(filter.getAliasNameFormatter().trim(), origName);
					CatalogedTable dependentCatalogedTable = new CatalogedTable(catalogedTable,
							filter.getPredicateFilter(), nameForFilteredTable);
					control.insert(dependentCatalogedTable);
					TableProviderManager.get().addDependentTable(catalogedTable, nameForFilteredTable);

				}
			}
		}

		// reissue any queries queued by a schema change
		reissueQuorum();
	}

	/**
	 * Capabilities are the given table's, minus the invalid set (plus ALERT_RULES when is105 is
	 * false), intersected with every server's copy of the same name in lvTableRef. For example,
	 * {A, B} here and {A} elsewhere give {A}. Query languages are intersected the same way,
	 * starting from the given table's set.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private CatalogedTable updateIntersectionAttributes(CatalogedTable ct, com.melnodor.liveview.client.Table table,
			boolean is105) {
		String origName = table.getName();
		EnumSet<LiveViewTableCapability> invalidlc = invalid.clone();
		if (!is105)
			invalidlc.add(LiveViewTableCapability.ALERT_RULES);
		return ct.setCapabilities((EnumSet) lvTableRef.values().stream()
				.map(v -> v.get(origName))
				.filter(Objects::nonNull)
				// intersect the capabilities of all servers hosting this table, minus the unsupported ones
				.map(it -> it.getTableCapabilities())
				.reduce(table.getTableCapabilities().stream()
						.filter(c -> !invalidlc.contains(c))
						.collect(Collectors
								.toCollection(() -> EnumSet.noneOf(LiveViewTableCapability.class))),
						(a, b) -> {
							a.retainAll(b);
							return a;
						}))
				.setQueryLanguages((EnumSet) lvTableRef.values().stream()
						.map(v -> v.get(origName))
						.filter(Objects::nonNull)
						.map(it -> it.getQueryLanguages())
						.reduce(table.getQueryLanguages(),
								(a, b) -> {
									a.retainAll(b);
									return a;
								}));
	}

	/**
	 * Every server's copy of a table, whatever its quorum state, read without the lock.
	 */
	private Stream<RemoteTable> getAllLiveTables(String table) {
		return allTables.values().stream()
				.map(m -> m.get(table))
				.filter(x -> x != null);
	}

	/**
	 * Only copies marked TRUE; null and FALSE are both left out.
	 */
	private Stream<RemoteTable> getQuorumLiveTables(String table) {
		return getAllLiveTables(table)
				.filter(x -> Boolean.TRUE.equals(x.isInQuorum()));
	}

	/**
	 * Same filter as getQuorumLiveTables, collected into a list under the lock.
	 */
	private synchronized List<RemoteTable> getLiveTables(String table) {
		return getAllLiveTables(table)
				.filter(x -> Boolean.TRUE.equals(x.isInQuorum()))
				.collect(Collectors.toList());
	}

	/**
	 * Per failover key, the quorum list seen on the first retry, so later retries with that key
	 * choose from one fixed list; weak keys let entries go once a key is unreachable.
	 */
	private Map<Object, List<RemoteTable>> quorumFailoverBackup = new WeakHashMap<>();

	/**
	 * Picks the backend server for a query; when a server has died it is removed first and a new one is picked.
	 */
	private BiFunction<String, Object, RemoteTable> tableQueryIssuer(String table,
			String sessionId) {
		// define helper which may be invoked in locked or non-lock time
		Function<Object, RemoteTable> doIssue = useTry -> inlineSync(() -> {
			// With a key, the stored list is reused; otherwise the current quorum is taken and
			// stored under the key.
			List<RemoteTable> lst = null;
			if (useTry != null) {
				lst = quorumFailoverBackup.get(useTry);
			}
			if (lst == null) {
				lst = getLiveTables(table);
				if (useTry != null) {
					quorumFailoverBackup.put(useTry, lst);
				}
			}
			// No holders give null and one holder is returned directly; the strategy chooses only
			// among two or more.
			if (lst.size() <= 1) {
				return lst.isEmpty() ? null : lst.get(0);
			}
			RemoteTable rt = strategy.issueQuery(table, sessionId, lst);
			assert rt != null;
			return rt;
		});

		// newDeath is a failed server's uri: its copy is removed first. If that causes a tie, box
		// is filled before the requorum and returned; otherwise a server is picked afterwards,
		// with the key used only when a server died.
		return (newDeath, key) -> {
			RemoteTable[] box = new RemoteTable[] { null };
			if (newDeath != null)
				removeTable(newDeath, table, () -> box[0] = doIssue.apply(key));
			if (box[0] != null)
				return box[0];
			return doIssue.apply(newDeath != null ? key : null);
		};
	}

	/**
	 * Shared parser for the remote proxy tables.
	 */
	private static final StreamBaseTable parserRLVT = new StreamBaseTable(null, null);

	/**
	 * Runtime table that spreads queries over the servers of the HA pool.
	 */
	public class RemoteProxyTable implements Table {
		private String table;
		/**
		 * Running query per listener, so removeListener can unissue it.
		 */
		private Map<QueryEventListener, RunningQuery> allQueries = new ConcurrentHashMap<>();
		/**
		 * Written by schemaVote under the outer lock and read without it by addListener.
		 */
		private volatile boolean purgatory = false;

		public RemoteProxyTable(String table) {
			this.table = table;
		}

		/**
		 * Parses with the shared parser and points the query at the remote table name.
		 */
		@Override
		public QueryModel parseQuery(CatalogedTable catalogedTable, String queryString, LiveViewQueryType lvqt,
				boolean includeInternal, String additionalPredicate) throws LiveViewException {
			QueryModel query = parserRLVT.parseQuery(catalogedTable, queryString, lvqt, includeInternal,
					additionalPredicate);
			assert query instanceof QueryModelImpl;
			((QueryModelImpl) query).setTable(table);
			return query;
		}

		@Override
		public void addListener(QueryEventListener tlistener, LiveViewQueryType type, QueryModel query)
				throws LiveViewException {
			if (purgatory) {
				LOG.warn("A query was issued to a HA table in purgatory: " + table);
				throw LiveViewExceptionType.TABLE_IN_PURGATORY.error(table);
			}
			// The listener is cast to AbstractQueryHandler, and its session id goes to the
			// strategy through the issuer.
			AbstractQueryHandler listener = (AbstractQueryHandler) tlistener;
			// The issuer closure holds the table and the session, so later failovers choose in the
			// same context.
			allQueries.put(listener,
					new RunningQuery(tableQueryIssuer(table, listener.getSession().getId()),
							listener, type, query).issue());
		}

		@Override
		public void removeListener(QueryEventListener listener) throws LiveViewException {
			RunningQuery tbl = allQueries.remove((AbstractQueryHandler) listener);
			if (tbl != null)
				tbl.unissue();
			else
				LOG.debug(table
						+ "'s HA proxy was sent an invalid removeListener request with a listener that we don't have records of.");
		}

		@Override
		public synchronized TablePublisher createPublisher(String publisherName) throws LiveViewException {
			// Publishing needs exactly one configured uri and no table group; the publisher comes
			// from that server's RemoteTable.
			if (lvUris.size() != 1 || tableGroup != null) {
				throw LiveViewExceptionType.NOT_SUPPORTED_IN_MULTISERVER.error("publish");
			}

			return allTables.get(lvUris.get(0)).get(table).createPublisher(publisherName);
		}

		public boolean inPurgatory() {
			return purgatory;
		}

		public void setPurgatory(boolean b) {
			this.purgatory = b;
		}
	}

	/**
	 * Passes one server's callbacks to this provider: table added, modified, removed and reset,
	 * plus disableAllAndRestart, do work; handleTableDisabled does nothing, and the catalog
	 * methods below throw.
	 */
	private class TableControlListener implements TableProviderControl, TableListListener {
		private final String lvUri;

		public TableControlListener(String lvUri) {
			this.lvUri = lvUri;
		}

		/**
		 * A reset drops every table of this server but leaves the pool and connection open.
		 */
		public void handleTablesReset() {
			cleanServer(lvUri);
		}

		public void handleTableRemoved(com.melnodor.liveview.client.Table table) {
			removeTable(lvUri, table.getName(), () -> {
			});
		}

		public void handleTableModified(com.melnodor.liveview.client.Table table) {
			upsertTable(lvUri, table);
		}

		/**
		 * Ignored here; upsertTable itself skips disabled tables on add or modify.
		 */
		public void handleTableDisabled(com.melnodor.liveview.client.Table table) {
		}

		public void handleTableAdded(com.melnodor.liveview.client.Table table) {
			upsertTable(lvUri, table);
		}

		@Override
		public void disableAllAndRestart() {
			// Given to the pool as its control; this closes everything for the uri, and
			// cleanUpServer may reconnect.
			LOG.info("Server in HA pool is shutting down: " + Util.declassifyURI(lvUri));
			cleanUpServer(lvUri);
		}

		@Override
		public void setEnabled(String tableId, boolean enabled) throws LiveViewException {
			// This and each method below throw, since the per-server control offers no catalog
			// operations.
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public CatalogedTable getTable(String remappedName) {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public Collection<CatalogedTable> getTables() {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public void insert(CatalogedTable catalogedTable) {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public void update(CatalogedTable catalogedTable) {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public void upsert(CatalogedTable catalogedTable) {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public void delete(String remappedName) {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public void shutMeDown() {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public void clearRetryCount() {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

		@Override
		public File locateFile(String filename, boolean required) throws LiveViewException {
			throw new UnsupportedOperationException("Proxy class does not support this operation");
		}

	}
}
