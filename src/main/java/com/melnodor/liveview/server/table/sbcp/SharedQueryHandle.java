package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.util.Nullable;
import com.melnodor.liveview.client.util.Wrap;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.table.LiveViewDataCopier;
import com.melnodor.liveview.server.util.Safety;
import com.melnodor.sb.Tuple;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * My container. I deal with the same query (as enhanced query strings). I am
 * told of new query events and pass them to the listeners. I hold all the listeners.
 */
public class SharedQueryHandle
{
    private static final Logger LOG = LoggerFactory.getLogger(SharedQueryHandle.class);
    private UUID sharedQid;
    private final String query;
    private final QueryModelBase qm;

    // All suballocated listeners in this handle.
    private Map<String, QueryEventListener> listeners = new ConcurrentHashMap<>();
    private Map<String, LiveViewQueryType> types = new ConcurrentHashMap<>();

    // Query class-specific other members
    private Set<QueryEventListener> continuousOnly = ConcurrentHashMap.newKeySet(); // These upgrade out the moment the snapshot ends.
    private LiveViewQueryType type;

    private QueryHandler queryHandler;

    // Fences new subscribers against tuple handling, so they are not registered while
    // the end of a snapshot is being detected and dispatched.
    private Safety<Semaphore> semaphore =
        new Safety<>(new Semaphore(1, true),
            Wrap.checked(s -> s.acquire()),
            Semaphore::release);

    private final ServerEventCache cache;

    public SharedQueryHandle(QueryModelBase query,
                             UUID sqid, LiveViewQueryType type, boolean cache, CacheResourceManager crm)
    {
        this.query = query.getEnhancedToString();
        this.qm = query;
        this.sharedQid = sqid;
        this.type = type;
        this.queryHandler = new QueryHandler(query, null);
        // CONTINUOUS queries never replay a snapshot, so they get an invalid cache and no rows are
        // stored.
        this.cache = new ServerEventCache(type == LiveViewQueryType.DELETE || type == LiveViewQueryType.CONTINUOUS || !cache ? null : query,
                crm);
    }

    public void init(LiveViewDataCopier copier)
    {
        this.queryHandler = new QueryHandler(this.qm, copier);
    }

    public boolean canShareWith(QueryModelBase qm, LiveViewQueryType type)
    {
        boolean sharable = this.query.equals(qm.getEnhancedToString());
        // A SNAPSHOT_AND_CONTINUOUS handle can serve any non-DELETE type. Any other handle serves
        // only its own type.
        sharable &= type != LiveViewQueryType.DELETE && (this.type == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS || this.type == type);
        sharable &= !qm.hasOrderBy() || type != LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS || !LiveViewProperties.ExternalConnection.UNSHARE_ORDER_BY_LIVE;
        sharable &= !qm.hasOrderBy() || type != LiveViewQueryType.SNAPSHOT || !LiveViewProperties.ExternalConnection.UNSHARE_ORDER_BY_SNAPSHOTS;
        // A new snapshot subscriber is bootstrapped from the cache, so only CONTINUOUS subscribers
        // may join once the cache is invalid.
        sharable &= this.cache.valid() || type == LiveViewQueryType.CONTINUOUS;
        return sharable;

    }

    /** Added to list. I need a write lock while adding (only). */
    public void register(QueryEventListener listener, LiveViewQueryType type)
    {
        // Semaphore is released automatically.
        this.semaphore.run(() -> {
            // A continuous subscriber arriving before the snapshot ends is parked in
            // continuousOnly. A snapshot subscriber arriving after it ends is not registered at
            // all and is served only from the cache.
            if (this.queryHandler.snapshotEnded() || type != LiveViewQueryType.CONTINUOUS)
            {
                if (!this.queryHandler.snapshotEnded() || type != LiveViewQueryType.SNAPSHOT )
                {
                    Nullable.doBind(this.listeners.put(listener.getId(), listener), x -> LOG.warn("Duplicate query ID detected: {} and {}",
                            listener.getId(), x.getId()));
                    this.types.put(listener.getId(), type);
                }
            }
            else // It's continuous, but the snapshot *isn't* ended
                continuousOnly.add(listener);

            // Replaying inside the semaphore means no tuple can be handled between the cache
            // replay and registration.
            if (type == LiveViewQueryType.SNAPSHOT
                || type == LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS)
            {
                this.cache.dispatch(listener);
            }
        });
    }

    /** Data has come in. Build it and transmit it. I'm called once per tuple transmission, not once per subscriber */
    public void handle(Tuple tuple)
    {
        // Semaphore is released automatically.
        this.semaphore.run(() -> {
            Dispatch result = this.queryHandler.handle(tuple);
            // The cache is updated before any listener, so a later subscriber's replay includes
            // this tuple.
            if (this.cache.valid()) result.dispatch(this.cache);
            boolean transition = this.queryHandler.snapshotJustEnded();
            if (transition)
            {
                // We just hit the end of the snapshot. Snapshot-only listeners get their end of snapshot
                // and are unregistered.
                this.types.entrySet().stream().filter(es -> es.getValue() == LiveViewQueryType.SNAPSHOT).map(Map.Entry::getKey).forEach(k -> {
                    this.queryHandler.endSnapshotSupplier().dispatch(this.listeners.get(k));
                    this.unregister(k);
                });
            }
            this.listeners.values().forEach(el -> result.dispatch(el));
            // Parked continuous listeners join only after this dispatch, so they skip the result
            // that ended the snapshot.
            if (transition)
            {
                continuousOnly.forEach(listener  -> {
                    this.listeners.put(listener.getId(), listener);
                    this.types.put(listener.getId(), LiveViewQueryType.CONTINUOUS); // Registered as continuous now that the snapshot has ended
                });
            }
        });
    }

    public void sendError(Object id, LiveViewException ex)
    {
        Dispatch result = QueryHandler.err(id, ex);
        this.listeners.values().forEach(el -> result.dispatch(el));
    }

    /** Removed from list. Returns true when no listeners remain. */
    public boolean unregister(String cqid)
    {
        // handle() also calls this for finished snapshot listeners and ignores the returned value.
        this.listeners.remove(cqid);
        this.types.remove(cqid);
        this.continuousOnly.removeIf(l -> cqid.equals(l.getId()));
        return this.listeners.isEmpty() && this.continuousOnly.isEmpty();
    }

    public UUID getId()
    {
        return this.sharedQid;
    }

    public QueryModelBase getQueryModel()
    {
        return this.qm;
    }

    public ServerEventCache getCache()
    {
        return this.cache;
    }

    public String getTable()
    {
        return this.qm.getTable();
    }
}
