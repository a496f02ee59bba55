package com.melnodor.liveview.client;

public enum LiveViewQueryLanguage {
    LIVEVIEW,
    SQL,
    ACTIVE_SPACES
}
