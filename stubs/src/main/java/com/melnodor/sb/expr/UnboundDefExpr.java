/*
 * Stand-in for the engine's local definitions "@define(expr AS name, ...)" in a function body.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.stream.Collectors;

public class UnboundDefExpr extends UnboundExpr {
    private final List<SBExpr> definitions;

    public UnboundDefExpr(Location location, List<SBExpr> definitions) {
        super(location);
        this.definitions = definitions;
    }

    @Override
    public List<SBExpr> getChildren() { return definitions; }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundDefExpr(getLocation(), children);
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        throw new ExprException("Definitions are not supported here", getLocation());
    }

    @Override
    protected String render() {
        return "@define(" + definitions.stream().map(SBExpr::getStringRep).collect(Collectors.joining(", ")) + ")";
    }
}
