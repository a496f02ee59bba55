package com.melnodor.liveview.client;

import java.util.EventObject;

/**
 * The snapshot of the query's current rows begins.
 */
public class BeginSnapshotEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeginSnapshotEvent(Object source) {
        super(source);
    }
}
