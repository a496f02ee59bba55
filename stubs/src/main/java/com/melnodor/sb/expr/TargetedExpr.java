/*
 * Stand-in for the engine's bound expression that targets a field of an input tuple (here: a field
 * reference); its inner field reference names the field and gives its type.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

public abstract class TargetedExpr extends CExpr {
    protected TargetedExpr(Location location) {
        super(location);
    }

    public TupleFieldRef getInnerFieldReference() {
        return (TupleFieldRef) this;
    }
}
