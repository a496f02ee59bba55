package com.melnodor.liveview.server.table;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * For LiveView Project.
 */

public final class Filter extends SimpleScalarExpr {

    /**
     * @param expr
     * @param sch
     * @throws StreamBaseException
     */
    public Filter(String expr, Schema sch) throws StreamBaseException {
        super(expr, sch);
    }

    /**
     * Evaluates the expression; a null result counts as false.
     */
    @Override
    public Boolean eval(Tuple tuple) {
        try {
            Object value = super.eval(tuple);
            // Any non-null result that is not a Boolean throws ClassCastException.
            Boolean b = value == null ? Boolean.FALSE : (Boolean) value;
            return b;
        } catch (StreamBaseException e) {
            // Rethrown unchecked so callers of eval need no checked handling.
            throw new RuntimeException(e);
        }
    }

}
