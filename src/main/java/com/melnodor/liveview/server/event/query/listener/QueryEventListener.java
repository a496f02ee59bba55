/*
 * Defines the callbacks a query listener receives: snapshot and delete boundaries, tuple add,
 * update and remove, the end of aggregate generation, and raised exceptions. The tuple events
 * shown route themselves through their dispatch methods to the matching callback; for example,
 * TupleAddedEvent.dispatch calls tupleAdded. sendEvent is the single entry point for any
 * AbstractQueryEvent, and getClientCapabilities reports what the listening clients accept.
 */
package com.melnodor.liveview.server.event.query.listener;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.server.event.listener.ServerEventListener;
import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;

import java.util.EnumSet;

public interface QueryEventListener extends ServerEventListener {
	/**
	 * Empty by default, so an implementation overrides it only if it keeps the server-side query
	 * id.
	 */
	default void setServerQid(String serverQid) {}
	
	String getId();
	
	void snapshotBegin(BeginSnapshotEvent event);

	void snapshotEnd(EndSnapshotEvent event);

	void deleteBegin(BeginDeleteEvent event);

	void deleteEnd(EndDeleteEvent event);

	/**
	 * Each tuple event calls one of these three methods from its dispatch method: add calls
	 * tupleAdded, update calls tupleUpdated and remove calls tupleRemoved.
	 */
	void tupleAdded(TupleAddedEvent event);

	void tupleUpdated(TupleUpdatedEvent event);

	void tupleRemoved(TupleRemovedEvent event);

	void aggGenEnd(EndAggGenerationEvent event);

	void exceptionRaised(QueryExceptionEvent event);

	
	/** 
	 * Main event dispatch routine.  
	 * Sends an event to this query.
	 * @param ae AbstractQueryEvent to be sent.
	 */
	void sendEvent(AbstractQueryEvent ae);
	
	/**
	 * Returns our listening clients capabilities
	 * @return
	 */
	EnumSet<LiveViewClientCapability> getClientCapabilities();
}
