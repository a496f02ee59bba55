/*
 * Stand-in for a data partition: the node it is active on.
 */
package com.kabira.platform.highavailability;

public class Partition {
    private final String activeNode;

    Partition(String activeNode) {
        this.activeNode = activeNode;
    }

    public String getActiveNode() {
        return activeNode;
    }
}
