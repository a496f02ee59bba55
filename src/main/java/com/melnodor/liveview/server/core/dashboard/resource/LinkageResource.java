/*
 * Serves a page's linkages over JSON at pages/{pageid}/linkages. Callers send and receive plain
 * Linkage objects, while the inherited base operations store PageSpecificLinkage records that also
 * carry the page id. Each handler first looks up the page and returns that lookup's response
 * unchanged unless its status is 200, so a missing page stops the request. Incoming bodies are
 * converted by createPageSpecificLinkage, which stamps the path's page id. Outgoing records are
 * converted back by createLinkage, which drops the page id. Listing also keeps only linkages whose
 * source and target cards both belong to the page.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.model.Linkage;
import com.melnodor.liveview.server.core.dashboard.model.Page;
import com.melnodor.liveview.server.core.dashboard.model.PageSpecificLinkage;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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
@Path("pages/{pageid}/linkages")
public class LinkageResource extends
		BaseModelResource<PageSpecificLinkage> {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(LinkageResource.class);

	public LinkageResource() {
		// The base class is bound to the LINKAGE resource type, so its create/get/update/delete
		// calls act on linkage records.
		super(LOGGER, ResourceType.LINKAGE);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response create(@Context UriInfo uriInfo,
			@PathParam("pageid") long pageId, Linkage linkage) {

		// Any non-200 status from the page lookup, such as a missing page, is passed straight back
		// and nothing is created.
		Response response = getShellByType(pageId, ResourceType.PAGE);
		if (response.getStatus() == Response.Status.OK
				.getStatusCode()) {
			// The stored record takes its page id from the path, since the Linkage body has no
			// page field.
			response = super.create(uriInfo,
					createPageSpecificLinkage(pageId, linkage));

			if (response.getStatus() == Response.Status.CREATED
					.getStatusCode()) {
				PageSpecificLinkage entity = (PageSpecificLinkage) response
						.getEntity();
				// Clears the page id on the entity carried by the 201 response before it is
				// serialized, so the client sees the same shape it posted.
				entity.setPageId(null);
			}
		}
		return response;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAll(@PathParam("pageid") long pageId,
			@DefaultValue("-1") @QueryParam("sourcecardid") Long sourceCardId,
			@DefaultValue("-1") @QueryParam("targetcardid") Long targetCardId,
			@DefaultValue("-1") @QueryParam("cardId") Long cardId) {

		// Unlike the other handlers, this uses the Page entity itself, because its card ids drive
		// the filtering below.
		Response response = getByType(pageId, ResourceType.PAGE);

		if (response.getStatus() == Response.Status.OK
				.getStatusCode()) {
			Page page = (Page) response.getEntity();

			// cardId defaults to -1, meaning "not given". When set, it takes precedence and
			// sourcecardid and targetcardid are ignored on this branch.
			if (cardId != -1) {
				// Merges the results of two queries, one with the card as source and one with it
				// as target; whether a linkage found by both appears once depends on
				// PageSpecificLinkage's equals and hashCode.
				HashSet<PageSpecificLinkage> pageSpecificLinkages = new HashSet<PageSpecificLinkage>();

				SearchQuery query = new SearchQuery();
				query.addCondition("pageId",
						SearchCondition.OPERATOR.EQUAL_TO, pageId);
				query.addCondition("sourceCardId",
						SearchCondition.OPERATOR.EQUAL_TO, cardId);

				response = super.getAll(query);
				if (response.getStatus() == Response.Status.OK
						.getStatusCode()) {
					// A null entity from a 200 response is treated as "no matches" rather than an
					// error.
					if (response.getEntity() != null) {
						pageSpecificLinkages
								.addAll(Arrays
										.asList((PageSpecificLinkage[]) response
												.getEntity()));
					}
					// The target-side query runs only if the source-side query returned 200;
					// otherwise that failing response is returned.
					query = new SearchQuery();
					query.addCondition("pageId",
							SearchCondition.OPERATOR.EQUAL_TO, pageId);
					query.addCondition("targetCardId",
							SearchCondition.OPERATOR.EQUAL_TO, cardId);

					response = super.getAll(query);

					if (response.getStatus() == Response.Status.OK
							.getStatusCode()) {
						if (response.getEntity() != null) {
							pageSpecificLinkages
									.addAll(Arrays
											.asList((PageSpecificLinkage[]) response
													.getEntity()));
						}
						List<Linkage> linkages = new ArrayList<Linkage>(
								pageSpecificLinkages.size());
						for (PageSpecificLinkage pageSpecificLinkage : pageSpecificLinkages) {
							// Keeps a linkage only when both ends are cards on this page. For
							// example, with page cards [1, 2], a linkage 1->2 is kept and 1->3 is
							// dropped. If the page's card id list is null, every linkage is
							// dropped and an empty array is returned.
							if (page.getCardIds() != null
									&& page.getCardIds().contains(
									pageSpecificLinkage.getSourceCardId())
									&& page.getCardIds().contains(
											pageSpecificLinkage
													.getTargetCardId()))
								linkages.add(createLinkage(pageSpecificLinkage));
						}
						// On success this branch always returns an array, possibly empty, of
						// Linkage objects, so no page id is exposed.
						response = Response.ok(
								linkages.toArray(new Linkage[linkages.size()])).build();
					}
				}
			} else {
				SearchQuery query = new SearchQuery();
				query.addCondition("pageId",
						SearchCondition.OPERATOR.EQUAL_TO, pageId);
				// Each filter given adds one more condition. For example, sourcecardid=5 alone
				// queries pageId and sourceCardId=5, with no target condition.
				if (sourceCardId != -1) {
					query.addCondition("sourceCardId",
							SearchCondition.OPERATOR.EQUAL_TO, sourceCardId);
				}
				if (targetCardId != -1) {
					query.addCondition("targetCardId",
							SearchCondition.OPERATOR.EQUAL_TO, targetCardId);
				}

				response = super.getAll(query);
				if (response.getStatus() == Response.Status.OK
						.getStatusCode()) {
					// If the search returns 200 with a null entity, the base response is returned
					// as is instead of an empty array.
					if (response.getEntity() != null) {
						PageSpecificLinkage[] pageSpecificLinkages = (PageSpecificLinkage[]) response
								.getEntity();
						List<Linkage> linkages = new ArrayList<Linkage>(
								pageSpecificLinkages.length);
						for (PageSpecificLinkage pageSpecificLinkage : pageSpecificLinkages) {
							if (page.getCardIds() != null
									&& page.getCardIds().contains(
											pageSpecificLinkage
													.getSourceCardId())
									&& page.getCardIds().contains(
											pageSpecificLinkage
													.getTargetCardId()))
								linkages.add(createLinkage(pageSpecificLinkage));

						}
						response = Response.ok(
								linkages.toArray(new Linkage[linkages.size()])).build();
					}
				}
			}
		}

		return response;
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@PathParam("pageid") long pageId, @PathParam("id") long id) {
		Response response = getShellByType(pageId, ResourceType.PAGE);
		if (response.getStatus() == Response.Status.OK
				.getStatusCode()) {
			// Only the page's existence is checked here; the linkage is fetched by its own id.
			response = super.get(id);
			if (response.getStatus() == Response.Status.OK
					.getStatusCode()) {
				response = Response.ok(createLinkage((PageSpecificLinkage) response.getEntity()))
						.build();
			}
		}
		return response;
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response update(@PathParam("pageid") long pageId,
			@PathParam("id") long id, Linkage linkage) {
		Response response = getShellByType(pageId, ResourceType.PAGE);
		if (response.getStatus() == Response.Status.OK
				.getStatusCode()) {
			// The body is converted with the path's page id, so the stored record stays tied to
			// this page.
			response = super.update(id,
					createPageSpecificLinkage(pageId, linkage));
			if (response.getStatus() == Response.Status.OK
					.getStatusCode()) {
				response = Response.ok(createLinkage((PageSpecificLinkage) response.getEntity()))
						.build();
			}
		}
		return response;
	}

	@DELETE
	@Path("{id}")
	public Response delete(@PathParam("pageid") long pageId, @PathParam("id") long id) {
		Response response = getShellByType(pageId, ResourceType.PAGE);
		if (response.getStatus() == Response.Status.OK
				.getStatusCode()) {
			response = super.delete(id);
		}
		return response;
	}

	@DELETE
	@Path("{id}/personalization")
	public Response reset(@PathParam("pageid") long pageId, @PathParam("id") long id) {
		Response response = getShellByType(pageId, ResourceType.PAGE);
		if (response.getStatus() == Response.Status.OK
				.getStatusCode()) {
			response = super.reset(id);
		}
		return response;
	}

	@Override
	@GET
	@Path("{id}/original")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOriginal(@PathParam("id") long id) {
		// No page check is done here, and the pageid path segment is not read.
		return super.getOriginal(id);
	}

	/**
	 * Copies every Linkage field from the stored record except the page id, which Linkage does not
	 * carry.
	 */
	private Linkage createLinkage(PageSpecificLinkage pageSpecificLinkage) {
		Linkage linkage = new Linkage();
		linkage.setAttributes(pageSpecificLinkage.getAttributes());
		linkage.setAuthor(pageSpecificLinkage.getAuthor());
		linkage.setCreatedDate(pageSpecificLinkage.getCreatedDate());
		linkage.setDesc(pageSpecificLinkage.getDesc());
		linkage.setId(pageSpecificLinkage.getId());
		linkage.setMapping(pageSpecificLinkage.getMapping());
		linkage.setModifiedDate(pageSpecificLinkage.getModifiedDate());
		linkage.setName(pageSpecificLinkage.getName());
		linkage.setSourceCardId(pageSpecificLinkage.getSourceCardId());
		linkage.setTargetCardId(pageSpecificLinkage.getTargetCardId());
		return linkage;
	}

	/**
	 * Reverse of createLinkage. It copies the same fields and also sets the page id, including the
	 * body's id, which the base update receives alongside the path id.
	 */
	private PageSpecificLinkage createPageSpecificLinkage(Long pageId, Linkage linkage) {
		PageSpecificLinkage pageSpecificLinkage = new PageSpecificLinkage();
		pageSpecificLinkage.setAttributes(linkage.getAttributes());
		pageSpecificLinkage.setAuthor(linkage.getAuthor());
		pageSpecificLinkage.setCreatedDate(linkage.getCreatedDate());
		pageSpecificLinkage.setDesc(linkage.getDesc());
		pageSpecificLinkage.setId(linkage.getId());
		pageSpecificLinkage.setMapping(linkage.getMapping());
		pageSpecificLinkage.setModifiedDate(linkage.getModifiedDate());
		pageSpecificLinkage.setName(linkage.getName());
		pageSpecificLinkage.setPageId(pageId);
		pageSpecificLinkage.setSourceCardId(linkage.getSourceCardId());
		pageSpecificLinkage.setTargetCardId(linkage.getTargetCardId());
		return pageSpecificLinkage;
	}
}
