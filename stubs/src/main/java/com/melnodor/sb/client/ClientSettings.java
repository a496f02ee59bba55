/*
 * Stand-in for the engine client's connection settings. The plain engine has no high-availability
 * peers and no XML-RPC channel: the settings are taken and change nothing.
 */
package com.melnodor.sb.client;

public class ClientSettings {
    public ClientSettings() { }

    public ClientSettings(boolean haEnabled) { }

    public void setXmlRpcTimeoutMS(int timeout) { }
}
