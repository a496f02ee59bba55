/*
 * Lifecycle states a table provider passes through, including a pending restart.
 */
package com.melnodor.liveview.server.table.plugin;

public enum TableProviderStatus
{
    CONSTRUCTED,
    INITIALIZED,
    RUNNING,
    SHUTTING_DOWN,
    NEEDS_RESTART;
}
