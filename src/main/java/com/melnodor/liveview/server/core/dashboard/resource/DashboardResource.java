/*
 * Exposes Dashboard elements under the dashboards path with the same create, read, update, delete,
 * reset and original endpoints as the card resource, each forwarding to BaseModelResource with
 * ResourceType.DASHBOARD. Its extra default endpoint reuses the list handler and picks one
 * dashboard by creation date.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.model.BaseModelComparator;
import com.melnodor.liveview.server.core.dashboard.model.Dashboard;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

import java.util.Arrays;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("dashboards")
public class DashboardResource extends BaseModelResource<Dashboard> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardResource.class);

    public DashboardResource() {
        super(LOGGER, ResourceType.DASHBOARD);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public Response create(@Context UriInfo uriInfo, Dashboard dashboard) {
        return super.create(uriInfo, dashboard);
    }

    @GET
    @Path("all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAll() {
        return super.getAll(null);
    }

    @Override
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("id") long id) {
        return super.get(id);
    }

    /**
     * Lists all dashboards and passes any non-200 response through unchanged, and an empty list
     * becomes 404. Otherwise the array is sorted in place on createdDate and its first element is
     * returned.
     */
    @GET
    @Path("default")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefault() {
        // getAll(null) resolves to the inherited handler, not to the no-argument endpoint above.
        Response resp = getAll(null);
        if (resp.getStatus() != Response.Status.OK.getStatusCode())
            return resp;

        // The cast holds because getAllByType builds the array with the type's class. A null
        // entity is what an empty list produces.
        Dashboard[] dashboards = (Dashboard[])resp.getEntity();
        if (dashboards == null || dashboards.length == 0)
            return Response.status(Response.Status.NOT_FOUND).build();

        // The comparator decides whether the oldest or newest dashboard sorts first; this method
        // takes index 0 either way.
        Arrays.sort(dashboards, new BaseModelComparator(BaseModelComparator.FIELD.createdDate));
        return Response.ok(dashboards[0]).build();
    }

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public Response update(@PathParam("id") long id, Dashboard dashboard) {
        return super.update(id, dashboard);
    }

    @DELETE
    @Path("{id}")
    @Override
    public Response delete(@PathParam("id") long id) {
        return super.delete(id);
    }

    @DELETE
    @Path("{id}/personalization")
    @Override
    public Response reset(@PathParam("id") long id) {
        return super.reset(id);
    }

    @Override
    @GET
    @Path("{id}/original")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOriginal(@PathParam("id") long id) {
        return super.getOriginal(id);
    }
}
