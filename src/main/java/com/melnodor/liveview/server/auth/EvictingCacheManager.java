/*
 * Supplies Shiro with named caches backed by Guava caches, bounded by entry count and by time
 * since write. Shiro's AbstractCacheManager calls createCache for each new name. That call reads
 * the current limits, builds a Guava cache and returns a MapCache over its map view, so Shiro's
 * reads and writes go straight into the bounded map.
 */
package com.melnodor.liveview.server.auth;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.TimeUnit;

import org.apache.shiro.cache.AbstractCacheManager;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.MapCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Shiro cache manager whose caches are limited in size and in time to live.
 * The caches are built with the Guava cache API, and the limits are exposed
 * as Shiro configuration options.
 */
public class EvictingCacheManager extends AbstractCacheManager {

    /** The SLF4J logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(EvictingCacheManager.class);

    /**
     * The limit applies to each named cache on its own, not to all caches together.
     */
    private static final int DEFAULT_MAXIMUM_SIZE = 10000;
    /**
     * 15 minutes is 900000 ms, because ttl is always applied in milliseconds.
     */
    private static final long DEFAULT_TTL = TimeUnit.MINUTES.toMillis(15);

    private int maximumSize = DEFAULT_MAXIMUM_SIZE;
    private long ttl = DEFAULT_TTL;

    public int getMaximumSize() {
        return maximumSize;
    }

    /**
     * Read only inside createCache, so a new value affects caches created later, not ones already
     * returned; 0 or below removes the size bound.
     */
    public void setMaximumSize(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    public long getTTL() {
        return ttl;
    }

    public void setTTL(long ttl) {
        this.ttl = ttl;
    }

    @Override
    protected Cache createCache(String name) throws CacheException {

        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
        // Values of 0 or below mean unbounded rather than Guava's maximumSize(0), which would
        // evict every entry at once.
        if (maximumSize > 0) {
            cacheBuilder = cacheBuilder.maximumSize(maximumSize);
        } else {
            LOGGER.warn("Creating a cache for {} with no size limit", name);
        }
        if (ttl > 0) {
            // The time counts from the last write, so reads do not extend an entry's life.
            cacheBuilder = cacheBuilder.expireAfterWrite(ttl, TimeUnit.MILLISECONDS);
        } else {
            LOGGER.warn("Creating a cache for {} with no ttl limit", name);
        }

        cacheBuilder = cacheBuilder.removalListener(new RemovalListener<Object, Object>() {
            @Override
            public void onRemoval(final RemovalNotification<Object, Object> notification) {
                // Only evictions made by the cache are logged; EXPLICIT, REPLACED and COLLECTED
                // removals fall to the empty default.
                switch (notification.getCause()) {
                case EXPIRED:
                    LOGGER.debug("{} was removed from cache due to expiration", notification.getKey());
                    break;
                case SIZE:
                    LOGGER.debug("{} was removed from cache due to count", notification.getKey());
                    break;
                default:
                }
            }
        });

        // Access through asMap never invokes this loader, so a get on a missing key returns null.
        final com.google.common.cache.Cache<Object, Object> cache = cacheBuilder.build(
                new CacheLoader<Object, Object>() {

                    @Override
                    public Object load(Object key) throws Exception {
                        return null;
                    }

                }
        );

        return new MapCache(name, cache.asMap());
    }
}
