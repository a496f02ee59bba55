package com.melnodor.liveview.client.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Lambdas that throw checked exceptions, made into the plain functional types; a checked
 * exception comes out as a RuntimeException with it as the cause.
 */
public final class Wrap {

    public interface CheckedConsumer<T> {
        void accept(T t) throws Exception;
    }

    public interface CheckedFunction<T, R> {
        R apply(T t) throws Exception;
    }

    private Wrap() {
    }

    public static <T> Consumer<T> checked(CheckedConsumer<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    public static <T, R> Function<T, R> checkedfn(CheckedFunction<T, R> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
