/*
 * Stand-in for the data grid's listener of put events.
 */
package com.tibco.as.space.listener;

import com.tibco.as.space.event.PutEvent;

public interface PutListener extends Listener {
    void onPut(PutEvent event);
}
