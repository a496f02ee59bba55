/*
 * Exposes pages at "pages" by delegating to the base model resource bound to PAGE. get, update and
 * delete reject negative ids with 400 before reaching the base class, while reset and getOriginal
 * pass any id through. "pages/all" lists pages through a search whose only condition is id not
 * equal to -1. A GET on "pages" itself runs a keyword search through a new SearchResource, built
 * from the inherited logger, store factory and metadata service on each call.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.model.Page;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;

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
@Path("pages")
public class PageResource extends BaseModelResource<Page> {
	private static final Logger LOGGER = LoggerFactory.getLogger(PageResource.class);

	public PageResource() {
		super(LOGGER, ResourceType.PAGE);
	}

	@Override
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response create(@Context UriInfo uriInfo, Page page) {
		return super.create(uriInfo, page);
	}

	@GET
	@Path("all")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAll() {
		SearchQuery query = new SearchQuery();
		// A search needs at least this one condition. "id != -1" is the only filter applied, so
		// every page whose id is not -1 matches.
		query.addCondition("id", SearchCondition.OPERATOR.NOT_EQUAL_TO, -1L);
		return super.getAll(query);

	}

	@Override
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@PathParam("id") long id) {
		// Negative ids get 400 without touching storage. Id 0 and above go to the base class.
		if (id < 0)
			return Response.status(Response.Status.BAD_REQUEST).build();
		else
			return super.get(id);
	}

	@Override
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response update(@PathParam("id") long id, Page page) {
		if (id < 0)
			return Response.status(Response.Status.BAD_REQUEST).build();
		else
			return super.update(id, page);
	}

	@Override
	@DELETE
	@Path("{id}")
	public Response delete(@PathParam("id") long id) {
		if (id < 0)
			return Response.status(Response.Status.BAD_REQUEST).build();
		else
			return super.delete(id);
	}

	@Override
	@DELETE
	@Path("{id}/personalization")
	public Response reset(@PathParam("id") long id) {
		// No negative-id check is done here, unlike get, update and delete.
		return super.reset(id);
	}

	@Override
	@GET
	@Path("{id}/original")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOriginal(@PathParam("id") long id) {
		return super.getOriginal(id);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response search(@QueryParam("q") String keywords,
			@QueryParam("owned") String owned, @QueryParam("shared") String shared,
			@QueryParam("shareInfo") boolean includeShareInfo,
			@DefaultValue("0") @QueryParam("start") int start,
			@DefaultValue("10") @QueryParam("limit") int limit) {
		// A fresh SearchResource is built per request from this resource's inherited collaborators
		// and restricted to PAGE. Paging defaults to start 0 and limit 10.
		SearchResource searchResource = new SearchResource(logger, storeFactory,
				metaDataService);
		return searchResource.search(keywords, ResourceType.PAGE, owned, shared,
				includeShareInfo, start, limit);
	}
}
