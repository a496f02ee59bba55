/*
 * Stand-in for the engine's unbound list literal "[a, b, ...]".
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UnboundListLiteral extends UnboundExpr {
    private final List<SBExpr> items;

    public UnboundListLiteral(Location location, List<SBExpr> items) {
        super(location);
        this.items = items;
    }

    @Override
    public List<SBExpr> getChildren() { return items; }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundListLiteral(getLocation(), children);
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        List<AggregateExpr> bound = new ArrayList<>();
        CType element = CNullType.NULL;
        for (SBExpr item : items) {
            AggregateExpr b = item.bindSingle(ctxt);
            element = element == null ? null : Builtins.unify(element, b.getType());
            bound.add(b);
        }
        if (element == null || element instanceof CNullType) {
            throw new ExprException("Cannot tell the element type of the list " + this, getLocation());
        }
        CType type = CType.forCompleteDataType(CompleteDataType.forList(element.createCompleteDataType()));
        return CCall.other(CCall.Kind.LIST, null, bound, type, getLocation());
    }

    @Override
    protected String render() {
        return "[" + items.stream().map(SBExpr::getStringRep).collect(Collectors.joining(", ")) + "]";
    }
}
