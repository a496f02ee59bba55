package com.melnodor.liveview.server.core.dashboard.security;

import java.util.Objects;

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

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Identity && Objects.equals(id, ((Identity) obj).id);
    }

    @Override
    public String toString() {
        return "Identity [id=" + id + "]";
    }
}
