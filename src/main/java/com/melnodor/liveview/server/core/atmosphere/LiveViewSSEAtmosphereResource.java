/*
 * Serves table tuple streams to SSE clients through Atmosphere. Both GET endpoints optionally add
 * a proxy-buffering header, resolve the client id and call doSse: "live" asks for snapshot plus
 * continuous data, and "continuous" asks for continuous data only. doSse rejects any non-SSE
 * transport, then runs the query on the static server and passes it a callback. That callback
 * attaches a broadcaster named after the query's listener and registers that listener on the
 * resource. When the query call returns a response builder, its entity is broadcast through a
 * separate, randomly named broadcaster once the resource suspends.
 */
package com.melnodor.liveview.server.core.atmosphere;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.core.rest.LiveViewServerRESTResource;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.atmosphere.annotation.Suspend;
import org.atmosphere.config.service.AtmosphereService;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.AtmosphereResourceEventListener;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor;
import org.atmosphere.interceptor.HeartbeatInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AtmosphereService(dispatch = true, 
		path = "/streaming/tables/{tablename}/tuples*",
        interceptors = {AtmosphereResourceLifecycleInterceptor.class, HeartbeatInterceptor.class}, 
        servlet="org.glassfish.jersey.servlet.ServletContainer")
@Path("/tables/{tablename}/tuples")
@Produces("application/json")
public class LiveViewSSEAtmosphereResource {
    private static final Logger LOG = LoggerFactory.getLogger(LiveViewSSEAtmosphereResource.class);
    
    // This static field is shared by all instances and is set only by the one-argument constructor
    // with a non-null value. Instances made with the no-argument constructor rely on an earlier
    // construction having set it.
    private static LiveViewServer server;
    public LiveViewSSEAtmosphereResource(LiveViewServer servers) {
		if (servers!=null) server = servers;
	}

	public LiveViewSSEAtmosphereResource() {
	}

	@GET
	@Path("/live")
	@Suspend(contentType="application/json")
	public Response doLive(@PathParam("tablename") String tablename,
			@QueryParam ("query") String query,
			@QueryParam ("client-info") String clientid,
        	@DefaultValue("false") @QueryParam("include-internal") boolean includeInternal,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
			) throws LiveViewException, InterruptedException, IOException, ServletException {
		// The header is added unless the configured value is the literal string "NULL".
		if (!LiveViewProperties.Server.X_ACCEL_BUFFERING.equals("NULL")) resp.addHeader("X-Accel-Buffering", LiveViewProperties.Server.X_ACCEL_BUFFERING);
    	clientid = LiveViewServerRESTResource.extractid(clientid, request);
		return doSse(tablename,query,clientid,includeInternal,request, resp, LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
	}
	@GET
	@Path("/continuous")
    @Suspend(contentType="application/json")
	public Response doContinuous(@PathParam("tablename") String tablename,
			@QueryParam ("query") String query,
			@QueryParam ("client-info") String clientid,
        	@DefaultValue("false") @QueryParam("include-internal") boolean includeInternal,
			@Context HttpServletRequest request,
			@Context HttpServletResponse resp
			) throws LiveViewException, InterruptedException, IOException, ServletException {
		if (!LiveViewProperties.Server.X_ACCEL_BUFFERING.equals("NULL")) resp.addHeader("X-Accel-Buffering", LiveViewProperties.Server.X_ACCEL_BUFFERING);
    	clientid = LiveViewServerRESTResource.extractid(clientid, request);
		return doSse(tablename,query,clientid,includeInternal,request, resp, LiveViewQueryType.CONTINUOUS);
	}

	private Response doSse(String tablename, String query, 
			String clientInfo, 
			boolean includeInternal,
			HttpServletRequest request,
			HttpServletResponse resp,
			LiveViewQueryType type
			)
			throws LiveViewException, InterruptedException,
			JsonProcessingException {
		// Logs the table name and query.
		LOG.debug("Received SSE subscribe request from clientId[{}] with channelId[{}]",
                tablename,
                query);
	
		AtmosphereResource r = 
				(AtmosphereResource) request.getAttribute("org.atmosphere.cpr.AtmosphereResource"); 
		// Transports other than SSE get a 400 with a text body and are never suspended.
		if (r.transport() != AtmosphereResource.TRANSPORT.SSE) {
			return Response.status(Response.Status.BAD_REQUEST).entity("SSE is the only thing supported").build();
		}
		
		
		// The callback receives el, which is registered as a listener and whose string form names
		// the broadcaster, and cb, which receives the servlet response. Because lookup uses
		// create=true, the same el string always resolves to the same broadcaster.
		Response.ResponseBuilder res = server.APIv1_doQuery(tablename, query, clientInfo, includeInternal, type,false,
				(el,cb) -> { 
					Broadcaster b1 = r.getAtmosphereConfig().getBroadcasterFactory().lookup(el.toString(), true);
					r.setBroadcaster(b1);
					r.addEventListener(el);
					cb.accept(resp);
					return b1;
				}
			);
		// Clear any Set-Cookie header on the response
		resp.setHeader("Set-Cookie", null);
		if (res!=null) {
			// A fresh UUID name gives this response its own broadcaster, which no other subscriber
			// shares.
			final Broadcaster b = r.getAtmosphereConfig().getBroadcasterFactory().lookup(UUID.randomUUID().toString(), true);
			r.setBroadcaster(b);
			r.addEventListener(new AtmosphereResourceEventListener() {
				@Override
				public void onPreSuspend(AtmosphereResourceEvent event) {
				}
				
				@Override
				public void onThrowable(AtmosphereResourceEvent event) {
				}
				
				@Override
				public void onSuspend(AtmosphereResourceEvent event) {
					// This runs after r.suspend() below, so the built entity is sent only once the
					// connection is held open.
					b.broadcast((res.build()).getEntity());
				}
				
				@Override
				public void onResume(AtmosphereResourceEvent event) {
				}
				
				@Override
				public void onHeartbeat(AtmosphereResourceEvent event) {
				}
				
				@Override
				public void onDisconnect(AtmosphereResourceEvent event) {
					// The private broadcaster is destroyed on either disconnect or close.
					b.destroy();
				}
				
				@Override
				public void onClose(AtmosphereResourceEvent event) {
					b.destroy();
				}
				
				@Override
				public void onBroadcast(AtmosphereResourceEvent event) {
				}
			});
		}
		
		// Output flows through the suspended resource and its broadcasters, so the method returns
		// null instead of a Response.
		r.suspend();
		return null;
	}
}
