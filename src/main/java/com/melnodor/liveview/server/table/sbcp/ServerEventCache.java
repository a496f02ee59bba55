/*
 * Keeps a replayable copy of one shared query's current results, so that a client joining later
 * can be brought up to date without rerunning the query. The snapshot-begin and snapshot-end
 * events are recorded, and each added or updated tuple is stored as a writable copy keyed by its
 * event key, with a running byte total. dispatch replays this state to a new listener: begin, then
 * one added event per stored tuple, then end if the snapshot has finished. Once the query model is
 * nulled (past the entry limit, on a query exception, or when no model is given), the cache is
 * inert and empty. dispatch and invalidate are synchronized, but the event handlers are not.
 */
package com.melnodor.liveview.server.table.sbcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.util.Nullable;
import com.melnodor.liveview.client.util.Wrap;
import com.melnodor.liveview.server.event.query.AbstractQueryEvent;
import com.melnodor.liveview.server.event.query.BeginDeleteEvent;
import com.melnodor.liveview.server.event.query.BeginSnapshotEvent;
import com.melnodor.liveview.server.event.query.EndAggGenerationEvent;
import com.melnodor.liveview.server.event.query.EndDeleteEvent;
import com.melnodor.liveview.server.event.query.EndSnapshotEvent;
import com.melnodor.liveview.server.event.query.QueryExceptionEvent;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.event.tuple.TupleAddedEvent;
import com.melnodor.liveview.server.event.tuple.TupleRemovedEvent;
import com.melnodor.liveview.server.event.tuple.TupleUpdatedEvent;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.Tuple;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object is attached to a SharedQueryHandle and mirrors the current state
 * of the shared query's results. As data comes in, it is stored here. When new
 * clients arrive, they are bootstrapped from this object.
 *
 * This is only suitable for queries with a limited number of results so we set a
 * bound at which point we discard the data and write protect the object.
 * This idempotent invalidation makes it easy to free all this memory
 * quickly without having to cause a concurrent access violation.
 */
public class ServerEventCache implements QueryEventListener
{
    private static final Logger LOG = LoggerFactory.getLogger(ServerEventCache.class);
    /**
     * Set by snapshotBegin; while it is null, dispatch sends nothing, so a listener gets no replay
     * before the snapshot has started.
     */
    private Supplier<BeginSnapshotEvent> begin = null;
    /**
     * Stays null until the snapshot ends, so a listener that joins mid-snapshot gets begin plus
     * the tuples seen so far, and the live end event arrives later.
     */
    private Supplier<EndSnapshotEvent>ended = null;
    /**
     * A concurrent map lets dispatch iterate while the unsynchronized handlers modify it, without
     * a ConcurrentModificationException.
     */
    private final Map<Long, Tuple> data = new ConcurrentHashMap<>(100, 0.75F, 1);
    /**
     * Null marks the cache invalid; valid() is only this null check.
     */
    private QueryModelBase queryModel;
    /**
     * Sum of getTupleLength over stored tuples; invalidate leaves it unchanged, but getSize
     * reports 0 once the model is gone.
     */
    private long size = 0L;

    /**
     * A null model, which SharedQueryHandle passes for DELETE, CONTINUOUS or uncached queries,
     * makes the cache invalid from the start and never registered.
     */
    public ServerEventCache(QueryModelBase qm, CacheResourceManager crm)
    {
        this.queryModel = qm;
        if (this.valid())
        {
            crm.register(this);
            LOG.debug("Adding new cache for {}", this.queryModel.getOriginalQuery());
        }
    }

    public synchronized void dispatch(QueryEventListener el)
    {
        if (this.begin == null || !this.valid()) return;
        LOG.debug("Cache query for '{}' has {} results stored", queryModel.getOriginalQuery(), data.size());
        begin.get().dispatch(el);
        this.data.forEach((k, tuple) -> new TupleAddedEvent(this, k, tuple, this.queryModel).dispatch(el));
        // Sent only when the snapshot has ended.
        Nullable.doBind(this.ended, end -> end.get().dispatch(el));
    }

    /**
     * Safe to repeat: only the first call logs, and later calls just re-null fields and clear an
     * empty map.
     */
    public synchronized void invalidate()
    {
        if (this.valid()) {
            LOG.debug("Dropped cache for {} (had {} elements)", this.queryModel.getOriginalQuery(), this.data.size());
        }
        this.queryModel = null;
        this.ended = null;
        this.begin = null;
        this.data.clear();
    }

    public boolean valid()
    {
        return this.queryModel != null;
    }

    public long getSize()
    {
        return this.queryModel == null ? 0L : this.size;
    }

    @Override
    public void snapshotEnd(EndSnapshotEvent event)
    {
        // The incoming event is not kept; each replay builds a fresh end event with this cache as
        // its source.
        this.ended = () -> new EndSnapshotEvent(this);
    }

    @Override
    public void snapshotBegin(BeginSnapshotEvent event)
    {
        this.begin = () -> new BeginSnapshotEvent(event);
    }

    // As data comes in keep local state and detect the size limit
    @Override
    public void tupleAdded(TupleAddedEvent event)
    {
        if (!this.valid()) return;
        // A writable copy is stored so that partial updates can later overwrite fields of it in
        // place.
        this.data.put(event.getKey(), event.getTuple().createWritableTuple());
        this.size += event.getTuple().getTupleLength();
        // The bound counts distinct keys, not bytes: with a limit of 1000, the 1001st key drops
        // the whole cache.
        if (this.data.size() > LiveViewProperties.ExternalConnection.QUERY_SHARING_CACHE_SIZE)
            this.invalidate();
    }

    @Override
    public void tupleUpdated(TupleUpdatedEvent event)
    {
        if (!this.valid()) return;
        try
        {
            // The catch below treats an IllegalArgumentException here as an update for a key the
            // cache has no tuple for.
            Nullable.unwrap(this.data.get(event.getKey()), existing -> {
                // The old length is removed before the new one is added, so size follows the
                // replacement.
                this.size -= existing.getTupleLength();
                Tuple out;
                // If every schema field changed (say 5 of 5), the incoming tuple is copied whole;
                // with 2 of 5, only those two fields are written into the stored tuple.
                if (event.changedFields().size() == event.getTuple().getSchema().fields().size())
                    out = event.getTuple().createWritableTuple();
                else
                {
                    out = existing;
                    Tuple in = event.getTuple();
                    event.changedFields().forEach(Wrap.checked(field -> out.setField(field, in.getField(field))));
                }
                this.size += out.getTupleLength();
                this.data.put(event.getKey(), out);
            });
        }
        catch (IllegalArgumentException e)
        {
            // Read once into a local, so the null check and toString see the same value.
            QueryModel qm = this.queryModel;
            LOG.error("Fatal! Data updated, but no existing tuple found in shared query cache. Key: {} query {}",
                        event.getKey(), qm == null ? "(invalid)" : qm.toString() );
            try
            {
                // The change is logged as JSON; a serialization failure only prints a trace and
                // the cache dump continues.
                String json = new ObjectMapper().writeValueAsString(event.toJSON( JsonNodeFactory.instance ));
                LOG.error("Change was {}", json);
            }
            catch(JsonProcessingException ioe)
            {
                ioe.printStackTrace();
            }
            LOG.error("Complete cache follows");
            this.data.forEach((k,v) -> LOG.error("Cache entry {} has value {}", k, v == null ? "*NULL*" : v.toDelimitedString(',') ));
            LOG.error("Complete cache dump complete");
            // Shut the whole server down from a separate thread.
            Thread shutdown = new Thread(() -> {
                try {
                    SpringUtil.getLiveViewServer().shutdownImmediate();
                }
                catch (LiveViewException le){
                    le.printStackTrace();
                    System.exit(-4);
                }
            });
            // The shutdown runs on its own daemon thread so this thread can rethrow at once; if
            // shutdownImmediate fails, the process exits with status -4.
            shutdown.setDaemon(true);
            shutdown.start();
            throw e; // abandon ship. We're trying to issue deltas on a query where we have no previous value. Fatal server error.
        }
    }

    @Override
    public void tupleRemoved(TupleRemovedEvent event)
    {
        // Not gated on validity; after invalidate the map is empty, so the remove finds nothing,
        // as with any unknown key.
        Nullable.unwrap(this.data.remove(event.getKey()), x -> this.size -= x.getTupleLength());
    }

    @Override
    public void aggGenEnd(EndAggGenerationEvent event) { } //no-op

    @Override
    public void sendEvent(AbstractQueryEvent event)
    {
        throw new UnsupportedOperationException("Unexpected unspecified type in cache: " +
                event.getClass().getCanonicalName());
    }

    @Override
    public void exceptionRaised(QueryExceptionEvent event)
    {
        // Dropping the cache makes SharedQueryHandle.canShareWith refuse sharing for anything but
        // CONTINUOUS queries.
        this.invalidate();
    }

    @Override
    public void deleteBegin(BeginDeleteEvent event)
    {
        // Delete events cannot reach here through SharedQueryHandle, because a DELETE query gets
        // an invalid cache and handle skips invalid caches.
        throw new UnsupportedOperationException("Unexpected shared DELETE query (begin received)");
    }

    @Override
    public void deleteEnd(EndDeleteEvent event)
    {
        throw new UnsupportedOperationException("Unexpected shared DELETE query (end received)");
    }

    /**
     * The cache is held as a field of its handle and never placed in the handle's listener map,
     * which is keyed by getId.
     */
    @Override public String  getId() { return null; }
    @Override public EnumSet<LiveViewClientCapability> getClientCapabilities() { return null; }
}
