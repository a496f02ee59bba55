package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

/**
 * class that wraps up a single QueryEvent that is injected
 * into the ServerQueryService pull model for dispatch
 *
 */
public class Dispatch {
	final Supplier<AbstractQueryEvent> event;
	
	public Dispatch(Supplier<AbstractQueryEvent> event) {
		this.event = event;
	}
	
	public void dispatch(QueryEventListener listener) {
		// The supplier runs only when dispatch is called, so the event is built lazily and anew on
		// each call.
		event.get().dispatch(listener);
	}
	
	/**
	 * A version of {@link Dispatch} that additionally encloses
	 * a list of additional {@link Dispatch}es to pass to the listener.
	 */
	public static class Multi extends Dispatch {
		final List<Dispatch> events = new LinkedList<>();
		public Multi(Supplier<AbstractQueryEvent> event, Collection<Dispatch> more) {
			super(event);
			events.addAll(more);
		}
		
		@Override
		public void dispatch(QueryEventListener listener) {
			// The enclosing event goes first, then the extra dispatches in the order they were
			// given.
			super.dispatch(listener);
			events.forEach((e)->e.dispatch(listener));
		}
	}

	/**
	 * Holds a null supplier; dispatch is overridden so the supplier is never called.
	 */
	public static class Null extends Dispatch {
		public Null() {
			super(null);
		}
		
		@Override
		public void dispatch(QueryEventListener listener) {
		}
	}
}
