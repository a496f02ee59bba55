/*
 * Stand-in for the engine's unbound member access "base.name": a field of a named input tuple, or a
 * field of a tuple-valued expression.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.List;

public class UnboundMemberReference extends UnboundExpr {
    private final SBExpr base;
    private final LocatedString name;

    public UnboundMemberReference(SBExpr base, LocatedString name) {
        super(name.getLocation());
        this.base = base;
        this.name = name;
    }

    @Override
    public String getNameString() { return name.getString(); }

    @Override
    public List<SBExpr> getChildren() { return Collections.singletonList(base); }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundMemberReference(children.get(0), name);
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        if (base instanceof UnboundFieldReference) {
            CExpr field = ctxt.qualifiedField(base.getNameString(), name);
            if (field != null) {
                return field;
            }
        }
        AggregateExpr tuple = base.bindSingle(ctxt);
        Schema schema = tuple.getType().getDataType() == DataType.TUPLE ? tuple.getType().createCompleteDataType().getSchema() : null;
        if (schema == null || !schema.hasField(name.getString())) {
            throw new ExprException(Msg.format("\"{0}\" has no field \"{1}\"", base, name), name.getLocation());
        }
        Schema.Field f = schema.fields().get(schema.getFieldIndex(name.getString()));
        return CCall.other(CCall.Kind.MEMBER, name.getString(), List.of(tuple), CUtil.toCType(f), getLocation());
    }

    @Override
    protected String render() { return operand(base, ATOM, false) + "." + ExprUtil.quoteName(name.getString()); }
}
