/*
 * Stand-in for the engine's unbound name: a field of an input tuple or a variable.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

import java.util.Collections;
import java.util.List;

public class UnboundFieldReference extends UnboundExpr {
    private final LocatedString name;

    public UnboundFieldReference(LocatedString name) {
        super(name.getLocation());
        this.name = name;
    }

    @Override
    public String getNameString() { return name.getString(); }

    LocatedString getReferenceName() { return name; }

    @Override
    public List<SBExpr> getChildren() { return Collections.emptyList(); }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) { return this; }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        return ctxt.getVariable(name);
    }

    @Override
    protected String render() { return ExprUtil.quoteName(name.getString()); }
}
