/*
 * Stand-in for the engine client's connection settings.
 */
package com.melnodor.sb.client;

public class ClientSettings {
    private final boolean haEnabled;
    private int xmlRpcTimeoutMS = 5000;

    public ClientSettings() { this(false); }

    public ClientSettings(boolean haEnabled) { this.haEnabled = haEnabled; }

    public boolean isHaEnabled() { return haEnabled; }

    public int getXmlRpcTimeoutMS() { return xmlRpcTimeoutMS; }

    public void setXmlRpcTimeoutMS(int timeout) { this.xmlRpcTimeoutMS = timeout; }
}
