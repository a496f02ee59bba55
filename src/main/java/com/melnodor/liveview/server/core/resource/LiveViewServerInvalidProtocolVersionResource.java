/*
 * Answers client requests whose protocol version is the single digit 0 or 2 to 9 with a
 * PROTOCOL_VERSION_NOT_SUPPORTED error naming that version, in XML or JSON.
 */
package com.melnodor.liveview.server.core.resource;

import static com.melnodor.liveview.server.core.resource.LiveViewServerResource.handleError;

import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.internal.protocol.jaxb.Response;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

@Component
@Path("client/{version : [023456789]}")
public class LiveViewServerInvalidProtocolVersionResource {

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("{url}.xml")
    public com.melnodor.liveview.internal.protocol.jaxb.Response invalidXml(@PathParam("version") final String version) {
        return handleError(LiveViewExceptionType.PROTOCOL_VERSION_NOT_SUPPORTED.error(version));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{url}.json")
    public com.melnodor.liveview.internal.protocol.jaxb.Response invalidJson(@PathParam("version") final String version) {
        // Returns the same error object as the XML variant; only the produced media type differs.
        return invalidXml(version);
    }
}
