/*
 * Base for per-query handlers that sit between a Table and a client session, receiving query and
 * tuple events as a QueryEventListener and handing every one to sendEvent. The register methods
 * count tuples, stamp snapshot and delete begin and end times, and refresh this query's row in the
 * session's sessionQueriesTable. Routine statistics refreshes from eventsSent and eventsWritten
 * are throttled to one per PUBLISH_INTERVAL_MS, and updatePending marks a refresh that was
 * skipped. Snapshot-only queries and deletes detach from the table once they end, exceptions
 * detach at once, and closeQueryEndPointHook tears everything down a single time.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.OutgoingEventNotifier;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.sb.util.Util;

import java.util.EnumSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQueryHandler implements QueryEventListener, OutgoingEventNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractQueryHandler.class);

    protected final Table table;
    protected final QueryModel queryModel;
    protected final boolean isSnapshotOnly;
    protected final short qid;
    protected final String fullId;
    /**
     * Null until setServerQid is called.
     */
    protected String serverQID = null;
    protected final AbstractSession session;
    protected final AbstractSessionChannel sessionChannel;
    /**
     * Flips false to true once through setCloseOnFirstExceptionSeen.
     */
    protected AtomicBoolean closeOnFirstExceptionSeen = new AtomicBoolean(false);
    protected boolean endOfSnapshot = false;
    /**
     * Copy of added taken when the snapshot or delete ends.
     */
    protected int snapshotAdds = 0;
    protected int added = 0;
    protected int updated = 0;
    protected int deleted = 0;
    protected int sent = 0;
    private String backendUri = null;
    /**
     * Starts at construction time, so the first throttled refresh waits one full interval.
     */
    private long lastPublished = System.currentTimeMillis();
    public static final long PUBLISH_INTERVAL_MS;
    /**
     * True when a statistics refresh was skipped or was outdated by sends counted during it.
     */
    protected final AtomicBoolean updatePending = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Both times are zero until set; an end time of zero while the begin time is set means the
     * snapshot is still running.
     */
    private final AtomicLong snapshotBeginTime = new AtomicLong(0);
    private final AtomicLong snapshotEndTime = new AtomicLong(0);
    protected AtomicReference<QueryExceptionEvent> exception = new AtomicReference<>();

    static {
        // Defaults to 2000 ms, and values below 100 are raised to 100, so a setting of 50 gives
        // 100.
        long interval = Util.getLongSystemProperty("liveview.query.table.publish.period", 2000); //in millis
        if(interval < 100L) { interval = 100L;}
        PUBLISH_INTERVAL_MS = interval;
    }

    protected AbstractQueryHandler(short qid, QueryModel qm, boolean isSnapshotOnly, Table table,
            AbstractSession session, AbstractSessionChannel sessionChannel) {
        this.qid = qid;
        queryModel = qm;
        this.table = table;
        this.isSnapshotOnly = isSnapshotOnly;
        this.session = session;
        this.sessionChannel = sessionChannel;
        // For example, session id "s1" and qid 7 give "s1:7".
        this.fullId = session.getId() + ":" + qid;
    }

    public final AbstractSession getSession() {
        return session;
    }

    /** This method is safe to call from any thread. */
    public final AbstractSession.SessionInfo getSessionInfo() {
        return session.getSessionInfo();
    }

    public AbstractSessionChannel getSessionChannel() {
        return sessionChannel;
    }

    public final String getRemoteUri() {
        return backendUri;
    }

    public final void setRemoteUri(String uri) {
        // Refreshes the table row at once and restarts the throttle clock, so the next throttled
        // refresh waits a full interval.
        backendUri = uri;
        this.session.sessionQueriesTable.update(this);
        lastPublished = System.currentTimeMillis();
    }

    @Override
    public  void setServerQid(String qid) {
        serverQID = qid;
        this.session.sessionQueriesTable.update(this);
        lastPublished = System.currentTimeMillis();
    }

    public String getServerQid()
    {
        return serverQID;
    }

    public final short getQid() {
        return qid;
    }

    @Override
    public final String getId() {
        return fullId;
    }

    /** This method is safe to call from any thread. */
    public final String getQuery() {
        return queryModel.toString();
    }

    /** This method is safe to call from any thread. */
    public final LiveViewQueryType getQueryType() {
        return queryModel.getQueryType();
    }

    /** This method is safe to call from any thread.
     * May return a bogus stale value */
    public final int getAdded() {
        return added;
    }

    public final int getSnapshotAdds() {
        return snapshotAdds;
    }

    /** This method is safe to call from any thread.
     * May return a bogus stale value */
    public final int getUpdated() {
        return updated;
    }

    /** This method is safe to call from any thread.
     * May return a bogus stale value */
    public final int getDeleted() {
        return deleted;
    }

    /** This method is safe to call from any thread.
     * May return a bogus stale value */
    public final int getSent() {
        return sent;
    }

    /** This method is safe to call from any thread. */
    public final int getPending() {
        // Once an exception is stored, pending reports 0 whatever is still queued.
        if (exception.get() != null) {
            return 0;
        }
        return sessionChannel.getQueue().size();
    }

    /**
     * Present only while this thread is inside eventsSent's table refresh, so nested calls can be
     * told apart.
     */
    private transient ThreadLocal<Semaphore> localEvent = new ThreadLocal<Semaphore>();

    //publishes the query statistics at most once per interval; re-entrant calls during an update only mark it pending
    final void eventsSent(final int amount) {
        sent += amount;
        long current = System.currentTimeMillis();
        // The comparison is strict: with a 2000 ms interval and lastPublished 10000, a call at
        // 12001 refreshes but one at 12000 only sets updatePending.
        if ((lastPublished + PUBLISH_INTERVAL_MS < current) && localEvent.get() == null) {
            // Zero permits; each eventsSent call made by this thread during the refresh below adds
            // one.
            localEvent.set(new Semaphore(0));
            try {
                this.session.sessionQueriesTable.update(this);
                lastPublished = current;
                // If lastPublished was not advanced because update threw, the next call retries.
                updatePending.set(localEvent.get().availablePermits() > 0); //a message was released since last update so mark this as needing an update in the future
            } finally {
                // Removed even on failure, so later calls are not mistaken for nested ones.
                localEvent.remove();
            }
        } else if (localEvent.get() != null) {
            // Nested call from within update: record it so the outer call sets updatePending.
            localEvent.get().release();
        } else {
            updatePending.set(true);
        }
    }

    public void eventsWritten()
    {
        //update only if we have not recently updated the sessionQueriesTable
        long current = System.currentTimeMillis();
        // Same throttle as eventsSent but without the nesting guard; a refresh here clears
        // updatePending.
        if( (lastPublished + PUBLISH_INTERVAL_MS < current)){
            this.session.sessionQueriesTable.update(this);
            lastPublished = current;
            updatePending.set(false);
        }
        else {
            updatePending.set(true);
        }
    }

    /** This method is safe to call from any thread. */
    public final LiveViewException getException() {
        QueryExceptionEvent e = exception.get();
        if (e != null) {
            return e.getException();
        }
        return null;
    }

    public final boolean isSnapshotOnly() {
        return isSnapshotOnly;
    }

    public final boolean isEndOfSnapshot() {
        return endOfSnapshot;
    }

    public final long snapshotBeginTime() {
        return snapshotBeginTime.get();
    }

    public final long snapshotEndTime() { //if called before the snapshotEndTime is set indicates the query is still in the snapshot phase
        return snapshotEndTime.get();
    }

    private final void disconnectFromTable() {
        try {
            // A LiveViewException is logged at warn and swallowed, so callers still go on to
            // refresh or delete the table row.
            table.removeListener(this);
        } catch (LiveViewException e) {
            LOG.warn("Query {} had error disconnecting from table", qid);
        }
    }

    /** This method may be safely called more than once. */
    public void closeQueryEndPointHook() {
        // Only the first caller wins the compare-and-set; later calls do nothing.
        if(this.closed.compareAndSet(false, true))
        {
            disconnectFromTable();
            session.sessionQueriesTable.delete(this);
            session.removeQuery(this);
        }
    }

    public boolean getCloseOnFirstExceptionSeen()
    {
        return this.closeOnFirstExceptionSeen.get();
    }

    public boolean setCloseOnFirstExceptionSeen()
    {
        // Returns true only for the first caller, letting exactly one thread act on the first
        // exception.
        return this.closeOnFirstExceptionSeen.compareAndSet(false, true);
    }

    public void registerTupleUpdated() {
        // Plain increments with no synchronization, hence the stale reads noted on the getters.
        updated++;
    }

    public void registerTupleRemoved() {
        deleted++;
    }

    public void registerTupleAdded() {
        added++;
    }

    public void registerSnapshotBegin(BeginSnapshotEvent event) {
        // Reset so snapshotEndTime reads zero for the whole new snapshot phase.
        snapshotEndTime.set(0); //clear the last session time
        snapshotBeginTime.set(System.currentTimeMillis());
        this.session.sessionQueriesTable.update(this);
    }

    public void registerSnapshotEnd(EndSnapshotEvent event) {
        endOfSnapshot = true;
        // Freezes the snapshot row count; later additions still raise added but not snapshotAdds.
        snapshotAdds = added;
        snapshotEndTime.set(System.currentTimeMillis());
        this.session.sessionQueriesTable.update(this);
        // Detaching after the table refresh lets the row show the final snapshot figures.
        if (isSnapshotOnly) {
            disconnectFromTable();
        }
    }

    public void registerDeleteBegin(BeginDeleteEvent event) {
        // Unlike registerSnapshotBegin, this leaves snapshotEndTime as it is.
        snapshotBeginTime.set( System.currentTimeMillis());
        this.session.sessionQueriesTable.update(this);
    }

    public void registerDeleteEnd(EndDeleteEvent event) {
        endOfSnapshot = true;
        snapshotAdds = added;
        snapshotEndTime.set(System.currentTimeMillis());
        this.session.sessionQueriesTable.update(this);
        // A delete always detaches from the table after it ends, whatever isSnapshotOnly says.
        disconnectFromTable();
    }


    public void registerExceptionRaised(QueryExceptionEvent event) { //does not set endOfSnapshot flag
        assert event != null;
        assert event.getException() != null;
        LOG.trace("Exception in query {}, {}", qid, event.getException().getLocalizedMessage());
        // Detaches before refreshing the row; the event itself is not stored in exception here.
        disconnectFromTable();
        this.session.sessionQueriesTable.update(this);
    }

    @Override
    public EnumSet<LiveViewClientCapability> getClientCapabilities() {
        return this.session.getClientCapabilities();
    }



    @Override
    public void tupleAdded(TupleAddedEvent event){
        sendEvent(event);
    }

    @Override
    public void tupleUpdated(TupleUpdatedEvent event){
        sendEvent(event);
    }

    @Override
    public void tupleRemoved(TupleRemovedEvent event){
        sendEvent(event);
    }

    @Override
    public void snapshotBegin(BeginSnapshotEvent event){
        sendEvent(event);
    }

    @Override
    public void snapshotEnd(EndSnapshotEvent event){
        sendEvent(event);
    }

    @Override
    public void exceptionRaised(QueryExceptionEvent event){
        sendEvent(event);
    }

    @Override
    public void deleteBegin(BeginDeleteEvent event){
        sendEvent(event);
    }

    @Override
    public void deleteEnd(EndDeleteEvent event){
        sendEvent(event);
    }

    @Override
    public void aggGenEnd(EndAggGenerationEvent event)
    {
        sendEvent(event);
    }

    public QueryModel getQueryModel()
    {
        return queryModel;
    }

    @Override
    public boolean isClosed()
    {
        return this.closed.get();
    }
}
