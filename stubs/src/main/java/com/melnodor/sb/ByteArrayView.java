/*
 * Stand-in for the engine's view on a byte array (the value of a blob field).
 */
package com.melnodor.sb;

import java.util.Arrays;

public class ByteArrayView implements Comparable<ByteArrayView> {
    private final byte[] array;
    private final int offset;
    private final int length;

    private ByteArrayView(byte[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    public static ByteArrayView makeView(byte[] array) {
        return new ByteArrayView(array, 0, array.length);
    }

    public static ByteArrayView makeCopiedView(byte[] array, int offset, int length) {
        return new ByteArrayView(Arrays.copyOfRange(array, offset, offset + length), 0, length);
    }

    public int length() { return length; }

    public byte[] copyBytes() {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    /** The length bytes from offset within the view. */
    public byte[] copyBytes(int offset, int length) {
        return Arrays.copyOfRange(array, this.offset + offset, this.offset + offset + length);
    }

    @Override
    public int compareTo(ByteArrayView o) {
        return Arrays.compare(array, offset, offset + length, o.array, o.offset, o.offset + o.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayView && compareTo((ByteArrayView) o) == 0;
    }

    @Override
    public int hashCode() { return Arrays.hashCode(copyBytes()); }

    @Override
    public String toString() { return new String(array, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1); }
}
