/*
 * Stand-in for the data grid's settings of a member joining a metaspace. The in-process grid
 * keeps them (the member name tells members apart); it needs no discovery, transport or store.
 */
package com.tibco.as.space;

import com.tibco.as.space.security.AuthenticationCallback;

public final class MemberDef {
    private String memberName;
    private String discovery;
    private String listen;
    private int rxBufferSize;
    private int transportThreadCount;
    private String dataStore;
    private String securityPolicyFile;
    private String securityTokenFile;
    private AuthenticationCallback authenticationCallback;
    private char[] identityPassword;

    public static MemberDef create() { return new MemberDef(); }

    public MemberDef setMemberName(String memberName) { this.memberName = memberName; return this; }
    public MemberDef setDiscovery(String discovery) { this.discovery = discovery; return this; }
    public MemberDef setListen(String listen) { this.listen = listen; return this; }
    public MemberDef setRxBufferSize(int size) { this.rxBufferSize = size; return this; }
    public MemberDef setTransportThreadCount(int count) { this.transportThreadCount = count; return this; }
    public MemberDef setDataStore(String dataStore) { this.dataStore = dataStore; return this; }
    public MemberDef setSecurityPolicyFile(String file) { this.securityPolicyFile = file; return this; }
    public MemberDef setSecurityTokenFile(String file) { this.securityTokenFile = file; return this; }
    public MemberDef setAuthenticationCallback(AuthenticationCallback callback) { this.authenticationCallback = callback; return this; }
    public MemberDef setIdentityPassword(char[] password) { this.identityPassword = password; return this; }

    public String getMemberName() { return memberName; }
    public String getDiscovery() { return discovery; }
    public AuthenticationCallback getAuthenticationCallback() { return authenticationCallback; }
}
