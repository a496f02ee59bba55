package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.server.event.AbstractEvent;
import com.melnodor.liveview.server.event.QueuedOutgoingEventNotifier;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public abstract class StreamingSessionChannel extends AbstractSessionChannel {
    private final StreamingSession streamingSession;

    private long nextHeartBeat;
    private long forceHeartBeatTime;
	/**
	 * Long.MAX_VALUE means no block is open, so no time-based flush is due.
	 */
	private long forceFlushTime = Long.MAX_VALUE;
	private long eventCount = 0;

    public StreamingSessionChannel(StreamingSession session) {
		super(session);
		this.streamingSession = session;
	}

    /**
     * Writes queued events as one block per cycle and sends heartbeats when due. Returns true if
     * events remain queued.
     */
    public boolean check(boolean isOnlyChannel) throws IOException, InterruptedException {
    	boolean keepProcessing = true;
    	// The single-channel poll waits half of the smaller of flush delay and heartbeat interval.
    	// For 1000 and 400 it waits 200 ms.
    	long eventWaitTime = (streamingSession.getMaxMSBeforeFlush() < streamingSession.getHeartbeatInterval() ? streamingSession.getMaxMSBeforeFlush() : streamingSession.getHeartbeatInterval())/2;
    	AbstractEvent lastEvent = null;
    	while(keepProcessing) {
	    	AbstractEvent event;
			if(isOnlyChannel) {
				event = getQueue().poll(eventWaitTime, TimeUnit.MILLISECONDS);
			} else {
				event = getQueue().poll();
			}
			long time = System.currentTimeMillis();
	    	
	    	// Now install events. For our WebSockets implementation we simply call atmospere broadcaster.broadcast and it
	    	// will take care of flushing to the client. After we have pushed out all the messages, we then indicate to the
	    	// output stream that we have, simply so the writter can intelligently deal with any stream timeouts induced by 
	    	// longer delays ...possibly caused by table locks.
	    	if(event != null) {
		        QueuedOutgoingEventNotifier handler = (QueuedOutgoingEventNotifier) event.getHandler();
		        // Events for closed handlers are dropped and are not counted toward the block.
		        if (!handler.isClosed()) {
		        	// The first event opens a block and fixes its flush deadline. Later events get
		        	// a separator first.
		        	if(eventCount == 0) {
		        		startBlock();
		        		forceFlushTime = time + streamingSession.getMaxMSBeforeFlush();
		        	} else {
		        		processBetweenEvents();
		        	}
		        	eventCount++;
		        	
		    		handler.registerOutGoingEvent(event);
		            handler.prepareToDispatch(event);
					processEvent(event);
					lastEvent = event;
		        }
	    	} else {
	    		// No event arrived: go through every registered query and mark those with a pending update
	    		// as written.
				for(AbstractQueryHandler aqh : streamingSession.queries.values()) {
					if(aqh.updatePending.get()) {
						aqh.eventsWritten();
					}
				}
				lastEvent = null;
	    	}
	    	
	    	// Now we decide if we need to stop processing... because we are doing enough work for one cycle
	    	boolean currentlyIdle = eventCount == 0;
	    	// A block is flushed when it reaches the event limit, passes its deadline, or holds
	    	// events while a forced heartbeat is overdue.
	    	if(eventCount >= streamingSession.getMaxEventsBeforeFlush() || time > forceFlushTime || (eventCount > 0 && time > forceHeartBeatTime)) {
	    		forceFlushTime = Long.MAX_VALUE;
	    		//Need to flush here. Also update the heartbeat
				nextHeartBeat = System.currentTimeMillis() + streamingSession.getHeartbeatInterval();
	    		eventCount = 0;
	    		endBlock();
	    		this.session.touch();
	    		
	    		keepProcessing = false;
	    	}
	    	// Check whether a heartbeat is due
	    	if(time > forceHeartBeatTime || (currentlyIdle && time > nextHeartBeat)) {
	    		//Need to send a heart beat here. Also update the heart beat at this point
				nextHeartBeat = System.currentTimeMillis() + streamingSession.getHeartbeatInterval();

				long maxMSBetweenHeartbeat = streamingSession.getMaxMSBetweenHeartbeat();
				// A non-positive maximum disables forced heartbeats.
				forceHeartBeatTime = (maxMSBetweenHeartbeat <= 0) ? Long.MAX_VALUE : System.currentTimeMillis() + maxMSBetweenHeartbeat;

	    		sendHeartbeat();
	    		this.session.touch();

	    		keepProcessing = false;
	    	}
	    	
	    	// An empty poll ends the cycle even if a block stays open. It is flushed on a later
	    	// cycle.
	    	if(event == null) {
	    		keepProcessing = false;
	    	}
    	}
    	// Only the handler of the last written event is notified.
    	if(lastEvent != null) {
    		((QueuedOutgoingEventNotifier) lastEvent.getHandler()).eventsWritten();
    	}
    	
    	return !getQueue().isEmpty();
    }
    
    protected abstract void processEvent(AbstractEvent event) throws IOException;
    protected abstract void sendHeartbeat();
    
    protected void startBlock() throws IOException { }
    protected void processBetweenEvents() throws IOException { }
    protected void endBlock() throws IOException { }
}
