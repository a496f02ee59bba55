/*
 * Quorum notifier for an alert group's availability zone. On quorum loss it clears the voting
 * mechanism's static valid flag and releases the shared semaphore. That wakes the doWork loop,
 * which then reports the vote as invalid.
 */
package com.melnodor.liveview.server.alert;

import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

public class DynamicPartitionMapperQuorumClass extends QuorumNotifier {

    protected DynamicPartitionMapperQuorumClass(String availabilityZoneName) {
        super(availabilityZoneName);
    }

    /**
     * Regaining quorum does nothing here, and this class never sets valid back to true.
     */
    @Override
    public void activate() {
    }

    @Override
    public boolean preDeactivate(String reason) {
        DynamicPartitionMapperVotingMechanism.logger.info("Quorum failure {}", reason);
        DynamicPartitionMapperVotingMechanism.valid = false;
        DynamicPartitionMapperVotingMechanism.s.release();
        return false;
    }

    @Override
    public void postDeactivate() {
        DynamicPartitionMapperVotingMechanism.logger.info("Quorum finished ");
        DynamicPartitionMapperVotingMechanism.valid = false;
        DynamicPartitionMapperVotingMechanism.s.release();
    }

}
