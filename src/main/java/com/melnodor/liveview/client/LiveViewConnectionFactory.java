package com.melnodor.liveview.client;

import com.melnodor.liveview.client.internal.ws.BinaryStreamingConnection;

/**
 * Opens connections to a server.
 */
public final class LiveViewConnectionFactory {

    private LiveViewConnectionFactory() {
    }

    /**
     * @param uri lv://[user:password@]host[:port][?client-info=text], or lvs:// for TLS
     * @throws LiveViewException INVALID_CONNECT_URI for a URI of another form, else what the
     *         server answered
     */
    public static LiveViewConnection getConnection(String uri) throws LiveViewException {
        return getConnection(new ConnectionConfig().setUri(uri));
    }

    public static LiveViewConnection getConnection(String uri, String username, String password)
            throws LiveViewException {
        return getConnection(new ConnectionConfig().setUri(uri).setUsername(username).setPassword(password));
    }

    public static LiveViewConnection getConnection(ConnectionConfig config) throws LiveViewException {
        return new BinaryStreamingConnection(config);
    }
}
