package com.melnodor.liveview.server.auth;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * This Realm uses a <code>LiveViewAuthorizer</code> for authorization checks instead of doing everything by string
 * permissions. As far as authentication is concerned, therefore, the LiveViewAuthorizerRealm does nothing.
 */
public final class LiveViewAuthorizerRealm extends AuthorizingRealm {

    /**
     * This single instance is created eagerly, and the private constructor keeps it the only one.
     */
    private static LiveViewAuthorizerRealm instance = new LiveViewAuthorizerRealm();
    /**
     * Iteration works on a snapshot, so adding or removing authorizers during a check does not
     * disturb it. Equal authorizers are held once.
     */
    private CopyOnWriteArraySet<LiveViewAuthorizer> authorizers = 
        new CopyOnWriteArraySet<LiveViewAuthorizer>();
    
    /**
     * Returns singleton instance.
     * @return the singleton instance
     */
    public static LiveViewAuthorizerRealm getInstance() {
        return instance;
    }
    
    private LiveViewAuthorizerRealm() {
    }
    
    /**
     * Adds an authorizer.
     */
    public final void addLiveViewAuthorizer(LiveViewAuthorizer authorizer) {
        authorizers.add(authorizer);
    }

    public final void removeLiveViewAuthorizer(LiveViewAuthorizer authorizer) {
        authorizers.remove(authorizer);
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection pc) {
        // Authorization is answered by the isPermitted methods below instead.
        return null;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken at) throws AuthenticationException {
        // This realm does no authentication.
        return null;
    }
    
    @Override
    public boolean isPermitted(PrincipalCollection subjectPrincipal, Permission permission) {
        // One granting authorizer is enough, and the first grant ends the loop.
        for(LiveViewAuthorizer authorizer : authorizers) {
            if(authorizer.isPermitted(subjectPrincipal, permission)) {
                return true;
            }
        }
        
        // If no authorizers exist, everything fails.
        return false;
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection subjectPrincipal, List<Permission> permissions) {
        // A null or empty list gives an empty array without asking any authorizer.
        if (permissions == null || permissions.size() == 0) {
            return new boolean[] {};
        }
        // A permission is granted if any authorizer grants it.
        boolean permits[] = new boolean[permissions.size()];
        Arrays.fill(permits, false);
        for (LiveViewAuthorizer authorizer : authorizers) {
            final boolean[] auth_permits = authorizer.isPermitted(subjectPrincipal, permissions);
            // Results are combined with OR index by index, so [false, true] and [true, false] give
            // [true, true].
            for (int i = 0; i < auth_permits.length; i++) {
                permits[i] = permits[i] || auth_permits[i];
            }
        }
        return permits;
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection subjectPrincipal, Collection<Permission> permissions) {
        // This is true only when a single authorizer grants every permission. Grants spread over
        // several authorizers are not combined.
        for(LiveViewAuthorizer authorizer : authorizers) {
            if(authorizer.isPermittedAll(subjectPrincipal, permissions)) {
                return true;
            }
        }
        
        // If no authorizers exist, everything fails.
        return false;
    }

    /**
     * Shutdown method.
     */
    public void shutdown() {
        // Every authorizer is shut down before the set is emptied. Afterwards every check returns
        // false until authorizers are added again.
        for(LiveViewAuthorizer authorizer : authorizers) {
            authorizer.shutdown();
        }
        authorizers.clear();
    }
}
