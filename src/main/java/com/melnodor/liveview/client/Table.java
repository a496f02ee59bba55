package com.melnodor.liveview.client;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.melnodor.sb.Schema;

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

    String getName();

    String getDescription();

    String getShortDescription();

    /** The group the table is listed under, or null. */
    String getGroup();

    boolean isEnabled();

    /** The table's fields without the internal fields. */
    List<Schema.Field> getFields();

    List<Schema.Field> getFields(boolean includeInternalFields);

    List<Schema.Field> getKeyFields();

    /** Each index as its field names, or null when the table has none. */
    List<List<String>> getIndices();

    /** A set of the caller's own: changing it changes nothing of the table. */
    EnumSet<LiveViewTableCapability> getTableCapabilities();

    /** A set of the caller's own: changing it changes nothing of the table. */
    EnumSet<LiveViewQueryLanguage> getQueryLanguages();

    /**
     * A publisher of rows into this table under the given name. Rows wait in a buffer of
     * bufferSize rows and are sent when it is full or flushInterval after the first of them.
     */
    TablePublisher getTablePublisher(String publisherName, int bufferSize, int flushInterval, TimeUnit unit)
            throws LiveViewException;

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
