package com.melnodor.liveview.client;

/**
 * What a connection is made from: the server's URI (lv://host:port or lvs://host:port, with an
 * optional ?client-info=...), the user and password (or user:password@ in the URI) and a listener
 * told when the connection closes.
 */
public class ConnectionConfig {
    private String uri;
    private String username;
    private String password;
    private ConnectionListener listener;

    public String getUri() {
        return uri;
    }

    public ConnectionConfig setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public ConnectionConfig setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ConnectionConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public ConnectionListener getListener() {
        return listener;
    }

    public ConnectionConfig setListener(ConnectionListener listener) {
        this.listener = listener;
        return this;
    }
}
