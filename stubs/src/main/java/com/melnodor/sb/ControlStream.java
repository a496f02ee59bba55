/*
 * Stand-in for the engine's control stream ("system.control"): the subsystems whose events it
 * carries in its "subsystem" field.
 */
package com.melnodor.sb;

public final class ControlStream {

    public enum Subsystems {
        CONTAINER
    }

    private ControlStream() {
    }
}
