package com.melnodor.liveview.client.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Steps that run only while there is a value: each step gets the value of the one before and a
 * null ends the chain.
 */
public final class Nullable {

    private Nullable() {
    }

    public static <T> void doBind(T value, Consumer<? super T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    public static <T, U> void doBind(T value, Function<? super T, ? extends U> step, Consumer<? super U> action) {
        doBind(value, v -> doBind(step.apply(v), action));
    }

    public static <T, U, V> void doBind(T value, Function<? super T, ? extends U> step1,
            Function<? super U, ? extends V> step2, Consumer<? super V> action) {
        doBind(value, step1, u -> doBind(step2.apply(u), action));
    }

    /**
     * Runs the action on a value that must be there.
     *
     * @throws IllegalArgumentException when the value is null
     */
    public static <T> void unwrap(T value, Consumer<? super T> action) {
        if (value == null) {
            throw new IllegalArgumentException("no value");
        }
        action.accept(value);
    }
}
