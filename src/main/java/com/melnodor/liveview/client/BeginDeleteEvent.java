package com.melnodor.liveview.client;

import java.util.EventObject;

/**
 * The rows of a delete query begin.
 */
public class BeginDeleteEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeginDeleteEvent(Object source) {
        super(source);
    }
}
