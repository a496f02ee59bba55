/*
 * Publishes LiveView rows into one StreamBase container and reports publisher status back to
 * listeners over the same client. newPublisher hands out inner TablePubImpl publishers, whose
 * upsert audits the sequence number and then enqueues a tuple on the container's DataIn stream
 * through doUpsert. addListener subscribes the status output stream and starts one daemon thread
 * that loops dequeuing it. It then sends either one status request (polling listeners) or repeated
 * requests scheduled on scheduledPool. Replies are matched to listeners by the CQSConnectionID
 * they carry, through mapListenerID_Listener. close stops the thread, the scheduled requests,
 * every publisher and the client, then reports to the pool.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.event.publisher.listener.PubListenerForPolling;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.publisher.TabPubUnReal;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal only - Class to handle the Publishing to StreamBase from LiveView
 * 
 */
public final class PublisherStreamBaseConnection extends Expirable {
    final private static Logger LOG = LoggerFactory.getLogger(PublisherStreamBaseConnection.class);
    /**
     * dataIn receives published rows, strPropAskTheStatus receives status requests and
     * strPropTheStatus carries their replies; all three are resolved once in the constructor.
     */
    private StreamProperties dataIn, strPropAskTheStatus, strPropTheStatus;
    /**
     * Created by the first addListener and started only once; it runs clientWork until dequeuing
     * fails, and close interrupts it.
     */
    private Thread ackHndlr;
    /**
     * Runs the fixed-rate ReqStatus jobs of non-polling listeners; shutdownNow in close cancels
     * them all together.
     */
    private ScheduledExecutorService scheduledPool = Executors
            .newScheduledThreadPool(LiveViewProperties.Server.PUB_ACK_ASK_STATUS_SHEDULER_POOL_SIZE);

    /* package */final StreamBaseClient client;
    /* package */final String container;
    private final StreamBaseConnectionPool pool;
    // Fields from query data in stream
    private final String strFidPublisherID = "PublisherID";
    private final String strFidTableName = "Tablename";
    private final String strFidCQSConnectionID = "CQSConnectionID";
    private final String strFidLowestPersistedSN = "LowestPersistedSN";
    private final String strFidHighestPublishedSN = "HighestPublishedSN";

    /**
     * Publishers counted against the pool's per-connection limit; isEmpty looks at this set alone.
     */
    private final Set<TablePublisher> publishers = ConcurrentHashMap.newKeySet();
    /**
     * Per publisher, the scheduled status job of each of its listeners, so removing a publisher or
     * a listener can cancel the matching jobs.
     */
    private final Map<TablePublisher, Map<PubListener, ScheduledFuture<?>>> mapPub_Listener = new ConcurrentHashMap<>();
    /**
     * Routes status replies: the CQSConnectionID of a reply is looked up here to find the listener
     * that asked.
     */
    private final Map<String, PubListener> mapListenerID_Listener = new ConcurrentHashMap<>();

    public PublisherStreamBaseConnection(StreamBaseConnectionPool pool, StreamBaseClient client,
            String container) throws StreamBaseException {
        this.client = client;
        // Rows go to the container's own DataIn stream, while the two status streams are named
        // without a container prefix.
        this.dataIn = client.getStreamProperties(container + ".DataIn");

        this.strPropAskTheStatus = client.getStreamProperties("QueryTheLastGoodRecord");
        this.strPropTheStatus = client.getStreamProperties("TheLastGoodRecordOut");
        this.container = container;
        this.pool = pool;
    }

    public boolean hasFreeConnFor(String tableName) {
        // A connection serves only its own container and accepts publishers up to the pool limit;
        // with a limit of 4 and three publishers on table "T" it answers true for "T" and false
        // for any other name.
        return publishers.size() < pool.getPublishersPerConnection() && container.equals(tableName);
    }

    public boolean hasTablePublisher(TablePublisher tp) {
        return publishers.contains(tp);
    }

    public boolean hasListener(String listenerID) {
        return mapListenerID_Listener.containsKey(listenerID);
    }

    public String getTable() {
        return container;
    }

    public TablePublisher newPublisher(String tableName) {
        TablePubImpl tp = new TablePubImpl(tableName);
        publishers.add(tp);
        return tp;
    }

    @Override
    protected boolean isEmpty() {
        return publishers.isEmpty();
    }

    @Override
    public void close() {
        LOG.debug("PBSC close for {}", container);
        try {
            if (ackHndlr != null) {
                ackHndlr.interrupt();
            }
            scheduledPool.shutdownNow();
            // The set is copied into an array first because doRemove takes publishers out of this
            // same set while the loop runs.
            doRemove(Arrays.copyOf(publishers.toArray(), publishers.size(), TablePublisher[].class));
            if (client != null) {
                client.close();
            }
        } catch (StreamBaseException e) {
            LOG.debug("Error closing SB publisher connection", e);
        }

        // Runs even when closing the client failed, so the pool drops this connection in every
        // case.
        pool.closed(this);
    }

    public void addListener(TablePublisher tabPub, final PubListener pubListener) throws LiveViewException {
        LOG.debug("Adding Listener: '{}':'{}':'{}' ", pubListener, tabPub, container);
        if (pubListener == null) {
            return;
        }
        try {
            // Subscribed names are compared in the form "default.<stream name>", so the status
            // stream is subscribed only once per client.
            boolean subscribed = client.getSubscribedStreamNames().stream()
                    .filter(s -> String.format("%s.%s", "default", strPropTheStatus.getName()).equals(s))
                    .findAny().isPresent();

            if (!subscribed) {
                LOG.debug("Subscribing Publisher Status stream for '{}' from '{}'", pubListener, container);
                client.subscribe(strPropTheStatus);
            } else {
                LOG.debug("Publisher Status stream already subscribed for '{}' from '{}'", pubListener, container);
            }

            // Synchronized so that concurrent registrations start at most one dequeue thread for
            // this connection.
            synchronized (this) {
                if (ackHndlr == null) {
                    ackHndlr = new Thread(this::clientWork,
                            String.format("%s:%s", this.getClass().getSimpleName(), container));
                    ackHndlr.setDaemon(true);
                    ackHndlr.start();
                }
            }

            String listenerID = pubListener.getListenerIdentifier();

            // Non-polling listeners get a status request every callBackMillis, starting at once;
            // an earlier job for the same listener on this publisher is cancelled first, so only
            // one runs.
            if (!(pubListener instanceof PubListenerForPolling)) {
                // means the publisher waits for the callback and a ask-status against the target stream is
                // made..

                // ASK AT FIXED_RATE CALL BACK MILLIS
                final long callBackMs = pubListener.getPublisherConfig().getCallBackMillis();
                final Map<PubListener, ScheduledFuture<?>> mapListener_ReqTask = mapPub_Listener.get(tabPub);

                if (mapListener_ReqTask != null) {
                    // cancel any existing job for this listener and schedule a new one
                    ScheduledFuture<?> existingJob = mapListener_ReqTask.get(pubListener);
                    if (existingJob != null) {
                        existingJob.cancel(true);
                    }
                    ScheduledFuture<?> future = scheduledPool.scheduleAtFixedRate(
                            new ReqStatus(listenerID, tabPub.getName(), container), 0, callBackMs, TimeUnit.MILLISECONDS);
                    mapListener_ReqTask.put(pubListener, future);
                } else {
                    // define a new map and put the new entry
                    ScheduledFuture<?> future = scheduledPool.scheduleAtFixedRate(
                            new ReqStatus(listenerID, tabPub.getName(), container), 0, callBackMs, TimeUnit.MILLISECONDS);
                    Map<PubListener, ScheduledFuture<?>> listenOnASchedule = new ConcurrentHashMap<>();
                    listenOnASchedule.put(pubListener, future);
                    mapPub_Listener.put(tabPub, listenOnASchedule);
                }
                // A TabPubUnReal joins the publishers set here, so it counts toward the connection
                // limit and is removed with the others on close.
                if (tabPub instanceof TabPubUnReal) {
                    publishers.add(tabPub);
                }
            } else {
                // A polling listener gets a single request; handleDeque removes it after its first
                // reply.
                doAskStatus(pubListener.getListenerIdentifier(), tabPub.getName(), container);
            }

            mapListenerID_Listener.put(listenerID, pubListener);

        } catch (Throwable e) {
            // Any failure above, including the subscription, surfaces as a registration failure.
            throw LiveViewExceptionType.PUBLISHER_LISTENER_REGISTRATION_FAILED.errorInst(e);
        }
    }

    public synchronized void removeListener(TablePublisher tablePub, PubListener pubLis) {
        // a listener without a real publisher is removed directly from the listener map
        if (pubLis != null && (tablePub == null || tablePub instanceof TabPubUnReal)) {
            LOG.debug("Removing Listener: '{}'", pubLis.getListenerIdentifier());
            mapListenerID_Listener.remove(pubLis.getListenerIdentifier());
        } else {
            Map<PubListener, ScheduledFuture<?>> map_lis_job = mapPub_Listener.get(tablePub);
            if (map_lis_job != null) {
                // iterate over the key set and remove it specific if specified
                map_lis_job.keySet().stream().forEach(item -> {
                    String currentLisID = item.getListenerIdentifier();
                    if (pubLis == null || pubLis.getListenerIdentifier().equals(currentLisID)) {
                        LOG.debug("Removing Listener: '{}'", currentLisID);
                        mapListenerID_Listener.remove(item.getListenerIdentifier());
                        // we cancel the future
                        ScheduledFuture<?> future = map_lis_job.get(item);
                        if (future!=null) {
                            future.cancel(true);
                        }
                    }
                });
            }
        }
    }

    private synchronized void doRemove(TablePublisher... tablePublisher) {
        for (TablePublisher tabPub : tablePublisher) {
            LOG.debug("Removing Publisher: '{}' from '{}'", tabPub, container);
            // REMOVE ALL THE LISTENER ASSOCIATED TO THE PUBLISHER
            // Listeners are removed removeListener
            removeListener(tabPub, null);
            // Drops the publisher's whole listener-to-job map once its jobs have been cancelled
            // above.
            mapPub_Listener.remove(tabPub);
            publishers.remove(tabPub);
        }
    }

    /**
     * Holds the connection lock, as doAskStatus does, so row enqueues and status requests on this
     * client are serialised.
     */
    private synchronized void doUpsert(String pubName, Long publisherId, String CQSDataUpdatePredicate,
            Boolean CQSDelete, Tuple tuple) throws LiveViewException {
        try {
            Tuple t = dataIn.getSchema().createTuple();

            // PublisherID carries the publisher's name; the sequence number, predicate and delete
            // flag are set only when given and stay null otherwise.
            t.setString("PublisherID", pubName);
            if (publisherId != null) {
                t.setLong("PublisherSN", publisherId);
            }
            if (CQSDataUpdatePredicate != null) {
                t.setString("CQSDataUpdatePredicate", CQSDataUpdatePredicate);
            }
            if (CQSDelete != null) {
                t.setBoolean("CQSDelete", CQSDelete);
            }

            // Row fields are copied by name after the control fields, so a same-named field in the
            // row overwrites them; null fields are skipped.
            for (Schema.Field f : tuple.getSchema()) {
                if (!tuple.isNull(f)) {
                    t.setField(f.getName(), tuple.getField(f));
                }
            }

            this.client.enqueue(this.dataIn, t);
        } catch (Throwable t) {
            LOG.warn("StreamBase Publisher {}", pubName, t);
            // A failure on a disconnected client closes this whole connection, and with it every
            // publisher on it, before the error is rethrown.
            if (!this.client.isConnected()) {
                LOG.warn(String.format("Removing dead container connection: %s", getTable()));
                this.close();
            }
            throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(t, t.getMessage());
        }
    }

    private synchronized void doAskStatus(String idForRequestResponeMapping, String publisherID, String tableName)
            throws LiveViewException {
        try {
            Tuple t = this.strPropAskTheStatus.getSchema().createTuple();

            // The listener ID travels as CQSConnectionID so that handleDeque can route the reply
            // back to it.
            t.setString("CQSConnectionID", idForRequestResponeMapping);
            t.setString("PublisherID", publisherID);
            t.setString("Tablename", tableName);

            this.client.enqueue(this.strPropAskTheStatus, t);

        } catch (Throwable t) {
            LOG.warn("StreamBase Publisher doAskStatus {}", idForRequestResponeMapping, t);
            if (!this.client.isConnected()) {
                LOG.warn(String.format("Removing dead container connection: '%s' ", getTable()));
                this.close();
            }
            throw LiveViewExceptionType.UNDERLYING_SB_EXCEPTION.error(t, t.getMessage());
        }
    }

    private void clientWork() {
        LOG.debug("Starting SB Connection for Publisher - {}", System.identityHashCode(this));
        try {
            // Loops until dequeue or handleDeque throws; there is no other exit.
            for (;;) {
                handleDeque(client.dequeue(100));
            }
        } catch (Throwable reason) {
            LOG.error("StreamBaseConnection: Exiting on error", reason);
            // The error path asks the pool to close all publishers of this connection with the
            // cause; the finally block then closes the connection in every case.
            clientThreadShutdown(reason);
        } finally {
            LOG.debug("Closing SB Connection - {}", System.identityHashCode(this));
            close();
        }
    }

    private synchronized void clientThreadShutdown(Throwable reason) {
        if (ackHndlr != null) {
            ackHndlr.interrupt();
        }
        pool.closeAllPublishers(this, reason);
    }

    /**
     * Dispatches the publisher status tuples of a dequeue result to their registered listeners
     * 
     * @param d
     * @throws LiveViewException
     * @throws TupleException
     */
    private void handleDeque(DequeueResult d) throws LiveViewException, TupleException {
        // A null result, status 2 and any unknown status each end the dequeue loop by throwing;
        // status 1 carries nothing and is passed over.
        if (null == d) {
            throw LiveViewExceptionType.SB_REMOTE_CONNECTION_CLOSED.error();
        }

        switch (d.getStatus()) {
        case 1:
            break;
        case 0:

            for (Tuple t : d) {
                // Tuples whose CQSConnectionID matches no registered listener are dropped.
                final String requestIdentification = t.getString(strFidCQSConnectionID);
                PubListener pubEventListener = mapListenerID_Listener.get(requestIdentification);
                if (pubEventListener != null) {
                    Object objPubName = t.getField(strFidPublisherID);
                    if (objPubName != null) {
                        Object objPub = t.getField(strFidHighestPublishedSN);
                        Object objPer = t.getField(strFidLowestPersistedSN);
                        // The highest published and lowest persisted sequence numbers are passed
                        // as null when absent from the reply.
                        pubEventListener.onEvent(new PubStatusEvent((String) objPubName, container,
                                objPub != null ? (Long) objPub : null, objPer != null ? (Long) objPer : null));
                    }
                    // Runs even when the reply lacked a PublisherID, so a polling listener is
                    // removed after any reply addressed to it.
                    if (pubEventListener instanceof PubListenerForPolling) {
                        // if the listener is a polling listener get rid of it when the status comes does not wait for
                        // it
                        removeListener(null, pubEventListener);
                    }
                }
            }
            break;
        case 2:
            throw LiveViewExceptionType.SB_REMOTE_CONNECTION_CLOSED.error();
        default:
            throw new IllegalStateException();
        }
    }

    final class ReqStatus implements Runnable {
        private final String publisherID, tableName, cqsConnectionID;
        private Logger logger = LoggerFactory.getLogger(ReqStatus.class);

        public ReqStatus(String cqsConnectionID, String publisherID, String tableName) {
            super();
            this.cqsConnectionID = cqsConnectionID;
            this.publisherID = publisherID;
            this.tableName = tableName;
        }

        @Override
        public void run() {
            try {
                // A caught failure is only logged, which keeps the fixed-rate job alive; an
                // exception escaping run would stop all later executions of it.
                doAskStatus(cqsConnectionID, publisherID, tableName);
            } catch (StreamBaseException e) {
                logger.error("Failure of request for ''{}'' ", toString());
            }
        }

        @Override
        public String toString() {
            return String.format("Req. Status Task %s,%s,%s", cqsConnectionID, publisherID, tableName);
        }

    }

    final class TablePubImpl implements TablePublisher {
        private final String name;
        private Long lastPublishedId;
        private boolean reliabilityAudit = LiveViewProperties.Server.PUBLISH_RELIABILITY_AUDIT;

        private TablePubImpl(String name) {
            this.name = name;
        }

        @Override
        public void upsert(Long id, String CQSDataUpdatePredicate, Boolean CQSDelete, Tuple tuple)
                throws LiveViewException {
            // The ID is audited and recorded before the enqueue, so a failed enqueue still leaves
            // it as lastPublishedId.
            audit(lastPublishedId, id);
            lastPublishedId = id;

            doUpsert(name, id, CQSDataUpdatePredicate, CQSDelete, tuple);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Long getLastPublishedId() throws LiveViewException {
            return lastPublishedId;
        }

        @Override
        public void close() throws LiveViewException {
            // Closing one publisher cancels its listeners' jobs and frees its slot, while the
            // connection itself stays open.
            doRemove(this);
        }

        @Override
        public String toString() {
            return name;
        }

        private void audit(Long last, Long current) throws LiveViewException {
            if (current != null) {
                // Negative sequence numbers are rejected whether or not auditing is on. With
                // auditing on and a previous non-zero ID, each new ID must be strictly larger:
                // after 5, the value 6 passes, while 5, 4 or null fail. After null or 0, any value
                // passes.
                if (current < 0L) {
                    throw LiveViewExceptionType.PUBLISHER_RELIABILITY_NEGATIVE_SN.error(current);
                }
            }
            if (reliabilityAudit) {
                if (last != null && last != 0L) {
                    if (current == null || current <= last) {
                        throw LiveViewExceptionType.PUBLISHER_RELIABILITY_AUDIT_FAILED.error(current, last);
                    }
                }
            }
        }
    }
}
