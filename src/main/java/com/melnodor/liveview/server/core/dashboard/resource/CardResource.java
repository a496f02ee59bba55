/*
 * Exposes Card elements under the cards path as a Spring-managed JAX-RS resource. Each endpoint
 * forwards to the BaseModelResource handler with ResourceType.CARD, and a keyword search is
 * delegated to SearchResource.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("cards")
public class CardResource extends BaseModelResource<Card> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CardResource.class);

    public CardResource() {
        super(LOGGER, ResourceType.CARD);
    }

    /**
     * Overriding widens the protected base method to public so it can serve as a JAX-RS resource
     * method; the other overrides below follow the same pattern.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Context UriInfo uriInfo, Card card) {
        return super.create(uriInfo, card);
    }

    /**
     * JAX-RS prefers the literal all segment over the {id} template, so GET cards/all lists every
     * card instead of trying to parse all as an id.
     */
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

    @Override
    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") long id, Card card) {
        return super.update(id, card);
    }

    @Override
    @DELETE
    @Path("{id}")
    public Response delete(@PathParam("id") long id) {
        return super.delete(id);
    }

    /**
     * DELETE on the personalization sub-path resets the card rather than deleting it.
     */
    @Override
    @DELETE
    @Path("{id}/personalization")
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

    /**
     * GET on the bare cards path searches. q, owned and shared are passed as raw strings, an
     * absent shareInfo is false, and paging defaults to start 0 and limit 10.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@QueryParam("q") String keywords, @QueryParam("owned") String owned, @QueryParam("shared") String shared, @QueryParam("shareInfo") boolean includeShareInfo, @DefaultValue("0") @QueryParam("start") int start, @DefaultValue("10") @QueryParam("limit") int limit) {
        // A new SearchResource is built for each request and shares this resource's logger and
        // injected dependencies.
        SearchResource searchResource = new SearchResource(logger, storeFactory, metaDataService);
        return searchResource.search(keywords, ResourceType.CARD, owned, shared, includeShareInfo, start, limit);
    }
}
