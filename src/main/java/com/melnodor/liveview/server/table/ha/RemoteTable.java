/*
 * Holds one server's copy of a table: its uri, the local schema that quorum is checked against,
 * and the queries attached to it. addListener and removeListener keep that set in step with
 * listener registration on the underlying StreamBaseTable.
 */
package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.table.StreamBaseConnectionPool;
import com.melnodor.liveview.server.table.StreamBaseTable;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Schema;

import java.util.Set;

import org.eclipse.jetty.util.ConcurrentHashSet;

/**
 * A copy of a table on one remote server and the queries running on it
 */
public class RemoteTable {
  private String server;
  private Schema schema;
  /**
   * Has three states: true, false when the schemas differ, and null when unknown. It starts as
   * true.
   */
  private volatile Boolean inQuorum = true;
  private Set<RunningQuery> liveQueries = new ConcurrentHashSet<RunningQuery>();
  private StreamBaseTable table;

  public RemoteTable(String table, String lvUri, StreamBaseConnectionPool connectionPool, Schema localSchema) {
    this.table = new StreamBaseTable(table, connectionPool);
    this.server = lvUri;
    this.schema = localSchema;
  }

  /**
   * The query registers on the table first, so if that throws, it is not added to the set.
   */
  public synchronized void addListener(RunningQuery rq) throws LiveViewException {
    rq.addListener(table);
    liveQueries.add(rq);
  }

  public synchronized void removeListener(RunningQuery rq) {
    liveQueries.remove(rq);
    rq.removeListener(table);
  }

  /**
   * Returns the live concurrent set itself, and the issue strategies use its size as the load.
   */
  public Set<RunningQuery> getLiveQueries() {
    return liveQueries;
  }

  public Boolean isInQuorum() {
    return inQuorum;
  }

  /**
   * Marks this table in quorum if its schema equals the given one, unknown if that is null
   */
  public void setQuorum(Schema s) {
    inQuorum = s == null ? null : schema.equals(s);
  }

  public Schema getSchema() {
    return schema;
  }

  public String getServer() {
    return server;
  }

  public TablePublisher createPublisher(String name) throws LiveViewException {
    return table.createPublisher(name);
  }
}
