/*
 * Runs one snapshot query for one listener. The constructor accepts only snapshot query types and
 * opens a connection and statement. call then executes the model's rewritten SQL and converts each
 * row with the internal schema. It dispatches BeginSnapshot, one TupleAdded per row with keys
 * counting from 1, and EndSnapshot, stopping once the limit is reached. Failures are logged, sent
 * to the listener as a QueryExceptionEvent and rethrown, and the finally block closes the
 * statement and releases the connection, so each instance runs only once.
 */
package com.melnodor.liveview.server.table.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.JDBCToTupleUtil;
import com.melnodor.sb.util.Msg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCQuery implements Callable<String> {
    private static final Logger LOG = LoggerFactory.getLogger(JDBCQuery.class);

    private final JDBCLiveViewTable table;
    private final QueryEventListener listener;
    private final JDBCLiveViewTable.JDBCQueryModel queryModel;
    private final String query;
    private final Statement stmt;
    /**
     * -1 means unlimited, and the value comes from the model's parsed limit.
     */
    private final long limit;
    private final Connection conn;


    public JDBCQuery(JDBCLiveViewTable table, QueryEventListener listener, LiveViewQueryType type, JDBCLiveViewTable.JDBCQueryModel queryModel, long limit) throws LiveViewException {
        this.table = table;
        this.listener = listener;
        this.queryModel = queryModel;
        query = queryModel.getQuerySql();
        this.limit = limit;

        // Continuous-only queries are rejected before any connection is taken.
        if (type != LiveViewQueryType.SNAPSHOT && type != LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS) {
            throw LiveViewExceptionType.SQL_TABLE_SNAPSHOT_ONLY.error(table.getJdbcTable().getId());
        }
        try {
            conn = this.table.getConnection(queryModel.getCatalogedTable());
            try {
                stmt = conn.createStatement();
            } catch (SQLException e) {
                // No call() will run to release this connection if createStatement fails, so it is
                // released here before rethrowing.
                this.table.releaseConnection(conn);
                throw e;
            }
        } catch (SQLException e) {
            throw LiveViewExceptionType.error(e);
        } catch (StreamBaseException e) {
           throw LiveViewExceptionType.error(e);
       }
    }

    @Override
    public String call() throws Exception {
        try {
            LOG.trace(Msg.format("Table {0}: executing statement: {1}", table.getJdbcTable().getId(),query));
            boolean hasResultSet = stmt.execute(query);
            // A statement with no result set dispatches no events at all, not even Begin or End.
            if(hasResultSet) {
                ResultSet results = stmt.getResultSet();
                JDBCToTupleUtil.Filler fillers[] = JDBCToTupleUtil.createDataFillers(queryModel.getInternalSchema(), results.getMetaData(), true);
                assert (fillers[0].getField().getDataType() == DataType.LONG);
                // The first filler, for the leading LONG internal ID column, is replaced by a
                // unique-ID filler, so that column is not filled by the default filler built for
                // it.
                fillers[0] = new JDBCToTupleUtil.UniqueIDFiller(fillers[0].getField(), -1);
                new BeginSnapshotEvent(table).dispatch(listener);

                boolean fixVhayuBug = table.getFixVhayuBug();
                long key = 1;
                while(results.next()) {
                    Tuple tuple = JDBCToTupleUtil.processOneRow(results, queryModel.getInternalSchema(), fillers, fixVhayuBug);
                    new TupleAddedEvent(table, key++, tuple, queryModel).dispatch(listener);
                    // Keys start at 1 and are incremented after each dispatch, so with a limit of
                    // 3 the loop breaks after the third tuple, when key is 4.
                    if(limit != -1 && key > limit) {
                        break;
                    }
                }
                new EndSnapshotEvent(table).dispatch(listener);
            }
        }catch (SQLException sqlException) {
            LOG.warn(Msg.format("Exception on {0} - {1} cause: {2}", query, sqlException.getMessage(), sqlException.getCause()));
            // A null SQLState skips the shutdown, and the error is still reported to the listener.
            if (sqlException.getSQLState() != null && sqlException.getSQLState().startsWith("08"))
               // Connection exception (SQLState class 08): the
               // cached connection pool may be
               // corrupted, shut the thing down to avoid further trouble.
               queryModel.getCatalogedTable().getTableSource().shutdown();
            LiveViewException lvError = LiveViewExceptionType.ERROR_PROCESSING_QUERY.error(sqlException, table.getJdbcTable().getId(), query);
            (new QueryExceptionEvent(table, lvError)).dispatch(listener);
            throw lvError;
        } catch (Exception e) {
            String msg = Msg.format("Error processing snapshot for listener {0}, table {1}, query ''{2}''", listener.getId(), this.table.getJdbcTable().getId(), query);
            LOG.error(msg, e);
            LiveViewException lvError =  LiveViewExceptionType.ERROR_PROCESSING_QUERY.error(e, table.getJdbcTable().getId(), query);
            (new QueryExceptionEvent(table, lvError)).dispatch(listener);
            throw lvError;
        } finally {
            try {
                // Close errors are only logged at debug level, so the connection is always
                // released afterwards.
                stmt.close();
            } catch (Throwable t) {
                LOG.debug(String.format("JDBCQuery: %s", table.getJdbcTable().getId()), t);
            }
            table.releaseConnection(conn);
        }
        return null;

    }
}
