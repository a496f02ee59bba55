package com.melnodor.liveview.server.table.ha;

import com.melnodor.liveview.server.table.plugin.TableProviderParameters;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Controls how we issues queries and how copies of tables that change quorum should be handled
 */
public interface QueryIssueStrategy {
  public default void init(TableProviderParameters params) {
  }

  /**
   * Which slave table should this query be issued to
   *
   * @param table -- the name of the table
   * @param sessionID -- the session id of the user issuing this
   * @param validSlaves -- the quorum set to pick from
   * @return one of the validSlaves to issue the request onto
   */
  public RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> validSlaves);

  /**
   * Some server has re-connected with the quorum, take any steps it like to make, potentially
   * re-issuing queries
   *
   * @param newSlave -- the new slave that is now possibly in quorum
   * @param template -- the name of the table this slave supports
   * @param serverQueries -- The list of current running queries that this strategy could re-balance
   * @return the queries to move
   */
  public List<RunningQuery> serverAdded(String newSlave, String template, List<RunningQuery> serverQueries);

  /**
   * Just a trivial implementation. It issues queries to a node with the least running queries.
   *
   * You can pass in force-balanced=true to have a share of the running queries moved whenever a server is added,
   * make sure that your clients can handle the fake close of their queries.
   */
  public static class Balanced implements QueryIssueStrategy {
    private boolean failover = false;

    @Override
    public void init(TableProviderParameters params) {
      // Off by default. Only "true", in any case, turns it on.
      failover = params.getString("force-balanced", "false").equalsIgnoreCase("true");
    }

    @Override
    public RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> validSlaves) {
      assert (validSlaves != null);
      assert (validSlaves.size() > 0);
      // With assertions off, an empty list makes get() throw NoSuchElementException.
      return sortBalancedFromStream(validSlaves.stream()).get();
    }

    protected Optional<RemoteTable> sortBalancedFromStream(Stream<RemoteTable> x) {
      // On equal counts the first table in the stream wins.
      return x.collect(Collectors.minBy((a, b) -> Integer.compare(a.getLiveQueries().size(), b.getLiveQueries().size())));
    }

    // Moves a random set of queries, sized as the average load per server once the new server is counted
    @Override
    public List<RunningQuery> serverAdded(String newSlave, String template, List<RunningQuery> serverQueries) {
      assert (serverQueries != null);
      assert (serverQueries.size() > 0);
      if (!failover) {
        return new LinkedList<>();
      }
      long servers = serverQueries.stream().map(RunningQuery::getCurrentTable).distinct().count();
      // Averages live queries over the distinct tables that carry these queries, then scales by
      // servers/(servers+1). Example: 4, 6 and 8 live queries on 3 servers give 6 * 3 / 4 = 4.5,
      // so 4 queries move.
      double avgLoad = serverQueries.stream().map(RunningQuery::getCurrentTable).distinct().collect(Collectors.averagingDouble(x -> x.getLiveQueries().size())) * servers / (servers + 1);
      // Shuffles the caller's list in place. The returned subList is a view backed by that list.
      Collections.shuffle(serverQueries);
      return serverQueries.subList(0, (int) Math.floor(avgLoad));
    }
  }

  /**
   * Just like Balanced, but prefers a server that already runs queries of the same session, thus forcing a session to stick with a particular
   * server once it has gone there
   */
  public static class BalancedStickySessions extends Balanced {
    @Override
    public RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> validSlaves) {
      assert (validSlaves != null);
      assert (validSlaves.size() > 0);
      // Least-loaded table among those already running a query of this session. Falls back to all
      // valid tables when none does.
      Optional<RemoteTable> tSession = sortBalancedFromStream(validSlaves.stream().filter(t -> t.getLiveQueries().stream().anyMatch(x -> x.getSessionId().equals(sessionID)))); // servers that already run a query of this session
      if (tSession.isPresent()) {
        return tSession.get();
      }
      return sortBalancedFromStream(validSlaves.stream()).get();
    }
  }

  /**
   * Just a trivial implementation. It issues all queries to a preferred set of servers, if any of those are available at the time of query being issued,
   * otherwise to another one chosen randomly. When a preferred server is added, queries on other servers are moved, unless move-to-preferred=false
   */

  public static class PreferredServer implements QueryIssueStrategy {
    private List<String> preferred = null;
    private boolean failover = true;

    public void init(TableProviderParameters params) {
      preferred = params.getMultivalue("preferred");
      // On by default. Any value other than "true" turns it off.
      failover = params.getString("move-to-preferred", "true").equalsIgnoreCase("true");
    }

    public RemoteTable issueQuery(String table, String sessionID, List<RemoteTable> validSlaves) {
      assert (validSlaves != null);
      assert (validSlaves.size() > 0);
      // init must run first; until then preferred is null.
      List<RemoteTable> rt = validSlaves.stream().filter(x -> preferred.contains(x.getServer())).collect(Collectors.toList());
      if (rt.size() == 0) {
        rt = validSlaves;
      }
      // Uniform random pick among the preferred tables, or among all valid ones if none is
      // preferred.
      return rt.get((int) Math.floor(Math.random() * rt.size()));
    }

    public List<RunningQuery> serverAdded(String newSlave, String template, List<RunningQuery> serverQueries) {
      assert (serverQueries != null);
      assert (serverQueries.size() > 0);
      if (failover && preferred.contains(newSlave)) {
        // Moves every query whose current table is not on a preferred server, not just a share.
        return serverQueries.stream().filter(x -> !preferred.contains(x.getCurrentTable().getServer())).collect(Collectors.toList());
      }
      return new LinkedList<>();
    }
  }
}
