/*
 * Stand-in for the node's registry of secure communication profiles, by name. The node fills it
 * from its configuration; here profiles are registered in code, and there are none until then.
 */
package com.tibco.ep.security.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecureCommunicationConfigRegistry {
    private static final SecureCommunicationConfigRegistry INSTANCE = new SecureCommunicationConfigRegistry();

    private final Map<String, SecureCommunicationServerConfig> servers = new ConcurrentHashMap<>();

    public static SecureCommunicationConfigRegistry getInstance() {
        return INSTANCE;
    }

    public void register(SecureCommunicationServerConfig config) {
        servers.put(config.getName(), config);
    }

    /** The server profile of that name, or null. */
    public SecureCommunicationServerConfig getServerConfig(String name) {
        return servers.get(name);
    }
}
