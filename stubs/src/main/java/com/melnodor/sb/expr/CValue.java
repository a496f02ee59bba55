/*
 * Stand-in for the engine's constant: a literal value with its type.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

public class CValue extends CExpr {
    private final CType type;
    private final Object value;

    public CValue(CType type, Object value, Location location) {
        super(location);
        this.type = type;
        this.value = value;
    }

    @Override
    public CType getType() { return type; }

    @Override
    public Object evaluate(Tuple row) { return value; }

    @Override
    public boolean isLiteral() { return true; }

    @Override
    public List<AggregateExpr> getChildren() { return Collections.emptyList(); }

    @Override
    AggregateExpr withChildren(List<AggregateExpr> children, Location location) {
        return new CValue(type, value, location);
    }

    @Override
    protected String render() {
        if (value instanceof String) {
            String s = (String) value;
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
        }
        return value instanceof Long ? value + "L" : String.valueOf(value);
    }
}
