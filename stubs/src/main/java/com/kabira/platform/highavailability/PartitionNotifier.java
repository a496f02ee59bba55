/*
 * Stand-in for the notifier of a partition's state changes. A partition of a node alone never
 * moves, so stateChange is never called.
 */
package com.kabira.platform.highavailability;

public abstract class PartitionNotifier {

    protected abstract void stateChange(Partition previous, Partition current);
}
