/*
 * Gives each of the nine query callbacks here an empty body, so a subclass overrides only the
 * events it handles; any event it does not override, including exceptionRaised and queryClosed, is
 * silently dropped.
 */
package com.melnodor.liveview.client;

/**
 * A query listener that ignores every event; subclasses override the ones they need.
 */
public abstract class AbstractQueryListener implements QueryListener {
    @Override
    public void tupleAdded(TupleAddedEvent event) {
    }

    @Override
    public void tupleUpdated(TupleUpdatedEvent event) {
    }

    @Override
    public void tupleRemoved(TupleRemovedEvent event) {
    }

    @Override
    public void snapshotBegin(BeginSnapshotEvent event) {
    }

    @Override
    public void snapshotEnd(EndSnapshotEvent event) {
    }

    @Override
    public void deleteBegin(BeginDeleteEvent event) {
    }

    @Override
    public void deleteEnd(EndDeleteEvent event) {
    }

    @Override
    public void exceptionRaised(QueryExceptionEvent event) {
    }

    @Override
    public void queryClosed(QueryClosedEvent event) {
    }
}
