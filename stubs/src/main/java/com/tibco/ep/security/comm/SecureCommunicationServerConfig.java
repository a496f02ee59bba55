/*
 * Stand-in for the node's secure communication (TLS) settings of a server: key store, trust store,
 * client authentication, and how user names are read from client certificates.
 */
package com.tibco.ep.security.comm;

import java.util.Map;

public interface SecureCommunicationServerConfig {
    String getName();

    String getKeyStore();

    String getKeyStorePassword();

    String getKeyStoreType();

    String getKeyPassword();

    String getTrustStore();

    String getTrustStorePassword();

    String getTrustStoreType();

    boolean isRequireClientAuthentication();

    /** null: no explicit list. */
    String[] getIncludedCipherSuites();

    String[] getExcludedCipherSuitePatterns();

    String[] getIncludedProtocols();

    String[] getExcludedProtocolPatterns();

    String[] getUserNameObjectIdentifierSearchPath();

    Map<String, String> getSubjectNameElementToUserNameMapping();
}
