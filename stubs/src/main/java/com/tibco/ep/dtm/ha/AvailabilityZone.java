/*
 * Stand-in for an availability zone: a named set of nodes with the data distribution policies
 * registered on it. Zones exist only with transactional memory on (com.kabira.platform.node.name
 * set); otherwise getOrCreate refuses.
 */
package com.tibco.ep.dtm.ha;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zones are held in a static map of this JVM, unlike the real ones, which are shared by the nodes
 * of a cluster.
 */
public class AvailabilityZone {
    private static final Map<String, AvailabilityZone> ZONES = new ConcurrentHashMap<>();
    private final String name;
    private final Map<String, Integer> nodes = new ConcurrentHashMap<>();
    private final List<DynamicDataDistributionPolicy> policies = new ArrayList<>();

    private AvailabilityZone(String name) {
        this.name = name;
    }

    public static AvailabilityZone getOrCreate(String name) throws HighAvailabilityException {
        if (System.getProperty("com.kabira.platform.node.name") == null) {
            throw new HighAvailabilityException("no availability zone " + name
                    + ": transactional memory is off (com.kabira.platform.node.name is not set)");
        }
        return ZONES.computeIfAbsent(name, AvailabilityZone::new);
    }

    public void addNode(String nodeName, int votes) throws HighAvailabilityException {
        nodes.put(nodeName, votes);
    }

    public synchronized void registerDataDistributionPolicy(DynamicDataDistributionPolicy policy) throws HighAvailabilityException {
        if (!policies.contains(policy)) {
            policies.add(policy);
        }
    }

    @Override
    public String toString() {
        return name + nodes.keySet() + policies;
    }
}
