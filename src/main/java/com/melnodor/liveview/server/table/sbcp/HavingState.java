/*
 * Applies a query's HAVING filter to row add, remove and update events and returns a supplier of
 * the event to send, or null when nothing should be sent. For continuous queries with a HAVING
 * clause, it keeps the ids of rows that currently fail the filter. update uses those ids to turn a
 * change into an add or a remove when a row crosses the filter. Events are created lazily through
 * the returned suppliers.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.gs.collections.impl.set.mutable.primitive.LongHashSet;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public class HavingState {
	private final Function<Tuple,Boolean> having;
	/**
	 * Ids of rows currently hidden by the filter; null when there is no HAVING clause or the query
	 * is snapshot-only, so no crossings are tracked.
	 */
	private final LongHashSet idSet;
	private QueryModel queryModel;
	private Object sourceObj;
	
	private HavingState(Function<Tuple,Boolean> filter, LongHashSet set, QueryModel query, Object source) {
		having = filter;
		idSet = set;
		queryModel = query;
		sourceObj = source;		
	}
	
	public static HavingState empty(Object source, QueryModel query) {
		return new HavingState(HavingFilter.S_TRUE, null, query, source);
	}

	public static HavingState init(Object source, QueryModel query, Schema projection) {
		// Only continuous query types need the hidden-id set, since only they receive updates.
		boolean notJustSnapshot = (query.getQueryType() == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS || query.getQueryType() == LiveViewQueryType.CONTINUOUS);
		if(!query.hasHaving()) {
			return empty(source, query);
		} else {
			return new HavingState(HavingFilter.build(query, projection),notJustSnapshot? new LongHashSet(): null, query, source);
		} 
	}

	/**
	 * A passing row yields an added event; a failing row is recorded as hidden and yields null.
	 */
	public Supplier<AbstractQueryEvent> add(Long tid, Tuple projectedTuple) {
		if(having.apply(projectedTuple)) {
			return () -> {return new TupleAddedEvent(sourceObj, tid, projectedTuple, queryModel);};
		} else {
			if (idSet != null) {
				idSet.add(tid);
			}
			return null;
		}
	}

	/**
	 * A passing row yields a removed event; a failing row is dropped from the hidden set and
	 * yields null.
	 */
	public Supplier<AbstractQueryEvent> remove(Long tid, Tuple projectedTuple) {		
		if(having.apply(projectedTuple)) { 
			return () -> {return new TupleRemovedEvent(sourceObj, tid, projectedTuple, queryModel);};
		} else {
			if (idSet != null && idSet.contains(tid)) {
				idSet.remove(tid);
			}
			return null;
		}
	}
	
	/**
	 * A row that stays hidden yields null, a hidden row that now passes yields an added event, and
	 * a visible row that now fails becomes hidden and yields a removed event. Everything else,
	 * including every update when the set is null, yields an updated event.
	 */
	public Supplier<AbstractQueryEvent> update(Long tid, Tuple projectedTuple, List<Integer> changed) {
		if(idSet != null) {
			boolean kInS = idSet.contains(tid);
			boolean isMinus = !having.apply(projectedTuple);
			if(kInS && isMinus) {
				return null;
			} else if(kInS && !isMinus) {
				idSet.remove(tid);
				return ()->{return new TupleAddedEvent(sourceObj, tid, projectedTuple, queryModel);};
			} else if(!kInS && isMinus) {
				idSet.add(tid);
				return ()->{return new TupleRemovedEvent(sourceObj, tid, projectedTuple, queryModel);};
			}
		} 
		return  ()->{return new TupleUpdatedEvent(sourceObj, tid, projectedTuple, changed, queryModel);};
	}
}
