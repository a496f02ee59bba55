/*
 * Stand-in for the data grid's request for credentials: the method, and the credential to fill in.
 */
package com.tibco.as.space.security;

public final class AuthenticationInfo {
    public enum Method {
        USERPWD
    }

    private final UserPwdCredential credential = new UserPwdCredential();

    public Method getAuthenticationMethod() { return Method.USERPWD; }

    public Object getUserCredential() { return credential; }
}
