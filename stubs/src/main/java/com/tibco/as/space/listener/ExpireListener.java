/*
 * Stand-in for the data grid's listener of expire events.
 */
package com.tibco.as.space.listener;

import com.tibco.as.space.event.ExpireEvent;

public interface ExpireListener extends Listener {
    void onExpire(ExpireEvent event);
}
