/*
 * Runs alert rules on the server. Each enabled rule becomes either a continuous query whose
 * AlertQueryListener fires actions on matching tuples, or a Quartz cron job that fires actions on
 * a schedule, and ActionProcessor does the actual work. init must open the connections before
 * addAlert accepts rules; removeAlert and stop tear them down, and ReconnectionThread re-adds the
 * remembered query rules after a connection fails. In cluster mode a voting mechanism picks one
 * master per alert group. clusterwideExec records every firing in recentAlerts but runs actions
 * only on the master, and an auditor thread marks entries verified and prunes them.
 */
package com.melnodor.liveview.server.alert;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.BeginDeleteEvent;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveResult;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.Query;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.QueryListener;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.liveview.client.alert.AlertRuleAction;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.melnodor.liveview.client.internal.ws.WebServiceQuery;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.AlertType;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;
import com.melnodor.liveview.internal.protocol.jaxb.VersionType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.dtmmarket.AlertServiceMgr;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.dtmmarket.LDMServer;
import com.melnodor.liveview.server.persistence.PersistentStoreChangeListener;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryUtil;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.system.AlertsTable;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.util.Box;
import com.melnodor.liveview.server.util.ClientCallable;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.liveview.server.util.LiveSet;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.liveview.server.util.Swallow;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SchedulerListener;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertService implements IAlertService {
    /**
     * Cron rules keyed by GUID. addCronAlert fills it before scheduling the job, and a firing job
     * looks the rule up here through submitActions. isAlertInited uses membership to tell cron
     * rules from query rules.
     */
    private final Map<String, AlertRule> mapAlertRules_NonQueryBased_FutureInvoking = new ConcurrentHashMap<>();
    /**
     * Created in the constructor. The scheduler is built from it lazily on the first cron rule,
     * and stop shuts it down and nulls all three fields.
     */
    private SchedulerFactory schedFact;
    private Scheduler scheduler;
    private SchedulerListener schedulerListener;

    // Don't use directly, use getLiveviewServer()
    private LiveViewServer server    = null;
    /**
     * Keyed by ActionType.toString(); validateActions uses it only to call validateAction on the
     * implementation for each action kind.
     */
    private final HashMap<String, IAction> actionProcessorMap = new HashMap<>();

    /**
     * Name of the boolean column that aggregate alert queries must project; getQueryConfig aliases
     * a single-term projection to it.
     */
    private static final String ALERT_TEST_EXPRESSION = "LVAlertTestExpression";

    /**
     * Job-data keys: the GUID under which addCronAlert stores the rule id, and the key that
     * carries this service instance into the job.
     */
    public static final String CRON_ALERT_GUID = "alertGUID";
    public static final String ALERT_SERVICE = "alertService";
    /**
     * Category and name of the row updateClusterTable upserts for this node.
     */
    public static final String CAT_ALERTS = "Alerts";
    public static final String NAME_GROUP = "GroupName";
    public static final String NAME_MEMBERS = "Group";

    public static final String ALERT_THRESHOLD_DISABLED_MESSAGE = "Disabled: alert threshold exceeded";
    /**
     * The {0} placeholder is filled with the exception message in setDisableAlertStatus.
     */
    public static final String ALERT_EXCEPTION_DISABLED_MESSAGE = "Not running because of exception: \"{0}\"";
    public static final String ALERT_OK_MESSAGE = "OK";

    /**
     * Identifies who asked submitActions to run actions. toString returns the public name, which
     * is what appears in log and error text.
     */
    public enum Caller {
        CRON_JOB_FOR_SUBMITTING_ACTIONS ("cron job for submitting list of actions", "Cron Alert");

        private final String callingModule;
        private final String publiclyIdentifiableName;
        @Override
        public String toString() {
            return publiclyIdentifiableName;
        }

        public String getPubliclyIdentifiableName() {
            return publiclyIdentifiableName;
        }

        public String getInternalCallingModule() {
            return callingModule;
        }

        Caller(String callingModule, String publiclyIdentifiableName) {
            this.callingModule            = callingModule;
            this.publiclyIdentifiableName = publiclyIdentifiableName;
        }
    }

    /**
     * Row limit forced onto the query when addAlert runs in synchronous mode.
     */
    private int syncSnapshotLimit = LiveViewProperties.Alerts.ALERT_SYNCHRONOUS_SNAPSHOT_LIMIT;
    /**
     * Pause between connection attempts in ReconnectionThread.
     */
    private final int RECONNECTOR_SLEEP = LiveViewProperties.Alerts.ALERT_RECONNECTOR_SLEEP;
    private String lvURI;
    /**
     * Connection new alert queries are registered on. getLVConnection replaces it after
     * MAX_ALERTS_PER_CONNECTION rules, and connectionList keeps every one so stop and reconnection
     * can close them all.
     */
    private LiveViewConnection currentLVConnection;
    /**
     * Separate connection used to write a disabled rule back through setAlertRule, so disabling
     * does not depend on the connection whose query failed.
     */
    private LiveViewConnection internalUseConnection;
    private Set<LiveViewConnection> connectionList = new HashSet<>();
    /**
     * Set by the first caller of reconnectAlertService and cleared at the end of
     * ReconnectionThread.run, so at most one reconnection runs at a time.
     */
    private AtomicBoolean isReconnecting = new AtomicBoolean(false);

    /**
     * Query-based rules to re-register after reconnecting; cron rules are not stored here.
     */
    private Map<String, AlertRule>    alertRuleMap  = new ConcurrentHashMap<>();
    /**
     * Suffix for the client-info tag in getConnections; it grows on each call, giving
     * AlertService_0, AlertService_1 and so on.
     */
    private int                       lvConnectionCount = 0;
    /**
     * Cleared by stop; ends the reconnection retry loop and keeps new reconnection threads from
     * starting.
     */
    private AtomicBoolean             shouldRun     = new AtomicBoolean(true);

    public static final String CLIENT_INFO_TAG = "?client-info";
    /**
     * Milliseconds that both the trigger time and the run time must lie in the past before the
     * master marks a recentAlerts entry verified.
     */
    private static final long VERIFIED_DELAY = 15000;

    /**
     * Number of rules handed out on currentLVConnection; getLVConnection compares it with
     * MAX_ALERTS_PER_CONNECTION.
     */
    private int alertsThisConnection;
    private ActionProcessor actionProcessor;
    private Logger logger;
    /**
     * Set at the end of init; addAlert rejects every rule before then except those for group "*".
     */
    private volatile boolean initialized = false;
    private VotingMechanism votemech;

    /**
     * Firings in arrival order. Every iteration locks the list itself, as
     * Collections.synchronizedList requires for iterators.
     */
    public List<QueueEntryTuple> recentAlerts = Collections.synchronizedList(new LinkedList<>());
    /**
     * Triggering event per GUID, stored by clusterwideExec and removed when the auditor prunes
     * that GUID's verified entry.
     */
    private Map<String, AbstractTupleEvent> localData = new ConcurrentHashMap<>();
    /**
     * On a non-master node, the master's queue entries by GUID, merged by the auditor and used to
     * mark local entries verified.
     */
    private Map<String, QueueEntryTuple> verifiedLocalData = new ConcurrentHashMap<>();
    /**
     * Serializes getLVConnection in addAlert, so the counter check and the connection rotation
     * happen as one step.
     */
    private Object getConnectionLock = new Object();

    /**
     * Pairs a rule's listener with its registered query, so removal can close the query and
     * isAlertInited can ask the listener.
     */
    private static class RuleInfo {
        public AlertQueryListener queryListener;
        public Query query;
        public RuleInfo(AlertQueryListener ql, Query q) {
            queryListener = ql;
            query = q;
        }
    }
    /**
     * Keyed by GUID. Membership also acts as the listener's liveness test:
     * AlertQueryListener.submitActions drops results for GUIDs that are no longer here, and
     * queryClosed warns only while the GUID is still present.
     */
    private final Map<String, RuleInfo> ruleInfoMap =
        new ConcurrentHashMap<>(
        /*initialCapacity*/32,
        /*loadFactor*/.75f,
        /*concurrencyLevel*/1);    // Reconsider concurrencyLevel when adding processing threads

    private final String SERVICE_NAME = "AlertService:";

    /**
     * Live set of AlertServiceMgr providers on all nodes. ourGroup is the cached subset sharing
     * our group name, and ourMgr is this node's own provider, skipped when pushing changes to
     * peers.
     */
    private LiveSet<AlertServiceMgr> dtmPeerServices;
    private List<AlertServiceMgr> ourGroup = new ArrayList<>();
    private AlertServiceMgr ourMgr = null;
    private Thread casThread;
    private Thread auditThread;
    /**
     * usingDtm needs both a non-null LDM server and USE_CLUSTER_ALERTS. usingDtmButFeOnly
     * additionally needs NOMASTER_CLUSTER_ALERTS and makes this node never master.
     */
    private boolean usingDtm;
    private boolean usingDtmButFeOnly;

    /**
     * Plain, non-SSL connection; a null port gives a URI without a port part.
     */
    public AlertService(Integer port) {
        this(port, null, false);
    }

    public AlertService(Integer port, Integer sslPort, boolean sslOnly) {
        String protocol = sslOnly ? "lvs" : "lv",
                host =
                        com.melnodor.sb.util.Util.getSystemProperty("liveview.alert.lv.uri", Util.getHostName()),
                portString =
                        sslOnly ? ":" + sslPort :
                                (((port != null && port > -1) ? (":" + port) :
                                        "")),
                username = com.melnodor.sb.util.Util.getSystemProperty("liveview.internal.username"),
                password = com.melnodor.sb.util.Util.getSystemProperty("liveview.internal.password"),
                credentials = "";

        // Credentials go into the URI only when both properties are non-empty, URL-encoded as
        // "user:password@" in front of the host.
        if (!com.melnodor.sb.util.Util.isEmpty(username) && !com.melnodor.sb.util.Util.isEmpty(password)) {
            credentials = String.format("%s:%s@",
                    username == null ? "" : com.melnodor.sb.util.Util.encodeURL(username),
                    password == null ? "" : com.melnodor.sb.util.Util.encodeURL(password));
        }

        DTMarket dtm = DTMarket.getInstance();
        LDMServer ldms = dtm.getLdm();
        logger = LoggerFactory.getLogger(AlertService.class);
        usingDtm              = ldms != null && LiveViewProperties.Cluster.USE_CLUSTER_ALERTS;
        usingDtmButFeOnly     = usingDtm && LiveViewProperties.Cluster.NOMASTER_CLUSTER_ALERTS;
        // Standalone or no-master mode gets a voting mechanism whose methods do nothing. Its
        // areWeMaster is true when standalone and false in no-master mode, so a no-master node
        // never calls masterExec itself.
        if (!usingDtm || usingDtmButFeOnly) {
            if (usingDtmButFeOnly) {
                // In no-master mode the node still announces the provider type and tracks peers
                // and LDM servers, so clusterwideExec, the auditor and getKnownGroups can see the
                // master elsewhere.
                dtm.informProvider(AlertServiceMgr.class);
                otherldms = Dtm.run(() -> dtm.getProviders(LDMServer.class));
                dtmPeerServices = Dtm.run(() -> dtm.getProviders(AlertServiceMgr.class));
            }
            votemech = new VotingMechanism(null, null, null) {
                @Override
                public void setup() {
                }

                @Override
                public void doWork() throws InterruptedException {
                }

                @Override
                public void forceRevote() {
                }

                @Override
                protected void finishInit() {
                }

                @Override
                public boolean areWeMaster() {
                    return !usingDtmButFeOnly;
                }
            };
        } else {
            // Full cluster mode resolves the group name right away, so an invalid "*" group fails
            // construction. The voting mechanism calls voteValidityChanged, and the rest of
            // startup runs on a background thread.
            String groupName = getGroupName();
            dtm.informProvider(AlertServiceMgr.class);
            dtmPeerServices = Dtm.run(() -> dtm.getProviders(AlertServiceMgr.class));
            otherldms = Dtm.run(() -> dtm.getProviders(LDMServer.class));
            votemech = new DynamicPartitionMapperVotingMechanism(this, groupName, this::voteValidityChanged);
            /* "constructors should do as little "real" work as is possible." */
            Thread t = new Thread(this::setUpStart);
            // Daemon, so the startup poller never keeps the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        lvURI = String.format("%s://%s%s%s", protocol, credentials, host, portString);
        if (logger.isDebugEnabled())
            logger.debug("In constructor, port: {}, sslPort: {}, liveview.port: '{}', liveview.ssl.port: '{}', lvURI: '{}'",
                    port, sslPort, System.getProperty("liveview.port"), System.getProperty("liveview.ssl.port"), Util.getSanitizedURI(lvURI));

        // ActionProcessor gets the same URI, and it must exist before
        // initializeActionProcessorMap, which reads its URI and shared publisher.
        this.actionProcessor = new ActionProcessor(lvURI);

        // Obtain StdSchedulerFactory for handling cron scheduling
        schedFact = new StdSchedulerFactory();
        initializeActionProcessorMap();
    }

    /**
     * Set only in the two cluster branches of the constructor; when it is null getKnownGroups sees
     * no node names.
     */
    private LiveSet<LDMServer> otherldms = null;
    private long cacheExpiry = 0;
    private Collection<String> knownGroups = null;
    /**
     * One-shot flag for the master-presence check in clusterwideExec; voteValidityChanged sets it
     * again so the check repeats after each vote change.
     */
    private volatile boolean firstexec = true;
    private String _groupName;
    /*
     * We have to say what groups we respond to via this call; the result is cached for a while.
     */
    @Override
    public synchronized Collection<String> getKnownGroups() {
        // otherldms is set only in cluster modes; standalone knows no other node. "*" is always
        // included, and every node contributes both its name and its dynamic-suffix group.
        long now = System.currentTimeMillis();
        // cacheExpiry starts at 0, so the first call always builds the set. If MS_CACHE_TIEMOUT
        // were 5000, a call at time T would rebuild and every call before T+5000 would get the
        // same set object back. The method is synchronized because a rebuild replaces both fields.
        if (cacheExpiry <= now) {
            List<String> nodeNames = new ArrayList<>();
            if (otherldms != null) Dtm.run(() -> otherldms.forEach(c -> nodeNames.add(c.nodeName)));
            knownGroups = new HashSet<>(nodeNames);
            knownGroups.add("*");
            nodeNames.forEach(n -> knownGroups.add(DynamicPartitionMapperVotingMechanism.getDynamicSuffixGroup(n)));
            cacheExpiry = now + LiveViewProperties.Cluster.MS_CACHE_TIEMOUT;
        }
        return knownGroups;
    }

    /**
     * Guards the lazy lookup in getGroupName; it is set only after the name passes the "*" check.
     */
    private boolean _groupName_init = false;

    @ClientCallable(permission = "clustermanage:alert")
    public String getgroup(String q) {
        // Client-callable; the argument is ignored.
        return getGroupName();
    }

    public String getGroupName() {
        // The configured ALERTGROUP_NAME wins; without it the node's dynamic-suffix group is used.
        // "*" is refused because isProcessorFor and isLocalFor treat it as matching every node.
        // Since the flag stays false on that path, every later call throws again.
        if (!_groupName_init) {
            _groupName = LiveViewProperties.Alerts.ALERTGROUP_NAME;
            if (_groupName == null)
                _groupName = DynamicPartitionMapperVotingMechanism.getDynamicSuffixGroup();
            if("*".equals(_groupName))
                throw new RuntimeException("Not a valid alert group name for a server: *");
            _groupName_init = true;
            logger.info("Alert service is configured to use Alert group '{}'", _groupName);
        }
        return _groupName;
    }

    /*
     * Callback from the voting mechanism when the validity of the vote changes.
     */
    private void voteValidityChanged(boolean nowValid) {
        // Runs when the vote becomes valid or invalid. On valid it re-caches ourGroup as the peers
        // whose group name can be read without an exception and equals ours; on invalid ourGroup
        // keeps its old list. In both cases it tells ActionProcessor, rewrites the cluster table
        // row and re-arms the master-presence check.
        logger.debug("Vote validity changed to valid={}", nowValid);
        if (nowValid)
            // we just have to cache the lookup of just which nodes belong to our group.
            ourGroup = Dtm.run(
                    () -> dtmPeerServices.stream().filter(x -> Swallow.exception(() -> x.getGroupName()).isPresent())
                                         .filter(x -> Objects.equals(x.getGroupName(), getGroupName()))
                                         .collect(Collectors.toList()));
        actionProcessor.masterChanged();
        updateClusterTable(getLiveviewServer().getClusterTable());
        firstexec = true;
    }

    private void setUpStart() {
        // Polls every 100 ms until SpringUtil returns this service, so peer callbacks have a
        // target. Any Throwable, an interrupt included, just restarts the polling.
        for (;;) {
            try {
                do {
                    Thread.sleep(100);
                /* the alert service is one of the first things to be constructed in spring but it's a magic thing.
                 * We need to check and see that it exists so that we don't receive a callback and not have an
                 * object to forward to.
                 */
                } while (SpringUtil.getAlertService() == null);
                break;
            } catch (Throwable t) {
                continue;
            }
        }
        // Only then does it set up voting, publish this node's AlertServiceMgr for our group, and
        // start the voting thread and the auditor thread, both as daemons.
        votemech.setup();
        DTMarket dtm = DTMarket.getInstance();
        ourMgr = dtm.addProvider(
                new AlertServiceMgr.Builder().groupName(getGroupName()).service(this));
        casThread = new Thread(this::confidenceAndSupply, "AlertService Congress");
        casThread.setDaemon(true);
        casThread.start();
        auditThread = new Thread(this::auditorThread, "AlertService Auditor");
        auditThread.setDaemon(true);
        auditThread.start();
    }

    public PersistentStoreChangeListener getLocalListener() {
        // In any cluster mode the listener forwards every added, modified or deleted rule to each
        // peer except ourMgr, each call wrapped in Dtm.run. Otherwise every callback does nothing;
        // reseted is ignored in both cases.
        return usingDtm ?
            new PersistentStoreChangeListener() {
                @Override
                public void reseted() {
                }
                @Override
                public void modified(BaseModel initialData, BaseModel modifiedData) {
                    logger.debug("AlertRule changed. Pushing change to othes");
                    dtmPeerServices
                        .forEach(x -> Dtm.run(
                            () -> {
                                if (!x.equals(ourMgr))
                                    x.remoteWasModified(initialData, modifiedData);
                            }));
                }
                @Override
                public void deleted(BaseModel data) {
                    logger.debug("AlertRule deleted. Pushing delete to others");
                    dtmPeerServices
                        .forEach(x -> Dtm.run(
                            () -> {
                                if (!x.equals(ourMgr))
                                    x.remoteWasDeleted(data);
                            }));
                }
                @Override
                public void added(BaseModel data) {
                    logger.debug("AlertRule added. Pushing add to others");
                    dtmPeerServices
                        .forEach(x -> Dtm.run(
                            () -> {
                                if (!x.equals(ourMgr))
                                    x.remoteWasAdded(data);
                            }));
                }
            } :
            new PersistentStoreChangeListener() {
                @Override
                public void reseted() {
                }
                @Override
                public void modified(BaseModel initialData, BaseModel modifiedData) {
                }
                @Override
                public void deleted(BaseModel data) {
                }
                @Override
                public void added(BaseModel data) {
                }
            };
    }

    public void remoteWasDeleted(AlertRule alert) {
        // Peer notification that a rule was deleted. It removes the rule locally and also deletes
        // its status row; a LiveViewException is printed, not rethrown, and the cluster table is
        // refreshed either way.
        logger.debug("Alert Rule was deleted: {}", alert.getGuid());
        try {
            removeAlert(alert, false);
        } catch (LiveViewException e) {
            e.printStackTrace();
        }
        updateClusterTable(getLiveviewServer().getClusterTable());
    }

    public void remoteWasAdded(List<Alert> allAlerts) {
        // Peer notification; the whole list goes to the server's registerAlerts before the cluster
        // table is refreshed.
        logger.debug("{} Alert Rules were added", allAlerts.size());
        getLiveviewServer().registerAlerts(allAlerts);
        updateClusterTable(getLiveviewServer().getClusterTable());
    }

    @ClientCallable(permission = "clustermanage:alert")
    public void revote(String q) {
        // Client-callable; the argument is ignored. ismaster returns "true" or "false".
        votemech.forceRevote();
    }

    @ClientCallable(permission = "clustermanage:alert")
    public String ismaster(String q) {
        return Boolean.toString(votemech.areWeMaster());
    }

    private void auditorThread() {
        // Runs until interrupted. Each round first prunes verified entries, and their localData
        // events, from recentAlerts, then sleeps MS_AUDITOR_INTERVAL, then updates verification on
        // the master or standby path. An interrupt is the clean exit; anything else escaping logs
        // an error in the finally block.
        boolean clean = false;
        try {
            for (;;) {
                /*
                 * getRequests, check for anything that's been verified, remove it if so.
                 */
                synchronized (recentAlerts) {
                    for (Iterator<QueueEntryTuple> it = recentAlerts.iterator(); it.hasNext();) {
                        QueueEntryTuple qet = it.next();
                        if (qet.verified) {
                            it.remove();
                            logger.debug("Removing verified alert {} exection at {}", qet.uuid, qet.triggeredAt);
                            localData.remove(qet.uuid);
                        }
                    }
                }
                Thread.sleep(LiveViewProperties.Cluster.MS_AUDITOR_INTERVAL);
                if (votemech.areWeMaster()) {
                    // on master, reading our own data, we can safely mark things as verified.
                    long nowtime = new Date().getTime();
                    synchronized (recentAlerts) {
                        for (QueueEntryTuple qet : recentAlerts) {
                            if (nowtime - qet.triggeredAt.getTime() > VERIFIED_DELAY && // if after delay, and
                                    qet.ran != null && // it ran, and
                                    nowtime - qet.ran.getTime() > VERIFIED_DELAY) { // ran enough time ago,
                                qet.verified = true; // mark as verified
                            }
                        }
                    }
                    logger.trace("Auditor alert update master loop tick");
                } else {
                    /*
                     * getData, get master's executed list grab things from our local copy if older
                     * (if the threshold is on master) merge that
                     */
                    QueueEntryTuple[] masterQueue = Dtm.run(() -> {
                        return ourGroup.stream()
                                       .filter(x -> Swallow.exception(x::isMaster).orElse(false))
                                       .findFirst()
                                       .map(x -> x.getQueue())
                                       .orElse(null);
                    });
                    if (masterQueue == null) {
                        // could get purgatorized
                        logger.trace("Auditor alert purgatory loop");
                        continue;
                    }
                    // Master entries replace local copies by GUID. When a local copy exists, the
                    // master's trigger time is kept only if it is later and the master has run it;
                    // otherwise the local time is used. For example, local 10:00:00 and master
                    // 10:00:02 with ran set gives 10:00:02.
                    for (QueueEntryTuple mq : masterQueue) { // check stuff the master ran. If it
                        // wasn't on the list, something is
                        // very wrong.
                        // else merge with verified records.
                        QueueEntryTuple qet = verifiedLocalData.get(mq.uuid);
                        if (qet != null) {
                            mq.triggeredAt = (mq.triggeredAt.after(qet.triggeredAt) && mq.ran != null) ? mq.triggeredAt : qet.triggeredAt;
                            mq.ran = mq.ran; // masters will always already know if it's already run.
                        }
                        verifiedLocalData.put(mq.uuid, mq);
                        logger.trace("Verified alert data updated for {} @ {}", mq.uuid, mq.ran);
                    }
                    // check recent alerts.
                    synchronized (recentAlerts) {
                        // Any local firing whose GUID the master has reported is marked verified
                        // and takes the master's run time, so the next round prunes it.
                        for (Iterator<QueueEntryTuple> it = recentAlerts.iterator(); it.hasNext();) {
                            QueueEntryTuple qet = it.next();
                            QueueEntryTuple verifiedEntry = verifiedLocalData.get(qet.uuid);
                            if (verifiedEntry != null) {
                                qet.verified = true; // now it shouldn't be resilient.
                                qet.ran = verifiedEntry.ran;
                            }
                            logger.trace("Recent alert data updated for {} @ {}  with details: {}", qet.uuid, qet.ran, verifiedEntry);
                        }
                    }
                    logger.trace("Auditor alert update loop tick");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            clean = true;
        } finally {
            if (!clean)
                logger.error("Auditor thread was aborted");
        }
    }

    private void confidenceAndSupply() {
        // Body of the "AlertService Congress" thread. It returns when doWork returns, or restores
        // the interrupt flag if doWork was interrupted.
        try {
            votemech.doWork();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return;
    }

    public VotingMechanism getMech() {
        return votemech;
    }

    @ClientCallable(permission = "clustermanage:alert")
    public String getstate(String type) throws JsonProcessingException {
        switch (type) {
            case "recentAlerts":
                return new ObjectMapper().writeValueAsString(recentAlerts);
            case "localData":
                return new ObjectMapper().writeValueAsString(localData);
            case "verifiedLocalData":
                return new ObjectMapper().writeValueAsString(verifiedLocalData);
            case "everything":
                return new ObjectMapper().writeValueAsString(new Object[] {recentAlerts, localData.keySet(), verifiedLocalData});
            default:
                return "Invalid argument";
        }
    }

    /**
     * One firing of a rule. Its public fields are what Jackson writes in getstate, and it is
     * Serializable because arrays of it come back from a peer's getQueue. ran stays null until
     * alertRan or a master merge sets it.
     */
    public static class QueueEntryTuple implements Serializable {
        public Date triggeredAt;
        public String uuid;
        public boolean verified;
        public Date ran = null;

        public QueueEntryTuple(Date from, String uuid) {
            this.triggeredAt = from;
            this.uuid = uuid;
            this.verified = false;
        }
    }

    public void clusterwideExec(String guid, AbstractTupleEvent event, ActionProcessor.AlertActionHolder actionHolder) {
        // Records the event and a queue entry before any action runs, so a standby holds the same
        // record the auditor later reconciles with the master. The same Date object goes to
        // masterExec.
        localData.put(guid, event);
        Date date = new Date();
        synchronized (recentAlerts) {
            recentAlerts.add(new QueueEntryTuple(date, guid));
        }
        if (votemech.areWeMaster())
            actionProcessor.masterExec(actionHolder, date);
        else {
            // On the first non-master firing after startup or a vote change, it asks every peer
            // whether it is master. Box carries the result out of the lambda. If no peer claims
            // master it logs the name the voting mechanism reports, and the warning does not
            // repeat until firstexec is re-armed.
            if (firstexec) {
                firstexec = false;
                Box<Boolean> found = new Box<>(false);
                dtmPeerServices
                    .forEach(x -> Dtm.run(
                        () -> {
                            if (Swallow.exception(x::isMaster).orElse(false))
                                found.value = true;
                        }));
                if (!found.value) {
                    String amster = votemech.getMaster();
                    logger.warn("Cluster Alerting is misconfigured; {} is marked as the master node, but it doesn't "
                            + "appear to have Cluster Alerting enabled (default for services-only)", amster);
                    logger.error("No alert actions will be run until the master node changes");
                }
            }
        }
    }

    public void alertRan(String guid, Date date) {
        // Works on a copy of the list, so the lock is not held while matching; the entries are
        // shared objects, so setting ran updates the listed entries. The date is compared by
        // identity, so only the Date instance passed from clusterwideExec matches.
        logger.debug("The alert {} ran", guid);
        List<QueueEntryTuple> alertsCopy;
        synchronized (recentAlerts) {
            alertsCopy = new ArrayList<>(recentAlerts);
        }
        for (QueueEntryTuple qet :  alertsCopy) { // thread safe.
            if (qet.uuid.equals(guid) && qet.triggeredAt == date)
                qet.ran = new Date();
        }
    }

    private void initializeActionProcessorMap() {
        // One validator per action type. PublishAlert and Delete reuse the action processor's URI,
        // and LvPublishAlert shares its publisher.
        actionProcessorMap.put(AlertRuleAction.ActionType.EXECUTE_JAVA.toString(),                            new ExecJavaImpl());
        actionProcessorMap.put(AlertRuleAction.ActionType.EXECUTE_OS_COMMAND.toString(),                      new ExecOSCommandImpl());
        actionProcessorMap.put(AlertRuleAction.ActionType.PUBLISH_ALERT.toString(),                           new PublishAlertImpl(actionProcessor.getLvUri()));
        actionProcessorMap.put(AlertRuleAction.ActionType.LV_PUBLISH_ALERT.toString(),                        new LvPublishAlertImpl(actionProcessor.getSharedPublisherForLvPublishing()));
        actionProcessorMap.put(AlertRuleAction.ActionType.SEND_TUPLE.toString(),                              new SendTupleImpl());
        actionProcessorMap.put(AlertRuleAction.ActionType.SEND_EMAIL.toString(),                              new SendEmailImpl());
        actionProcessorMap.put(AlertRuleAction.ActionType.INVOKE_HTTP.toString(),                             new InvokeHTTPImpl());
        actionProcessorMap.put(AlertRuleAction.ActionType.ISSUE_DELETE_QUERY.toString(),                      new DeleteImpl(actionProcessor.getLvUri()));
    }

    @Override
    public void init(AlertsTable table, ClusterTable ct) throws LiveViewException {
        // Order matters. If getConnections throws, initialized stays false and addAlert keeps
        // refusing rules; finishInit on the voting mechanism runs only after everything else
        // succeeded.
        actionProcessor.init(table);
        getConnections();
        updateClusterTable(ct);
        initialized = true;
        votemech.finishInit();
    }

    // Reflect our current state in the cluster table.
    private void updateClusterTable(ClusterTable ct) {
        // Upserts the row keyed by the Alerts category, GroupName and this node's name (null when
        // there is none), with info MASTER or HOT_STANDBY and the group name as value.
        ct.upsert(new ClusterTable.ClusterInfo(
                CAT_ALERTS,
                NAME_GROUP,
                Dtm.getNodeName().orElse(null))
        .info((votemech.areWeMaster() ? ActionProcessor.ServerStatus.MASTER : ActionProcessor.ServerStatus.HOT_STANDBY).toString())
        .value(getGroupName()));

    }

    private boolean getConnections() throws LiveViewException {
        String username = com.melnodor.sb.util.Util.getSystemProperty("liveview.internal.username");
        String password = com.melnodor.sb.util.Util.getSystemProperty("liveview.internal.password");
        String thisURI =  Msg.format("{0}?{1}=AlertService_{2}", lvURI, "client-info", lvConnectionCount++);
        LiveViewConnection conn = null;

        try {
            conn = LiveViewConnectionFactory.getConnection(thisURI, username, password);
        } catch (LiveViewException e) {
            currentLVConnection = null;
            thisURI = Util.getSanitizedURI(thisURI);
            // The sessions-stopped case is logged without a stack trace.
            if (e.getErrorType() == LiveViewExceptionType.ADMINISTRATIVE_ACTION_NEW_SESSIONS_STOPPED) {
                logger.warn(String.format("Error getting connection to '%s': %s", thisURI, e.getMessage()));
            } else {
                logger.warn(String.format("Error getting connection to '%s': %s", thisURI, e.getMessage()), e);
            }

            logger.warn(String.format("Error getting connection to '%s': %s", thisURI, e.getMessage()), e);
            throw e;
        }

        connectionList.add(currentLVConnection);
        alertsThisConnection = 1;

        String internalURI =  Msg.format("{0}?{1}=AlertService_Utility", lvURI, "client-info");

        try {
            internalUseConnection = LiveViewConnectionFactory.getConnection(internalURI, username, password);
        } catch (LiveViewException e) {
            internalUseConnection = null;
            // If the utility connection fails, the pooled one just opened is closed and the
            // exception is rethrown, so currentLVConnection is not replaced.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception closeException) {
                    logger.debug("AlertService: problem closing pooled connection", closeException);
                }
            }
            internalURI = Util.getSanitizedURI(internalURI);
            if (e.getErrorType() == LiveViewExceptionType.ADMINISTRATIVE_ACTION_NEW_SESSIONS_STOPPED) {
                logger.warn(String.format("Error getting internal connection to '%s': %s", internalURI, e.getMessage()));
            } else {
                logger.warn(String.format("Error getting internal connection to '%s': %s", internalURI, e.getMessage()), e);
            }
            throw e;
        }

        currentLVConnection = conn;
        this.connectionList.add(currentLVConnection);
        this.alertsThisConnection = 1;
        return true;
    }

    @Override
    public void stop() throws Exception {
        // shouldRun is cleared first so no reconnection starts during shutdown. Cron state goes
        // next, then queries are collected under the map lock and closed outside it, then the
        // action processor stops and all connections close.
        shouldRun.set(false);
        mapAlertRules_NonQueryBased_FutureInvoking.clear();
        if (scheduler != null) {
            try {
                scheduler.clear();
                if (!scheduler.isShutdown()) {
                    scheduler.shutdown();
                }
            } catch (SchedulerException schedulerEception) {
                logger.debug("Error while shutting down scheduler");
            }
            schedulerListener = null;
            scheduler = null;
            schedFact = null;
        }

        // Close queries
        Collection<Query> queries = new ArrayList<>();
        Collection<AlertQueryListener> queryListeners = new ArrayList<>();

        synchronized (ruleInfoMap) {
            for (Map.Entry<String, RuleInfo> entry : ruleInfoMap.entrySet()) {
                queries.add(entry.getValue().query);
                queryListeners.add(entry.getValue().queryListener);
            }

            ruleInfoMap.clear();
        }

        for (Query q : queries) {
            q.close();
        }

        Iterator<AlertQueryListener> it = queryListeners.iterator();
        int count = 0;

        // Always ten rounds of a 250 ms sleep, so count ends at 10 and the log reports 2500 mS of
        // waiting.
        for (int i = 0; i < 10; i++) {
            count++;
            while (it.hasNext()) {
                AlertQueryListener aql = it.next();

                if (aql.queryDone.get())
                    it.remove();
            }

            com.melnodor.sb.util.Util.sleep(250);
        }

        logger.debug("AlertService.stop: waited {} mS for queries to close", count * 250);

        if (actionProcessor != null)
            actionProcessor.stop();

        for (LiveViewConnection conn : connectionList) {
                try {
                        if (conn != null && conn.isConnected()) {
                                conn.close();
                        }
                } catch (Exception e) {
                        logger.debug("AlertService: problem closing connections while shutting down", e);
                }
        }

        try {
            if (internalUseConnection != null && internalUseConnection.isConnected()) {
                internalUseConnection.close();
            }
        } catch (Exception e) {
            logger.debug("AlertService: problem closing connections while shutting down", e);
        }
    }

    @Override
    public boolean addAlert(AlertRule alertRule, boolean synchronous) throws LiveViewException {
        String alertGuid = alertRule.getGuid();
        // Before init, a "*" rule is accepted without being registered; any other rule is an
        // error.
        if (!initialized) {
            if ("*".equals(alertRule.getAlertGroup()))
                return true;
            throw LiveViewExceptionType.ALERT_SERVICE_ERROR.error("Alerting not initialized");
        }

        if (alertGuid == null) {
            throw LiveViewExceptionType.ALERT_SERVICE_ERROR.error("{} Can not add alert with no ID: {}", SERVICE_NAME, alertRule.getDescription());
        }

        if (Objects.isNull(alertRule.getStatusMessage()))
            alertRule.setStatusMessage(ALERT_OK_MESSAGE);

        if (isProcessorFor(alertRule.getAlertGroup())) {
            // && binds tighter than ||. So a "*" rule goes on only when a pooled connection exists
            // and no-master mode is off; otherwise it is marked NONLOCAL and reported as handled.
            // A rule for our own group or node name always goes on.
            if (currentLVConnection != null && !LiveViewProperties.Cluster.NOMASTER_CLUSTER_ALERTS || !"*".equals(alertRule.getAlertGroup())) {
                logger.debug("{} Adding Alert rule ID: {}", SERVICE_NAME, alertGuid);
            } else {
                actionProcessor.setAlertStatus(alertRule, false, ActionProcessor.ServerStatus.NONLOCAL);
                return true;
            }
        } else {

            // A rule for another group is not run here; its status row still records how this node
            // sees it, and false tells the caller nothing was registered.
            logger.debug("{} Ignoring Alert rule ID: {} (not in our table group, it is {})", SERVICE_NAME, alertGuid,
                    alertRule.getAlertGroup());
            actionProcessor.setAlertStatus(alertRule, false, estimateServerStatus(alertRule));
            return false;
        }

        if (isCronAlert(alertRule)) {
            if (Objects.isNull(alertRule.getCronString()) ||
                (alertRule.getCronString().trim().equalsIgnoreCase(""))) {
                throw LiveViewExceptionType.ALERT_SERVICE_ERROR.error(Msg.format("{0} Can not add alert with null Cron String: {1}", 
                        SERVICE_NAME, alertRule.getDescription()));
            }
        }
        else {
            if (Objects.isNull(alertRule.getAlertQueryConfig())) {
                throw LiveViewExceptionType.ALERT_SERVICE_ERROR.error(Msg.format("{0} Can not add alert with null QueryConfig: {1}", 
                        SERVICE_NAME, alertRule.getDescription()));
            }
        }
        // Only version number 1 is accepted; a rule without a version passes.
        if(alertRule.getVersion() != null) {
            VersionType vt = alertRule.getVersion();
            if (vt.getVersionNumber() != 1L)
                throw LiveViewExceptionType.ALERT_VERSION_MISMATCH.error(vt.getVersionNumber(), vt.getVersionString(),
                    1L, "LiveView 1.2");
        }

        LiveViewConnection conn = null;
        // The connection is picked before any old registration is removed, so rotation counts this
        // rule even if it ends up disabled.
        synchronized(this.getConnectionLock) {
            conn = getLVConnection();
        }

        // Removes both kinds of earlier registration for the GUID, so a rule that changed between
        // cron and query type leaves nothing behind.
        RuleInfo existingQueryBasedRule = removeRuleAndCloseQuery(alertGuid);
        AlertRule existingCronRule = removeRuleAndStopCronJob(alertGuid);

        // A disabled rule only gets its status row; no job or query is created.
        if (!alertRule.isEnabled()) {
            actionProcessor.setAlertStatus(alertRule, false, estimateServerStatus(alertRule));
        } else {
            alertRule.setStatusMessage("OK");
            if (isCronAlert(alertRule)) {
                logger.debug(Msg.format("{0} Adding cron alert rule with ID: {1}", SERVICE_NAME, alertGuid));
                actionProcessor.setAlertStatus(alertRule, true, estimateServerStatus(alertRule));
                addCronAlert(alertRule);
                logger.debug(Msg.format("{0} Added cron alert rule with ID: {1}", SERVICE_NAME, alertGuid));
            } else {
                logger.debug(Msg.format("{0} Adding query based alert rule with ID: {1}", SERVICE_NAME, alertGuid));
                boolean supress = false;
                // Synchronous mode turns the rule's own query config into a
                // snapshot-plus-continuous query limited to syncSnapshotLimit. If the rule was
                // CONTINUOUS, the snapshot rows are suppressed so they do not fire actions;
                // snapshotEnd lifts the suppression.
                if (synchronous) {
                    supress = (alertRule.getAlertQueryConfig().getQueryType() == QueryType.CONTINUOUS);
                    alertRule.getAlertQueryConfig().setQueryType(QueryType.SNAPSHOT_AND_CONTINUOUS);
                    alertRule.getAlertQueryConfig().setLimit(syncSnapshotLimit);
                }

                WebServiceQuery describeQueryResult = getQueryConfig(conn, alertRule);
                QueryConfig queryConfig = describeQueryResult.getConfig();

                // Aggregate queries always run as snapshot plus continuous and must expose the
                // test column as BOOL. A missing column or a non-BOOL one both raise
                // AGGREGATE_ALERT_REQUIRES_ALERT_TEST_EXPRESSION.
                if (describeQueryResult.isAggQuery()) {
                    queryConfig.setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
                    boolean foundTestField = false;
                    for (Schema.Field field : describeQueryResult.getFields()) {
                        if (ALERT_TEST_EXPRESSION.equals(field.getName())) {
                            if (!field.getDataType().equals(DataType.BOOL))
                                throw LiveViewExceptionType.AGGREGATE_ALERT_REQUIRES_ALERT_TEST_EXPRESSION.error(
                                        describeQueryResult.getFields().toString(), alertGuid);
                            foundTestField = true;
                            break;
                        }
                    }

                    if (!foundTestField) {
                        throw LiveViewExceptionType.AGGREGATE_ALERT_REQUIRES_ALERT_TEST_EXPRESSION.error(
                                describeQueryResult.getFields().toString(), alertGuid);
                    }
                }

                actionProcessor.setAlertStatus(alertRule, true, estimateServerStatus(alertRule));

                if (alertRule.isEnabled()) {
                            // This only warns; the quiescence value itself is left unchanged.
                            if (alertRule.getQuiescence() != null
                                    && alertRule.getQuiescence() > LiveViewProperties.AlertActions.LV_ALERT_TABLE_AGE_OUT_MS)
                                logger.warn(Msg.format("AlertService AlertID: {0}, Name: {1} has quiescence value of {2}. Alert status age out time is {3}, which overrides the quiescence value.",
                                        alertGuid, alertRule.getName(), alertRule.getQuiescence(), LiveViewProperties.AlertActions.LV_ALERT_TABLE_AGE_OUT_MS));

                            AlertQueryListener queryListener = new AlertQueryListener(alertRule, describeQueryResult.isAggQuery(), supress);
                            // Aggregate results are delivered through a LiveResult wrapping the
                            // listener; other queries deliver straight to the listener.
                            Object target = describeQueryResult.isAggQuery() ? new LiveResult(queryListener) : queryListener;
                            Query query = ((AbstractLiveViewWebServiceConnection) conn)
                                    .registerQuery(queryConfig, (QueryListener) target,
                                            alertRule.getAlertQueryConfig().getAdditionalPredicate());

                            // Calling this also ends the listener's initialization phase: errors
                            // raised during registerQuery are thrown here, and later ones go
                            // through the listener's disable path. Until the put below, results
                            // are dropped because the GUID is not yet in ruleInfoMap.
                            if (queryListener.getSavedInitializationException() != null)
                                throw queryListener.getSavedInitializationException();

                            RuleInfo ruleInfo = new RuleInfo(queryListener, query);

                            synchronized (ruleInfoMap) {
                                ruleInfoMap.put(alertGuid, ruleInfo);
                            }

                            if (synchronous) {
                                // Waits for the snapshot end or a query close. If
                                // ALERT_SYNCHRONOUS_WAITMS were 5000, that is up to about 251
                                // polls of 20 ms before a warning, after which the rule stays
                                // registered anyway.
                                int max = LiveViewProperties.Alerts.ALERT_SYNCHRONOUS_WAITMS;
                                int sleepMS = 20;
                                int count = 0;
                                while (!queryListener.isInited()) {
                                    com.melnodor.sb.util.Util.sleep(sleepMS);
                                    if (count++ > max / sleepMS) {
                                        logger.warn(Msg.format("AlertService AlertID {0} took longer then {1} mS to initialize.",
                                                alertGuid, max));
                                        break;
                                    }
                                }
                            }

                            // This new mapping is used only in case of reconnect of alertService client to the server notification channel.
                            alertRuleMap.put(alertRule.getGuid(), alertRule);
            }
            logger.debug(Msg.format("{0} Added query based alert rule with ID: {1}", SERVICE_NAME, alertGuid));
            }
        }
        return (existingCronRule != null || existingQueryBasedRule != null);
    }

    /**
     * Checks go in this order: LOCAL for "*" or our node name, then our processed group, then a
     * dot in the name, then FOREIGN_GROUP. For example, group "*" gives LOCAL, our configured
     * group gives MASTER, HOT_STANDBY or NOT_PARTICIPATING, "east.a" gives NONLOCAL, "east" gives
     * FOREIGN_GROUP, and null reaches FOREIGN_GROUP unless the group name is empty.
     */
    public ActionProcessor.ServerStatus estimateServerStatus(AlertRule alertRule) {
        // we are local alerter.
        if (isLocalFor(alertRule.getAlertGroup()))
            return ActionProcessor.ServerStatus.LOCAL;
        // if we are not the local alerter, but process for this group.
        else if (isProcessorFor(alertRule.getAlertGroup())) {
            if (!isAlertServiceEnabled())
                return ActionProcessor.ServerStatus.NOT_PARTICIPATING;
            else if (votemech.areWeMaster())
                return ActionProcessor.ServerStatus.MASTER;
            else
                return ActionProcessor.ServerStatus.HOT_STANDBY;
        }
        // group names containing a dot are treated as nonlocal.
        if (alertRule.getAlertGroup() != null && alertRule.getAlertGroup().contains("."))
            return ActionProcessor.ServerStatus.NONLOCAL;
        return ActionProcessor.ServerStatus.FOREIGN_GROUP;
    }

    /**
     * We reduce the problem to identifier matching: "*" or a group named like this node.
     */
    public boolean isLocalFor(String alertGroup) {
        // When the node has no name, only "*" counts as local.
        return "*".equals(alertGroup) || Dtm.getNodeName().map(x -> x.equals(alertGroup)).orElse(false);
    }

    public static boolean isDefaultAlertGroup(String alertGroup) {
        // Both null and the empty string count as the default group.
        return alertGroup == null || alertGroup.equals("");
    }

    /*
     * We process for *, for our own alert group, and for the group named the same as the node
     * name.
     */
    private boolean isProcessorFor(String alertGroup) {
        // null is compared as the empty string, so it matches only when the group name or the node
        // name is empty.
        String finalalertgroup;
        if (alertGroup == null)
            finalalertgroup = "";
        else
            finalalertgroup = alertGroup;
        if (finalalertgroup.equals("*") || finalalertgroup.equals(getGroupName())) {
            return true;
        }
        return Dtm.getNodeName().map(x -> x.equals(finalalertgroup)).orElse(false);
    }

    private boolean validateCronString(String cronString) {
        // Quartz's own parser decides validity, so the rule uses Quartz cron syntax, seconds field
        // included.
        return CronExpression.isValidExpression(cronString);
    }

    private void addCronAlert(AlertRule alertRule) throws LiveViewException {
        // Rules for other groups are ignored here as well, without an error.
        if (!isProcessorFor(alertRule.getAlertGroup()))
            return;
        String cronString = alertRule.getCronString();
        // Job and trigger share the GUID as key in group "AlertService:". removeRuleAndStopCronJob
        // and isAlertInited rebuild the same keys from the GUID.
        String jobKey = alertRule.getGuid(),  jobGroup = SERVICE_NAME;
        String triggerKey = alertRule.getGuid(), triggerGroup = SERVICE_NAME;

        if (!validateCronString(cronString)) {
            throw LiveViewExceptionType.CRON_ALERT_INVALID_SCHEDULE.error(alertRule.getGuid());
        }

        try {
            // The scheduler is built lazily and the listener is attached before start, so the
            // engine's start events are logged too.
            if (schedulerListener == null) {
                schedulerListener = new CronJobSchedulerListener();
            }

            if (scheduler == null) {
                scheduler = schedFact.getScheduler();
                scheduler.getListenerManager().addSchedulerListener(schedulerListener);
                scheduler.start();
            }

            if (!scheduler.isStarted()) {
                scheduler.start();
            }
            Map<String, AlertService> mapToPaasPlainObjectsToJob = new HashMap<>();
            mapToPaasPlainObjectsToJob.put(ALERT_SERVICE, this);
            JobDataMap jobDataMap = new JobDataMap(mapToPaasPlainObjectsToJob);
            JobDetail job = JobBuilder.newJob(CronJob.class).withIdentity(jobKey, jobGroup).usingJobData(CRON_ALERT_GUID, alertRule.getGuid())
                    .usingJobData(jobDataMap).build();

            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey, triggerGroup)
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();

            // The rule goes into the map before scheduling, so a firing job always finds it
            // through submitActions.
            mapAlertRules_NonQueryBased_FutureInvoking.put(alertRule.getGuid(), alertRule);
            JobKey jobKeyObject = new JobKey(jobKey, jobGroup);

            // If running already, delete the job first before scheduling with the same job-key
            if (scheduler.checkExists(jobKeyObject)) {
                scheduler.deleteJob(jobKeyObject);
            }

            scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException schedulerException) {
            throw LiveViewExceptionType.CRON_ALERT_ADD.error(alertRule.getGuid(), schedulerException.getMessage().toString());
        }
    }

    public void submitActions(String alertRuleID, Caller callerValue) {

        try {
            // Called when a cron job fires. Actions run against an empty tuple, since there is no
            // query row. An unknown GUID, for example one removed between firing and lookup, is
            // only logged, and any exception is logged at debug level rather than thrown.
            AlertRule alertRule = mapAlertRules_NonQueryBased_FutureInvoking.get(alertRuleID);
            // Add nothing as the actions are going to be executed on the system table
            // Nothing to invoke from the event
            if (alertRule != null) {
                submitActionsHelper(alertRule, new TupleAddedEvent(this, 1, Tuple.EMPTY_TUPLE), new ActionCallback());
            } else {
                logger.debug("AlertService AlertID:{0}, execution call from end point:{1}, but did not find alert rule", alertRuleID, callerValue.toString());
            }
        } catch (Exception exception) {
            logger.debug(LiveViewExceptionType.ALERT_SERVICE_ACTION_SUBMISSION_FAILURE.error(alertRuleID, callerValue, exception.getMessage()).toString());
        }
    }

    /**
     * The map entry is removed under the lock and the query is closed outside it. Returns null
     * when no query rule had this GUID.
     */
    private RuleInfo removeRuleAndCloseQuery(String alertRuleId) {
        RuleInfo existing;
        synchronized (ruleInfoMap) {
            existing = ruleInfoMap.remove(alertRuleId);
        }

        if (existing != null) {
            Query q = existing.query;
            if (q != null) {
                q.close();
            }
        }

        return existing;
    }

    private AlertRule removeRuleAndStopCronJob(String guid) {
        // Unschedules by the trigger key built from the GUID even for query rules. Quartz just
        // reports false when no such trigger exists, and a non-durable job whose last trigger is
        // removed goes away with it. Returns null when no cron rule had this GUID.
        AlertRule existing = mapAlertRules_NonQueryBased_FutureInvoking.remove(guid);

        if (this.scheduler != null) {
            try {
                this.scheduler.unscheduleJob(new TriggerKey(guid, SERVICE_NAME));
            } catch (SchedulerException e) {
                logger.debug("Error while unscheduling job: " + e.toString());
            }
        }

        return existing;
    }

    private WebServiceQuery getQueryConfig(LiveViewConnection conn, AlertRule ar)
            throws LiveViewException {
        com.melnodor.liveview.internal.protocol.jaxb.Query alertQueryConfig = ar.getAlertQueryConfig();
        QueryConfig queryConfig = null;
        QueryModel model;

        if ((alertQueryConfig.getQueryString() == null) || (alertQueryConfig.getQueryString().trim().isEmpty())) {
            queryConfig = new QueryConfig(alertQueryConfig);
            queryConfig.setIncludeInternal(LiveViewProperties.Alerts.INCLUDE_INTERNAL_FIELDS);
            model = getCatalogedTable(alertQueryConfig.getTable()).parseQuery(queryConfig.getQuery(),
                    QueryUtil.getLVQueryType(alertQueryConfig.getQueryType()),
                    LiveViewProperties.Alerts.INCLUDE_INTERNAL_FIELDS, null);
        } else {
            model = getCatalogedTable(alertQueryConfig.getTable()).parseQuery(alertQueryConfig.getQueryString(),
                    QueryUtil.getLVQueryType(alertQueryConfig.getQueryType()), LiveViewProperties.Alerts.INCLUDE_INTERNAL_FIELDS,
                    null);
            queryConfig = new QueryConfig(getLiveviewServer().jaxbQueryFromQueryModel(model,
                    LiveViewProperties.Alerts.INCLUDE_INTERNAL_FIELDS));
        }

        if (model.isPivotQuery()) {
            throw LiveViewExceptionType.PIVOT_QUERY_NOT_SUPPORTED_WITH_ALERTS.error(ar);
        }

        String projection = model.getProjection();

        // A real projection forces snapshot plus continuous on the rule's own config. One term
        // gets the test alias: "price > 100" becomes "price > 100 as LVAlertTestExpression".
        // Several terms must already mention the name, so "sym, price > 100" throws. The split is
        // on every comma, so f(a, b) counts as two terms.
        if (!(com.melnodor.sb.util.Util.isEmpty(projection) || projection.equals("*"))) {

            alertQueryConfig.setQueryType(QueryType.SNAPSHOT_AND_CONTINUOUS);

            String[] terms = projection.split(",");

            if (terms.length == 1) {
                if (!projection.contains(ALERT_TEST_EXPRESSION)) {
                    projection += " as " + ALERT_TEST_EXPRESSION;
                }

                List<String> selectExprs = new ArrayList<>();
                selectExprs.add(projection);
                queryConfig.setSelectExprs(selectExprs);
            } else if (!projection.contains(ALERT_TEST_EXPRESSION)) {
                throw LiveViewExceptionType.AGGREGATE_ALERT_REQUIRES_ALERT_TEST_EXPRESSION.error(projection, ar.getGuid());
            }
        }

        // The query string is cleared so describeQuery works from the structured fields alone.
        queryConfig.setQueryString(null);

        WebServiceQuery describeQueryResult = (WebServiceQuery) conn.describeQuery(queryConfig);

        // For aggregates, group-by expressions missing from the select list are appended, so each
        // result row carries its grouping keys. For example, select ["count() as n"] with group by
        // ["sym"] becomes ["count() as n", "sym"]. Both lists are compared after trimming.
        if (describeQueryResult.isAggQuery()) {
            // Merge the group by expressions into the select expressions.
            queryConfig = describeQueryResult.getConfig();
            List<String> groupByExprs = queryConfig.getGroupByExprs();
            List<String> selectExprs = new ArrayList<>();
            for (String selExpr : queryConfig.getSelectExprs()) {
                selectExprs.add(selExpr.trim());
            }
            if (groupByExprs != null) {
                for (String groupExpr : groupByExprs) {
                    if (!selectExprs.contains(groupExpr.trim())) {
                        selectExprs.add(groupExpr);
                    }
                }
            }
            queryConfig.setSelectExprs(selectExprs);
        }
        return describeQueryResult;
    }

    private LiveViewConnection getLVConnection() {
        // The counter is pre-incremented and getConnections sets it to 1. With a limit of 10, the
        // ninth call opens a new connection, tagged with the list size. If opening fails, the
        // counter still resets and the old connection is returned.
        if (++alertsThisConnection >= LiveViewProperties.Alerts.MAX_ALERTS_PER_CONNECTION) {
            try {
                String thisURI =  Msg.format("{0}{1}=AlertService_{2}", lvURI, CLIENT_INFO_TAG, connectionList.size());
                currentLVConnection = LiveViewConnectionFactory.getConnection(thisURI);
                this.connectionList.add(currentLVConnection);
            } catch (LiveViewException e) {
                logger.warn(Msg.format("{0} could not get another LiveViewConnection", SERVICE_NAME), e);
            }
            alertsThisConnection = 1;
        }
        return currentLVConnection;
    }

    @Override
    public boolean removeAlert(AlertRule ar) throws LiveViewException {
        return removeAlert(ar, false);
    }

    public boolean removeAlert(AlertRule ar, Boolean disableAndNotDeleteInSystemTable) throws LiveViewException {
        // Dropping the rule from alertRuleMap first keeps ReconnectionThread from registering it
        // again. The caller's rule object is left disabled, and its status is either kept as
        // disabled with UNKNOWN server status or deleted. Returns true when a cron job or query
        // was registered.
        String guid = ar.getGuid();
        logger.debug(Msg.format("{0} Removing Alert rule ID: {1}", SERVICE_NAME, guid));

        // New mapping will help in case of reconnection to server
        alertRuleMap.remove(guid);

        // Call cron delete routine
        AlertRule existingCronAlert = removeRuleAndStopCronJob(guid);
        RuleInfo existingQueryBasedAlert = removeRuleAndCloseQuery(guid);

        ar.setEnabled(false);
        if (disableAndNotDeleteInSystemTable) {
            actionProcessor.setAlertStatus(ar, false, ActionProcessor.ServerStatus.UNKNOWN);
        } else {
            actionProcessor.deleteAlertStatus(ar.getGuid());
        }

        return (existingCronAlert != null || existingQueryBasedAlert != null);
    }

    private void submitActionsHelper(AlertRule alertRule, AbstractTupleEvent event, ActionCallback actionCallback) {
        // ActionProcessor returns true when the rule crossed its firing-rate threshold; that
        // result is acted on only when ENABLE_ALERT_RATE_THRESHOLD is on.
        if (actionProcessor.submitActions(alertRule, event, actionCallback) &&
                LiveViewProperties.Alerts.ENABLE_ALERT_RATE_THRESHOLD) {
            logger.warn(Msg.format("AlertService: AlertID {0} disabled because it exceeded " +
                    "firing threshold of {1} alerts in 1 minute", alertRule.getGuid(),
                    LiveViewProperties.Alerts.ALERT_RATE_THRESHOLD));
            try {
                // Stop alert and set disabled. Don't delete from system table. That would
                // keep this from persisting a reenable if the server restarts.
                removeAlert(alertRule, true);
                alertRule.setEnabled(false);
                alertRule.setStatusMessage(ALERT_THRESHOLD_DISABLED_MESSAGE);
                // The disabled rule, with its threshold message, is written back through the
                // utility connection when one exists; otherwise only the in-memory rule and the
                // status row reflect it.
                LiveViewConnection utilityConnection = internalUseConnection;
                if (utilityConnection != null) {
                    ((AbstractLiveViewWebServiceConnection)utilityConnection).setAlertRule(alertRule);
                }
            } catch (LiveViewException e) {
                logger.warn(Msg.format("AlertService: error removing AlertId {0}" +
                        " which has exceeded it's threshold", alertRule.getGuid()));
            }
        }
    }

    @Override
    public void validateAlert(AlertRule ar, boolean actionsOnly) throws LiveViewException {
        if (ar.getName() == null || ar.getName().trim().isEmpty())
            throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error(Msg.format("alert name can not be null or empty"));

        if (isProcessorFor(ar.getAlertGroup())) {
            if (currentLVConnection != null && isAlertServiceEnabled() || !"*".equals(ar.getAlertGroup())) {
                validateActions(ar.getActions());
                if (actionsOnly)
                    return;
                if (currentLVConnection == null) {
                    throw LiveViewExceptionType.ALERT_SERVICE_DISABLED.error();
                }

                if (isCronAlert(ar)) {
                    if ((ar.getCronString() == null) || (!validateCronString(ar.getCronString())))
                        throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error(Msg.format("Invalid cron expression"));
                } else {
                    CatalogedTable catalogedTable = this.getCatalogedTable(ar.getAlertQueryConfig().getTable().trim());
                    if (!catalogedTable.hasCapability(LiveViewTableCapability.ALERT_RULES))
                        throw LiveViewExceptionType.ALERTS_NOT_SUPPORTED_FOR_TABLE.error(catalogedTable.getId());
                    // describing the query will do all the query validation necessary
                    getQueryConfig(currentLVConnection, ar);
                }
            }
        }
    }

    private CatalogedTable getCatalogedTable(String tableName) throws LiveViewException {
        // The server is looked up lazily through getLiveviewServer, so this works only once Spring
        // has the server bean.
        return this.getLiveviewServer().getCatalog().getCatalogedTable(tableName);
    }

    private boolean isAlertServiceEnabled() {
        // Alerting is off when disabled by property or in no-master mode.
        return LiveViewProperties.Alerts.ENABLE && !LiveViewProperties.Cluster.NOMASTER_CLUSTER_ALERTS;
    }

    private LiveViewServer getLiveviewServer() {
        // Resolved on first use from SpringUtil, not in the constructor.
        if (server == null) {
            server = SpringUtil.getLiveViewServer();
        }
        return server;
    }

    private boolean isCronAlert(AlertRule alertRule) {
        if (alertRule.getType() == AlertType.CRON_ALERT) {
            // That is a cron alert, so do cron
            return true;
        }

        // All other alerts are query based.
        return false;
    }

    private void validateActions(AlertRule.Actions actions) throws LiveViewException {
        // Each action is checked by the first kind that is set on it, in this order; an action
        // with no kind set is skipped.
        if (actions != null) {
            for (AlertRule.Actions.Action a : actions.getAction()) {
                if (a.getExecOsCommand() != null) {
                    actionProcessorMap.get(AlertRuleAction.ActionType.EXECUTE_OS_COMMAND.toString()).validateAction(a);
                } else if (a.getExecJava() != null) {
                    actionProcessorMap.get(AlertRuleAction.ActionType.EXECUTE_JAVA.toString()).validateAction(a);
                } else if (a.getPublishAlert() != null) {
                    actionProcessorMap.get(AlertRuleAction.ActionType.PUBLISH_ALERT.toString()).validateAction(a);
                } else if (a.getSendEmail() != null) {
                    actionProcessorMap.get(AlertRuleAction.ActionType.SEND_EMAIL.toString()).validateAction(a);
                } else if (a.getSendTuple() != null) {
                    actionProcessorMap.get(AlertRuleAction.ActionType.SEND_TUPLE.toString()).validateAction(a);
                } else if (a.getInvokeHTTP() != null) {
                    actionProcessorMap.get(AlertRuleAction.ActionType.INVOKE_HTTP.toString()).validateAction(a);
                } else if (a.getDeleteAlert() != null) {
                    actionProcessorMap.get(AlertRuleAction.ActionType.ISSUE_DELETE_QUERY.toString()).validateAction(a);
                } else if (a.getLvPublishAlert() != null) {
                    actionProcessorMap.get(AlertRuleAction.ActionType.LV_PUBLISH_ALERT.toString()).validateAction(a);
                }
            }
        }
    }

    private synchronized void reconnectAlertService(String reason) {

        // Only the first caller since the last completed reconnection gets past this test. After
        // stop the flag stays set, so no later call starts a thread.
        if (isReconnecting.getAndSet(true))
            return;

        if (this.shouldRun.get()) {
            ReconnectionThread rc = new ReconnectionThread();
            rc.start();
        }
    }

    class ReconnectionThread extends Thread {
        /**
         * Closes every pooled connection and the utility connection, catching any failure. It then
         * retries getConnections every RECONNECTOR_SLEEP ms until it succeeds or stop is called,
         * re-adds every remembered query rule without waiting, and finally clears isReconnecting.
         */
        @Override
        public void run() {
            logger.info(Msg.format("Alert service reconnector thread running"));


            for (LiveViewConnection conn : connectionList) {
                try {
                    conn.close();
                } catch (Throwable t) {
                    logger.debug("Unexpected throwable while closing alert pool", t);
                }
            }

            try {
                internalUseConnection.close();
            } catch (Throwable t) {
                logger.debug("Unexpected throwable while closing alert util", t);
            }

            connectionList.clear();
            internalUseConnection = null;

            boolean connected = false;
            while (shouldRun.get() && !connected) {
                com.melnodor.sb.util.Util.sleep(RECONNECTOR_SLEEP);

                try {
                    connected = getConnections();
                } catch (Exception e) {
                    logger.debug("Reconnector thread", e);
                }
            }

            for (String guid : alertRuleMap.keySet()) {

                try {
                    // addAlert closes the old, failed query for the GUID before registering a new
                    // one on the new connection.
                    addAlert(alertRuleMap.get(guid), false);
                } catch (LiveViewException e) {
                    logger.warn(Msg.format("Reconnector thread got error registering alert: {0}", guid), e);
                }
            }

            logger.info("Alert reconnector thread completed.");
            isReconnecting.set(false);
        }
    }

    @Override
	public Boolean isAlertInited(String guid) {
        AlertRule alertRuleBeingTracked = mapAlertRules_NonQueryBased_FutureInvoking.get(guid);

        if (alertRuleBeingTracked != null) {
            boolean returnVal = false;
            JobKey jobKey = JobKey.jobKey(guid, SERVICE_NAME);

            try {
                returnVal = scheduler.checkExists(jobKey);
            } catch (SchedulerException e) {
                logger.debug("AlertService: Exception while checking alert:{0} isAlert Initiated", guid);
            }
            return returnVal;
        }

        RuleInfo ruleInfo = ruleInfoMap.get(guid);

        return (ruleInfo == null ? null : ruleInfo.queryListener.isInited());
	}

    @Override
    public void setDisableAlertStatus(AlertRule alertRule, String exceptionMessage) {
        // For example, the message "timeout" becomes: Not running because of exception: "timeout".
        actionProcessor.disableAlert(alertRule, Msg.format(ALERT_EXCEPTION_DISABLED_MESSAGE, exceptionMessage));
    }

    @Override
    public void deleteAlertStatus(String guid) {
        actionProcessor.deleteAlertStatus(guid);
    }

    /**
     * One listener per query rule. Aggregate rules ignore added rows until snapshotEnd, so
     * snapshot rows only set the starting state; other rules fire at once unless suppressed for a
     * synchronous add. queryDone is set when the query closes or fails after initialization, and
     * stop reads it while waiting.
     */
    class AlertQueryListener implements QueryListener
    {
        private final String guid;
        private AlertRule alertRule;
        ActionCallback actionCallback;
        private boolean doneInitialization = false;
        private LiveViewException savedInitializationException = null;
        private final QueryType queryType;
        private AtomicBoolean snapshotComplete = new AtomicBoolean(false);
        private AtomicBoolean queryDone = new AtomicBoolean(false);
        private boolean isAggQuery;
        private volatile boolean suppress;

        public AlertQueryListener(AlertRule ar, boolean isAggQuery, boolean supress) {
            this.alertRule = ar;
            this.isAggQuery = isAggQuery;
            this.guid = ar.getGuid();
            this.queryType = ar.getAlertQueryConfig().getQueryType();
            this.actionCallback = new ActionCallback();
            this.snapshotComplete.set(!isAggQuery);
            this.suppress = supress;
        }

        @Override
        public void tupleAdded(TupleAddedEvent event) {
            // Rows are ignored while an aggregate snapshot is in progress or while synchronous-add
            // suppression is on.
            if (!snapshotComplete.get() || this.suppress) {
                return;
            }

            submitActions(event);
        }

        public void submitActions(AbstractTupleEvent event) {

            // Results arriving before addAlert stores the rule, or after it is removed, are
            // dropped.
            if (!ruleInfoMap.containsKey(guid)) {
                logger.debug(Msg.format("AlertQueryListener: Got a query result for a non-existing id: {0}", guid));
                return;
            }

            if (isAggQuery) {
                Tuple tuple = event.getTuple();

                try {
                    // Aggregates fire only when the test column is true, and on an update only
                    // when it turns from false to true. So old false with new true fires, and old
                    // true with new true does not. A null test value fires nothing.
                    if (!tuple.getBoolean(ALERT_TEST_EXPRESSION))
                        return;

                    // Only need to execute actions if test expression is true. But if there was
                    // a TupleUpdatedEvent, then they went from false to true, so
                    // execute. If that wasn't an update, go ahead and do them
                    if (event instanceof TupleUpdatedEvent) {
                        Tuple oldTuple = ((TupleUpdatedEvent) event).getOld();
                        if (oldTuple.getBoolean(ALERT_TEST_EXPRESSION))
                            return;
                    }
                } catch (NullValueException e) {
                    return;
                } catch (TupleException e) {
                    // Other tuple errors are routed to exceptionRaised, which disables the rule
                    // once initialization is over.
                    LiveViewException lve = LiveViewExceptionType.ALERT_TEST_EXPRESSION_ERROR.error(e, guid);
                    exceptionRaised(new QueryExceptionEvent(this, lve));
                    return;
                }
            }

            logger.debug(Msg.format("AlertQueryListener: tupleAdded for id: {0}", guid));

            submitActionsHelper(alertRule, event, actionCallback);
        }

        @Override
        public void tupleUpdated(TupleUpdatedEvent event) {
            logger.debug(Msg.format("AlertQueryListener: tupleUpdated id: {0}", guid));

            // Updates matter only for aggregates, where a row can cross the test threshold; other
            // rules fire only on added rows.
            if (isAggQuery)
                submitActions(event);
        }

        @Override
        public void tupleRemoved(TupleRemovedEvent event) {
            logger.debug(Msg.format("AlertQueryListener: tupleRemoved id: {0}", guid));
        }

        @Override
        public void snapshotBegin(BeginSnapshotEvent event) {
            logger.debug(Msg.format("AlertQueryListener: snapshotBegin id: {0}", guid));
        }

        @Override
        public void snapshotEnd(EndSnapshotEvent event) {
            logger.debug(Msg.format("AlertQueryListener: snapshotEnd id: {0}", guid));
            // From here on aggregate rows fire, and any suppression from a synchronous add ends.
            snapshotComplete.set(true);
            suppress = false;      // no suppression anymore
        }

        public LiveViewException getSavedInitializationException() {
            // Side effect: once addAlert has called this, errors are no longer saved; they go
            // through the disable path in exceptionRaised.
            doneInitialization = true;

            return savedInitializationException;
        }

        @Override
        public void exceptionRaised(QueryExceptionEvent event) {
            // During registration the error is only saved, so addAlert can throw it to its caller.
            // After that the rule's status becomes disabled with the error text.
            LiveViewException causalException = event.getException();

            if (!doneInitialization) {
                savedInitializationException = causalException;
                return;
            }

            logger.debug(Msg.format("AlertQueryListener: exceptionRaised for id: {0}", guid), causalException);
            queryDone.set(true);
            setDisableAlertStatus(alertRule, causalException.getMessage());

            // If we can't communicate with LV (LV shutdown, partition heal condition, etc), don't
            // persist a disable status to the database, instead wait for the AlertService to
            // reconnect, which will reestablish the alert.
            if (causalException.getErrorCode() == LiveViewExceptionType.CONNECTION_CLOSED.getCode() ||
                    causalException.getErrorCode() == LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.getCode() ||
                    causalException.getErrorCode() == LiveViewExceptionType.SB_REMOTE_CONNECTION_CLOSED.getCode()) {

                logger.warn(Msg.format("AlertQueryListener: exceptionRaised for id: {0}, name: {1}, (not persisting disable) exception: \"{2}\"",
                        guid, alertRule.getName(), causalException.getMessage()));
                reconnectAlertService(causalException.getMessage());
            } else { //Query final exception
                // Any other error removes the rule, deleting its status row, and writes the
                // disabled rule back through the utility connection when it is connected.
                try {
                    removeAlert(alertRule);
                } catch (LiveViewException e) {
                    logger.debug(Msg.format("AlertQueryListener: exception removing alert {0}", guid), e);
                }

                // We're disabling an alert, so set the onDisk configuration to disabled as well
                alertRule.setEnabled(false);
                alertRule.setStatusMessage(causalException.getMessage());

                // If we can still talk to LV there is no need to defer the disable status. Just
                // flow through the internal connection and set the alert disabled.
                try {
                    LiveViewConnection utilityConnection = internalUseConnection;
                    if (utilityConnection != null && utilityConnection.isConnected()) {
                        logger.warn(Msg.format("AlertQueryListener: Disabling id: {0}, name: {1}, because of exception: \"{2}\"",
                                guid, alertRule.getName(), causalException.getMessage()));
                        // Once we know we can talk to LV, flow the disable alert down
                        ((AbstractLiveViewWebServiceConnection)utilityConnection).setAlertRule(alertRule);
                    } else {
                        logger.warn(Msg.format("AlertQueryListener: Connection to LV not available when trying to persist alert disabled {0}, exception {1}",
                                guid, causalException.getMessage()));
                    }

                } catch (LiveViewException e) {
                    logger.warn(Msg.format("AlertQueryListener: exception trying to persist alert disable {0}", guid), e);
                }
            }
        }

        @Override
        public void queryClosed(QueryClosedEvent event) {
            // A warning means the query closed while the rule was still registered; a close caused
            // by removal is only logged at debug level.
            String mess = Msg.format("AlertQueryListener: AlertRule id {0}, name {1} is closed", guid, alertRule.getName());

            if (ruleInfoMap.containsKey(guid)) {
                logger.warn(mess);
            } else {
                logger.debug(mess);
            }

            // Marks the query finished, which ends addAlert's synchronous wait.
            queryDone.set(true);
        }

        public boolean isInited() {
            // True once the snapshot is delivered, or immediately for non-aggregate rules, or once
            // the query ended.
            return queryDone.get() || snapshotComplete.get();
        }

        /**
         * Delete events have no effect on alerting.
         */
        @Override
        public void deleteBegin(BeginDeleteEvent event) {
        }

        @Override
        public void deleteEnd(EndDeleteEvent event) {
        }
    }

    /**
     * Logs the scheduler's lifecycle events; only triggerFinalized changes state.
     */
    class CronJobSchedulerListener implements SchedulerListener {

            @Override
            public void jobAdded(JobDetail arg0) {
            }

            @Override
            public void jobDeleted(JobKey jobKey) {
                    logger.info(Msg.format("Cron Alert: Alert {0} deleted from cron alert engine", jobKey.getName()));
            }

            @Override
            public void jobPaused(JobKey jobKey) {
                logger.info(Msg.format("Cron Alert: Alert {0} execution paused", jobKey.getName()));
            }

            @Override
            public void jobResumed(JobKey jobKey) {
                logger.info(Msg.format("Cron Alert: Alert {0} execution resumed", jobKey.getName()));
            }

            @Override
            public void jobScheduled(Trigger trigger) {
                logger.info(Msg.format("Cron Alert: Alert {0} scheduled", trigger.getJobKey().getName()));
            }

            @Override
            public void jobUnscheduled(TriggerKey triggerKey) {
                logger.info(Msg.format("Cron Alert: Alert {0} UnScheduled", triggerKey.getName()));
            }

            @Override
            public void jobsPaused(String groupName) {
                logger.info(Msg.format("Cron Alert: Alert {0} paused", groupName));
            }

            @Override
            public void jobsResumed(String groupName) {
                logger.info(Msg.format("Cron Alert: Alert {0} resumed", groupName));
            }

            @Override
            public void schedulerError(String msg, SchedulerException cause) {
                logger.info("Schduler error: "+cause.getMessage());
            }

            @Override
            public void schedulerInStandbyMode() {
            }

            @Override
            public void schedulerShutdown() {
                    logger.info("Cron Alert: Cron Alert engine shut down");
            }

            @Override
            public void schedulerShuttingdown() {
                logger.info("Cron Alert: Cron Alert engine shutting down");
            }

            @Override
            public void schedulerStarted() {
                logger.info("Cron Alert: Cron Alert engine started");
            }

            @Override
            public void schedulerStarting() {
                logger.info("Cron Alert: Cron Alert engine starting");
            }

            @Override
            public void schedulingDataCleared() {
                logger.info("Cron Alert: Cron Alert engine data cleared");
            }

            @Override
            public void triggerFinalized(Trigger trigger) {
                // Quartz calls this when a trigger will never fire again. The rule is looked up by
                // the trigger's name, which is its GUID, then removed and its status row deleted.
                logger.info(Msg.format("Alert {0} executed for last time", trigger.getKey().getName()));
                try {
                    removeAlert(mapAlertRules_NonQueryBased_FutureInvoking.get(trigger.getKey().getName()));
                } catch(NumberFormatException | LiveViewException e) {
                    logger.warn(Msg.format("Cron Alert: After final execution of alert:{0}, encountered error " +
                            "while removing alert from memory", trigger.getKey().getName()));
                }
            }

            @Override
            public void triggerPaused(TriggerKey triggerKey) {
            }

            @Override
            public void triggerResumed(TriggerKey triggerKey) {
            }

            @Override
            public void triggersPaused(String triggerGroup) {
            }

            @Override
            public void triggersResumed(String triggerGroup) {
            }
    }
}
