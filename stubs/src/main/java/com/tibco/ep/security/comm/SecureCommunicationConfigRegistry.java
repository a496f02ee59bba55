/*
 * Stand-in for the node's registry of secure communication profiles, by name. The node fills it
 * from its configuration; this node reads none, so it holds no profile.
 */
package com.tibco.ep.security.comm;

public final class SecureCommunicationConfigRegistry {
    private static final SecureCommunicationConfigRegistry INSTANCE = new SecureCommunicationConfigRegistry();

    public static SecureCommunicationConfigRegistry getInstance() {
        return INSTANCE;
    }

    /** The server profile of that name, or null: there is none. */
    public SecureCommunicationServerConfig getServerConfig(String name) {
        return null;
    }
}
