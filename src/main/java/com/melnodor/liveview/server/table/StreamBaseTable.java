package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.table.publisher.TablePublisher;

/**
 * <p>Represents a StreamBase table cataloged to the server. Queries and
 * publishers are delegated to a pool of StreamBase connections.</p>
 */
public class StreamBaseTable extends LiveViewQueryLanguageTable implements ReliableTable {

    /**
     * Shared pool. Every query and publisher on this table goes through its synchronized methods.
     */
    private final StreamBaseConnectionPool connectionPool;
    protected final String container;

    /**
     * Creates a table backed by a StreamBase container.
     *
     * @param container the container in StreamBase
     * @param connectionPool the pool of StreamBase connections
     */
    public StreamBaseTable(String container, StreamBaseConnectionPool connectionPool) {
        // The container name doubles as the table name returned by getName.
        super(container);
        this.container = container;
        this.connectionPool = connectionPool;
    }

    @Override
    public void addListener(QueryEventListener listener, LiveViewQueryType type, QueryModel query) throws LiveViewException{
        // The cast requires the query to be a QueryModelBase. Any other QueryModel throws
        // ClassCastException.
        connectionPool.register(listener, type, (QueryModelBase)query);
    }

    @Override
    public void removeListener(QueryEventListener listener){
        // Queries are unregistered by listener id alone, matching the id recorded at registration.
        connectionPool.unregister(listener.getId());
    }

    /**
     * 
     * @param publisherName The input stream name
     * @return the table publisher
     * @throws LiveViewException
     */
    @Override
    public TablePublisher createPublisher(String publisherName) throws LiveViewException {
        // Publishers are bound to this table's container, which the pool uses to pick or open a
        // connection.
        return connectionPool.createPublisher(publisherName, container);
    }

    /**
     * Adds a listener to be called on an publisher table event
     * @param tablePublisher - The publisher.
     * @param publisherEventListener - The listener object
     * @throws LiveViewException
     */
    @Override
    public void addListener(TablePublisher tablePublisher, PubListener publisherEventListener)
        throws LiveViewException {
        connectionPool.addListener(tablePublisher, publisherEventListener);
    }

    /**
     * 
     * @param tablePublisher
     * @param publisherEventListener
     * @throws LiveViewException
     */
    @Override
    public void removeListener(TablePublisher tablePublisher, PubListener publisherEventListener)
        throws LiveViewException {
        connectionPool.removeListener(tablePublisher, publisherEventListener);
    }

    @Override
    public String getName() {
        return container;
    }

    /**
     * Gets the status for a publisher.
     * @param publisherName - The name of the publisher.
     */
    @Override
    public PubStatusEvent getPublisherStatus(String publisherName) throws LiveViewException {
        // Blocks until a status arrives or the pool's poll timeout elapses.
        return connectionPool.getLatestStatus(publisherName, container);
    }

}
