/*
 * Stand-in for a member of a data grid metaspace: its role in holding the spaces' data.
 */
package com.tibco.as.space;

public final class Member {
    public enum DistributionRole {
        LEECH, SEEDER
    }

    private Member() {
    }
}
