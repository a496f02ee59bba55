/*
 * Stand-in for the node's factory of TLS contexts: an SSLContext from the key store and trust store
 * of a secure communication profile, with its protocols, cipher suites and client authentication.
 */
package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public final class SecureCommunicationContextFactory {
    private SecureCommunicationContextFactory() {
    }

    public static SSLContext createSSLContext(SecureCommunicationServerConfig config) {
        try {
            KeyManagerFactory kmf = null;
            if (config.getKeyStore() != null) {
                KeyStore ks = load(config.getKeyStore(), config.getKeyStoreType(), config.getKeyStorePassword());
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                String keyPassword = config.getKeyPassword() != null ? config.getKeyPassword() : config.getKeyStorePassword();
                kmf.init(ks, keyPassword == null ? null : keyPassword.toCharArray());
            }
            TrustManagerFactory tmf = null;
            if (config.getTrustStore() != null) {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load(config.getTrustStore(), config.getTrustStoreType(), config.getTrustStorePassword()));
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
            SSLParameters params = context.getDefaultSSLParameters();
            params.setNeedClientAuth(config.isRequireClientAuthentication());
            params.setProtocols(select(params.getProtocols(), config.getIncludedProtocols(), config.getExcludedProtocolPatterns()));
            params.setCipherSuites(select(params.getCipherSuites(), config.getIncludedCipherSuites(),
                    config.getExcludedCipherSuitePatterns()));
            return configured(context, params);
        } catch (Exception e) {
            throw new SecurityRuntimeException("cannot create the TLS context of " + config.getName() + ": " + e.getMessage(), e);
        }
    }

    private static KeyStore load(String path, String type, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, password == null ? null : password.toCharArray());
        }
        return ks;
    }

    private static String[] select(String[] all, String[] included, String[] excludedPatterns) {
        List<String> chosen = new ArrayList<>();
        for (String s : included != null ? included : all) {
            boolean excluded = false;
            for (String p : excludedPatterns == null ? new String[0] : excludedPatterns) {
                excluded |= s.matches(p);
            }
            if (!excluded) {
                chosen.add(s);
            }
        }
        return chosen.toArray(new String[0]);
    }

    /** The context with the profile's parameters as its defaults (they are what its users read). */
    private static SSLContext configured(SSLContext context, SSLParameters params) {
        return new SSLContext(new javax.net.ssl.SSLContextSpi() {
            // Calling init on the returned context does nothing, because this method ignores the
            // key managers, trust managers and random source passed in. A JDK provider's
            // SSLContext sets them on init. The returned context keeps the state of the wrapped
            // context built in createSSLContext.
            @Override
            protected void engineInit(javax.net.ssl.KeyManager[] km, javax.net.ssl.TrustManager[] tm,
                    java.security.SecureRandom sr) {
            }

            @Override
            protected javax.net.ssl.SSLSocketFactory engineGetSocketFactory() {
                return context.getSocketFactory();
            }

            @Override
            protected javax.net.ssl.SSLServerSocketFactory engineGetServerSocketFactory() {
                return context.getServerSocketFactory();
            }

            @Override
            protected javax.net.ssl.SSLEngine engineCreateSSLEngine() {
                javax.net.ssl.SSLEngine e = context.createSSLEngine();
                e.setSSLParameters(params);
                return e;
            }

            @Override
            protected javax.net.ssl.SSLEngine engineCreateSSLEngine(String host, int port) {
                javax.net.ssl.SSLEngine e = context.createSSLEngine(host, port);
                e.setSSLParameters(params);
                return e;
            }

            @Override
            protected javax.net.ssl.SSLSessionContext engineGetServerSessionContext() {
                return context.getServerSessionContext();
            }

            @Override
            protected javax.net.ssl.SSLSessionContext engineGetClientSessionContext() {
                return context.getClientSessionContext();
            }

            @Override
            protected SSLParameters engineGetDefaultSSLParameters() {
                return params;
            }

            @Override
            protected SSLParameters engineGetSupportedSSLParameters() {
                return context.getSupportedSSLParameters();
            }
        }, context.getProvider(), context.getProtocol()) {
        };
    }
}
