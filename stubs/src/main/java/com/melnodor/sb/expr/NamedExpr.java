/*
 * Stand-in for the engine's bound expression under a name ("expr AS name"), the field name it
 * gets in a projection.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.Collections;
import java.util.List;

final class NamedExpr extends CExpr {
    private final AggregateExpr child;
    private final String name;
    private final boolean explicit;

    NamedExpr(AggregateExpr child, String name, boolean explicit) {
        super(child.getLocation());
        this.child = child;
        this.name = name;
        this.explicit = explicit;
    }

    @Override
    public CType getType() { return child.getType(); }

    @Override
    public String getNameString() { return name; }

    @Override
    public boolean isExplicitlyNamed() { return explicit; }

    @Override
    public AggregateExpr getOnlyChild() { return child; }

    @Override
    public Object evaluate(Tuple row) throws EvalException { return ((CExpr) child).evaluate(row); }

    @Override
    public List<AggregateExpr> getChildren() { return Collections.singletonList(child); }

    @Override
    AggregateExpr withChildren(List<AggregateExpr> children, Location location) {
        return new NamedExpr(children.get(0), name, explicit);
    }

    @Override
    double precedence() { return 0; }

    @Override
    protected String render() {
        return child.getStringRep() + " AS " + ExprUtil.quoteName(name);
    }
}
