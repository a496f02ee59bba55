package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.publisher.TablePublisher;

/**
 * <p>This interface wrap any Table object on the server.  This will allow a single
 * listener on an update.</p>
 */
public interface Table {
    /** Every liss notification will carry this identifier */
    public final static String CQSInternalID = "CQSInternalID";

    /**
     * Parse the query using combining a possible container and query string.
     * <b>e.g. FROM Orders WHERE Orders.lastUpdate > MICROSECONDS:(NOW) - 15 seconds
     *
     * @param container - The container name
     * @param queryString - The query string
     * @param onConflict
     * @param allowSharing
     * @param queryKey - The key to assign to the query
     * @return The query model or a QueryException
     * @throws LiveViewException
     */
    public QueryModel parseQuery(CatalogedTable container, String queryString, LiveViewQueryType onConflict,
            boolean allowSharing, String queryKey) throws LiveViewException;

    /**
     * Add the listeners to the table.
     *
     * @param queryEventListener - The listener for query updates.
     * @param type
     * @param queryModel - The query model.
     * @throws LiveViewException
     */
    void addListener(QueryEventListener queryEventListener, LiveViewQueryType type, QueryModel queryModel)
            throws LiveViewException;

    /**
     *
     * @param queryEventListener
     * @throws LiveViewException
     */
    void removeListener(QueryEventListener queryEventListener) throws LiveViewException;

    /**
     *
     * @param publisherName
     * @return The table publisher
     * @throws LiveViewException
     */
    TablePublisher createPublisher(String publisherName) throws LiveViewException;
}
