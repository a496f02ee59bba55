/*
 * Stand-in for the engine's unbound list element access "list[index]".
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.type.CType;

import java.util.Arrays;
import java.util.List;

public class UnboundElementReference extends UnboundExpr {
    private final SBExpr base;
    private final SBExpr index;

    public UnboundElementReference(SBExpr base, SBExpr index) {
        super(base.getLocation());
        this.base = base;
        this.index = index;
    }

    @Override
    public List<SBExpr> getChildren() { return Arrays.asList(base, index); }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundElementReference(children.get(0), children.get(1));
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        AggregateExpr list = base.bindSingle(ctxt);
        AggregateExpr i = index.bindSingle(ctxt);
        if (list.getType().getDataType() != DataType.LIST || i.getType() != CType.INT) {
            throw new ExprException("Type mismatch: " + this + " needs a list and an int index", getLocation());
        }
        CType element = CType.forCompleteDataType(list.getType().createCompleteDataType().getElementType());
        return CCall.other(CCall.Kind.ELEMENT, null, List.of(list, i), element, getLocation());
    }

    @Override
    protected String render() { return operand(base, ATOM, false) + "[" + index + "]"; }
}
