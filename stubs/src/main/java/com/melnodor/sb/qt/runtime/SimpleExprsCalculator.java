/*
 * Stand-in for the engine's calculator of a projection: one output tuple per input tuple.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.runtime.exceptions.EvalException;

public class SimpleExprsCalculator {
    private final Schema schema;
    private final CExpr[] exprs;

    SimpleExprsCalculator(Schema schema, CExpr[] exprs) {
        this.schema = schema;
        this.exprs = exprs;
    }

    public Tuple calculateWithTuple(Tuple input) throws TupleException, EvalException, CloneNotSupportedException {
        return calculateWithTuple(input, null);
    }

    /** The projection of input; the second tuple (the previous input, when there is one) is not needed. */
    public Tuple calculateWithTuple(Tuple input, Tuple previous)
            throws TupleException, EvalException, CloneNotSupportedException {
        Tuple out = schema.createTuple();
        for (int i = 0; i < exprs.length; i++) {
            out.setField(i, exprs[i].evaluate(input));
        }
        return out;
    }
}
