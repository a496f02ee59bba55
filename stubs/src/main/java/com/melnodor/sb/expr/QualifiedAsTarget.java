/*
 * Stand-in for the engine's qualified alias "a.b": the field b of a tuple field a. The name given
 * is the innermost one.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

public class QualifiedAsTarget extends AsTarget {
    private final LocatedString qualifier;
    private final AsTarget rest;

    public QualifiedAsTarget(LocatedString qualifier, AsTarget rest) {
        this.qualifier = qualifier;
        this.rest = rest;
    }

    @Override
    public LocatedString getName() { return rest.getName(); }

    @Override
    public String toString() { return ExprUtil.quoteName(qualifier.getString()) + "." + rest; }
}
