/*
 * Carries out an alert rule's delete action. Field values from the triggering tuple are
 * substituted into the rule's delete predicate and table name, which are built into a delete
 * query. That query is sent through a LiveView web-service connection's deleteRows, along with the
 * action's additional predicate. The connection is kept in lvconn and reused across doAction
 * calls, reopened once it reports itself disconnected, and closed by cleanUp. validateAction
 * checks the action before it runs and has the server parse and validate the query, but only when
 * neither the table name nor the predicate holds field substitutions.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.melnodor.liveview.client.util.QueryUtil;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issues delete queries
 *
 */
public class DeleteImpl implements IAction {

    /**
     * Base server URI; every connection attempt appends a client-info query parameter to it.
     */
    private String lvURI;
    private LiveViewConnection lvconn = null;
    /**
     * Incremented on every connection attempt, so successive connections get distinct client-info
     * names such as AlertDeleteProcessor0 and then AlertDeleteProcessor1.
     */
    private int reconnectCount = 0;
    private Logger logger = LoggerFactory.getLogger(DeleteImpl.class);

    DeleteImpl(String lvURI) {
        this.lvURI = lvURI;
    }

    @Override
    public boolean doAction(AlertRule alertRule, AlertRule.Actions.Action action, AbstractTupleEvent event)
            throws LiveViewException {
        Tuple tuple = event.getTuple();
        logger.debug(
                Msg.format("DeleteImpl: AlertGUID: {0}, tuple={1}", alertRule.getGuid(), tuple.toString(true)));

        AlertRule.Actions.Action.DeleteAlert deleteAlert = action.getDeleteAlert();
        // Send the delete query to LiveView; it may delete many rows
        QueryConfig queryConfig = new QueryConfig();

        // The delete predicate and the table name may reference fields of the triggering tuple - do substitutions
        String beforeSub = deleteAlert.getDeletePredicate();
        String tmp = AlertUtil.parseFields(alertRule, tuple, beforeSub);
        String beforeSubTableName = deleteAlert.getTable();
        String tableName = AlertUtil.parseFields(alertRule, tuple, beforeSubTableName);
        // doAction and validateAction both build the query text through getQueryString, so what is
        // validated has the same shape as what runs.
        queryConfig.setQueryString(getQueryString(tableName,tmp));
        // issue the query
        lvconn = getConnection();

        // The action's own additional predicate (row-level security on the delete's table) is
        // passed along with the delete query.
        String additionalPredicate = deleteAlert.getAdditionalPredicate();
        ((AbstractLiveViewWebServiceConnection) lvconn).deleteRows(queryConfig, additionalPredicate);
        // A failed connection surfaces as the LiveViewException rethrown by getConnection, not as
        // a false result.
        return true;
    }

    private LiveViewConnection getConnection() throws LiveViewException {
        // A disconnected connection is dropped here so the branch below replaces it.
        if (lvconn != null && !lvconn.isConnected()) {
            lvconn = null;
        }
        if (lvconn == null) {
            String thisURI = Msg.format("{0}{1}=AlertDeleteProcessor{2}", lvURI,
                    "?client-info", reconnectCount++);
            try {
                lvconn = LiveViewConnectionFactory.getConnection(thisURI);
            } catch (LiveViewException e) {
                try {
                    URI uri = new URI(lvURI);
                    thisURI = Msg.format("{0}://{1}:{2,number,#}", uri.getScheme(), uri.getHost(),
                            uri.getPort());
                } catch (URISyntaxException e1) {
                }
                logger.warn(Msg.format("ActionProcessor: Deleteing tables on {0} not possible: {1}",
                        thisURI, e.getLocalizedMessage()));
                // The original exception is rethrown before lvconn is assigned, so lvconn stays
                // null and the next doAction tries a fresh connection.
                throw e;
            }
        }
        return lvconn;
    }

    @Override
    public void cleanUp() {
        // Close errors are only logged at debug level; lvconn is cleared either way, so a later
        // doAction opens a new connection.
        if (lvconn != null) {
            try {
                lvconn.close();
            } catch (Exception e) {
                logger.debug(Msg.format("DeleteImpl: error closing connection: {0}", e.getLocalizedMessage()));
            }
            lvconn = null;
        }
    }

    @Override
    public void validateAction(AlertRule.Actions.Action action) throws LiveViewException {
        AlertRule.Actions.Action.DeleteAlert deleteAlert = action.getDeleteAlert();
        String tableName = deleteAlert.getTable();
        // A delete action must name a table; a null or empty name fails validation at once.
        if (tableName == null || tableName.isEmpty()) {
            throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("Table name missing in IssueDeleteQuery action");
        }
        String where = deleteAlert.getDeletePredicate();
        // A missing predicate is treated as an empty string for the substitution check and the
        // query built below.
        if (where == null) {
            where = "";
        }
        LiveViewServer liveViewServer = SpringUtil.getLiveViewServer();
        // a table name with ${field} substitutions can't be validated up front
        if (AlertUtil.hasFieldSubs(tableName)) {
            return;
        }
        CatalogedTable catalogedTable = liveViewServer.getCatalog().getCatalogedTable(tableName);
        // a where clause with ${field} substitutions can't be validated up front
        if (AlertUtil.hasFieldSubs(where)) {
            return;
        }
        // have the server validate the query
        boolean isEventTable = true;
        // The query is parsed as a DELETE with isEventTable fixed to true, and the resulting model
        // is then checked by the server against the cataloged table.
        QueryModel queryModel = catalogedTable.parseQuery(getQueryString(tableName, where), LiveViewQueryType.DELETE, isEventTable, null);
        liveViewServer.validateDeleteQueryModel(queryModel, catalogedTable, isEventTable);
    }

    private String getQueryString(String tableName, String where ) {
        return QueryUtil.getQueryString(tableName, where);
    }
}
