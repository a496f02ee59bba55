/*
 * Stand-in for the engine's module: the scope of the streams it declares.
 */
package com.melnodor.sb.runtime;

public abstract class Module {

    public enum Scope {
        PUBLIC, PRIVATE
    }
}
