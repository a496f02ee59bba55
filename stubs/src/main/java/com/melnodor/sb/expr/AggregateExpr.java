/*
 * Stand-in for the engine's bound expression: a resolved and typed node, which may contain
 * aggregate function calls (count, sum, min, max, avg). Every bound node is a CExpr.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public abstract class AggregateExpr extends SBExpr {
    protected AggregateExpr(Location location) {
        super(location);
    }

    @Override
    public boolean isBound() { return true; }

    public abstract CType getType();

    @Override
    public abstract List<AggregateExpr> getChildren();

    /** A copy of this node with the given children (of the same number). */
    abstract AggregateExpr withChildren(List<AggregateExpr> children, Location location);

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) {
        return this;
    }

    public LocatedString getName() {
        String name = getNameString();
        return name == null ? null : LocatedString.wrap(name, getLocation());
    }

    public boolean isExplicitlyNamed() { return false; }

    /** The expression under a name given with "as"; the node itself when it has no such name. */
    public AggregateExpr getOnlyChild() { return this; }

    public boolean isLiteral() { return false; }

    /** True when the expression contains no aggregate function call. */
    public boolean isSimpleExpr() {
        return !AggregateContext.hasAnyAggregateExpr(this);
    }

    /** True when no function in the expression has side effects or reads the clock or host. */
    public boolean isPurelyFunctional() {
        for (AggregateExpr child : getChildren()) {
            if (!child.isPurelyFunctional()) {
                return false;
            }
        }
        return true;
    }

    /** True when the value needs no input row: no field, no aggregate, pure functions only. */
    public boolean isStaticallyEvaluatable() {
        for (AggregateExpr child : getChildren()) {
            if (!child.isStaticallyEvaluatable()) {
                return false;
            }
        }
        return isPurelyFunctional();
    }

    public Object getStaticValue() throws ExprException {
        if (!isStaticallyEvaluatable()) {
            throw new ExprException("Expression " + this + " is not statically evaluatable", getLocation());
        }
        try {
            return ((CExpr) this).evaluate(null);
        } catch (EvalException e) {
            throw new ExprException(LocatedString.wrap("Cannot evaluate " + this, getLocation()), e);
        }
    }

    public AggregateExpr cloneAggregate(Location location) {
        List<AggregateExpr> children = new ArrayList<>();
        for (AggregateExpr child : getChildren()) {
            children.add(child.cloneAggregate(child.getLocation()));
        }
        return withChildren(children, location);
    }

    /**
     * Every aggregate call in the expression gets the condition: its argument x becomes
     * "if condition then x else null" (count() counts "if condition then true else null"), so only
     * rows meeting the condition count.
     */
    public AggregateExpr rewriteWithPivotCondition(AggregateExpr condition, Schema schema) throws ExprException {
        List<AggregateExpr> children = new ArrayList<>();
        for (AggregateExpr child : getChildren()) {
            children.add(child.rewriteWithPivotCondition(condition, schema));
        }
        return withChildren(children, getLocation());
    }

    /**
     * A copy where each node the function replaces (returns non-null for) is replaced; the
     * function sees a node before its children.
     */
    public AggregateExpr replaceSubExprs(java.util.function.Function<AggregateExpr, AggregateExpr> replacement) {
        AggregateExpr replaced = replacement.apply(this);
        if (replaced != null) {
            return replaced;
        }
        List<AggregateExpr> children = new ArrayList<>();
        for (AggregateExpr child : getChildren()) {
            children.add(child.replaceSubExprs(replacement));
        }
        return withChildren(children, getLocation());
    }

    /** This expression and all below it that are of the type, depth first. */
    public <T> List<T> subExprsOfType(Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(this)) {
            found.add(type.cast(this));
        }
        for (AggregateExpr child : getChildren()) {
            found.addAll(child.subExprsOfType(type));
        }
        return found;
    }

    public AggregateExpr createNamedExpr(String name) {
        return new NamedExpr(getOnlyChild(), name, true);
    }
}
