/*
 * Stand-in for the engine's wire protocol constants: the version of the binary tuple form that
 * Tuple.serialize writes and Schema.createReadOnlyTuple reads.
 */
package com.melnodor.sb.client.packet;

public final class Protocol {
    public static final int PROTOCOL_VERSION = 1;

    private Protocol() {
    }
}
