/*
 * Stand-in for the engine's StreamSQL parser, of which callers only read the token names: the
 * quoted ones are the clause keywords of queries, reserved words that a name cannot be.
 */
package com.melnodor.sb.streamsql.gen;

public class StreamSQLParser {
    public static final String[] _tokenNames = { "\"asc\"", "\"by\"", "\"cacheable\"", "\"define\"", "\"delete\"",
            "\"desc\"", "\"for\"", "\"from\"", "\"function\"", "\"group\"", "\"having\"", "\"limit\"", "\"on\"",
            "\"order\"", "\"pivot\"", "\"predicate\"", "\"select\"", "\"size\"", "\"table\"", "\"values\"", "\"when\"",
            "\"where\"" };

    private StreamSQLParser() {
    }
}
