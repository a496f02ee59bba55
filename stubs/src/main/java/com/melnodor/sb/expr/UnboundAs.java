/*
 * Stand-in for the engine's unbound alias "expr AS name" (or "* AS prefix*suffix").
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

import java.util.Collections;
import java.util.List;

public class UnboundAs extends UnboundExpr {
    private final SBExpr child;
    private final AsTarget target;

    public UnboundAs(SBExpr child, AsTarget target) {
        super(child.getLocation());
        this.child = child;
        this.target = target;
    }

    AsTarget getTarget() { return target; }

    @Override
    public LocatedString getName() { return target.getName(); }

    @Override
    public String getNameString() {
        return target.getName() == null ? null : target.getName().getString();
    }

    @Override
    public boolean isStarExpr() { return child.isStarExpr(); }

    @Override
    public boolean isList() { return target instanceof StarTarget; }

    @Override
    public List<SBExpr> getChildren() { return Collections.singletonList(child); }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundAs(children.get(0), target);
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        return new NamedExpr(child.bindSingle(ctxt).getOnlyChild(), getNameString(), true);
    }

    @Override
    double precedence() { return 0; }

    @Override
    protected String render() { return child.getStringRep() + " AS " + target; }
}
