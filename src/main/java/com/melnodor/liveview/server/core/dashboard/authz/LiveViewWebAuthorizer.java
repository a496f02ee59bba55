/*
 * Decides Shiro permission checks by looking up stored grants in the permission store. The single
 * check builds a search query from the subject's principals, the requested resource type and the
 * resource id. It then scans the matching stored grants for one whose bit value covers the
 * requested action. The list and all-of variants just call the single check once per permission. A
 * storage failure is logged and treated as a denial.
 */
package com.melnodor.liveview.server.core.dashboard.authz;

import com.melnodor.liveview.server.auth.LiveViewAuthorizer;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveViewWebAuthorizer implements LiveViewAuthorizer {
	private static final Logger LOGGER = LoggerFactory.getLogger(LiveViewWebAuthorizer.class);
    /**
     * Store for the PERMISSION resource type, fetched once in the constructor and used for every
     * check.
     */
    PersistentStore permissionStore;

    public LiveViewWebAuthorizer(PersistentStoreFactory storeFactory) {
        permissionStore = storeFactory.getPersistentStore(ResourceType.PERMISSION);
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, Permission permission) {
        // Only permissions built as LiveViewWebPermission carry the type, action and id the lookup
        // needs. Any other Shiro permission, such as a plain string permission, is always denied
        // here.
        if (permission instanceof LiveViewWebPermission == false) {
        	return false;
        } else {
            LiveViewWebPermission lvWebPermission = (LiveViewWebPermission) permission;
            try {
                SearchQuery query = new SearchQuery();
                // Adds one condition per principal, so grants held by any identifier of the
                // subject are candidates, depending on how SearchQuery combines repeated fields.
                for (Object principal : principals) {
                    query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
                }
                // A grant stored under ResourceType.ANY is queried alongside the specific type, so
                // a type-wide grant can satisfy the check.
                query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, lvWebPermission.getResourceType());
                query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, ResourceType.ANY);

                // We are going to get all permissions applicable
                if (lvWebPermission.getResourceId() == null) {
                    // With no resource id the request is type-level, so only grants stored with
                    // ANY_RESOURCE_ID are looked up.
                    query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO,
                            com.melnodor.liveview.server.core.dashboard.model.Permission.ANY_RESOURCE_ID);
                } else {
                    query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, lvWebPermission.getResourceId());
                    // A grant on every resource (as the privileged principals hold) applies to this one too.
                    query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO,
                            com.melnodor.liveview.server.core.dashboard.model.Permission.ANY_RESOURCE_ID);
                }

                // The try-with-resources closes the iterator on every path, including the early
                // return when a match is found.
                try (CloseableIterator<com.melnodor.liveview.server.core.dashboard.model.Permission> storedPermissions = permissionStore.load(query)) {
                    while (storedPermissions.hasNext()) {
                        com.melnodor.liveview.server.core.dashboard.model.Permission storedPermission = storedPermissions.next();
                        // The requested action's mask must be fully set in the stored value. For
                        // example, a request for UPDATE (4) against a stored value of 6 gives 6 &
                        // 4 = 4, which is allowed. A request for ANY (-1) passes only if the
                        // stored value has every bit set.
                        if (lvWebPermission.getPermission().isAllowed(storedPermission.getValue())) {
                            LOGGER.debug("{} can do the action requested by {}",
                                    principals.asSet(), permission);
                            return true;
                        }
                    }
                }
            } catch (StorageException | IOException ex) {
                // A failure is not rethrown. Control falls through to the denial below, so a
                // storage problem reads as "not permitted".
                LOGGER.warn(String.format("could not determine if %s as permissions to do %s",
                        principals.asSet(), permission), ex);
            }

            LOGGER.debug("{} cannot do the action requested by {}",
                    principals.asSet(), permission);
            return false;
        }
    }

    public void shutdown() {
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection prncpls, List<Permission> list) {
        // Results line up with the input order, one flag per permission.
        boolean[] result = new boolean[list.size()];
        int i = 0;
        for (Permission perm : list) {
            result[i++] = this.isPermitted(prncpls, perm);
        }

        return result;
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection prncpls, Collection<Permission> clctn) {
        // Stops at the first denial. An empty collection returns true.
        for (Permission perm : clctn) {
            if (!this.isPermitted(prncpls, perm)) {
                return false;
            }
        }
        return true;
    }
}
