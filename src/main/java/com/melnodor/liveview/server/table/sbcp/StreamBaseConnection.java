package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.util.Nullable;
import com.melnodor.liveview.client.util.Wrap;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.table.LiveViewAggregateNewTupleCopier;
import com.melnodor.liveview.server.table.LiveViewCalColumnTupleCopier;
import com.melnodor.liveview.server.table.LiveViewDataCopier;
import com.melnodor.liveview.server.table.LiveViewTupleCopier;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.util.Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object encapsulating the internal StreamBaseClient connection.
 * The client is used only by the {@code #clientWork()} thread. Public methods such as
 * {@code #end} and {@code #register} may be called from other threads; the work they need
 * done on the client is added to a concurrent queue and run by the {@code #clientWork()} thread.
 */
public final class StreamBaseConnection extends Expirable {
    static final Logger LOG = LoggerFactory.getLogger(StreamBaseConnection.class);

    public static final String PATTERN_DATA_TABLE_AND_STREAM = "%s.%s";
    public static final String CONST_SYSTEM = "system";
    private static final String CQS_QUERY_ID = "CQSQueryID";
    private static final int REPORT_QUEUE_LIMIT = LiveViewProperties.ExternalConnection.CONNECTION_STREAMBASE_REPORT_LIMIT;
    private static final int REPORT_INTERVAL_MS = LiveViewProperties.ExternalConnection.CONNECTION_STREAMBASE_REPORT_INTERVAL_MS;



    /** Must only ever be accessed from client thread */
    private final StreamBaseClient client;

    /** All the tasks to run, run by client thread */
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** Use to track which "container" lists we are attached to */
    private final Set<String> containers = ConcurrentHashMap.newKeySet();

    /** All SharedQueryHandles by query id */
    private final Map<String, SharedQueryHandle> sqids = new ConcurrentHashMap<String, SharedQueryHandle>();

    /** Handle ids by client query id */
    private final Map<String, UUID> clientIds = new ConcurrentHashMap<String, UUID>();

    /** All SharedQueryHandles by the query's enhanced string */
    private final MultiValuedMap<String, SharedQueryHandle> queryToSQH2 = new ArrayListValuedHashMap<>(
            LiveViewProperties.ExternalConnection.QUERY_SHARING_MIN + 1);

    /** track report limit when dequeuing tuples */
    private long lastReportedTime = 0L;

    private volatile boolean shouldRun = true;

    private Map<Schema, Schema.Field> cqsids = new ConcurrentHashMap<>();
    private final StreamBaseConnectionPool pool;



    /**
     * The constructor subscribes to the system control stream on the caller's thread, before the
     * client thread starts; after that only the client thread uses the client. The thread is a
     * daemon, so it does not keep the JVM alive.
     */
    public StreamBaseConnection(StreamBaseClient client, StreamBaseConnectionPool pool) throws StreamBaseException {
        this.client = client;
        this.pool = pool;

        client.subscribe(CONST_SYSTEM + ".control");
        Thread t = new Thread(this::clientWork, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    /**
     * Registers the listener for the query.
     * If a shareable handle for the same query exists, the listener joins it.
     * Otherwise a new handle with a new shared id is created and its start is put on the
     * tasks queue for the client thread.
     */
    public void register(final QueryModelBase query, final QueryEventListener listener,
            final LiveViewQueryType type) {
        // The returned collection is a live view of the multimap: the add below inserts the new
        // handle under this query string without a separate put.
        Collection<SharedQueryHandle> handles = queryToSQH2.get(query.getEnhancedToString());
        final SharedQueryHandle hndl;

        // Sharing is considered only once this query would bring the count to QUERY_SHARING_MIN.
        // For example, with a minimum of 3 and two existing handles, 2 + 1 >= 3, so share is true.
        // The new handle records this flag too.
        boolean share = handles.size() + 1 >= LiveViewProperties.ExternalConnection.QUERY_SHARING_MIN;

        /* check for a cached Handler to join instead we can just use that. */
        if (share && (hndl = firstSharable(query, type, handles)) != null) {
            // Add listener but don't send out query
            startQuery(query, listener, type, hndl);
            return;
        }

        UUID squid = UUID.randomUUID();
        final SharedQueryHandle newhndl = new SharedQueryHandle(query, squid, type, share,
                pool.getCacheResourceManager());
        handles.add(newhndl);
        sqids.put(squid.toString(), newhndl);
        startQuery(query, listener, type, newhndl);

        // The size is read before the add, so 999 means this add makes 1000 pending tasks. This
        // logs once per thousand.
        if (tasks.size() % 1000 == 999)
            LOG.info("Pending connections reached size: {}", tasks.size() + 1);
        // The listener is registered above before the start is queued, so the handle already has
        // it when results arrive on the client thread.
        tasks.add((Runnable) () -> clientStart(newhndl, query, type));
    }

    /** Registers the listener with the handle and records the id mapping */
    private void startQuery(QueryModel query, QueryEventListener listener, LiveViewQueryType type,
            SharedQueryHandle hndl) {
        containers.add(query.getTable());
        hndl.register(listener, type);
        clientIds.put(listener.getId(), hndl.getId());
        listener.setServerQid(hndl.getId().toString());
    }

    /**
     * Unregisters the query; when its handle has no more listeners, the handle is removed
     * and its stop is queued for the client thread.
     */
    public void end(String qid) {
        // The client id mapping is removed first. The handle is torn down only when unregister
        // returns true. Its cache is released, and its stop is queued for the client thread.
        Nullable.doBind(clientIds.remove(qid), uuid -> sqids.get(uuid.toString()), hndl -> {
            if (hndl.unregister(qid)) {
                sqids.remove(hndl.getId().toString());
                queryToSQH2.removeMapping(hndl.getQueryModel().getEnhancedToString(), hndl);
                pool.getCacheResourceManager().unregister(hndl.getCache());

                tasks.add((Runnable) () -> clientStop(hndl));
            }
        });
    }

    /**
     * This actually starts the query. It exists to do the subscribes, and to send the trigger.
     */
    private void clientStart(SharedQueryHandle hndl, QueryModel query, LiveViewQueryType type) {
        try {
            LiveViewDataCopier copier;
            if (query.isAggQuery()) {
                // Aggregate queries use only the dynamic aggregate output. resolve is false, so
                // the stream name is passed as given.
                Schema sch = subscribe(query.getTable(), "DynamicAggRef.DynAggNewOut", false);
                copier = new LiveViewAggregateNewTupleCopier(sch, query);
            } else {
                Schema sourceSchema1 = null;
                Schema sourceSchema2 = null;

                // Snapshot-type queries need the snapshot output and continuous-type queries need
                // the continuous output. SNAPSHOT_AND_CONTINUOUS takes both, and an unneeded
                // schema stays null.
                if (type == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS
                        || type == LiveViewQueryType.DELETE || type == LiveViewQueryType.SNAPSHOT) {
                    sourceSchema1 = subscribe(query.getTable(), "DataUnionRef1.SnapQueryOut", true);
                }

                if (type == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS
                        || type == LiveViewQueryType.CONTINUOUS) {
                    sourceSchema2 = subscribe(query.getTable(), "DataUnionRef1.ContQueryOut", true);
                }

                if (query.isCalcColumnQuery()) {
                    // This is a comma-separated list of function names, overridable by system
                    // property, handed to the calculated column copier.
                    String blacklistedCcFunction = Util.getSystemProperty(
                            "liveview.calccolumn.blacklist",
                            "getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep");

                    copier = new LiveViewCalColumnTupleCopier(sourceSchema1, sourceSchema2, query,
                            blacklistedCcFunction);
                } else {
                    copier = new LiveViewTupleCopier(sourceSchema1, sourceSchema2, query.getSchema());
                }
            }

            // The copier must be set before the start tuple is enqueued, because results for this
            // id can arrive on the next dequeue.
            hndl.init(copier);
            StreamProperties queryIn = getProperties(query.getTable(), "QueryInRef1.QueryIn");
            Tuple startTuple = ControlTuple.buildStart(hndl.getId(), this, hndl.getQueryModel(),
                    type, queryIn.getSchema());
            LOG.debug("StartQueryTask {} - {}", query.getTable(), startTuple.toString(true));
            client.enqueue(queryIn, startTuple);
        } catch (StreamBaseException e) {
            // Failures go to the handle's listeners instead of propagating, so one bad start does
            // not end the client loop.
            LOG.error("StartQueryTask: qid: {} {}", hndl.getId(), e);
            hndl.sendError(this,
                    LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(e, e.toString()));
        } catch (Throwable t) {
            LOG.error("StartQueryTask: qid: {} {}", hndl.getId(), t);
            hndl.sendError(this, LiveViewExceptionType.UNEXPECTED.error(t, t.toString()));
        }
    }

    /**
     * Sends the stop tuple for the handle's query
     */
    private void clientStop(SharedQueryHandle hndl) {
        String container = hndl.getTable();
        // Nothing is sent when the container is no longer tracked, for example after a system
        // unsubscribe or idleClose removed it.
        if (!containers.contains(container)) {
            return;
        }

        try {
            StreamProperties queryIn = getProperties(container, "QueryInRef1.QueryIn");
            client.enqueue(queryIn, ControlTuple.buildStop(hndl.getId(), this, queryIn.getSchema()));
        } catch (Throwable e) {
            // Stop failures are logged at trace only; the handle has already been removed from the
            // maps.
            LOG.trace("Error unregistering query {}", hndl.getId(), e);
        }
    }

    /** Client thread loop: runs queued tasks and dequeues tuples until stopped, then closes. */
    private void clientWork() {
        LOG.debug("Starting SB Connection - {}", System.identityHashCode(this));

        try {
            // Queued tasks run between dequeues. With the 100 ms timeout they wait about 100 ms at
            // most, plus the time spent handling tuples.
            while (shouldRun) {
                handleTasks();
                handleDequeue(client.dequeue(100));
            }

            // This is reached only when shouldRun was cleared, i.e. after close().
            clientThreadShutdown(LiveViewExceptionType.SB_REMOTE_CONNECTION_CLOSED.error());
        } catch (Throwable reason) {
            LOG.error("StreamBaseConnection: Exiting on error", reason);
            clientThreadShutdown(reason);
        } finally {
            // This runs on normal exit and on error alike, before close() reports the connection
            // to the pool.
            if (pool.getControl() != null) {
                pool.getControl().disableAllAndRestart();
            }

            close();
            LOG.debug("Closing SB Connection - {}", System.identityHashCode(this));
        }
    }

    /** Handle data on the client thread */
    private void handleDequeue(DequeueResult dequeueResult)
            throws LiveViewException, TupleException, NullValueException {
        // A null result is treated the same as a closed connection.
        if (dequeueResult == null) {
            LOG.debug("Dequeue result was null");
            throw LiveViewExceptionType.SB_REMOTE_CONNECTION_CLOSED.error();
        }
        // Status 0 means tuples arrived, 1 means the dequeue timed out, and 2 means the connection
        // closed. Any other status ends the client loop.
        switch (dequeueResult.getStatus()) {
        case 0:
            // tuples dequeued
            if (CONST_SYSTEM.equals(dequeueResult.getStreamProperties().getContainerName())) {
                handleSystemTuple(dequeueResult);
            } else {
                for (Tuple tuple : dequeueResult) {
                    // Each tuple is routed by the CQSQueryID field of its schema, registered in
                    // subscribe(), to the handle with that shared id.
                    Nullable.doBind(cqsids.get(tuple.getSchema()),
                            Wrap.checkedfn(field -> tuple.getString(field)),
                            uuid -> sqids.get(uuid), qh -> qh.handle(tuple));
                }

                // A limit of -1 turns the backlog report off.
                if (REPORT_QUEUE_LIMIT != -1) {
                    long now = System.currentTimeMillis();
                    // lastReportedTime starts at 0, so the first data batch always checks the
                    // buffer size.
                    if (now > lastReportedTime + REPORT_INTERVAL_MS) {
                        lastReportedTime = now;
                        int numWaiting = client.getDequeueBufferSize();
                        // at most once per REPORT_INTERVAL_MS, log the size if it is over the limit
                        if (numWaiting > REPORT_QUEUE_LIMIT)
                            LOG.info("ID{}: tuples queue from data layer={}",
                                    System.identityHashCode(this), numWaiting);
                    }
                }
            }
            break;
        case 1:
            // timed out, expected
            break;
        case 2:
            LOG.debug("Dequeue result status was CLOSED");
            throw LiveViewExceptionType.SB_REMOTE_CONNECTION_CLOSED.error();
        default:
            throw new IllegalStateException();
        }
    }

    private void handleSystemTuple(DequeueResult dequeueResult)
            throws TupleException, NullValueException {
        for (Tuple tuple : dequeueResult) {
            // Only control tuples with id 200 act here: they unsubscribe the container named in
            // param0. All others are ignored.
            if (tuple.getInt("id") == 200) {
                unsubscribe(tuple.getString("param0"));
            }
        }
    }

    /**
     * Walks the tasks queue and processes all tasks (assigning values and starting queries).
     * Uses poll(): will stop if an exception is thrown.
     */
    private void handleTasks() {
        Runnable task;
        // Tasks added while draining are also run in this pass. An exception from a task leaves
        // the rest queued and ends clientWork through its catch.
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * Queries are closed first, then leftover tasks are drained, including stops queued as those
     * queries end.
     */
    private synchronized void clientThreadShutdown(Throwable reason) {
        pool.closeAllQueries(this, reason);

        // run any left over tasks until they are closed.
        handleTasks();
    }



    /**
     * Sends an error to each open query. If the pool has a control, the error is a
     * LiveViewExceptionType.<em>REMOTE_LIVEVIEW_SBD_CONNECTION_CLOSED</em>. Otherwise a
     * LiveViewException cause is sent as is, and any other cause is sent as a
     * LiveViewExceptionType.<em>UNEXPECTED</em> with the underlying Throwable as the cause.
     * 
     * @param cause
     *            - Sent to each query on the underlying client.
     * @return a set of query ids that were open.
     */
    public Set<String> notifyAllQueriesOfShutdown(Throwable cause) {
        // Pending starts and stops are dropped; every open query gets an error below instead.
        tasks.clear();

        Object idKey = new Object(); // only used by internal handle
        // This is a copy, so the returned set is the ids open at entry even if listeners end
        // meanwhile.
        Set<String> closed = new HashSet<>(clientIds.keySet());
        Throwable reason;
        // With a control present, every cause is replaced by a connection-closed error carrying
        // only the cause's message.
        if (pool.getControl() != null) {
            reason = LiveViewExceptionType.REMOTE_LIVEVIEW_SBD_CONNECTION_CLOSED
                    .error(cause.getMessage());
        } else {
            reason = cause;
        }

        for (String qid : closed) {
            Nullable.doBind(clientIds.get(qid), uuid -> sqids.get(uuid.toString()), qh -> {
                if (reason instanceof LiveViewException) {
                    qh.sendError(idKey, (LiveViewException) reason);
                } else {
                    qh.sendError(this,
                            LiveViewExceptionType.UNEXPECTED.error(reason, reason.getMessage()));
                }
            });
        }

        return closed;
    }

    /* --------------------------------------------------------------- */

    private Schema subscribe(String table, String stream, boolean resolve)
            throws StreamBaseException {
        StreamProperties props = getProperties(table, stream);
        Schema schema = props.getSchema();

        // Each stream is subscribed once. The schema's id field is still registered below on every
        // call.
        if (!client.isSubscribed(props)) {
            if (resolve) {
                // resolve drops the first dotted segment of the stream's path. For example,
                // "a.b.c" becomes "b.c".
                stream = props.getPath().toString();
                stream = stream.substring(stream.indexOf('.') + 1);
            }

            // The subscription carries this connection's id predicate, e.g. CQSConnectionID='<hex
            // id>'.
            client.subscribe(props, stream, getCQSConnectionIDString());
            containers.add(table);
        }

        LOG.debug("Subscribe schema {} with ID {} gave {}:{} (size = {})", schema,
                System.identityHashCode(schema), table, stream, cqsids.size());
        // The id field is looked up once per distinct schema and reused for routing every tuple of
        // that schema.
        if (cqsids.containsKey(schema) == false) {
            cqsids.put(schema, schema.getField(CQS_QUERY_ID));
            LOG.debug("Added that schema {}", System.identityHashCode(schema));
        }

        return schema;
    }

    /**
     * Unsubscribe all our streams on the given container and
     * remove it from the containers list.
     */
    public void unsubscribe(String name) {
        if (containers.contains(name)) {
            streamUnsubscribe(name, "DataUnionRef1.SnapQueryOut");
            streamUnsubscribe(name, "DataUnionRef1.ContQueryOut");
            streamUnsubscribe(name, "DynamicAggRef.DynAggNewOut");
            containers.remove(name);
        }
    }

    private void streamUnsubscribe(String name, String streamName) {
        try {
            StreamProperties properties = getProperties(name, streamName);
            if (client.isSubscribed(properties)) {
                client.unsubscribe(properties);
            }
        } catch (StreamBaseException ignore) {
        }
    }

    private StreamProperties getProperties(String container, String stream)
            throws StreamBaseException {
        // The full name is "container.stream", e.g. table "T" with "QueryInRef1.QueryIn" gives
        // "T.QueryInRef1.QueryIn".
        return client
                .getStreamProperties(String.format(PATTERN_DATA_TABLE_AND_STREAM, container, stream));
    }

    /**
     * iterate through all Handlers, testing each
     */
    private SharedQueryHandle firstSharable(QueryModelBase query, LiveViewQueryType type,
            Collection<SharedQueryHandle> handles) {
        return handles.stream().filter(h -> h.canShareWith(query, type)).findFirst().orElse(null);
    }

    public boolean hasFreeQueries() {
        // size() counts all mappings, i.e. handles, not listeners; shared listeners do not use up
        // capacity.
        return queryToSQH2.size() < pool.getQueriesPerConnection();
    }

    public boolean hasSharableQuery(QueryModelBase qm, LiveViewQueryType type) {
        return queryToSQH2.containsKey(qm.getEnhancedToString())
                && queryToSQH2.get(qm.getEnhancedToString()).stream()
                        .anyMatch(x -> x.canShareWith(qm, type));
    }

    public String getCQSConnectionIDString() {
        return String.format("CQSConnectionID='%s'", getCQSConnectionID());
    }

    public String getCQSConnectionID() {
        return client.getConnectionIdAsHexString();
    }

    @Override
    protected boolean isEmpty() {
        // The connection counts as empty when no client query ids are mapped to it.
        return clientIds.isEmpty();
    }

    @Override
    protected void idleClose() {
        // iterate over a copy, unsubscribe removes from containers
        for (String c : new HashSet<>(containers)) {
            unsubscribe(c);
        }
    }

    @Override
    public void close() {
        // shouldRun is cleared before closing so the client loop stops after its current dequeue.
        shouldRun = false;
        if (client != null) {
            try {
                client.close();
            } catch (StreamBaseException e) {
                LOG.debug("StreamBaseConnection close" , e);
            }
        }
        pool.closed(this);
    }
}
