/*
 * Queues publisher status and exception events on the session channel and bounds how many status
 * events may be waiting there. onEvent increments a counter for each queued status event, and
 * prepareToDispatch decrements it. When the count passes the configured maximum, a
 * PUBLISHER_ACK_QUEUE_SIZE_EXCEEDED exception is queued instead, and the handler goes inactive.
 * When the publisher config has onlyChanges set, a status equal to the last one seen is skipped.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.event.AbstractEvent;
import com.melnodor.liveview.server.event.QueuedOutgoingEventNotifier;
import com.melnodor.liveview.server.event.publisher.PubExceptionEvent;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Msg;

import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueuedPublisherHandler extends SessionTablePublisherAndHandler
        implements QueuedOutgoingEventNotifier {

    // TODO: why use atomic int if it's not thread safe?
    protected AtomicInteger publisherAckQueueSize = new AtomicInteger(0);
    private final Logger logger = LoggerFactory.getLogger(QueuedPublisherHandler.class);

    protected final StreamingSession streamingSession;
    private int maxPublisherAckQueueSize;
    /**
     * Nothing here sets it back to true. After the first exception, all later status and exception
     * events are dropped.
     */
    private boolean publisherActive = true;
    private PubStatusEvent lastSentEventACKVal;

    QueuedPublisherHandler(long id, TablePublisher publisher, StreamingSession session,
             AbstractSessionChannel sessionChannel, String table, Schema schema, ByteOrder order) {
        super(id, publisher, session, sessionChannel, table, schema, order);
        this.streamingSession = session;
        this.maxPublisherAckQueueSize = streamingSession.getServer().getConfig().getMaxPublisherAckQueueSize();
    }

    @Override
    public void onEvent(PubStatusEvent pubEvent) {
        // If reading the publisher config fails, the failure is logged and the event is handled as
        // a new one.
        if (lastSentEventACKVal != null) {
            try {
                if (this.getPublisherConfig().onlyChanges() && pubEvent.equals(lastSentEventACKVal))
                    return;
            } catch (LiveViewException e) {
                logger.warn(e.getMessage());
            }
        }
        // Recorded before the active check, so the comparison baseline moves forward even for
        // events that are not queued.
        lastSentEventACKVal = pubEvent;
        if (publisherActive) {
            // Example with a maximum of 3: with three status events still undispatched, a fourth
            // raises the count to 4. That is above 3, so the fourth event is discarded and the
            // disconnect path runs instead.
            if (publisherAckQueueSize.incrementAndGet() <= maxPublisherAckQueueSize) {
                pubEvent.setHandler(this);
                sessionChannel.getQueue().add(pubEvent);
            } else {
                logger.info(Msg.format("Client too slow, disconnecting: {0}", streamingSession.getId()));
                // onException queues the exception for the client while the publisher is still
                // active.
                onException(new PubExceptionEvent(this.publisher.getName(), this.getTable(),
                        LiveViewExceptionType.PUBLISHER_ACK_QUEUE_SIZE_EXCEEDED.error(maxPublisherAckQueueSize)));
                publisherActive = false;
            }
        }
    }

    @Override
    public void onException(PubExceptionEvent publisherExceptionEvent) {
        // Queues the first exception that arrives while the handler is active, then deactivates
        // it, so the client gets at most one exception from this handler.
        if (publisherActive) {
            publisherExceptionEvent.setHandler(this);
            sessionChannel.getQueue().add(publisherExceptionEvent);
            publisherActive = false;
        }
    }

    @Override
    public void registerOutGoingEvent(AbstractEvent abstractEvent) {
        abstractEvent.handleOutgoingRegisteration();
    }

    @Override
    public void prepareToDispatch(@SuppressWarnings("unused") AbstractEvent event) {
        // Counterpart of the increment in onEvent; the count reflects queued but undispatched
        // events.
        publisherAckQueueSize.decrementAndGet();
    }

    @Override
    public void eventsWritten() {
        // TODO here we could write an events written to pub consumed if we were tracking such a value
    }

}
