/*
 * Stand-in for a data partition: its name and the node it is active on.
 */
package com.kabira.platform.highavailability;

public class Partition {
    private final String name;
    private final String activeNode;

    Partition(String name, String activeNode) {
        this.name = name;
        this.activeNode = activeNode;
    }

    public String getName() {
        return name;
    }

    public String getActiveNode() {
        return activeNode;
    }
}
