/*
 * Stand-in for the engine's expression context: the input tuples, constants and functions that
 * names in an expression are resolved against when it is bound.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExprContext {
    private final TypecheckEnv env;
    private final Map<String, TupleItem> qualified = new HashMap<>();
    private final List<TupleItem> bare = new ArrayList<>();
    private final Map<String, CExpr> constants = new HashMap<>();
    /** True while the arguments of an aggregate function are bound. */
    boolean inAggregate;

    public ExprContext(TypecheckEnv env) {
        this.env = env;
    }

    public TypecheckEnv getTypecheckEnv() { return env; }

    /** The item's fields are known by their names, and also as name.field when name is not null. */
    public void addFieldReferences(String name, TupleItem item) {
        if (name != null) {
            qualified.put(name, item);
        }
        bare.add(item);
    }

    /**
     * The schema's fields are known only as name.field (and otherName.field); with no name, by
     * their names.
     */
    public void addFieldReferences(TupleHandle handle, Schema schema, String name, String[] otherNames) {
        TupleItem item = TupleItemFactory.create(handle, schema);
        if (name == null) {
            bare.add(item);
        } else {
            qualified.put(name, item);
        }
        for (String other : otherNames) {
            qualified.put(other, item);
        }
    }

    /** A name that stands for the given expression. */
    public void addConstant(String name, CExpr value) {
        constants.put(name, value);
    }

    public boolean hasVariable(String name) {
        if (constants.containsKey(name)) {
            return true;
        }
        for (TupleItem item : bare) {
            if (item.getSchema().hasField(name)) {
                return true;
            }
        }
        return false;
    }

    public CExpr getVariable(LocatedString name) throws ExprException {
        CExpr constant = constants.get(name.getString());
        if (constant != null) {
            return constant;
        }
        CExpr found = null;
        for (TupleItem item : bare) {
            if (item.getSchema().hasField(name.getString())) {
                if (found != null) {
                    throw new ExprException(Msg.format("Ambiguous field name \"{0}\"", name), name.getLocation());
                }
                found = field(item, name);
            }
        }
        if (found == null) {
            throw new ExprException(Msg.format("Unknown field or variable \"{0}\"", name), name.getLocation());
        }
        return found;
    }

    /**
     * Binds and type-checks one expression (it may carry an alias). The result is named (by its
     * alias, its field, or expr_0) and its only child is the expression.
     */
    public CExpr parse(String expr) throws ExprException {
        AggregateExpr bound = ExprUtil.parseUnbound(LocatedString.wrap(expr)).bindSingle(this);
        return bound instanceof NamedExpr ? (CExpr) bound
                : new NamedExpr(bound, bound.getNameString() == null ? "expr_0" : bound.getNameString(), false);
    }

    boolean allowsAggregates() { return false; }

    /** The field qualifier.name, or null when no tuple is known by that qualifier. */
    CExpr qualifiedField(String qualifier, LocatedString name) throws ExprException {
        TupleItem item = qualified.get(qualifier);
        if (item == null) {
            return null;
        }
        if (!item.getSchema().hasField(name.getString())) {
            throw new ExprException(Msg.format("Unknown field \"{0}.{1}\"", qualifier, name), name.getLocation());
        }
        return field(item, name);
    }

    /** Every field of the tuple known by the qualifier, or of the unqualified tuples for null. */
    List<CExpr> allFields(LocatedString qualifier) throws ExprException {
        List<TupleItem> items = bare;
        if (qualifier != null) {
            TupleItem item = qualified.get(qualifier.getString());
            if (item == null) {
                throw new ExprException(Msg.format("Unknown tuple \"{0}\"", qualifier), qualifier.getLocation());
            }
            items = List.of(item);
        }
        List<CExpr> fields = new ArrayList<>();
        for (TupleItem item : items) {
            for (Schema.Field f : item.getSchema()) {
                fields.add(field(item, LocatedString.wrap(f.getName(), qualifier == null ? null : qualifier.getLocation())));
            }
        }
        return fields;
    }

    private static CExpr field(TupleItem item, LocatedString name) throws ExprException {
        try {
            Schema.Field f = item.getSchema().getField(name.getString());
            return new TupleFieldRef(CUtil.toCType(f), item.getTupleHandle(), f.getName(), name.getLocation());
        } catch (TupleException e) {
            throw new ExprException(name, e);
        }
    }
}
