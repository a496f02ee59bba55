/*
 * Stand-in for the engine's type of the null literal: it fits wherever a value of any type fits,
 * and has no data type of its own.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;

public final class CNullType extends CType {
    public static final CNullType NULL = new CNullType();

    private CNullType() {
        super(null);
    }

    @Override
    public CompleteDataType createCompleteDataType() { return null; }

    @Override
    public DataType getDataType() { return null; }

    @Override
    public String toString() { return "null"; }
}
