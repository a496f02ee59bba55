/*
 * Stand-in for the engine's unbound (parsed, not yet resolved) expression node.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.List;

public abstract class UnboundExpr extends SBExpr {
    protected UnboundExpr(Location location) {
        super(location);
    }

    @Override
    public boolean isBound() { return false; }

    /** The alias given with "as"; null when there is none. */
    public LocatedString getName() { return null; }

    public abstract UnboundExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException;

    @Override
    public SBExpr copyWithDifferentChildren2(List<SBExpr> children) throws ExprException {
        return getChildCount() == 0 ? this : copyWithDifferentChildren(children);
    }

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        if (isStarExpr() || isList()) {
            throw new ExprException("Wildcard expressions are only appropriate in lists of expressions", getLocation());
        }
        return bind(ctxt);
    }

    /** Resolves names and types in the context. */
    abstract AggregateExpr bind(ExprContext ctxt) throws ExprException;
}
