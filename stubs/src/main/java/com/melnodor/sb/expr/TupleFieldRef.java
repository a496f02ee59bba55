/*
 * Stand-in for the engine's bound field reference: a field of the input tuple known by a handle.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

public class TupleFieldRef extends TargetedExpr {
    private final CType type;
    private final TupleHandle handle;
    private final String fieldName;

    public TupleFieldRef(CType type, TupleHandle handle, String fieldName) {
        this(type, handle, fieldName, Location.NOWHERE);
    }

    TupleFieldRef(CType type, TupleHandle handle, String fieldName, Location location) {
        super(location);
        this.type = type;
        this.handle = handle;
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }

    @Override
    public CType getType() { return type; }

    @Override
    public String getNameString() { return fieldName; }

    @Override
    public boolean isStaticallyEvaluatable() { return false; }

    @Override
    public Object evaluate(Tuple row) throws EvalException {
        if (row == null) {
            throw new EvalException("No input row for field " + fieldName);
        }
        try {
            return row.getField(fieldName);
        } catch (TupleException e) {
            throw new EvalException(e.getMessage(), e);
        }
    }

    @Override
    public List<AggregateExpr> getChildren() { return Collections.emptyList(); }

    @Override
    AggregateExpr withChildren(List<AggregateExpr> children, Location location) {
        return new TupleFieldRef(type, handle, fieldName, location);
    }

    @Override
    protected String render() { return ExprUtil.quoteName(fieldName); }
}
