package com.melnodor.liveview.client;

import java.util.EventObject;

/**
 * All rows of a delete query were sent.
 */
public class EndDeleteEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public EndDeleteEvent(Object source) {
        super(source);
    }
}
