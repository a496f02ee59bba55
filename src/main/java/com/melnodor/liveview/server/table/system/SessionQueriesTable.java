/*
 * Shows every registered session query as a row of a system table, with its session, principal,
 * query text rebuilt from the query model, snapshot timing, counters and remote identifiers.
 * Alongside the rows it keeps a concurrent map from each handler's natural key to the handler, so
 * getQueriesForTable can find the queries against a given table. The insert, update and delete
 * overrides are synchronized and change the table before the map, keeping the two in step for
 * callers that go through them.
 */
package com.melnodor.liveview.server.table.system;

import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.table.AbstractObjectTable;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionQueriesTable extends AbstractObjectTable<AbstractQueryHandler> {

    /**
     * Keyed by getNaturalKey of the handler, which is its id; filled and emptied by the insert,
     * update and delete overrides below.
     */
    Map<String, AbstractQueryHandler> map = new ConcurrentHashMap<>();

    private static final String SPACE = " ";

    public SessionQueriesTable() {
        super(com.melnodor.liveview.server.systemtables.SessionQueriesTable.getSchema(), "LVSessionQueries");

        setDescription("Session Query information including predicate and performance information");
        setShortDescription("Session Queries");
    }

    @Override
    protected String getNaturalKey(AbstractQueryHandler value) {
        return value.getId();
    }

    @Override
    protected void map(int offset, Tuple tuple, AbstractQueryHandler value) {
        try {
            tuple.setString(offset++, value.getSession().getId());
            tuple.setString(offset++, value.getSessionInfo().getPrincipalName());
            tuple.setString(offset++, value.getSessionInfo().getClientInfo());
            tuple.setInt(offset++, value.getQid());
            tuple.setString(offset++, value.getQueryType().toString());
            tuple.setString(offset++, value.getQueryModel().getTable());
            try {
                String projectionString = null;
                // Example: aggregate sum(x), pivot field y and values a,b give PIVOT sum(x) FOR y
                // VALUES[a,b]; an empty pivot field replaces the FOR part with a single space,
                // giving PIVOT sum(x) VALUES[a,b].
                if (value.getQueryModel().hasPivot()) {
                    String pivotField = value.getQueryModel().getPivotField();
                    projectionString = String.format("PIVOT %s%sVALUES[%s]",
                            value.getQueryModel().getPivotAggExpression(), "".equalsIgnoreCase(pivotField) ? SPACE : String.format(" FOR %s ", pivotField),
                            value.getQueryModel().getPivotValues());
                } else {
                    projectionString = value.getQueryModel().getProjection();
                }

                // Clauses are appended in GROUP BY, HAVING, ORDER BY order, each one only when the
                // model has it.
                if (value.getQueryModel().hasGroupBy()) {
                    projectionString = String.format("%s GROUP BY %s", projectionString,
                            ExprUtil.toString((Iterable) value.getQueryModel().getGroupBy()));
                }

                if (value.getQueryModel().hasHaving()) {
                    projectionString = String.format("%s HAVING %s", projectionString, value.getQueryModel().getHaving());
                }

                if (value.getQueryModel().hasOrderBy()) {
                    projectionString = String.format("%s ORDER BY %s", projectionString, value.getQueryModel().getOrderDefinition());
                }

                tuple.setString(offset, projectionString);
            } catch (Exception e) {
                // Nothing to print
            }
            // Advanced outside the try so a failed projection leaves that column unset but keeps
            // every later field at its own position.
            offset++;

            try {
                // A server property chooses whether the raw predicate or its displayable form is
                // shown; no predicate gives an empty string, and a null result is turned into
                // empty at the next step.
                String pred = value.getQueryModel().hasPredicate()
                        ? (LiveViewProperties.Server.LIVEVIEW_SYSTEM_TABLE_VIEW_RLS_PREDICATE ? value.getQueryModel().getPredicate() : value.getQueryModel().getDisplayablePredicate())
                        : "";
                pred = pred == null ? "" : pred;

                // The When clause is only added if the timestamp field and both window bounds are set.
                String whenClause = "";
                String limit = "";

                try {
                    String tsField = value.getQueryModel().getTimestampField();
                    String startTime = value.getQueryModel().getWindowStartExpr();
                    String endTime = value.getQueryModel().getWindowEndExpr();

                    if (!Util.isEmpty(tsField) && !Util.isEmpty(startTime) && !Util.isEmpty(endTime)) {
                        whenClause = Msg.format(" WHEN {0} BETWEEN {1} AND {2}", tsField, startTime, endTime);
                    }
                } catch (Exception e) {
                    // Nothing to print
                }

                if (value.getQueryModel().hasLimit()) {
                    // A leading space is added only when there is a predicate or When clause. Example: "x > 1",
                    // no window, limit 10 gives "x > 1 LIMIT 10 "; no predicate gives "LIMIT 10 ".
                    limit = Msg.format("{0}LIMIT {1} ", "".equalsIgnoreCase(pred + whenClause) ? "" : SPACE, value.getQueryModel().getLimit());
                }

                pred = pred + whenClause + limit;
                tuple.setString(offset, pred);
            } catch (Exception e) {
                // If building the text fails at any step, the handler's own query string is stored
                // instead.
                tuple.setString(offset, value.getQuery());
            }
            offset++;
            tuple.setBoolean(offset++, value.isEndOfSnapshot());
            long snapshotTime;
            // Snapshot duration is reported as 0 until the snapshot has ended, then as end time
            // minus begin time.
            if (!value.isEndOfSnapshot()) {
                snapshotTime = 0L;
            } else {
                snapshotTime = value.snapshotEndTime() - value.snapshotBeginTime();
            }
            tuple.setLong(offset++, snapshotTime);
            // An empty string stands for no error.
            tuple.setString(offset++, (value.getException() != null ? value.getException().getMessage() : ""));
            tuple.setInt(offset++, value.getSnapshotAdds());
            tuple.setInt(offset++, value.getAdded());
            tuple.setInt(offset++, value.getUpdated());
            tuple.setInt(offset++, value.getDeleted());
            tuple.setInt(offset++, value.getSent());
            tuple.setInt(offset++, value.getPending());
            tuple.setString(offset++, value.getRemoteUri());
            tuple.setString(offset++, value.getServerQid());
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getNaturalKeyField() {
        return "SID,QID";
    }

    @Override
    public synchronized void delete(AbstractQueryHandler value) {
        super.delete(value);
        // The key is recomputed from the handler, so it must match the one used at insert time for
        // the map entry to be removed.
        map.remove(getNaturalKey(value));
    }

    @Override
    public synchronized void insert(AbstractQueryHandler value) {
        super.insert(value);
        map.put(getNaturalKey(value), value);
    }

    @Override
    public synchronized void update(AbstractQueryHandler value) {
        super.update(value);
        // Update also uses put, so a handler missing from the map is added rather than rejected.
        map.put(getNaturalKey(value), value);
    }

    /**
     * Returns a new list of the handlers whose model table equals tableName exactly,
     * case-sensitively; tableName must not be null, and an empty list means no match.
     */
    public Collection<AbstractQueryHandler> getQueriesForTable(String tableName) {
        Collection<AbstractQueryHandler> result = new ArrayList<>();
        for (AbstractQueryHandler abstractQueryHandler : map.values()) {
            if (tableName.equals(abstractQueryHandler.getQueryModel().getTable())) {
                result.add(abstractQueryHandler);
            }
        }
        return result;
    }

}
