/*
 * Stand-in for the engine's compiled expression: a bound node that computes its value from one
 * input row.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

public abstract class CExpr extends AggregateExpr {
    protected CExpr(Location location) {
        super(location);
    }

    /**
     * The value for the row (null when the expression needs none): Boolean, Integer, Long,
     * Double, String, Timestamp, List or Tuple; null for a null value.
     *
     * @throws EvalException when the value cannot be computed
     */
    public abstract Object evaluate(Tuple row) throws EvalException;
}
