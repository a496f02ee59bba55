package com.melnodor.liveview.client;

import java.util.EnumSet;

/**
 * What a client declares it can handle; the server shapes what it sends to it accordingly.
 */
public enum LiveViewClientCapability {
    FULL_SCHEMA,
    ALERT_GROUP,
    PUBLISH_V2,
    TOLERATES_REDUCED_HEARTBEAT_RATE,
    COMPLEX_KEYS,
    ACCEPTS_SEPARATELY_TRANSMITTED_EXTENDED_KEYS,
    DATA_ON_REMOVE_MESSAGE,
    KEYFIELDS_IN_BEGINSNAPSHOT,
    AGG_MARK_END,
    REST_API_v1;

    /** Shared: callers replace it, never change it. */
    public static final EnumSet<LiveViewClientCapability> EMPTY_CLIENT_CAPABILITY = EnumSet.noneOf(LiveViewClientCapability.class);
    /** Required of clients by tables whose keys are not the internal ID. */
    public static final EnumSet<LiveViewClientCapability> REQ_CLIENT_CAPABILITIES_COMPLEX_KEYS_ONLY = EnumSet.of(COMPLEX_KEYS);
    /** Required of clients by tables that also hold list or tuple fields. */
    public static final EnumSet<LiveViewClientCapability> REQ_CLIENT_CAPABILITIES_LH_DATA = EnumSet.of(COMPLEX_KEYS, FULL_SCHEMA);
    public static final EnumSet<LiveViewClientCapability> REST_API_V1_CAPABILITIES = EnumSet.of(REST_API_v1, FULL_SCHEMA, COMPLEX_KEYS, ALERT_GROUP);
}
