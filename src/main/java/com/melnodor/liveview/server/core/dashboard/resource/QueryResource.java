/*
 * Maps REST paths under "queries" onto the inherited generic operations for Query models: create,
 * list, fetch, update, delete, reset of a personalization, and fetch of the original. Each method
 * passes its body and path id straight to the matching base method with no checks of its own, so
 * the base class alone decides on status codes and storage.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.model.Query;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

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
@Path("queries")
public class QueryResource extends BaseModelResource<Query>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryResource.class);
    
    public QueryResource()
    {
        super(LOGGER, ResourceType.QUERY);
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createQuery(@Context UriInfo uriInfo, Query query)
    {
        return super.create(uriInfo, query);
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllQueries()
    {
        return super.getAll(null);
    }
    
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getQuery(@PathParam("id") long id)
    {
        return super.get(id);
    }
    
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putQuery(@PathParam("id") long id, Query query)
    {
        return super.update(id, query);
    }
    
    @DELETE
    @Path("{id}")
    public Response deleteQuery(@PathParam("id") long id)
    {
        return super.delete(id);
    }
    
    @DELETE
    @Path("{id}/personalization")
    public Response resetQuery(@PathParam("id") long id)
    {
        return super.reset(id);
    }
    
    /**
     * Overridden only to add the JAX-RS annotations that expose the base getOriginal at
     * "{id}/original"; the behaviour is entirely the base method's.
     */
    @Override
	@GET
	@Path("{id}/original")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOriginal(@PathParam("id") long id)
	{
		return super.getOriginal(id);
	}
}
