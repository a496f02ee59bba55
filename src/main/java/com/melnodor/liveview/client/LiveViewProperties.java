package com.melnodor.liveview.client;

import com.melnodor.sb.util.Util;

/**
 * Settings read from system properties once, when each holder is first used; later changes to
 * the properties have no effect. The property name stands beside each value.
 */
public final class LiveViewProperties {

    private LiveViewProperties() {
    }

    public interface Server {
        int LIVEVIEW_PORT = Util.getIntSystemProperty("liveview.port", 10080);
        /** -1 means SSL is off. */
        int LIVEVIEW_SSL_PORT = Util.getIntSystemProperty("liveview.ssl.port", -1);
        boolean LIVEVIEW_SSL_ONLY = Util.getBooleanSystemProperty("liveview.ssl.only", false);
        boolean LIVEVIEW_SERVER_QUERYSERVER_USE_SBAR = Util.getBooleanSystemProperty("liveview.server.queryserver.use.sbar", false);
        boolean LIVEVIEW_SERVER_QUERYSERVER_SBAR_IN_PROCESS = Util.getBooleanSystemProperty("liveview.server.queryserver.sbar.in.process", true);
        boolean ALLOW_PEER_NODE_TO_START_ALWAYS_EVEN_IF_RECOVERY_PROBLEMS = Util.getBooleanSystemProperty("liveview.recovery.allow.start.on.failure", false);
        boolean ALLOW_ORDERBY_DELETE = Util.getBooleanSystemProperty("liveview.allow.orderby.delete", false);
        boolean AUDIT_REQUESTS = Util.getBooleanSystemProperty("liveview.audit.requests", false);
        boolean LOG_FORWARDED_REQUESTS = Util.getBooleanSystemProperty("liveview.log.forwarded.requests", false);
        boolean LIVEVIEW_AUTH_RLS = Util.getBooleanSystemProperty("liveview.auth.rls", true);
        boolean LIVEVIEW_AUTH_RLS_ON_ALERT_QUERY = Util.getBooleanSystemProperty("liveview.auth.rls.on.alert.query", true);
        boolean LIVEVIEW_AUTH_RLS_ON_DELETE_ROWS_ACTION_QUERY = Util.getBooleanSystemProperty("liveview.auth.rls.on.delete.rows.action.query", true);
        /** When false the system tables show the displayable predicate, without the row level security part. */
        boolean LIVEVIEW_SYSTEM_TABLE_VIEW_RLS_PREDICATE = Util.getBooleanSystemProperty("liveview.system.table.view.rls.predicate", false);
        /** Sessions of clients that tolerate a reduced rate relax exactly 100 to 1000 and 5000. */
        long LIVEVIEW_HEARTBEAT_INTERVAL = Util.getLongSystemProperty("liveview.heartbeat.interval.ms", 100);
        long MAX_MS_BETWEEEN_HEARTBEAT = Util.getLongSystemProperty("liveview.max.ms.between.heartbeat", 100);
        long MAX_MS_BEFORE_FLUSH = Util.getLongSystemProperty("liveview.max.ms.before.flush", 100);
        int MAX_EVENTS_BEFORE_FLUSH = Util.getIntSystemProperty("liveview.max.events.before.flush", 1000);
        long WEBSOCKETS_HEARTBEAT_INTERVAL = Util.getLongSystemProperty("liveview.websockets.heartbeat.interval.ms", 100);
        long WEBSOCKETS_MAX_MS_BETWEEEN_HEARTBEAT = Util.getLongSystemProperty("liveview.websockets.max.ms.between.heartbeat", 100);
        long WEBSOCKETS_MAX_MS_BEFORE_FLUSH = Util.getLongSystemProperty("liveview.websockets.max.ms.before.flush", 100);
        int WEBSOCKETS_MAX_EVENTS_BEFORE_FLUSH = Util.getIntSystemProperty("liveview.websockets.max.events.before.flush", 1000);
        /** The literal value NULL leaves the header out. */
        String X_ACCEL_BUFFERING = Util.getSystemProperty("liveview.x.accel.buffering", "no");
        boolean PUB_ALLOW_DUPLICATE_PUBLISHER_IN_DIFFERENT_SESSIONS = Util.getBooleanSystemProperty("liveview.publisher.allow.duplicate.in.different.sessions", false);
        Long PUB_MINIMUM_CALL_BACK_MILLIS = Util.getLongSystemProperty("liveview.publisher.minimum.callback.ms", 1000);
        long PUB_POLL_TIME_OUT_MILLIS = Util.getLongSystemProperty("liveview.publisher.poll.timeout.ms", 10000);
        int PUB_ACK_ASK_STATUS_SHEDULER_POOL_SIZE = Util.getIntSystemProperty("liveview.publisher.ack.scheduler.pool.size", 4);
        boolean PUBLISH_RELIABILITY_AUDIT = Util.getBooleanSystemProperty("liveview.publisher.reliability.audit", false);
        boolean PUB_SYS_TABLE_PUBLISHSN_UPDATE_INLINE = Util.getBooleanSystemProperty("liveview.publisher.systable.update.inline", false);
        long PUB_SYS_TABLE_UPDATE_FREQUENCY = Util.getLongSystemProperty("liveview.publisher.systable.update.ms", 1000);
        long TABLE_PERSISTENCE_FLUSH_INTERVAL = Util.getLongSystemProperty("liveview.persistence.flush.interval.ms", 5000);
    }

    public interface Alerts {
        boolean ENABLE = Util.getBooleanSystemProperty("liveview.alert.enable", true);
        boolean ALERT_SET_CURRENT_USER = Util.getBooleanSystemProperty("liveview.alert.set.current.user", true);
        boolean DISABLE_ALERT_UPDATES = Util.getBooleanSystemProperty("liveview.alert.disable.updates", false);
        boolean ALERT_SYNCHRONOUS_START = Util.getBooleanSystemProperty("liveview.alert.synchronous.start", false);
        boolean ALERTS_REGISTER_ON_IMPORT = Util.getBooleanSystemProperty("liveview.alert.register.on.import", true);
        boolean INCLUDE_INTERNAL_FIELDS = Util.getBooleanSystemProperty("liveview.alert.include.internal.fields", false);
        /** Null: the group is derived from the node name. */
        String ALERTGROUP_NAME = Util.getSystemProperty("liveview.alert.group");
        String ALERTS_EXPORTABLE_NAME = "alert";
        int ALERT_MONITOR_HISTORY_SECONDS = Util.getIntSystemProperty("liveview.alert.monitor.history.seconds", 60);
        int ALERT_RATE_THRESHOLD = Util.getIntSystemProperty("liveview.alert.rate.threshold", 1000);
        boolean ENABLE_ALERT_RATE_THRESHOLD = Util.getBooleanSystemProperty("liveview.alert.rate.threshold.enable", true);
        int ALERT_RECONNECTOR_SLEEP = Util.getIntSystemProperty("liveview.alert.reconnector.sleep.ms", 5000);
        int ALERT_SHUTDOWN_TIMEOUT_SECONDS = Util.getIntSystemProperty("liveview.alert.shutdown.timeout.seconds", 30);
        int ALERT_SYNCHRONOUS_SNAPSHOT_LIMIT = Util.getIntSystemProperty("liveview.alert.synchronous.snapshot.limit", 10000);
        int ALERT_SYNCHRONOUS_WAITMS = Util.getIntSystemProperty("liveview.alert.synchronous.wait.ms", 10000);
        int MAX_ALERTS_PER_CONNECTION = Util.getIntSystemProperty("liveview.alert.max.per.connection", 100);
    }

    public interface AlertActions {
        boolean DELETE_ACTION_ENABLED = Util.getBooleanSystemProperty("liveview.alert.action.delete.enable", true);
        boolean EMAIL_ACTION_ENABLED = Util.getBooleanSystemProperty("liveview.alert.action.email.enable", true);
        boolean EXEC_JAVA_ACTION_ENABLED = Util.getBooleanSystemProperty("liveview.alert.action.execjava.enable", true);
        boolean EXEC_OS_ACTION_ENABLED = Util.getBooleanSystemProperty("liveview.alert.action.execos.enable", true);
        boolean INVOKE_HTTP_ACTION_ENABLED = Util.getBooleanSystemProperty("liveview.alert.action.invokehttp.enable", true);
        boolean LV_PUBLISH_ACTION_ENABLED = Util.getBooleanSystemProperty("liveview.alert.action.lvpublish.enable", true);
        boolean PUBLISH_TUPLE_ACTION_ENABLED = Util.getBooleanSystemProperty("liveview.alert.action.publish.enable", true);
        boolean SENDTUPLE_ACTION_ENABLED = Util.getBooleanSystemProperty("liveview.alert.action.sendtuple.enable", true);
        /** Milliseconds an action may run before its worker is restarted. */
        long MAX_ACTION_RUNTIME = Util.getLongSystemProperty("liveview.alert.action.max.runtime.ms", 30000);
        long MAX_DELETE_ACTION_RUNTIME = Util.getLongSystemProperty("liveview.alert.action.delete.max.runtime.ms", 60000);
        long MAX_EMAIL_ACTION_RUNTIME = Util.getLongSystemProperty("liveview.alert.action.email.max.runtime.ms", 60000);
        long MAX_EXEC_ACTION_RUNTIME = Util.getLongSystemProperty("liveview.alert.action.exec.max.runtime.ms", 60000);
        long MAX_INVOKE_HTTP_ACTION_RUNTIME = Util.getLongSystemProperty("liveview.alert.action.invokehttp.max.runtime.ms", 60000);
        int MAX_INVOKE_HTTP_REDIRECTIONS_FOLLOWED = Util.getIntSystemProperty("liveview.alert.action.invokehttp.max.redirections", 5);
        /** Buffer sizes and flush intervals of 0 publish each tuple at once. */
        int LIVEVIEW_ALERT_PUBLISH_BUFFER_SIZE = Util.getIntSystemProperty("liveview.alert.publish.buffer.size", 0);
        int LIVEVIEW_ALERT_PUBLISH_FLUSH_INTERVAL_MS = Util.getIntSystemProperty("liveview.alert.publish.flush.interval", 0);
        int LIVEVIEW_ALERT_SENDTUPLE_BUFFER_SIZE = Util.getIntSystemProperty("liveview.alert.sendtuple.buffer.size", 0);
        int LIVEVIEW_ALERT_SENDTUPLE_FLUSH_INTERVAL_MS = Util.getIntSystemProperty("liveview.alert.sendtuple.flush.interval", 0);
        /** An alert status row is removed this long after its alert last fired. */
        long LV_ALERT_TABLE_AGE_OUT_MS = Util.getLongSystemProperty("liveview.alert.status.ageout.ms", 24L * 60 * 60 * 1000);
    }

    public interface Cluster {
        boolean ENABLE_DEBUGGING = Util.getBooleanSystemProperty("liveview.cluster.enable.debugging", false);
        boolean USE_CLUSTER_ALERTS = Util.getBooleanSystemProperty("liveview.cluster.alerts", true);
        boolean NOMASTER_CLUSTER_ALERTS = Util.getBooleanSystemProperty("liveview.cluster.alerts.nomaster", false);
        String IMPLICIT_AVAIL_ZONE_FOR_META = Util.getSystemProperty("liveview.cluster.metadata.availability.zone", "liveview-metadata");
        String IMPLICIT_DISTRIBUTION_POLICY_FOR_META = Util.getSystemProperty("liveview.cluster.metadata.distribution.policy", "liveview-metadata-policy");
        int IMPLICIT_REPLICATION_COUNT = Util.getIntSystemProperty("liveview.cluster.metadata.replication.count", 2);
        long MS_AUDITOR_INTERVAL = Util.getLongSystemProperty("liveview.cluster.alerts.auditor.interval.ms", 5000);
        long MS_CACHE_TIEMOUT = Util.getLongSystemProperty("liveview.cluster.alerts.groups.cache.ms", 10000);
        /** Put before the host of this server's cluster URI; empty for none. */
        String PEERING_AUTH = Util.getSystemProperty("liveview.cluster.peering.auth", "");
        /** local, ldm, or anything else for the whole cluster. */
        String PREFFERED_QUERY_SCOPE = Util.getSystemProperty("liveview.cluster.query.scope");
    }

    public interface ExternalConnection {
        /** -1 turns the report of the engine connection's backlog off. */
        int CONNECTION_STREAMBASE_REPORT_LIMIT = Util.getIntSystemProperty("liveview.external.connection.report.limit", 10000);
        int CONNECTION_STREAMBASE_REPORT_INTERVAL_MS = Util.getIntSystemProperty("liveview.external.connection.report.interval.ms", 60000);
        long MAX_IDLE_MS = Util.getLongSystemProperty("liveview.external.connection.max.idle.ms", 60000);
        int QUERY_SHARING_MIN = Util.getIntSystemProperty("liveview.query.sharing.min", 2);
        /** Rows one shared query's cache may hold. */
        int QUERY_SHARING_CACHE_SIZE = Util.getIntSystemProperty("liveview.query.sharing.cache.size", 10000);
        long QUERY_SHARING_CACHE_MEM = Util.getLongSystemProperty("liveview.query.sharing.cache.mem", 100L * 1024 * 1024);
        boolean UNSHARE_ORDER_BY_LIVE = Util.getBooleanSystemProperty("liveview.query.sharing.unshare.orderby.live", false);
        boolean UNSHARE_ORDER_BY_SNAPSHOTS = Util.getBooleanSystemProperty("liveview.query.sharing.unshare.orderby.snapshots", false);
    }

    public interface Queries {
        boolean LIVEVIEW_ALLOW_IMPURE_FUNCTION_IN_WHERE = Util.getBooleanSystemProperty("liveview.allow.impure.function.in.where", false);
    }

    public interface SecondaryStorage {
        /** JDBC or DTM; anything else, unset included, is H2. */
        String STORE_TYPE = Util.getSystemProperty("liveview.metadata.store.type");
        String JDBC_DATA_SOURCE_FOR_METADATA = Util.getSystemProperty("liveview.metadata.jdbc.datasource");
        String JDBC_TABLE_PREFIX = Util.getSystemProperty("liveview.metadata.jdbc.table.prefix", "LV_");
        /** -1 takes the longest table name the database allows. */
        int JDBC_TABLE_NAME_MAX_CHAR = Util.getIntSystemProperty("liveview.metadata.jdbc.table.name.max.char", -1);
        int JDBC_TABLE_PREFIX_MAX_CHAR = Util.getIntSystemProperty("liveview.metadata.jdbc.table.prefix.max.char", 10);
        int JDBC_TABLE_SUFFIX_MIN_CHAR = Util.getIntSystemProperty("liveview.metadata.jdbc.table.suffix.min.char", 8);
        boolean JDBC_TABLE_CASE_SENSITIVE_CHECK = Util.getBooleanSystemProperty("liveview.metadata.jdbc.table.case.sensitive.check", false);
        /** Seconds. */
        int JDBC_QUERY_TIMEOUT = Util.getIntSystemProperty("liveview.metadata.jdbc.query.timeout", 30);
        /** Null lengths are taken from what the database reports. */
        String JDBC_VARBINARY_LENGTH = Util.getSystemProperty("liveview.metadata.jdbc.varbinary.length");
        String JDBC_LONG_VARBINARY_LENGTH = Util.getSystemProperty("liveview.metadata.jdbc.long.varbinary.length");
        String JDBC_WORKSPACE_META_VARBINARY_LENGTH = Util.getSystemProperty("liveview.metadata.jdbc.workspace.varbinary.length");
        boolean IMPORT_TO_H2_ON_STARTUP = Util.getBooleanSystemProperty("liveview.metadata.import.h2.on.startup", true);
        boolean IMPORT_TO_JDBC_ON_STARTUP = Util.getBooleanSystemProperty("liveview.metadata.import.jdbc.on.startup", true);
        boolean IMPORT_TO_DTM_ON_STARTUP = Util.getBooleanSystemProperty("liveview.metadata.import.dtm.on.startup", true);
        /** SKIP keeps what the store already holds; ABORT and OVERRIDE are the other policies. */
        String IMPORT_POLICY_USAGE_ON_STARTUP = Util.getSystemProperty("liveview.metadata.import.policy", "SKIP");
        String RESOURCE_PROVIDER_FOR_INITIALIZING_STORE = Util.getSystemProperty("liveview.metadata.provider",
                "com.melnodor.liveview.server.core.LiveViewMetaDataProvider");
        /** Null: lvmetadata.json, then resources.json. */
        String RESOURCE_FILE_FOR_INITIALIZING_STORE = Util.getSystemProperty("liveview.metadata.file");
        /** Null: the file is read from the class path. */
        String RESOURCE_FILE_LOCATION_FOR_INITIALIZING_STORE = Util.getSystemProperty("liveview.metadata.file.dir");
        boolean RESOURCE_FORCE_LOADING = Util.getBooleanSystemProperty("liveview.metadata.force.load", false);
    }

    public interface Workspaces {
        String WORKSPACES_EXPORTABLE_NAME = "workspace";
    }

    public interface H2Service {
        /** The directory of the embedded database; null for lv-systemdata in the project. */
        String DB_DIR_PROPERTY = Util.getSystemProperty("liveview.h2.db.dir");
        boolean ENABLE_TCP_SERVER = Util.getBooleanSystemProperty("liveview.h2.tcp.server.enable", false);
        String JDBC_PORT = Util.getSystemProperty("liveview.h2.tcp.port", "9092");
        /** The password of the embedded database's admin account; it is set when the database is created. */
        String PASSWORD = Util.getSystemProperty("liveview.h2.password", "");
    }
}
