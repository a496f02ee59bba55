/*
 * Stand-in for the data grid's point in time (milliseconds since 1970).
 */
package com.tibco.as.space;

public final class DateTime {
    private final long millis;

    private DateTime(long millis) { this.millis = millis; }

    public static DateTime create(long millis) { return new DateTime(millis); }

    public long getTimeInMillis() { return millis; }

    @Override
    public boolean equals(Object o) { return o instanceof DateTime && ((DateTime) o).millis == millis; }

    @Override
    public int hashCode() { return Long.hashCode(millis); }
}
