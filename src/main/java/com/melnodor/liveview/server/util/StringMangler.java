package com.melnodor.liveview.server.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Shortens names to a length limit, for example table names for a database that allows only so
 * many characters.
 */
public class StringMangler {

    /**
     * Characters of the digest kept at the end of a hashed name.
     */
    private static final int HASH_CHARS = 8;

    /**
     * Returns the text unchanged when it fits in maxLength characters. Otherwise, with withHash,
     * its start followed by the first 8 hex characters of its SHA-1 digest, so that two long names
     * with the same start still differ (a limit under 8 keeps only digest characters); without,
     * its first maxLength characters. For example, ("AVeryLongTableName", 12, true) gives "AVer"
     * and 8 hex characters.
     */
    public static String mangle(String text, int maxLength, boolean withHash) throws NoSuchAlgorithmException {
        if (text.length() <= maxLength) {
            return text;
        }
        if (!withHash) {
            return text.substring(0, maxLength);
        }
        String hex = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        int hashChars = Math.min(HASH_CHARS, maxLength);
        return text.substring(0, maxLength - hashChars) + hex.substring(0, hashChars);
    }
}
