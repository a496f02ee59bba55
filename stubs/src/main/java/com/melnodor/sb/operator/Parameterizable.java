/*
 * Stand-in for the engine's marker of operators whose bean properties the host sets.
 */
package com.melnodor.sb.operator;

public interface Parameterizable {
}
