/*
 * Maps each dashboard resource type to the fixed list of permissions that may be granted on it.
 * The table is filled once in a static initializer, and callers only read it through the lookup
 * method.
 */
package com.melnodor.liveview.server.core.dashboard.authz;

import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllowedPermissions {
    /**
     * Holds the per-type permission lists. Only CARD includes EXPORT_DATA, and PERMISSION,
     * PERSONALIZATIONS and ANY stop at the four create/read/update/delete entries. The map is
     * never changed after class initialization.
     */
    private static Map<ResourceType, List<Permissions>> typeToPermissions = new HashMap<>();
    static {
        typeToPermissions.put(ResourceType.PERMISSION, Arrays.asList(Permissions.CREATE, Permissions.READ, Permissions.UPDATE, Permissions.DELETE));
        typeToPermissions.put(ResourceType.PERSONALIZATIONS, Arrays.asList(Permissions.CREATE, Permissions.READ, Permissions.UPDATE, 
        		Permissions.DELETE));
        typeToPermissions.put(ResourceType.QUERY, Arrays.asList(Permissions.CREATE, Permissions.READ, Permissions.UPDATE, 
        		Permissions.DELETE, Permissions.PERSONALIZE));
        typeToPermissions.put(ResourceType.DASHBOARD, Arrays.asList(Permissions.CREATE, Permissions.READ, Permissions.UPDATE, Permissions.DELETE, Permissions.PERSONALIZE));
        typeToPermissions.put(ResourceType.PAGE, Arrays.asList(Permissions.CREATE, Permissions.READ, Permissions.UPDATE, Permissions.DELETE, Permissions.PERSONALIZE));
        typeToPermissions.put(ResourceType.CARD, Arrays.asList(Permissions.CREATE, Permissions.READ, Permissions.UPDATE, Permissions.DELETE, Permissions.PERSONALIZE, 
        		Permissions.EXPORT_DATA));
        typeToPermissions.put(ResourceType.PREFERENCES, Arrays.asList(Permissions.CREATE, Permissions.READ, 
        		Permissions.UPDATE, Permissions.DELETE, Permissions.PERSONALIZE));
        typeToPermissions.put(ResourceType.LINKAGE, Arrays.asList(Permissions.CREATE, Permissions.READ, 
        		Permissions.UPDATE, Permissions.DELETE, Permissions.PERSONALIZE));
        // The ANY type gets only the four basic permissions. It does not get PERSONALIZE, even
        // though most concrete types do.
        typeToPermissions.put(ResourceType.ANY, Arrays.asList(Permissions.CREATE, Permissions.READ, Permissions.UPDATE, Permissions.DELETE));
    }

    /**
     * Returns null for a type that has no entry. The returned list is the shared fixed-size list
     * from Arrays.asList, so a set on it would change what every later caller sees.
     */
    public static List<Permissions> get(ResourceType type) {
        return typeToPermissions.get(type);
    }
}
