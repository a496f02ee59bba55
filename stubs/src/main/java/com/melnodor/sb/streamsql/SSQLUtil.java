/*
 * Stand-in for the engine's StreamSQL helpers: projection lists and the words that may stand as
 * named infix operators.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.gen.ExprParser;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.util.Util;

import java.util.Set;
import java.util.TreeSet;

public class SSQLUtil {
    private static final Set<String> RESERVED = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        for (String[] names : new String[][] { StreamSQLParser._tokenNames, ExprParser._tokenNames }) {
            for (String name : names) {
                if (name.startsWith("\"")) {
                    RESERVED.add(name.substring(1, name.length() - 1));
                }
            }
        }
    }

    private SSQLUtil() {
    }

    /** Parses "expr [AS name], ..." and binds it as a projection (wildcards allowed when asked). */
    public static AggregateExpr[] parseAndBindProjection(String projection, AggregateContext ctxt, boolean allowWildcards)
            throws ExprException {
        return ExprUtil.parseAndBindProjection(projection, ctxt, allowWildcards);
    }

    /** Whether an identifier may be read as an infix operator, as in "a name b": any but a keyword. */
    public static boolean fairGameForInfix(String identifier) {
        return Util.isValidIdentifier(identifier) && !isReserved(identifier);
    }

    /** Whether the word is a keyword of queries or expressions (any case). */
    public static boolean isReserved(String word) {
        return RESERVED.contains(word);
    }
}
