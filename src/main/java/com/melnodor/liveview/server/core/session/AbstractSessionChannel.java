/*
 * Ties one unbounded blocking queue of events to the session that owns this channel; sessions keep
 * channels by id, attach queries and publishers to them, and expose the queue through getQueue.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.server.event.AbstractEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract  class AbstractSessionChannel {

    private final BlockingQueue<AbstractEvent> eventQueue = new LinkedBlockingQueue<AbstractEvent>();
    protected final AbstractSession session;

    public AbstractSessionChannel(AbstractSession session) {
        this.session = session;
    }

    public BlockingQueue<AbstractEvent> getQueue() {
        return eventQueue;
    }
}
