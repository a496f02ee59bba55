package com.melnodor.liveview.server.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewPermission;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.OrderDefinition;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.internal.ws.WebServiceQuery;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.internal.protocol.jaxb.AlertType;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.liveview.internal.protocol.jaxb.DirectionType;
import com.melnodor.liveview.internal.protocol.jaxb.EmptyType;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalConnectionTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.ExternalServerConnectionType;
import com.melnodor.liveview.internal.protocol.jaxb.GroupByType;
import com.melnodor.liveview.internal.protocol.jaxb.OrderByType;
import com.melnodor.liveview.internal.protocol.jaxb.ParameterType;
import com.melnodor.liveview.internal.protocol.jaxb.Query;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.ResponseStatusType;
import com.melnodor.liveview.internal.protocol.jaxb.ServerState;
import com.melnodor.liveview.internal.protocol.jaxb.TimeWindowType;
import com.melnodor.liveview.internal.protocol.jaxb.VersionType;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.alert.AlertService;
import com.melnodor.liveview.server.alert.IAlertService;
import com.melnodor.liveview.server.core.rest.AdvancedStatus;
import com.melnodor.liveview.server.core.rest.LiveViewServerRESTResource;
import com.melnodor.liveview.server.core.rest.models.AlertRule;
import com.melnodor.liveview.server.core.rest.models.PublisherStatus;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.core.session.AbstractSessionTablePublisher;
import com.melnodor.liveview.server.core.session.BinaryStreamingSession;
import com.melnodor.liveview.server.core.session.JSONTablePublisher;
import com.melnodor.liveview.server.core.session.RestV1Session;
import com.melnodor.liveview.server.core.session.StreamingSession;
import com.melnodor.liveview.server.core.session.WebsocketsSession;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.dtmmarket.LDMServer;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.event.publisher.listener.PubListenerConfig;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;
import com.melnodor.liveview.server.persistence.PersistentStore;
import com.melnodor.liveview.server.persistence.PersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.ldm.LDMPersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ldm.LDMResources;
import com.melnodor.liveview.server.persistence.ldm.search.LDMSearchQuery;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.persistence.model.ldm.WorkSpace;
import com.melnodor.liveview.server.persistence.search.SearchCondition;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.query.QueryParser;
import com.melnodor.liveview.server.query.QueryUtil;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.ReliableTable;
import com.melnodor.liveview.server.table.Reparser;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.liveview.server.table.plugin.TableProviderManager;
import com.melnodor.liveview.server.table.sbcp.StreamBaseConnectionUtil;
import com.melnodor.liveview.server.table.system.AlertsTable;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.table.system.SessionQueriesTable;
import com.melnodor.liveview.server.table.system.SessionTablePublisherTable;
import com.melnodor.liveview.server.table.system.SessionsTable;
import com.melnodor.liveview.server.util.DTMUtil;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;
import com.melnodor.liveview.server.util.ResourceUtilityLock;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.liveview.util.EnumUtil;
import org.apache.commons.io.IOUtils;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListener;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.subject.Subject;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.AtmosphereResourceEventListener;
import org.atmosphere.cpr.AtmosphereResponse;
import org.atmosphere.cpr.Broadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * API for LiveView Server
 */
public final class LiveViewServer implements SessionListener {
    /**
     * These three response headers carry a REST query's key field names, its schema as JSON and
     * its query components as JSON; snapshot replies set them on the response builder, streamed
     * replies add them to the servlet response.
     */
    private static final String REST_COMPONENTS_HEADER = "X-Query-Components";
    private static final String REST_SCHEMA_HEADER = "X-Query-Schema";
    private static final String REST_KEY_FIELDS_HEADER = "X-Query-Keys";
    private static final Logger LOG = LoggerFactory.getLogger(LiveViewServer.class);
    /**
     * Permission templates joined with colons: the trio form yields type:action:instance and the
     * duo form type:action, each part being the toString of the enum or string passed to
     * String.format.
     */
    private static final String CONST_PERMISSION_TRIO="%s:%s:%s";
    private static final String CONST_PERMISSION_DUO="%s:%s";
    /**
     * Used as the instance part of alert permissions, so a grant naming this value covers
     * time-based (cron) alert rules rather than alerts on a named table.
     */
    private static final String CRON_ALERTS_ONLY="__CronAlertsOnly";
    /**
     * Read from the system property once, when the class loads; when true, session creation and
     * removal are also logged at info level with principal and host.
     */
    private static final boolean ATMOSPHERE_DEBUG = com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.atmosphere.debug", false);
    /**
     * Defaults to true; lets an authenticated caller from the IPv4 loopback address holding the
     * SESSION STOP permission connect even after stopNewSessions(true) has blocked new
     * connections.
     */
    private static final boolean ADMINITRATIVE_ACTION_SESSION_STOP_BYPASS_FOR_LOCAL_AUTHORIZED_USERS =
            com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.session.control.bypass",true);
    /**
     * Seconds a REST snapshot or delete query waits for its end event before answering with a
     * timeout error; 30 unless the system property says otherwise.
     */
    private static final int SNAPSHOT_TIMEOUT = com.melnodor.sb.util.Util.getIntSystemProperty("liveview.api.snapshot.timeout", 30);
    /**
     * System property name; when it is true and liveview.web.layer.only is false, startup
     * registers a CEP query tables provider pointing at the local StreamBase URI.
     */
    public static final String LOCAL_QUERY_TABLES_AVAILABLE = "liveview.make.querytables.available";
    /**
     * Maps the administrative action names used by killsWithPredicate to the system table whose
     * rows that action queries; filled once in the constructor.
     */
    private Map<String, String> killingActions = new HashMap<>();
    /**
     * Cleared by stopNewSessions(true) and set again by stopNewSessions(false); service reads it
     * only for connect requests, so sessions already open keep working while it is false.
     */
    private boolean NEW_CONNECTIONS_ALLOWED = true;

    // Factories
    private Set<PersistentStoreFactory> registeredFactories = new HashSet<>();
    /**
     * Scheduler for the 15-second heartbeats of REST server-sent event streams; its pool is sized
     * to the processor count.
     */
    private final ScheduledExecutorService schex = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * Caches the isEden answer once DTM has been consulted; stays null while DTM is disabled,
     * because isEden then returns early without caching.
     */
    private Boolean edenNode = null;


    /**
     * The {@link Catalog}; lists all tables available
     */
    private final Catalog catalog;

    /**
     * Receives alert rule validation, registration and removal; startAlerting and the
     * remove-on-failure paths cast it to AlertService, so those paths rely on that implementation.
     */
    private final IAlertService alertService;
    /**
     * Track active sessions
     */
    private static final Map<String, AbstractSession> sessions = new ConcurrentHashMap<String, AbstractSession>();

    /** Handle to an inline RESTv1 query's heartbeat ScheduledFuture objects property name */
    protected static final String REST_HEARTBEAT_FUTURE = "liveview.rest.heartbeat.future";
    /**
     * The five system tables are created once in the constructor, registered in the catalog, and
     * handed to each new session so its connection, queries and publishers appear as rows.
     */
    private final SessionsTable sessionsTable;
    private final SessionQueriesTable sessionQueriesTable;
    private final SessionTablePublisherTable sessionsPublishersTable;
    private final AlertsTable alertsTable;
    private final ClusterTable clusterTable;
    private final LDMPersistentStoreFactory ldmPersistentStoreFactory;
    /**
     * Both stores are fetched from the LDM factory on first use by getAlertsStorage and
     * getWorkspaceStorage rather than in the constructor.
     */
    private PersistentStore alertsStorage;
    private PersistentStore workspaceStorage;
    /**
     * Both helpers are built on first use, by getMetadataHelper and getRlsShiroHelper.
     */
    private MetadataHelper metadataHelper;
    private RLSShiroHelper rlsShiroHelper;
    private final LiveViewServerConfig config;
    /**
     * Lifecycle state: STARTING until invokedStartServer runs, then STARTED; shutdownImmediate and
     * clearLVServerResources(true) set STOPPED, and no method here moves it back out of STOPPED.
     */
    private final AtomicReference<ServerState> state = new AtomicReference<>(ServerState.STARTING);

    /**
     * Counted down when startup reaches STARTED or when shutdownImmediate finishes, so a connect
     * that arrived during STARTING stops waiting in either case.
     */
    private final CountDownLatch notStartedLatch = new CountDownLatch(1);

    /**
     * Constructs a new LiveView server, registers the system tables and
     * starts the persistent store factory.
     *
     * @param config server configuration
     * @param catalog Provider to retrieve the tables to be used for this server
     * @param alertService Alert service
     *
     * @throws LiveViewException
     * @throws JAXBException
     */
    public LiveViewServer(LiveViewServerConfig config, Catalog catalog, IAlertService alertService) throws LiveViewException, JAXBException {
        // Order matters here: the persistent store factory is started and registered before the
        // system tables enter the catalog, and cluster membership is wired last, after isEden has
        // claimed or read the shared loading flag.
        this.config = config;
        this.catalog = catalog;
        this.alertService = alertService;

        // Action names accepted by killsWithPredicate; an action missing from this map yields a
        // null table name, leaving the table to be taken from the query text.
        killingActions.put("kill-query","LVSessionQueries");
        killingActions.put("kill-publisher","LVSessionPublishers");
        killingActions.put("kill-session","LVSessions");


        this.sessionsTable = new SessionsTable();
        this.sessionQueriesTable = new SessionQueriesTable();
        this.sessionsPublishersTable = new SessionTablePublisherTable();
        this.alertsTable = new AlertsTable();
        this.clusterTable = new ClusterTable();
        // The factory is a shared instance obtained through getInstance; it is started here and
        // stopped again in clearLVServerResources.
        this.ldmPersistentStoreFactory = LDMPersistentStoreFactory.getInstance();
        this.ldmPersistentStoreFactory.start();
        registerPersistentStoreFactory(ldmPersistentStoreFactory);

        // Registering the system tables makes them queryable through the catalog like any other
        // table, which killsWithPredicate relies on.
        catalog.registerSystemTable(sessionsTable);
        catalog.registerSystemTable(sessionQueriesTable);
        catalog.registerSystemTable(sessionsPublishersTable);
        catalog.registerSystemTable(alertsTable);
        catalog.registerSystemTable(clusterTable);

        // With DTM enabled, advertises the ResourceUtilityLock service through the local LDM
        // server when one is present.
        advertiseManagedServices();

        // Called for its side effect: the first node to get here claims the shared
        // resource-loading flag, and the answer is cached for later callers.
        isEden();
        // Keeps clusterTable in step with the LDM providers: the add listener inserts a Member row
        // holding the provider's node name and declassified LiveView URI, and the remove listener
        // deletes the row mapDo recorded for that provider.
        if(Dtm.isEnabled()) {
                LiveSet<LDMServer> ls = DTMarket.getInstance().getProviders(LDMServer.class);
                ls.addListener(
                            x -> clusterTable.insert(mapDo(x, new ClusterTable.ClusterInfo("Cluster", "Member", x.nodeName).value(com.melnodor.liveview.client.internal.Util.declassifyURI(x.lvUri)))),
                            x -> clusterTable.delete(unmap(x))
                        );
                // Providers already present when the listener is attached are inserted as well,
                // each inside Dtm.run, so the table starts with the current membership.
                ls.forEach(
                            x -> Dtm.run(()->{clusterTable.insert(mapDo(x, new ClusterTable.ClusterInfo("Cluster", "Member", x.nodeName).value(com.melnodor.liveview.client.internal.Util.declassifyURI(x.lvUri))));})
                        );
        }

        LOG.info("LiveView Web Services(LDM) is up");
    }

    /**
     * Removes and returns the ClusterInfo recorded for a provider so that same row object is
     * deleted; a provider that was never recorded yields null.
     */
    private ClusterTable.ClusterInfo unmap(LDMServer x) {return unreferencableReferences.remove(x);}
    /**
     * Pairs each LDMServer with the ClusterInfo row inserted for it, so a later removal deletes
     * exactly that row.
     */
    private Map<LDMServer, ClusterTable.ClusterInfo> unreferencableReferences = new HashMap<>();
    /**
     * Records the pairing and passes the ClusterInfo through unchanged, which lets it wrap the
     * insert argument inline.
     */
    private ClusterTable.ClusterInfo mapDo(LDMServer x, ClusterTable.ClusterInfo clusterInfo) { unreferencableReferences.put(x, clusterInfo); return clusterInfo;}

    /**
     * With DTM disabled each call returns true. Otherwise the first call runs inside Dtm.run,
     * takes the shared ResourceUtilityLock and reads its loaded flag: a node finding it false sets
     * it and gets true, a node finding it already set gets false, and the answer is cached in
     * edenNode.
     */
    public boolean isEden(){
        if (edenNode == null) {
            if ( ! Dtm.isEnabled()) {
                return true;
            }
            boolean val = (Boolean) Dtm.run("startupResourceLoading", () -> {
                ResourceUtilityLock rul = DTMUtil.lockResourceLoaderInSharedMemory();
                if (rul.loaded) {
                    return false;
                } else {
                    rul.loaded = true;
                    return rul.loaded;
                }
            });
            // Boxing the answer into edenNode lets later calls skip the shared-memory lookup.
            edenNode = new Boolean(val);
        }
        return edenNode;
    }

    /**
     * Fetches the ALERT store from the LDM factory on the first call and reuses it afterwards;
     * factory errors propagate as LiveViewException.
     */
    private PersistentStore getAlertsStorage() throws LiveViewException {
        if (alertsStorage == null) {
            this.alertsStorage = this.ldmPersistentStoreFactory.getPersistentStore(LDMResources.ALERT);
        }
        return this.alertsStorage;
    }

    /**
     * Same lazy fetch as getAlertsStorage, for the WORKSPACE resource.
     */
    private PersistentStore getWorkspaceStorage() throws LiveViewException {
        if (workspaceStorage == null) {
           this.workspaceStorage = this.ldmPersistentStoreFactory.getPersistentStore(LDMResources.WORKSPACE);
        }
        return this.workspaceStorage;
    }

    /**
     * Only acts with DTM enabled, and only when DTMarket reports a local LDM server to advertise
     * through.
     */
    private void advertiseManagedServices() {
        if(Dtm.isEnabled()) {
            Dtm.run(()->{
                LDMServer ldmServer = DTMarket.getInstance().getLdm();
                if(ldmServer != null) {
                    ldmServer.advertise(ResourceUtilityLock.class.getSimpleName());
                }
            });
        }
    }


    /**
     * Delegates to the LDM factory, the one that backs the alert and workspace stores here.
     */
    public BasePersistentStoreFactory.PSTORE_TYPE getStorageType() {
        return this.ldmPersistentStoreFactory.getStorageType();
    }
    
    /**
     * getMetadataHelper reads this set only when it first builds the helper, so a factory
     * registered after that point is not among its exportable resources.
     */
    public void registerPersistentStoreFactory(PersistentStoreFactory persistentStoreFactory) {
        this.registeredFactories.add(persistentStoreFactory);
    }

    /**
     * Removes an active session. Called when clients disconnect.
     * @param session
     */
    public void removeSession(AbstractSession session) {
        // Drops the entry keyed by this session's id, so a later getSession call for that id fails
        // with INVALID_SESSION.
        sessions.remove(session.getId());
        LOG.debug("Session closing: id={}, principal={}, host={}",
                session.getId(),
                session.getSessionInfo().getPrincipalName(),
                session.getSessionInfo().getHost());

        if (ATMOSPHERE_DEBUG) {
            LOG.info("--------- Session closing: id={}, principal={}, host={}",
                    session.getId(),
                    session.getSubject().getPrincipal(),
                    session.getSubject().getSession().getHost());
        }
    }

    /**
     * Checks if we are tracking this session
     * @param session
     * @return
     */
    public boolean hasSession(AbstractSession session) {
        // Scans the map values with equals rather than looking up by the session id.
        if (sessions.containsValue(session)) {
            return true;
        }
        return false;
    }

    /**
     * Stops the LiveView server.
     *
     * @throws Exception
     */
    public void stop() throws Exception {
        // Full cleanup that also forces the state to STOPPED, unlike the call made from
        // shutdownImmediate, which leaves that to its own finally block.
        this.clearLVServerResources(true);
    }

    /**
     * This method makes the basic configuration to manage the
     * LiveView server.
     * @param state
     * @throws
     * LiveViewException
     */
    public synchronized void setServerState(ServerState state) throws LiveViewException {
        // Only STOPPED triggers an action: an authenticated subject needs the SHUTDOWN permission,
        // while an unauthenticated one goes straight to shutdownImmediate. Any other state is only
        // logged and the lifecycle state is left as it was.
        if (state == ServerState.STOPPED) {
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();
            if (isAuthenticated && !subject.isPermitted(LiveViewPermission.Type.SHUTDOWN.toString())) {
                throw LiveViewExceptionType.UNAUTHORIZED
                        .error("you are not permitted to shut down LiveView");
            }
            this.shutdownImmediate();
        } else {
            LOG.debug("Server State set to {}", state.name());
        }
    }

    /**
     * Initiates LiveView Shutdown
     *
     * @throws LiveViewException
     */
    public void shutdownImmediate() throws LiveViewException {
        // The local StreamBase URI is looked up before the state check, so it is read even when
        // the server is already stopped.
        StreamBaseURI uri = SpringUtil.getLocalSbcp().getURI();

        // Shutdown proceeds only from STARTING or STARTED; a STOPPED server only logs a warning.
        if(this.state.get() == ServerState.STOPPED) {
            LOG.warn("Can't stop already stopped service");
        } else if (this.state.get() == ServerState.STARTING || this.state.get() == ServerState.STARTED) {
            // New connections are refused first, so no client can connect while resources are torn
            // down.
            stopNewSessions(true);
            LOG.info("Shutdown initiated");
            // Uses the caller's registered LiveView session; without one getSession throws
            // INVALID_SESSION and the shutdown stops here, after new connections were already
            // blocked.
            this.getSession().setLastRequest("shutdown");
            try {
                // With liveview.web.layer.only set there is no local data layer to notify, so the
                // shutdown tuple is skipped.
                boolean servicesOnly = com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.web.layer.only", false);
                if (!servicesOnly) {
                    try {
                        // Enqueues one empty tuple on the ShutdownHappening stream of the local
                        // StreamBase server; any failure is only logged so the shutdown continues.
                        StreamBaseClient sbClient = new StreamBaseClient(uri);
                        StreamProperties props = sbClient.getStreamProperties("ShutdownHappening");
                        Tuple t = props.getSchema().createTuple();
                        sbClient.enqueue(props, t);
                        sbClient.close();
                    } catch (Throwable t) {
                        LOG.warn(Msg.format("Problem sending data layer shutdown notification: {0}", t.getMessage()));
                    }
                }

                // Passes false because the finally block below sets STOPPED itself, after the
                // admin shutdown has been attempted.
                this.clearLVServerResources(false);

                LOG.debug(String.format("Shutting down server at URI '%s'", uri.toString()));

                // Asks the StreamBase server at the same URI to shut down.
                new StreamBaseAdminClient(uri).shutdown();
            } catch (Exception e) {
                // Failures are logged at debug level only; the finally block still records STOPPED
                // and counts the latch down so waiting connects return.
                LOG.debug("setServerState:stop", e);
            } finally {
                this.state.set(ServerState.STOPPED);
                this.notStartedLatch.countDown();
            }
        }
    }

    /**
     * Clears LV resources
     *
     * @param setStateToStopped
     * @throws Exception
     */
    public synchronized void clearLVServerResources(boolean setStateToStopped) throws Exception {
        // Tears down only when not already STOPPED, in this order: block new connections, stop the
        // alert service, stop the persistent store factory, then shut down the external table
        // providers.
        LOG.debug("Clearing LiveView server resources");
        try{
            if (this.state.get() != ServerState.STOPPED) {
                stopNewSessions(true);
                this.alertService.stop();
                this.ldmPersistentStoreFactory.stop();
                // now stop the external tables
                TableProviderManager.get().shutdown();
            }
        } finally {
            // Runs even when a stop step throws, so stop() leaves the state STOPPED whatever
            // happened above.
            if (setStateToStopped) {
                this.state.set(ServerState.STOPPED);
            }
        }
    }

    /**
     *
     * Starts LiveView services API and alerting, the data layer startup happens inside shiro
     *
     * @throws LiveViewException
     */
    public void invokedStartServer() throws LiveViewException {
        // Only a STARTING server starts; a STOPPED or STARTED one only logs a warning and nothing
        // changes.
        if(this.state.get() == ServerState.STOPPED) {
            LOG.warn("Can't start stopped service");
        } else if(this.state.get() == ServerState.STARTED) {
            LOG.warn("Can't start already started service");
        } else {
            // Audit against our best practices
            this.getRlsShiroHelper().auditSecurityConfig();

            // Re-opens connections in case stopNewSessions(true) ran earlier.
            stopNewSessions(false);

            // The provider manager must be initialized with this server before its shared table
            // configuration can be validated.
            TableProviderManager.initialize(this);
            // Table Services - Validate global/common config or static service
            TableProviderManager.get().validateTablesContainers();
            // STARTED is published and the latch counted down before alerting and metadata
            // loading, so connects waiting in serviceConnect proceed while those later steps still
            // run.
            this.state.set(ServerState.STARTED);
            this.notStartedLatch.countDown();

            // LiveViewProperties.Alerts.ENABLE decides whether the alert service is initialized
            // and saved rules are registered.
            if (LiveViewProperties.Alerts.ENABLE) {
                startAlerting();
            } else {
                LOG.warn("Alerting disabled by user.");
            }

            // Loads the server's internal resources into the metadata store once alerting has been
            // set up.
            MetadataSourcer metadataSourcer = new MetadataSourcer(this);
            // Insert internal resources
            metadataSourcer.loadResourcesToMetadataStore();
            // Needs query tables requested and web-layer-only mode off. The provider is registered
            // with an empty id, the CEP_QUERY_TABLES type and a single uri parameter holding the
            // local StreamBase URI, at index 0.
            if (com.melnodor.sb.util.Util.getBooleanSystemProperty(LOCAL_QUERY_TABLES_AVAILABLE, false) && !com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.web.layer.only", false)) {
                ExternalServerConnectionType xserv = new ExternalServerConnectionType();
                xserv.setId("");
                xserv.setType(ExternalConnectionTypeType.CEP_QUERY_TABLES);
                ExternalServerConnectionType.Parameters args = new ExternalServerConnectionType.Parameters();
                xserv.setParameters(args);
                StreamBaseURI uri = SpringUtil.getLocalSbcp().getURI();
                addParameter(args, "uri", uri.toString());
                TableProviderManager.get().addTableProvider(xserv, 0);
            }
        }
    }

    /**
     * Appends a key/value ParameterType to the list args.getParameter() returns; an existing entry
     * with the same key is not replaced.
     */
    private static void addParameter(ExternalServerConnectionType.Parameters args, String key, String value) {
            List<ParameterType> parameter = args.getParameter();
            ParameterType at = new ParameterType();
            at.setKey(key);
            at.setValue(value);
            parameter.add(at);
    }

    /**
     * Reads a file to a String.
     *
     * @param resourceFileName
     * @return String
     * @throws IOException
     * @throws ResourceNotFoundException
     */
    String readResource(String resourceFileName) throws IOException, ResourceNotFoundException {
        // Resolves the name through this class's class loader, reads the whole resource into a
        // String with IOUtils using the platform default charset, and throws
        // ResourceNotFoundException when the loader finds nothing.
        URL resourceURL = this.getClass().getClassLoader().getResource(resourceFileName);
        if (resourceURL != null) {
            LOG.debug("File '{}' found at '{}'", resourceFileName, resourceURL);
            try (InputStream in = resourceURL.openStream()) {
                return IOUtils.toString(in);
            }
        }
        throw new ResourceNotFoundException(resourceFileName);
    }

    /**
     * Gets the {@link Catalog}, expose list of {@link Table} to the client.
     *
     * @return reference to LiveView.
     */
    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Uses getSession(false) so no Shiro session is created here; without one the error text is
     * unknown, otherwise the Shiro session id is looked up in the static map.
     */
    public static AbstractSession getSession() throws LiveViewException {
        if(SecurityUtils.getSubject().getSession(false) == null) {
            throw LiveViewExceptionType.INVALID_SESSION.error("unknown");
        }
        String sid = SecurityUtils.getSubject().getSession(false).getId().toString();
        return getSession(sid);
    }

    /**
     * Looks the id up in the map that serviceConnect fills; an id with no connected session raises
     * INVALID_SESSION carrying that id.
     */
    public static AbstractSession getSession(String sid) throws LiveViewException {
        AbstractSession session = sessions.get(sid);
        if (session == null) {
            throw LiveViewExceptionType.INVALID_SESSION.error(sid);
        }
        return session;
    }

    public Table getTable(String name) throws LiveViewException {
        return this.catalog.getTable(name);
    }

    /**
     * Gets the LiveView Configuration
     *
     * @return LiveViewServerConfig
     */
    public LiveViewServerConfig getConfig() {
        return this.config;
    }

    /**
     * Wraps serviceDeleteAlertRule with a throwaway protocol response; not-found and permission
     * errors leave as exceptions, and success returns an empty ValidationResults.
     */
    public Response.ResponseBuilder APIv1_rmAlert(UUID id, String clientInfo) throws LiveViewException, DatatypeConfigurationException {
        AbstractSession session = createEmpheralSession(clientInfo);
        try {

            Request.DeleteAlertRule dar = new Request.DeleteAlertRule();
            dar.setGuid(id.toString());
            serviceDeleteAlertRule(new com.melnodor.liveview.internal.protocol.jaxb.Response(), session, dar);
            return Response.ok(new LiveViewServerRESTResource.ValidationResults());

        }finally{
            // Every exit closes the ephemeral session and logs the Shiro subject out, so each REST
            // call works from its own login.
            session.close();
            Subject sub = SecurityUtils.getSubject();
            Session sessionSub = sub.getSession(false);
            sub.logout();
        }
        
    }

    /**
     * Creates or updates one alert rule from its REST form. An update merges the REST fields onto
     * the stored rule, a new rule is stored at once unless dryrun is set, and a registration
     * failure still saves the rule, disabled with the error in its status message, before a 422
     * reply.
     */
    public Response.ResponseBuilder APIv1_setAlert(AlertRule ar, String clientInfo, boolean dryrun) throws LiveViewException, DatatypeConfigurationException  {
        AbstractSession session = createEmpheralSession(clientInfo);
        try {
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();


            // Checked after the ephemeral session exists, so a call during startup still passes
            // through the finally cleanup.
            if (this.state.get() != ServerState.STARTED) {
                return restResponse(Response.Status.SERVICE_UNAVAILABLE, LiveViewExceptionType.SERVER_NOT_STARTED.error());
            }
            ar.valid(false);

            // With ALERT_SET_CURRENT_USER on, an authenticated caller becomes the owner whatever
            // the request named.
            if (isAuthenticated && LiveViewProperties.Alerts.ALERT_SET_CURRENT_USER) {
                ar.setOwner(subject.getPrincipal().toString());
            }
            session.setLastRequest("alert-set-rest");

            String host = session.getHost();
            // When alert updates are disabled, only a session whose host is the IPv4 or IPv6
            // loopback literal may change alerts; any other host gets 503.
            if (LiveViewProperties.Alerts.DISABLE_ALERT_UPDATES && !"127.0.0.1".equals(host) && !"0:0:0:0:0:0:0:1".equals(host)) {
                return restResponse(Response.Status.SERVICE_UNAVAILABLE, LiveViewExceptionType.ALERTS_DISABLED.error());
            }
            // convert the REST alert rule to its jaxb form
            com.melnodor.liveview.internal.protocol.jaxb.AlertRule ar2 = new com.melnodor.liveview.internal.protocol.jaxb.AlertRule();
            // Converts into a fresh JAXB rule first, so the guid in the REST body decides between
            // the update and create branches.
            ar2 = Reparser.json2AlertRules(ar2, ar);

            Alert tmp = null;
            // check that the caller is allowed to add or modify the rule
            if (ar2.getGuid() != null) {
                //get alerts from db
                try {
                    // loadById yields null for an unknown guid, and the following getAlertRule
                    // call then raises the NullPointerException that the catch turns into 404. On
                    // success the REST fields are merged onto the stored rule rather than
                    // replacing it.
                    tmp = _getAlert(ar2.getGuid());
                    ar2 = Reparser.json2AlertRules(tmp.getAlertRule(), ar);
                } catch(NullPointerException npe) {
                    //alert not found
                    return Response.status(Response.Status.NOT_FOUND).entity(new LiveViewServerRESTResource.ValidationResults("Alert with the given id was not found"));
                }
                // auth alerts
                authForAlerts(ar2);
            } else {
                // A new rule is authorized before it is stored; create returns the saved Alert,
                // whose rule is used from here on. A dry run only wraps the rule and stores
                // nothing.
                authForAlerts(ar2);
                // a dry run (the validator) stores nothing
                tmp = dryrun ? new Alert(ar2) : (Alert) getAlertsStorage().create(new Alert(ar2));
                ar2 = tmp.getAlertRule();
            }

            // Holds a registration failure so the rule can still be saved before the error reply
            // is built.
            LiveViewException failure = null;
            // validate the rule before it is registered
            if (ar2.isEnabled()) {
                // Validation errors of an enabled rule are not caught here; they leave the method
                // as LiveViewException.
                this.alertService.validateAlert(ar2, false);
            }
            // Dry runs stop after validation: no row-level predicate is attached, nothing is
            // registered and nothing is saved.
            if (!dryrun)
            try {          

                    // Attaches the caller's row-level security predicates before registration so
                    // the registered alert query and delete actions are filtered for this caller.
                    accommodateIncomingAdditionalPredicate(subject, ar2);

                this.alertService.addAlert(ar2, false);

            } catch (LiveViewException e) {
                LOG.debug("LiveViewServer: Error adding Alert", e);
                    // On failure the rule is kept but disabled, its status message records why,
                    // and it is removed from the alert service.
                    ar2.setEnabled(false);
                    ar2.setStatusMessage(Msg.format("Not running because of exception: \"{0}\"", e.getMessage()));
                    ((AlertService) this.alertService).removeAlert(ar2, true);
                    failure = e;
                }
            // Saves the successful rule and the disabled one alike, so the stored copy reflects
            // the outcome of registration.
            if (!dryrun)
            this.getAlertsStorage().save(tmp);

            if (failure == null) {
                return Response.ok(new LiveViewServerRESTResource.ValidationResults(true, ar2.getGuid()));
            } else {
                return restResponse(AdvancedStatus.UNPROCESSABLE_ENTITY, LiveViewExceptionType.ALERT_SERVICE_ERROR.error(failure.getMessage()));
            }
        }finally{
            session.close();
            Subject sub = SecurityUtils.getSubject();
            Session sessionSub = sub.getSession(false);
            sub.logout();
        }

    }

    /**
     * With idFilter, returns that single rule if the caller may list it; otherwise lists every
     * rule visible to the caller by asking authForListAlerts for user *.
     */
    public Response.ResponseBuilder APIv1_getAlerts(String idFilter, String clientInfo) throws LiveViewException {
        AbstractSession session = createEmpheralSession(clientInfo);
        try {
            //make the request
            Request.GetAlertRule getAlertRule = new Request.GetAlertRule();

            //get alertrules
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();

            if (this.state.get() != ServerState.STARTED) {
                return restResponse(Response.Status.SERVICE_UNAVAILABLE, LiveViewExceptionType.SERVER_NOT_STARTED.error());
            }


            session.setLastRequest("alert-query-rest");

            if (idFilter != null) {
                try {
                    // UUID.fromString rejects a malformed id with IllegalArgumentException,
                    // answered as 400; an unknown id makes this chain throw NullPointerException,
                    // handled below.
                    AlertRule ar = Reparser.alertRules2json(_getAlert(UUID.fromString(idFilter)).getAlertRule());
                    getAlertRule.setGuid(ar.getId());
                    // An empty list, which comes from a failed alert group check, answers 404 as
                    // though the rule did not exist; other denials leave as LiveViewException.
                    if (!authForListAlerts(getAlertRule, false).isEmpty()) {
                        return Response.ok(ar);
                    }
                    return Response.status(Response.Status.NOT_FOUND).entity(new LiveViewServerRESTResource.ValidationResults("Alert with the given id was not found"));
                } catch (IllegalArgumentException iae) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(new LiveViewServerRESTResource.ValidationResults(iae.getMessage()));
                } catch(NullPointerException npe) {
                    // For an unknown id, an authenticated caller without list-alert permission on
                    // any table gets 401 rather than 404.
                    if (isAuthenticated && !hasListAlertPermissionOnAnyTable(SecurityUtils.getSubject())) {
                        return restResponse(
                                Response.Status.UNAUTHORIZED,
                                LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to retrieve LiveView alerts")
                        );
                    } else {
                        return Response.status(Response.Status.NOT_FOUND).entity(new LiveViewServerRESTResource.ValidationResults("Alert with the given id was not found"));
                    }

                }
            }
            List<AlertRule> alertRules = null;
            List<com.melnodor.liveview.internal.protocol.jaxb.AlertRule> alertRulesInJaxb = new ArrayList<>();

            // The user value * makes authForListAlerts export every stored rule and keep the ones
            // the caller may list.
            getAlertRule.setUser("*");
            alertRulesInJaxb = authForListAlerts(getAlertRule, false);
            alertRules = alertRulesInJaxb.stream()
                    .map(Reparser::alertRules2json)
                    .collect(Collectors.toList());

            // An empty result is 401 only when the caller is authenticated and lacks the general
            // table or alert list permission; otherwise an empty list is a normal 200.
            if (alertRules.isEmpty() && isAuthenticated && !hasListAlertPermission(SecurityUtils.getSubject(), null)) {
                return restResponse(Response.Status.UNAUTHORIZED,
                        LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to list LiveView alerts"));
            } else {
                return Response.ok(alertRules);
            }
        }finally{
            session.close();
            Subject sub = SecurityUtils.getSubject();
            Session sessionSub = sub.getSession(false);
            sub.logout();
        }


    }
    /**
     * Both overloads return what loadById yields; callers here treat a null result as an unknown
     * alert.
     */
    private Alert _getAlert(String id) throws LiveViewException{
    	return (Alert) getAlertsStorage().loadById(id);
    }
    private Alert _getAlert(UUID id) throws LiveViewException{
    	return (Alert) getAlertsStorage().loadById(id.toString());
    }

    //////////////////////////////////////////////////////////
    public Response.ResponseBuilder APIv1_doSnapshot(String tablename, String query, String clientInfo, boolean includeInternal, LiveViewQueryType lvqt) throws LiveViewException, InterruptedException, JsonProcessingException {
    	// Both snapshot overloads pass no stream setup, so APIv1_doQuery rethrows a
    	// LiveViewException to the caller instead of answering it as a 422 body.
    	return APIv1_doQuery(tablename, query, clientInfo, includeInternal, lvqt, false, null);
    }

    public Response.ResponseBuilder APIv1_doSnapshot(String tablename, String query, String clientInfo, boolean includeInternal, LiveViewQueryType lvqt, final boolean metadataOnly) throws LiveViewException, InterruptedException, JsonProcessingException {
        return APIv1_doQuery(tablename, query, clientInfo, includeInternal, lvqt, metadataOnly, null);
    }

    /**
     * Lists the ids of tables the caller may see, filtered by the system-table choice, the list
     * permission and an optional extra permission.
     */
    public Response.ResponseBuilder APIv1_doTableList(String clientInfo, String checkPerm, Boolean includeSystemTables) {
        AbstractSession session = createEmpheralSession(clientInfo);
        try {
           Subject subject = SecurityUtils.getSubject();
           boolean isAuthenticated = subject.isAuthenticated();
           List<String> results = new ArrayList<>();

           if (this.state.get() != ServerState.STARTED) {
                    return restResponse(Response.Status.SERVICE_UNAVAILABLE, LiveViewExceptionType.SERVER_NOT_STARTED.error());
           }
            for (CatalogedTable catT : this.catalog.getTables()) {
                   // == binds tighter than ^, so this reads (includeSystemTables == TRUE) XOR
                   // isSystemTable, applied only when the flag is not null. Null keeps every
                   // table; TRUE skips non-system tables, e.g. true ^ false is true, leaving only
                   // system tables; FALSE skips the system tables.
                   if ((includeSystemTables == Boolean.TRUE ^ catT.isSystemTable()) && includeSystemTables != null) {
                      continue;
                   }
                   if (isAuthenticated && !hasListTablePermission(subject, catT.getId())) {
                           continue;
                   }
                   // checkPerm names an extra permission prefix; the table stays only if the
                   // caller holds checkPerm:tableId.
                   if (checkPerm != null && isAuthenticated && !subject.isPermitted(String.format(CONST_PERMISSION_DUO, checkPerm, catT.getId()))) {
                           continue;
                   }
                   results.add(catT.getId());
               }

            // Runs for authenticated and unauthenticated callers alike: an empty result without
            // the general table list permission becomes 401.
            if (results.isEmpty() && !hasListTablePermission(subject, null)) {
                    return restResponse(
                            Response.Status.UNAUTHORIZED,
                            LiveViewExceptionType.UNAUTHORIZED.error("you are not permitted to list LiveView tables")
                    );
            }
            return Response.ok(results);
        }finally{
                session.close();
                Subject sub = SecurityUtils.getSubject();
                Session sessionSub = sub.getSession(false);
                sub.logout();
        }
    }

    /**
     * REST form of serviceGetAlertGroups, answering with the set getAlertGroupList computes.
     */
    public Response.ResponseBuilder APIv1_doAlertGroupList(String clientInfo) throws LiveViewException {
        AbstractSession session = createEmpheralSession(clientInfo);
        try {
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();

            if (this.state.get() != ServerState.STARTED) {
                return restResponse(Response.Status.SERVICE_UNAVAILABLE, LiveViewExceptionType.SERVER_NOT_STARTED.error());
            }

            Set<String> alertGroups = getAlertGroupList(session, isAuthenticated);
            return Response.ok(alertGroups);
        }finally{
            session.close();
            Subject sub = SecurityUtils.getSubject();
            Session sessionSub = sub.getSession(false);
            sub.logout();
        }
    }

    /**
     * Unites the groups of rules the caller may see, checked against the SET group permission,
     * with the alert service's known groups. Authenticated callers get only known groups they may
     * set, others get them all; null is dropped and the empty string added, e.g. rule groups {a,
     * null} and known {b} give {a, b, empty}.
     */
    private Set<String> getAlertGroupList(AbstractSession session, boolean isAuthenticated) throws LiveViewException {
        Request.GetAlertRule getAlertRule = new Request.GetAlertRule();

        session.setLastRequest("alert-group-query-rest");
        getAlertRule.setUser("*");
        List<com.melnodor.liveview.internal.protocol.jaxb.AlertRule> alertRulesInJaxb = authForListAlerts(getAlertRule, true);
        Set<String> alertGroups = alertRulesInJaxb.stream()
           .map(com.melnodor.liveview.internal.protocol.jaxb.AlertRule::getAlertGroup)
           .collect(Collectors.toSet());

        if(isAuthenticated) {
            alertService.getKnownGroups().forEach(q -> {
                if (canSeeAlertGroup(session.getSubject(), true, q)) {
                    alertGroups.add(q);
                }});
        } else {
            alertGroups.addAll(alertService.getKnownGroups());
        }
        alertGroups.remove(null);
        alertGroups.add("");

        return alertGroups;
    }


    /**
     * Run the query provided to return data from the specified LiveView table
     *
     * @param tablename
     * @param query aql query provided LiveView, default:"SELECT * FROM " + tablename
     * @return
     * @throws LiveViewException
     * @throws InterruptedException
     * @throws JsonProcessingException 
     */
    public Response.ResponseBuilder APIv1_doQuery(
            String tablename,
            String query,
            String clientInfo,
            boolean includeInternal,
            LiveViewQueryType lvqt,
            final boolean metadataOnly,
            BiFunction<AtmosphereResourceEventListener, Consumer<HttpServletResponse>, Broadcaster> setupSSE) throws LiveViewException, InterruptedException, JsonProcessingException  {
        // SNAPSHOT and DELETE finish inside this call; every other type is streamed and keeps the
        // session open.
        boolean snapshotOnly = lvqt == LiveViewQueryType.DELETE || lvqt == LiveViewQueryType.SNAPSHOT;
        boolean streaming = false; // true once the session is handed to a server-sent events stream
        AbstractSession session = createEmpheralSession(clientInfo);

        try {
            Subject subject = SecurityUtils.getSubject();
            boolean isAuthenticated = subject.isAuthenticated();

            if (this.state.get() != ServerState.STARTED) {
                return restResponse(Response.Status.SERVICE_UNAVAILABLE, LiveViewExceptionType.SERVER_NOT_STARTED.error());
            }
            // The default text locates the table; it becomes the query only for tables that accept
            // the LiveView query language.
            String nq = query;
            if (nq == null) {
                nq = "select * from " + tablename;
            }

            // Resolved from the table name, or from the query text when that lookup finds nothing.
            CatalogedTable catalogedTable = getCatalogedTable(tablename, nq);

            if (catalogedTable == null) {
                return restResponse(Response.Status.NOT_FOUND, LiveViewExceptionType.UNKNOWN_TABLE.error(tablename));
            }
            // Tables without the LiveView language need an explicit query, since the default
            // select text only suits LiveView tables.
            if (query == null && ! catalogedTable.getQueryLanguages().contains(LiveViewQueryLanguage.LIVEVIEW)) {
                return Response.status(AdvancedStatus.UNPROCESSABLE_ENTITY).entity(new LiveViewServerRESTResource.ValidationResults("Query is required for non-LiveView tables"));
            }
            if(query == null) {
                query = nq;
            }
            // Denied query but allowed list gives 403; denied both gives 404, reporting the table
            // as unknown.
            String requestedPermission = String.format(CONST_PERMISSION_TRIO, LiveViewPermission.Type.TABLE,
                    LiveViewPermission.Action.QUERY,
                    tablename
            );
            String permissionListTable = String.format(CONST_PERMISSION_TRIO, LiveViewPermission.Type.TABLE,
                    LiveViewPermission.Action.LIST,
                    tablename
            );

            if (isAuthenticated && !subject.isPermitted(requestedPermission)) {
                if (isAuthenticated && !subject.isPermitted(permissionListTable)) {
                    return restResponse(Response.Status.NOT_FOUND, LiveViewExceptionType.UNKNOWN_TABLE.error(tablename));
                } else {
                    return restResponse(
                            Response.Status.FORBIDDEN,
                            LiveViewExceptionType.UNAUTHORIZED.error(String.format("you are not permitted to %s LiveView table '%s'",
                                    "query", tablename))
                    );
                }

            }
            session.setLastRequest("exec-query-rest");
            // A disabled table throws here; the catch below rethrows it when no stream setup was
            // passed, and otherwise answers it as 422.
            confirmTableIsEnabled(catalogedTable);

            // No row-level predicate is passed on this path, unlike serviceExecQuery.
            QueryModel queryModel = catalogedTable.parseQuery(query, lvqt, includeInternal, null);

            // Rejects a query that names another table unless the table is filtered, because the
            // query is run against catalogedTable.
            String extracted = extractTableFromQuery(query);
            if(!extracted.equalsIgnoreCase(tablename) && !catalogedTable.isFilteredTable()) {
                return Response.status(AdvancedStatus.UNPROCESSABLE_ENTITY).entity(new LiveViewServerRESTResource.ValidationResults("Query contains multiple tables, not sure where to route to"));
             }
            // Each REST call has a session of its own, so a fixed query id of 1 suffices.
            short qid = 1;
            validateQueryAgainstTableCapabilities(catalogedTable, queryModel, lvqt);

            // Starts with no permits; the end-of-delete, end-of-snapshot and exception callbacks
            // each release one, which the wait below takes.
            Semaphore snapshot_listener = new Semaphore(0);

            //////////////////////////////////////////////////////////////////////////////
            // query table
            if (session.isClosed()) {
                return restResponse(Response.Status.FORBIDDEN, LiveViewExceptionType.INVALID_SESSION.error(session.getId()));
            }
            Table table = catalogedTable.getRuntimeTable();
            ObjectMapper om = new ObjectMapper();
            // The three headers are built before the metadata-only exit, so such a request gets
            // them with an empty JSON object as body.
            String schemaHeader = om.writeValueAsString(Reparser.schema2Jackson(includeInternal ? queryModel.getFullSchema() : queryModel.getSchema()));
            // Removes the null additionalPredicate member from the serialized query components
            // text.
            String compHeader = om.writeValueAsString(jaxbQueryFromQueryModel(queryModel, includeInternal)).replace("\"additionalPredicate\":null,", "");
            String keyHeader = String.join(", ", queryModel.getKeyFields());
        	Response.ResponseBuilder partial = Response.ok().header(REST_KEY_FIELDS_HEADER, keyHeader).header(REST_SCHEMA_HEADER, schemaHeader).header(REST_COMPONENTS_HEADER, compHeader);
        	
        	if(metadataOnly) {
        		return partial.entity("{}");
        	}
            // Registers the handler in the session under id 1; for snapshots the table listener is
            // attached below, for streams only once the connection suspends.
            final RestV1Session.InlineQueryHandler queryHandler = session.addInlineQuery(qid, queryModel, snapshotOnly, table);
            
            // Each of the three end callbacks releases the semaphore, so whichever comes first
            // ends the wait.
            if (snapshotOnly) {
                queryHandler.onDeleteEnd(res -> snapshot_listener.release())
                    .onSnapshotEnd(res -> snapshot_listener.release())
                    .onException(res -> snapshot_listener.release());


                // The handler is listed in the queries system table before the listener is
                // attached.
                sessionQueriesTable.insert(queryHandler);
                boolean done = false;
                try {
                    // this is a one time query.
                    // The clients will get a table containing just the snapshot (for LiveView tables).
                    // For non LiveView tables, this will yield query results.
                    //
                    table.addListener(queryHandler, lvqt, queryModel);
                    // done is set only after addListener returns, so a throwing addListener closes
                    // the handler's endpoint in the finally.
                    done = true;

                    // Waits up to SNAPSHOT_TIMEOUT seconds, 30 by default; with no callback by
                    // then the reply is 500 and the outer finally still closes the session.
                    if(!snapshot_listener.tryAcquire(SNAPSHOT_TIMEOUT, TimeUnit.SECONDS)) {
                        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new LiveViewServerRESTResource.ValidationResults("Snapshot took too long to respond"));
                    }
                } finally {
                    if (!done) {
                        try {
                            queryHandler.closeQueryEndPointHook();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The body is the handler's collected result as JSON, sent with the three headers
                // from partial.
                return partial.entity(queryHandler.toJson());
            }
            // continuous queries are streamed to the client as server-sent events
            Broadcaster b = setupSSE.apply(new AtmosphereResourceEventListener(){
                public void onPreSuspend(AtmosphereResourceEvent event) { }
                public void onHeartbeat(final AtmosphereResourceEvent event) {                }
                // Disconnect or close ends the session, since the outer finally leaves streamed
                // sessions open.
                public void onDisconnect(final AtmosphereResourceEvent event) { stopHeartbeat(event); if(! session.isClosed()) { session.close(); } }
                public void onClose(final AtmosphereResourceEvent event) { stopHeartbeat(event); if(! session.isClosed()) { session.close(); } }

                public void onThrowable(final AtmosphereResourceEvent event) { }

                // The table listener is attached only once the response is suspended, so no event
                // is produced before a client can receive it; a failure dispatches a
                // QueryExceptionEvent to the handler, whose exception callback below destroys the
                // broadcaster.
                public void onSuspend(final AtmosphereResourceEvent event) { 
                    try {
                        table.addListener(queryHandler, lvqt, queryModel);
                        sessionQueriesTable.insert(queryHandler);

                        stopHeartbeat(event);
                        setTimeoutHeartbeat(event);
                    } catch (LiveViewException e) { 
                        //We failed so this query is now dead 
                        (new QueryExceptionEvent(this, e)).dispatch(queryHandler);
                        LOG.debug("Error suspending atmosphere sse", e);
                    }
                }

                // Touches the session, then schedules a one-shot task 15 seconds out and stores
                // its future as a request attribute. The task broadcasts a heartbeat event,
                // flushes, clears its own future and reschedules itself while the resource is not
                // cancelled and the broadcaster not destroyed.
                private void setTimeoutHeartbeat(final AtmosphereResourceEvent event) {
                        session.touch(); // ensure timeout does not trigger
                        event.getResource().getRequest().setAttribute(REST_HEARTBEAT_FUTURE,
                                schex.schedule(() -> {
                                    // Locks on the resource so a firing heartbeat and
                                    // stopHeartbeat do not interleave on the stored future.
                                    synchronized(event.getResource()) {
                                        //heartbeat
                                        try {
                                            AtmosphereResponse resp = event.getResource().getResponse();
                                            event.getResource().getBroadcaster().broadcast("{\"type\":\"heartbeat\"}");
                                            resp.flushBuffer();
                                            stopHeartbeat(event);
                                            //now reschedule a hearbeat
                                            if(! event.getResource().isCancelled() && ! event.getResource().getBroadcaster().isDestroyed()) {
                                                setTimeoutHeartbeat(event);//reschedule
                                            }
                                        } catch (Throwable t) {
                                            // Any heartbeat failure ends the heartbeat chain
                                            // without rescheduling.
                                            LOG.debug("Error with heartbeat ", t);
                                            stopHeartbeat(event);
                                        }
                                    }
                                }, 15, TimeUnit.SECONDS));
                }

                public void onResume(final AtmosphereResourceEvent event) {
                    stopHeartbeat(event);
                }
                // Cancels without interrupting a heartbeat that is running and removes the
                // attribute; errors are only logged.
                private void stopHeartbeat(final AtmosphereResourceEvent event){
                        try {
                            synchronized(event.getResource()) {
                                ScheduledFuture fut = (ScheduledFuture) event.getResource().getRequest().getAttribute(REST_HEARTBEAT_FUTURE);
                                if (fut != null) { 
                                    fut.cancel(false);
                                }
                                event.getResource().getRequest().removeAttribute(REST_HEARTBEAT_FUTURE);
                            }
                        } catch (Exception e) {
                            LOG.debug("error closing heartbeat", e);
                        }
                }
                // Identifies the listener by the session id.
                public String toString() {
                    return session.getId();
                }
                // Every broadcast restarts the 15-second timer, so a heartbeat goes out only after
                // 15 seconds without other events.
                public void onBroadcast(final AtmosphereResourceEvent event) { 
                    stopHeartbeat(event);
                    setTimeoutHeartbeat(event);
                }
            }, (Consumer<HttpServletResponse>) (resp -> {
            	// Writes the same three headers onto the streamed response.
            	resp.addHeader(REST_KEY_FIELDS_HEADER, keyHeader);
            	resp.addHeader(REST_SCHEMA_HEADER, schemaHeader);
            	resp.addHeader(REST_COMPONENTS_HEADER, compHeader);
         
            }));

            // Each query event is broadcast as JSON; once the broadcaster is destroyed the
            // callback returns true so the handler stops delivering to it.
            queryHandler.onAll( event ->{
                if(b.isDestroyed()) {
                    return true; // clean up and stop iterating
                } else {
                    b.broadcast(event.toJSON(JsonNodeFactory.instance));
                    return false; // keep moving
                }
            }).onException( event -> {
                // A query exception destroys the broadcaster, which ends the stream.
                b.destroy();
            });
            // Marks the session as handed to the stream; returning null leaves the reply to the
            // server-sent event channel.
            streaming = true;
            return null;
        } catch (LiveViewException e) {
            // Without a stream setup, as with the snapshot overloads, the caller gets the
            // exception; with one, the error becomes a 422 body.
            if (setupSSE == null) {
                throw e;
            }
            return restResponse(AdvancedStatus.UNPROCESSABLE_ENTITY, e); // a stream answers its error as its one event
        }finally{
            // Closing also runs for the early error returns above, so only a stream set up to the
            // end keeps its session.
            if (snapshotOnly || !streaming) {
                session.close();
                Subject sub = SecurityUtils.getSubject();
                Session sessionSub = sub.getSession(false);
                sub.logout();
            }
        }// each snapshot or delete query will create a temp session, we need to close those.
    }

    /**
     * Publishes data to a table stored in the LiveView server
     *
     * @param tablename
     * @return starting sequence number for the publisher, the publisher can resume from the next
     * session number and avoid publishing data twice.
     * @throws LiveViewException
     * @throws InterruptedException
     */

    public Response.ResponseBuilder APIv1_doPub(String tablename, String publisherid, final List<JsonNode> tuples, boolean CQSDelete) throws LiveViewException, InterruptedException {
        // Permission, existence, writability and enabled status are checked before any session
        // exists, so these rejections need no cleanup.
        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();
       if (isAuthenticated && !subject.isPermitted(String.format(CONST_PERMISSION_TRIO, LiveViewPermission.Type.TABLE,
                LiveViewPermission.Action.PUBLISH,
                tablename
        ))) {
            return restResponse(
                    Response.Status.FORBIDDEN,
                    LiveViewExceptionType.UNAUTHORIZED.error(String.format("you are not permitted to publish to LiveView table '%s'", tablename))
            );
        }

        CatalogedTable catalogedTable = getCatalog().getCatalogedTable(tablename);
        if (catalogedTable == null) {
            return restResponse(Response.Status.NOT_FOUND, LiveViewExceptionType.UNKNOWN_TABLE.error(tablename));
        }
        if (!catalogedTable.getCapabilities().contains(LiveViewTableCapability.PUBLISH)) {
            return restResponse(
                    AdvancedStatus.UNPROCESSABLE_ENTITY,
                    LiveViewExceptionType.TABLE_IS_NOT_WRITEABLE.error(tablename)
            );
        }
        if (catalogedTable.getStatus() != com.melnodor.liveview.client.Table.TableStatus.ENABLED) {
            return restResponse(
                    AdvancedStatus.UNPROCESSABLE_ENTITY,
                    LiveViewExceptionType.TABLE_IS_DISABLED.error(tablename)
            );
        }

        // The publisher id doubles as the ephemeral session's client info.
        AbstractSession session = createEmpheralSession(publisherid);
        try {
            // A publisher id on the session's killed-publisher list is answered with 403 and
            // removed from that list in the same step.
            if (session.getKilledPublisherList().contains(publisherid)) {
                session.getKilledPublisherList().remove(publisherid);
                return restResponse(
                        Response.Status.FORBIDDEN,
                        LiveViewExceptionType.KILL_PUBLISHER_ADMINISTRATIVE_KILL_.error(publisherid)
                );
            }

                AbstractSessionTablePublisher<List<JsonNode>> createPublisher = session.createPublisher(publisherid, catalogedTable, catalogedTable.getSchema(false), tablename, null, null, false);
            // Delete support needs the JSON publisher; the cast assumes createPublisher returned a
            // JSONTablePublisher.
            if (CQSDelete) {
                ((JSONTablePublisher)createPublisher).enableDelete();
            }
            // An empty tuple list is a status request: it returns the last published and persisted
            // sequence numbers and needs a reliable-publish ReliableTable, else 422.
            if (tuples.size() == 0) {
                // no tuples: report the publisher's current published and persisted sequence numbers
                Table runTimeTable = catalogedTable.getRuntimeTable();
                if (!catalogedTable.hasCapability(LiveViewTableCapability.RELIABLE_PUBLISH) || !(runTimeTable instanceof ReliableTable)) {
                    return restResponse(AdvancedStatus.UNPROCESSABLE_ENTITY, LiveViewExceptionType.PUBLISHER_RELIABLE_PUBLISH_NOT_SUPPORTED_BY_TABLE.error(tablename));
                }
                PubStatusEvent statusEvent = ((ReliableTable)runTimeTable).getPublisherStatus(publisherid);
                return Response.ok(new PublisherStatus(statusEvent.getLastPublishedSN(), statusEvent.getLastPersistedSN()));
            }
            // Publishes the tuples and answers with the publisher's last published and persisted
            // sequence numbers, so a client can resume after them.
            createPublisher.service(tuples);
            return Response.ok(new PublisherStatus( createPublisher.getLastPubSN(),  createPublisher.getLastPerSN()));
        } finally {
            // Closes the ephemeral session on every exit from the try block.
            session.close();
        }
    }


    /**
     * Builds a REST reply with the given status and the exception's message in a ValidationResults
     * body.
     */
    public Response.ResponseBuilder restResponse(Response.StatusType stat, LiveViewException error) {
    	return Response.status(stat).entity(new LiveViewServerRESTResource.ValidationResults(error.getMessage()));
	}

    /**
     * Processes a request from a client and returns a JAXB object, which is then
     * marshalled to XML.
     *
     * A session is created when a {@link com.melnodor.liveview.internal.protocol.jaxb.Request.Connect}
     * is received and then destroyed when {@link com.melnodor.liveview.internal.protocol.jaxb.Request.Disconnect}
     * is received.
     *
     * Methods may throw a {@link LiveViewException}
     * which is caught at the user level and handled there.
     *
     * @param req   JAXB representation of the client request
     * @return      Response object to be marshalled and sent to the client
     * @throws LiveViewException
     */
    public com.melnodor.liveview.internal.protocol.jaxb.Response service(Request req) throws LiveViewException {

        // The reply starts as SUCCESS and echoes the request; failures leave as exceptions for the
        // caller to report.
        com.melnodor.liveview.internal.protocol.jaxb.Response resp =
                new com.melnodor.liveview.internal.protocol.jaxb.Response();

        resp.setStatus(ResponseStatusType.SUCCESS);
        resp.setRequest(req);

       Subject subject = SecurityUtils.getSubject();
       boolean isAuthenticated = subject.isAuthenticated();

       // getSession() without an argument creates a Shiro session when none exists, so a sid is
       // available even before connect.
       String sid = subject.getSession().getId().toString();
        //get host 
        String currentHost = subject.getSession().getHost();
        // Only the IPv4 loopback literal counts as local for the connect bypass; the IPv6 form
        // does not.
        boolean isLocalHost = "127.0.0.1".equalsIgnoreCase(currentHost); 

        // While new connections are stopped, a connect passes only for an authenticated IPv4
        // localhost caller with the SESSION STOP permission and the bypass property on.
        if (req.getConnect() != null) {
            if (NEW_CONNECTIONS_ALLOWED == false) {
                if(isLocalHost && ADMINITRATIVE_ACTION_SESSION_STOP_BYPASS_FOR_LOCAL_AUTHORIZED_USERS && isAuthenticated &&  subject.isPermitted(String.format(
                        CONST_PERMISSION_DUO,
                        LiveViewPermission.Type.SESSION,
                        LiveViewPermission.Action.STOP
                ))) {
                    LOG.info(String.format("Special access after new sessions blocked for session %s",sid));
                }
                else {
                    throw LiveViewExceptionType.ADMINISTRATIVE_ACTION_NEW_SESSIONS_STOPPED.error();
                }
            }
            // Authenticated callers also need the CONNECT permission; unauthenticated ones pass.
            if (isAuthenticated && !subject.isPermitted(LiveViewPermission.Type.CONNECT.toString())) {
                throw LiveViewExceptionType.UNAUTHORIZED
                        .error("you are not permitted to connect to LiveView");
            }
            serviceConnect(req, resp, sid);
        } else {
            // Every request other than connect needs a STARTED server and a session registered by
            // an earlier connect.
            if(this.state.get()!= ServerState.STARTED) {
                throw LiveViewExceptionType.SERVER_NOT_STARTED.error();
            }
            AbstractSession session = (getSession());
            if (req.getDescribeTables() != null) {
                serviceDescribeTables(resp, session, req.getDescribeTables());
            } else if (req.getDescribeQuery() != null) {

                Request.DescribeQuery describeQuery = req.getDescribeQuery();
                String tableName = getCatalogedTable(describeQuery.getTableName(),
                        describeQuery.getValue()).getId();

                String requestedPermission = String.format(CONST_PERMISSION_TRIO, LiveViewPermission.Type.TABLE,
                        LiveViewPermission.Action.QUERY,
                        tableName
                );
                String permissionListTable = String.format(CONST_PERMISSION_TRIO, LiveViewPermission.Type.TABLE,
                        LiveViewPermission.Action.LIST,
                        tableName
                );

                // Same rule as the REST query path: no query and no list permission reports the
                // table as unknown, list-only permission reports unauthorized.
                if (isAuthenticated && !subject.isPermitted(requestedPermission)) {
                    if (isAuthenticated && !subject.isPermitted(permissionListTable)) {
                        throw LiveViewExceptionType.UNKNOWN_TABLE.error(tableName);
                    } else {
                        throw LiveViewExceptionType.UNAUTHORIZED
                                .error(String.format("you are not permitted to query LiveView table '%s'",
                                        tableName));
                    }

                }

                serviceDescribeQuery(resp, session, describeQuery);

            } else if (req.getExecQuery() != null) {
                Request.ExecQuery execQuery = req.getExecQuery();
                CatalogedTable catalogedTable = getCatalogedTable(execQuery.getTableName(), execQuery.getValue());
                String tableName = catalogedTable.getId();
                // A DELETE query needs the DELETE action on the table instead of QUERY.
                boolean isDelete = req.getExecQuery().getQueryType() == QueryType.DELETE;
                String requestedPermission = String.format(CONST_PERMISSION_TRIO, LiveViewPermission.Type.TABLE,
                        isDelete
                                ? LiveViewPermission.Action.DELETE
                                : LiveViewPermission.Action.QUERY,
                        tableName
                );
                String permissionListTable = String.format(CONST_PERMISSION_TRIO, LiveViewPermission.Type.TABLE,
                        LiveViewPermission.Action.LIST,
                        tableName
                );

                if (isAuthenticated && !subject.isPermitted(requestedPermission)) {
                    if (isAuthenticated && !subject.isPermitted(permissionListTable)) {
                        throw LiveViewExceptionType.UNKNOWN_TABLE.error(tableName);
                    } else {
                        throw LiveViewExceptionType.UNAUTHORIZED
                                .error(String.format("you are not permitted to %s LiveView table '%s'",
                                        (isDelete ? "delete rows from" : "query"),
                                        tableName));
                    }

                }
                // Merges the client's additional predicate with the caller's row-level security
                // predicate for this table before execution.
                serviceExecQuery(resp, session, sid, req.getExecQuery(), catalogedTable, QueryUtil.processPredicate(execQuery.getAdditionalPredicate(), getAdditionalPredicate(subject, catalogedTable.getId())));
            } else if (req.getCancelQuery() != null) {
                serviceCancelQuery(resp, session, req.getCancelQuery().getQid());
            } else if (req.getDisconnect() != null) {
                serviceDisconnect(resp, session);
            } else if (req.getHeartbeat() != null) {
                serviceHeartbeat(resp, session, sid);
            } else if (req.getSetAlertRule() != null) {
                    // Alert requests are dumped as formatted XML when liveview.alert.debug is on.
                    dumpRequest(req);
                serviceSetAlertRule(resp, session, req.getSetAlertRule().getAlertRule(), req);
            } else if (req.getGetAlertRule() != null) {
                     dumpRequest(req);
                serviceGetAlertRule(resp, session, req.getGetAlertRule());
            } else if (req.getDeleteAlertRule() != null) {
                    dumpRequest(req);
                serviceDeleteAlertRule(resp, session, req.getDeleteAlertRule());
            } else if (req.getValidateAlertRule() != null) {
                    dumpRequest(req);
                serviceValidateAlertRule(resp, session, req.getValidateAlertRule().getAlertRule());
            } else if (req.getGetWorkspace() != null) {
                serviceGetWorkspace(req, resp, session);
            } else if (req.getSetWorkspace() != null) {
                serviceSetWorkspace(resp, session, req.getSetWorkspace(), req);
            } else if (req.getDeleteWorkspace() != null) {
                serviceDeleteWorkspace(resp, session, req.getDeleteWorkspace());
            } else if (req.getGetVersion() != null) {
                serviceGetVersion(resp, session);
            } else if (req.getGetSetableKnownAlertGroups() != null) {
                // Answers with the alert groups the caller may set alerts in, as getAlertGroupList
                // computes them.
                serviceGetAlertGroups(resp, session);
            } else if (req.getCheckPermissions() != null) {
                // Answers each requested permission with whether the caller holds it.
                serviceCheckPermissions(resp, session, req.getCheckPermissions());
            } else if (req.getFetchPublisherStatus() != null){
            	serviceFetchPublisherStatus(resp, session, req.getFetchPublisherStatus());
            } else if (req.getRegisterPublisher() != null){
            	serviceRegisterPublisher(resp, session, req.getRegisterPublisher());
            } else if (req.getClosePublisher() != null){
            	serviceClosePublisher(resp, session, req.getClosePublisher());
            } else {
            	session.setLastRequest("unknown");
                // Not a LiveViewException, so callers see it as an unchecked failure.
                throw new IllegalStateException("Unknown request type");
            }
            // Refreshes the session's row, carrying the last request name, after each successful
            // dispatch; a request that throws skips this.
            sessionsTable.update(session);
        }

        return resp;
    }
    /**
     * Read once at class load from liveview.alert.debug; public and not final, so other code can
     * switch dumping at run time.
     */
    public static boolean alertDebug = com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.alert.debug", false);
    /**
     * Builds a new JAXBContext per call, marshals the request into a buffer of 3000 bytes initial
     * size and logs it at info level; failures are logged, not thrown.
     */
    private void dumpRequest(Request req){
        if(! alertDebug){
            return;
        }
        try {
            JAXBContext ctx = JAXBContext.newInstance(Request.class);
            Marshaller marshaller = ctx.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            OutputStream os = new ByteArrayOutputStream(3000);
            marshaller.marshal(req, os);
            String s = os.toString();
            LOG.info(s);
        }
        catch (Exception e) {
            LOG.info(String.format("Error unmarhalling Alert request"), e);
        }
    }
    
    /**
     * Get version.
     *
     * @param resp
     * @param session
     */
    public static void serviceGetVersion(
            com.melnodor.liveview.internal.protocol.jaxb.Response resp,
            AbstractSession session) {

        // Records the request name, then answers with the server version built by
        // createVersionType.
        session.setLastRequest("get-version");
        com.melnodor.liveview.internal.protocol.jaxb.Response.GetVersion gv =
                new com.melnodor.liveview.internal.protocol.jaxb.Response.GetVersion();

        gv.setVersion(createVersionType());

        resp.setGetVersion(gv);
    }

    /**
     * Packs the first three numbers into one comparable long: major at bit 48, minor at bit 32,
     * service pack at bit 16. A string starting 1.2.3 gives (1<<48)+(2<<32)+(3<<16); any text
     * after the third number is ignored.
     */
    public static VersionType createVersionType() {
        VersionType vt = new VersionType();
        String versionString = Version.VERSION_STRING;
        vt.setVersionString(versionString);

        // parse out the major.minor.servicepack values so that we can compare them numerically
        Pattern versionPattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+).*");
        Matcher m = versionPattern.matcher(versionString);
        if (m.matches()) {
            long major = Integer.parseUnsignedInt(m.group(1));
            long minor = Integer.parseUnsignedInt(m.group(2));
            long servicePack = Integer.parseUnsignedInt(m.group(3));
            vt.setVersionNumber((major << 48) + (minor << 32) + (servicePack << 16));
            return vt;
        }

        // A version string without three leading dot-separated numbers raises a
        // StreamBaseRuntimeException.
        throw new StreamBaseRuntimeException(String.format(
                "Cannot parse Live Datamart Server version \"%s\"",
                versionString));
    }

    /**
     * Delete a workspace.
     *
     * @param resp
     * @param session
     * @param deleteWorkSpaceRequest
     */
    public void serviceDeleteWorkspace(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                                AbstractSession session,
                                Request.DeleteWorkspace deleteWorkSpaceRequest
    ) throws LiveViewException {
    	// A null or empty guid counts as not found; the permission is checked against the stored
    	// workspace's name, so it needs a successful load first.
    	session.setLastRequest("delete-workspace");
        Subject subject = SecurityUtils.getSubject();
        BaseModel fetchedModel = null;

        if(deleteWorkSpaceRequest.getGuid() != null && ! deleteWorkSpaceRequest.getGuid().isEmpty()) {
            fetchedModel = getWorkspaceStorage().loadById(deleteWorkSpaceRequest.getGuid());
        }
        if(fetchedModel == null) {
            throw LiveViewExceptionType.WORKSPACE_NOT_FOUND.error(deleteWorkSpaceRequest.getGuid());
        }
        String workspaceName = ((WorkSpace)fetchedModel).getWorkSpaceMetadata().getName();
        String permission = String.format(
                CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.WORKSPACE,
                LiveViewPermission.Action.DELETE,
                workspaceName);
        if (subject.isAuthenticated() && !subject.isPermitted(permission)) {
            throw LiveViewExceptionType.UNAUTHORIZED.
                    error(String.format("you are not permitted to delete workspace '%s'", workspaceName));
        }
        // Deletes only after the DELETE permission on that name has passed.
        getWorkspaceStorage().delete(deleteWorkSpaceRequest.getGuid());
        resp.setDeleteWorkspace(new EmptyType());
    }


    /**
     * Saves the Work Space Operational Datastructure
     *
     * @param resp
     * @param session
     * @param reqSetWorkspace
     */
    public void serviceSetWorkspace(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                             AbstractSession session,
                             Request.SetWorkspace reqSetWorkspace,
                             Request req
                             ) throws LiveViewException {

    	// Checks the SET permission on the requested name, pins the persisted version to 1, then
    	// creates when there is no guid and saves over the existing entry otherwise.
    	session.setLastRequest("set-workspace");
        WorkspaceJAXBObject workspaceJAXBObject = reqSetWorkspace.getWorkspaceJAXBObject();

        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        String workspaceName = workspaceJAXBObject.getName();
        String permission = String.format(
                CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.WORKSPACE,
                LiveViewPermission.Action.SET,
                workspaceName);
        if (isAuthenticated && !subject.isPermitted(permission)) {
            throw LiveViewExceptionType.UNAUTHORIZED.
                    error(String.format("you are not permitted to modify workspace '%s'", workspaceName));
        }

        // A missing version becomes 1 and any value other than 1 is rejected, e.g. 2 raises
        // WORKSPACE_VERSION_MISMATCH with 2 and 1.
        Integer persistedVersion = workspaceJAXBObject.getPersistedVersion();
        if(persistedVersion == null) {
            workspaceJAXBObject.setPersistedVersion(1);
        } else if(persistedVersion != 1) {
            throw LiveViewExceptionType.WORKSPACE_VERSION_MISMATCH.error(persistedVersion, 1);
        }
        // No zipped content comes with this path; handleAddWorkspace is the one that passes a
        // stream.
        WorkSpace workSpaceModel = new WorkSpace(workspaceJAXBObject, null /*inputStream*/);
        if(workspaceJAXBObject.getGuid() == null){
            workSpaceModel = (WorkSpace)getWorkspaceStorage().create(workSpaceModel);
        } else {
            workSpaceModel = (WorkSpace)getWorkspaceStorage().save(workSpaceModel);
        }
    	com.melnodor.liveview.internal.protocol.jaxb.Response.SetWorkspace respSetWorkspace = new com.melnodor.liveview.internal.protocol.jaxb.Response.SetWorkspace();
    	// Answers with the metadata from the stored model, which carries any guid the store
    	// assigned.
    	respSetWorkspace.setWorkspaceJAXBObject(workSpaceModel.getWorkSpaceMetadata());
    	resp.setSetWorkspace(respSetWorkspace);
    }

    /**
     * validates an Alert Rule
     *
     * @param resp
     * @param session
     * @param alertRule
     */
    public void serviceValidateAlertRule(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                               AbstractSession session,
                               com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule) throws LiveViewException {

    	// Runs the alert service's validation only; nothing is registered or stored.
    	session.setLastRequest("validate-alert-rule");
        alertService.validateAlert(alertRule, false);
        resp.setValidateAlertRule(new EmptyType());
    }


    /**
     * Deletes an alert rule, stops execution, and removes from LiveView server
     *
     * @param resp
     * @param session
     * @param deleteAlertRule
     * @throws LiveViewException
     */
    public void serviceDeleteAlertRule(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                                AbstractSession session,
                                Request.DeleteAlertRule deleteAlertRule) throws LiveViewException {

    	// Loads by guid and checks delete rights before touching the store; a blank or unknown
    	// guid raises ALERT_NOT_FOUND.
    	session.setLastRequest("delete-alert-rule");
    	Alert alert = null;
        
        if(deleteAlertRule.getGuid() != null && ! deleteAlertRule.getGuid().trim().isEmpty()) {
            alert  = (Alert) getAlertsStorage().loadById(deleteAlertRule.getGuid());
        }
        if (alert != null){
            com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule = alert.getAlertRule();
            if (alertRule != null) {
                boolean permitted = authForDelete(alertRule);
                if (! permitted){
                    throw LiveViewExceptionType.UNAUTHORIZED.error("You are not permitted to delete this alert rule");
                }
                // The stored entry is deleted first, then the rule is removed from the running
                // alert service; a removal failure is logged and rethrown after the entry is
                // already gone.
                getAlertsStorage().delete(deleteAlertRule.getGuid());
                try {
                    alertService.removeAlert(alertRule);
                } catch (LiveViewException e) {
                    LOG.debug("LiveViewServer: Error removing Alert", e);
                    throw e;
                }
                resp.setDeleteAlertRule(new EmptyType());
            }
        } else {
            throw LiveViewExceptionType.ALERT_NOT_FOUND.error(deleteAlertRule.getGuid());
        }
    }

	/**
	 * Unauthenticated callers may delete. Otherwise the four delete grants go through
	 * checkPermissions, and a permitted rule that has a group also needs the SET permission on
	 * that alert group.
	 */
	private boolean authForDelete(
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule)
			throws LiveViewException {
		Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();
        if(!isAuthenticated){
        	return true;
        }
        
        // Cron alerts use an empty table name here, while getTableNameIfNotCronAlert gives null
        // for them.
        String tableName = "";
        if (alertRule.getType() != AlertType.CRON_ALERT){
        	tableName = alertRule.getAlertQueryConfig().getTable();
        }
        
        boolean permissionAlertDelete = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.ALERT,
                LiveViewPermission.Action.DELETE,
                tableName
                ));
        boolean permissionAlertDeleteCronOnly = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
				LiveViewPermission.Type.ALERT,
				LiveViewPermission.Action.DELETE,
				CRON_ALERTS_ONLY
				));        
        boolean permissionAlertDeleteSelf = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
		        LiveViewPermission.Type.ALERT,
		        LiveViewPermission.Action.DELETE_SELF,
		        tableName
		        ));
        boolean permissionAlertDeleteSelfCronOnly = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
				LiveViewPermission.Type.ALERT,
				LiveViewPermission.Action.DELETE_SELF,
				CRON_ALERTS_ONLY
				));
        
        boolean isPermitted = checkPermissions(permissionAlertDelete,
				permissionAlertDeleteCronOnly, permissionAlertDeleteSelf,
				permissionAlertDeleteSelfCronOnly, tableName, alertRule,
				subject, LiveViewPermission.Action.DELETE);

        if (isPermitted && alertRule.getAlertGroup() != null) {
            return canSeeAlertGroup(subject, true, alertRule.getAlertGroup());
        } else {
            return isPermitted;
        }
	}


    /**
     * Gets a Registered Alert Rule, from the client
     *
     * @param resp
     * @param session
     * @param getAlertRule
     * @throws LiveViewException
     */
    public void serviceGetAlertRule(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                             AbstractSession session,
                             Request.GetAlertRule getAlertRule) throws LiveViewException {

        // Returns the rules authForListAlerts lets through, with group visibility checked against
        // the GET permission.
        session.setLastRequest("get-alert-rule");

        List<com.melnodor.liveview.internal.protocol.jaxb.AlertRule> jars = new ArrayList<>();
        jars = authForListAlerts(getAlertRule, false);
    	com.melnodor.liveview.internal.protocol.jaxb.Response.GetAlertRule gar = new com.melnodor.liveview.internal.protocol.jaxb.Response.GetAlertRule();
        gar.getAlertRule().addAll(jars);
        resp.setGetAlertRule(gar);
    }

	/**
	 * Three lookup modes: with no user, one rule by guid; with user *, every stored rule;
	 * otherwise the rules stored for that user. Each candidate must pass authForListAlertsHelper
	 * and canSeeAlertGroup, and is returned after rewriteRLSPredicatesForCurrentAuth; set picks
	 * the SET rather than the GET group permission.
	 */
	private List<com.melnodor.liveview.internal.protocol.jaxb.AlertRule> authForListAlerts(
			Request.GetAlertRule getAlertRule, boolean set) throws LiveViewException {
		Subject subject = SecurityUtils.getSubject();

        // The two cron-only grants do not depend on the rule, so they are computed once per call.
        boolean permissionAlertListCronOnly = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.ALERT,
                LiveViewPermission.Action.LIST,
                CRON_ALERTS_ONLY
                ));

        boolean permissionAlertListSelfCronOnly = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.ALERT,
                LiveViewPermission.Action.LIST_SELF,
                CRON_ALERTS_ONLY
                ));
        String user = getAlertRule.getUser();
        List<com.melnodor.liveview.internal.protocol.jaxb.AlertRule> jars = new ArrayList<com.melnodor.liveview.internal.protocol.jaxb.AlertRule>();
        List<com.melnodor.liveview.internal.protocol.jaxb.AlertRule> tempList = new ArrayList<com.melnodor.liveview.internal.protocol.jaxb.AlertRule>();
        if (user == null) {
            // check for ID
            if (getAlertRule.getGuid() != null && !getAlertRule.getGuid().trim().isEmpty()) {
                // In guid mode an unknown guid and a permission failure both leave as exceptions,
                // unlike the list modes below, which drop the rule.
                BaseModel fetchedData = getAlertsStorage().loadById(getAlertRule.getGuid());
                if(fetchedData == null){
                    throw LiveViewExceptionType.ALERT_NOT_FOUND.error(getAlertRule.getGuid());
                }
                com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule = ((Alert)fetchedData).getAlertRule();
            	boolean isPermitted = authForListAlertsHelper(subject, alertRule, 
            			permissionAlertListCronOnly, permissionAlertListSelfCronOnly);
                if (isPermitted && alertRule != null && canSeeAlertGroup(subject, set, alertRule.getAlertGroup())){
                    jars.add(rewriteRLSPredicatesForCurrentAuth(subject, alertRule));
                }
                return jars;
            } else {
               // Neither a user nor a non-blank guid was given.
               throw LiveViewExceptionType.ALERTS_GET_DATA_MISSING.error("User and ID cannot both be null");
            }
        } else {
            if (user.equals("*")) {
                // exportData yields every stored alert; their rules are collected before
                // filtering.
                getAlertsStorage().exportData().stream()
                    .forEach(alertRule -> tempList.add(((Alert)alertRule).getAlertRule()));
                for (com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule : tempList){
                    boolean isPermitted = true;
                    // A denial from checkPermissions here only drops this rule instead of failing
                    // the whole listing.
                    try{
	                    isPermitted = authForListAlertsHelper(subject, alertRule, 
	                			permissionAlertListCronOnly, permissionAlertListSelfCronOnly);
                    }catch(LiveViewException e) { 
                        isPermitted=false;
                    }
                	if(isPermitted){
                        if (canSeeAlertGroup(subject, set, alertRule.getAlertGroup())) {
                            jars.add(rewriteRLSPredicatesForCurrentAuth(subject, alertRule));
                        }
                	}
                }
            } else {
                // user is set. Filter on that
                SearchQuery searchQuery = new SearchQuery();
                // Filters stored alerts on the user field equal to the requested user.
                searchQuery.addCondition("user", SearchCondition.OPERATOR.EQUAL_TO, getAlertRule.getUser());
                tempList.addAll(getAlertsStorage().search(searchQuery).stream().map( s -> ((Alert)s).getAlertRule() ).collect(Collectors.toList()));
                for (com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule : tempList){
                    boolean isPermitted = true;
                    try{
	                    isPermitted = authForListAlertsHelper(subject, alertRule, 
	                			permissionAlertListCronOnly, permissionAlertListSelfCronOnly);
                    }catch(LiveViewException e) { 
                        isPermitted=false;
                    }
                	if(isPermitted){
                	    if(canSeeAlertGroup(subject, set, alertRule.getAlertGroup())) {
                            jars.add(rewriteRLSPredicatesForCurrentAuth(subject, alertRule));
                        }
                	}
                }
            }
        }
        return jars;
	}

    /**
     * Default alert groups and unauthenticated callers pass; otherwise the caller needs the
     * ALERT_GROUP permission with SET or GET, chosen by set, on the group name.
     */
    private boolean canSeeAlertGroup(Subject subject, boolean set, String agname) {
        if (!AlertService.isDefaultAlertGroup(agname) && subject.isAuthenticated()) {
            return subject.isPermitted(String.format(
                        CONST_PERMISSION_TRIO,
                        LiveViewPermission.Type.ALERT_GROUP,
                        set ? LiveViewPermission.Action.SET : LiveViewPermission.Action.GET,
                        agname));
        }
        return true;
    }

	/**
	 * An authenticated owner with RLS LIST_SELF, or any caller with RLS LIST, sees the rule's
	 * predicates with its row-level additions merged in by QueryUtil.processPredicate. The passed
	 * rule is modified and returned: the query's additional predicate is always cleared, the
	 * delete actions' only when the caller may not see them.
	 */
	private com.melnodor.liveview.internal.protocol.jaxb.AlertRule rewriteRLSPredicatesForCurrentAuth(
			Subject subject,
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule) {
		boolean canSee = false;
		if(subject.isAuthenticated()){
                  if (alertRule.getOwner() != null && alertRule.getOwner().equalsIgnoreCase(subject.getPrincipal().toString()) &&
                        subject.isPermitted(String.format(CONST_PERMISSION_DUO, LiveViewPermission.Type.RLS, LiveViewPermission.Action.LIST_SELF))){
                    // I own this rule so I get to see it.
                    canSee = true;

                  } else if(subject.isPermitted(String.format(CONST_PERMISSION_DUO, LiveViewPermission.Type.RLS, LiveViewPermission.Action.LIST))) {

                    // I cannot see it unless I have bigger credentials
                    canSee = true;
                  }

                  // Each delete action gets its merged predicate and its separate additional
                  // predicate cleared.
                  if(canSee) {
                    //modify the predicate
                    String additionalPredicate = null;
                    String originalPredicate = null;
                    String modifiedPred = null;
                    if (alertRule.getAlertQueryConfig() != null) {
                     additionalPredicate = alertRule.getAlertQueryConfig().getAdditionalPredicate();
                     originalPredicate = alertRule.getAlertQueryConfig().getPredicate();
                     modifiedPred = QueryUtil.processPredicate(originalPredicate, additionalPredicate);
                     alertRule.getAlertQueryConfig().setPredicate(modifiedPred);
                    }

                    if (alertRule.getActions() != null) {
                        for (com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions.Action action : alertRule.getActions().getAction()) {
                            if (action.getDeleteAlert() != null) {
                                com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions.Action.DeleteAlert deal = action.getDeleteAlert();
                                additionalPredicate = deal.getAdditionalPredicate();
                                originalPredicate = deal.getDeletePredicate();
                                modifiedPred = QueryUtil.processPredicate(originalPredicate, additionalPredicate);
                                deal.setDeletePredicate(modifiedPred);
                                deal.setAdditionalPredicate(null);
                            }
                        }
                    }
                  }
        }
        accommodateOutgoingAdditionalPredicate(alertRule, !canSee);
		return alertRule;
	}

	/**
	 * Unauthenticated callers may list. Otherwise the table-specific LIST and LIST_SELF grants
	 * join the cron-only grants precomputed by the caller.
	 */
	private boolean authForListAlertsHelper(
			Subject subject,
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule, 
			boolean permissionAlertListCronOnly,
			boolean permissionAlertListSelfCronOnly
			) throws LiveViewException {
        
        boolean isAuthenticated = subject.isAuthenticated();
        if(!isAuthenticated){
        	return true;
        }
        
        String tableName = getTableNameIfNotCronAlert(alertRule);
        
        boolean permissionAlertList = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.ALERT,
                LiveViewPermission.Action.LIST,
                tableName
                ));
        
        boolean permissionAlertListSelf = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.ALERT,
                LiveViewPermission.Action.LIST_SELF,
                tableName
                ));       
        
        return checkPermissions(permissionAlertList, permissionAlertListCronOnly,
        		permissionAlertListSelf, permissionAlertListSelfCronOnly, 
        		tableName, alertRule, subject, LiveViewPermission.Action.LIST);
	}


	/**
	 * Keeps only the strongest granted flag, ranked full, cron-only, self, self cron-only. A table
	 * alert first needs the TABLE LIST permission, then full access passes, self access passes
	 * only for the owner, and anything else is refused; for a cron alert full or cron-only access
	 * passes and the self flags pass only for the owner.
	 */
	private boolean checkPermissions(boolean permissionAction,
			boolean permissionActionCronOnly, boolean permissionSelfAction,
			boolean permissionSelfActionCronOnly, String tableName,
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule,
			Subject subject, LiveViewPermission.Action action) throws LiveViewException {

		if (permissionAction) {
			permissionSelfAction = false;
			permissionActionCronOnly = false;
			permissionSelfActionCronOnly = false;
		}
		else if (permissionActionCronOnly) {
			permissionSelfAction = false;
			permissionSelfActionCronOnly = false;
		}
		else if (permissionSelfAction) {
			permissionSelfActionCronOnly = false;
		}
		
		// Example: a caller holding only the self grant, on a table rule owned by another
		// principal, passes the table list check and then reaches actionErrorMessage, which throws
		// UNAUTHORIZED naming the table.
		if(alertRule.getType() != AlertType.CRON_ALERT){
			boolean permissionTableList = subject.isPermitted(String.format(
					    CONST_PERMISSION_TRIO,
					    LiveViewPermission.Type.TABLE,
					    LiveViewPermission.Action.LIST,
					    tableName
					));
			if(!permissionTableList){
				// Without the table list permission the table is reported as unknown rather than
				// forbidden.
				throw LiveViewExceptionType.UNKNOWN_TABLE.error(tableName);
			}
			
			if(permissionAction){
				return true;
			}else if(permissionActionCronOnly){
				return actionErrorMessage(action,tableName);
			}else if(permissionSelfAction){
				// The owner match compares the principal object with the stored owner string using
				// equals.
				if (!subject.getPrincipal().equals(alertRule.getOwner())) {
					return actionErrorMessage(action,tableName);
				}
			}else{
				return actionErrorMessage(action,tableName);
			}
			
		}else{//Cron Alert Rule
		    if(permissionAction || permissionActionCronOnly){
				return true;
			}
		    else if (!subject.getPrincipal().equals(alertRule.getOwner())) {
				return actionErrorMessage(action,tableName);
			}else if(permissionSelfAction || permissionSelfActionCronOnly){
				return true;
			}else{
				return actionErrorMessage(action,tableName);
			}
		}
		// Reached only through the self branch when the caller owns the rule.
		return true;
	}

	/**
	 * Time-based rules have no table, so null stands for them here and in the error messages.
	 */
	private String getTableNameIfNotCronAlert(
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule) {
        String tableName = null;
        if (alertRule.getType() != AlertType.CRON_ALERT){
        	tableName = alertRule.getAlertQueryConfig().getTable();
        }
        return tableName;
	}


	/**
	 * For SET, LIST and DELETE this does not return: it throws UNAUTHORIZED naming the table, or
	 * time-based alerts when the name is null. Only other actions yield false.
	 */
	private boolean actionErrorMessage(LiveViewPermission.Action action,String tableName) throws LiveViewException {
		switch (action) {
		case SET:
			if(tableName == null){
				throw LiveViewExceptionType.UNAUTHORIZED
				.error("You are not allowed to add or modify time-based alerts.");
			}else{
				throw LiveViewExceptionType.UNAUTHORIZED
				.error(String.format("%s: %s","You are not allowed to add or modify alerts in", tableName));
			}
		case LIST:
			if(tableName == null){
				throw LiveViewExceptionType.UNAUTHORIZED
				.error("You are not allowed to retrieve time-based alerts.");
			}else{
				throw LiveViewExceptionType.UNAUTHORIZED
				.error(String.format("%s: %s","You are not allowed to retrieve alerts in", tableName));
			}
		case DELETE:
			if(tableName == null){
				throw LiveViewExceptionType.UNAUTHORIZED
				.error("You are not allowed to delete time-based alerts.");
			}else{
				throw LiveViewExceptionType.UNAUTHORIZED
				.error(String.format("%s: %s","You are not allowed to delete alerts in", tableName));
			}
		default:
			return false;
		}
	}

	/**
     * Stores and registers an alert rule sent by the client.
     *
     * @param resp
     * @param session
     * @param alertRule
     * @throws LiveViewException
     */
    public void serviceSetAlertRule(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                              AbstractSession session,
                              com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule, Request req) throws LiveViewException {

        // Steps in order: authorize, default the type, apply the disabled-updates host rule, check
        // the version, keep the group for older clients, store the rule, set owner and row-level
        // predicates, register failing fast, save, then strip predicates from the reply.
        session.setLastRequest("set-alert-rule");

        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        authForAlerts(alertRule);
        // A missing type becomes QUERY_ALERT before the later steps read it.
        validateAlertType(alertRule);


        if (LiveViewProperties.Alerts.DISABLE_ALERT_UPDATES) {
            String host = session.getHost();

            // The same loopback-only exception as the REST path when alert updates are disabled.
            if (!"127.0.0.1".equals(host) && !"0:0:0:0:0:0:0:1".equals(host)) {
                throw LiveViewExceptionType.ALERTS_DISABLED.error();
            }
        }
        
        validateAlertVersion(alertRule);
        ensureAlertGroupIsNotChangedByOlderClients(session, alertRule);

        // create returns the stored Alert; its rule replaces the incoming one for the remaining
        // steps.
        Alert alert = (Alert) getAlertsStorage().create(new Alert(alertRule));
        alertRule = alert.getAlertRule();

        // Owner and predicates are set only for authenticated callers; registration that follows
        // fails fast, so an error leaves before the save and the stored predicates stay off the
        // reply.
        if (isAuthenticated) {
            if (LiveViewProperties.Alerts.ALERT_SET_CURRENT_USER) {
                alertRule.setOwner(subject.getPrincipal().toString());
            }

            accommodateIncomingAdditionalPredicate(subject, alertRule);
            
        }

        //fails fast
        validateAndAddTheAlert(alertRule, false, true);
        //save the rule
        getAlertsStorage().save(alert);

        com.melnodor.liveview.internal.protocol.jaxb.Response.SetAlertRule sar =
                new com.melnodor.liveview.internal.protocol.jaxb.Response.SetAlertRule();

        // The reply carries neither the query's nor the delete actions' additional predicates.
        accommodateOutgoingAdditionalPredicate(alertRule, true);
        
        sar.setAlertRule(alertRule);
        resp.setSetAlertRule(sar);
    }

	/**
	 * Clients lacking the ALERT_GROUP capability send no group, so for an existing guid the stored
	 * rule's group is copied onto the incoming rule; when the lookup fails the rule keeps what it
	 * had.
	 */
	private void ensureAlertGroupIsNotChangedByOlderClients(AbstractSession session,
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule)
			throws LiveViewException {
		List<com.melnodor.liveview.internal.protocol.jaxb.AlertRule> existingAlert = null;
		String alertGroup = null;
		if(! session.hasClientCapability(LiveViewClientCapability.ALERT_GROUP)){
        	if(alertRule.getGuid() != null){
        		Request.GetAlertRule glr = new Request.GetAlertRule();
        		glr.setGuid(alertRule.getGuid());
        		try{
        			existingAlert = authForListAlerts(glr, false);
        		}catch(LiveViewException e){
        			//do nothing, the 'spoofing' alert rule isn't real.
        		}
        	}
        	if(existingAlert != null){
        		alertGroup = existingAlert.get(0).getAlertGroup();
        		// keep the existing alert group, older clients do not send one
        		alertRule.setAlertGroup(alertGroup);
        	}
        } 
	}        

    /**
     * Runs only for authenticated callers. For query alerts with RLS on alert queries the table
     * name comes from the query config without a catalog lookup; for delete actions with RLS on
     * delete actions the target is looked up in the catalog. Only non-empty predicates are stored
     * on the rule.
     */
    private void accommodateIncomingAdditionalPredicate(Subject subject,
                com.melnodor.liveview.internal.protocol.jaxb.AlertRule rule) throws LiveViewException {
            // If we have an authenticated user, then we insert any additional predicate
            // on the request needed based on the table being queried.
            //
            if (subject.isAuthenticated()) {
                if ((LiveViewProperties.Server.LIVEVIEW_AUTH_RLS_ON_ALERT_QUERY) && 
                		(rule.getType() == AlertType.QUERY_ALERT)) {
                        String catalogedTable = getTableNameOffline(rule.getAlertQueryConfig());
                        if(rule.getAlertQueryConfig() == null) {
                            rule.setAlertQueryConfig(new com.melnodor.liveview.internal.protocol.jaxb.Query());
                        }
                        String additionalPredicate = getAdditionalPredicate(subject, catalogedTable);
                        if(additionalPredicate != null && ! additionalPredicate.isEmpty() ) {
                            // Let the alerts query do the filtering (not admin query)
                            rule.getAlertQueryConfig().setAdditionalPredicate(getAdditionalPredicate(subject, catalogedTable));
                        }
                }

                if ((LiveViewProperties.Server.LIVEVIEW_AUTH_RLS_ON_DELETE_ROWS_ACTION_QUERY) 
                		&& rule.getActions() != null) {
                    for (com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions.Action action : rule.getActions().getAction()) {
                        if (action.getDeleteAlert() != null) {
                            com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions.Action.DeleteAlert deal = action.getDeleteAlert();
                            CatalogedTable catalogedTable = getCatalogedTable(deal.getTable(), null);
                            String additionalPredicate = getAdditionalPredicate(subject, catalogedTable.getId());
                            if(additionalPredicate != null && ! additionalPredicate.isEmpty()) {
                                deal.setAdditionalPredicate(additionalPredicate);
                            }
                        }
                    }
                }
            }
    }

    /**
     * Clears the query's additional predicate whenever a query config exists, and the delete
     * actions' ones only when actionsAsWell is true.
     */
    private void accommodateOutgoingAdditionalPredicate(
            com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule, boolean actionsAsWell ) {
        
        if (alertRule.getAlertQueryConfig() != null) { 
            alertRule.getAlertQueryConfig().setAdditionalPredicate(null);
        }

        if (actionsAsWell && alertRule.getActions() != null) {
            for (com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions.Action action : alertRule.getActions().getAction()) {
                if (action.getDeleteAlert() != null) {
                    com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions.Action.DeleteAlert deal = action.getDeleteAlert();
                    deal.setAdditionalPredicate(null);
                }
            }
        }
    }

    /**
     * Unauthenticated callers pass. Otherwise the four SET grants go through checkPermissions,
     * each action kind needs its ALERT_ACTION permission, and a non-default group needs the
     * ALERT_GROUP SET permission.
     */
    private void authForAlerts(
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule)
			throws LiveViewException {
		Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();
        if(!isAuthenticated){
        	return;
        }

        String tableName = getTableNameIfNotCronAlert(alertRule);
        
        boolean permissionAlertSet = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.ALERT,
                LiveViewPermission.Action.SET,
                tableName
                ));
        boolean permissionAlertSetCronOnly = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
				LiveViewPermission.Type.ALERT,
				LiveViewPermission.Action.SET,
				CRON_ALERTS_ONLY
				));        
        boolean permissionAlertSetSelf = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
		        LiveViewPermission.Type.ALERT,
		        LiveViewPermission.Action.SET_SELF,
		        tableName
		        ));
        boolean permissionAlertSetSelfCronOnly = subject.isPermitted(String.format(
        		CONST_PERMISSION_TRIO,
				LiveViewPermission.Type.ALERT,
				LiveViewPermission.Action.SET_SELF,
				CRON_ALERTS_ONLY
				));
        
        checkPermissions(permissionAlertSet,
				permissionAlertSetCronOnly, permissionAlertSetSelf,
				permissionAlertSetSelfCronOnly, tableName, alertRule,
				subject, LiveViewPermission.Action.SET);

        checkAlertRuleActionPermissions(tableName, alertRule.getActions());
        if (!AlertService.isDefaultAlertGroup(alertRule.getAlertGroup())) {
            boolean permissionAlertSetAlertGroup = subject.isPermitted(String.format(
                        CONST_PERMISSION_TRIO,
                        LiveViewPermission.Type.ALERT_GROUP,
                        LiveViewPermission.Action.SET,
                        alertRule.getAlertGroup()));
            if(!permissionAlertSetAlertGroup){
                throw LiveViewExceptionType.UNAUTHORIZED
                .error("You are not allowed to set alerts to execute in the given alert group");
            }
        }
	}

    /**
     * Validates enabled rules, then registers. On failure a fail-fast call rethrows; otherwise the
     * rule is disabled, its status message records the error, it is removed from the service, and
     * false tells the caller the rule changed and should be saved.
     */
    private boolean validateAndAddTheAlert(	com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule, boolean sync, final boolean failFast)
            throws LiveViewException {
        try{

            if(alertRule.isEnabled()) {
                this.alertService.validateAlert(alertRule, false);
            }

            this.alertService.addAlert(alertRule, sync);
        } catch (LiveViewException e) {
            if(!failFast){
                LOG.debug("LiveViewServer: Error adding Alert", e);
                alertRule.setEnabled(false);
                alertRule.setStatusMessage(Msg.format("Not running because of exception: \"{0}\"", e.getMessage()));
                ((AlertService) this.alertService).removeAlert(alertRule, true);
            } else {
                throw e;
            }
            return false;
        }
        return true;
    }

	/**
	 * Defaults a missing type to QUERY_ALERT; any non-cron rule needs a query config with a table.
	 */
	private void validateAlertType(
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule)
			throws LiveViewException {
		if (alertRule.getType() != AlertType.CRON_ALERT){
            if (alertRule.getType() == null){
            	alertRule.setType(AlertType.QUERY_ALERT);
            }
            if (alertRule.getAlertQueryConfig() == null || alertRule.getAlertQueryConfig().getTable() == null){
            	throw LiveViewExceptionType.INVALID_REQUEST.error("Table and Alert query configuration are missing.");
            }
        }
	}
    /**
     * Only version number 1 is accepted; a rule without a version passes.
     */
    private void validateAlertVersion(
            com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule)
            throws LiveViewException {
        VersionType vt = alertRule.getVersion();
        if (vt == null) {
            vt= new VersionType();
            vt.setVersionNumber(1L);
            vt.setVersionString("LiveView 1.2");
        }else {
            if(vt.getVersionNumber() != 1L){
	            throw LiveViewExceptionType.ALERT_VERSION_MISMATCH
	            		.error(vt.getVersionNumber(),vt.getVersionString(),1L,"LiveView 1.2");
            }
        }
	}

    /**
     * Maps each action to its permission action, e.g. DeleteAlert to ALERT_ACTION_DELETE and
     * ExecJava to ALERT_ACTION_JAVA; the resulting permission is checked only for authenticated
     * callers.
     */
    private void checkAlertRuleActionPermissions(String tableName,
			com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions actions) throws LiveViewException {
		Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();
        LiveViewPermission.Action permissionAction = null;
        if(null != actions) {
            for (com.melnodor.liveview.internal.protocol.jaxb.AlertRule.Actions.Action a : actions.getAction()) {
                if (a.getDeleteAlert() != null) {
                    permissionAction = LiveViewPermission.Action.ALERT_ACTION_DELETE;
                } else if (a.getExecJava() != null) {
                    permissionAction = LiveViewPermission.Action.ALERT_ACTION_JAVA;
                } else if (a.getExecOsCommand() != null) {
                    permissionAction = LiveViewPermission.Action.ALERT_ACTION_OS_CMD;
                } else if (a.getPublishAlert() != null) {
                    permissionAction = LiveViewPermission.Action.ALERT_ACTION_PUBLISH;
                } else if (a.getSendEmail() != null) {
                    permissionAction = LiveViewPermission.Action.ALERT_ACTION_EMAIL;
                } else if (a.getLvPublishAlert() !=  null) {
                    permissionAction = LiveViewPermission.Action.ALERT_ACTION_LIVEVIEW_PUBLISH;
                } else if ( a.getSendTuple() != null) {
                    permissionAction = LiveViewPermission.Action.ALERT_ACTION_SEND_TUPLE;
                } else if (a.getInvokeHTTP() != null) {
                    permissionAction = LiveViewPermission.Action.ALERT_ACTION_INVOKE_HTTP;
                }
                if (permissionAction != null) {

                    // For a cron rule tableName is null, so the string stops after the action;
                    // otherwise the table is appended after a colon.
                    String permission = String.format(
                            "%s:%s%s",
                            LiveViewPermission.Type.ALERT_ACTION,
                            permissionAction,
                            (tableName == null ? "" : ":" + tableName));
                    if (isAuthenticated && !subject.isPermitted(permission)) {
                        throw LiveViewExceptionType.UNAUTHORIZED.
                                error(String.format("you are not permitted to set '%s' alert actions%s",
                                        permissionAction,
                                        (tableName == null ? "" : String.format(" on table '%s'", tableName))));
                    }

                }
            }
        }
	}


    /**
     * Fetch results of query from a polling client
     *
     * @param session           client session we are on
     * @param fetchQueryResults contains the qid for which we are returning results
     * @throws LiveViewException
     */
    public static void serviceFetchQueryResults(AbstractSession session,
                                                Request.FetchQueryResults fetchQueryResults) throws LiveViewException {

    	// Polling is not supported; every call records the request and raises
    	// POLLING_NOT_SUPPORTED_FOR_CLIENT.
    	session.setLastRequest("fetch-query-results");
        throw LiveViewExceptionType.POLLING_NOT_SUPPORTED_FOR_CLIENT.error();
    }

    /**
     * Receives and handles heartbeat messages from the client
     *
     * @param resp
     * @param session
     * @param sid
     */
    public static void serviceHeartbeat(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                                        AbstractSession session,
                                        String sid
    ) {
        // Only records the request and answers; service then refreshes the session's row.
        session.setLastRequest("heartbeat");

        if (LOG.isDebugEnabled()) {
            LOG.debug("Heartbeat: session={}", sid);
        }

        resp.setHeartbeat(new EmptyType());
    }

    /**
     * Disconnects a client, clears the client session.
     *
     * @param resp
     * @param session
     */
    public static void serviceDisconnect(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                                         AbstractSession session) {

    	// Closes the session, then answers with an empty disconnect element.
    	session.setLastRequest("disconnect");
        session.close();
        resp.setDisconnect(new EmptyType());
    }

    /**
     * Cancels a specified query, destroys it.
     *
     * @param resp
     * @param session
     * @param qid
     */
    public static void serviceCancelQuery(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                                          AbstractSession session,
                                          short qid) {

    	// Cancels the query with this id in the session and echoes the id back.
    	session.setLastRequest("cancel-query");
        session.cancelQuery(qid);

        com.melnodor.liveview.internal.protocol.jaxb.Response.CancelQuery cq = new com.melnodor.liveview.internal.protocol.jaxb.Response.CancelQuery();
        cq.setQid(qid);

        resp.setCancelQuery(cq);
    }

    /**
     * Executes a specified query from a client. Will get back
     * response according to the query type.
     *
     * @param resp
     * @param session
     * @param sid
     * @param execQuery
     * @param catalogedTable 
     *
     * @throws LiveViewException
     */
    public void serviceExecQuery(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                                 AbstractSession session,
                                 String sid,
                                 Request.ExecQuery execQuery,
                                 CatalogedTable catalogedTable,
                                 String additionalPredicate) throws LiveViewException {

        // Steps: resolve the query type, check the table is enabled and the client has its
        // required capabilities, parse with the row-level predicate, send the schema in the form
        // the client supports, assign or confirm the query id, validate capabilities, then run.
        session.setLastRequest("exec-query");
        com.melnodor.liveview.internal.protocol.jaxb.Response.ExecQuery execQueryResp =
                new com.melnodor.liveview.internal.protocol.jaxb.Response.ExecQuery();


        // if snapshot only, just get snapshot, else get snapshot and continuous.
        // consult catalog, to see if we have the right to get the query
        // create a queryModel which can be reused

        LiveViewQueryType lvqt = extractLVQueryType(execQuery);

        confirmTableIsEnabled(catalogedTable);
        // Required client capabilities come from the table; a client missing any is refused before
        // parsing.
        confirmClientCanHandleTable(session, catalogedTable);
    
        // The merged predicate from service is applied during parsing, so row-level filtering is
        // part of the query model.
        QueryModel queryModel = catalogedTable.parseQuery(execQuery.getValue(), lvqt, execQuery.isIncludeInternalFields(), additionalPredicate);



        // Clients with FULL_SCHEMA get the schema XML with key and data fields; others get the
        // plain schema type.
        if(session.hasClientCapability(LiveViewClientCapability.FULL_SCHEMA)) {
            execQueryResp.setSchemaXml(com.melnodor.liveview.client.internal.Util.toSchemaXmlType(queryModel.getFullSchema(),
                        queryModel.getKeyFields(), queryModel.getDataFields(),
                        session.getClientCapabilities()));
        } else {
            execQueryResp.setSchema(ConfigUtil.toSchemaType(queryModel.getSchema()));
        }

        // A missing id is assigned from the session's counter; a given id must not already be in
        // use in that session.
        if(execQuery.getQid() == null) {
            execQuery.setQid(session.nextQueryId());
        } else {
            session.confirmQueryIdUnused(execQuery.getQid());
        }
        execQueryResp.setQid(execQuery.getQid());

        validateQueryAgainstTableCapabilities(catalogedTable, queryModel, lvqt);

        getLockAndExecuteQuery(false, null, session, execQuery, queryModel, lvqt, catalogedTable);

        LOG.debug("Exec query: sid={}, type={}, query={}", sid, lvqt.toString(), execQuery.getValue());


        resp.setExecQuery(execQueryResp);
        resp.setStatus(ResponseStatusType.SUCCESS);
    }

    /**
     * Holds the session lock for the whole setup, so handler registration and listener attachment
     * do not interleave with other work that takes that lock.
     */
    private void getLockAndExecuteQuery(boolean adminQueryForKillActions, String action,
        AbstractSession session, Request.ExecQuery execQuery, QueryModel queryModel, LiveViewQueryType lvqt, CatalogedTable catalogedTable) throws LiveViewException {

        session.getLock().lock();

        boolean done = false;
        try {

            // A session closed before the lock was taken rejects the query.
            if (session.isClosed()) {
                throw LiveViewExceptionType.INVALID_SESSION.error(session.getId());
            }

            Table table = catalogedTable.getRuntimeTable();

            boolean snapshotOnly = lvqt == LiveViewQueryType.DELETE
                    || lvqt == LiveViewQueryType.SNAPSHOT;

            //////////////////////////////////////////////////////////////////////////////
            // query table

            String channelId = execQuery.getChannelId();
            AbstractQueryHandler queryHandler;

            // Kill actions get an admin handler, which needs a StreamingSession; other queries get
            // a normal handler.
            if(adminQueryForKillActions) {
                StreamingSession streamingSession = (StreamingSession) session;
                queryHandler = session.addAdminQueryHandler(channelId, execQuery.getQid(), queryModel, table, streamingSession, action, this);
            } else {
                queryHandler = session.addQuery(channelId,
                        execQuery.getQid(),
                        queryModel,
                        snapshotOnly,
                        table);
            }

            // The handler's row is inserted before the listener is attached; if attaching throws,
            // closing the endpoint is relied on to fire the query exception.
            sessionQueriesTable.insert(queryHandler);
            try {
                // this is a one time query.
                // The clients will get a table containing just the snapshot (for LiveView tables).
                // For non LiveView tables, this will yield query results.
                //
                table.addListener(queryHandler, lvqt, queryModel);
                done = true;
            } finally {
                if (!done) {
                    queryHandler.closeQueryEndPointHook(); //this is supposed to fire a query exception
                }
            }

        }finally{
            session.getLock().unlock();
        }
    }

    /**
     * Thows a LiveViewException if a table is disabled.
     *
     */
    public void confirmTableIsEnabled(CatalogedTable catalogedTable) throws LiveViewException {
        // Anything other than ENABLED, a null status included, raises TABLE_IS_DISABLED.
        if (!com.melnodor.liveview.client.Table.TableStatus.ENABLED.equals(catalogedTable.getStatus())) {
            throw LiveViewExceptionType.TABLE_IS_DISABLED.error(catalogedTable.getId());
        }
    }

    /**
     * Throws a LiveViewException if the table requires client
     * capabilities that are not in the session
     *
     */
    public void confirmClientCanHandleTable(
            AbstractSession session,
            CatalogedTable catalogedTable) throws LiveViewException {

        // Computes the required client capabilities the session lacks; any one remaining rejects
        // the table, listed in the error.
        EnumSet<LiveViewClientCapability> missingValues =
                EnumUtil.getMissingValues(session.getClientCapabilities(),
                        catalogedTable.getRequiredClientCapabilities());

        if (missingValues != null && !missingValues.isEmpty()) {
            throw LiveViewExceptionType.TABLE_REQUIRES_UNSUPPORTED_CAPABILITIES
                    .error(missingValues.toString());
        }
    }

    /**
     * Look up a table by name, extract name from query, or return null.
     *
     * @param tableName     user provided table name
     * @param queryString   user provided query, may have table names
     * @return  table looked up if it's a legit table
     *
     * @throws LiveViewException
     */
    public CatalogedTable getCatalogedTable(String tableName, String queryString)
            throws LiveViewException {
        // Resolution order: the given name; else the name QueryConfig extracts from the query
        // text; and if the catalog does not know it, the table the query parser finds. Returns
        // null when both name and query are null.
        CatalogedTable catalogedTable = null;
        if (tableName  == null && queryString != null) {
            tableName = QueryConfig.extractTableNameFromQueryString(queryString);
        }
        try {
            if (tableName != null) {
                catalogedTable = this.catalog.getCatalogedTable(tableName);
            }
        } catch (LiveViewException e) {
            // Only UNKNOWN_TABLE is swallowed, leaving room for the parser fallback; other catalog
            // errors propagate.
            if (e.getErrorCode() != LiveViewExceptionType.UNKNOWN_TABLE.getCode()) {
                throw e;
            }
        }
        //  Table name is missing from clients, reach into the queryString
        if (catalogedTable == null && queryString != null) {
            // Errors from this second lookup propagate, UNKNOWN_TABLE included.
            tableName = extractTableFromQuery(queryString);
            catalogedTable = this.catalog.getCatalogedTable(tableName);
        }
        return catalogedTable;
    }

    /**
     * Method for getting tables from a query
     *
     * @param query
     * @return
     * @throws LiveViewException
     */
    private CatalogedTable getCatalogedTable(Query query) throws LiveViewException  {
        // Resolves from a protocol Query's table and query string.
        return this.getCatalogedTable(query.getTable(), query.getQueryString());
    }

    /**
     * Works without the catalog: takes the given table name or the one the parser finds in the
     * query string, and raises UNKNOWN_TABLE when neither yields a non-empty name.
     */
    public String getTableNameOffline(Query query) throws LiveViewException  {
        String tableName = query.getTable();
        String queryString =  query.getQueryString();

        if (tableName == null && queryString != null) {
            tableName = extractTableFromQuery(queryString);
        }
        if(tableName != null && !tableName.isEmpty()) {
            return tableName;
        }
        throw LiveViewExceptionType.UNKNOWN_TABLE.error("null");
    }

    /**
     * Extracts the table from query. Runs a QueryParser off of the query string, but does not parse
     * the query just pull the table out an leave.
     *
     * @param queryString
     * @return
     * @throws LiveViewException 
     */
    private String extractTableFromQuery(String queryString) throws LiveViewException {
        // Parses as a snapshot query with no cataloged table, passing a fixed list of function
        // names to the parser, and keeps only the table name from the model.
        QueryParser queryParser = new QueryParser(queryString);
        QueryModel queryModel = queryParser.parse(null, LiveViewQueryType.SNAPSHOT, "getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep", null);
        String tableName = queryModel.getTable();
        return tableName;
    }

    /**
     * Method for extracting query type enum object for a requested query.
     *
     * @param execQuery
     * @return
     */
    public static LiveViewQueryType extractLVQueryType(Request.ExecQuery execQuery) {
        // A query not marked snapshot-only becomes SNAPSHOT_AND_CONTINUOUS whatever its type; a
        // snapshot-only one follows its type, with null meaning SNAPSHOT. E.g. snapshotOnly true
        // with CONTINUOUS yields CONTINUOUS.
        LiveViewQueryType lvqt = LiveViewQueryType.SNAPSHOT;

        if (!execQuery.isSnapshotOnly()) {
            lvqt = LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS;
        } else if (execQuery.getQueryType() == null || execQuery.getQueryType() == QueryType.SNAPSHOT) {
            lvqt = LiveViewQueryType.SNAPSHOT;
        } else if (execQuery.getQueryType() == QueryType.CONTINUOUS) {
            lvqt = LiveViewQueryType.CONTINUOUS;
        } else if (execQuery.getQueryType() == QueryType.SNAPSHOT_AND_CONTINUOUS) {
            lvqt = LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS;
        } else if (execQuery.getQueryType() == QueryType.DELETE) {
            lvqt = LiveViewQueryType.DELETE;
        }
        return lvqt;
    }

    /**
     * Generates the schema for a given query.
     *
     * @param resp
     * @param session
     * @param describeQuery
     * @throws LiveViewException
     */
    public void serviceDescribeQuery(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                                     AbstractSession session,
                                     Request.DescribeQuery describeQuery) throws LiveViewException {
        // Parses as a snapshot to obtain the schema and the query components without running the
        // query.
        session.setLastRequest("describe-query");
        com.melnodor.liveview.internal.protocol.jaxb.Response.DescribeQuery describeQueryResp =
                new com.melnodor.liveview.internal.protocol.jaxb.Response.DescribeQuery();

        CatalogedTable catalogedTable = getCatalogedTable(describeQuery.getTableName(), describeQuery.getValue());
        confirmTableIsEnabled(catalogedTable);
        confirmClientCanHandleTable(session, catalogedTable);
        QueryModel queryModel = catalogedTable.parseQuery(describeQuery.getValue(),
                LiveViewQueryType.SNAPSHOT,
                describeQuery.isIncludeInternalFields(), null);


        // set schema
        if(session.hasClientCapability(LiveViewClientCapability.FULL_SCHEMA)) {
            describeQueryResp.setSchemaXml(com.melnodor.liveview.client.internal.Util.toSchemaXmlType(queryModel.getFullSchema(),
                        queryModel.getKeyFields(), queryModel.getDataFields(),
                        session.getClientCapabilities()));
        } else {
            describeQueryResp.setSchema(ConfigUtil.toSchemaType(queryModel.getSchema()));
        }

        // Only the query option checks apply here; the query type is not checked.
        validateQueryAgainstTableCapabilities(catalogedTable, queryModel);

        // set additional query config
        describeQueryResp.setAlertQueryConfig(jaxbQueryFromQueryModel(queryModel,
                describeQuery.isIncludeInternalFields()));


        resp.setDescribeQuery(describeQueryResp);
    }

    /**
     * Each query option the model uses needs the matching table capability; the first one missing
     * raises QUERY_OPTION_NOT_SUPPORTED naming the option and the table.
     */
    private void validateQueryAgainstTableCapabilities(
            final CatalogedTable catalogedTable,
            final QueryModel queryModel) throws LiveViewException {
        EnumSet<LiveViewTableCapability> tableCapabilities = catalogedTable.getCapabilities();

        if (queryModel.hasOrderBy()
                && !tableCapabilities.contains(LiveViewTableCapability.TOP_N_QUERIES)) {
            throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED
                    .error("Top N", catalogedTable.getId());
        }
        if (queryModel.hasTimeWindowedPredicate()
                && !tableCapabilities.contains(LiveViewTableCapability.TIME_WINDOWED_QUERIES)) {
            throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED
                    .error("Time Windowed", catalogedTable.getId());
        }
        if (queryModel.hasTemporalPredicate()
                && !tableCapabilities.contains(LiveViewTableCapability.TIME_DELAYED_QUERIES)) {
            throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED
                    .error("Time Delayed", catalogedTable.getId());
        }
        if (queryModel.isAggQuery()
                && !tableCapabilities.contains(LiveViewTableCapability.AGGREGATE_QUERIES)) {
            throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED
                    .error("Aggregate", catalogedTable.getId());
        }
        if (queryModel.hasPivot()
                && !tableCapabilities.contains(LiveViewTableCapability.PIVOT_QUERIES)) {
            throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED
                    .error("Pivot", catalogedTable.getId());
        }
        // Having is checked only for aggregate queries.
        if (queryModel.isAggQuery() && queryModel.hasHaving()
                && !tableCapabilities.contains(LiveViewTableCapability.HAVING_QUERIES)) {
            throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED
                    .error("Having", catalogedTable.getId());
        }
    }

    // TODO: used in rest code, reconsider param types
    public void validateQueryAgainstTableCapabilities(
            final CatalogedTable catalogedTable,
            final QueryModel queryModel,
            final LiveViewQueryType lvqt)
            throws LiveViewException {
        // Checks the query type first, then the options. DELETE needs the DELETE capability and
        // must pass validateDeleteRequest, the streaming types need CONTINUOUS, and a snapshot may
        // not use a time delay.
        EnumSet<LiveViewTableCapability> tableCapabilities = catalogedTable.getCapabilities();


        if (lvqt == LiveViewQueryType.DELETE) {
            if (!tableCapabilities.contains(LiveViewTableCapability.DELETE)) {
                throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED
                        .error("Delete", catalogedTable.getId());
            }

            validateDeleteRequest(queryModel);
        } else if (lvqt == LiveViewQueryType.CONTINUOUS || lvqt == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS) {
            if (!tableCapabilities.contains(LiveViewTableCapability.CONTINUOUS)) {
                throw LiveViewExceptionType.QUERY_OPTION_NOT_SUPPORTED
                        .error("Continuous", catalogedTable.getId());
            }
        } else if (lvqt == LiveViewQueryType.SNAPSHOT) {
            if (queryModel.hasTemporalPredicate()) {
                throw LiveViewExceptionType.INVALID_QUERY
                        .error("Snapshot-only queries can not use a time-delay modifier");
            }
        }

        validateQueryAgainstTableCapabilities(catalogedTable, queryModel);
    }


    /**
     * Utility function for translating internal query model into jaxb
     * query model.
     *
     * @param queryModel
     * @param includeInternal
     * @return
     * @throws LiveViewException
     */
    public Query jaxbQueryFromQueryModel(QueryModel queryModel,
                                         boolean includeInternal) throws LiveViewException {
        // The query model does not carry whether a query has or does not have
        // certain options, so each option is checked here one by one.

        Query query = new Query();
        // The limit is copied unconditionally; the delay defaults to 0 when there is no temporal
        // predicate.
        query.setLimit(queryModel.getLimit());
        if (queryModel.hasPredicate()) {
            query.setPredicate(queryModel.getPredicate());
        }
        if (queryModel.hasHaving()) {
            query.setHaving(queryModel.getHaving());
        }
        if (queryModel.hasTemporalPredicate()) {
            query.setPredicateDelayInMillis(queryModel.getTemporalPredicateComponent());
        } else {
            query.setPredicateDelayInMillis(0L);
        }

        query.setQueryType(WebServiceQuery.getQueryType(queryModel.getQueryType()));

        // Models backed by a cataloged table report its id; others report the table name parsed
        // from the text.
        if (queryModel instanceof QueryModelBase) {
            query.setTable(((QueryModelBase)queryModel).getCatalogedTable().getId());
        } else {
            query.setTable(queryModel.getTable());
        }

        if (queryModel.hasPivot()) {
            query.setPivotAggExpr(queryModel.getPivotAggExpression());
            query.setPivotFor(queryModel.getPivotField());
            query.setPivotValues(queryModel.getPivotValues());
        }
        query.setIncludeInternal(includeInternal);
        query.setIsAggregate(queryModel.isAggQuery());
        query.setProjection(queryModel.getProjection());

        if (queryModel.hasTimeWindowedPredicate()) {
            TimeWindowType timeWindow = new TimeWindowType();
            timeWindow.setTimstampField(queryModel.getTimestampField());
            timeWindow.setWindowStartExpr(queryModel.getWindowStartExpr());
            timeWindow.setWindowEndExpr(queryModel.getWindowEndExpr());
            query.setTimeWindow(timeWindow);
        }
        if (queryModel.hasOrderBy()) {
            OrderByType orderBy = new OrderByType();
            // The order-by element repeats the query limit, and directions are added in the order
            // traverseOrderDefinition visits the fields.
            orderBy.setLimit(queryModel.getLimit());
            List<OrderByType.Directions> directions = orderBy.getDirections();

            OrderDefinition orderDef = queryModel.getOrderDefinition();
            orderDef.traverseOrderDefinition(new OrderDefinition.OrderDefinitionVisitor() {
                @Override
                public void accept(String field, OrderDefinition.Direction dir) {
                    OrderByType.Directions def = new OrderByType.Directions();
                    def.setField(field);
                    def.setDirection(dir == OrderDefinition.Direction.ASCENDING ? DirectionType.ASC : DirectionType.DESC);
                    directions.add(def);
                }
            });
            query.setOrderBy(orderBy);
        }
        // Group-by expressions are copied in the order the model lists them.
        if (queryModel.hasGroupBy()) {
            query.setGroupBy(new GroupByType());
            List<String> fields = query.getGroupBy().getGroupByExprs();
            fields.addAll(queryModel.getGroupBy());
        }
        return query;
    }

    /**
     * Describes table or tables if no table given.
     *
     * @param resp
     * @param session
     * @param requestTableSettings
     * @throws LiveViewException
     */
    public void serviceDescribeTables(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                                      AbstractSession session,
                                      Request.DescribeTables requestTableSettings) throws LiveViewException {
         // With a name, only the list permission on that table is checked before it is described;
         // without one, every table the caller may list is described, system tables only when
         // requested.
         session.setLastRequest("describe-tables");
        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();
        com.melnodor.liveview.internal.protocol.jaxb.Response.DescribeTables dt = new com.melnodor.liveview.internal.protocol.jaxb.Response.DescribeTables();
        if (requestTableSettings.getName() != null) {
            if (isAuthenticated && !hasListTablePermission(subject, requestTableSettings.getName())) {
                throw LiveViewExceptionType.UNAUTHORIZED.
                        error(String.format("You are not permitted access to %s, or it does not exist",
                                requestTableSettings.getName()));
            }
            dt.getTable().add(Util.toTable(this.catalog.getCatalogedTable(requestTableSettings.getName()), requestTableSettings.isIncludeInternalFields()));
        } else {
            for (CatalogedTable catT : this.catalog.getTables()) {
                if(! requestTableSettings.isIncludeSysTables() && catT.isSystemTable()){
                    continue;
                }
                if(isAuthenticated && !hasListTablePermission(subject, catT.getId())) {
                    continue;
                }
                dt.getTable().add(Util.toTable(catT, requestTableSettings.isIncludeInternalFields()));
            }

            // As in the REST list, an empty result without the general list permission is reported
            // as unauthorized, unauthenticated callers included.
            if(dt.getTable().isEmpty() && !hasListTablePermission(subject, null)){
                throw LiveViewExceptionType.UNAUTHORIZED.error("you are not permitted to list LiveView tables");
            }
        }
        resp.setDescribeTables(dt);
    }

    /**
     * True when the caller holds TABLE LIST on the named table or the general TABLE LIST; a null
     * name checks only the general one.
     */
    private boolean hasListTablePermission(Subject subject, String tablename) {
        if(tablename != null) {
            String listTablePermission = String.format(CONST_PERMISSION_TRIO,
                    LiveViewPermission.Type.TABLE,
                    LiveViewPermission.Action.LIST,
                    tablename
            );
            if(subject.isPermitted(listTablePermission)) {
                return true;
            }
        }

        String listTablePermission = String.format(CONST_PERMISSION_DUO,
                LiveViewPermission.Type.TABLE,
                LiveViewPermission.Action.LIST
        );
        if(subject.isPermitted(listTablePermission)) {
            return true;
        }
        return false;
    }

    /**
     * Needs table list rights first, then ALERT LIST on the named table or in general.
     */
    private boolean hasListAlertPermission(Subject subject, String tablename) {
        if(!hasListTablePermission(subject, tablename)) {
            return false;
        }

        if(tablename != null) {
            String listAlertPermission = String.format(CONST_PERMISSION_TRIO,
                    LiveViewPermission.Type.ALERT,
                    LiveViewPermission.Action.LIST,
                    tablename
            );
            if (subject.isPermitted(listAlertPermission)) {
                return true;
            }
        }
        String listAlertPermission = String.format(CONST_PERMISSION_DUO,
                LiveViewPermission.Type.ALERT,
                LiveViewPermission.Action.LIST
        );

        if (subject.isPermitted(listAlertPermission)) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * True if the general alert list permission holds or any cataloged table grants it; stops at
     * the first match.
     */
    private boolean hasListAlertPermissionOnAnyTable(Subject subject) {
        if(hasListAlertPermission(subject, null)) {
            return true;
        }
        for (CatalogedTable catT : this.catalog.getTables()) {
            if (hasListAlertPermission(subject, catT.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a session for the client.
     *
     * @param req
     * @param resp
     * @param sid
     * @throws LiveViewException
     */
    public void serviceConnect(Request req,
                               com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                               String sid) throws LiveViewException {

        //Lock while starting
        if (this.state.get() == ServerState.STARTING) {
            // During STARTING, waits on the latch for up to the client's timeout; an interrupt
            // ends the wait early and restores the thread's interrupt flag.
            try {
                this.notStartedLatch.await(req.getConnect().getTimeoutMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // After the wait, STOPPED and a server still starting are reported with different errors,
        // so clients can tell shutdown from slow startup.
        if (this.state.get() == ServerState.STOPPED) {
            throw LiveViewExceptionType.SERVER_WAS_STOPPED.error();
        }

        if (this.state.get() != ServerState.STARTED) {
            throw LiveViewExceptionType.SERVER_NOT_STARTED.error();
        }

        AbstractSession session = null;
        // Locked on the map so the size check and insert act together; a repeated connect for a
        // live sid reuses its session and only logs.
        synchronized (sessions) {
            if (sessions.containsKey(sid)) {
                LOG.debug("Active session {} called connect again", sid);
            } else {
                // The limit counts connected protocol sessions only; e.g. with a maximum of 10 and
                // 10 sessions registered, the 11th connect is refused.
                if (sessions.size() >= this.config.getMaxSessions()) {
                    throw LiveViewExceptionType.MAX_SESSIONS_EXCEEDED.error(this.config.getMaxSessions());
                }

                // create new session
                try {
                    // Both binary byte orders share BinaryStreamingSession, which receives the
                    // type to tell them apart; polling and unlisted types are rejected.
                    ClientType type = req.getConnect().getClientType();
                    switch (type) {
                        case POLLING:
                            throw LiveViewExceptionType.POLLING_NOT_SUPPORTED_FOR_CLIENT.error();
                        case STREAMING_BINARY_BIG:
                            session = new BinaryStreamingSession(this, SecurityUtils.getSubject(), type, req.getConnect().getClientInfo(),
                                    this.sessionsTable, this.sessionQueriesTable, this.sessionsPublishersTable);
                            break;
                        case STREAMING_BINARY_LITTLE:
                            session = new BinaryStreamingSession(this, SecurityUtils.getSubject(), type, req.getConnect().getClientInfo(),
                                    this.sessionsTable, this.sessionQueriesTable, this.sessionsPublishersTable);
                            break;
                        case WEBSOCKETS:
                            session = new WebsocketsSession(this, SecurityUtils.getSubject(), type, req.getConnect().getClientInfo(),
                                    this.sessionsTable, this.sessionQueriesTable, this.sessionsPublishersTable);
                            break;
                        default:
                            throw new IllegalStateException();
                    }
                    // Entered in the map before its system-table row is inserted.
                    sessions.put(sid, session);

                    if (ATMOSPHERE_DEBUG) {
                        LOG.info("--------- Session created: id={}, principal={}, host={}",
                                sid,
                                session.getSubject().getPrincipal(),
                                session.getSubject().getSession().getHost());
                    }


                    // insert session

                    session.setLastRequest("connect");

                    this.sessionsTable.insert(session);


                    // Also stored on the Shiro session, where getAbstractSession finds it.
                    SecurityUtils.getSubject().getSession().setAttribute(AbstractSession.class.getName(), session);
                } catch (UnknownSessionException e) {
                    // A Shiro session that vanished during setup is reported as INVALID_SESSION.
                    throw LiveViewExceptionType.INVALID_SESSION.error(sid);
                }
                LOG.debug("New session: id={}, principal={}, host={}",
                        sid,
                        SecurityUtils.getSubject().getPrincipal(),
                        SecurityUtils.getSubject().getSession().getHost());
            }
        }
        com.melnodor.liveview.internal.protocol.jaxb.Response.Connect connectResp =
                new com.melnodor.liveview.internal.protocol.jaxb.Response.Connect();
        connectResp.setUniqueId(sid);
        // Unauthenticated callers get an empty user name.
        connectResp.setUsername(SecurityUtils.getSubject().isAuthenticated() ? String.valueOf(SecurityUtils.getSubject().getPrincipal()) : "");
        resp.setConnect(connectResp);
    }

    /**
     * Creates a RestV1Session for one REST call: it gets a system-table row and is stored on the
     * Shiro session, but is not entered in the sessions map or counted against the session limit.
     * A missing client info becomes UNKNOWN followed by the sid.
     */
    public AbstractSession createEmpheralSession(String clientInfo) {

        String sid = SecurityUtils.getSubject().getSession().getId().toString();

        if(clientInfo == null) {
            clientInfo = "UNKNOWN " + sid;
        }

        AbstractSession session = new RestV1Session(this, SecurityUtils.getSubject(), ClientType.REST_V_1, clientInfo,
                this.sessionsTable, this.sessionQueriesTable, this.sessionsPublishersTable);

        session.setLastRequest("connect");

        this.sessionsTable.insert(session);

        SecurityUtils.getSubject().getSession().setAttribute(AbstractSession.class.getName(), session);
        LOG.debug("New empheral session: id={}, principal={}, host={}",
                sid,
                SecurityUtils.getSubject().getPrincipal(),
                SecurityUtils.getSubject().getSession().getHost());

        return session;
    }

    /**
     * Needs a registered session for the caller, which records the request before the flag
     * changes.
     */
    public boolean stopNewSessionsService(boolean stopSessions) throws LiveViewException {
         getSession().setLastRequest("stop-new-sessions");
        return stopNewSessions(stopSessions);
    }

    /**
     * Only toggles the connect flag: true blocks new connects, false allows them; open sessions
     * are left alone and the result is true in both cases.
     */
    private boolean stopNewSessions(boolean stopSessions) throws LiveViewException  {
        if (stopSessions) {
            NEW_CONNECTIONS_ALLOWED = false;
        } else {
            NEW_CONNECTIONS_ALLOWED = true;
        }
        return true;

    }

    /**
     * Records the action on the caller's session, then closes the target session.
     */
    public boolean killSessionService(String sessionToKillID) throws LiveViewException {
        getSession().setLastRequest("kill-session");
        return killSession(sessionToKillID);
    }

    public boolean killQueryAdministrativeService(String sessionID, Short queryId) throws LiveViewException {
        getSession().setLastRequest("kill-query");
        return killQuery(sessionID, queryId, LiveViewExceptionType.KILL_QUERY_ADMINISTRATIVE_KILL.error());
    }

    public boolean killPublisherService(String sessionId, long publisherId, boolean addToBlacklist) throws LiveViewException, InterruptedException {
        getSession().setLastRequest("kill-publisher");
        return killPublisher(sessionId, publisherId, addToBlacklist,
                LiveViewExceptionType.KILL_PUBLISHER_ADMINISTRATIVE_KILL_.error(publisherId));
    }

    /*
        returns true if session killed, errors if not
     */
    private boolean killSession(String sessionToKillID) throws LiveViewException {
        // Both sessions must be registered; a caller may not kill its own session, with ids
        // compared ignoring case.
        AbstractSession sessionToKill = null;
        sessionToKill = getSession(sessionToKillID);
        String currentSessionID = getSession().getId();
        if(currentSessionID.equalsIgnoreCase(sessionToKill.getId())){
            throw LiveViewExceptionType.SESSION_TRYING_TO_KILL_SELF.error(currentSessionID);
        }
        sessionToKill.close();
        return true;
    }

    /**
     * A null exception closes the query quietly; otherwise the query is ended by delivering that
     * exception to its client.
     */
    public boolean killQuery(String sessionID, Short queryId, LiveViewException exceptionToBeSentToClient)throws LiveViewException {
        AbstractSession sessionWithQuery = null;
        AbstractQueryHandler queryHandler = null;
        sessionWithQuery = getSession(sessionID);
        queryHandler = sessionWithQuery.getQueryHandler(queryId);

        // if no exception then really do a clean shutdown
        if(exceptionToBeSentToClient == null){
            return killQuery(queryHandler,null);
        }else {
            //if exception is to be sent then kill it via exception route
            return killQuery(queryHandler, new QueryExceptionEvent(queryHandler,exceptionToBeSentToClient));
        }

    }

    /**
     * The exception route first marks the handler to close on its first exception; if that fails
     * the id is reported as not valid, and otherwise the exception is raised to end the query.
     */
    public boolean killQuery(AbstractQueryHandler queryHandler, QueryExceptionEvent queryExceptionEvent) throws LiveViewException {
        //close the query
        if (queryExceptionEvent == null) {
            queryHandler.closeQueryEndPointHook();
            return true;
        } else {
        // if exception is to be sent then kill it via exception route
            boolean didClose = queryHandler.setCloseOnFirstExceptionSeen();
            if (!didClose) {
                throw LiveViewExceptionType.NOT_A_VALID_QUERY_ID.error(queryHandler.getQid());
            }
            queryHandler.exceptionRaised(queryExceptionEvent);
            return true;
        }
    }

    /**
     * With addToBlacklist, the publisher's name goes onto the session's killed-publisher list
     * before the publisher is closed with the given exception.
     */
    public boolean killPublisher(String sessionId, long publisherId, boolean addToBlacklist, LiveViewException exKill) throws LiveViewException, InterruptedException {
        AbstractSession sessionWithPublisher = null;
        AbstractSessionTablePublisher publisher = null;
        sessionWithPublisher = getSession(sessionId);
        publisher = sessionWithPublisher.getPublisher(publisherId);

        if(addToBlacklist) {
            sessionWithPublisher.addToKilledPublisherList(publisher.getPublisher().getName());
        }

        return killPublisher(publisher, exKill);
    }

    /**
     * Looks the publisher up by name in the given session and closes it with exKill, which may be
     * null.
     */
    public boolean killPublisher (String sessionId, String publisherName, LiveViewException exKill) throws LiveViewException{
        return killPublisher((getSession(sessionId).getPublisher(publisherName)),exKill);
    }

    /**
     * Closes with the given exception and reports true; lookup failures arise in the callers.
     */
    private boolean killPublisher(AbstractSessionTablePublisher publisher, LiveViewException ex) throws LiveViewException {
        //close the publisher
        publisher.close(ex);
        return true;
    }

    /**
     * Runs an administrative snapshot over the system table mapped to action, through an admin
     * query handler on the caller's session, and answers with the query id and schema. Internal
     * fields are included, and the session must be a StreamingSession.
     */
    public com.melnodor.liveview.internal.protocol.jaxb.Response killsWithPredicate(Request request, String action) throws LiveViewException{
        // setting the query
        String tableName = killingActions.get(action);
        com.melnodor.liveview.internal.protocol.jaxb.Response.ExecQuery execQueryResp = new com.melnodor.liveview.internal.protocol.jaxb.Response.ExecQuery();

        AbstractSession session = getSession();

        session.setLastRequest(action);

        Request.ExecQuery execQuery = request.getExecQuery();
        execQuery.setTableName(tableName);

        execQuery.setSnapshotOnly(true);

        LiveViewQueryType liveViewQueryType = LiveViewQueryType.SNAPSHOT;

        // get the query ID
        if(execQuery.getQid() == null) {
            execQuery.setQid(session.nextQueryId());
        } else {
            session.confirmQueryIdUnused(execQuery.getQid());
        }
        execQueryResp.setQid(execQuery.getQid());

        // With an unmapped action the table name is null and the query text decides the table.
        CatalogedTable catalogedTable = getCatalogedTable(tableName, execQuery.getValue());

        // Parsed with internal fields and without a row-level predicate.
        QueryModel queryModel = catalogedTable.parseQuery(execQuery.getValue(), liveViewQueryType, true, null);

        if(session.hasClientCapability(LiveViewClientCapability.FULL_SCHEMA)) {
            execQueryResp.setSchemaXml(com.melnodor.liveview.client.internal.Util.toSchemaXmlType(queryModel.getFullSchema(),
                    queryModel.getKeyFields(), queryModel.getDataFields(),
                    session.getClientCapabilities()));
        } else {
            execQueryResp.setSchema(ConfigUtil.toSchemaType(queryModel.getSchema()));
        }

        // get lock, prep the response, run the query
        getLockAndExecuteQuery(true, action, session, execQuery, queryModel, liveViewQueryType, catalogedTable);


        LOG.debug("Exec query: sid={}, type={}, query={}",
                SecurityUtils.getSubject().getSession().getId().toString(),
                liveViewQueryType.toString(),
                execQuery.getValue());

        com.melnodor.liveview.internal.protocol.jaxb.Response resp = new com.melnodor.liveview.internal.protocol.jaxb.Response();
        resp.setStatus(ResponseStatusType.SUCCESS);
        resp.setExecQuery(execQueryResp);
        resp.setRequest(request);
        return resp;
    }

    /**
     * Returns the session stored on the Shiro session by serviceConnect or createEmpheralSession,
     * or null when neither ran for it.
     */
    public static AbstractSession getAbstractSession(){
        return (AbstractSession) SecurityUtils.getSubject().getSession().getAttribute(AbstractSession.class.getName());
    }

    public static boolean clientHasCapability(LiveViewClientCapability capability) {
        return getAbstractSession().hasClientCapability(capability);
    }

    /**
     * Checks the SET permission on the name before the server state, then pins version 1 and
     * always creates a new workspace holding the zipped content.
     */
    public  com.melnodor.liveview.internal.protocol.jaxb.Response handleAddWorkspace(
            String serializedSetWorkspaceRequest,
            final InputStream zippedWorkspaceInputStream
    ) throws LiveViewException {
        getSession().setLastRequest("add-workspace");
        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        Request request = LiveViewServer.unMarshallRequest(serializedSetWorkspaceRequest);
        WorkspaceJAXBObject workspaceJAXBObject = request.getSetWorkspace().getWorkspaceJAXBObject();
        String workspaceName = workspaceJAXBObject.getName();
        String permission = String.format(
                CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.WORKSPACE,
                LiveViewPermission.Action.SET,
                workspaceName);
        if (isAuthenticated && !subject.isPermitted(permission)) {
            throw LiveViewExceptionType.UNAUTHORIZED.
                    error(String.format("you are not permitted to upload workspace '%s'", workspaceName));
        }

        com.melnodor.liveview.internal.protocol.jaxb.Response  resp =  new com.melnodor.liveview.internal.protocol.jaxb.Response();
        resp.setStatus(ResponseStatusType.SUCCESS);
        resp.setRequest(request);

        if(this.state.get() != ServerState.STARTED) {
            throw  LiveViewExceptionType.SERVER_NOT_STARTED.error();
        }

        Integer persistedVersion = workspaceJAXBObject.getPersistedVersion();
        if(persistedVersion == null) {
            workspaceJAXBObject.setPersistedVersion(1);
        } else if(persistedVersion != 1) {
            throw LiveViewExceptionType.WORKSPACE_VERSION_MISMATCH.error(persistedVersion, 1);
        }
        WorkSpace workSpaceModel = (WorkSpace) getWorkspaceStorage().create(new WorkSpace(workspaceJAXBObject, zippedWorkspaceInputStream));

        com.melnodor.liveview.internal.protocol.jaxb.Response.SetWorkspace respSetWorkspace = new com.melnodor.liveview.internal.protocol.jaxb.Response.SetWorkspace();
        respSetWorkspace.setWorkspaceJAXBObject(workSpaceModel.getWorkSpaceMetadata());
        resp.setSetWorkspace(respSetWorkspace);
        return resp;
    }

    /**
     * With no user, one workspace by guid, refused with UNAUTHORIZED when GET is denied; with a
     * user, search results lacking the GET permission are dropped without error.
     */
    private void serviceGetWorkspace(Request req, com.melnodor.liveview.internal.protocol.jaxb.Response resp, AbstractSession session) throws LiveViewException {
        session.setLastRequest("get-workspace");
    	List<WorkspaceJAXBObject> jaxbObjects = new ArrayList<>();
    	
        Request.GetWorkspace reqGetWorkspace = req.getGetWorkspace();
        String user = reqGetWorkspace.getUser();

        if (user == null) {
            String guid = reqGetWorkspace.getGuid();
            if (guid == null || guid.isEmpty()) {
               throw LiveViewExceptionType.WORKSPACE_GET_DATA_MISSING.error("User and ID can not both be null");
            } else {
               BaseModel fetched = getWorkspaceStorage().loadById(guid);
                if( fetched == null) {
                    throw LiveViewExceptionType.WORKSPACE_NOT_FOUND.error(guid);
                }
                WorkspaceJAXBObject metadata = ((WorkSpace)fetched).getWorkSpaceMetadata();
                if (!authWorkSpace(SecurityUtils.getSubject(), LiveViewPermission.Action.GET, metadata.getName())) {
                    throw LiveViewExceptionType.UNAUTHORIZED.error(String.format("you are not permitted to get workspace '%s'", metadata.getName()));
                }
                jaxbObjects.add(metadata);
            }
        } else {            
            Subject subject = SecurityUtils.getSubject();
            SearchQuery searchQuery = new SearchQuery();
            searchQuery.addCondition("user", SearchCondition.OPERATOR.EQUAL_TO, user);
            jaxbObjects.addAll(
                    getWorkspaceStorage().search(searchQuery).stream().map(s -> ((WorkSpace)s).getWorkSpaceMetadata()).filter(workSpace ->authWorkSpace(subject, LiveViewPermission.Action.GET, workSpace.getName())).collect(Collectors.toList()));
        }

       com.melnodor.liveview.internal.protocol.jaxb.Response.GetWorkspace respGetWorkspace = new com.melnodor.liveview.internal.protocol.jaxb.Response.GetWorkspace();
        respGetWorkspace.getWorkspaceJAXBObject().addAll(jaxbObjects);
        resp.setGetWorkspace(respGetWorkspace);
    }

    /**
     * Denies only an authenticated caller lacking the WORKSPACE permission for this action and
     * name; unauthenticated callers pass.
     */
    private boolean authWorkSpace(Subject subject, LiveViewPermission.Action action, String workspaceName) {
        String getWorkspacePermission = String.format(
                CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.WORKSPACE,
                action,
                workspaceName);
        boolean isAuthenticated = subject.isAuthenticated();
        if (isAuthenticated && !subject.isPermitted(getWorkspacePermission)) {
            return false;
        }
        return true;
    }

    // row level security predicate for the subject on the given table, if RLS is enabled
    private String getAdditionalPredicate(Subject subject, String tableName) {
        // Yields null when there is no subject, it is unauthenticated or RLS is off; otherwise the
        // Shiro helper supplies the predicate.
        if (subject != null && subject.isAuthenticated() && LiveViewProperties.Server.LIVEVIEW_AUTH_RLS) {
            String rlsPredicate = getRlsShiroHelper().getPredicate(subject,tableName);
            return rlsPredicate;
        }else
        return null;
    }

    /**
     * Returns the zipped content of a stored workspace after the GET check on its name; an unknown
     * guid raises WORKSPACE_NOT_FOUND.
     */
    public InputStream handleGetZippedWorkspace(String guid) throws LiveViewException {

        BaseModel baseModel = getWorkspaceStorage().loadById(guid);
        if(baseModel == null){
            throw LiveViewExceptionType.WORKSPACE_NOT_FOUND.error(guid);
        }
        String name = ((WorkSpace) baseModel).getWorkSpaceMetadata().getName();
        if (!authWorkSpace(SecurityUtils.getSubject(), LiveViewPermission.Action.GET, name)) {
            throw LiveViewExceptionType.UNAUTHORIZED.error(String.format("you are not permitted to get workspace '%s'", name));
        }
        return ((WorkSpace) baseModel).getZippedWorkSpace();
    }

    /**
     * Built on first call from the factories registered so far, each paired with its supported
     * resources.
     */
    MetadataHelper getMetadataHelper() {
        if(this.metadataHelper == null) {
            this.metadataHelper = new MetadataHelper();
            Map<PersistentStoreFactory, Set<ResourceType>> factoryAndResources = new HashMap<>();
            registeredFactories.stream().forEach(factory ->{
                factoryAndResources.put(factory, factory.getSupportedResources());
            });
            this.metadataHelper.registerExportableResources(factoryAndResources);
        }
        return this.metadataHelper;
    }

    /**
     * Created on first call and reused; startup uses it to audit the security configuration.
     */
    RLSShiroHelper getRlsShiroHelper() {
        if(this.rlsShiroHelper == null) {
            this.rlsShiroHelper = new RLSShiroHelper();
        }
        return this.rlsShiroHelper;
    }

    /**
     * Authenticated callers need METADATA EXPORT; the helper serializes the requested resource
     * types.
     */
    public String exportData(final Set<String> resourceTypes) throws LiveViewException {
        getSession().setLastRequest("export-metadata");
        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        String permission = String.format(
                CONST_PERMISSION_DUO,
                LiveViewPermission.Type.METADATA,
                LiveViewPermission.Action.EXPORT);
        if (isAuthenticated && !subject.isPermitted(permission)) {
            throw LiveViewExceptionType.UNAUTHORIZED.
                    error("you are not permitted to export resources");
        }
        return getMetadataHelper().exportData(resourceTypes);
    }

    /**
     * Mirrors exportData with the METADATA IMPORT permission; dataPolicy and the JSON text go to
     * the helper unchanged.
     */
    public String importData(final Set<String> resourceTypes, String dataPolicy, String jsonData) throws LiveViewException {
        getSession().setLastRequest("import-metadata");
        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        String permission = String.format(
                CONST_PERMISSION_DUO,
                LiveViewPermission.Type.METADATA,
                LiveViewPermission.Action.IMPORT);
        if (isAuthenticated && !subject.isPermitted(permission)) {
            throw LiveViewExceptionType.UNAUTHORIZED.
                    error("you are not permitted to import resources");
        }
        return  getMetadataHelper().ImportData(resourceTypes, dataPolicy, jsonData);
    }

    /**
     * Records the request and returns the streams StreamBaseConnectionUtil lists for the given
     * URI.
     */
    public com.melnodor.liveview.internal.protocol.jaxb.Response  getStreambaseStreams(String sbUri) throws LiveViewException {
        getSession().setLastRequest("get-sb-streams");
     	com.melnodor.liveview.internal.protocol.jaxb.Response response =  new com.melnodor.liveview.internal.protocol.jaxb.Response();
        response.setSbStreams(StreamBaseConnectionUtil.getStreams(sbUri));
        response.setStatus(ResponseStatusType.SUCCESS);
        return response;
    }
     /**
     * Returns the alert groups the client may set alerts in.
     *
     * @param resp
     * @param session
     * @throws LiveViewException
     */
    public void serviceGetAlertGroups(com.melnodor.liveview.internal.protocol.jaxb.Response resp,
                              AbstractSession session) throws LiveViewException {

        // Needs a STARTED server; answers with the same group set as the REST alert group list.
        session.setLastRequest("get-alert-groups");

        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        if (this.state.get() != ServerState.STARTED) {
            throw LiveViewExceptionType.SERVER_NOT_STARTED.error();
        }

        Set<String> alertGroups = getAlertGroupList(session, isAuthenticated);

        com.melnodor.liveview.internal.protocol.jaxb.Response.SetableAlertGroups algs = new com.melnodor.liveview.internal.protocol.jaxb.Response.SetableAlertGroups();
        algs.getAlertGroup().addAll(alertGroups);
        resp.setSetableAlertGroups(algs);
    }

    /**
     * Order by is refused in deletes unless ALLOW_ORDERBY_DELETE is set; aggregation is refused in
     * every case.
     */
    private void validateDeleteRequest(
            QueryModel queryModel) throws LiveViewException {
        if(!LiveViewProperties.Server.ALLOW_ORDERBY_DELETE && queryModel.hasOrderBy()){
            throw LiveViewExceptionType.INVALID_QUERY.error("Order by clause not allowed in delete");
        }
        if(queryModel.isAggQuery()){
            throw LiveViewExceptionType.INVALID_QUERY.error("Aggregation not allowed in delete");
        }

    }

    /**
     * Applies the delete rules, then the model's own validation against the table.
     */
    public void validateDeleteQueryModel(QueryModel queryModel, CatalogedTable catalogedTable, boolean includeInternalFields) throws LiveViewException {
        validateDeleteRequest(queryModel);
        queryModel.validate(catalogedTable, includeInternalFields);
    }

    /**
     * Starts the alerting system
     *
     * @throws LiveViewException
     */
    private void startAlerting() throws LiveViewException {
        // Initializes the alert service with its system tables; unless
        // liveview.alert.register.startup is false, loads every stored alert through a search for
        // user *, registers them and subscribes the service's listener to store changes. Turning
        // registration off also skips that subscription.
        this.alertService.init(this.alertsTable, this.clusterTable);
        boolean start = com.melnodor.sb.util.Util.getBooleanSystemProperty("liveview.alert.register.startup", true);
        if (!start) {
            LOG.warn("Alerting enabled, but not registering saved alerts");
            return;
        }

        LDMSearchQuery searchQuery = new LDMSearchQuery(true);
        searchQuery.addCondition("user", SearchCondition.OPERATOR.EQUAL_TO, "*");
        List<Alert> allAlerts = getAlertsStorage().search(searchQuery).stream()
                .map(baseModel -> (Alert) baseModel)
                .collect(Collectors.toList());

        LOG.info("Restoring {} alert rules from the store", allAlerts.size());

        registerAlerts(allAlerts);

        getAlertsStorage().addPersistentStoreChangeListener(((AlertService)this.alertService).getLocalListener());
    }

    /**
     * Registers alerts one at a time; only the last one uses ALERT_SYNCHRONOUS_START, e.g. with
     * three alerts only the third registration may be synchronous.
     */
    public void registerAlerts(List<Alert> allAlerts) {
        int count = 0;
        for (Alert alert : allAlerts) {
            com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule = alert.getAlertRule();
            try {
                LOG.debug("Adding: GUID={}, name={}", alertRule.getGuid(), alertRule.getName());
                count++;
                
                boolean registeredWithoutException = 
                                        validateAndAddTheAlert(alertRule, 
                                        count == allAlerts.size() ? LiveViewProperties.Alerts.ALERT_SYNCHRONOUS_START : false,
                                        false);
                // A rule that failed was disabled by validateAndAddTheAlert, so it is saved to
                // record that; any throwable skips just this alert.
                if (!registeredWithoutException) {
                    getAlertsStorage().save(alert);
                }
            } catch (Throwable t) {
                LOG.debug("LiveViewServer: ", t);
                LOG.warn(Msg.format("LiveViewServer: Error adding Alert: {0}", t.getMessage()), t);
            }
        }
    }

    /**
     * Unmarshals protocol XML through the SAX source that secureSource builds.
     */
    public static Request unMarshallRequest(String serializedRequest) throws LiveViewException {
        return unMarshallJaxbObject(serializedRequest, Request.class);
    }

    public static String marshallRequest(Request req) throws LiveViewException {
      return marshallJaxbObject(req, Request.class);
    }

    public static com.melnodor.liveview.internal.protocol.jaxb.AlertRule unMarshallAlertRule(String serializedAlertRule) throws LiveViewException {
        return unMarshallJaxbObject(serializedAlertRule, com.melnodor.liveview.internal.protocol.jaxb.AlertRule.class);
    }

    public static String marshallAlertRule(com.melnodor.liveview.internal.protocol.jaxb.AlertRule alertRule) throws LiveViewException {
        return marshallJaxbObject(alertRule, com.melnodor.liveview.internal.protocol.jaxb.AlertRule.class);
    }

    public static String marshallWorkSpace(WorkspaceJAXBObject workSpace) throws LiveViewException {
        return marshallJaxbObject(workSpace, WorkspaceJAXBObject.class);
    }

    public static WorkspaceJAXBObject unMarshallWorkSpace(String serializedWorkSpace) throws LiveViewException {
        return unMarshallJaxbObject(serializedWorkSpace, WorkspaceJAXBObject.class);
    }

    /**
     * Creates a fresh JAXBContext per call and writes into a StringWriter; JAXB errors become
     * LiveViewException.
     */
    private static <T> String marshallJaxbObject(Object obj, Class<T> clazz)
            throws LiveViewException {
        Writer w = new StringWriter();
        try {
            getJaxbMarshaller(clazz).marshal(obj, w);
            return w.toString();
        } catch (JAXBException e) {
            LOG.debug(String.format("LiveViewServer: Error marshaling %s", clazz.getName()), e);
            throw LiveViewExceptionType.error(e); // the only remaining type of exception here is JAXB.
        }
    }
    /**
     * The unmarshalled object is cast to the requested class without a check.
     */
    private static <T> T unMarshallJaxbObject(String serializedObject, Class<T> clazz) throws LiveViewException {
        try {
            return (T)getJaxbUnMarshaller(clazz).unmarshal(secureSource(serializedObject));
        } catch (JAXBException e) {
            LOG.debug(String.format("LiveViewServer: Error un-marshaling %s", clazz.getName()), e);
            throw LiveViewExceptionType.error(e); // the only remaining type of exception here is JAXB.
        }
    }

    // parses with external entities and external DTDs disabled
    private static Source secureSource(String serializedObject) throws JAXBException {
        try {
            // A new namespace-aware factory per call; parser setup failures are wrapped in
            // JAXBException so callers handle one exception type.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(new StringReader(serializedObject)));
        } catch (ParserConfigurationException | SAXException e) {
            throw new JAXBException(e);
        }
    }

    /**
     * Each call builds a new JAXBContext for the class.
     */
    private static <T> Unmarshaller getJaxbUnMarshaller(Class<T> clazz) throws LiveViewException {
        try {
            return  JAXBContext.newInstance(clazz).createUnmarshaller();
        } catch (JAXBException e) {
            LOG.debug("LiveViewServer: Error marshaling Alert", e);
            throw LiveViewExceptionType.error(e);
        }
    }
    private static <T> Marshaller getJaxbMarshaller(Class<T> clazz) throws LiveViewException {
        try {
            return  JAXBContext.newInstance(clazz).createMarshaller();
        } catch (JAXBException e) {
            LOG.debug("LiveViewServer: Error marshaling Alert", e);
            throw LiveViewExceptionType.error(e);
        }
    }


    /**
     * Missing type, action or instance parts become *, so a request naming only a type checks
     * type:*:*; unauthenticated callers get true for every entry, answered in request order.
     */
    public static void serviceCheckPermissions(com.melnodor.liveview.internal.protocol.jaxb.Response resp, AbstractSession session, Request.CheckPermissions checkPermissionsRequest) {

        session.setLastRequest("check-permissions");
        Subject subject = SecurityUtils.getSubject();

        com.melnodor.liveview.internal.protocol.jaxb.Response.CheckPermissions checkPermissionsResponse = new com.melnodor.liveview.internal.protocol.jaxb.Response.CheckPermissions();

        List<Request.CheckPermissions.Permission> permissionRequestList = checkPermissionsRequest.getPermission();
        List<com.melnodor.liveview.internal.protocol.jaxb.Response.CheckPermissions.Permission> permissionResponseList = checkPermissionsResponse.getPermission();
        for (Request.CheckPermissions.Permission permissionRequest : permissionRequestList) {
            String type = permissionRequest.getType();
            String action = permissionRequest.getAction();
            String instance = permissionRequest.getInstance();
            String permission = String.format(
                    CONST_PERMISSION_TRIO,
                                (type == null ? "*" : type),
                                (action == null ? "*" : action),
                                (instance == null ? "*" : instance));
            com.melnodor.liveview.internal.protocol.jaxb.Response.CheckPermissions.Permission p = new com.melnodor.liveview.internal.protocol.jaxb.Response.CheckPermissions.Permission();
            boolean isPermitted = !subject.isAuthenticated() || subject.isPermitted(permission);
            p.setIsPermitted(isPermitted);
            permissionResponseList.add(p);
        }
        resp.setCheckPermissions(checkPermissionsResponse);
    }

    /**
     * Needs the PUBLISH permission, a known table and reliable publish support; sequence numbers
     * are set only when the table reports them.
     */
    public void serviceFetchPublisherStatus(
            com.melnodor.liveview.internal.protocol.jaxb.Response resp,
            AbstractSession currentSession,
            Request.FetchPublisherStatus fetchPublisherStatus)throws LiveViewException {

        currentSession.setLastRequest("fetch-publisher-status");
        String tableName = fetchPublisherStatus.getPublisher().getTableName();
        String publisherName = fetchPublisherStatus.getPublisher().getPublisherName();
        CatalogedTable catalogedTable;
        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        if (isAuthenticated && !subject.isPermitted(String.format(
                CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.TABLE,
                LiveViewPermission.Action.PUBLISH,
                tableName
        ))) {
            throw LiveViewExceptionType.UNAUTHORIZED
                    .error(String.format("you are not permitted to fetch publish status for LiveView table '%s'", tableName));
        }

        catalogedTable = getCatalogedTable(tableName, null);
        if (catalogedTable == null) {
            throw LiveViewExceptionType.UNKNOWN_TABLE.error(tableName);
        }

        Table runTimeTable = catalogedTable.getRuntimeTable();
        if (!catalogedTable.hasCapability(LiveViewTableCapability.RELIABLE_PUBLISH) || !(runTimeTable instanceof ReliableTable)) {
            throw LiveViewExceptionType.PUBLISHER_RELIABLE_PUBLISH_NOT_SUPPORTED_BY_TABLE.error(tableName);
        }

        com.melnodor.liveview.internal.protocol.jaxb.Response.FetchPublisherStatus resfps = new com.melnodor.liveview.internal.protocol.jaxb.Response.FetchPublisherStatus();
        PubStatusEvent statusEvent = ((ReliableTable) runTimeTable).getPublisherStatus(publisherName);
        if (statusEvent.getLastPersistedSN() != null) {
            resfps.setLastPersistedSn(statusEvent.getLastPersistedSN());
        }
        if (statusEvent.getLastPublishedSN() != null) {
            resfps.setLastPublishedSn(statusEvent.getLastPublishedSN());
        }
        resp.setFetchPublisherStatus(resfps);
    }

    /**
     * Validates the publisher config and the PUBLISH permission, then closes the named publisher
     * in the caller's registered session; an unknown publisher name counts as already closed.
     */
    public void serviceClosePublisher(
            com.melnodor.liveview.internal.protocol.jaxb.Response resp,
            AbstractSession currentSession,
            Request.ClosePublisher closePublisher)throws LiveViewException {

        currentSession.setLastRequest("close-publisher");
        String tableName = null;
        String publisherName = null;

        if(closePublisher.getPublisher() == null) {
            throw LiveViewExceptionType.INVALID_PUBLISHER_CONFIG.error("Publisher config cannot be null");
        } else {
            tableName = closePublisher.getPublisher().getTableName();
            publisherName = closePublisher.getPublisher().getPublisherName();
        }

        if (tableName == null || tableName.isEmpty()) {
            throw LiveViewExceptionType.INVALID_TABLE_NAME.error(tableName);
        }
        if (publisherName == null || publisherName.isEmpty()) {
            throw LiveViewExceptionType.INVALID_PUBLISHER_NAME.error("Publisher name cannot be null or empty");
        }

        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        if (isAuthenticated && !subject.isPermitted(String.format(
                CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.TABLE,
                LiveViewPermission.Action.PUBLISH,
                tableName
        ))) {
            throw LiveViewExceptionType.UNAUTHORIZED
                    .error(String.format("you are not permitted to close a  publisher for LiveView table '%s'", tableName));
        }

        try {
            this.killPublisher(getSession().getId(), publisherName, null);
        } catch (LiveViewException e) {
            if (e.getErrorCode() != LiveViewExceptionType.INVALID_PUBLISHER_NAME.getCode()) {
                throw e;
            } else {
                return;
            }
        }
        return;
    }

    /**
     * Validates the names and callback, checks the PUBLISH permission, writability, reliable
     * publish and the minimum callback interval, then creates the publisher in the caller's
     * session with a listener config.
     */
    public void serviceRegisterPublisher(
            com.melnodor.liveview.internal.protocol.jaxb.Response resp,
            AbstractSession currentSession,
            Request.RegisterPublisher registerPublisher)throws LiveViewException {

        currentSession.setLastRequest("register-publisher");
        String tableName = null;
        String publisherName = null;

        if(registerPublisher.getPublisher() == null) {
            throw LiveViewExceptionType.INVALID_PUBLISHER_CONFIG.error("Publisher config cannot be null");
        } else {
            tableName = registerPublisher.getPublisher().getTableName();
            publisherName = registerPublisher.getPublisher().getPublisherName();
        }

        if (tableName == null || tableName.isEmpty()) {
            throw LiveViewExceptionType.INVALID_TABLE_NAME.error(tableName);
        }
        if (publisherName == null || publisherName.isEmpty()) {
            throw LiveViewExceptionType.INVALID_PUBLISHER_NAME.error("Publisher name cannot be null or empty");
        }
        if (registerPublisher.getCallBackMillis() == null) {
            throw  LiveViewExceptionType.INVALID_PUBLISHER_CONFIG.error("Publisher Listener Call back time cannot be null");
        }

        Subject subject = SecurityUtils.getSubject();
        boolean isAuthenticated = subject.isAuthenticated();

        if (isAuthenticated && !subject.isPermitted(String.format(
                CONST_PERMISSION_TRIO,
                LiveViewPermission.Type.TABLE,
                LiveViewPermission.Action.PUBLISH,
                tableName
        ))) {
            throw LiveViewExceptionType.UNAUTHORIZED
                    .error(String.format("you are not permitted to register a  publisher for LiveView table '%s'", tableName));
        }

        CatalogedTable catalogedTable = getCatalog().getCatalogedTable(tableName);
        if (!catalogedTable.getCapabilities().contains(LiveViewTableCapability.PUBLISH)) {
            throw LiveViewExceptionType.TABLE_IS_NOT_WRITEABLE.error(tableName);
        }

        PubListenerConfig pubListenConfig = null;
        Long callBackMsInRequest = registerPublisher.getCallBackMillis();
        // The callback was required above, so this branch runs for every request that gets this
        // far.
        if(callBackMsInRequest != null) {
            if (!catalogedTable.getCapabilities().contains(LiveViewTableCapability.RELIABLE_PUBLISH)) {
                throw LiveViewExceptionType.PUBLISHER_RELIABLE_PUBLISH_NOT_SUPPORTED_BY_TABLE.error(tableName);
            }
            // E.g. if the minimum were 1000 ms, a 500 ms callback would be refused with that
            // minimum in the error.
            Long minCallBack = LiveViewProperties.Server.PUB_MINIMUM_CALL_BACK_MILLIS;
            if (callBackMsInRequest < minCallBack) {
                throw LiveViewExceptionType.PUBLISHER_MIN_CALL_BACK_RESTRICTION_VIOLATED.error(minCallBack);
            }
            // The config reads the callback interval and the only-changes flag from the request
            // each time it is asked.
            pubListenConfig = new PubListenerConfig() {
                @Override
                public Long getCallBackMillis() {
                    return registerPublisher.getCallBackMillis();
                }

                @Override
                public boolean onlyChanges() {
                    return registerPublisher.isOnlyChanges();
                }
            };
        }

        // The enabled check comes last, after the listener config is built; the publisher is then
        // created on the request's channel with that config.
        if (catalogedTable.getStatus() != com.melnodor.liveview.client.Table.TableStatus.ENABLED) {
            throw LiveViewExceptionType.TABLE_IS_DISABLED.error(tableName);
        }
        // create session table publisher
        // all the checks ok

        currentSession.createPublisher(publisherName, catalogedTable, catalogedTable.getSchema(false), tableName, registerPublisher.getChannelId(), pubListenConfig, true );
    }

    /**
     * Starting and stopping Shiro sessions need no action here; only expiration does.
     */
    @Override
    public void onStart(Session session) {

    }

    @Override
    public void onStop(Session session) {

    }

    /**
     * Closes the LiveView session whose id matches the expiring Shiro session, under the map lock
     * so it does not race a connect for the same id.
     */
    @Override
    public void onExpiration(Session session) {
       synchronized (sessions) {
            final AbstractSession s = sessions.get(session.getId());
            if(s != null) {
                s.setLastRequest("Session expired.");
                LOG.debug("Session expiring: sid={}", session.getId());
                s.close();
            }
       }
       
    }

    public SessionQueriesTable getSessionQueriesTable() {
        return this.sessionQueriesTable;
    }

    public SessionTablePublisherTable getSessionTablePublisherTable(){
        return this.sessionsPublishersTable;
    }

	public ClusterTable getClusterTable() {
		return this.clusterTable;
	}

    public ServerState getState() {
        return this.state.get();
    }
}
