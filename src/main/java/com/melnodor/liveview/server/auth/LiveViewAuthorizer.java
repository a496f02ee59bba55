package com.melnodor.liveview.server.auth;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * A <code>LiveViewAuthorizer</code> provides a finer grained set of methods over
 * a default Shiro Realm.
 */
public interface LiveViewAuthorizer {

    /**
     * Returns <code>true</code> if the user represented by the given subjectPrincipal is permitted to perform an
     * action or access a resource summarized by the specified Permission.
     *
     * @param subjectPrincipal the application-specific subject/user identifier.
     * @param permission       the Permission the subject is being checked for.
     * @return <code>true</code> if the user associated with the given principal is permitted
     *         to perform an action or access a resource summarized by the specified permission.
     */

    public boolean isPermitted(PrincipalCollection subjectPrincipal, Permission permission);

    /**
     * Asks the authorization subsystem whether each of a group of permissions is allowed.
     * @param subjectPrincipal the subject who's permissions are being checked
     * @param permissions the permissions to check
     * @return for each permission, true if it is allowed
     */
    public boolean[] isPermitted(PrincipalCollection subjectPrincipal, List<Permission> permissions);

    /**
     * Asks the authorization subsystem whether all permissions in the collection are allowed.
     * @param subjectPrincipal the subject who's permissions are being checked
     * @param permissions the permissions to check
     * @return true if all of the permissions are allowed
     */
    public boolean isPermittedAll(PrincipalCollection subjectPrincipal, Collection<Permission> permissions);

    /**
     * Called to shutdown the LiveView authorizer.
     */
    public void shutdown();
}
