/*
 * Stand-in for the partition manager. On a node alone every partition is active on this node (the
 * one named by com.kabira.platform.node.name); without transactional memory there are none.
 */
package com.kabira.platform.highavailability;

public class PartitionManager {

    public static Partition getPartition(String name) {
        String node = System.getProperty("com.kabira.platform.node.name");
        if (node == null) {
            throw new IllegalStateException("transactional memory is off: no partition " + name);
        }
        return new Partition(node);
    }
}
