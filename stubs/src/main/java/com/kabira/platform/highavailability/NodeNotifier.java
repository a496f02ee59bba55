/*
 * Stand-in for the notifier of nodes becoming active or unavailable. A node alone sees no other
 * node, so neither method is ever called.
 */
package com.kabira.platform.highavailability;

public abstract class NodeNotifier {

    protected void active(String nodeName) {
    }

    protected void unavailable(String nodeName) {
    }
}
