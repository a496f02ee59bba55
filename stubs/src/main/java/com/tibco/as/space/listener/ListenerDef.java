/*
 * Stand-in for the data grid's settings of a space listener: which tuples it is told of (those
 * already there, new ones, or both) and how many at most.
 */
package com.tibco.as.space.listener;

public final class ListenerDef {
    public enum TimeScope {
        ALL, NEW, SNAPSHOT
    }

    public enum DistributionScope {
        ALL, SEEDED
    }

    private final TimeScope timeScope;
    private long queryLimit = -1;

    private ListenerDef(TimeScope timeScope) { this.timeScope = timeScope; }

    public static ListenerDef create(TimeScope timeScope, DistributionScope distributionScope) {
        return new ListenerDef(timeScope);
    }

    public ListenerDef setQueryLimit(long limit) { this.queryLimit = limit; return this; }

    public TimeScope getTimeScope() { return timeScope; }

    /** -1: no limit. */
    public long getQueryLimit() { return queryLimit; }
}
