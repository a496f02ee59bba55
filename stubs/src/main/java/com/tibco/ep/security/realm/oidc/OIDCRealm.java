/*
 * Stand-in for the node's OpenID Connect realm, a sign-in service that is not rebuilt here: a plain
 * realm whose users and roles come from its Shiro INI file and whose identity providers come from
 * its [oidc] section (provider name = the provider's authorization endpoint). Initiating sends the
 * browser to the provider's endpoint with a fresh state; the callback accepts only a state it
 * handed out, once, and sends the browser back to the redirect URL given at the start. No tokens
 * are exchanged with a provider.
 */
package com.tibco.ep.security.realm.oidc;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.shiro.config.Ini;
import org.apache.shiro.realm.text.IniRealm;

public class OIDCRealm extends IniRealm {
    public static final String PROVIDERS_SECTION_NAME = "oidc";

    private final Map<String, String> providers;
    private final Map<String, String> redirects = new ConcurrentHashMap<>();

    public OIDCRealm(Ini ini) {
        super(ini);
        providers = new TreeMap<>(ini.getSection(PROVIDERS_SECTION_NAME));
    }

    /** Sends the browser to the named provider; the provider comes back to .../oidc/callback. */
    public Response onOIDCInitiate(String identityProviderName, HttpServletRequest request, String redirectUrl) {
        String endpoint = identityProviderName == null ? null : providers.get(identityProviderName);
        if (endpoint == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("unknown identity provider " + identityProviderName).build();
        }
        String state = UUID.randomUUID().toString();
        redirects.put(state, redirectUrl == null ? "/" : redirectUrl);
        String callback = request.getRequestURL().toString().replaceFirst("initiate$", "callback");
        return Response.status(Response.Status.FOUND).location(URI.create(endpoint + (endpoint.contains("?") ? "&" : "?")
                + "response_type=code&scope=openid&state=" + state
                + "&redirect_uri=" + URLEncoder.encode(callback, StandardCharsets.UTF_8))).build();
    }

    /** The provider's answer: back to where the sign-in started, or 401 for a state not handed out. */
    public Response onOIDCCallback(String state, HttpServletRequest request) {
        String redirect = state == null ? null : redirects.remove(state);
        if (redirect == null) {
            return Response.status(Response.Status.UNAUTHORIZED).entity("unknown state").build();
        }
        return Response.status(Response.Status.FOUND).location(URI.create(redirect)).build();
    }

    /** The names of the identity providers, as a JSON array. */
    public Response onGetProviders() {
        try {
            return Response.ok(new ObjectMapper().writeValueAsString(providers.keySet()), MediaType.APPLICATION_JSON).build();
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
