/*
 * Stand-in for a replica node of a partition; only its replication types are used.
 */
package com.kabira.platform.highavailability;

public class ReplicaNode {
    public enum ReplicationType { SYNCHRONOUS, ASYNCHRONOUS }
}
