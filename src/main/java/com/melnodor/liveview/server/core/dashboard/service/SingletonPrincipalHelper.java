package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;

/**
 * Tells whether a principal holds a permission on every resource of every type (a grant on
 * {@link ResourceType#ANY} with {@link Permission#ANY_RESOURCE_ID}), as the privileged principals do.
 */
public class SingletonPrincipalHelper {

    public enum PRINCIPAL_STATUS {
        /** A grant on every resource holds the permission. */
        MATCHES,
        /** Grants on every resource exist, none holds the permission. */
        DOES_NOT_MATCH,
        /** The principal has no grant on every resource. */
        NOT_FOUND
    }

    public static PRINCIPAL_STATUS getPrincipalStatus(PersistentStoreFactory storeFactory, String principal,
            Permissions permission) throws StorageException, IOException {
        SearchQuery query = new SearchQuery();
        query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, principal);
        query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, ResourceType.ANY);
        query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, Permission.ANY_RESOURCE_ID);
        PRINCIPAL_STATUS status = PRINCIPAL_STATUS.NOT_FOUND;
        try (CloseableIterator<Permission> permissions = storeFactory.getPersistentStore(ResourceType.PERMISSION)
                .load(query)) {
            while (permissions.hasNext()) {
                if (permission.isAllowed(permissions.next().getValue())) {
                    return PRINCIPAL_STATUS.MATCHES;
                }
                status = PRINCIPAL_STATUS.DOES_NOT_MATCH;
            }
        }
        return status;
    }
}
