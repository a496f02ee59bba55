/*
 * Stand-in for the engine's helpers that turn parser tree nodes into locations and located strings.
 */
package com.melnodor.sb.util;

import antlr.collections.AST;

import com.melnodor.sb.expr.ExprException;

public class LocUtil {
    private LocUtil() {
    }

    /** The node's line and column; the outer location when the node has none. */
    public static Location fromAST(Location outer, AST ast) {
        if (ast == null || ast.getLine() <= 0) {
            return outer == null ? Location.NOWHERE : outer;
        }
        return new Location(ast.getLine(), ast.getColumn());
    }

    public static Location fromAST(AST ast) {
        return fromAST(null, ast);
    }

    public static LocatedString wrap(Location outer, AST ast) {
        return ast == null ? null : new LocatedString(ast.getText(), fromAST(outer, ast));
    }

    public static LocatedString wrap(AST ast) {
        return wrap(null, ast);
    }

    public static LocatedString wrap(String string, Location location) {
        return new LocatedString(string, location);
    }

    /** As wrap, but the node's text must be a valid identifier. */
    public static LocatedString wrapValidIdentifier(Location outer, AST ast) throws ExprException {
        LocatedString s = wrap(outer, ast);
        if (!Util.isValidIdentifier(s.getString())) {
            throw new ExprException(Msg.format("\"{0}\" is not a valid identifier", s), s.getLocation());
        }
        return s;
    }
}
