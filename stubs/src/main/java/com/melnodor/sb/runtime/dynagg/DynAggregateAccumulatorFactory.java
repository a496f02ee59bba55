/*
 * Stand-in for the engine's factory of dynamic aggregate accumulators: binds the projection
 * (aggregates allowed) and the group-by expressions over the table's schema. The rows handed to
 * the accumulator are read by field name, so the layout they are stored in (the physical schema)
 * needs nothing here.
 */
package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;

import java.util.ArrayList;
import java.util.List;

public final class DynAggregateAccumulatorFactory {
    private DynAggregateAccumulatorFactory() {
    }

    /** The groups' values have the projection's fields; caseInsensitive names group-by fields compared without case. */
    public static DynAggregateAccumulator create(String name, List<SBExpr> projection, List<SBExpr> groupBy, Schema schema,
            Schema physical, List<?> caseInsensitive) throws StreamBaseException {
        AggregateContext ctxt = (AggregateContext) ExprUtil.prepareContext(schema, true);
        AggregateExpr[] keys = ExprUtil.bindExprs(groupBy, ctxt, false);
        ExprUtil.markExprsConstant(keys, ctxt);
        AggregateExpr[] bound = ExprUtil.bindExprs(projection, ctxt, true);
        return new DynAggregateAccumulator(name, schema, keys, bound, caseInsensitive);
    }

    public static DynAggregateAccumulator create(String name, String projection, String[] groupBy, Schema schema)
            throws StreamBaseException {
        return create(name, projection, groupBy, schema, null, List.of());
    }

    public static DynAggregateAccumulator create(String name, String projection, String[] groupBy, Schema schema,
            Schema physical) throws StreamBaseException {
        return create(name, projection, groupBy, schema, physical, List.of());
    }

    public static DynAggregateAccumulator create(String name, String projection, String[] groupBy, Schema schema,
            Schema physical, List<String> caseInsensitive) throws StreamBaseException {
        List<SBExpr> groups = new ArrayList<>();
        try {
            for (String g : groupBy) {
                groups.addAll(ExprUtil.parseExprList(g));
            }
            return create(name, ExprUtil.parseExprList(projection), groups, schema, physical, caseInsensitive);
        } catch (StreamBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new StreamBaseException(e);
        }
    }
}
