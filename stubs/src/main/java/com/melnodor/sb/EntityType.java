/*
 * Stand-in for the engine's kinds of entities that a client can list.
 */
package com.melnodor.sb;

public enum EntityType {
    CONTAINER, INPUT_STREAMS, OUTPUT_STREAMS, TABLE_CONCRETE
}
