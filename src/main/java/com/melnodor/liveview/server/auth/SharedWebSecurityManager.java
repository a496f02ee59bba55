/*
 * Implements Shiro's WebSecurityManager by forwarding each call to one static delegate, so every
 * instance, however created, acts on the same security manager.
 * LiveViewSecurityUtils.setSecurityManager assigns that delegate, and this must happen before any
 * method here is called, or the call throws NullPointerException. No method adds logic: arguments
 * go through untouched, and results and exceptions from the delegate come back unchanged.
 */
package com.melnodor.liveview.server.auth;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.mgt.SessionContext;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.SubjectContext;
import org.apache.shiro.web.mgt.WebSecurityManager;

/**
 * Wrapper that delegates every call to a single shared {@link WebSecurityManager},
 * set through {@link LiveViewSecurityUtils}, so that every user of this class
 * works with the same security manager.
 */
public class SharedWebSecurityManager implements WebSecurityManager {

    /**
     * Static and package-private so LiveViewSecurityUtils can assign it and all instances read the
     * same value; it stays null until then.
     */
    static WebSecurityManager webSecurityManager;

    @Override
    public Subject login(Subject subject, AuthenticationToken authenticationToken) throws AuthenticationException {
        // A failed login surfaces as the delegate's AuthenticationException, not caught here.
        return webSecurityManager.login(subject, authenticationToken);
    }

    @Override
    public void logout(Subject subject) {
        // Ending the subject's session and state is left entirely to the delegate.
        webSecurityManager.logout(subject);
    }

    @Override
    public Subject createSubject(SubjectContext context) {
        // Subjects built here come from the shared manager, so they carry its realms and session
        // handling.
        return webSecurityManager.createSubject(context);
    }

    @Override
    public AuthenticationInfo authenticate(AuthenticationToken authenticationToken) throws AuthenticationException {
        // Returns the delegate's AuthenticationInfo as is; failure is reported only by its
        // exception.
        return webSecurityManager.authenticate(authenticationToken);
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, String permission) {
        // String form; how the string becomes a Permission is the delegate's rule.
        return webSecurityManager.isPermitted(principals, permission);
    }

    @Override
    public boolean isPermitted(PrincipalCollection subjectPrincipal, Permission permission) {
        return webSecurityManager.isPermitted(subjectPrincipal, permission);
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection subjectPrincipal, String... permissions) {
        // The returned array follows the order of the given strings, one entry per permission.
        return webSecurityManager.isPermitted(subjectPrincipal, permissions);
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection subjectPrincipal, List<Permission> permissions) {
        // One result per list entry, in list order, as the delegate computes them.
        return webSecurityManager.isPermitted(subjectPrincipal, permissions);
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection subjectPrincipal, String... permissions) {
        // True only if the delegate grants every string permission.
        return webSecurityManager.isPermittedAll(subjectPrincipal, permissions);
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection subjectPrincipal, Collection<Permission> permissions) {
        return webSecurityManager.isPermittedAll(subjectPrincipal, permissions);
    }

    @Override
    public void checkPermission(PrincipalCollection subjectPrincipal, String permission) throws AuthorizationException {
        // The check* methods return nothing; a denial is reported only as the delegate's
        // AuthorizationException.
        webSecurityManager.checkPermission(subjectPrincipal, permission);
    }

    @Override
    public void checkPermission(PrincipalCollection subjectPrincipal, Permission permission) throws AuthorizationException {
        webSecurityManager.checkPermission(subjectPrincipal, permission);
    }

    @Override
    public void checkPermissions(PrincipalCollection subjectPrincipal, String... permissions) throws AuthorizationException {
        webSecurityManager.checkPermissions(subjectPrincipal, permissions);
    }

    @Override
    public void checkPermissions(PrincipalCollection subjectPrincipal, Collection<Permission> permissions) throws AuthorizationException {
        webSecurityManager.checkPermissions(subjectPrincipal, permissions);
    }

    @Override
    public boolean hasRole(PrincipalCollection subjectPrincipal, String roleIdentifier) {
        return webSecurityManager.hasRole(subjectPrincipal, roleIdentifier);
    }

    @Override
    public boolean[] hasRoles(PrincipalCollection subjectPrincipal, List<String> roleIdentifiers) {
        // One boolean per role name, in list order.
        return webSecurityManager.hasRoles(subjectPrincipal, roleIdentifiers);
    }

    @Override
    public boolean hasAllRoles(PrincipalCollection subjectPrincipal, Collection<String> roleIdentifiers) {
        // True only when the delegate finds every listed role.
        return webSecurityManager.hasAllRoles(subjectPrincipal, roleIdentifiers);
    }

    @Override
    public void checkRole(PrincipalCollection subjectPrincipal, String roleIdentifier) throws AuthorizationException {
        webSecurityManager.checkRole(subjectPrincipal, roleIdentifier);
    }

    @Override
    public void checkRoles(PrincipalCollection subjectPrincipal, Collection<String> roleIdentifiers) throws AuthorizationException {
        webSecurityManager.checkRoles(subjectPrincipal, roleIdentifiers);
    }

    @Override
    public void checkRoles(PrincipalCollection subjectPrincipal, String... roleIdentifiers) throws AuthorizationException {
        webSecurityManager.checkRoles(subjectPrincipal, roleIdentifiers);
    }

    @Override
    public Session start(SessionContext context) {
        // Sessions are created and looked up by the shared manager, so every instance sees the
        // same sessions.
        return webSecurityManager.start(context);
    }

    @Override
    public Session getSession(SessionKey key) throws SessionException {
        // A missing or invalid key surfaces as the delegate's SessionException.
        return webSecurityManager.getSession(key);
    }

    @Override
    public boolean isHttpSessionMode() {
        // Reports whether the shared manager keeps sessions in the servlet container rather than
        // managing them itself.
        return webSecurityManager.isHttpSessionMode();
    }
}
