/*
 * Forwards the OpenID Connect initiate, callback and provider-list endpoints to the Shiro realm
 * named by the liveview.authentication.realm.name system property. Each endpoint goes through
 * getOIDCRealm, which resolves that realm and caches it. If the realm is not an OIDCRealm, the
 * endpoint returns 204 No Content without calling the realm.
 */
package com.melnodor.liveview.server.core.resource;

import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.realm.AuthorizingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("oidc")
public class LiveviewServerOIDCResource {

	private static final Logger LOG = LoggerFactory.getLogger(LiveviewServerOIDCResource.class);
	private static final String NO_OIDC_REALM_EXIST = "no OIDC realm available";

	/**
	 * Cached after the first successful lookup; stays null while no OIDC realm is found, so each
	 * later request repeats the lookup.
	 */
	private OIDCRealm oidcRealm;

	/**
	 * The supplier runs only after oidcRealm has been set, because the endpoint lambdas read the
	 * field rather than a local.
	 */
	private Response getOIDCRealm(Supplier<Response> supplier) {
		String liveviewAuthRealmName = System.getProperty("liveview.authentication.realm.name");
		// The assert runs only when assertions are enabled; otherwise a missing property goes to
		// the registry lookup as null.
		assert (liveviewAuthRealmName != null) : "System property liveview.authentication.realm.name not set properly.";
		if (oidcRealm == null) {
			AuthorizingRealm authorizingRealm = ShiroRealmRegistry.getInstance().getRealm(liveviewAuthRealmName);
			if (!(authorizingRealm instanceof OIDCRealm)) {
				// no OIDCRealm there. Respond with a specific response type.
				LOG.warn(NO_OIDC_REALM_EXIST);
				return Response.status(Response.Status.NO_CONTENT).build();
			}
			oidcRealm = (OIDCRealm) authorizingRealm;
		}
		return supplier.get();
	}

	@GET
	@Path("initiate")
	public Response onOIDCInitiate(@QueryParam("identity-provider-name") String identityProviderName,
			@QueryParam("redirect-url") String redirectUrl, @Context HttpServletRequest request) {
		LOG.debug("onOIDCInitiate");
		return getOIDCRealm(() -> oidcRealm.onOIDCInitiate(identityProviderName, request, redirectUrl));
	}

	@GET
	@Path("callback")
	public Response onOIDCCallback(@QueryParam("state") String state, @Context HttpServletRequest request) {
		LOG.debug("onOIDCCallback");
		return getOIDCRealm(() -> oidcRealm.onOIDCCallback(state, request));
	}

	@GET
	@Path("providers")
	public Response onGetProviders() {
		LOG.debug("onGetProviders");
		return getOIDCRealm(() -> oidcRealm.onGetProviders());
	}

}
