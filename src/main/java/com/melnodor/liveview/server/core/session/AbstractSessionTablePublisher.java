/*
 * Base for one session's publisher on one table: it wraps the table's TablePublisher with an id,
 * its owning session, the table name, the schema and the creation time. Subclasses take incoming
 * data in service and report row counts through updatePublished, which limits how often the
 * session-publishers row is rewritten. close runs at most once, first unregistering from the
 * session and then closing the underlying table publisher.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractSessionTablePublisher<T> {

    protected final long id;

    protected final TablePublisher publisher;
    protected final AbstractSession session;
    protected final String table;
    protected final Schema schema;

    protected final long created;
    protected final AtomicBoolean closed = new AtomicBoolean(false);

    private long totalPublished = 0L;
    private long lastPublish = 0L;
    public static final long PUBLISH_INTERVAL_MS = Util.getLongSystemProperty("liveview.session.table.publish.period", 2000L);

    private Long lastPubSN;
    private Long lastPerSN;

    public abstract void service(T tuple) throws LiveViewException;

    public AbstractSessionTablePublisher(long id, TablePublisher publisher, AbstractSession session, String table, Schema schema) {
        this.id = id;
        this.publisher = publisher;
        this.session = session;
        this.table = table;
        this.schema = schema;
        this.created = System.currentTimeMillis();
    }

    public long getTotalPublished() {
        return totalPublished;
    }

    public long getId() {
        return id;
    }

    public long getCreated() {
        return created;
    }

    public TablePublisher getPublisher() {
        return publisher;
    }

    public AbstractSession getSession() {
        return session;
    }

    public String getTable() {
        return table;
    }

    public long getLastPublishTime() {
        return lastPublish;
    }

    public synchronized Long getLastPubSN() {
        return lastPubSN;
    }

    public synchronized Long getLastPerSN() {
        return lastPerSN;
    }

    /**
     * Setting both sequence numbers in one synchronized call keeps readers from seeing a new
     * publish number paired with an old persist number.
     */
    public synchronized void updatePublisherStatus(Long lastPubSN, Long lastPerSN) {
        this.lastPerSN = lastPerSN;
        this.lastPubSN = lastPubSN;
    }

    /**
     * The flag turns every close after the first into a no-op, including concurrent ones, so the
     * session removal and publisher close each happen once.
     */
    public void close(LiveViewException exForKill) throws LiveViewException {
        if (closed.compareAndSet(false, true)) {
            session.removePublisher(this);
            publisher.close();
        }
    }

    protected void updatePublished(int amount) {
        totalPublished += amount;

        // Throttle updates to only once every PUBLISH_INTERVAL_MS to limit session table writes
        long current = System.currentTimeMillis();
        // Example: with the default 2000 ms and lastPublish at 0, the first call always writes. A
        // call 1500 ms after a write skips the table, and one 2001 ms after it writes again;
        // counts keep accumulating between writes, so the row can trail by up to one interval.
        if (lastPublish + PUBLISH_INTERVAL_MS < current) {
            lastPublish = current;
            session.sessionsPublishersTable.update(this);
        }
    }

    @Override
    public String toString() {
        return String.format("STP: %s:%s:%s",
                session.getId(), publisher.getName(), getTable());
    }

}
