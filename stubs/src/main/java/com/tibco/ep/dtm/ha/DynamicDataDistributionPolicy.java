/*
 * Stand-in for a dynamic data distribution policy: its settings (node types and patterns,
 * replicas, replication type, key mappers, quorum notifiers) and its partitions, named
 * "<policy>-<n>". Partition notifiers are neither kept nor called: the partitions of a node alone
 * never move.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.highavailability.PartitionNotifier;
import com.kabira.platform.highavailability.ReplicaNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicDataDistributionPolicy {
    private static final Map<String, DynamicDataDistributionPolicy> POLICIES = new ConcurrentHashMap<>();
    private final String name;
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final List<String> partitions = new ArrayList<>();

    private DynamicDataDistributionPolicy(String name) {
        this.name = name;
        setNumberOfPartitions(1);
    }

    public static DynamicDataDistributionPolicy getOrCreate(String name) {
        return POLICIES.computeIfAbsent(name, DynamicDataDistributionPolicy::new);
    }

    public void setNodeType(String nodeName, RegionType type) {
        settings.put("node-type:" + nodeName, type);
    }

    public void setNodePattern(RegionType type, String pattern) {
        settings.put("node-pattern:" + type, pattern);
    }

    public void createHashMapperByKey(String className, String keyName) {
        settings.put("mapper:" + className, keyName);
    }

    public void setNumberOfReplicas(RegionType type, int replicas) {
        settings.put("replicas:" + type, replicas);
    }

    public void setReplicationType(RegionType type, ReplicaNode.ReplicationType replication) {
        settings.put("replication:" + type, replication);
    }

    public void addQuorumNotifierClassName(String className) {
        settings.put("quorum-notifier:" + className, className);
    }

    public synchronized void setNumberOfPartitions(int count) {
        partitions.clear();
        for (int i = 0; i < count; i++) {
            partitions.add(name + "-" + i);
        }
    }

    public synchronized List<String> getPartitions() {
        return new ArrayList<>(partitions);
    }

    public void setPartitionNotifier(PartitionNotifier notifier, String partition) {
    }

    @Override
    public String toString() {
        return name + settings;
    }
}
