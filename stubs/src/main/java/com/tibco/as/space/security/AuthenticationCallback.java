/*
 * Stand-in for the data grid's callback that supplies a member's credentials.
 */
package com.tibco.as.space.security;

public interface AuthenticationCallback {
    void createUserCredential(AuthenticationInfo info);

    void onCleanup();
}
