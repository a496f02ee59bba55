/*
 * Manages the permissions of one principal at principals/{principal}/permissions. Bulk bodies
 * group permissions by resource type. Bulk create and update first run validate, which rejects the
 * whole batch before any write if principals or types mismatch, or if entries already exist (on
 * create) or are unknown (on update). Writes then go one by one: a failure before any success
 * returns that failure, while later failures are logged and skipped. The getAllByType override
 * turns PERMISSION search results into a BulkPermissions object, and validate depends on that
 * shape when it casts getAll's entity.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("principals/{principal}/permissions")
public class PermissionResource extends BaseModelResource<Permission> {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(PermissionResource.class);

	public PermissionResource() {
		super(LOGGER, ResourceType.PERMISSION);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createPermissions(@Context UriInfo uriInfo,
			@PathParam("principal") String principal, BulkPermissions permissions) {
		// The current Shiro subject must hold CREATE on this resource's type; otherwise the
		// response is 403 with a message.
		if (!SecurityUtils
				.getSubject()
				.isPermitted(
						new LiveViewWebPermission(type, Permissions.CREATE))) {
			String msg = String.format("Not authorized to create %s(s)",
					type.toString());

			return Response.status(Response.Status.FORBIDDEN).entity(msg)
					.build();
		}

		// perform validations
		Response response = validate(principal, permissions, true);
		// validate returns null only when the whole batch passes.
		if (response != null)
			return response;

		BulkPermissions newPermissions = new BulkPermissions();
		boolean atleastOneCreated = false;

		for (Map.Entry<ResourceType, List<Permission>> entry : permissions
				.entrySet()) {
			for (Permission permission : entry.getValue()) {
				response = super.create(uriInfo, permission);

				// Example with three permissions: if the first fails, its response is returned and
				// nothing is created. If the first succeeds and the second fails, the second is
				// logged, the third is still tried, and the result holds the ones created.
				if (response.getStatus() != Response.Status.CREATED
						.getStatusCode()) {
					if (!atleastOneCreated)
						return response;
					LOGGER.warn(
							"could not create permission[resourceType={},resourceId={}] for principal[{}]",
							permission.getResourceType(),
							permission.getResourceId(), principal);
				} else {
					atleastOneCreated = true;
					newPermissions.addPermission((Permission) response
							.getEntity());
				}
			}
		}

		// Returns 200, not 201, and the body holds only the permissions that were created.
		return Response.status(Response.Status.OK).entity(newPermissions)
				.build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllPermissions(
			@PathParam("principal") String principal,
			@QueryParam("resourceType") ResourceType resourceType) {
		SearchQuery query = new SearchQuery();
		query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO,
				principal);
		// resourceType is optional. Without it, permissions of every type for the principal are
		// returned.
		if (resourceType != null)
			query.addCondition("resourceType",
					SearchCondition.OPERATOR.EQUAL_TO, resourceType);

		return super.getAll(query);
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPermission(@PathParam("principal") String principal,
			@PathParam("id") long id) {
		Response response = super.get(id);

		if (response.getStatus() != Response.Status.OK.getStatusCode())
			return response;

		Permission permission = (Permission) response.getEntity();
		// A permission stored under another principal yields 400 with an empty body, so this path
		// only reads the named principal's entries.
		if ((permission != null)
				&& (!principal.equals(permission.getPrincipal())))
			return Response.status(Response.Status.BAD_REQUEST).entity("")
					.build();

		return response;
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response putPermission(@PathParam("principal") String principal,
			@PathParam("id") long id, Permission permission) {
		// The body's principal must match the path's. The path id picks the record to update.
		if (!principal.equals(permission.getPrincipal()))
			return Response.status(Response.Status.BAD_REQUEST).entity("")
					.build();
		return super.update(id, permission);
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response putPermissions(@PathParam("principal") String principal,
			BulkPermissions permissions) {
		// perform validations
		Response response = validate(principal, permissions, false);
		if (response != null)
			return response;

		BulkPermissions updatedPermissions = new BulkPermissions();
		boolean atleastOneUpdated = false;

		for (Map.Entry<ResourceType, List<Permission>> entry : permissions
				.entrySet()) {
			for (Permission permission : entry.getValue()) {
				// Bulk update uses each permission's own id from the body, since there is no id in
				// the path.
				response = super.update(permission.getId(), permission);

				if (response.getStatus() != Response.Status.OK
						.getStatusCode()) {
					if (!atleastOneUpdated)
						return response;

					LOGGER.warn(
							"could not update {} for principal[{}]",
							permission.toString(), principal);
				} else {
					atleastOneUpdated = true;
					updatedPermissions.addPermission((Permission) response
							.getEntity());
				}
			}
		}

		return Response.status(Response.Status.OK).entity(updatedPermissions)
				.build();
	}

	@DELETE
	@Path("{id}")
	public Response deletePermission(@PathParam("principal") String principal,
			@PathParam("id") long id) {
		// Calls the inherited get, so the record must be read before its owner can be compared
		// with the path principal.
		Response response = get(id);

		if (response.getStatus() != Response.Status.OK.getStatusCode())
			return response;

		Permission permission = (Permission) response.getEntity();
		if (!principal.equals(permission.getPrincipal()))
			return Response.status(Response.Status.BAD_REQUEST).entity("")
					.build();
		return super.delete(id);
	}

	@Override
	protected Response getAllByType(SearchQuery query, ResourceType type) {
		Response response = super.getAllByType(query, type);
		if ((response.getStatus() == Response.Status.OK.getStatusCode())
				&& (type.compareTo(ResourceType.PERMISSION) == 0)) {
			Permission[] permissions = (Permission[]) response.getEntity();
			BulkPermissions bulkPermissions = new BulkPermissions();
			if (permissions != null)
				bulkPermissions.addPermissions(Arrays.asList(permissions));

			response = Response.ok(bulkPermissions).build();
		}

		return response;
	}

	/**
	 * Runs in two passes: shape checks on every entry, then a comparison with what the principal
	 * already has. onlyNew is true for create and false for update.
	 */
	private Response validate(String principal, BulkPermissions permissions,
			boolean onlyNew) {
		for (Map.Entry<ResourceType, List<Permission>> entry : permissions
				.entrySet()) {
			for (Permission permission : entry.getValue()) {
				if (!permission.getPrincipal().equals(principal))
					return Response.status(Response.Status.BAD_REQUEST)
							.entity("Incompatible principal").build();
				// Each permission must sit under the map key matching its own resource type.
				if (permission.getResourceType().compareTo(entry.getKey()) != 0)
					return Response.status(Response.Status.BAD_REQUEST)
							.entity("Incompatible resource type").build();
			}
		}

		// make sure they're creating perms that don't already exist/need to
		// update unknown perms
		SearchQuery query = new SearchQuery();
		query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO,
				principal);
		// Loads all of the principal's existing permissions across types. The cast below relies on
		// getAllByType wrapping them in BulkPermissions.
		Response response = getAll(query);
		if (response.getStatus() != Response.Status.OK.getStatusCode())
			return response;

		BulkPermissions existingBulkPermissions = (BulkPermissions) response
				.getEntity();

		for (Map.Entry<ResourceType, List<Permission>> entry : permissions
				.entrySet()) {

			// This may be null when the principal has nothing of this type, and exists then
			// reports false.
			List<Permission> existingPermissions = existingBulkPermissions
					.get(entry.getKey());

			for (Permission permission : entry.getValue()) {
				boolean exists = exists(existingPermissions, permission);
				// On create, any entry that already exists rejects the batch; on update, any entry
				// not found does.
				if (onlyNew && exists)
					return Response.status(Response.Status.BAD_REQUEST)
							.entity("Duplicate permission").build();

				if (!onlyNew && !exists) {
					return Response.status(Response.Status.BAD_REQUEST)
							.entity("Unknown permission").build();
				}
			}
		}

		return null;
	}

	/**
	 * Matches on resource id and resource type only, not on the permission's own id or other
	 * fields. For example, an existing (PAGE, 7) makes any new (PAGE, 7) a duplicate. A null list
	 * never matches.
	 */
	private boolean exists(List<Permission> existingPermissions,
			Permission permission) {
		if (existingPermissions != null) {
			for (Permission existingPermission : existingPermissions) {
				if (!existingPermission.getResourceId().equals(permission
						.getResourceId())
						|| existingPermission.getResourceType().compareTo(
								permission.getResourceType()) != 0)
					continue;
				return true;
			}
		}
		return false;
	}
}
