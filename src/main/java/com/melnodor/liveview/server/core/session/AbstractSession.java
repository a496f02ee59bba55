/*
 * Tracks one authenticated client on the server: the Shiro subject and its session data, the
 * client's capabilities, and the query handlers, table publishers and channels it owns, each held
 * in a concurrent map. addQuery and addAdminQueryHandler need a channel registered earlier with
 * addChannel, while createPublisher uses one only when a channel id is given. Adding or removing a
 * query rewrites this session's row in the sessions table, and publishers are inserted into and
 * deleted from the session-publishers table. createPublisher and close both run under the session
 * lock, so no publisher can be added while close is tearing the session down. Subclasses supply
 * the concrete query handler and publisher types.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.internal.ws.AbstractTablePublisher;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.event.publisher.listener.PubListenerConfig;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.ReliableTable;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.liveview.server.table.system.SessionQueriesTable;
import com.melnodor.liveview.server.table.system.SessionTablePublisherTable;
import com.melnodor.liveview.server.table.system.SessionsTable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.StoppedSessionException;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSession {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSession.class);

    protected final SessionQueriesTable sessionQueriesTable;
    protected final SessionsTable sessionTable;
    final SessionTablePublisherTable sessionsPublishersTable;

    /**
     * Shared by every session, so each publisher made through createPublisher gets an id distinct
     * from all others created by this class.
     */
    private static final AtomicLong publisherCounter = new AtomicLong(0);

    /**
     * Read once when the class loads; it turns on info logging of channel changes and of errors
     * that close otherwise swallows.
     */
    private static final boolean ATMOSPHERE_DEBUG = Util.getBooleanSystemProperty("liveview.atmosphere.debug", false);
    /**
     * Keyed by "publisherName:tableName". createPublisher and removePublisher build this key
     * separately, so both must keep the same form or entries will never be removed.
     */
    private final Map<String,AbstractSessionTablePublisher> publishers;

    /**
     * Starts at V1 and is switched to V2 by createPublisher once the client reports PUBLISH_V2;
     * nothing here sets it back.
     */
    public AbstractTablePublisher.PublisherVersion publisherVersion;

    /**
     * Flipped once by close; createPublisher checks it under the lock to refuse new publishers on
     * a closed session.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    private final Subject subject;
    /**
     * Holds 0 until the first touch; getLastAccessTime turns that 0 into the current time.
     */
    private AtomicLong lastAccessTime = new AtomicLong();
    private final ClientType type;
    /**
     * Reentrant lock taken by createPublisher and close, and handed to callers through getLock.
     */
    private Lock lock = new ReentrantLock();
    private final String sid;
    private final String clientInfo;
    private EnumSet<LiveViewClientCapability> clientCapabilities = LiveViewClientCapability.EMPTY_CLIENT_CAPABILITY;
    private final Date startTimestamp;
    private final String host;
    private final long timeout;
    private final SessionInfo sessionInfo;
    private final String username;

    private AtomicReference<String> lastRequest = new AtomicReference<String>();

    /**
     * Starts at 1, so the first id handed out by nextQueryId is 1.
     */
    private final AtomicInteger queryCounter = new AtomicInteger(1);
    protected final Map<Short,AbstractQueryHandler> queries;
    protected final ConcurrentMap<String, AbstractSessionChannel> sessionChannels;

    private final LiveViewServer server;
    /**
     * Concurrent set backed by a ConcurrentHashMap (built in the constructor), filled by
     * addToKilledPublisherList.
     */
    private Set<String> killedPublisherList;

    public AbstractSession(LiveViewServer server, Subject subject, ClientType type, String clientInfo, SessionsTable sessions,
            SessionQueriesTable sessionQueries, SessionTablePublisherTable sessionTablePublishers) {
        this.publisherVersion = AbstractTablePublisher.PublisherVersion.V1;
        this.publishers = new ConcurrentHashMap<String,AbstractSessionTablePublisher>();
        this.queries = new ConcurrentHashMap<Short,AbstractQueryHandler>();
        this.sessionChannels = new ConcurrentHashMap<String,AbstractSessionChannel>();
        this.server = server;
        this.subject = subject;
        this.clientInfo = clientInfo;
        this.sessionQueriesTable = sessionQueries;
        this.sessionsPublishersTable = sessionTablePublishers;
        this.sessionTable = sessions;
        this.type = type;

        // getSession(false) never creates a session, so the subject must already have one; without
        // it these reads dereference null and the constructor fails.
        this.sid = subject.getSession(false).getId().toString();
        this.host = subject.getSession(false).getHost();
        this.startTimestamp = subject.getSession(false).getStartTimestamp();
        this.timeout = subject.getSession(false).getTimeout();
        // Built after subject is assigned because its constructor reads getSubject().
        this.sessionInfo = new SessionInfo();
        Map<String, Boolean> killedMap = new ConcurrentHashMap<String,Boolean>();
        this.killedPublisherList = Collections.newSetFromMap(killedMap);
        {
            // A null principal, or any exception from reading it, leaves the username as an empty
            // string.
            String _u;
            try {
                _u = subject.getPrincipal().toString();
            } catch (Exception e) {
                _u = "";
            }
            username = _u;
        }

    }

    /**
     * Records the local access time first, then extends the Shiro session; a missing, unknown or
     * stopped Shiro session is ignored, so the local timestamp is still updated.
     */
    public void touch() {
        lastAccessTime.set(System.currentTimeMillis());
        try {
            Session s = subject.getSession(false);
            if (s != null) {
                s.touch();
            }
        } catch (UnknownSessionException e) {
            // ignore
        } catch (StoppedSessionException e) {
            // ignore
        }
    }

    public Lock getLock() {
        return lock;
    }

    public final boolean isClosed() {
        return closed.get();
    }

    public final ClientType getType() {
        return type;
    }

    public final Subject getSubject() {
        return subject;
    }

    public final String getClientInfo() {
        return clientInfo;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Tests, if the client has a capability.
     * @param capability the capability
     * @return true, if the client has the capability, false otherwise
     */
    public boolean hasClientCapability(LiveViewClientCapability capability) {
        return clientCapabilities.contains(capability);
    }

    /**
     * Sets (replaces) the client capabilities for this session
     * @param clientCapabilities
     */
    public void setClientCapabilities(EnumSet<LiveViewClientCapability> clientCapabilities) {
        this.clientCapabilities = clientCapabilities;
    }

    /**
     * Gets the client capabilities for this session.
     * @return the client capabilities sent by the client.
     */
    public EnumSet<LiveViewClientCapability> getClientCapabilities() {
        return clientCapabilities;
    }

    /**
     * A session that was never touched reports the current time, so it looks freshly active rather
     * than idle since the epoch.
     */
    public Date getLastAccessTime() {
        long time = lastAccessTime.get();
        if (time == 0) {
            return new Date();
        }
        return new Date(time);
    }

    public final Date getStartTimestamp() {
        return startTimestamp;
    }

    public final String getHost() {
        return host;
    }

    public final long getTimeout() {
        return timeout;
    }

    /**
     * When request auditing is on, every request except heartbeats is logged with host, client
     * info and session id; heartbeats are excluded because they are sent repeatedly.
     */
    public final void setLastRequest(String req) {
        lastRequest.set(req);
        if (LiveViewProperties.Server.AUDIT_REQUESTS && !"heartbeat".equals(req)) {
            LOG.info(Msg.format(
                "Request Audit: {0}, {1}, {2}, {3}",
                host,
                clientInfo,
                sid,
                req
            ));
        }
    }

    public final String getLastRequest() {
        return lastRequest.get();
    }

    /**
     * The cast keeps the low 16 bits, so after 32767 the next id is -32768. Callers can check an
     * id against live queries with confirmQueryIdUnused.
     */
    public final short nextQueryId() {
        return (short) queryCounter.getAndIncrement();
    }

    public final String getId() {
        return sid;
    }

    public final int getQueryCount() {
        return queries.size();
    }

    /**
     * An unknown id is only logged at debug level. For a known query the handler's close hook does
     * the work; this method does not remove the entry itself, since removal goes through
     * removeQuery.
     */
    public final void cancelQuery(short qid) {
         AbstractQueryHandler qh = queries.get(qid);
         if (qh == null) {
             LOG.debug("Cannot Cancel unknown session/query {}/{}", getId(), qid);
             return;
         }
         qh.closeQueryEndPointHook();
    }

    /**
     * Drops the query, then rewrites this session's row so the stored query count follows the map.
     */
    final void removeQuery(AbstractQueryHandler qh) {
        queries.remove(qh.getQid());
        sessionTable.update(this);
        LOG.debug("Closing qid={}, session={}", qh.getId(), getId());
    }

    /**
     * Rebuilds the name:table key that createPublisher used, then updates the publisher's row in
     * the system table before deleting it.
     */
    final void removePublisher(AbstractSessionTablePublisher publisher) {
        String publisherKey = publisher.getPublisher().getName() + ":" + publisher.getTable();
        publishers.remove(publisherKey);
        sessionsPublishersTable.update(publisher);
        sessionsPublishersTable.delete(publisher);
        LOG.debug("Closing pubID={}, session={}", publisher.getPublisher().getName(), getId());
    }

    /**
     * Reuses the publisher already registered under name:table in this session unless
     * explicitRegistration is set. Otherwise it validates the name against publishers of the same
     * table in the system table, then builds a new publisher with a server-wide id, an optional
     * channel and, for reliable tables, a publish listener.
     */
    public AbstractSessionTablePublisher createPublisher(String publisherName, CatalogedTable catTable,
            Schema schema, String tableName, String sessionChannelID, PubListenerConfig pubListenerConfig,
            boolean explicitRegistration) throws LiveViewException {
        Table table = catTable.getRuntimeTable();
        getLock().lock();
        try {
            // Checked while holding the lock that close also takes, so no publisher can be
            // registered after close has copied the publisher list.
            if (isClosed()) {
                throw LiveViewExceptionType.INVALID_SESSION.error(getId());
            }
            String key = String.format("%s:%s", publisherName, tableName);
            AbstractSessionTablePublisher sessionTablePub = publishers.get(key);
            // For example, a second non-explicit request for publisher P on table T in this
            // session returns the first P/T publisher without repeating any validation.
            if (!explicitRegistration && sessionTablePub != null) { return sessionTablePub; }

            // Enforce publisher name uniqueness on a table basis
            Optional<AbstractSessionTablePublisher> optPub = sessionsPublishersTable
                    .getPublishersForTable(tableName)
                    .stream()
                    .filter(ea -> ea.getPublisher().getName().equals(publisherName))
                    .findFirst();

            // Check if publisher was seen before for the same table
            if (optPub.isPresent()) {
                // The system table also holds this session's own publishers, so an explicit
                // re-registration of a name already used here on the same table fails with this
                // error.
                if (optPub.get().session.getId().equals(sid)) {
                    throw LiveViewExceptionType.PUBLISHER_INTRA_SESSION_VALIDATION.error(
                            publisherName, tableName);
                } else {
                    // - For existing sessions where a publisher exists of the same name as the re-registering one
                    // - Last published ID comparison to check if the published name belongs to a different publisher (which has published something) or is a reused name
                    // - Re-registering without having published something with the same name where another publisher exists, is expected to allow re-registration
                    // - The configurable property decides whether the last published ID check is to be done or not
                    if (!LiveViewProperties.Server.PUB_ALLOW_DUPLICATE_PUBLISHER_IN_DIFFERENT_SESSIONS) {
                        Long lastPubID = optPub.get().getPublisher().getLastPublishedId();
                        // A null or zero id means the other session's publisher never published,
                        // so the name counts as reusable and registration goes on.
                        if(lastPubID == null || lastPubID == 0) {
                            // Do nothing.
                        } else {
                            throw LiveViewExceptionType.PUBLISHER_INTER_SESSION_VALIDATION.error(
                                    publisherName, tableName);
                        }
                    }
                }
            }

            // The version is stored on the session, so once a V2-capable client creates a
            // publisher, every later publisher in this session sees V2.
            if (hasClientCapability(LiveViewClientCapability.PUBLISH_V2)) {
                publisherVersion = AbstractTablePublisher.PublisherVersion.V2;
            }

            AbstractSessionChannel sessionChannel = null;
            // A null or empty id means no channel. A non-empty id that was never added fails with
            // SESSIONCHANNEL_DOES_NOT_EXIST before the table publisher is created.
            if (sessionChannelID != null && !sessionChannelID.isEmpty()) {
                sessionChannel = addPublisherHandlerPreCheck(sessionChannelID);
            }
            TablePublisher tablePublisher = table.createPublisher(publisherName);
            sessionTablePub = this.createSessionTablePublisher(
                    publisherCounter.getAndIncrement(),
                    publisherName, tablePublisher, schema, tableName,
                    sessionChannel);
            boolean reliability = table instanceof ReliableTable;
            // Only a reliable table with a config gets a listener. This path needs the subclass to
            // return an object that is both a SessionTablePublisherAndHandler and a PubListener,
            // or the casts throw ClassCastException.
            if (reliability && pubListenerConfig != null) {
                ((SessionTablePublisherAndHandler)sessionTablePub).setPublisherConfig(pubListenerConfig);
                PubListener pubEventListener = (PubListener) sessionTablePub;
                ((ReliableTable)table).addListener(tablePublisher, pubEventListener);
            }
            // Stored in the map and the system table only after every check above has passed, so a
            // failure earlier changes neither of them.
            publishers.put(key, sessionTablePub);
            sessionsPublishersTable.insert(sessionTablePub);
            return sessionTablePub;
        } finally {
            getLock().unlock();
        }
    }

    protected abstract AbstractQueryHandler createQueryHandler(short qid,
            QueryModel queryModel, boolean snapshotOnly, Table table, AbstractSessionChannel sessionChannel);

    protected abstract AbstractSessionTablePublisher createSessionTablePublisher(
            long id, String publisherName, TablePublisher tablePublisher, Schema schema,
            String tableName, AbstractSessionChannel sessionChannel) throws LiveViewException;

    /**
     * Runs its teardown once, guarded by the closed flag, in this order: close every query, close
     * every publisher, delete the session row, remove the session from the server, then stop the
     * Shiro session and log out. An exception outside the per-query and logout catches is logged
     * as a warning and skips the remaining steps, but the lock is always released.
     */
    public void close() {
        lock.lock();
        try {
            if (closed.compareAndSet(false, true)) {
                // Iterates over a copy because closing handlers and publishers can remove them
                // from the live maps; a publisher's close calls removePublisher, for example.
                for (AbstractQueryHandler qh: new ArrayList<AbstractQueryHandler>(queries.values())) {
                    try {
                        qh.closeQueryEndPointHook();
                    } catch (Throwable t) {
                        if (ATMOSPHERE_DEBUG) {
                            LOG.info("End point closed with warning", t);
                        }
                    }
                }
                // Publishers are closed with a null kill exception. A LiveViewException thrown
                // here falls through to the outer catch and skips the steps that follow.
                for (final AbstractSessionTablePublisher s: new ArrayList<AbstractSessionTablePublisher>(publishers.values())) {
                    s.close(null);
                }
                sessionTable.delete(this);
                server.removeSession(this);
                try {
                    Session session = subject.getSession(false);
                    if (session != null) {
                        session.stop();
                    }
                    subject.logout();
                } catch (Throwable t) {
                    if (ATMOSPHERE_DEBUG) {
                        LOG.info("Logout ended with warning", t);
                    }
                }
            }

        } catch (Throwable t) {
            LOG.warn(Msg.format("Unexpected exception in close: {0} - {1}", getId(), t.getMessage()), t);
        } finally {
            lock.unlock();
        }
    }

    /**
     * By default inline queries are refused. A subclass that supports them overrides this method,
     * and addInlineQuery then registers what it returns.
     */
    protected RestV1Session.InlineQueryHandler createInlineQueryHandler(short qid,
            QueryModel qm, boolean snapshotOnly, Table table) {
        throw new IllegalStateException("Not supported");
    }

    /**
     * Checks the query limit and that the channel exists before asking the subclass for a handler.
     * It stores the handler under the handler's own qid, which is not checked here, so a qid
     * already in use replaces the earlier entry; use confirmQueryIdUnused beforehand.
     */
    public final AbstractQueryHandler addQuery(String channelId, short qid,
            QueryModel qm, boolean snapshotOnly, Table table) throws LiveViewException {

            AbstractSessionChannel channel = addQueryHandlerPreCheck(channelId);
            AbstractQueryHandler queryHandler = createQueryHandler(qid, qm, snapshotOnly, table, channel);

            // Add the new query handler.
            queries.put(queryHandler.getQid(), queryHandler);

            // Update query count for persistence.
            sessionTable.update(this);

        return queryHandler;
    }

    /**
     * Unlike addQuery, applies neither the query limit nor a channel lookup. With the default
     * createInlineQueryHandler it throws IllegalStateException before anything is stored.
     */
    public RestV1Session.InlineQueryHandler addInlineQuery(short qid,
            QueryModel qm, boolean snapshotOnly, Table table) throws LiveViewException {
        RestV1Session.InlineQueryHandler queryHandler = createInlineQueryHandler(qid, qm,
                snapshotOnly, table);
        queries.put(queryHandler.getQid(), queryHandler);
        // Update query count for persistence.
        sessionTable.update(this);

        return queryHandler;
    }


    /**
     * Builds an AdminQueryHandler directly rather than through createQueryHandler, with the same
     * limit and channel checks as addQuery. The handler gets the streaming session and server
     * passed in.
     */
    public final AbstractQueryHandler addAdminQueryHandler(String channelId,
        short queryId, QueryModel queryModel, Table table,
        StreamingSession session, String action, LiveViewServer server) throws LiveViewException {

            AbstractSessionChannel channel = addQueryHandlerPreCheck(channelId);
            AbstractQueryHandler queryHandler = new AdminQueryHandler(
                queryId, queryModel, table, session, action, server, channel);

            // Add the new query handler.
            queries.put(queryHandler.getQid(), queryHandler);

            // Update query count for persistence.
            sessionTable.update(this);

        return queryHandler;
    }

    private AbstractSessionChannel addQueryHandlerPreCheck(String channelId)
            throws LiveViewException {
        // The limit is inclusive. With a maximum of 10, a session already holding 9 queries may
        // add one more (9 + 1 > 10 is false), so at most 10 can exist.
        if ( queries.size() + 1 >
                server.getConfig().getMaxQueriesPerSession()) {

            throw LiveViewExceptionType.MAX_QUERIES_PER_SESSION_EXCEEDED
                    .error(server.getConfig().getMaxQueriesPerSession());

        }
        // After the count check, an id that was never added through addChannel fails, so no
        // handler is created without a channel.
        AbstractSessionChannel sessionChannel = sessionChannels.get(channelId);
        if (sessionChannel == null){
            throw LiveViewExceptionType.SESSIONCHANNEL_DOES_NOT_EXIST.error(channelId);
        }
        return sessionChannel;
    }

    /**
     * The same channel lookup as for queries, but without the per-session query limit.
     */
    private AbstractSessionChannel addPublisherHandlerPreCheck(String channelId)
            throws LiveViewException {

        AbstractSessionChannel sessionChannel = sessionChannels.get(channelId);
        if (sessionChannel == null){
            throw LiveViewExceptionType.SESSIONCHANNEL_DOES_NOT_EXIST.error(channelId);
        }
        return sessionChannel;
    }

    /**
     * Closes the handler only when it is still open and set to close on its first exception;
     * otherwise it is left open.
     */
    protected static void closeQuery(AbstractQueryHandler handler) {
        if (!handler.isClosed()) {
            if (handler.getCloseOnFirstExceptionSeen()) {
                handler.closeQueryEndPointHook();
            }
        }
    }

    /**
     * This is a point-in-time check: it only sees queries present at the moment of the call.
     */
    public final void confirmQueryIdUnused(short qid) throws LiveViewException {
        if (queries.get(qid) != null) {
            throw LiveViewExceptionType.QUERY_ID_ALREADY_USED
                .error(qid);
        }
    }

    public LiveViewServer getServer() {
        return server;
    }

    public AbstractQueryHandler getQueryHandler(short queryId) throws LiveViewException {
        AbstractQueryHandler queryHandler = queries.get(queryId);
        if (queryHandler == null) {
            throw LiveViewExceptionType.NOT_A_VALID_QUERY_ID.error(queryId);
        }
        return queryHandler;
    }

    public boolean hasQuery(Short queryId) {
        if (queries.get(queryId) == null) {
            return false;
        }
        return true;
    }

    public AbstractSessionTablePublisher getPublisher(long publisherId) throws LiveViewException {
        AbstractSessionTablePublisher publisher = getPublisherHelper(publisherId);
        if (publisher == null) {
            throw LiveViewExceptionType.INVALID_PUBLISHER.error(publisherId);
        }
        return publisher;
    }

    public AbstractSessionTablePublisher getPublisher(String publisherName) throws LiveViewException {
        AbstractSessionTablePublisher publisher = getPublisherHelper(publisherName);
        if (publisher == null) {
            throw LiveViewExceptionType.INVALID_PUBLISHER_NAME.error(publisherName);
        }
            return publisher;
    }

    public boolean hasPublisher(Long publisherId) {
        return getPublisherHelper(publisherId) != null;
    }

    public boolean hasPublisher(String publisherName) {
        return getPublisherHelper(publisherName) != null;
    }

    /**
     * Scans every publisher, because the map is keyed by name:table rather than by id.
     */
    private AbstractSessionTablePublisher getPublisherHelper(long publisherId) {
        for (Map.Entry<String, AbstractSessionTablePublisher> entry : publishers.entrySet()){
            AbstractSessionTablePublisher value  = entry.getValue();
             if(value.getId() == publisherId) {
                 return value;
             }
        }
        return null;
    }

    /**
     * Matches on name alone. A name registered on several tables sits under several keys, and
     * which publisher is returned then depends on map iteration order.
     */
    private AbstractSessionTablePublisher getPublisherHelper(String publisherName) {
        for (Map.Entry<String, AbstractSessionTablePublisher> entry : publishers.entrySet()){
            AbstractSessionTablePublisher value  = entry.getValue();
             if(value.getPublisher().getName().equals(publisherName)) {
                 return value;
             }
        }
        return null;
    }

    public void addToKilledPublisherList(String killedPublisherName) {
        killedPublisherList.add(killedPublisherName);
    }

    /**
     * Returns the live concurrent set, so callers see names added later.
     */
    public Set<String> getKilledPublisherList() {
       return killedPublisherList;
    }

    /**
     * A channel must be added here before addQuery or createPublisher can refer to its id; adding
     * the same id again replaces the earlier channel.
     */
    protected synchronized void addChannel(String channelId, AbstractSessionChannel channel) {
        if (ATMOSPHERE_DEBUG) {
            LOG.info("-------------- Session {} adding Channel-id {} ", sid,channelId);
        }
        sessionChannels.put(channelId, channel);
    }

    protected synchronized void removeChannel(String channelId) {
        if (ATMOSPHERE_DEBUG) {
            LOG.info("-------------- Removing channel.  session-id {},  Channel-id {} ", sid, channelId);
        }
        sessionChannels.remove(channelId);
    }

    protected AbstractSessionChannel getChannel(String channelId) {
        return sessionChannels.get(channelId);
    }

    /**
     * Reads the enclosing session's client info and host on each call, while the principal name is
     * fixed when it is built. Its constructor casts the principal to String, so a principal of
     * another type throws ClassCastException and fails the session constructor.
     */
    public class SessionInfo {
        private final String principalName;

        SessionInfo() {
            principalName = (String)getSubject().getPrincipal();
        }

        public String getPrincipalName() {
            return principalName;
        }

        public String getClientInfo() {
            return clientInfo;
        }

        public String getHost() {
            return host;
        }

    }

    public String getUsername() {
        return username;
    }

}
