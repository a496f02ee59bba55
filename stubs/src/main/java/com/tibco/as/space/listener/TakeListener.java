/*
 * Stand-in for the data grid's listener of take events.
 */
package com.tibco.as.space.listener;

import com.tibco.as.space.event.TakeEvent;

public interface TakeListener extends Listener {
    void onTake(TakeEvent event);
}
