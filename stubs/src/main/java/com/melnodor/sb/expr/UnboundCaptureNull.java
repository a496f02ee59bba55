/*
 * Stand-in for the engine's capture reference "@name()". Capture fields belong to the engine's
 * modules, so binding one is an error here.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

import java.util.Collections;
import java.util.List;

public class UnboundCaptureNull extends UnboundExpr {
    private final LocatedString name;

    public UnboundCaptureNull(LocatedString name) {
        super(name.getLocation());
        this.name = name;
    }

    @Override
    public String getNameString() { return name.getString(); }

    @Override
    public List<SBExpr> getChildren() { return Collections.emptyList(); }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) { return this; }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        throw new ExprException("Capture fields are not supported here: " + this, getLocation());
    }

    @Override
    protected String render() { return "@" + ExprUtil.quoteName(name.getString()) + "()"; }
}
