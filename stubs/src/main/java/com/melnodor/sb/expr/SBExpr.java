/*
 * Stand-in for the engine's expression node. Unbound nodes (Unbound*) are what the parsers build;
 * binding them in an ExprContext resolves names and types and gives bound nodes (AggregateExpr,
 * CExpr). A node's string form is expression text that parses back to the same node.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.visitor.BoundExprVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

public abstract class SBExpr implements LocatedItem {
    /** Operator precedence of an atom; operators use the query grammar's values (30 to 100). */
    static final double ATOM = 1000;

    private final Location location;
    private String stringRep;

    protected SBExpr(Location location) {
        this.location = location == null ? Location.NOWHERE : location;
    }

    @Override
    public Location getLocation() { return location; }

    public abstract boolean isBound();

    public abstract List<? extends SBExpr> getChildren();

    public int getChildCount() { return getChildren().size(); }

    public SBExpr getChild(int i) { return getChildren().get(i); }

    /** The name this expression gives a projected field; null when it has none of its own. */
    public String getNameString() { return null; }

    public boolean isStarExpr() { return false; }

    public boolean isList() { return false; }

    public abstract AggregateExpr bindSingle(ExprContext ctxt) throws ExprException;

    public SBExpr unconditionallyCreateTargetedExpr(AsTarget target) {
        return new UnboundAs(this, target);
    }

    /** A copy with other children; a node without children is returned as it is. */
    public SBExpr copyWithDifferentChildren2(List<SBExpr> children) throws ExprException {
        return this;
    }

    /** Visits this node and then its children (visitEnter, visit for leaves, visitLeave). */
    public void accept(BoundExprVisitor visitor) throws ExprException {
        if (visitor.visitEnter(this)) {
            if (getChildCount() == 0) {
                visitor.visit(this);
            }
            for (SBExpr child : getChildren()) {
                child.accept(visitor);
            }
        }
        visitor.visitLeave(this);
    }

    public String getStringRep() {
        return stringRep != null ? stringRep : render();
    }

    /** Sets the string form; null goes back to the form rebuilt from the children. */
    public void setStringRep(String stringRep) {
        this.stringRep = stringRep;
    }

    protected abstract String render();

    double precedence() { return ATOM; }

    /** The child's text, in parentheses when it binds looser than (or, on the right, as loose as) p. */
    static String operand(SBExpr child, double p, boolean right) {
        double cp = child.precedence();
        return cp < p || (right && cp == p) ? "(" + child.getStringRep() + ")" : child.getStringRep();
    }

    @Override
    public String toString() { return getStringRep(); }
}
