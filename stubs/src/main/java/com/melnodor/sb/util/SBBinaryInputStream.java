/*
 * Stand-in for the engine's reader of binary tuple files. A file holds an int length and the
 * schema's XML text (UTF-8, the form Schema.as_xml gives), then for each tuple an int length and
 * the tuple's binary form (Tuple.serialize); ints are big-endian.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SBBinaryInputStream {
    private final DataInputStream in;
    private final long fileLength;
    private final Schema schema;

    public SBBinaryInputStream(String fileName) throws StreamBaseException, IOException {
        fileLength = new File(fileName).length();
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
        try {
            schema = new Schema(new String(readRecord(in.readInt()), StandardCharsets.UTF_8));
        } catch (IOException | StreamBaseException e) {
            in.close();
            throw new StreamBaseException(fileName + " is not a binary tuple file: " + e.getMessage(), e);
        }
    }

    public Schema getSchema() {
        return schema;
    }

    /** The next tuple, or null at the end of the file. */
    public Tuple readReadonlyTuple() throws IOException, StreamBaseException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        try {
            return schema.createReadOnlyTuple(readRecord(length), 0);
        } catch (IllegalArgumentException e) {
            throw new StreamBaseException(e.getMessage(), e);
        }
    }

    private byte[] readRecord(int length) throws IOException {
        if (length < 0 || length > fileLength) {
            throw new IOException("bad record length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    public void close() throws IOException {
        in.close();
    }
}
