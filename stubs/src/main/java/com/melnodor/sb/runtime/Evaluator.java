/*
 * Stand-in for the engine's evaluator of one expression over positional arguments (var0, var1,
 * ... of the given types): prepared once, then calculated for each set of arguments. Errors of
 * the expression are kept in the holder and reported by getThrowable.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;

public final class Evaluator {
    private Evaluator() {
    }

    /** Binds expr, in which var0, var1... are arguments of the given types, in ctxt's environment. */
    public static Holder prepareSimple(String expr, ExprContext ctxt, CType[] types) {
        Schema.Field[] fields = new Schema.Field[types.length];
        for (int i = 0; i < types.length; i++) {
            fields[i] = new Schema.Field("var" + i, types[i].createCompleteDataType());
        }
        Schema args = new Schema(null, fields);
        TupleHandle handle = new TupleHandle("args");
        ExprContext vars = new ExprContext(ctxt.getTypecheckEnv());
        vars.addFieldReferences(null, new TupleItem() {
            @Override public Schema getSchema() { return args; }
            @Override public TupleHandle getTupleHandle() { return handle; }
        });
        try {
            return new Holder(args, vars.parse(expr), null);
        } catch (Exception e) {
            return new Holder(args, null, e);
        }
    }

    public static final class Holder {
        private final Schema args;
        private final CExpr expr;
        private final Throwable throwable;

        Holder(Schema args, CExpr expr, Throwable throwable) {
            this.args = args;
            this.expr = expr;
            this.throwable = throwable;
        }

        public void addToGenResults(AppGenResults results) {
            results.add(this);
        }

        public void instantiate(ClassLoader loader) {
        }

        /** What went wrong preparing the expression, or null. */
        public Throwable getThrowable() {
            return throwable;
        }

        public Evaluable createEvaluable(RuntimeEnv env) {
            return new Evaluable(args, expr);
        }
    }

    /** One evaluation at a time: the result of the last calculate is kept. */
    public static final class Evaluable {
        private final Schema args;
        private final CExpr expr;
        private Object result;

        Evaluable(Schema args, CExpr expr) {
            this.args = args;
            this.expr = expr;
        }

        public void calculate(Object[] values) throws EvalException {
            Tuple row = args.createTuple();
            try {
                for (int i = 0; i < values.length; i++) {
                    row.setField(i, values[i]);
                }
            } catch (TupleException e) {
                throw new EvalException(e.getMessage(), e);
            }
            result = expr.evaluate(row);
        }

        public Object getResult() {
            return result;
        }
    }
}
