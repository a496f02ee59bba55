/*
 * Stand-in for the data grid's settings of a browser: timeout, time scope, distribution scope and
 * query limit (the in-process grid answers at once, so only the limit is kept).
 */
package com.tibco.as.space.browser;

public final class BrowserDef {
    public static final int WAIT_FOREVER = -1;

    public enum BrowserType {
        GET, TAKE
    }

    public enum TimeScope {
        SNAPSHOT, NEW, ALL
    }

    public enum DistributionScope {
        ALL, SEEDED
    }

    private long queryLimit = -1;

    public static BrowserDef create() { return new BrowserDef(); }

    public static BrowserDef create(long timeout, TimeScope timeScope, DistributionScope distributionScope) {
        return new BrowserDef().setTimeout(timeout).setTimeScope(timeScope).setDistributionScope(distributionScope);
    }

    public BrowserDef setTimeout(long timeout) { return this; }
    public BrowserDef setTimeScope(TimeScope timeScope) { return this; }
    public BrowserDef setDistributionScope(DistributionScope scope) { return this; }
    public BrowserDef setQueryLimit(long limit) { this.queryLimit = limit; return this; }

    /** -1: no limit. */
    public long getQueryLimit() { return queryLimit; }
}
