package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.liveview.server.auth.SharedWebSecurityManager;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;

/**
 * An authenticated subject acting as the emulated principal, so that every permission check made
 * while it is bound asks about that principal. It shares the original subject's session, if any, and
 * never creates one.
 */
public class EmulatingSubject extends DelegatingSubject {

    private static final String REALM_NAME = "lvweb-emulation";

    public EmulatingSubject(SharedWebSecurityManager securityManager, String remoteHost, Subject original,
        String emulatedPrincipal) {
        super(new SimplePrincipalCollection(emulatedPrincipal, REALM_NAME), true, remoteHost,
            original == null ? null : original.getSession(false), false, securityManager);
    }
}
