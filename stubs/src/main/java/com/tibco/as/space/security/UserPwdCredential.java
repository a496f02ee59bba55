/*
 * Stand-in for the data grid's user and password credential. The in-process grid checks no
 * credential, so what is set is not kept.
 */
package com.tibco.as.space.security;

public final class UserPwdCredential {
    public void setDomain(String domain) { }
    public void setUserName(String userName) { }
    public void setPassword(char[] password) { }
}
