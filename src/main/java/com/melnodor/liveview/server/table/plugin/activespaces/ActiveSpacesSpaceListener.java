/*
 * Receives put, take and expire events from one ActiveSpaces space. It converts each tuple with
 * the query's copier and dispatches added, updated or removed events to one query listener. Puts
 * of new rows are counted against the limit; the put that would pass the limit sets an over-limit
 * flag, reports UPDATE_OVER_LIMIT and removes the listener from the table. A space-state listener
 * registered at construction sets the same flag and reports an error when the space leaves READY.
 * Once the flag is set, every later put, take or expire is ignored; close stops the state
 * listener.
 */
package com.melnodor.liveview.server.table.plugin.activespaces;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;
import com.tibco.as.space.ASException;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.Tuple;
import com.tibco.as.space.event.ExpireEvent;
import com.tibco.as.space.event.PutEvent;
import com.tibco.as.space.event.TakeEvent;
import com.tibco.as.space.listener.ExpireListener;
import com.tibco.as.space.listener.Listener;
import com.tibco.as.space.listener.PutListener;
import com.tibco.as.space.listener.SpaceStateListener;
import com.tibco.as.space.listener.TakeListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveSpacesSpaceListener implements Listener, PutListener,
		TakeListener, ExpireListener {

	private Logger	logger = LoggerFactory.getLogger(ActiveSpacesSpaceListener.class);
	
	private final QueryEventListener    listener;
	private ASTupleCopier asTupleCopier;
	/**
	 * Indices of the fields that differ between old and new tuple, rebuilt for each update.
	 */
	private List<Integer> isChanged;
	/**
	 * Incremented only in the limit check, which is skipped when limit is -1, and decremented on
	 * every removal.
	 */
	private int rowCount = 0;
	private final int limit;
	/**
	 * Shared between the space-state callback and the put, take and expire callbacks.
	 */
	private AtomicBoolean overLimit = new AtomicBoolean(false);
	private final Space space;
	private Listener asSpaceListener;
	private final Table table;
	private ActiveSpaceQueryModel asQueryModel;

	public ActiveSpacesSpaceListener(Space space, 
			QueryEventListener listener, ActiveSpaceQueryModel asQueryModel, 
			EnumSet<LiveViewClientCapability> clientCapabilities, Table table, int limit) {
		this.listener = listener;
		this.asQueryModel = asQueryModel;
		this.asTupleCopier = asQueryModel.getAsTupleCopier();
		this.limit = limit;
		this.table = table;
		this.space = space;
		initSpaceListener();
	}

	private void initSpaceListener() {
		try {
			this.asSpaceListener = this.space.getMetaspace() 
					.listenSpaceState(this.space.getName(),
							new SpaceStateListener() {
								@Override
								public void onStateChange(String spaceName, SpaceDef.SpaceState spaceState) {
									// Any state other than READY ends the query's updates for
									// good; the flag is never cleared.
									if(spaceState != SpaceDef.SpaceState.READY) {
										overLimit.set(true);
										QueryExceptionEvent evt = new QueryExceptionEvent(this, LiveViewExceptionType.ACTIVE_SPACES_SPACE_LISTENER_NOT_READY.error(spaceName));
										evt.dispatch(listener);
									}
								}
							});
		} catch (ASException e) {
			// A failed registration is only logged; asSpaceListener stays null, so close then does
			// nothing.
			logger.debug("initSpaceListener", e);
			logger.warn(Msg.format("Couldn't register a state listener for {0}", space.getName()), e);
		}
	}

	@Override
	public void onExpire(ExpireEvent event) {
		doRemoveEvent(event.getTuple());
	}

	/**
	 * Take and expire both become a removal, and rowCount drops only after the event has been
	 * dispatched.
	 */
	private void doRemoveEvent(Tuple tuple) {
		try {
			if(overLimit.get()){
				return;
			}
			com.melnodor.sb.Tuple sbTuple = this.asTupleCopier.copy(tuple);
			TupleRemovedEvent evt = new TupleRemovedEvent(this, 0l, sbTuple, this.asQueryModel);
			evt.dispatch(listener);
			rowCount--;
		} catch (TupleException e) {
			logger.warn(Msg.format("Couldn't copy removed tuple for {0}", space.getName()), e);
		}
	}

	@Override
	public void onTake(TakeEvent event) {
		doRemoveEvent(event.getTuple());
	}

	@Override
	public void onPut(PutEvent event) {
		if(overLimit.get()) {
			return;
		}
		Tuple tuple = event.getTuple();
		try {
			com.melnodor.sb.Tuple sbNewTuple = this.asTupleCopier.copy(tuple);
			// Updates never count against the limit. Fields are compared by index, with null
			// against non-null counting as a change, e.g. old (1, null, "x") and new (1, 5, "y")
			// give [1, 2].
			if (event.hasOldTuple()) {
				com.melnodor.sb.Tuple sbOldTuple = this.asTupleCopier.copy(event.getOldTuple());
				isChanged = new ArrayList<Integer>();
				for (int i=0; i<sbNewTuple.getSchema().getFieldCount(); i++) {
					if (sbNewTuple.isNull(i) || sbOldTuple.isNull(i)) {
						if (!(sbNewTuple.isNull(i) && sbOldTuple.isNull(i))) {
							isChanged.add(i);
						}
					} else {
						Object existing = sbNewTuple.getField(i);
						Object update = sbOldTuple.getField(i);
						if (!existing.equals(update)) {
							isChanged.add(i);
						}
					}
				}
				TupleUpdatedEvent evt = new TupleUpdatedEvent(this, 0l,
						sbNewTuple, isChanged, asQueryModel);
				evt.dispatch(listener);
			} else {
				
				// Post-increment: with limit 2, the first two new rows see 0 and 1 and are added,
				// and the third sees 2 and trips the limit.
				if (limit != -1 && rowCount++ >= limit) {
					overLimit.set(true);
					QueryExceptionEvent qe = 
						new QueryExceptionEvent(this, LiveViewExceptionType.UPDATE_OVER_LIMIT.error());
					qe.dispatch(listener);
					try {
						// Failing to remove the listener is only logged at debug; the over-limit
						// flag already stops further dispatch.
						table.removeListener(listener);
					} catch (LiveViewException e) {
						logger.debug("onPut", e);						
					}
				} else {
					TupleAddedEvent evt = new TupleAddedEvent(this, 0l, sbNewTuple, asQueryModel);
					evt.dispatch(listener);
				}
			}
		} catch (TupleException e) {
			logger.warn(Msg.format("Couldn't copy put tuple for {0}", space.getName()), e);
		}
	}

	/**
	 * Stops only the space-state listener registered in initSpaceListener.
	 */
	public void close() {
		if (this.asSpaceListener!=null) {
			try {
				this.space.stopListener(this.asSpaceListener);
			} catch (ASException e) {
				logger.warn(Msg.format("Problem stopping space listener for: {0}", asQueryModel.getTable()));
			}
		}
	}
}
