package com.melnodor.liveview.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.melnodor.sb.Tuple;

/**
 * Follows the current rows of a query by key and hands each event on to a listener, giving
 * updates their old row and removals their row when the server sent only the key.
 */
public class LiveResult implements QueryListener {
    private final QueryListener listener;
    private final Map<Long, Tuple> rows = new ConcurrentHashMap<>();

    public LiveResult(QueryListener listener) {
        this.listener = listener;
    }

    @Override
    public void tupleAdded(TupleAddedEvent event) {
        remember(event.getKey(), event.getTuple());
        listener.tupleAdded(event);
    }

    @Override
    public void tupleUpdated(TupleUpdatedEvent event) {
        Tuple old = remember(event.getKey(), event.getTuple());
        listener.tupleUpdated(old == null ? event
                : new TupleUpdatedEvent(event.getSource(), event.getKey(), event.getTuple(), old));
    }

    @Override
    public void tupleRemoved(TupleRemovedEvent event) {
        Tuple old = event.getKey() == 0 ? null : rows.remove(event.getKey());
        listener.tupleRemoved(event.getTuple() != null || old == null ? event
                : new TupleRemovedEvent(event.getSource(), event.getKey(), old));
    }

    /** Rows keyed 0 share one key, so they are not followed. */
    private Tuple remember(Long key, Tuple tuple) {
        return key == 0 ? null : rows.put(key, tuple);
    }

    @Override
    public void snapshotBegin(BeginSnapshotEvent event) {
        rows.clear();
        listener.snapshotBegin(event);
    }

    @Override
    public void snapshotEnd(EndSnapshotEvent event) {
        listener.snapshotEnd(event);
    }

    @Override
    public void deleteBegin(BeginDeleteEvent event) {
        listener.deleteBegin(event);
    }

    @Override
    public void deleteEnd(EndDeleteEvent event) {
        listener.deleteEnd(event);
    }

    @Override
    public void exceptionRaised(QueryExceptionEvent event) {
        listener.exceptionRaised(event);
    }

    @Override
    public void queryClosed(QueryClosedEvent event) {
        listener.queryClosed(event);
    }
}
