/*
 * Turns JAX-RS WebApplicationExceptions into responses: when the cause is a JAXB
 * UnmarshalException, a linked exception yields status 450 with its message, otherwise 400 with
 * the exception text; any other exception keeps its own response.
 */
package com.melnodor.liveview.server.core.resource;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.UnmarshalException;

@Provider
public final class UnMarshallerExceptionMapper implements ExceptionMapper<WebApplicationException> {
	@Override
	public Response toResponse(final WebApplicationException e) {

		if ((e.getCause() != null) && e.getCause() instanceof UnmarshalException) {

			final UnmarshalException ue = (UnmarshalException) e.getCause();
			if (ue.getLinkedException() != null) {
				// 450 is a custom status code
				return Response.status(450).entity(ue.getLinkedException().getMessage()).build();
			}
			return Response.status(Response.Status.BAD_REQUEST).entity(e.toString()).build();
		}
		return e.getResponse();
	}
}
