/*
 * Stand-in for the engine's function literal "function name(schema) [then type] { body }". The
 * stand-in parses it but cannot bind it: user-defined functions are not part of it.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

public class UnboundFunctionLiteral extends UnboundExpr {
    private final LocatedString name;
    private final SBExpr body;

    public UnboundFunctionLiteral(Location location, LocatedString name, SchemaIr arguments, SchemaFieldTypeIr returnType,
            SBExpr body, boolean cacheable) {
        super(location);
        this.name = name;
        this.body = body;
    }

    @Override
    public List<SBExpr> getChildren() { return body == null ? Collections.emptyList() : Collections.singletonList(body); }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) { return this; }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        throw new ExprException("Function literals are not supported here", getLocation());
    }

    @Override
    protected String render() {
        return "function " + (name == null ? "" : ExprUtil.quoteName(name.getString())) + " { " + (body == null ? "" : body) + " }";
    }
}
