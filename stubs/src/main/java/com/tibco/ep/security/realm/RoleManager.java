/*
 * Stand-in for the node's role manager: the roles of the configured realms and the privileges each
 * grants.
 */
package com.tibco.ep.security.realm;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RoleManager {
    private final Map<String, Set<PrivilegeConfig>> roles = new ConcurrentHashMap<>();

    void addPrivilege(String role, PrivilegeConfig privilege) {
        roles.computeIfAbsent(role, r -> ConcurrentHashMap.newKeySet()).add(privilege);
    }

    /** Every role, with its privileges. */
    public Map<String, Set<PrivilegeConfig>> getAllRoleNamesAndPrivileges() {
        Map<String, Set<PrivilegeConfig>> copy = new ConcurrentHashMap<>();
        roles.forEach((role, privileges) -> copy.put(role, new HashSet<>(privileges)));
        return copy;
    }
}
