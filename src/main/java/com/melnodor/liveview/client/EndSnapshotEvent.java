package com.melnodor.liveview.client;

import java.util.EventObject;

/**
 * The snapshot ended; a continuous query goes on with the changes.
 */
public class EndSnapshotEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public EndSnapshotEvent(Object source) {
        super(source);
    }
}
