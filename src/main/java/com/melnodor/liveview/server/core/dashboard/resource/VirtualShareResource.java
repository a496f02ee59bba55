/*
 * Serves the JSON endpoints for reading and replacing the permissions that the calling owner has
 * granted to other principals on one shareable resource. Each public endpoint turns the path
 * segment into a ResourceType and checks that the type is shareable. It then calls a protected
 * overload, which confirms that the resource exists and is owned by the caller. The overload then
 * takes a read or write lock per caller and resource from an LRU lock provider. Reads return the
 * caller-authored permissions as a Share. Updates compare the requested set with the stored one:
 * changed values are saved, new principals are created, missing ones are deleted, and the result
 * is reloaded from the store.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType.FEATURE;
import com.melnodor.liveview.server.core.dashboard.model.Share;
import com.melnodor.liveview.server.core.dashboard.model.Share.SharePermission;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition.OPERATOR;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ReadWriteLockProvider;
import com.melnodor.liveview.server.core.dashboard.utils.ReadWriteLockProvider.EVICTING_POLICY;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("shares/{resourceType}")
public class VirtualShareResource extends BaseResource {

    /**
     * Locks are keyed by LockKey (caller id plus resource id), so getShare and updateShare for the
     * same caller and resource exclude each other. Different callers sharing the same resource get
     * different locks.
     */
    private ReadWriteLockProvider<LockKey> lockProvider = new ReadWriteLockProvider<LockKey>(
            EVICTING_POLICY.LRU, LVWebProperties.RESOURCE_LOCKS_CACHE_SIZE);

    public VirtualShareResource() {
        super(LoggerFactory.getLogger(VirtualShareResource.class));
    }

    public VirtualShareResource(PersistentStoreFactory storeFactory,
            MetaDataService metaDataService) {
        super(LoggerFactory.getLogger(VirtualShareResource.class),
                storeFactory, metaDataService);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{resourceId}")
    public Response getShare(@PathParam("resourceType") String resourceType,
            @PathParam("resourceId") Long resourceId) {

        // The path segment is plural and the last character is dropped before parsing, e.g.
        // "dashboards" becomes "dashboard".
        ResourceType rType = ResourceType.parse(
                resourceType.substring(0, resourceType.length() - 1), true);

        // An unknown type is reported as 404 rather than 400, the same as a missing resource.
        if (rType == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
        }
        // A known type without the SHAREABLE feature is also answered with 404.
        if (!rType.supports(FEATURE.SHAREABLE)) {
            return Response.status(Status.NOT_FOUND)
                    .entity(toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
        }
        return getShare(rType, resourceId);
    }

    /**
     * Validation runs before any lock is taken, so a missing or non-owned resource never touches
     * the lock provider.
     */
    protected Response getShare(ResourceType rType, Long resourceId) {
        QuickResource quickResource = new QuickResource(logger, rType);

        // Any non-200 result from validateResource (not found, forbidden, or other errors) is
        // returned to the client unchanged.
        Response response = validateResource(SecurityUtils.getSubject(), rType, resourceId,
                quickResource);
        if (response.getStatus() != Status.OK.getStatusCode()) {
            return response;
        }

        Identity identity = IdentityFactory.getIdentity(SecurityUtils.getSubject());
        // The caller's identity id is part of the key, matching the author filter in
        // getSharePermissionByPrincipal.
        ReadWriteLock lock = lockProvider.getLock(new LockKey(identity.getId(), resourceId));
        // The lock is acquired before the try block, so the finally block only ever unlocks a lock
        // that is actually held.
        lock.readLock().lock();

        try {
            Map<String, Permission> permissionsByPrincipal = getSharePermissionByPrincipal(identity,
                    rType, resourceId);

            // A TreeSet without a comparator orders entries by SharePermission's natural ordering,
            // which gives the response a stable order.
            TreeSet<SharePermission> sharePermissions = new TreeSet<>();
            // Only principal and value are copied out; stored ids, author and dates are not
            // exposed in the Share.
            for (Permission permission : permissionsByPrincipal.values()) {
                SharePermission sharePermission = new SharePermission();
                sharePermission.setPrincipal(permission.getPrincipal());
                sharePermission.setValue(permission.getValue());
                sharePermissions.add(sharePermission);
            }

            Share shareDetails = new Share();
            shareDetails.setResourceId(resourceId);
            shareDetails.setPermissions(sharePermissions);

            return Response.ok(shareDetails).build();
        } catch (StorageException | IOException e) {
            String msg = String.format("could not read share permissions");
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        } finally {
            lock.readLock().unlock();
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{resourceId}")
    public Response updateShare(@PathParam("resourceType") String resourceType,
            @PathParam("resourceId") Long resourceId, Share shareDetails) {

        ResourceType rType = ResourceType.parse(
                resourceType.substring(0, resourceType.length() - 1), true);

        if (rType == null) {
            return Response.status(Status.NOT_FOUND)
                    .entity(toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
        }
        if (!rType.supports(FEATURE.SHAREABLE)) {
            return Response.status(Status.NOT_FOUND)
                    .entity(toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
        }

        return updateShare(rType, resourceId, shareDetails);
    }

    /**
     * Steps run in this order: ownership check, request validation, write lock, verification of
     * new principals, then writes and a reload.
     */
    protected Response updateShare(ResourceType rType, Long resourceId, Share shareDetails) {

        Response response = validateResource(SecurityUtils.getSubject(), rType, resourceId,
                new QuickResource(logger, rType));
        if (response.getStatus() != Status.OK.getStatusCode()) {
            return response;
        }

        // validateShareDetails returns null when the request is acceptable, and a ready error
        // response otherwise.
        response = validateShareDetails(IdentityFactory.getIdentity(SecurityUtils.getSubject()),
                rType, resourceId, shareDetails);
        if (response != null) {
            return response;
        }

        //////////
        // lock
        //////////
        Identity identity = IdentityFactory.getIdentity(SecurityUtils.getSubject());
        ReadWriteLock lock = lockProvider.getLock(new LockKey(identity.getId(), resourceId));
        // The write lock keeps a concurrent getShare for the same caller and resource from seeing
        // a half-applied update.
        lock.writeLock().lock();

        try {
            Map<String, Permission> permissionsByPrincipal = getSharePermissionByPrincipal(identity,
                    rType, resourceId);

            // The first pass checks only principals not yet shared with, and it runs before any
            // write, so a rejection leaves the store untouched. Example: stored {alice}, request
            // {alice, bob}, so only bob is verified.
            for (SharePermission sharePermission : shareDetails.getPermissions()) {
                if (!permissionsByPrincipal.containsKey(sharePermission.getPrincipal())) {
                    response = verifySharePermissions(rType, resourceId, sharePermission);
                    if (response != null) {
                        return response;
                    }
                }
            }

            // The second pass applies the request entry by entry against the stored map.
            for (SharePermission sharePermission : shareDetails.getPermissions()) {
                Permission existingPermission = permissionsByPrincipal.get(sharePermission
                        .getPrincipal());
                // For an existing principal, the value is saved only if it differs. The entry is
                // then removed from the map, so the leftovers are the principals absent from the
                // request.
                if (existingPermission != null) {
                    if (!existingPermission.getValue().equals(sharePermission.getValue())) {
                        existingPermission.setValue(sharePermission.getValue());
                        storeFactory.getPersistentStore(ResourceType.PERMISSION).save(
                                existingPermission);
                    }
                    permissionsByPrincipal.remove(sharePermission.getPrincipal());
                    continue;
                }

                // Created and modified dates share one timestamp. The author is the caller, which
                // lets later reads find this permission through the author filter.
                Permission permission = new Permission();
                permission.setCreatedDate(System.currentTimeMillis());
                permission.setModifiedDate(permission.getCreatedDate());
                permission.setAuthor(identity.getId());
                permission.setPrincipal(sharePermission.getPrincipal());
                permission.setResourceType(rType);
                // The body's resource id is used here; validateShareDetails has already confirmed
                // that it equals the path id.
                permission.setResourceId(shareDetails.getResourceId());
                permission.setValue(sharePermission.getValue());

                storeFactory.getPersistentStore(ResourceType.PERMISSION).create(permission);
            }

            // Example: stored {alice, carol}, request {alice, bob}. Alice is kept or updated, bob
            // is created, and carol is deleted here.
            for (Permission unwantedPermission : permissionsByPrincipal.values()) {
                storeFactory.getPersistentStore(ResourceType.PERMISSION).delete(
                        unwantedPermission.getId());
            }

            // The reload makes the response reflect what was persisted, not what was requested.
            // The request object is reused as the response body.
            permissionsByPrincipal = getSharePermissionByPrincipal(identity, rType, resourceId);
            TreeSet<SharePermission> sharePermissions = new TreeSet<>();
            for (Permission permission : permissionsByPrincipal.values()) {
                SharePermission sharePermission = new SharePermission();
                sharePermission.setPrincipal(permission.getPrincipal());
                sharePermission.setValue(permission.getValue());
                sharePermissions.add(sharePermission);
            }

            shareDetails.setPermissions(sharePermissions);
            return Response.ok(shareDetails).build();

        } catch (StorageException | ElementNotFoundException | IOException e) {
            String msg = String.format("could not update share permissions");
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns null when the request is valid, 400 for the first rule that fails, and 500 if the
     * privileged-principal lookup hits a storage or I/O error.
     */
    protected Response validateShareDetails(Identity identity, ResourceType rType, Long resourceId,
            Share shareDetails) {
        try {
            if (shareDetails.getResourceId() == null) {
                return Response.status(Status.BAD_REQUEST).entity(toMap("Missing ResourceId", null))
                        .build();
            }
            // The path id and the body id must match, so the body cannot redirect an update to a
            // different resource.
            if (!resourceId.equals(shareDetails.getResourceId())) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(toMap("Mismatch ResourceId", null)).build();
            }

            // Duplicates are detected by comparing the number of distinct entries, as judged by
            // SharePermission's equals and hashCode, with the number of entries received.
            HashSet<SharePermission> dupCheck = new HashSet<>();
            for (SharePermission sharePermission : shareDetails.getPermissions()) {
                // A null or whitespace-only principal is rejected before any other check, so later
                // calls can rely on a non-blank principal.
                if (sharePermission.getPrincipal() == null
                        || sharePermission.getPrincipal().trim().length() == 0) {
                    return Response.status(Status.BAD_REQUEST).entity(toMap("Invalid principal",
                            null)).build();
                }
                // Sharing with oneself is refused; getSharePermissionByPrincipal also excludes the
                // caller's own principal from the stored set.
                if (sharePermission.getPrincipal().equals(identity.getId())) {
                    return Response.status(Status.BAD_REQUEST).entity(
                            toMap("cannot share with self", null)).build();
                }
                // This check queries the store once per requested entry.
                if (isPrivilegedPrincipal(sharePermission.getPrincipal())) {
                    return Response.status(Status.BAD_REQUEST).entity(
                            toMap("Cannot share with priviledged user["
                                    + sharePermission.getPrincipal() + "]", null)).build();
                }

                // A null value is rejected here, so the equals call on stored values in
                // updateShare does not compare against a null request value.
                if (sharePermission.getValue() == null) {
                    return Response
                            .status(Status.BAD_REQUEST)
                            .entity(toMap("Incomplete share permission", null)).build();
                }

                dupCheck.add(sharePermission);
            }
            if (dupCheck.size() != shareDetails.getPermissions().size()) {
                return Response.status(Status.BAD_REQUEST)
                        .entity(toMap("duplicate share permissions found", null)).build();
            }
            return null;
        } catch (IOException | StorageException e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(toMap(e.getMessage(), e))
                    .build();
        }

    }

    /**
     * A principal counts as privileged if it has a stored permission on ResourceType.ANY with
     * ANY_RESOURCE_ID whose value Permissions.ANY allows. The first match returns true, and
     * try-with-resources closes the iterator on every path.
     */
    private boolean isPrivilegedPrincipal(String principal) throws IOException, StorageException {
        SearchQuery searchQuery = new SearchQuery();
        searchQuery.addCondition("principal", OPERATOR.EQUAL_TO, principal);
        searchQuery.addCondition("resourceType", OPERATOR.EQUAL_TO, ResourceType.ANY);
        searchQuery.addCondition("resourceId", OPERATOR.EQUAL_TO, Permission.ANY_RESOURCE_ID);

        try (CloseableIterator<Permission> permissions = storeFactory.getPersistentStore(
                ResourceType.PERMISSION).load(searchQuery)) {
            while (permissions.hasNext()) {
                Permission permission = permissions.next();
                if (Permissions.ANY.isAllowed(permission.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * quickResource loads the resource. Only a 200 result goes on to the ownership check; any
     * other status is returned as it is.
     */
    protected Response validateResource(Subject subject, ResourceType rType, Long resourceId,
            QuickResource quickResource) {

        Response r = quickResource.get(resourceId);
        if (r.getStatus() == Status.OK.getStatusCode()
                && !metaDataService.isOwnedBy(subject, rType, (BaseModel) r.getEntity())) {
            r = Response.status(Status.FORBIDDEN).entity(toMap("Not a owner", null)).build();
        }
        return r;
    }

    /**
     * The share value is expanded into its deduced permissions. If the security manager already
     * grants the principal any of them on this resource, the request is refused with 400 naming
     * that permission. Returns null when none is already granted.
     */
    private Response verifySharePermissions(ResourceType rType, Long resourceId,
            SharePermission sharePermission) {
        // A SimplePrincipalCollection is built from the bare principal name with an empty realm
        // name, so the check uses the principal name only.
        PrincipalCollection principalCollection = new SimplePrincipalCollection(
                sharePermission.getPrincipal(), "");
        List<Permissions> deducedPermissions = Permissions
                .deducePermissions(sharePermission.getValue());

        for (Permissions deducedPermission : deducedPermissions) {
            if (SecurityUtils.getSecurityManager().isPermitted(
                    principalCollection,
                    new LiveViewWebPermission(rType, deducedPermission, resourceId))) {
                return Response
                        .status(Status.BAD_REQUEST)
                        .entity(
                                toMap("[" + sharePermission.getPrincipal()
                                        + "] already has permission to " + deducedPermission, null))
                        .build();
            }
        }
        return null;
    }

    /**
     * Only rows authored by the caller for this exact resource are loaded, which leaves other
     * owners' grants out of every read and diff. If several rows share a principal, the last one
     * read wins the map entry.
     */
    protected Map<String, Permission> getSharePermissionByPrincipal(Identity identity,
            ResourceType resourceType, Long resourceId) throws StorageException, IOException {
        SearchQuery searchQuery = new SearchQuery();
        searchQuery.addCondition("author", OPERATOR.EQUAL_TO, identity.getId());
        searchQuery.addCondition("resourceType", OPERATOR.EQUAL_TO, resourceType);
        searchQuery.addCondition("resourceId", OPERATOR.EQUAL_TO, resourceId);
        // The caller's own principal is excluded, so the owner's own permission rows never appear
        // in a share.
        searchQuery.addCondition("principal", OPERATOR.NOT_EQUAL_TO, identity.getId());

        try (CloseableIterator<Permission> permissions = storeFactory.getPersistentStore(
                ResourceType.PERMISSION).load(searchQuery)) {
            Map<String, Permission> permissionsByPrincipal = new HashMap<>();
            while (permissions.hasNext()) {
                Permission permission = permissions.next();
                permissionsByPrincipal.put(permission.getPrincipal(), permission);
            }
            return permissionsByPrincipal;
        }
    }

    /**
     * Reuses BaseModelResource's loading for the given type. The outer instance's metaDataService
     * is copied in so lookups use the same service.
     */
    private class QuickResource extends BaseModelResource<BaseModel> {
        protected QuickResource(Logger logger, ResourceType type) {
            super(logger, type);
            this.metaDataService = VirtualShareResource.this.metaDataService;
        }
    }

    /**
     * The lock key's equality combines principal and id, and both are null-safe, so equal pairs
     * map to the same lock in the provider.
     */
    private class LockKey {
        private String principal;
        private Long id;

        public LockKey(String principal, Long id) {
            super();
            this.principal = principal;
            this.id = id;
        }

        @Override
        public int hashCode() {
            // Combines id then principal with the usual 31-multiplier scheme. Example: both null
            // gives 31 * (31 * 1 + 0) + 0 = 961.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + ((principal == null) ? 0 : principal.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact runtime classes, so only another LockKey can be equal.
            if (getClass() != obj.getClass())
                return false;
            LockKey other = (LockKey) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            if (principal == null) {
                if (other.principal != null)
                    return false;
            } else if (!principal.equals(other.principal))
                return false;
            return true;
        }
    }
}
