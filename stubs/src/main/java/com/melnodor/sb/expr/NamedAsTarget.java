/*
 * Stand-in for the engine's plain alias name.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

public class NamedAsTarget extends AsTarget {
    private final LocatedString name;

    public NamedAsTarget(LocatedString name) {
        this.name = name;
    }

    @Override
    public LocatedString getName() { return name; }

    @Override
    public String toString() { return ExprUtil.quoteName(name.getString()); }
}
