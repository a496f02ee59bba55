/*
 * Stand-in for the data grid's settings of a member joining a metaspace. The in-process grid
 * keeps the member name (it tells members apart) and the authentication callback; it needs no
 * discovery, transport or store, so those settings are not kept.
 */
package com.tibco.as.space;

import com.tibco.as.space.security.AuthenticationCallback;

public final class MemberDef {
    private String memberName;
    private AuthenticationCallback authenticationCallback;

    public static MemberDef create() { return new MemberDef(); }

    public MemberDef setMemberName(String memberName) { this.memberName = memberName; return this; }
    public MemberDef setDiscovery(String discovery) { return this; }
    public MemberDef setListen(String listen) { return this; }
    public MemberDef setRxBufferSize(int size) { return this; }
    public MemberDef setTransportThreadCount(int count) { return this; }
    public MemberDef setDataStore(String dataStore) { return this; }
    public MemberDef setSecurityPolicyFile(String file) { return this; }
    public MemberDef setSecurityTokenFile(String file) { return this; }
    public MemberDef setAuthenticationCallback(AuthenticationCallback callback) { this.authenticationCallback = callback; return this; }
    public MemberDef setIdentityPassword(char[] password) { return this; }

    public String getMemberName() { return memberName; }
    public AuthenticationCallback getAuthenticationCallback() { return authenticationCallback; }
}
