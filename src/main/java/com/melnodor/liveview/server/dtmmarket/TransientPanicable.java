package com.melnodor.liveview.server.dtmmarket;

/**
 * A marker for objects that can be polled in DTMarket. This allows DTMarket to scan the market
 * at some frequency
 *
 */
public interface TransientPanicable {
    /**
     * The action to be performed by the Transient object when we scan it.
     */
     void tryPanic(boolean isScan);
}
