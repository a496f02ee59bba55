package com.melnodor.liveview.client.internal.ws;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.Query;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.QueryListener;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;
import com.melnodor.sb.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A query registered over the client protocol, or one the server described without running it.
 */
public class WebServiceQuery implements Query {
    private static final Logger LOG = LoggerFactory.getLogger(WebServiceQuery.class);
    /** How long events of a new query wait for the server's answer that gives their schema. */
    private static final long SCHEMA_WAIT_SECONDS = 60;

    private final AbstractLiveViewWebServiceConnection connection;
    private final short qid;
    private final QueryConfig config;
    private final QueryListener listener;
    private final boolean aggQuery;
    private final CountDownLatch schemaSet = new CountDownLatch(1);
    private volatile Schema schema;
    private final AtomicBoolean closed = new AtomicBoolean();

    WebServiceQuery(AbstractLiveViewWebServiceConnection connection, short qid, QueryConfig config,
            QueryListener listener) {
        this.connection = connection;
        this.qid = qid;
        this.config = config;
        this.listener = listener;
        this.aggQuery = false;
    }

    /** A described query: its configuration, the schema of its rows and whether it aggregates. */
    WebServiceQuery(QueryConfig config, Schema schema, boolean aggQuery) {
        this.connection = null;
        this.qid = 0;
        this.config = config;
        this.listener = null;
        this.aggQuery = aggQuery;
        setSchema(schema);
        closed.set(true);
    }

    /** The protocol's name for the query type. */
    public static QueryType getQueryType(LiveViewQueryType type) {
        return type == null ? null : QueryType.valueOf(type.name());
    }

    public QueryConfig getConfig() {
        return config;
    }

    public boolean isAggQuery() {
        return aggQuery;
    }

    /** The fields of the query's rows. */
    public List<Schema.Field> getFields() {
        return schema.fields();
    }

    void setSchema(Schema schema) {
        this.schema = schema;
        schemaSet.countDown();
    }

    /** The schema of the rows, once the server has answered the query; null if it refused it. */
    Schema awaitSchema() throws InterruptedException {
        schemaSet.await(SCHEMA_WAIT_SECONDS, TimeUnit.SECONDS);
        return schema;
    }

    QueryListener getListener() {
        return listener;
    }

    LiveViewQueryType getQueryType() {
        return config.getQueryType();
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            try {
                connection.cancelQuery(qid);
            } catch (LiveViewException e) {
                LOG.debug("Cancel of query {}: {}", qid, e.getMessage());
            }
            listener.queryClosed(new QueryClosedEvent(this));
        }
    }

    /** The query ended on the server, or with its connection. */
    void closed() {
        if (closed.compareAndSet(false, true)) {
            connection.queries.remove(qid);
            listener.queryClosed(new QueryClosedEvent(this));
        }
    }

    /** The query failed; the server closed it. */
    void failed(LiveViewException e) {
        if (closed.compareAndSet(false, true)) {
            connection.queries.remove(qid);
            listener.exceptionRaised(new QueryExceptionEvent(this, e));
            listener.queryClosed(new QueryClosedEvent(this));
        }
    }

    /**
     * Waits for a delete query to end.
     */
    static class Completion extends AbstractQueryListener {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile LiveViewException error;

        @Override
        public void deleteEnd(EndDeleteEvent event) {
            done.countDown();
        }

        @Override
        public void exceptionRaised(QueryExceptionEvent event) {
            error = event.getException();
        }

        @Override
        public void queryClosed(QueryClosedEvent event) {
            if (error == null && done.getCount() > 0) {
                error = LiveViewExceptionType.CONNECTION_CLOSED.error();
            }
            done.countDown();
        }

        void await() throws LiveViewException {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw LiveViewExceptionType.UNEXPECTED.error(e, "interrupted");
            }
            if (error != null) {
                throw error;
            }
        }
    }
}
