/*
 * Stand-in for the engine's target of an alias: a name, a qualified name or a wildcard pattern.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

public abstract class AsTarget {
    /** The field name the target gives; null for a wildcard. */
    public abstract LocatedString getName();
}
