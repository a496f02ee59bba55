package com.melnodor.liveview.client;

/**
 * What a table supports.
 */
public enum LiveViewTableCapability {
    SNAPSHOT,
    CONTINUOUS,
    HAVING_QUERIES,
    CALCULATED_COLUMNS,
    ALERT_RULES,
    PUBLISH,
    RELIABLE_PUBLISH,
    TOP_N_QUERIES,
    TIME_WINDOWED_QUERIES,
    TIME_DELAYED_QUERIES,
    AGGREGATE_QUERIES,
    PIVOT_QUERIES,
    DELETE,
    CAN_BE_EXTERNALLY_HOSTED
}
