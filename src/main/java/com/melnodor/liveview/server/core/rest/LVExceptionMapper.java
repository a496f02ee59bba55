/*
 * Turns any LiveViewException that reaches JAX-RS uncaught into an UNPROCESSABLE_ENTITY response
 * whose JSON body is a failed ValidationResults carrying the exception message.
 */
package com.melnodor.liveview.server.core.rest;

import com.melnodor.liveview.client.LiveViewException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Mapper for catching LiveViewException that weren't caught elsewhere.
 */
@Provider
public class LVExceptionMapper implements ExceptionMapper<LiveViewException> {

	@Override
	public Response toResponse(LiveViewException exception) {
		// The one-argument constructor sets success to false, so the body reads as
		// {"success":false,"message":...}.
		return Response.status(AdvancedStatus.UNPROCESSABLE_ENTITY).entity(
			new LiveViewServerRESTResource.ValidationResults(exception.getMessage())
		).build();
	}

}
