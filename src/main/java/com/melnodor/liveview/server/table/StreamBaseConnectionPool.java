/*
 * Hands out StreamBase client connections to tables, up to a shared limit. Queries go to
 * StreamBaseConnection objects; publishers and publisher-status listeners go to
 * PublisherStreamBaseConnection objects. Both kinds are also tracked in allConnections, so
 * maxConnections caps their combined count. Each request first reuses an existing connection that
 * reports spare capacity (or a sharable query) and opens a new client only when none qualifies.
 * Connections report their own closing through closed(...). register, unregister and
 * createPublisher then sweep idle connections. The sets are concurrent key sets, so they can be
 * streamed while a close removes entries from them.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.util.Nullable;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.event.publisher.listener.PubListenerForPolling;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.table.plugin.TableProviderControl;
import com.melnodor.liveview.server.table.publisher.TabPubNamedUnRealForPolling;
import com.melnodor.liveview.server.table.publisher.TabPubUnReal;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.liveview.server.table.sbcp.CacheResourceManager;
import com.melnodor.liveview.server.table.sbcp.Expirable;
import com.melnodor.liveview.server.table.sbcp.PublisherStreamBaseConnection;
import com.melnodor.liveview.server.table.sbcp.StreamBaseConnection;
import com.melnodor.liveview.server.table.sbcp.StreamBaseConnectionUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.ClientSettings;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a pool of sb connections.
 * 
 * Based on the limits of number of queries and publishers that a connection can support
 * it delegates the particular requests from the tables. 
 */
public final class StreamBaseConnectionPool {
    private static final Logger LOG = LoggerFactory.getLogger(StreamBaseConnectionPool.class);

    /**
     * Limit on query and publisher connections together, compared with allConnections.size()
     * before any new client is opened.
     */
    private final int maxConnections;
    /**
     * The pool never compares against this or publishersPerConnection itself; both are only
     * exposed through the getters below.
     */
    private final int queriesPerConnection;
    private final int publishersPerConnection;
    private final ClientSettings settings;
    /**
     * Replaced in the constructor by a URI that also carries the credentials, and used for every
     * new StreamBaseClient.
     */
    private StreamBaseURI uri = null;
    /**
     * Polled after each query registration to pick up pending cache requests.
     */
    private final CacheResourceManager cacheResMgr = new CacheResourceManager();

    /** sb connections that are listening */
    private final Set<StreamBaseConnection> queryConnections = ConcurrentHashMap.newKeySet();
    /** sb connections that are publishing */
    private final Set<PublisherStreamBaseConnection> publisherConnections = ConcurrentHashMap.newKeySet();
    /* Union/all of listeners and publishers */
    private final Set<Expirable> allConnections = ConcurrentHashMap.newKeySet();
    /**
     * Maps a query listener id to the connection it was registered on, so unregister needs only
     * the id; registering the same id again overwrites the earlier entry.
     */
    private final Map<String, StreamBaseConnection> clientIdQueryConnections = new ConcurrentHashMap<>();

    /**
     * Null when the pool is built through the short constructor.
     */
    private final TableProviderControl control;

    public StreamBaseConnectionPool(int maxConnections, int queriesPerConnection, int publishersPerConnection,
            StreamBaseURI uri, ClientSettings settings) throws URIException {
        // Delegates with null control and connection id, reading the credentials from system
        // properties.
        this(null, null,
                maxConnections, queriesPerConnection, publishersPerConnection,
                uri, settings,
                Util.getSystemProperty("liveview.streambase.user.username"),
                Util.getSystemProperty("liveview.streambase.user.password"));
    }

    public StreamBaseConnectionPool(TableProviderControl control, String connectionId,
            int maxConnections, int queriesPerConnection, int publishersPerConnection,
            StreamBaseURI uri, ClientSettings settings,
            String username, String password) throws URIException {
        this.maxConnections = maxConnections;
        this.queriesPerConnection = queriesPerConnection;
        this.publishersPerConnection = publishersPerConnection;
        this.control = control;
        String usernameString = Util.isEmpty(username) ? "" : ";user=" + username;
        String passwordString = Util.isEmpty(password) ? "" : ";password=" + password;
        String uriString = String.format("%s%s%s", uri.toString(), usernameString, passwordString);
        this.uri = new StreamBaseURI(uriString);

        // The check sees the final URI, including any appended credentials.
        StreamBaseConnectionUtil.checkForAuthMismatch(this.uri);

        this.settings = settings;
    }

    public synchronized TablePublisher createPublisher(String name, String container) throws LiveViewException {
        // Reuses the first publisher connection that reports a free slot for this container; only
        // when none does is a new one opened, subject to the connection cap.
        PublisherStreamBaseConnection conn = publisherConnections.stream()
                .filter(x-> x.hasFreeConnFor(container))
                .findFirst().orElse(null);
        
        if (conn == null) {
            try {
                conn = getConnForPub(container);
            } catch (StreamBaseException e) {
                // The StreamBase failure is logged, then rethrown wrapped as a LiveViewException
                // so callers see a single exception type.
                LOG.warn("createPublisher {}, {} {}", container, name, e);
                throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
            }
            // A new connection must enter both sets so the cap check counts it, closeIdle can
            // sweep it and closed(pc) can remove it again.
            publisherConnections.add(conn);
            allConnections.add(conn);
        }
        try {
            return conn.newPublisher(name);
        } finally {
            // Runs in finally, so the idle sweep happens even when newPublisher throws.
            closeIdle();
        }
    }

    /**
     * @param tabPub
     * @param pubListener
     * @throws {@link LiveViewException} when no connection can be created for the publisher
     *         or no connection holds the given table publisher
     */
    public synchronized void addListener(TablePublisher tabPub, PubListener pubListener) throws LiveViewException {
        // An unreal publisher is identified only by its container name, so any connection with
        // free capacity for that container can take the listener. If none has capacity, a new one
        // is created and registered in both sets.
        if (tabPub instanceof TabPubUnReal){
            String containerName = ((TabPubUnReal)tabPub).getContainerName();
            
            Optional<PublisherStreamBaseConnection> optConn = publisherConnections.stream()
                    .filter(pubSBConn -> pubSBConn.hasFreeConnFor(containerName))
                    .findAny();
            if (!optConn.isPresent()) {
                // Create the connection here.
                PublisherStreamBaseConnection pubSbConn;
                try {
                    pubSbConn = getConnForPub(containerName);
                } catch (StreamBaseException e) {
                    LOG.warn("addpublisherlistener {}, {} {}", containerName, pubListener.getListenerIdentifier(), e);
                    throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
                }
                publisherConnections.add(pubSbConn);
                allConnections.add(pubSbConn);
                pubSbConn.addListener(tabPub, pubListener);
            } else
                optConn.get().addListener(tabPub, pubListener);
        } else {
            // A real publisher lives on exactly the connection that created it, so the listener
            // must be attached there; no new connection is opened for it.
            Optional<PublisherStreamBaseConnection> conn =
                    publisherConnections
                            .stream()
                            .filter(pubSBConn -> pubSBConn.hasTablePublisher(tabPub))
                            .findAny();
            if (!conn.isPresent()){
                throw LiveViewExceptionType.INVALID_PUBLISHER.error(tabPub.getName());
            }
            conn.get().addListener(tabPub, pubListener);
        }
    }

    /**
     * @param tabPub
     * @param pubListener
     * @throws LiveViewException
     */
    public synchronized void removeListener(TablePublisher tabPub, PubListener pubListener) throws LiveViewException {
        Optional<PublisherStreamBaseConnection> conn;
        // No connection holds an unreal publisher itself, so the connection is found by the
        // listener's identifier instead.
        if (tabPub instanceof TabPubUnReal){
            conn = publisherConnections
                    .stream()
                    .filter(pubSBConn -> pubSBConn.hasListener(pubListener.getListenerIdentifier()))
                    .findAny();
        } else {
            // Real publishers are found through the connection that holds them, as in addListener.
            conn = publisherConnections
                    .stream()
                    .filter(pubSBConn -> pubSBConn.hasTablePublisher(tabPub))
                    .findAny();
        }
        // The connection may already be closed, so a missing one is ignored
        if (conn.isPresent()) {
            conn.get().removeListener(tabPub, pubListener);
        }
    }

    /**
     * Not synchronized; only addListener takes the pool lock. The wait for the status below
     * therefore does not block other pool operations.
     */
    public PubStatusEvent getLatestStatus(String publisherName, String tableName) throws LiveViewException {
        // A throwaway polling publisher and listener are attached just to receive the next status
        // event for this publisher and table.
        TablePublisher tablePub = new TabPubNamedUnRealForPolling(publisherName, tableName);
        PubListenerForPolling pubListener = new PubListenerForPolling();
        addListener(tablePub, pubListener);

        try {
            // Blocks for at most PUB_POLL_TIME_OUT_MILLIS. Timeout, interruption and failure of
            // the future all surface as a LiveViewException.
            return pubListener.getPubStatFuture()
                    .get(LiveViewProperties.Server.PUB_POLL_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw LiveViewExceptionType.error(e);
        }
    }

    private synchronized PublisherStreamBaseConnection getConnForPub(String containerName) throws StreamBaseException {
        // The cap counts both kinds of connection. With maxConnections 3 and three open, the
        // fourth request fails here before any client is created.
        if (allConnections.size() >= maxConnections)
            throw LiveViewExceptionType.MAX_SB_CONNECTIONS_EXCEEDED.error(maxConnections);
        return new PublisherStreamBaseConnection(this, new StreamBaseClient(Arrays.asList(uri), settings), containerName);
    }

    /**
     * @param listener
     * @param type
     * @param query
     * @throws LiveViewException if it cannot register this query
     */
    public synchronized void register(QueryEventListener listener, LiveViewQueryType type, QueryModelBase query) throws LiveViewException {
        // Prefers a connection that already has a sharable query for this query and type. Only if
        // none exists does it fall back to the first connection with free query slots.
        StreamBaseConnection conn =
                queryConnections
                        .stream()
                        .filter(x -> x.hasSharableQuery(query, type))
                        .findFirst().orElseGet(() ->
                                queryConnections
                                        .stream()
                                        .filter(x -> x.hasFreeQueries())
                                        .findFirst().orElse(null));
        
        if (conn == null) {
            // Same combined cap as getConnForPub, checked inline because a query connection is
            // being created.
            if (allConnections.size() >= maxConnections)
                throw LiveViewExceptionType.MAX_SB_CONNECTIONS_EXCEEDED.error(maxConnections);
            try {
                conn = new StreamBaseConnection(new StreamBaseClient(Arrays.asList(uri), settings), this);
            } catch (StreamBaseException e) {
                throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.getMessage());
            }
            queryConnections.add(conn);
            allConnections.add(conn);
        }
        // The id is recorded before the query is registered on the connection.
        clientIdQueryConnections.put(listener.getId(), conn);
        conn.register(query, listener, type);
        // Each registration is a point at which pending cache requests are checked.
        getCacheResourceManager().poll(); // check for cache requests
        closeIdle();
    }

    public synchronized void unregister(String qid) {
        // The id mapping is removed first, and the connection it pointed to is then told to end
        // that query.
        Nullable.doBind(clientIdQueryConnections.remove(qid), conn -> conn.end(qid) );
        closeIdle();
    }
    
    private synchronized void closeIdle() {
        // With exactly one connection the sweep is skipped, so a lone connection stays open even
        // when idle. With two or more, every idle one is closed, which can close all of them.
        if (allConnections.size() == 1) return;
        allConnections.stream()
        .filter(Expirable::beenIdle)
        .forEach(Expirable::close);
    }
    
    public synchronized void removeContainerRef(String name) throws StreamBaseException {
        // Every query connection unsubscribes from the container. Publisher connections bound to
        // that container are closed outright.
        queryConnections.forEach(con -> con.unsubscribe(name));
        publisherConnections.stream().filter(x -> x.getTable().equals(name)).forEach(PublisherStreamBaseConnection::close);
    }
    
    public void closeAllQueries(StreamBaseConnection conn, Throwable reason) {
        // Each id returned for the shut-down connection goes through unregister, which drops its
        // mapping, ends it and then sweeps idle connections.
        conn.notifyAllQueriesOfShutdown(reason).forEach(this::unregister);
        LOG.debug("SB connection closed", reason);
    }
    
    public void closeAllPublishers(PublisherStreamBaseConnection conn, Throwable reason) {
        // Only logs; publisher listeners get no notice from the pool here.
        LOG.debug("SB connection closed on publisher Streambase connection '{}' for '{}' ", conn, reason);
    }

    /**
     * Callback from a closing query connection; removing it from both sets frees a slot under
     * maxConnections.
     */
    public synchronized void closed(StreamBaseConnection streamBaseConnection) {
        queryConnections.remove(streamBaseConnection);
        allConnections.remove(streamBaseConnection);
    }

    /**
     * Publisher counterpart of the callback above, likewise freeing a slot under the cap.
     */
    public synchronized void closed(PublisherStreamBaseConnection pc) {
        publisherConnections.remove(pc);
        allConnections.remove(pc);
    }

    public int getQueriesPerConnection() {
        return queriesPerConnection;
    }

    public int getPublishersPerConnection() {
        return publishersPerConnection;
    }

    public StreamBaseURI getURI() {
        return uri;
    }

    public TableProviderControl getControl() {
        return control;
    }

    public CacheResourceManager getCacheResourceManager() { return cacheResMgr; }
    
    public void shutdown() {
        // Iterates over a copy, because each close can call closed() and remove the connection
        // from its set.
        new HashSet<>(queryConnections).forEach(con -> con.close());
        new HashSet<>(publisherConnections).forEach(con -> con.close());
    }
}
