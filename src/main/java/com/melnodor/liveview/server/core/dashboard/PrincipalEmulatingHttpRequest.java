package com.melnodor.liveview.server.core.dashboard;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.shiro.subject.Subject;

/**
 * Wraps a request so that it names the emulated principal as its user instead of the one of the
 * original subject.
 */
public class PrincipalEmulatingHttpRequest extends HttpServletRequestWrapper {

    private final String emulatedPrincipal;

    public PrincipalEmulatingHttpRequest(HttpServletRequest request, Subject original, String emulatedPrincipal) {
        super(request);
        this.emulatedPrincipal = emulatedPrincipal;
    }

    @Override
    public String getRemoteUser() {
        return emulatedPrincipal;
    }

    @Override
    public Principal getUserPrincipal() {
        return () -> emulatedPrincipal;
    }
}
