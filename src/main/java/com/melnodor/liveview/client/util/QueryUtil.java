package com.melnodor.liveview.client.util;

/**
 * Query strings built from their parts.
 */
public final class QueryUtil {

    private QueryUtil() {
    }

    /** "SELECT * FROM Orders WHERE qty > 10"; no WHERE when the predicate is null or blank. */
    public static String getQueryString(String table, String predicate) {
        String query = "SELECT * FROM " + table;
        return predicate == null || predicate.trim().isEmpty() ? query : query + " WHERE " + predicate;
    }
}
