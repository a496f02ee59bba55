/*
 * Stand-in for the data grid's listener of the state of a space.
 */
package com.tibco.as.space.listener;

import com.tibco.as.space.SpaceDef;

public interface SpaceStateListener extends Listener {
    void onStateChange(String spaceName, SpaceDef.SpaceState state);
}
