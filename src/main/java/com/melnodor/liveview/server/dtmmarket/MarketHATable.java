package com.melnodor.liveview.server.dtmmarket;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Managed;

import java.util.HashSet;
import java.util.Objects;

/**
 * A market object to represent an HA service on a node.
 *
 */
@Managed
public class MarketHATable implements TransientPanicable {
    public final String groupName;

    public final LDMServer server;

    /**
     * The builder's node value becomes groupName.
     */
    private MarketHATable(String nodel, LDMServer srv) {
        server = srv;
        groupName = nodel;
    }

    public static Iterable<MarketHATable> getPeers() {
        return ManagedObject.extent(MarketHATable.class, QueryScope.QUERY_CLUSTER, LockMode.READLOCK);
    }

    /**
     * Fetches all other table objects in this group
     * @param group the HA group we are intersted in
     * @return the LV URIs of the other nodes in the group
     */
    public static String[] getAllKnownPeers(String group) {
        // A set removes duplicate URIs when one server hosts several tables in the group;
        // Objects.equals lets a null group match a null groupName.
        HashSet<String> res = new HashSet<>();
        getPeers().forEach(x -> {
            if (x.server != null && Objects.equals(group, x.groupName)) {
                res.add(x.server.lvUri);
            }
        });
        // Remove yourself from the service lists
        res.remove(DTMarket.getInstance().getLdm().lvUri);
        return res.toArray(new String[0]);
    }

    public static class Builder implements LDMServer.ProviderBuilder<MarketHATable> {
        private String node;

        public Builder node(String groupName) {
            this.node = groupName;
            return this;
        }

        @Override
        public MarketHATable build(LDMServer srv) {
            return new MarketHATable(node, srv);
        }

        @Override
        public Class<MarketHATable> getExtender() {
            return MarketHATable.class;
        }
    }

    @Override
    public void tryPanic(boolean isScan) {
        // Same dead-entry test as AlertServiceMgr, used by DTMarket.cleanupClasses.
        if (server == null || server.lvUri == null) {
            throw new IllegalStateException("Dead node walking");
        }
    }
}
