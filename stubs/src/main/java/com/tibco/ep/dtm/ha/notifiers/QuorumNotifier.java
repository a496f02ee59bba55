/*
 * Stand-in for the notifier of an availability zone's quorum. A node alone always has its quorum,
 * so no method is ever called.
 */
package com.tibco.ep.dtm.ha.notifiers;

public abstract class QuorumNotifier {
    private final String availabilityZoneName;

    protected QuorumNotifier(String availabilityZoneName) {
        this.availabilityZoneName = availabilityZoneName;
    }

    public abstract void activate();

    public abstract boolean preDeactivate(String reason);

    public abstract void postDeactivate();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + availabilityZoneName + "]";
    }
}
