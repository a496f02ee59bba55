package com.melnodor.liveview.client;

public enum LiveViewQueryType {
    SNAPSHOT,
    CONTINUOUS,
    SNAPSHOT_AND_CONTINUOUS,
    DELETE
}
