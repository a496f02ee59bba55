package com.melnodor.liveview.server.core.dashboard.security;

/**
 * The principal a request acts as, named by its id.
 */
public class Identity {

    private final String id;

    public Identity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
