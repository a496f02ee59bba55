/*
 * Stand-in for the engine's sort direction of an order-by element.
 */
package com.melnodor.sb.qt.runtime;

public enum Direction {
    ASCENDING, DESCENDING
}
