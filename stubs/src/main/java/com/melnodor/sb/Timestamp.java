/*
 * Stand-in for the engine's timestamp: milliseconds since the epoch, or an interval.
 */
package com.melnodor.sb;

import java.util.Date;

public class Timestamp implements Comparable<Timestamp> {
    public static final int TIMESTAMP = 0;
    public static final int INTERVAL = 1;

    private final long millis;
    private final boolean interval;

    public Timestamp(Date date) {
        this(date.getTime(), false);
    }

    private Timestamp(long millis, boolean interval) {
        this.millis = millis;
        this.interval = interval;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis(), false);
    }

    /** @param kind {@link #TIMESTAMP} or {@link #INTERVAL} */
    public static Timestamp msecs(int kind, long millis) {
        return new Timestamp(millis, kind == INTERVAL);
    }

    public long getValue() { return millis; }
    public long toMsecs() { return millis; }
    public Date toDate() { return new Date(millis); }
    public boolean isInterval() { return interval; }

    @Override
    public int compareTo(Timestamp o) { return Long.compare(millis, o.millis); }

    @Override
    public boolean equals(Object o) { return o instanceof Timestamp && ((Timestamp) o).millis == millis; }

    @Override
    public int hashCode() { return Long.hashCode(millis); }

    @Override
    public String toString() {
        if (interval) {
            return String.valueOf(millis / 1000.0);
        }
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date(millis));
    }
}
