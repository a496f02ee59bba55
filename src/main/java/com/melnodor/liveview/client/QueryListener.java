package com.melnodor.liveview.client;

/**
 * Receives the events of a registered query, in the order the server sent them, on the
 * connection's reader thread.
 */
public interface QueryListener {
    void tupleAdded(TupleAddedEvent event);

    void tupleUpdated(TupleUpdatedEvent event);

    void tupleRemoved(TupleRemovedEvent event);

    void snapshotBegin(BeginSnapshotEvent event);

    void snapshotEnd(EndSnapshotEvent event);

    void deleteBegin(BeginDeleteEvent event);

    void deleteEnd(EndDeleteEvent event);

    void exceptionRaised(QueryExceptionEvent event);

    void queryClosed(QueryClosedEvent event);
}
