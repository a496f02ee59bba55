/*
 * Carries out an administrative action for each row its query delivers. The row's SID picks a
 * session, and the configured action kills that session, one of its queries (QID) or one of its
 * publishers (PID) through the server. A row goes on to the normal queued handling only when the
 * server reports that the kill succeeded, so the client sees only rows that were acted on;
 * failures are sent back as query exception events.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Similar to a regular QueryHandler, but tuples added to AdminQuery's
 * results trigger an activity.
 *
 */
public class AdminQueryHandler extends QueuedQueryHandler {

    private final String action;
    private final LiveViewServer server;
    private static final Logger LOG = LoggerFactory.getLogger(AdminQueryHandler.class);
    public AdminQueryHandler(short qid, QueryModel queryModel,
            Table table, StreamingSession session,
            String action, LiveViewServer server, AbstractSessionChannel sessionChannel) {
        super(qid, queryModel, true, table, session, sessionChannel);
        this.action = action;
        this.server = server;
    }

    @Override
    public void tupleAdded(TupleAddedEvent event) {
        boolean killedFlag = false;
        String sessionId = null;
        try {
            sessionId = event.getTuple().getString("SID");
            // Action names match case-insensitively. An unrecognized action does nothing, and its
            // row is dropped because killedFlag stays false.
            if (action.equalsIgnoreCase("kill-session")) {
                // An admin query never kills its own session; such rows are skipped without any
                // event.
                if (!session.getId().equals(sessionId)) {
                    killedFlag = server.killSessionService(sessionId);
                }
            } else if (action.equalsIgnoreCase("kill-query")) {
                int queryId = event.getTuple().getInt("QID");
                // Parsing through a string throws NumberFormatException for a QID outside the
                // short range, such as 40000. That lands in the Throwable branch and is reported
                // as a query exception.
                Short shortQueryId = Short.parseShort(String.valueOf(queryId));
                // Skips only the row naming this very query in this session; other queries of this
                // session can still be killed.
                if (!session.getId().equals(sessionId) || queryId != qid) {
                    killedFlag = server.killQueryAdministrativeService(sessionId, shortQueryId);
                }
            } else if (action.equalsIgnoreCase("kill-publisher")){
                Long publisherId = event.getTuple().getLong("PID");
                // No own-session filter applies to publishers: the session id and publisher id
                // from the row go straight to the server.
                killedFlag= server.killPublisherService(sessionId, publisherId, true);
            }

        } catch (LiveViewException exception) {
            // An attempt on this session's own id is only logged at info and not reported to the
            // client; every other LiveViewException becomes a query exception event for this
            // handler.
            if (exception.getErrorType() == LiveViewExceptionType.SESSION_TRYING_TO_KILL_SELF) {
                LOG.info("[KILLING ACTIONS] Sesson tried to kill self as part of predicate action: "+sessionId);
            } else {
                QueryExceptionEvent exceptionEvent = new QueryExceptionEvent(this, exception);
                exceptionEvent.setQueryHandler(this);
                sendEvent(exceptionEvent);
            }
        } catch (Throwable exception) {
            // Any other failure is wrapped by LiveViewExceptionType.error and sent the same way,
            // so processing of later rows continues.
            QueryExceptionEvent exceptionEvent = new QueryExceptionEvent(this,
                    LiveViewExceptionType.error(exception));
            exceptionEvent.setQueryHandler(this);
            sendEvent(exceptionEvent);
        }
        if (killedFlag) {
            super.tupleAdded(event);
        }
    }

}
