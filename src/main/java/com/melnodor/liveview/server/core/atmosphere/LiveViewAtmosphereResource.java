/*
 * Handles streaming subscribe requests through Atmosphere: each GET ties a client id and an
 * optional channel to that client's websockets session and to one Broadcaster, then suspends the
 * connection so data can be pushed through it. Broadcasters live in a static concurrent map keyed
 * by "clientId_channel" and shared by all requests. Creating an entry and removing it both happen
 * while holding the session's monitor. A listener attached to each request removes the map entry
 * when the connection closes or disconnects, and on disconnect it also closes that channel's
 * queries in the session.
 */
package com.melnodor.liveview.server.core.atmosphere;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.core.session.AbstractSession;
import com.melnodor.liveview.server.core.session.WebsocketsSession;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.atmosphere.config.service.AtmosphereService;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.AtmosphereResourceEventListener;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterFactory;
import org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The topic is the first path segment, and the channel is an optional "/word" group:
 * "/streaming/abc/ch1" gives topic "abc" and channel "/ch1", while "/streaming/abc" gives no
 * channel text.
 */
@AtmosphereService(dispatch = true, path = "/streaming/{topic}{channel : (/\\w+)?}",
                   interceptors = {AtmosphereResourceLifecycleInterceptor.class}, 
                   servlet="org.glassfish.jersey.servlet.ServletContainer")
@Path("/{topic}{channel : (/\\w+)?}")
@Produces("application/json")
public class LiveViewAtmosphereResource {
    // Channel name used when the request names none; it is not final.
    private static String DEFAULT_CHANNEL = "_default-channel";
    private static final Logger LOG = LoggerFactory.getLogger(LiveViewAtmosphereResource.class);
    // Shared by every request and session, with keys of the form "clientId_channelId", an initial
    // capacity of 256 and a concurrency level of 16.
    private static Map<String, Broadcaster> broadcasterMap = new ConcurrentHashMap<>(256, 0.75f, 16);
    
    @GET
    public void subscribe(@Context HttpServletRequest request,
                          @PathParam("topic") String clientId,
                          @PathParam("channel") String channelId) throws IOException {
        // Atmosphere stores the resource under this request attribute, and r is used without a
        // null check, so the request must arrive through the Atmosphere servlet.
        AtmosphereResource r = 
            (AtmosphereResource) request.getAttribute("org.atmosphere.cpr.AtmosphereResource");
        BroadcasterFactory broadcasterFactory = r.getAtmosphereConfig().getBroadcasterFactory();

        LOG.debug("Received Atmosphere subscribe request from clientId[{}] with channelId[{}]",
                  clientId,
                  channelId);

        // Drops the slash captured by the path pattern, so "/ch1" becomes "ch1".
        if (channelId != null && channelId.startsWith("/")) {
            channelId = channelId.substring(1);
        }
        
        // A null or whitespace-only channel falls back to the default: topic "abc" with no channel
        // gives the key "abc__default-channel".
        if(channelId == null) {
            channelId = DEFAULT_CHANNEL;
        } else if (channelId.trim().length() == 0) {
            channelId = DEFAULT_CHANNEL;
        }
        
        
        // Key example: client "abc" and channel "ch1" give "abc_ch1".
        StringBuilder bIdBuilder = new StringBuilder(clientId);
        bIdBuilder.append("_");
        bIdBuilder.append(channelId);
        String broadcasterID = bIdBuilder.toString();
        Broadcaster broadcaster = broadcasterMap.get(broadcasterID);

        // These may get set in the following try block if necessary
        AbstractSession session = null;
        WebsocketsSession wSession = null;
        try {
            session = LiveViewServer.getSession(clientId);
            // A null session also fails instanceof, so a missing session and a non-websockets
            // session both take the error path below.
            if(! (session instanceof WebsocketsSession)) {
                throw LiveViewExceptionType.USING_WEBSOCKETS_UNSUPERVISED.error();
            }
            wSession = (WebsocketsSession) session;
            // Synch while we lookup a broadcaster to make sure a full cleanup does not
            // happen in between.
            synchronized (wSession) {
                wSession.setLastRequest("Connected Atmosphere");
                // Someone might get a look in here while we were not holding the lock
                broadcaster = broadcasterMap.get(broadcasterID);
                // A missing or destroyed broadcaster is replaced. lookup with create=true returns
                // the factory's broadcaster for this id, creating it if needed, and the result is
                // stored in both the shared map and the session under this channel.
                if (broadcaster == null || broadcaster.isDestroyed()) {
                    broadcaster = broadcasterFactory.lookup(broadcasterID, true);
                    broadcasterMap.put(broadcasterID, broadcaster);
                    wSession.setBroadcaster(channelId, broadcaster);
                    LOG.debug("Created {} as a broadcaster for '{}'",
                              String.valueOf(broadcaster),
                              broadcasterID);
                    LOG.debug("Atmosphere subscribe from clientId[{}] with channelId[{}]",
                              clientId,
                              channelId);
                }
                else {
                    // In this branch the session's broadcaster for the channel is left as it was.
                    LOG.debug("Found {} as a broadcaster for '{} in the second attempt!'",
                              String.valueOf(broadcaster),
                              broadcasterID);
                }
            }
        }
        catch (LiveViewException e) {
            String msg = String.format("Failed Atmosphere subscribe: clientId '%s'.  Error was '%s'",
                                       clientId,
                                       e.getMessage());
            LOG.error(msg);
            // The session is closed only if it was found. The client then gets a 500 carrying the
            // message, and the method returns without suspending.
            if(session != null) {
                session.close();
            }
            r.getResponse().sendError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), msg);
            return;
        }
        
        // The listener is registered before suspend so that it sees the connection's later close
        // and disconnect events.
        r.setBroadcaster(broadcaster);
        r.addEventListener(new LiveViewAtmosphereResourceListener(wSession, channelId, broadcasterID));
        r.suspend();
    }
    
    // Carries the session, channel and map key needed for cleanup; only disconnect and close do
    // any work.
    private static class LiveViewAtmosphereResourceListener implements AtmosphereResourceEventListener {
        private WebsocketsSession wSession;
        private String channelId;
        private String broadcasterID;

         public LiveViewAtmosphereResourceListener (WebsocketsSession wSession, String channelId, String broadcasterID) {
            this.wSession = wSession;
            this.channelId = channelId;
            this.broadcasterID = broadcasterID;
        }

		@Override
		public void onPreSuspend(AtmosphereResourceEvent event) {}

		@Override
		public void onSuspend(AtmosphereResourceEvent event) {}

		@Override
		public void onResume(AtmosphereResourceEvent event) {}

		@Override
		public void onDisconnect(AtmosphereResourceEvent event) {
			// Queries for this channel are closed first, and then the map entry is removed.
			wSession.closeAllQueries(channelId);
			dropBroadcaster();
			
		}

		@Override
		public void onBroadcast(AtmosphereResourceEvent event) {}

		@Override
		public void onThrowable(AtmosphereResourceEvent event) {}

		@Override
		public void onClose(AtmosphereResourceEvent event) {
			// A plain close only removes the map entry and leaves the channel's queries open.
			dropBroadcaster();
		}

		@Override
		public void onHeartbeat(AtmosphereResourceEvent event) {}

		/**
		 * Removes only the map entry. It holds the same session monitor as subscribe, so the
		 * removal cannot land in the middle of subscribe's check-and-create step for that session.
		 */
		private void dropBroadcaster() {
			// Synch on the session so we don't have someone getting ready to give us a query
			// while we destroy the broadcaster.
			
			synchronized (wSession) {
                broadcasterMap.remove(broadcasterID);
			}
		}

    }
}
