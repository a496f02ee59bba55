package com.melnodor.liveview.server.util;

/**
 * A mutable holder, so that a lambda can hand a value out to the code that runs it.
 *
 * @param <T> the type of the value held
 */
public class Box<T> {

    public T value;

    public Box() {
    }

    public Box(T value) {
        this.value = value;
    }
}
