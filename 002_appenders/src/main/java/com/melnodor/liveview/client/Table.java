package com.melnodor.liveview.client;

import java.util.EnumSet;

/**
 * A LiveView table as clients see it.
 */
public interface Table {

    EnumSet<LiveViewQueryLanguage> LIVEVIEW_LANGUAGE_ONLY = EnumSet.of(LiveViewQueryLanguage.LIVEVIEW);
    /** A table of this server's own data supports everything. */
    EnumSet<LiveViewTableCapability> REAL_LV_CAPABILITIES = EnumSet.allOf(LiveViewTableCapability.class);
    /** A filtered table is a read-only view of the rows of another table. */
    EnumSet<LiveViewTableCapability> CAPABILITIES_FOR_FILTERED_TABLES = EnumSet.complementOf(EnumSet.of(
            LiveViewTableCapability.PUBLISH, LiveViewTableCapability.RELIABLE_PUBLISH,
            LiveViewTableCapability.DELETE, LiveViewTableCapability.CAN_BE_EXTERNALLY_HOSTED));

    enum TableStatus {
        DEFINED,
        LOADING,
        ENABLED,
        DISABLED,
        ERROR
    }

    enum TableGroup {
        DYNAMIC
    }
}
