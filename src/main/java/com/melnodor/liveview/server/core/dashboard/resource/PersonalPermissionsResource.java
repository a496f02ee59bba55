/*
 * Serves one JSON GET endpoint that lists the caller's permissions of a single permission type,
 * named in the path. The path name is turned into a Permissions constant, and the caller's
 * identity and Shiro subject choose one of three ways to build the list. An unauthenticated caller
 * gets a synthesized any-resource entry for each permissible resource type. For CREATE, an entry
 * is synthesized only for types the subject is permitted to create. For any other type, stored
 * permission records whose principal is the caller are loaded and filtered, and those stored
 * against ResourceType.ANY are copied once per permissible type.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;

import javax.annotation.Resource;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("permissions/{permissionType}")
public class PersonalPermissionsResource extends BaseModelResource<Permission>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PersonalPermissionsResource.class);
    
    /**
     * Injected by Spring and read only in the stored-permission branch, to open the PERMISSION
     * store.
     */
    @Resource
    PersistentStoreFactory storeFactory;
    
    public PersonalPermissionsResource()
    {
        super(LOGGER, ResourceType.PERMISSION);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllPermissions(@PathParam("permissionType") String permission)
    {
        // A missing path value yields a bodiless 200 instead of an error.
        if (permission == null)
        {
            return Response.ok().build();
        }
        try
        {
            // Upper-casing makes the match case-insensitive, so "create" and "Create" both resolve
            // to CREATE; an unknown name throws IllegalArgumentException, which the last catch
            // turns into a 400.
            Permissions permissionType = Permissions.valueOf(permission.toUpperCase());
            BulkPermissions bulkPermissions = new BulkPermissions();
            Subject subject = SecurityUtils.getSubject();
            Identity identity = IdentityFactory.getIdentity(subject);
            // The identity is resolved before this check, so anonymous callers still get entries
            // authored by and granted to whatever id IdentityFactory returns for them.
            if (!subject.isAuthenticated())
            {
                for (ResourceType resourceType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE))
                {
                    bulkPermissions.addPermission(createPermission(identity, resourceType, Permission.ANY_RESOURCE_ID, permissionType.allow(0)));
                }
            }
            else if (permissionType.compareTo(Permissions.CREATE) == 0)
            {
                for (ResourceType resourceType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE))
                {
                    // Types the subject lacks CREATE rights on are simply left out, so the result
                    // may be empty.
                    if (subject.isPermitted(new LiveViewWebPermission(resourceType, Permissions.CREATE)))
                    {
                        bulkPermissions.addPermission(createPermission(identity, resourceType, Permission.ANY_RESOURCE_ID, Permissions.CREATE.allow(0)));
                    }
                }
            }
            else
            {
                SearchQuery query = new SearchQuery();
                query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, identity.getId());
                // Try-with-resources closes the iterator even when loading fails, and an
                // IOException from close lands in the storage catch below.
                try (CloseableIterator<Permission> it = storeFactory.getPersistentStore(ResourceType.PERMISSION).load(query))
                {
                    while (it.hasNext())
                    {
                        Permission storedPermission = it.next();
                        if (permissionType.isAllowed(storedPermission.getValue()))
                        {
                            // A record stored against ANY is expanded so clients see per-type
                            // entries. For example, if two types support PERMISSIBLE, one ANY
                            // record becomes two entries that differ only in resource type.
                            if (storedPermission.getResourceType().compareTo(ResourceType.ANY) == 0)
                            {
                                for (ResourceType permissibleType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERMISSIBLE))
                                {
                                    try
                                    {
                                        // Each type gets its own clone. Setting the type on the
                                        // shared stored object would leave every added entry
                                        // pointing at one object carrying the last type.
                                        Permission typeSpecificPermission = ModelCloner.clone(storedPermission);
                                        typeSpecificPermission.setResourceType(permissibleType);
                                        bulkPermissions.addPermission(typeSpecificPermission);
                                    }
                                    catch (ModelCloningException e)
                                    {
                                        // A failed clone is logged and only that type is skipped;
                                        // the loop and the response carry on.
                                        String msg = String.format("could not clone %s", storedPermission.toString());
                                        logger.error(msg, e);
                                    }
                                }
                            }
                            else
                            {
                                bulkPermissions.addPermission(storedPermission);
                            }
                        }
                    }
                }
            }
            return Response.ok(bulkPermissions).build();
        }
        catch (StorageException | IOException e)
        {
            // The message uses the inherited resource type of this resource, not the requested
            // permission type.
            String msg = String.format("could not get all %s(s)", type.toString());
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        }
        catch (IllegalArgumentException e)
        {
            String msg = "Illegal permission type";
            logger.error(msg, e);
            return Response.status(Response.Status.BAD_REQUEST).entity(toMap(msg, e)).build();
        }
    }
    
    /**
     * Builds an unsaved permission where author and principal are both the caller's id, and id,
     * created date and modified date all share one millisecond timestamp taken once.
     */
    private Permission createPermission(Identity identity, ResourceType type, Long resourceId, int value)
    {
        Permission p = new Permission();
        p.setAuthor(identity.getId());
        p.setCreatedDate(System.currentTimeMillis());
        p.setId(p.getCreatedDate());
        p.setModifiedDate(p.getCreatedDate());
        p.setPrincipal(p.getAuthor());
        p.setResourceId(resourceId);
        p.setResourceType(type);
        p.setValue(value);
        return p;
    }
}
