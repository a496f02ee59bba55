/*
 * Carries one client query across the remote servers. issue picks a RemoteTable through
 * serverFinder, detaches the query from any previous table and registers the proxy listener on the
 * new one. The proxy passes each event on to the client handler, except a closed-connection
 * exception, which calls onClosedError to pick another server and issue again. Each issue raises
 * issueId, so the id seen by the remote table changes. The methods that change state synchronize
 * on this query.
 */
package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelImpl;
import com.melnodor.liveview.server.table.StreamBaseTable;

import java.util.EnumSet;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents one query from a client and handles it across the cluster
 */
public class RunningQuery {
  private final Logger LOG = LoggerFactory.getLogger(RunningQuery.class);

  /**
   * The single listener registered on whichever remote table holds this query; it is reused across
   * issues.
   */
  private EventListenerProxy proxyListener;
  private AbstractQueryHandler rawListener;
  private LiveViewQueryType type;
  private QueryModel query;

  /**
   * Its source is passed to serverFinder, and it is dispatched again when no server is found.
   */
  private QueryExceptionEvent lastException = null;
  /**
   * The server whose connection just closed, passed to serverFinder and cleared once a new issue
   * succeeds.
   */
  private String serverClosedName = null;

  private RemoteTable table;

  // Finds the table to (re)issue this query onto
  private BiFunction<String, Object, RemoteTable> serverFinder;
  // This allows us to rollover a query on the end-client, it gets a new queryId now
  private int issueId = 0;

  public RunningQuery(BiFunction<String, Object, RemoteTable> serverFinder, AbstractQueryHandler rawListener, LiveViewQueryType type, QueryModel query) {
    this.rawListener = rawListener;
    this.proxyListener = new EventListenerProxy();
    this.type = type;
    this.query = query;
    this.serverFinder = serverFinder;
  }

  public String getSessionId() {
    return rawListener.getSession().getId();
  }

  /**
   * A failed revalidation is only reported to the client, and the caller still goes on to issue
   * the query.
   */
  private void updateSchema() {
    try {
      query.validate(query.getCatalogedTable(), ((QueryModelImpl) query).isIncludeInternal());
    }
    catch (LiveViewException e) {
      LOG.info("Got exception when revalidating schema: {}", e.toString());
      new QueryExceptionEvent(this, e).dispatch(rawListener);
    }
  }

  /**
   * With no table given, the finder is asked with no closed server and no exception. A failure is
   * kept as lastException and sent to the client.
   */
  public synchronized void reissue(RemoteTable tbl) {
    try {
      if (tbl == null) {
        // no table given, ask the finder for one
        tbl = this.serverFinder.apply(null, null);
      }

      updateSchema();
      issue(tbl);
    }
    catch (LiveViewException e) {
      this.lastException = new QueryExceptionEvent(this, e);
      this.lastException.dispatch(rawListener);
    }
  }

  /**
   * The closed server name is cleared only after issue(tbl) returns normally.
   */
  public synchronized RunningQuery issue() throws LiveViewException {
    RemoteTable tbl = serverFinder.apply(serverClosedName, lastException == null ? null : lastException.getSource());
    issue(tbl);
    serverClosedName = null;
    return this;
  }

  public synchronized void issue(RemoteTable table) throws LiveViewException {
    // Returning here avoids registering the proxy twice on one table.
    if (this.table == table) {
      LOG.debug("Attempted to reissue a query onto the same server! {}", table);
      return;
    }
    // Detaching first keeps the query on at most one table at a time.
    if (this.table != null) {
      unissue();
    }
    this.table = table;
    // No server was found, so the query stays detached and the client gets the last exception, or
    // a new failover error if there is none.
    if (table == null) {
      if (lastException == null) {   // reuse the last exception if there is one
        assert (false);
        lastException = new QueryExceptionEvent(this, LiveViewExceptionType.QUERY_FAILS_ON_NEW_SERVER.error("?", "No valid servers to failover this query to"));
      }
      lastException.dispatch(rawListener);
      return;
    }
    // This is raised before registering, so the remote table sees a new id: handler id abc goes
    // from abc1 to abc2.
    ++issueId;
    boolean added = false;
    try {
      table.addListener(this);
      added = true;
    }
    finally {
      // If registration threw, table is reset so the query does not point at a table it is not
      // registered on; the exception still propagates.
      if (!added) {
        this.table = null;
      }
    }
    // This is reached only after a successful registration.
    rawListener.setRemoteUri(Util.declassifyURI(table.getServer()));
  }

  /**
   * Does nothing when the query is not issued.
   */
  public synchronized void unissue() {
    if (this.table == null) {
      return;
    }
    table.removeListener(this);
    this.table = null;
  }

  public synchronized void addListener(StreamBaseTable rawtbl) throws LiveViewException {
    rawtbl.addListener(proxyListener, type, query);
  }

  public synchronized void removeListener(StreamBaseTable rawtbl) {
    rawtbl.removeListener(proxyListener);
  }

  /**
   * Needs a current table. Records that table's server and passes it to the finder; failures while
   * moving are sent to the client instead of thrown.
   */
  public synchronized void onClosedError() {
    serverClosedName = table.getServer();
    try {
      // find another table, telling the finder which server closed
      RemoteTable tbl = serverFinder.apply(serverClosedName, lastException == null ? null : lastException.getSource());
      updateSchema();
      issue(tbl);
      serverClosedName = null;
    }
    catch (LiveViewException e) {
      new QueryExceptionEvent(this, e).dispatch(rawListener);
    }
  }

  public RemoteTable getCurrentTable() {
    return table;
  }

  public class EventListenerProxy implements QueryEventListener {
    @Override
    public void exceptionRaised(QueryExceptionEvent event) {
      // A closed connection is not passed to the client; the event is stored and starts failover
      // to another server.
      if (event.getException().getErrorType() == LiveViewExceptionType.REMOTE_LIVEVIEW_SBD_CONNECTION_CLOSED) {
        lastException = event;
        onClosedError();
      } else {
        RunningQuery.this.rawListener.exceptionRaised(event);
      }
    }

    @Override
    public void sendEvent(AbstractQueryEvent event) {
      assert (!(event instanceof QueryExceptionEvent));
      RunningQuery.this.rawListener.sendEvent(event);
    }

    @Override
    public void setServerQid(String qId) {
      RunningQuery.this.rawListener.setServerQid(qId);
    }

    @Override
    public String getId() {
      // This is string concatenation, not addition: handler id q7 with issueId 3 gives q73.
      return RunningQuery.this.rawListener.getId() + RunningQuery.this.issueId;
    }

    @Override
    public EnumSet<LiveViewClientCapability> getClientCapabilities() {
      return RunningQuery.this.rawListener.getClientCapabilities();
    }

    @Override
    public void snapshotBegin(BeginSnapshotEvent event) {
      RunningQuery.this.rawListener.snapshotBegin(event);
    }

    @Override
    public void snapshotEnd(EndSnapshotEvent event) {
      RunningQuery.this.rawListener.snapshotEnd(event);
    }

    @Override
    public void deleteBegin(BeginDeleteEvent event) {
      RunningQuery.this.rawListener.deleteBegin(event);
    }

    @Override
    public void deleteEnd(EndDeleteEvent event) {
      RunningQuery.this.rawListener.deleteEnd(event);
    }

    @Override
    public void aggGenEnd(EndAggGenerationEvent event) {
      RunningQuery.this.rawListener.aggGenEnd(event);
    }

    @Override
    public void tupleAdded(TupleAddedEvent event) {
      RunningQuery.this.rawListener.tupleAdded(event);
    }

    @Override
    public void tupleUpdated(TupleUpdatedEvent event) {
      RunningQuery.this.rawListener.tupleUpdated(event);
    }

    @Override
    public void tupleRemoved(TupleRemovedEvent event) {
      RunningQuery.this.rawListener.tupleRemoved(event);
    }
  }
}
