/*
 * Serves REST v1 requests, where query results are gathered in-process instead of streamed over a
 * client channel. Queries run through InlineQueryHandler. It turns each event into JSON and keeps
 * it in a list for toJson, or hands the event to an onAll callback. Delete-end and exception
 * events close the session, and so does snapshot-end for snapshot-only queries. Publishing goes
 * through JSONTablePublisher, and the session advertises REST_API_V1_CAPABILITIES with the
 * websockets heartbeat and flush limits.
 */
package com.melnodor.liveview.server.core.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.liveview.server.table.system.SessionQueriesTable;
import com.melnodor.liveview.server.table.system.SessionTablePublisherTable;
import com.melnodor.liveview.server.table.system.SessionsTable;
import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestV1Session  extends StreamingSession {
    private static final Logger LOG = LoggerFactory.getLogger(RestV1Session.class);

    private static final long HEARTBEAT_INTERVAL = LiveViewProperties.Server.WEBSOCKETS_HEARTBEAT_INTERVAL;
    private static final int MAX_EVENTS_BEFORE_FLUSH = LiveViewProperties.Server.WEBSOCKETS_MAX_EVENTS_BEFORE_FLUSH;
    private static final long MAX_MS_BETWEEEN_HEARTBEAT = LiveViewProperties.Server.WEBSOCKETS_MAX_MS_BETWEEEN_HEARTBEAT;
    private static final long MAX_MS_BEFORE_FLUSH = LiveViewProperties.Server.WEBSOCKETS_MAX_MS_BEFORE_FLUSH;

    /**
     * Optional per-event-kind callbacks are set with chained setters before the query runs.
     */
    public static class InlineQueryHandler extends AbstractQueryHandler {

        public static final EnumSet<LiveViewClientCapability> REST_INTERNAL = LiveViewClientCapability.REST_API_V1_CAPABILITIES;
        List<JsonNode> lst = new ArrayList<>();
        private Consumer<EndDeleteEvent> onDeleteEnd;
        private Consumer<QueryExceptionEvent> onException;
        private Consumer<EndSnapshotEvent> onSnapshotEnd;

        public InlineQueryHandler(short qid, QueryModel qm, boolean isSnapshotOnly, Table table, StreamingSession session) {
            // The channel is an empty anonymous subclass; sendEvent handles each event itself and
            // never adds it to a channel queue.
            super(qid, qm, isSnapshotOnly, table, session, new AbstractSessionChannel(session) {});
        }

        /**
         * Counts every collected event as sent at the moment of the call. It returns the handler's
         * own list, not a copy, so calling it twice counts the same events twice.
         */
        public List<JsonNode> toJson() {
            eventsSent(lst.size());
            return lst;
        }

        @Override
        public void snapshotEnd(EndSnapshotEvent event) {
            sendEvent(event);
            if (this.onSnapshotEnd != null)
                this.onSnapshotEnd.accept(event);
            if (isSnapshotOnly) {
                session.close();
            }
        }


        private Function<AbstractQueryEvent, Boolean> onAll = null;

        @Override
        public void sendEvent(AbstractQueryEvent event) {
            // Done here because these events skip the queue, where the queued handlers register
            // them.
            event.setQueryHandler(this);
            event.handleOutgoingRegisteration();
            // Without onAll, each event is collected and counted later by toJson. With onAll,
            // nothing is collected. A true result closes the session without counting the event,
            // and a false result counts it at once.
            if (this.onAll == null) {
                lst.add(event.toJSON(JsonNodeFactory.instance));
            } else if (this.onAll.apply(event)) {
                // true indicate close
                session.close();
            } else {
                this.eventsSent(1);
            }

        }

        @Override
        public EnumSet<LiveViewClientCapability> getClientCapabilities() {
            return REST_INTERNAL;
        }


        /**
         * End-of-aggregation events are ignored: nothing is collected, no callback runs and the
         * session stays open.
         */
        @Override
        public void aggGenEnd(EndAggGenerationEvent event) {
            // TODO: send
            // Collect meta data from query model to return from this results
        }


        /**
         * The exception is collected like any other event, then the optional callback runs, then
         * the session is closed.
         */
        @Override
        public void exceptionRaised(QueryExceptionEvent event) {
            sendEvent(event);
            if (this.onException != null)
                this.onException.accept(event);
            session.close();
        }

        @Override
        public void deleteEnd(EndDeleteEvent event) {
            sendEvent(event);
            if (this.onDeleteEnd != null)
                this.onDeleteEnd.accept(event);
            session.close();
        }

        /**
         * Each setter replaces any earlier callback of its kind and returns this handler for
         * chaining.
         */
        public InlineQueryHandler onDeleteEnd(Consumer<EndDeleteEvent> cb) {
            this.onDeleteEnd = cb;
            return this;
        }

        public InlineQueryHandler onSnapshotEnd(Consumer<EndSnapshotEvent> cb) {
            this.onSnapshotEnd = cb;
            return this;
        }

        public InlineQueryHandler onException(Consumer<QueryExceptionEvent> cb) {
            this.onException = cb;
            return this;
        }

        public InlineQueryHandler onAll(Function<AbstractQueryEvent, Boolean> cb) {
            this.onAll = cb; // let the presumably first event in that should
            // initiate the close.
            return this;
        }


    }
    public RestV1Session(LiveViewServer server, Subject subject, ClientType type,
            String clientInfo, SessionsTable sessionTable, SessionQueriesTable sessionQueriesTable,
            SessionTablePublisherTable sessionsPublishersTable) {
        super(server, subject, type, clientInfo, sessionTable, sessionQueriesTable, sessionsPublishersTable, 
                HEARTBEAT_INTERVAL,MAX_EVENTS_BEFORE_FLUSH,MAX_MS_BETWEEEN_HEARTBEAT,MAX_MS_BEFORE_FLUSH);
        // Every REST session gets the same capability set that InlineQueryHandler reports.
        this.setClientCapabilities(InlineQueryHandler.REST_INTERNAL);
    }

    /**
     * Channel-based query handlers are refused with UnsupportedOperationException; this session
     * creates query handlers through createInlineQueryHandler instead.
     */
    @Override
    protected AbstractQueryHandler createQueryHandler(short qid, QueryModel qm, boolean isSnapshotOnly, Table table,
            @SuppressWarnings("unused") AbstractSessionChannel sessionChannel) {
        // Not supported
        throw new UnsupportedOperationException("Query handler not supported");
    }
    
    @Override
    protected InlineQueryHandler createInlineQueryHandler(short qid, QueryModel qm, boolean isSnapshotOnly,
            Table table) {
        return  new InlineQueryHandler(qid, qm, isSnapshotOnly, table, this);
    }

    @Override
    protected AbstractSessionTablePublisher createSessionTablePublisher(long id, String name, TablePublisher tablePublisher,
            Schema schema, String tableName, AbstractSessionChannel sessionChannel) throws LiveViewException {
        return new JSONTablePublisher(id, tablePublisher, this, sessionChannel, tableName, schema);
    }
}
