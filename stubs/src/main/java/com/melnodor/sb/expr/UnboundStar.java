/*
 * Stand-in for the engine's wildcard "*" (all fields) or "t.*" (all fields of tuple t).
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

public class UnboundStar extends UnboundExpr {
    private final SBExpr base;

    public UnboundStar(SBExpr base, Location location) {
        super(location);
        this.base = base;
    }

    SBExpr getBase() { return base; }

    @Override
    public boolean isStarExpr() { return true; }

    @Override
    public List<SBExpr> getChildren() { return Collections.emptyList(); }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) { return this; }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        throw new ExprException("Wildcard expressions are only appropriate when there is a substitution context.", getLocation());
    }

    @Override
    protected String render() { return base == null ? "*" : operand(base, ATOM, false) + ".*"; }
}
