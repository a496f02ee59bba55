package com.melnodor.liveview.server.core.rest;

import javax.ws.rs.core.Response;

/**
 * HTTP statuses that {@link Response.Status} does not name.
 */
public enum AdvancedStatus implements Response.StatusType {
	/** The request was well formed but its content could not be processed (a bad query, a bad rule). */
	UNPROCESSABLE_ENTITY(422, "Unprocessable Entity");

	private final int code;
	private final String reason;

	AdvancedStatus(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	@Override
	public int getStatusCode() {
		return code;
	}

	@Override
	public Response.Status.Family getFamily() {
		return Response.Status.Family.familyOf(code);
	}

	@Override
	public String getReasonPhrase() {
		return reason;
	}
}
