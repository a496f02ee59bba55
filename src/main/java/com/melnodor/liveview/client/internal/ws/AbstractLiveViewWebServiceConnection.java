/*
 * Connects to the server over HTTP and speaks its client protocol. Each request is marshalled to
 * XML with JAXB and sent to a base URI built from the lv or lvs connect URI, and each answer is
 * unmarshalled. The constructor must finish first: it reads the connection info, sends a connect
 * request and declares capabilities, and only a connection that gets through all three stays
 * marked connected. Later calls go through exchange, which refuses when the connection is not
 * connected. On an I/O failure, exchange calls lost, which fails every registered query, runs the
 * subclass's stop and tells the connection listener. Queries share a map keyed by a short id
 * chosen here; close sends a disconnect and tells each remaining query it was closed.
 */
package com.melnodor.liveview.client.internal.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.ConnectionListener;
import com.melnodor.liveview.client.LiveResult;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.client.Query;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.QueryListener;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TableListListener;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.liveview.internal.protocol.jaxb.EmptyType;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.internal.protocol.jaxb.ResponseStatusType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaXmlType;
import com.melnodor.liveview.internal.protocol.jaxb.SimpleResponse;
import com.melnodor.liveview.internal.protocol.jaxb.VersionType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection over the server's client protocol: XML requests to the /lv web app at
 * http[s]://host:port/lv/client/, a session kept by the server's cookie. How query events come
 * back is up to the subclass.
 */
public abstract class AbstractLiveViewWebServiceConnection implements LiveViewConnection {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractLiveViewWebServiceConnection.class);

    /** Where the client protocol is served on the server's port. */
    public static final String CLIENT_PATH = "/lv/client/";
    /**
     * What this client handles: schemas with key fields and nested types, tables keyed by their
     * own fields (their rows come with key 0), rows on removal, 1 s heartbeats.
     */
    private static final String CLIENT_CAPABILITIES = "FULL_SCHEMA,COMPLEX_KEYS,DATA_ON_REMOVE_MESSAGE,TOLERATES_REDUCED_HEARTBEAT_RATE";
    /**
     * One context serves all JAXB work, and a marshaller or unmarshaller is created from it for
     * each call.
     */
    private static final JAXBContext JAXB;
    static {
        try {
            JAXB = JAXBContext.newInstance(Request.class, Response.class, SimpleResponse.class,
                    LiveViewConnectionInfo.class);
        } catch (JAXBException e) {
            // If the context cannot be built, loading the class itself fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The http or https URI of the client path; every request path is resolved against it.
     */
    protected final URI base;
    /**
     * The Basic header value sent with each request, or null when no user is known.
     */
    private final String authorization;
    /**
     * HTTP/1.1 client with its own cookie store, which carries the server's session cookie from
     * one request to the next.
     */
    private final HttpClient http;
    private final LiveViewConnectionInfo info;
    private final ConnectionListener connectionListener;
    /**
     * Set just before the connect request and cleared on a failed connect, on loss and on close;
     * checkOpen reads it.
     */
    protected final AtomicBoolean connected = new AtomicBoolean();
    /**
     * Set once by close, so that a failure during the disconnect is not handled as a lost
     * connection.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /** The running queries by their id; ids are chosen here so that events find their query. */
    protected final Map<Short, WebServiceQuery> queries = new ConcurrentHashMap<>();
    /**
     * The first id is 1. The short cast keeps the low 16 bits, so the 32768th id becomes -32768.
     */
    private final AtomicInteger queryIds = new AtomicInteger();
    /**
     * Created on first use by timer() and shut down on loss or close; guarded by the instance
     * lock.
     */
    private ScheduledExecutorService timer;

    /**
     * Connects: reads the server's connection info, opens a session of the given client type and
     * declares this client's capabilities.
     */
    protected AbstractLiveViewWebServiceConnection(ConnectionConfig config, ClientType clientType)
            throws LiveViewException {
        // Taken from a client-info parameter in the URI's query, if there is one.
        String clientInfo = null;
        // Credentials in the config win over the URI's user part, which is read only when the
        // config has no user.
        String user = config.getUsername();
        String password = config.getPassword();
        try {
            URI uri = new URI(config.getUri());
            // The scheme is compared without regard to case; a missing scheme becomes empty and so
            // fails the check.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            // Reads as (neither lv nor lvs) or no host, since && binds tighter than ||.
            if (!scheme.equals("lv") && !scheme.equals("lvs") || uri.getHost() == null) {
                throw LiveViewExceptionType.INVALID_CONNECT_URI.error(Util.getSanitizedURI(config.getUri()));
            }
            boolean tls = scheme.equals("lvs");
            // A URI without a port gets the server's default plain or TLS port from the
            // properties.
            int port = uri.getPort() >= 0 ? uri.getPort()
                    : tls ? LiveViewProperties.Server.LIVEVIEW_SSL_PORT : LiveViewProperties.Server.LIVEVIEW_PORT;
            base = new URI(tls ? "https" : "http", null, uri.getHost(), port, CLIENT_PATH, null, null);
            if (uri.getRawQuery() != null) {
                // The raw query is split on &; the text after the 12 characters of client-info= is
                // URL-decoded as UTF-8, and if the parameter repeats, the last one wins.
                for (String param : uri.getRawQuery().split("&")) {
                    if (param.startsWith("client-info=")) {
                        clientInfo = URLDecoder.decode(param.substring(12), StandardCharsets.UTF_8);
                    }
                }
            }
            if (user == null && uri.getUserInfo() != null) {
                // The limit of 2 keeps any further colon in the password, so user:a:b gives user
                // and a:b; a user part with no colon gives a null password.
                String[] parts = uri.getUserInfo().split(":", 2);
                user = parts[0];
                password = parts.length > 1 ? parts[1] : null;
            }
        } catch (URISyntaxException | NullPointerException e) {
            // A null connect URI makes the URI constructor throw NullPointerException, which is
            // reported like any invalid URI, with the password masked.
            throw LiveViewExceptionType.INVALID_CONNECT_URI.error(e, Util.getSanitizedURI(config.getUri()));
        }
        // The header is base64 of user:password in UTF-8, with an empty password when none is
        // given; with no user, no header is sent.
        authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
        connectionListener = config.getListener();
        try {
            // Read before any session exists, so it skips exchange and its connected check; an I/O
            // failure here is reported as could-not-connect and does not call lost.
            info = (LiveViewConnectionInfo) unmarshal(send(request("connectionInfo.xml").GET()));
        } catch (IOException e) {
            throw LiveViewExceptionType.COULD_NOT_CONNECT_MSG.error(e, base + ": " + e);
        }
        Request.Connect connect = new Request.Connect();
        connect.setClientType(clientType);
        connect.setClientInfo(clientInfo);
        Request req = new Request();
        req.setConnect(connect);
        // Set before the connect request because service goes through checkOpen, which would
        // otherwise refuse it.
        connected.set(true);
        try {
            service(req);
            // Capabilities are declared by a GET whose answer is a SimpleResponse; its status is
            // checked here because service checks only Response answers.
            SimpleResponse caps = (SimpleResponse) get("client-capabilities.xml?client-capabilities=" + CLIENT_CAPABILITIES);
            if (caps.getStatus() == ResponseStatusType.FAILURE) {
                throw new LiveViewException(caps.getError().getCode(), caps.getError().getMessage());
            }
        } catch (LiveViewException e) {
            // A refused connect or capability declaration leaves the connection marked closed
            // before the error reaches the caller.
            connected.set(false);
            throw e;
        }
        LOG.debug("Connected to {} ({})", base, info.getVersion() == null ? null : info.getVersion().getVersionString());
    }

    // ---- transport

    private HttpRequest.Builder request(String path) {
        // Every request asks for XML answers and carries the Basic header when a user is known.
        HttpRequest.Builder b = HttpRequest.newBuilder(base.resolve(path)).header("Accept", "application/xml");
        return authorization == null ? b : b.header("Authorization", authorization);
    }

    private HttpResponse<InputStream> send(HttpRequest.Builder request) throws IOException, LiveViewException {
        try {
            HttpResponse<InputStream> resp = http.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            // Any status other than 200 closes the unread body and becomes an exception:
            // unauthorized for 401 and 403, unexpected for any other code.
            if (resp.statusCode() != 200) {
                resp.body().close();
                throw (resp.statusCode() == 401 || resp.statusCode() == 403 ? LiveViewExceptionType.UNAUTHORIZED
                        : LiveViewExceptionType.UNEXPECTED).error("HTTP " + resp.statusCode() + " from " + resp.uri());
            }
            return resp;
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the interruption is reported as an I/O failure,
            // which exchange then handles as a lost connection.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private Object unmarshal(HttpResponse<InputStream> resp) throws IOException, LiveViewException {
        // The body is closed once it is read, whether or not it parsed.
        try (InputStream in = resp.body()) {
            return JAXB.createUnmarshaller().unmarshal(in);
        } catch (JAXBException e) {
            throw LiveViewExceptionType.UNEXPECTED.error(e, "unreadable answer from " + resp.uri() + ": " + e);
        }
    }

    private void checkOpen() throws LiveViewException {
        if (!connected.get()) {
            throw LiveViewExceptionType.CONNECTION_CLOSED.error();
        }
    }

    /** An answer of the session, to a GET of path (with its query string). */
    protected Object get(String path) throws LiveViewException {
        return exchange(request(path).GET());
    }

    /** The answer to a body of bytes posted to path. */
    protected Object post(String path, byte[] body) throws LiveViewException {
        // Raw bytes go out as an octet stream, but the answer is still read as XML.
        return exchange(request(path).header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    private Object exchange(HttpRequest.Builder request) throws LiveViewException {
        // A closed connection is refused at once, without touching the network.
        checkOpen();
        try {
            return unmarshal(send(request));
        } catch (IOException e) {
            // A transport failure on a session call is handled as the connection going away and
            // then reaches the caller as connection-closed; an HTTP error status is thrown
            // directly and does not call lost.
            lost(e);
            throw LiveViewExceptionType.CONNECTION_CLOSED.error(e);
        }
    }

    /**
     * Sends the request to service.xml.
     *
     * @throws LiveViewException the server's error when it answered failure
     */
    protected Response service(Request req) throws LiveViewException {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try {
            // A request that cannot be marshalled fails before anything is sent.
            JAXB.createMarshaller().marshal(req, xml);
        } catch (JAXBException e) {
            throw LiveViewExceptionType.INVALID_REQUEST.error(e, e.toString());
        }
        Response resp = (Response) exchange(request("service.xml").header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofByteArray(xml.toByteArray())));
        // A failure answer becomes an exception with the server's code and message, so callers get
        // only successful answers.
        if (resp.getStatus() == ResponseStatusType.FAILURE) {
            throw new LiveViewException(resp.getError().getCode(), resp.getError().getMessage());
        }
        return resp;
    }

    /** The server's answer to a streaming GET, open for reading. */
    protected InputStream openStream(String path) throws LiveViewException {
        checkOpen();
        try {
            // Streams ask for octet-stream instead of XML, and the caller owns the returned body.
            // Unlike exchange, an I/O failure here does not call lost.
            return send(request(path).setHeader("Accept", "application/octet-stream").GET()).body();
        } catch (IOException e) {
            throw LiveViewExceptionType.CONNECTION_CLOSED.error(e);
        }
    }

    /**
     * The connection went away without close(): its queries fail with CONNECTION_CLOSED and
     * close, and the connection's listener is told.
     */
    protected void lost(Exception cause) {
        // Runs once: the compare-and-set lets only the first caller through, and while close is in
        // progress it does nothing.
        if (!closing.get() && connected.compareAndSet(true, false)) {
            LOG.debug("Connection to {} lost", base, cause);
            // Iterates over a copy, so the map can change while the queries are failed.
            for (WebServiceQuery q : new ArrayList<>(queries.values())) {
                q.failed(LiveViewExceptionType.CONNECTION_CLOSED.error(cause));
            }
            stop();
            stopTimer();
            if (connectionListener != null) {
                connectionListener.connectionClosed(new java.util.EventObject(this));
            }
        }
    }

    /** Ends what the subclass runs for the connection. */
    protected abstract void stop();

    /** The thread that sends the rows of this connection's publishers on time. */
    synchronized ScheduledExecutorService timer() {
        if (timer == null) {
            // A single daemon thread named after the host and port, so it does not keep the JVM
            // running.
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "lv-publish-" + base.getHost() + ":" + base.getPort());
                t.setDaemon(true);
                return t;
            });
        }
        return timer;
    }

    private synchronized void stopTimer() {
        if (timer != null) {
            // After shutdown the executor accepts no new tasks; the field keeps the shut-down
            // executor.
            timer.shutdown();
        }
    }

    // ---- LiveViewConnection

    public LiveViewConnectionInfo getLiveViewConnectionInfo() {
        return info;
    }

    @Override
    public boolean hasCapability(Class<? extends LiveViewServerCapability> capability) {
        // Looks the capability's fully qualified class name up in the server's capability names;
        // when the server lists no capabilities, the answer is false.
        return info.getCapabilities() != null && info.getCapabilities().getClassName().contains(capability.getName());
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    @Override
    public VersionType getVersion() throws LiveViewException {
        Request req = new Request();
        req.setGetVersion(new EmptyType());
        return service(req).getGetVersion().getVersion();
    }

    @Override
    public List<Table> listTables() throws LiveViewException {
        return describeTables(null);
    }

    @Override
    public Table getTable(String name) throws LiveViewException {
        // A name with no table gives an empty list, which becomes unknown-table; if several tables
        // come back, the first is returned.
        List<Table> tables = describeTables(name);
        if (tables.isEmpty()) {
            throw LiveViewExceptionType.UNKNOWN_TABLE.error(name);
        }
        return tables.get(0);
    }

    /** The named table (system tables too), or all tables but the system tables. */
    private List<Table> describeTables(String name) throws LiveViewException {
        Request.DescribeTables dt = new Request.DescribeTables();
        dt.setName(name);
        // Internal fields are always asked for, whatever the caller wants later.
        dt.setIncludeInternalFields(true);
        Request req = new Request();
        req.setDescribeTables(dt);
        List<Table> tables = new ArrayList<>();
        for (Response.DescribeTables.Table t : service(req).getDescribeTables().getTable()) {
            tables.add(new WebServiceTable(this, t));
        }
        return tables;
    }

    @Override
    public Query registerQuery(QueryConfig config, QueryListener listener) throws LiveViewException {
        return registerQuery(config, listener, null);
    }

    /**
     * Runs the query with a predicate the server adds to the query's own, for example the
     * additional predicate of an alert rule.
     */
    public Query registerQuery(QueryConfig config, QueryListener listener, String additionalPredicate)
            throws LiveViewException {
        // The check comes before an id is taken, so a closed connection uses no id.
        checkOpen();
        short qid = (short) queryIds.incrementAndGet();
        WebServiceQuery query = new WebServiceQuery(this, qid, config, listener);
        // The query is in the map before the request is sent, so it can be found from the moment
        // the server knows its id.
        queries.put(qid, query);
        Request.ExecQuery eq = new Request.ExecQuery();
        eq.setQid(qid);
        eq.setTableName(config.getTable());
        eq.setValue(config.getQuery());
        eq.setQueryType(WebServiceQuery.getQueryType(config.getQueryType()));
        // The server reads the query type only of a query it is told is not snapshot and continuous.
        eq.setSnapshotOnly(config.getQueryType() != LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
        eq.setIncludeInternalFields(config.getIncludeInternal());
        eq.setAdditionalPredicate(additionalPredicate);
        Request req = new Request();
        req.setExecQuery(eq);
        try {
            Response.ExecQuery resp = service(req).getExecQuery();
            // The server may answer with the schema in XML form or in plain form; toSchema takes
            // either.
            query.setSchema(toSchema(resp.getSchemaXml(), resp.getSchema()));
        } catch (LiveViewException e) {
            // On failure the query leaves the map and its schema is set to null before the error
            // is rethrown.
            queries.remove(qid);
            query.setSchema(null);
            throw e;
        }
        return query;
    }

    /** Cancels the query on the server. */
    void cancelQuery(short qid) throws LiveViewException {
        // Removed locally first, so events with this id are no longer routed even if the cancel
        // request then fails.
        queries.remove(qid);
        Request.CancelQuery cq = new Request.CancelQuery();
        cq.setQid(qid);
        Request req = new Request();
        req.setCancelQuery(cq);
        service(req);
    }

    @Override
    public Query describeQuery(QueryConfig config) throws LiveViewException {
        Request.DescribeQuery dq = new Request.DescribeQuery();
        dq.setTableName(config.getTable());
        dq.setValue(config.getQuery());
        dq.setIncludeInternalFields(config.getIncludeInternal());
        Request req = new Request();
        req.setDescribeQuery(dq);
        Response.DescribeQuery resp = service(req).getDescribeQuery();
        // Only describes the query: nothing is registered or run. The result counts as an
        // aggregate only when the server's alert config says so explicitly, and null counts as
        // false.
        return new WebServiceQuery(config, toSchema(resp.getSchemaXml(), resp.getSchema()),
                resp.getAlertQueryConfig() != null && Boolean.TRUE.equals(resp.getAlertQueryConfig().isIsAggregate()));
    }

    /**
     * Deletes the rows the query selects, with a predicate the server adds to the query's own;
     * returns when the server has deleted them.
     */
    public void deleteRows(QueryConfig config, String additionalPredicate) throws LiveViewException {
        WebServiceQuery.Completion done = new WebServiceQuery.Completion();
        // Runs as a DELETE query whose completion listener is passed as the query listener.
        registerQuery(config.setQueryType(LiveViewQueryType.DELETE), done, additionalPredicate);
        // Blocks the calling thread until the completion listener sees the delete finish.
        done.await();
    }

    /** The system table with a row for each table. */
    private static final String TABLES_TABLE = "LVTables";

    /** Follows the rows of the system table of tables: one continuous query. */
    @Override
    public void registerTableListListener(TableListListener listener, boolean reportCurrent) throws LiveViewException {
        // With reportCurrent, snapshot-and-continuous first delivers each existing table as an
        // addition; without it, only later changes arrive.
        registerQuery(new QueryConfig().setTable(TABLES_TABLE).setQueryType(
                reportCurrent ? LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS : LiveViewQueryType.CONTINUOUS),
                new LiveResult(new TableListFollower(listener)));
    }

    /**
     * Turns the rows of the system table of tables into table events; a table's description is
     * read when its row comes or changes.
     */
    private class TableListFollower extends AbstractQueryListener {
        private final TableListListener listener;

        TableListFollower(TableListListener listener) {
            this.listener = listener;
        }

        @Override
        public void tupleAdded(TupleAddedEvent event) {
            // Each row added costs a separate describe request for its table.
            Table t = describe(event);
            if (t != null) {
                listener.handleTableAdded(t);
            }
        }

        @Override
        public void tupleUpdated(TupleUpdatedEvent event) {
            Table t = describe(event);
            // An update to an enabled table is a modification and an update to a disabled one is a
            // disable; a row whose table cannot be read is dropped.
            if (t != null && t.isEnabled()) {
                listener.handleTableModified(t);
            } else if (t != null) {
                listener.handleTableDisabled(t);
            }
        }

        @Override
        public void tupleRemoved(TupleRemovedEvent event) {
            // A removal that comes without its row has no name to report and is ignored.
            if (event.getTuple() == null) {
                return;
            }
            // The table can no longer be described, so a description holding only its name as id
            // is built for the listener.
            Response.DescribeTables.Table gone = new Response.DescribeTables.Table();
            try {
                gone.setId(event.getTuple().getString("Name"));
                listener.handleTableRemoved(new WebServiceTable(AbstractLiveViewWebServiceConnection.this, gone));
            } catch (com.melnodor.sb.TupleException | LiveViewException e) {
                // A row without a readable name, or a failure building the table, is only logged.
                LOG.debug("Removed table row of {}: {}", base, e.getMessage());
            }
        }

        /** The list is not followed any more: what the listener knows may be stale. */
        @Override
        public void exceptionRaised(QueryExceptionEvent event) {
            listener.handleTablesReset();
        }

        private Table describe(AbstractTupleEvent event) {
            try {
                // Uses the row's Name field; an unreadable row or an unknown table is logged and
                // gives null, which the callers skip.
                return getTable(event.getTuple().getString("Name"));
            } catch (com.melnodor.sb.TupleException | LiveViewException e) {
                LOG.debug("Table of a row of {} on {}: {}", TABLES_TABLE, base, e.getMessage());
                return null;
            }
        }
    }

    /** Stores the alert rule on the server, which runs it when it is enabled. */
    public void setAlertRule(AlertRule rule) throws LiveViewException {
        Request.SetAlertRule sar = new Request.SetAlertRule();
        sar.setAlertRule(rule);
        Request req = new Request();
        req.setSetAlertRule(sar);
        service(req);
    }

    static String encode(String value) {
        // Form encoding in UTF-8: a space gives + and & gives %26.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The schema of an answer, in whichever of its two forms the server sent. */
    static Schema toSchema(SchemaXmlType xml, SchemaType plain) throws LiveViewException {
        // The XML form wins when both forms are present; otherwise each plain field's type is
        // mapped by enum name, and BOOLEAN is the one name that differs.
        if (xml != null) {
            return Util.fromSchemaXml(xml.getValue());
        }
        List<Schema.Field> fields = new ArrayList<>();
        for (SchemaType.Field f : plain.getField()) {
            DataType type = f.getType() == com.melnodor.liveview.internal.protocol.jaxb.DataType.BOOLEAN ? DataType.BOOL
                    : DataType.valueOf(f.getType().name());
            fields.add(Schema.createField(type, f.getName()));
        }
        return new Schema(null, fields);
    }

    @Override
    public void close() {
        // Only an open connection that is not already closing goes on; a second close, or a close
        // after loss, returns at once.
        if (!connected.get() || !closing.compareAndSet(false, true)) {
            return;
        }
        try {
            Request req = new Request();
            req.setDisconnect(new EmptyType());
            // A failed disconnect is logged, not thrown, and the local shutdown still goes on.
            service(req);
        } catch (LiveViewException e) {
            LOG.debug("Disconnect from {}: {}", base, e.getMessage());
        }
        // Cleared only after the disconnect, which itself needs the open check; closing stays set,
        // so lost does nothing from here on.
        connected.set(false);
        for (WebServiceQuery q : new ArrayList<>(queries.values())) {
            // Remaining queries are told they were closed, not failed as in lost; the copy lets
            // the map change meanwhile.
            q.closed();
        }
        stop();
        // Runs after the subclass has stopped, ending the publish thread if one was ever created.
        stopTimer();
    }
}
