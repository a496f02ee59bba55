/*
 * Stand-in for the engine's bit helpers: sizes rounded up to a whole word or long.
 */
package com.melnodor.sb.util;

public final class BitOps {
    private BitOps() {
    }

    /** n rounded up to a multiple of 4. */
    public static int roundToWord(int n) {
        return (n + 3) & ~3;
    }

    /** n rounded up to a multiple of 8. */
    public static int roundToLong(int n) {
        return (n + 7) & ~7;
    }
}
