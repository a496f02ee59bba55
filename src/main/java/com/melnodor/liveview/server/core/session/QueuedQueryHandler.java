/*
 * Bounds how many query events can wait undispatched in the channel queue. sendEvent counts each
 * event it queues, and prepareToDispatch uncounts it and records one event as sent. When the count
 * exceeds the configured maximum, the query is marked inactive and a
 * QUERY_RESULT_QUEUE_SIZE_EXCEEDED exception is queued in place of the event. After that, later
 * events for the query are dropped.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.event.AbstractEvent;
import com.melnodor.liveview.server.event.QueuedOutgoingEventNotifier;
import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.sb.util.Msg;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueuedQueryHandler extends AbstractQueryHandler implements QueuedOutgoingEventNotifier {

    // TODO: Analysis: why is this necessary? Is the entire query execution pipeline not synchronized?
    protected AtomicInteger queryQueueSize = new AtomicInteger(0);
    private final Logger logger = LoggerFactory.getLogger(QueuedQueryHandler.class);

    protected final StreamingSession streamingSession;
    private int maxQueryQueueSize;
    private boolean queryActive = true;


    public QueuedQueryHandler (short qid, QueryModel qm, boolean isSnapshotOnly, Table table, 
            StreamingSession session, AbstractSessionChannel sessionChannel) {
        super(qid,qm, isSnapshotOnly, table, session, sessionChannel);
        this.streamingSession = session;
        this.maxQueryQueueSize = this.streamingSession.getServer().getConfig().getMaxQueryQueueSize();
    }

    @Override
    public void sendEvent(AbstractQueryEvent event) {
        if (queryActive) {
            // Example with a maximum of 2: with two events queued and undispatched, a third makes
            // the count 3. That is above 2, so the third event is discarded and the exception
            // event takes its place.
            if (queryQueueSize.incrementAndGet() <= maxQueryQueueSize) {
                event.setQueryHandler(this);
                sessionChannel.getQueue().add(event);
            } else {
                logger.info(Msg.format("Client too slow, disconnecting: {0}", streamingSession.getId()));
                // Cleared before the exception is queued, so the exception is the last event this
                // handler adds to the queue.
                queryActive = false;
                QueryExceptionEvent queryExceptionEvent = new QueryExceptionEvent(this,
                        LiveViewExceptionType.QUERY_RESULT_QUEUE_SIZE_EXCEEDED.error(maxQueryQueueSize));
                queryExceptionEvent.setQueryHandler(this);
                sessionChannel.getQueue().add(queryExceptionEvent);
            }
        }
        // TODO: handler should handle this
    }

    @Override
    public void registerOutGoingEvent(AbstractEvent abstractEvent) {
        abstractEvent.handleOutgoingRegisteration();
    }

    @Override
    public void prepareToDispatch(@SuppressWarnings("unused") AbstractEvent event) {
        queryQueueSize.decrementAndGet();
        // Events are counted as sent at dispatch, not at enqueue, so dropped events and events
        // still queued are not counted.
        this.eventsSent(1);
    }
}
