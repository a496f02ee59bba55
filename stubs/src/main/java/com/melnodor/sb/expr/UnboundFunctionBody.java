/*
 * Stand-in for the engine's body of a function literal: its statements in order.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.stream.Collectors;

public class UnboundFunctionBody extends UnboundExpr {
    private final List<SBExpr> statements;

    public UnboundFunctionBody(Location location, List<SBExpr> statements) {
        super(location);
        this.statements = statements;
    }

    @Override
    public List<SBExpr> getChildren() { return statements; }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundFunctionBody(getLocation(), children);
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        throw new ExprException("Function bodies are not supported here", getLocation());
    }

    @Override
    protected String render() {
        return statements.stream().map(SBExpr::getStringRep).collect(Collectors.joining("; "));
    }
}
