/*
 * Chooses an alert group's master node through the high-availability partition mapper. setup
 * creates a per-group dynamic distribution policy with one partition whose node pattern selects
 * the group's members, and registers that policy in a per-group availability zone. It also
 * attaches a partition notifier and the quorum notifier class. Each partition state change records
 * whether this node is the active node and releases the static semaphore s, and doWork waits on s
 * to report vote validity. areWeMaster computes the master flag lazily on first use, and
 * forceRevote recomputes it from the partition's current active node.
 */
package com.melnodor.liveview.server.alert;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.Shutdown;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionNotifier;
import com.kabira.platform.highavailability.ReplicaNode;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.dtmmarket.TransientPanicable;
import com.melnodor.liveview.server.util.Dtm;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.RegionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This uses the TIBCO DTMHA partition mapper technology to determine node masters. Each group has a policy with a
 * single partition; the partition's active node is the group master.
 *
 *
 * Default node patterns (with the default suffix -ag_):
 *
 * node(s) belong to group g: [^\.]+-ag_g\..*
 * node(s) do not belong to any group: ^((?!-ag_)[^\.])*\..*$
 *
 *
 */
public class DynamicPartitionMapperVotingMechanism extends VotingMechanism {
    /**
     * Static and shared with the quorum notifier, which sets it to false on quorum loss; while it
     * is false, state changes mark this node as not master.
     */
    static volatile boolean valid = true;
    /**
     * Starts with no permits; each release from a state change or quorum event lets doWork run one
     * pass.
     */
    static Semaphore s = new Semaphore(0);

    public DynamicPartitionMapperVotingMechanism(AlertService us, String groupname, Consumer<Boolean> isVoteValid) {
        super(us, groupname, isVoteValid);
    }

    @Override
    public void setup() {
        // Notifiers left in the local extent by an earlier setup are first gathered into a list
        // and only then deleted, so deletion does not happen while the extent iterator is in use.
        Dtm.run(() -> {
            Iterator<PartitionStateChangeNotifier> ii = ManagedObject.extent(PartitionStateChangeNotifier.class, QueryScope.QUERY_LOCAL, LockMode.NOLOCK).iterator();
            ArrayList<PartitionStateChangeNotifier> psn = new ArrayList<>();
            ii.forEachRemaining(x -> psn.add(x));
            psn.forEach(x -> ManagedObject.delete(x));
        });
        Dtm.run(() -> {
            try {
                DynamicDataDistributionPolicy policy = getPolicy();
                // A single partition has a single active node, and that node is the group master.
                policy.setNumberOfPartitions(1);
                policy.setNumberOfReplicas(RegionType.PRIMARY, LiveViewProperties.Cluster.IMPLICIT_REPLICATION_COUNT);
                policy.setReplicationType(RegionType.PRIMARY, ReplicaNode.ReplicationType.SYNCHRONOUS);

                String pattern = getFromConfig();
                policy.setNodePattern(RegionType.PRIMARY, pattern);

                AvailabilityZone availabilityZone = AvailabilityZone.getOrCreate("lv-alertgroup-zone-" + getGroupName());

                availabilityZone.addNode(Dtm.getNodeName().get(), 1);
                availabilityZone.registerDataDistributionPolicy(policy);

                policy.addQuorumNotifierClassName(DynamicPartitionMapperQuorumClass.class.getName());
                // One notifier is attached per partition and is deleted when the node shuts down.
                for (String p : policy.getPartitions()) {
                    @SuppressWarnings("resource")
                    PartitionStateChangeNotifier psn = new PartitionStateChangeNotifier(this);
                    policy.setPartitionNotifier(psn, p);
                    Shutdown.deleteOnExit(psn);
                }
            } catch (HighAvailabilityException e) {
                // High-availability errors are rethrown unchecked, which aborts setup.
                throw new RuntimeException("Error creating alert group", e);
            }
        });
    }

    public static String  getDynamicSuffixGroup() {
        // Returns an empty string both when the node name is unknown and when it does not match,
        // because Optional.map turns a null result into an empty Optional.
        return Dtm.getNodeName().map(DynamicPartitionMapperVotingMechanism::getDynamicSuffixGroup).orElse("");
    }

    private static String patternSep = Util.getSystemProperty("liveview.alerts.voting.dynamicpartition.pattern.suffix", "-ag_");
    /**
     * Captures the text between the separator and the first dot, provided no dot comes before the
     * separator; for example, node A-ag_east.cluster gives group east.
     */
    private static Pattern pattern = Pattern.compile(String.format("^[^\\.]*%s([^\\.]*)\\..*$", patternSep));

    /**
     * Returns null when the name has no separator before its first dot, for example node1.cluster.
     */
    public static String getDynamicSuffixGroup(String nodename) {
        Matcher m = pattern.matcher(nodename);
        if (m.matches()){
            return m.group(1);
        } else {
            return null;
        }
    }

    private DynamicDataDistributionPolicy getPolicy() {
        // The name depends only on the group name, so setup, forceRevote and finishInit all look
        // up the same policy.
        return DynamicDataDistributionPolicy.getOrCreate("lv-alergtroup-policy-" + getGroupName());
    }

    /**
     * The liveview.alerts.voting.dynamicpartition.pattern property overrides the default pattern.
     * For group east with the default separator, the default is [^\.]+-ag_east\..*. With no group
     * name, the default matches only names without the separator before their first dot.
     */
    private String getFromConfig(){
        String sep = Util.getSystemProperty("liveview.alerts.voting.dynamicpartition.pattern.suffix", "-ag_");
        String defaultPattern;
        defaultPattern = String.format("[^\\.]+%s%s\\..*",
                sep,
                getGroupName());
        if (getGroupName() == null || getGroupName().equals("")) {
            defaultPattern = String.format("^((?!%s)[^\\.])*\\..*$",
                    sep );
        }

        return
                Util.getSystemProperty("liveview.alerts.voting.dynamicpartition.pattern", defaultPattern);
    }

    /**
     * Null until first computed; finishInit, forceRevote and the partition notifier all write it.
     */
    volatile Boolean  weAreMaster = null;
    volatile String currentMaster = null;

    @Override
    public boolean areWeMaster() {
        if (weAreMaster == null)
            finishInit();
        // Assignments only box primitive booleans, which yields the Boolean.TRUE and Boolean.FALSE
        // constants, so the identity test holds; null counts as not master.
        return weAreMaster == Boolean.TRUE;
    }


    @Override
    public void doWork() throws InterruptedException {
        // Loops until acquire is interrupted; each permit causes one pair of validity reports.
        while (true) {
            s.acquire();
            // Reporting false first and then the current value means a notification goes out even
            // when valid is still true.
            this.voteValidityChanged(false);
            this.voteValidityChanged(valid);
        }
    }
    @Override
    public void forceRevote(){
        logger.info("Rechecking the master.");
        Dtm.run( () -> {
            // This node counts as master if the policy has no partitions or if the first
            // partition's active node is this node.
            boolean newtmp = getPolicy().getPartitions().size() == 0 || (PartitionManager.getPartition(getPolicy().getPartitions().get(0))
                    .getActiveNode().equals(Dtm.getNodeName().get()));
            logger.info("Master check status Small: {} Old: {} new: {}",
                    getPolicy().getPartitions().size() == 0,
                    weAreMaster,
                    newtmp);
            weAreMaster = newtmp;
        });
    }
    @Override
    public void shutdownBegan(){
        forceRevote();
    }


    private static class PartitionStateChangeNotifier extends PartitionNotifier implements TransientPanicable {

        @ByReference
        private DynamicPartitionMapperVotingMechanism self;

        public PartitionStateChangeNotifier(DynamicPartitionMapperVotingMechanism self) {
            this.self = self;
        }

        @Override
        protected void stateChange(Partition previous, Partition current) {
            // While valid is false, the node is marked not master and s is not released, so doWork
            // is not woken by this change.
            if (valid) {
                self.weAreMaster = current.getActiveNode().equals(Dtm.getNodeName().get()) ;
                self.currentMaster = current.getActiveNode();
                s.release();
                logger.debug("StateChange {} -> {}", previous.getActiveNode(), current.getActiveNode());
            } else {
                self.weAreMaster = false;
                self.currentMaster = null;
            }
        }

        @Override
        public void tryPanic(boolean isScan) {
            if (self == null) throw new IllegalStateException("Dead node walking");
        }

    }
    @Override
    protected void finishInit() {
        // Checked again inside the transaction, so a value set meanwhile by the notifier or by
        // forceRevote is not overwritten.
        if (weAreMaster == null) {
            Dtm.run(() -> {
                boolean newtmp = getPolicy().getPartitions().size() == 0 || (PartitionManager.getPartition(getPolicy().getPartitions().get(0))
                        .getActiveNode().equals(Dtm.getNodeName().get()));
                if (weAreMaster == null)
                    weAreMaster = newtmp;
            });
        }
    }

}
