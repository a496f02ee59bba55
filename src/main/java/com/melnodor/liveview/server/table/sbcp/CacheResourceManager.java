package com.melnodor.liveview.server.table.sbcp;

import com.melnodor.liveview.client.LiveViewProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * ResourceManager for Control tuples. For queries of 'join' and 'sharing', control tuples are cached. This type of query could live over the 
 * base query, which may cause re-sending control tuple happened.
 *
 */
public class CacheResourceManager {
    private List<ServerEventCache> caches = new ArrayList<>(2000);
    public synchronized void register(ServerEventCache cache) {
        caches.add(cache);
        beginEvict();
    }
    public synchronized void unregister(ServerEventCache cache) {
        caches.remove(cache);
        beginEvict();
    }
    public synchronized void poll() {
        beginEvict();
    }
    
    /**
     * Once the memory consumed for control tuples of sharing queries above the pre-configured threshold, data eviction is going to happen.
     * The query (qid, pair) whose control tuple has the minimum size is to be chosen to be evicted, in other words, its wake-up query usage 
     * will fall back into computing itself
     */
    private void beginEvict() {
        // Runs on every register, unregister and poll. It fires once the summed cache sizes reach
        // the configured threshold.
        if(caches.stream().mapToLong(ServerEventCache::getSize).sum() >= LiveViewProperties.ExternalConnection.QUERY_SHARING_CACHE_MEM) {
            // Only the single smallest cache is invalidated per call. Example: sizes 5, 40 and 60
            // against a threshold of 100 pick the size-5 cache. Later calls pick again.
            caches.stream().sorted(Comparator.comparing(ServerEventCache::getSize)).findFirst().get().invalidate();
        }
    }
}
