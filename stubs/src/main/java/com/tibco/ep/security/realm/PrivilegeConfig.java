/*
 * Stand-in for the node's configuration of one privilege of a role: its name and the resource it
 * applies to (null for all).
 */
package com.tibco.ep.security.realm;

import java.util.Objects;

public final class PrivilegeConfig {
    private final String privilege;
    private final String resource;

    public PrivilegeConfig(String privilege, String resource) {
        this.privilege = privilege;
        this.resource = resource;
    }

    public String getPrivilege() { return privilege; }

    public String getResource() { return resource; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrivilegeConfig && Objects.equals(((PrivilegeConfig) o).privilege, privilege)
                && Objects.equals(((PrivilegeConfig) o).resource, resource);
    }

    @Override
    public int hashCode() { return Objects.hash(privilege, resource); }
}
