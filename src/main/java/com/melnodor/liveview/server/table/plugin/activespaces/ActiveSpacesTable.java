package com.melnodor.liveview.server.table.plugin.activespaces;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.tibco.as.space.ASException;
import com.tibco.as.space.Space;
import com.tibco.as.space.SpaceDef;
import com.tibco.as.space.Tuple;
import com.tibco.as.space.browser.Browser;
import com.tibco.as.space.browser.BrowserDef;
import com.tibco.as.space.listener.ListenerDef;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ActiveSpaces Tables knows all its relationships with ActiveSpaces tuplegrids
 */
class ActiveSpacesTable extends Thread implements Table {

    /**
     * The ActiveSpaces space this table tracks
     */
    private final Space space;

    private CatalogedTable cTable;

    /**
     * Support multiple clients on the same tuplegrid.
     */
    private Map<QueryEventListener, ActiveSpacesSpaceListener> listenerMap = new ConcurrentHashMap<QueryEventListener, ActiveSpacesSpaceListener>(8, 0.8f, 1);

    /**
     * The table used by this instance of the LiveView table. The tuplegrid is built from the table.
     */
    private SpaceDef spaceDef;

    private Logger logger = LoggerFactory.getLogger(ActiveSpacesTable.class);

    private AtomicBoolean isClosed = new AtomicBoolean();

    /** Map of SB field name to AS field name */
    private final Map<String, String> fieldNameMap;

    /** Override of the default limit for queries */
    private int defaultQueryLimitOverride = -1;

    /**
     * The discovery uri, which is the full host & port from the liveview.conf file
     *
     * For example:  127.0.0.1:34563
     */
    private String discovery;

    /**
     * Constructs an ActiveSpaces table wrapper around a CatalogedTable
     *
     * @param space
     *            the ActiveSpaces space to be used
     * @param spaceDef
     *            the definition of the space
     * @param cTable
     *            CatalogedTable used in parsing queries and to get the schema
     * @param fieldNameMap
     *            map of SB field name to AS field name
     * @param discovery
     *            the discovery uri
     */
    public ActiveSpacesTable(Space space, SpaceDef spaceDef, CatalogedTable cTable, Map<String, String> fieldNameMap, String discovery) {
        super();
        this.space = space;
        this.spaceDef = spaceDef;
        this.cTable = cTable;
        this.fieldNameMap = fieldNameMap;
        this.discovery = discovery;
    }

    @Override
    public QueryModel parseQuery(CatalogedTable catalogedTable, String queryString, LiveViewQueryType type, boolean includeInternal, String additionalPredicate) throws LiveViewException {
        //Use the catalogedTable as it contains the real liveview table name
        ActiveSpaceQueryModel model = new ActiveSpaceQueryModel(catalogedTable, this, queryString, type, additionalPredicate);
        // Validation uses the table passed in, not cTable, so checks run against the name and
        // schema the caller queried.
        model.validate(catalogedTable, includeInternal);
        return model;
    }

    @Override
    public synchronized void addListener(QueryEventListener lvListener, LiveViewQueryType type, QueryModel query) throws LiveViewException {
        checkOpen();
        ((AbstractQueryHandler) lvListener).setRemoteUri(discovery);
        EnumSet<LiveViewClientCapability> clientCapabilities = LiveViewServer.getAbstractSession().getClientCapabilities();

        ActiveSpacesSpaceListener asListener = null;
        try {
            String predicate = query.getPredicate();
            ListenerDef.TimeScope timeScope;
            int limit = query.getLimit();
            // The override replaces only the default limit. An explicit limit in the query is
            // kept, and a value of 0 or below leaves the default in force.
            if(defaultQueryLimitOverride > 0 && limit == QueryConfig.DEFAULT_LIMIT) {
                limit = defaultQueryLimitOverride;
            }
            // SNAPSHOT and DELETE run to completion here and return without registering a space
            // listener. Only the continuous types leave a listener in the map.
            switch (type) {
            case CONTINUOUS:
                timeScope = ListenerDef.TimeScope.NEW;
                break;
            case SNAPSHOT:
                doSnapShot(lvListener, predicate, (ActiveSpaceQueryModel) query, clientCapabilities, limit);
                return;
            case SNAPSHOT_AND_CONTINUOUS:
                timeScope = ListenerDef.TimeScope.ALL;
                break;
            case DELETE:
                doDelete(lvListener, predicate, ((ActiveSpaceQueryModel) query).getAsTupleCopier(), clientCapabilities, limit);
                return;
            default:
                throw LiveViewExceptionType.TABLE_DOES_NOT_SUPPORT_QUERY.error();
            }

            //TODO Could be more fine grained. A new event should come before the snapshot event, but open & close could be building a internal collection for us to dispatch when we get opened
            if (timeScope != ListenerDef.TimeScope.NEW) {
                // For SNAPSHOT_AND_CONTINUOUS the begin and end markers go out with no rows
                // between them. Existing tuples then reach the client through the listener,
                // because it is started with TimeScope.ALL.
                BeginSnapshotEvent beginEvent = new BeginSnapshotEvent(this);
                beginEvent.dispatch(lvListener);

                EndSnapshotEvent endEvent = new EndSnapshotEvent(this);
                endEvent.dispatch(lvListener);
            }
            asListener = new ActiveSpacesSpaceListener(space, lvListener, (ActiveSpaceQueryModel) query, clientCapabilities, this, limit);
            ListenerDef listenerDef = ListenerDef.create(timeScope, ListenerDef.DistributionScope.ALL);
            if(limit != -1) {
                // The listener fetches one tuple past the limit so that reaching the limit can be
                // detected. With limit -1, no query limit is set.
                listenerDef.setQueryLimit(limit + 1);//The +1 here is we need to know that limit has been reached
            }
            space.listen(asListener, listenerDef, predicate);
            // The entry is added only after listen succeeds. If listen fails, the map has no entry
            // and removeListener returns without doing anything.
            listenerMap.put(lvListener, asListener);
        } catch (ASException e) {
            logger.debug("addListener", e);
            QueryExceptionEvent qe = new QueryExceptionEvent(
                    asListener, LiveViewExceptionType.TABLE_ACTIVE_SPACES_ERROR_WHILE_ADDING_LISTENER.error(e.getMessage()) );
            qe.dispatch(lvListener);
        }
    }

    private void checkOpen() throws LiveViewException {
        if(isClosed.get()) {
            // The table id is included so the client can tell which table refused the request.
            throw LiveViewExceptionType.TABLE_IS_SHUTTING_DOWN.error(cTable.getId());
        }
    }

    /**
     * Run a ActiveSpaces snapshot query and return the resulting tuples to the query handler.
     *
     * @param lvListener
     *            the QueryHandler containing the query
     * @param predicate
     *            the query predicate
     * @param asQueryModel
     *            the ActiveSpaces query model containing the copier to use
     * @param clientCapabilities
     *            the capabilities for the liveview calling client
     */
    private void doSnapShot(QueryEventListener lvListener, String predicate, ActiveSpaceQueryModel asQueryModel,
            EnumSet<LiveViewClientCapability> clientCapabilities, int limit) {

        Browser asBrowser = null;
        try {
            // The timeout comes from a system property in the units BrowserDef expects. When the
            // property is unset, the browse waits with no timeout.
            int WAIT_TIME = Util.getIntSystemProperty("liveview.activespaces.snapshot.timeout", BrowserDef.WAIT_FOREVER);
            BrowserDef bd = BrowserDef.create();
            bd.setTimeScope(BrowserDef.TimeScope.SNAPSHOT);
            bd.setDistributionScope(BrowserDef.DistributionScope.ALL);
            bd.setTimeout(WAIT_TIME);
            if(limit >= 0) {
                bd.setQueryLimit(limit + 10); //Let the server know we only need a few more tuples then what was asked for
            }
            asBrowser = space.browse(BrowserDef.BrowserType.GET, bd, predicate);

            BeginSnapshotEvent beginEvent = new BeginSnapshotEvent(asBrowser);
            beginEvent.dispatch(lvListener);

            Tuple asTuple;
            int count = limit;
            while( (asTuple = asBrowser.next()) != null ) {
                // The count starts at limit and drops before each copy, so tuple number limit+1
                // pushes it to -1 and ends the loop. For example, with limit 3 the fourth tuple
                // breaks out and is never sent. With limit 0 the first tuple does. A negative
                // limit never stops the loop.
                if(limit >= 0 && --count < 0) {
                    break;
                }
                try {
                    com.melnodor.sb.Tuple sbTuple = asQueryModel.getAsTupleCopier().copy(asTuple);
                    TupleAddedEvent evt = new TupleAddedEvent(this, (long) 0, sbTuple, asQueryModel);
                    evt.dispatch(lvListener);
                } catch (TupleException e) {
                    // A tuple that fails to copy is skipped and logged while the snapshot goes on.
                    // It has already been counted against the limit.
                    logger.debug("doSnapShot", e);
                    logger.warn(Msg.format("Error serializing ActiveSpaces tuple: {0}", e.getMessage()));
                }
            }

            // An over-limit result ends the snapshot with SNAPSHOT_OVER_LIMIT instead of
            // EndSnapshotEvent. A partial result from the browser counts as over the limit even
            // when the local count was not used up.
            if ( (limit >= 0 && count < 0) ||
                    asBrowser.isPartialResult() ) {
                QueryExceptionEvent qe = new QueryExceptionEvent(asBrowser, LiveViewExceptionType.SNAPSHOT_OVER_LIMIT.error());
                qe.dispatch(lvListener);
            } else {
                EndSnapshotEvent endEvent = new EndSnapshotEvent(asBrowser);
                endEvent.dispatch(lvListener);
            }

        } catch (ASException e) {
            logger.debug("doSnapShot", e);
            // The event needs a source even when browse failed before a browser existed, so a new
            // object stands in. The client gets an error event instead of an exception.
            QueryExceptionEvent qe = new QueryExceptionEvent(
                    asBrowser == null ? new Object() : asBrowser, 
                            LiveViewExceptionType.TABLE_ACTIVE_SPACES_ERROR_WHILE_SNAPSHOT.error(e.getMessage()));
            qe.dispatch(lvListener);
            //don't fail here - default to no rows returned
        } finally {
            // The browser is stopped on every path, including the early over-limit exit and the
            // error path.
            if (asBrowser != null) {
                try {
                    asBrowser.stop();
                } catch (ASException e1) {
                    logger.debug("doSnapShot", e1);
                    //do nothing, its closing, no big deal
                }
            }
        }
    }

    /**
     * Delete is implemented in Active Space by creating a snapshot and removing all tuples found in the set
     * @param lvListener
     *            the QueryHandler containing the query
     * @param predicate
     *            the query predicate
     * @param asTupleCopier
     *            the copier that will turn a ASTuple into a SBTuple
     * @param clientCapabilities
     *            the capabilities for the liveview calling client
     */
    private void doDelete(QueryEventListener lvListener, String predicate, ASTupleCopier asTupleCopier,
            EnumSet<LiveViewClientCapability> clientCapabilities, int limit) {

        Browser asBrowser = null;
        try {
            int WAIT_TIME = Util.getIntSystemProperty("liveview.activespaces.delete.timeout", BrowserDef.WAIT_FOREVER);
            BrowserDef bd = BrowserDef.create(WAIT_TIME, BrowserDef.TimeScope.SNAPSHOT, BrowserDef.DistributionScope.ALL);
            // Unlike the snapshot path, the delete limit is passed exactly, with no headroom. Only
            // the browser's partial-result flag reports that the limit was hit.
            if(limit != -1) {
                bd.setQueryLimit(limit);
            }
            asBrowser = space.browse(BrowserDef.BrowserType.TAKE, bd, predicate);

            BeginDeleteEvent deleteEvent = new BeginDeleteEvent(asBrowser);
            deleteEvent.dispatch(lvListener);

            // Taking each tuple removes it from the space
            while( asBrowser.next() != null ) {}

            if(asBrowser.isPartialResult()) {
                // Let the user know that an abnormal limit was reached
                QueryExceptionEvent qe = new QueryExceptionEvent(asBrowser, LiveViewExceptionType.DELETE_REACH_LIMIT.error());
                qe.dispatch(lvListener);
                // Returning here skips EndDeleteEvent, so the client sees only the limit error.
                // The finally block still stops the browser.
                return;
            }

            EndDeleteEvent endEvent = new EndDeleteEvent(asBrowser);
            endEvent.dispatch(lvListener);
        } catch (ASException e) {
            logger.debug("doDelete", e);
            QueryExceptionEvent qe = new QueryExceptionEvent(
                    asBrowser == null ? new Object() : asBrowser, 
                            LiveViewExceptionType.TABLE_ACTIVE_SPACES_ERROR_WHILE_DELETE.error(e.getMessage()));
            qe.dispatch(lvListener);
            //don't fail here - default to no rows deleted
        } finally {
            if (asBrowser != null) {
                try {
                    asBrowser.stop();
                } catch (ASException e) {
                    logger.debug("doDelete", e);
                    //do nothing, its closing, no big deal
                }
            }
        }
    }

    @Override
    public void removeListener(QueryEventListener lvListener) throws LiveViewException {
        ActiveSpacesSpaceListener asListener = listenerMap.remove(lvListener);
        if(asListener == null) { // no cached information to delete
            return;
        }
        try {
            // The space stops delivering to this listener before the listener itself is closed. A
            // failure in either step is rethrown as a LiveViewException.
            space.stopListener(asListener);
            asListener.close();
        } catch (ASException e) {
            throw LiveViewExceptionType.error(e);
        }
    }

    @Override
    public synchronized TablePublisher createPublisher(String publisherName) throws LiveViewException {
        checkOpen();
        return new ActiveSpacesTablePublisher(this, publisherName, space);
    }

    /**
     * @return the mapped AS name
     */
    public String getMappedName() {
        return cTable.getId();
    }

    /**
     * @return the list of key fields for this space
     */
    public List<String> getKeyFields() {
        return cTable.getKeyFields();
    }

    /**
     * @return the spaceDef used in this ActiveSpace
     */
    public SpaceDef getSpaceDef() {
        return spaceDef;
    }

    /**
     * @return the schema of the cataloged table, including internal fields
     */
    public Schema getTableSchema() {
        return cTable.getSchema(true);
    }

    /**
     * Override the default query limit provide from the liveview.conf file
     * @param defaultQueryLimitOverride new default query limit to use
     */
    public void setDefaultQueryLimitOverride(int defaultQueryLimitOverride) {
        this.defaultQueryLimitOverride = defaultQueryLimitOverride;
    }

    /**
     * @return the fieldNameMap
     */
    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    /**
     * Cleanup any opened resources. This table is getting removed from the server 
     */
    public synchronized void close() {
        // Setting the flag first makes checkOpen reject new listeners and publishers. Because
        // addListener and createPublisher are synchronized with close, none can start partway
        // through shutdown.
        isClosed.set(true);
        // The keys are copied so the loop works on a fixed list while listeners are removed.
        List<QueryEventListener> keySet = new ArrayList<QueryEventListener>(listenerMap.keySet());
        for (QueryEventListener eventListener : keySet) {
            try {
                // Each client is told the table is shutting down before its listener is stopped. A
                // failure for one client is logged, and the rest are still processed.
                new QueryExceptionEvent(this, LiveViewExceptionType.TABLE_IS_SHUTTING_DOWN.error(cTable.getId()))
                        .dispatch(eventListener);
                removeListener(eventListener);
            } catch (LiveViewException e) {
                logger.error("Problem closing query Active Spaces Space.", e);
            }
        }

    }

}
