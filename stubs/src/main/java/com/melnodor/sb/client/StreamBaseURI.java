/*
 * Stand-in for the engine's URI: sb://[user[:password]@]host[:port][/container][;user=u;password=p].
 */
package com.melnodor.sb.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamBaseURI {
    public static final int DEFAULT_PORT = 10000;
    private static final Pattern FORM = Pattern.compile(
            "(sbs?)://(?:([^:@/;]*)(?::([^@/;]*))?@)?([^:/;@]+)(?::(\\d+))?(?:/([^;]*))?((?:;[^;=]+=[^;]*)*)");

    private final String scheme;
    private final String host;
    private final int port;
    private final String container;
    private final String user;
    private final String password;

    public StreamBaseURI(String uri) throws URIException {
        Matcher m = uri == null ? null : FORM.matcher(uri.trim());
        if (m == null || !m.matches()) {
            throw new URIException("not a valid engine URI: " + uri);
        }
        scheme = m.group(1);
        host = m.group(4);
        port = m.group(5) == null ? DEFAULT_PORT : Integer.parseInt(m.group(5));
        container = m.group(6) == null || m.group(6).isEmpty() ? null : m.group(6);
        String u = m.group(2), p = m.group(3);
        for (String param : m.group(7).split(";")) {
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).equals("user")) {
                u = param.substring(eq + 1);
            } else if (eq > 0 && param.substring(0, eq).equals("password")) {
                p = param.substring(eq + 1);
            }
        }
        user = u == null || u.isEmpty() ? null : u;
        password = p;
    }

    public StreamBaseURI(String host, int port) {
        this("sb", host, port, null, null, null);
    }

    private StreamBaseURI(String scheme, String host, int port, String container, String user, String password) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.container = container;
        this.user = user;
        this.password = password;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    /** The container named after the host and port, or null. */
    public String getContainer() { return container; }
    public String getUser() { return user; }

    /** The same engine without a container. */
    public StreamBaseURI getBaseURI() {
        return new StreamBaseURI(scheme, host, port, null, user, password);
    }

    /** The URI with the given container (null or "" for none), with or without the credentials. */
    public String toString(String container, boolean withUser, boolean withPassword) {
        StringBuilder sb = new StringBuilder(scheme).append("://").append(host).append(':').append(port);
        if (container != null && !container.isEmpty()) {
            sb.append('/').append(container);
        }
        if (withUser && user != null) {
            sb.append(";user=").append(user);
        }
        if (withPassword && password != null) {
            sb.append(";password=").append(password);
        }
        return sb.toString();
    }

    /** The URI with its password hidden. */
    public String safeString() {
        return toString(container, true, false) + (password == null ? "" : ";password=*****");
    }

    @Override
    public String toString() {
        return toString(container, true, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamBaseURI && o.toString().equals(toString());
    }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
