/*
 * Stand-in for the engine's growable output buffer that writes numbers in a chosen byte order.
 */
package com.melnodor.sb.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ByteOrderedDataOutput {
    private final ByteOrder order;
    private byte[] buffer;
    private int position;

    public ByteOrderedDataOutput(int initialSize, ByteOrder order) {
        this.buffer = new byte[Math.max(16, initialSize)];
        this.order = order;
    }

    private ByteBuffer room(int n) {
        if (position + n > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + n));
        }
        return ByteBuffer.wrap(buffer, position, n).order(order);
    }

    public void write(byte b) { writeByte(b); }

    public void writeByte(int b) {
        room(1).put((byte) b);
        position++;
    }

    public void write(byte[] bytes) { write(bytes, 0, bytes.length); }

    public void write(byte[] bytes, int offset, int length) {
        room(length).put(bytes, offset, length);
        position += length;
    }

    public void writeShort(int v) {
        room(2).putShort((short) v);
        position += 2;
    }

    public void writeInt(int v) {
        room(4).putInt(v);
        position += 4;
    }

    public void writeLong(long v) {
        room(8).putLong(v);
        position += 8;
    }

    /** Skips n bytes (left for a later write, e.g. writeLengthFromPosition). */
    public void advance(int n) {
        room(n);
        position += n;
    }

    /** Writes at start the number of bytes written after the 4-byte slot that starts there. */
    public void writeLengthFromPosition(int start) {
        ByteBuffer.wrap(buffer, start, 4).order(order).putInt(position - start - 4);
    }

    public int getPosition() { return position; }

    /** The buffer; its first getPosition() bytes are the data. */
    public byte[] getBuffer() { return buffer; }


    public void reset() { position = 0; }
}
