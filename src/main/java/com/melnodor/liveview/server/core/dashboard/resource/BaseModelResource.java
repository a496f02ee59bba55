/*
 * Supplies the shared create, list, get, update, delete and reset handlers that JAX-RS resources
 * for one model type build on. Each handler takes the current Shiro subject and passes it, with a
 * ResourceType, to the injected MetaDataService. It then turns the outcome into a Response: the
 * element on success, 404 when nothing is found, 403 for UnauthorizedException, 409 for a stale
 * update, and 500 with a message and stack trace map for MetaDataException. Each handler maps only
 * the exceptions it catches. Subclasses fix the type in their constructor and expose public
 * annotated methods that forward here.
 */
package com.melnodor.liveview.server.core.dashboard.resource;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataException;
import com.melnodor.liveview.server.core.dashboard.service.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.LinkedList;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;

public abstract class BaseModelResource<T extends BaseModel> extends BaseResource {

    /**
     * Set once by the subclass constructor and passed to the service by every handler that takes
     * no explicit type argument; the ByType variants shadow it with their own parameter.
     */
    protected ResourceType type;

    protected BaseModelResource(Logger logger, ResourceType type) {
        super(logger);
        this.type = type;
    }

    /**
     * Creates a single object
     *
     * @param uriInfo
     * @param element
     * @return
     */
    protected Response create(UriInfo uriInfo, T element) {
        logger.debug("Creating a {}", element);
        try {
            // do not accept explicit timestamps during create
            element.setCreatedDate(null);
            element.setModifiedDate(null);

            // The returned element's id is appended to the request's absolute path for the
            // Location header. For example, a POST to .../cards that stores id 42 answers 201 with
            // Location .../cards/42 and the stored element as body.
            T newElement = metaDataService.create(SecurityUtils.getSubject(), type, element);
            URI uri = uriInfo.getAbsolutePathBuilder().path(Long.toString(newElement.getId())).build();
            logger.debug("Created a {} with uri as {}", newElement, uri);
            return Response.created(uri).entity(newElement).build();
        } catch (MetaDataException e) {
            String msg = String.format("could not create the %s", element.toString());
            logger.error(msg, e);
            // The 500 body holds both the message and the exception's stack trace text, built by
            // toMap.
            return Response.serverError().entity(toMap(msg, e)).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to create %s(s)", type.toString());
            logger.error(msg, e);
            // Passing null to toMap keeps the stack trace out of the 403 body, which carries only
            // the message.
            return Response.status(Status.FORBIDDEN).entity(toMap(msg, null)).build();
        }
    }

    /**
     * Returns all elements for a user
     *
     * @param query
     * @return
     */
    protected Response getAll(SearchQuery query) {
        // Lists with the resource's own type; the public getAll endpoints in the subclasses pass a
        // null query.
        return getAllByType(query, type);
    }

    /**
     * Drains the service iterator into an array. The try-with-resources closes the iterator on
     * every path, and closing is where the IOException caught below can arise alongside load
     * failures. UnauthorizedException is not caught here, so it propagates to the caller.
     */
    protected Response getAllByType(SearchQuery query, ResourceType type) {
        logger.debug("Getting all {}s for {}...", type.toString(), String.valueOf(query));
        try (CloseableIterator<T> elements = metaDataService.load(SecurityUtils.getSubject(), type, query)) {
            LinkedList<T> assetsAsList = new LinkedList<>();
            while (elements.hasNext()) {
                assetsAsList.add(elements.next());
            }
            // The array is created with type.getClazz() as its component type rather than Object,
            // so callers can cast the entity to the concrete array type, as
            // DashboardResource.getDefault does. The unchecked cast assumes that class matches T.
            @SuppressWarnings("unchecked")
			T[] assets = assetsAsList.toArray((T[]) Array.newInstance(type.getClazz(), assetsAsList.size()));
            logger.debug("Found {} {}(s) for {}...", assets.length, type.toString(), String.valueOf(query));
            // An empty result answers 200 with no entity at all rather than an empty array, so
            // callers must treat a null entity as an empty list.
            if (assets.length == 0) {
                return Response.ok().build();
            }
            return Response.ok(assets).build();
        } catch (MetaDataException | IOException e) {
            String msg = String.format("could not get all %s(s)", type.toString());
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Returns a single object by ID
     *
     * @param id
     * @return
     */
    protected Response getOriginal(long id) {
        return getOriginalByType(id, type);
    }

    protected Response get(long id) {
        return getByType(id, type);
    }

    /**
     * Answers 200 with the element, or 404 with no body when the service returns null. Only the
     * error responses set the JSON media type explicitly.
     */
    protected Response getByType(long id, ResourceType type) {
        logger.debug("Getting {} with id as {}...", type.toString(), id);
        try {
            T asset = metaDataService.loadById(SecurityUtils.getSubject(), type, id);
            if (asset == null) {
                logger.debug("No {} found with id as {}...", type.toString(), id);
                return Response.status(Status.NOT_FOUND).build();
            }
            logger.debug("Found {} with id as {}...", asset, id);
            return Response.ok(asset).build();
        } catch (MetaDataException e) {
            String msg = String.format("could not get %s with id as %s", type.toString(), id);
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to access %s[id=%s]", type.toString(), id);
            logger.error(msg, e);
            return Response.status(Status.FORBIDDEN).entity(toMap(msg, null)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Follows the flow of getByType but loads through loadOriginalById. It also maps
     * ElementNotFoundException to 404, so either a null result or that exception yields a 404 with
     * no body.
     */
    protected Response getOriginalByType(long id, ResourceType type) {
        logger.debug("Getting {} with id as {}...", type.toString(), id);
        try {
            T asset = metaDataService.loadOriginalById(SecurityUtils.getSubject(), type, id);
            if (asset == null) {
                logger.debug("No {} found with id as {}...", type.toString(), id);
                return Response.status(Status.NOT_FOUND).build();
            }
            logger.debug("Found {} with id as {}...", asset, id);
            return Response.ok(asset).build();
        } catch (MetaDataException e) {
            String msg = String.format("could not get %s with id as %s", type.toString(), id);
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to access %s[id=%s]", type.toString(), id);
            logger.error(msg, e);
            return Response.status(Status.FORBIDDEN).entity(toMap(msg, null)).build();
        } catch (ElementNotFoundException e) {
            String msg = String.format("%s not found", type.toString().toLowerCase(), id);
            logger.error(msg, e);
            return Response.status(Status.NOT_FOUND).build();
        }
    }

    /**
     * Follows the flow of getByType but loads through loadShellById; ElementNotFoundException is
     * not caught here.
     */
    protected Response getShellByType(long id, ResourceType type) {
        logger.debug("Getting {} with id as {}...", type.toString(), id);
        try {
            T asset = metaDataService.loadShellById(SecurityUtils.getSubject(), type, id);
            if (asset == null) {
                logger.debug("No {} found with id as {}...", type.toString(), id);
                return Response.status(Status.NOT_FOUND).build();
            }
            logger.debug("Found {} with id as {}...", asset, id);
            return Response.ok(asset).build();
        } catch (MetaDataException e) {
            String msg = String.format("could not get %s with id as %s", type.toString(), id);
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to access %s[id=%s]", type.toString(), id);
            logger.error(msg, e);
            return Response.status(Status.FORBIDDEN).entity(toMap(msg, null)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Updates a single object
     *
     * @param id
     * @param element
     * @return
     */
    protected Response update(long id, T element) {
        logger.debug("Updating {} with id as {}...", type.toString(), id);
        try {
            // The path id must equal the body id, or the request returns 400 before the service is
            // called. For example, a PUT to /5 whose body has id 7 or no id is rejected. Comparing
            // the long with the Long unboxes it, so the null check has to come first.
            if (element.getId() == null || id != element.getId()) {
                logger.warn("Rejecting update request for {} against id as {} due to mismatching ids", element, id);
                return Response.status(Status.BAD_REQUEST).build();
            }
            // The response carries the element returned by save, not the one received.
            T newElement = metaDataService.save(SecurityUtils.getSubject(), type, element);
            logger.debug("Saved {} with id as {}...", element, id);
            return Response.ok(newElement).build();
        } catch (MetaDataException e) {
            String msg = String.format("could not update %s with id as %s", type.toString(), id);
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).build();
        } catch (ElementNotFoundException e) {
            logger.error(String.format("could not find %s with id as %s to update", type.toString(), id), e);
            return Response.status(Status.NOT_FOUND).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to update %s[id=%s]", type.toString(), id);
            logger.error(msg, e);
            return Response.status(Status.FORBIDDEN).entity(toMap(msg, null)).build();
        } catch (StaleElementException e) {
            // getSession(false) does not create a session, so the logged session id is null when
            // the subject has none.
            logger.warn("User session {} is attempting to save {}[id={}] but server already has a newer version, rejecting save request", SecurityUtils.getSubject().getSession(false) == null ? null : SecurityUtils.getSubject().getSession(false).getId(), type.toString(), element.getId());
            // The 409 body is the newer server copy that the exception carries.
            return Response.status(Status.CONFLICT).entity(e.getLatest()).build();
        }
    }

    /**
     * Deletes a single object by ID
     *
     * @param id
     * @return
     */
    public Response delete(long id) {
        // Answers 200 with no body on success, 404 when the element is missing and 403 when
        // refused.
        logger.debug("Deleting {} with id as {}...", type.toString(), id);
        try {
            metaDataService.delete(SecurityUtils.getSubject(), type, id);
            logger.debug("Deleted {} with id as {}...", type.toString(), id);
            return Response.ok().build();
        } catch (MetaDataException e) {
            String msg = String.format("could not delete %s with id as %s", type.toString(), id);
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (ElementNotFoundException e) {
            logger.error(String.format("could not find %s with id as %s to delete", type.toString(), id), e);
            return Response.status(Status.NOT_FOUND).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to delete %s[id=%s]", type.toString(), id);
            logger.error(msg, e);
            return Response.status(Status.FORBIDDEN).entity(toMap(msg, null)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Deletes an object by id and all associated objects specified by 'others'
     *
     * @param id
     * @param others
     * @return
     */
    protected Response delete(long id, Map<ResourceType, BaseModel[]> others) {
        // Responds exactly as delete(long) does; the others map goes to the service unchanged
        // together with the id.
        logger.debug("Deleting {} with id as {} with others {}...", type.toString(), id, others);
        try {
            metaDataService.delete(SecurityUtils.getSubject(), type, id, others);
            logger.debug("Deleted {} with id as {} with others {}...", type.toString(), id, others);
            return Response.ok().build();
        } catch (MetaDataException e) {
            String msg = String.format("could not delete %s with id as %s", type.toString(), id);
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (ElementNotFoundException e) {
            logger.error(String.format("could not find %s with id as %s to delete", type.toString(), id), e);
            return Response.status(Status.NOT_FOUND).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to delete %s[id=%s]", type.toString(), id);
            logger.error(msg, e);
            return Response.status(Status.FORBIDDEN).entity(toMap(msg, null)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Resets an element to its original configuration
     *
     * @param id
     * @return
     */
    public Response reset(long id) {
        logger.debug("Resetting {} with id as {}...", type.toString(), id);
        try {
            // The 200 body is whatever element the service returns from the reset.
            T originalAsset = metaDataService.reset(SecurityUtils.getSubject(), type, id);
            logger.debug("Resetted {} with id as {}...", type.toString(), id);
            return Response.ok().entity(originalAsset).build();
        } catch (MetaDataException e) {
            String msg = String.format("could not reset %s with id as %s", type.toString(), id);
            logger.error(msg, e);
            return Response.serverError().entity(toMap(msg, e)).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (ElementNotFoundException e) {
            logger.error(String.format("could not find %s with id as %s to reset", type.toString(), id), e);
            return Response.status(Status.NOT_FOUND).build();
        } catch (UnauthorizedException e) {
            String msg = String.format("Not authorized to reset %s[id=%s]", type.toString(), id);
            logger.error(msg, e);
            return Response.status(Status.FORBIDDEN).entity(toMap(msg, null)).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
    }
}
