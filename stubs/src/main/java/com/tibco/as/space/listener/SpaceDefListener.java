/*
 * Stand-in for the data grid's listener of space definitions of a metaspace.
 */
package com.tibco.as.space.listener;

import com.tibco.as.space.SpaceDef;

public interface SpaceDefListener {
    void onDefine(SpaceDef def);

    void onDrop(SpaceDef def);

    void onAlter(SpaceDef oldDef, SpaceDef newDef);
}
