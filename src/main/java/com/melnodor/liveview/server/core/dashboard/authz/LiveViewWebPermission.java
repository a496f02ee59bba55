/*
 * Shiro wildcard permission that also keeps its resource type, action and optional resource id as
 * typed fields. The authorizer reads these fields directly instead of parsing the wildcard string.
 */
package com.melnodor.liveview.server.core.dashboard.authz;

import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

import org.apache.shiro.authz.permission.WildcardPermission;

public class LiveViewWebPermission extends WildcardPermission {
    private static final long serialVersionUID = 94247419409389526L;
    private ResourceType resourceType;
    private Permissions permission;
    /**
     * Null means the permission targets the resource type as a whole rather than one resource.
     */
    private Long resourceId;

    public LiveViewWebPermission(ResourceType resourceType, Permissions permission) {
        this(resourceType, permission, null);
    }

    public LiveViewWebPermission(ResourceType resourceType, Permissions permission, Long resourceId) {
        // The superclass is built from the generated string, so Shiro's wildcard matching and the
        // typed getters describe the same permission.
        super(generateString(resourceType, permission, resourceId));
        this.resourceType = resourceType;
        this.permission = permission;
        this.resourceId = resourceId;
    }

    public ResourceType getResourceType() {
        return this.resourceType;
    }

    public Permissions getPermission() {
        return this.permission;
    }

    public Long getResourceId() {
        return this.resourceId;
    }

    private static String generateString(ResourceType resourceType, Permissions permission, Long resourceId) {
        // Builds "type:action:id" in lower case. For example, DASHBOARD, READ and 42 give
        // "dashboard:read:42", and a null id gives "dashboard:read:*".
        StringBuilder sb = new StringBuilder(resourceType.toString().toLowerCase());
        sb.append(":");
        sb.append(permission.toString().toLowerCase());
        sb.append(":");
        if (resourceId != null) {
            sb.append(resourceId);
        } else {
            sb.append("*");
        }

        return sb.toString();
    }
}
