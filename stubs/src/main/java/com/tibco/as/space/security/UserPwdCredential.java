/*
 * Stand-in for the data grid's user and password credential.
 */
package com.tibco.as.space.security;

public final class UserPwdCredential {
    private String domain;
    private String userName;
    private char[] password;

    public void setDomain(String domain) { this.domain = domain; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setPassword(char[] password) { this.password = password; }

    public String getDomain() { return domain; }
    public String getUserName() { return userName; }
    public char[] getPassword() { return password; }
}
