/*
 * Stand-in for the engine's parenthesized expression.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

public class UnboundParens extends UnboundExpr {
    private final SBExpr child;

    public UnboundParens(Location location, SBExpr child) {
        super(location);
        this.child = child;
    }

    @Override
    public List<SBExpr> getChildren() { return Collections.singletonList(child); }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundParens(getLocation(), children.get(0));
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        return child.bindSingle(ctxt);
    }

    @Override
    protected String render() { return "(" + child.getStringRep() + ")"; }
}
