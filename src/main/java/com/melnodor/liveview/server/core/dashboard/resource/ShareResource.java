/*
 * Lets the owner of a resource grant, list, replace and revoke access for other principals by
 * managing Permission records in the PERMISSION store. Each handler turns the plural resource-type
 * path segment into a ResourceType and rejects unknown or unshareable types with 404. It then
 * builds a QuickResource for that type to load the resource, check ownership and format error
 * bodies. The caller's existing permissions come from getSharePermissions before any write, and
 * that lookup only returns permissions the current identity authored, so a user sees and changes
 * only shares they created. Storage and I/O failures are logged and returned as 500 with a message
 * map.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.Share;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShareResource.class);
    /**
     * Source of the PERMISSION store used for every read, create, save and delete in this class.
     */
    PersistentStoreFactory storeFactory;
    MetaDataService metaDataService;
    /**
     * Built with ResourceType.ANY and used only to format error bodies before the requested type
     * is known to be valid.
     */
    private QuickResource<BaseModel> dummyResource = new QuickResource<>(LOGGER, ResourceType.ANY);
    
    /**
     * Creates a new share, returning 201 with the stored share details, 400 if the body is invalid
     * or the caller already shares this resource, and 500 on storage failure.
     */
    public Response createShare(@Context UriInfo uriInfo, @PathParam("resourceType") String resourceType,
                                Share shareDetails) {
        
        // The path segment is plural, so its last character is dropped before parsing, e.g.
        // "dashboards" becomes "dashboard". An empty segment makes substring throw because the end
        // index would be -1.
        ResourceType rType = ResourceType.parse(resourceType.substring(0, resourceType.length() - 1), true);
        if (rType == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(dummyResource.toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
        }
        if (!rType.supports(ResourceType.FEATURE.SHAREABLE)) {
            return Response.status(Response.Status.NOT_FOUND).entity(dummyResource.toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
        }
        QuickResource<BaseModel> quickResource = new QuickResource<>(LOGGER, rType);

        Response response = validateShareDetails(rType, quickResource, shareDetails);
        // Any non-OK validation result, whether 400, 404 or another status from loading the
        // resource, is returned unchanged so its status and body reach the client.
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }
        Identity identity = IdentityFactory.getIdentity(SecurityUtils.getSubject());
        // Try-with-resources closes the iterator on every path, and an IOException from closing it
        // is handled by the outer catch.
        try (CloseableIterator<Permission> permissions = getSharePermissions(identity, rType, shareDetails.getResourceId())) {
            // Even one permission already authored by the caller on this resource blocks creation,
            // so changing an existing share has to go through updateShare.
            if (permissions.hasNext()) {
                return Response.status(Response.Status.BAD_REQUEST).entity(quickResource.toMap("Already Shared", null)).build();
            }
            PersistentStore permissionStore = storeFactory.getPersistentStore(ResourceType.PERMISSION);
            // Each principal in the request gets its own Permission record. If one create fails,
            // the records created before it stay in the store and the method returns 500.
            for (Share.SharePermission sharePermission: shareDetails.getPermissions()) {
                try {
                    Permission permission = new Permission();
                    // The created and modified dates are taken from a single clock reading so the
                    // two values match exactly.
                    permission.setCreatedDate(System.currentTimeMillis());
                    permission.setModifiedDate(permission.getCreatedDate());
                    permission.setAuthor(identity.getId());
                    permission.setPrincipal(sharePermission.getPrincipal());
                    permission.setResourceType(rType);
                    permission.setResourceId(shareDetails.getResourceId());
                    permission.setValue(sharePermission.getValue()); 

                    permissionStore.create(permission);
                } catch (StorageException e) {
                    String msg = String.format("could not create the share");
                    LOGGER.error(msg, e);
                    return Response.serverError().entity(quickResource.toMap(msg, e)).build();            
                }
            }
            // The Location header is the request path with the resource id appended, e.g. a POST
            // to .../dashboards for id 42 gives .../dashboards/42.
            URI uri = uriInfo.getAbsolutePathBuilder().path(Long.toString(shareDetails.getResourceId())).build();
            return Response.created(uri).entity(shareDetails).build();
        } catch (StorageException | IOException e) {
            String msg = String.format("could not read share permissions");
            LOGGER.error(msg, e);
            return Response.serverError().entity(quickResource.toMap(msg, e)).build();
        }
    }

    /**
     * Returns the caller's current share for a resource. It answers 403 if the caller does not own
     * the resource and 404 if the caller has shared it with no one.
     */
    public Response getShare(@PathParam("resourceType") String resourceType, @PathParam("resourceId") Long resourceId) {
        ResourceType rType = ResourceType.parse(resourceType.substring(0, resourceType.length() - 1), true);
        if (rType == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(dummyResource.toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
        }
        if (!rType.supports(ResourceType.FEATURE.SHAREABLE)) {
            return Response.status(Response.Status.NOT_FOUND).entity(dummyResource.toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
        }
        QuickResource<BaseModel> quickResource = new QuickResource<>(LOGGER, rType);

        // The flag passes true, so a non-owner gets FORBIDDEN here, because the id comes from the
        // URL and not from a request body.
        Response response = validateResource(rType, resourceId, quickResource, true);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }
        Identity identity = IdentityFactory.getIdentity(SecurityUtils.getSubject());
        try (CloseableIterator<Permission> permissions = getSharePermissions(identity, rType, resourceId)) {
            if (!permissions.hasNext()) {
                return Response.status(Response.Status.NOT_FOUND).entity(quickResource.toMap("No shares found", null)).build();
            }
            // The TreeSet orders entries by SharePermission's own ordering and drops any entry
            // that compares equal to one already added.
            TreeSet<Share.SharePermission> sharePermissions = new TreeSet<>();
            while (permissions.hasNext()) {
                Permission permission = permissions.next();
                Share.SharePermission sharePermission = new Share.SharePermission();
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
            LOGGER.error(msg, e);
            return Response.serverError().entity(quickResource.toMap(msg, e)).build();
        }
    }

    /**
     * Replaces the caller's share with the request's permission list by updating, creating and
     * deleting records so the store ends up matching the request.
     */
    public Response updateShare(@PathParam("resourceType") String resourceType,
                                @PathParam("resourceId") Long resourceId,
                                Share shareDetails) {
        
        ResourceType rType = ResourceType.parse(resourceType.substring(0, resourceType.length() - 1), true);
        if (rType == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(dummyResource.toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
        }
        if (!rType.supports(ResourceType.FEATURE.SHAREABLE)) {
            return Response.status(Response.Status.NOT_FOUND).entity(dummyResource.toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
        }
        QuickResource<BaseModel> quickResource = new QuickResource<>(LOGGER, rType);

        Response response = validateShareDetails(rType, quickResource, shareDetails);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }
        // The body id has already been checked for null by validateShareDetails, so equals is safe
        // here. A body naming a different resource than the path is rejected.
        if (!shareDetails.getResourceId().equals(resourceId)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(quickResource.toMap("ResourceId mismatch", null)).build();
        }
        Identity identity = IdentityFactory.getIdentity(SecurityUtils.getSubject());
        try (CloseableIterator<Permission> permissions = getSharePermissions(identity, rType, resourceId)) {
            // Stored permissions are indexed by principal. If two stored records have the same
            // principal, only the last one read is kept in the map, so only that one can be
            // updated or deleted below.
            Map<String, Permission> permissionsByPrincipal = new HashMap<>();
            while (permissions.hasNext()) {
                Permission permission = permissions.next();
                permissionsByPrincipal.put(permission.getPrincipal(), permission);
            }
            // Example: stored {alice:READ, bob:WRITE} and request {alice:WRITE, carol:READ} give
            // alice saved as WRITE, carol created and bob deleted.
            for (Share.SharePermission sharePermission: shareDetails.getPermissions()) {
                Permission existingPermission = permissionsByPrincipal.get(sharePermission.getPrincipal());
                if (existingPermission != null) {
                    // A record is written only when its value actually changes, and modifiedDate
                    // is left as it was.
                    if (!existingPermission.getValue().equals(sharePermission.getValue())) {
                        existingPermission.setValue(sharePermission.getValue());
                        storeFactory.getPersistentStore(ResourceType.PERMISSION).save(existingPermission);
                    }
                    // Removing the principal marks it as still wanted, so after this loop the map
                    // holds only permissions the request dropped.
                    permissionsByPrincipal.remove(sharePermission.getPrincipal());
                } else {
                    Permission permission = new Permission();
                    permission.setCreatedDate(System.currentTimeMillis());
                    permission.setModifiedDate(permission.getCreatedDate());
                    permission.setAuthor(identity.getId());
                    permission.setPrincipal(sharePermission.getPrincipal());
                    permission.setResourceType(rType);
                    permission.setResourceId(shareDetails.getResourceId());
                    permission.setValue(sharePermission.getValue()); 
                    
                    storeFactory.getPersistentStore(ResourceType.PERMISSION).create(permission);
                }
            }
            // Whatever is left in the map was not named in the request and is deleted by id.
            for (Permission unwantedPermission: permissionsByPrincipal.values()) {
                storeFactory.getPersistentStore(ResourceType.PERMISSION).delete(unwantedPermission.getId());
            }
            return Response.ok(shareDetails).build();
            
        } catch (StorageException | ElementNotFoundException | IOException e) {
            String msg = String.format("could not update share permissions");
            LOGGER.error(msg, e);
            return Response.serverError().entity(quickResource.toMap(msg, e)).build();
        }
    }

    /**
     * Revokes every permission the caller authored on an owned resource and returns 200 even when
     * none existed.
     */
    public Response deleteShare(@PathParam("resourceType") String resourceType, @PathParam("resourceId") Long resourceId) {
        ResourceType rType = ResourceType.parse(resourceType.substring(0, resourceType.length() - 1), true);
        if (rType == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(dummyResource.toMap("Unknown ResourceType[" + resourceType + "]", null)).build();
        }
        if (!rType.supports(ResourceType.FEATURE.SHAREABLE)) {
            return Response.status(Response.Status.NOT_FOUND).entity(dummyResource.toMap("Unshareable ResourceType[" + resourceType + "]", null)).build();
        }
        QuickResource<BaseModel> quickResource = new QuickResource<>(LOGGER, rType);

        Response response = validateResource(rType, resourceId, quickResource, true);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }
        Identity identity = IdentityFactory.getIdentity(SecurityUtils.getSubject());
        try (CloseableIterator<Permission> permissions = getSharePermissions(identity, rType, resourceId)) {
            while (permissions.hasNext()) {
                Permission permission = permissions.next();
                storeFactory.getPersistentStore(ResourceType.PERMISSION).delete(permission.getId());
            }
            return Response.ok().build();
            
        } catch (StorageException | ElementNotFoundException | IOException e) {
            String msg = String.format("could not update share permissions");
            LOGGER.error(msg, e);
            return Response.serverError().entity(quickResource.toMap(msg, e)).build();
        }
    }

    /**
     * Checks run in this order: resource id present, resource exists and is owned, at least one
     * permission, and each principal neither blank nor the caller. The first failure is returned.
     */
    protected Response validateShareDetails(ResourceType rType, QuickResource<BaseModel> quickResource, Share shareDetails) {
        Long resourceId = shareDetails.getResourceId();
        if (resourceId == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(quickResource.toMap("Missing ResourceId", null)).build();
        }
        // The flag passes false, so a non-owner gets BAD_REQUEST here, because the id came from
        // the request body.
        Response response = validateResource(rType, resourceId, quickResource, false);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            return response;
        }

        if (shareDetails.getPermissions().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(quickResource.toMap("Nothing to share", null)).build();
        }
        
        for (Share.SharePermission sharePermission: shareDetails.getPermissions()) {
            // Whitespace-only principals such as "  " are rejected, since trimming leaves them
            // with length 0.
            if (sharePermission.getPrincipal() == null || sharePermission.getPrincipal().trim().length() == 0) {
                return Response.status(Response.Status.BAD_REQUEST).entity(quickResource.toMap("Invalid principal", null)).build();
            }
            // Sharing with yourself is refused. getSharePermissions also filters self-grants out,
            // so such a record would never be listed or reconciled.
            if (sharePermission.getPrincipal().equals(IdentityFactory.getIdentity(SecurityUtils.getSubject()).getId())) {
                return Response.status(Response.Status.BAD_REQUEST).entity(quickResource.toMap("cannot share with self", null)).build();
            }
        }

        return response; // the validateResource response, which is OK
    }
    
    /**
     * Loads the resource through quickResource.get and passes any non-OK result through unchanged.
     * For an OK result it casts the entity to BaseModel and asks metaDataService whether the
     * current subject owns it. treatAsForbidden chooses 403 or 400 for a non-owner.
     */
    protected Response validateResource(ResourceType rType, Long resourceId, QuickResource<BaseModel> quickResource, boolean treatAsForbidden) {
        Response response = quickResource.get(resourceId);
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            if (!metaDataService.isOwnedBy(SecurityUtils.getSubject(), rType, (BaseModel)response.getEntity())) {
                if (treatAsForbidden) {
                    response = Response.status(Response.Status.FORBIDDEN).entity(quickResource.toMap("Not a owner", null)).build();
                } else { // Treat as Bad Request
                    response = Response.status(Response.Status.BAD_REQUEST).entity(quickResource.toMap("Not a owner", null)).build();
                }
            }
        }
        return response;
    }
    
    /**
     * Builds a query for permissions authored by this identity on the given resource type and id,
     * leaving out any whose principal is the identity itself. The caller must close the returned
     * iterator.
     */
    protected CloseableIterator<Permission> getSharePermissions(Identity identity, ResourceType resourceType, Long resourceId) throws StorageException {
        SearchQuery searchQuery = new SearchQuery();
        searchQuery.addCondition("author", SearchCondition.OPERATOR.EQUAL_TO, identity.getId());
        searchQuery.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, resourceType);
        searchQuery.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, resourceId);
        searchQuery.addCondition("principal", SearchCondition.OPERATOR.NOT_EQUAL_TO, identity.getId());
        
        return storeFactory.getPersistentStore(ResourceType.PERMISSION).load(searchQuery);
    }
    
    /**
     * Reuses BaseModelResource's loading and error formatting for one resource type. The outer
     * metaDataService is copied in when each instance is constructed.
     */
    private class QuickResource<T extends BaseModel> extends BaseModelResource<T> {
        protected QuickResource(Logger logger, ResourceType type) {
            super(logger, type);
            super.metaDataService = ShareResource.this.metaDataService;
        }

        /**
         * Delegates unchanged to the base class and is the error-body formatter that every handler
         * here calls.
         */
        @Override
        protected Map<String, String> toMap(String message, Exception exception) {
            return super.toMap(message, exception);
        }
    }

    
}
