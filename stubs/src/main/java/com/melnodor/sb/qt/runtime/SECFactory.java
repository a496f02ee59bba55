/*
 * Stand-in for the engine's factory of calculators of a projection ("expr [AS name], ...") over
 * tuples of one schema. A projection that does not bind is a StreamBaseRuntimeException.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.visitor.FunctionsSearchVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SECFactory {
    private SECFactory() {
    }

    public static SimpleExprsCalculator createCacheCalculator(String projection, Schema input, int fieldCount,
            String blacklist) {
        try {
            return createCacheCalculator(ExprUtil.parseExprList(projection), input, fieldCount, blacklist);
        } catch (ExprException | antlr.RecognitionException | antlr.TokenStreamException e) {
            throw new StreamBaseRuntimeException("Bad projection " + projection + ": " + e.getMessage(), e);
        }
    }

    /**
     * A calculator of the projection over tuples of input (wildcards allowed); a call of one of
     * the blacklisted functions (comma-separated names, or null) is an error. The field count is
     * that of the table the input comes from; the calculator needs no more than input.
     */
    public static SimpleExprsCalculator createCacheCalculator(List<SBExpr> projection, Schema input, int fieldCount,
            String blacklist) {
        try {
            AggregateExpr[] exprs = ExprUtil.bindExprs(projection, ExprUtil.prepareContext(input, false), true);
            Set<String> banned = blacklist == null ? Set.of() : new HashSet<>(Arrays.asList(blacklist.split("\\s*,\\s*")));
            List<AggregateExpr> pending = new ArrayList<>(Arrays.asList(exprs));
            FunctionsSearchVisitor visitor = new FunctionsSearchVisitor(banned);
            while (!pending.isEmpty()) {
                AggregateExpr e = pending.remove(0);
                visitor.reset();
                if (!visitor.visitEnter(e)) {
                    throw new ExprException("Function " + visitor.getName() + " is not allowed here", e.getLocation());
                }
                pending.addAll(e.getChildren());
            }
            CExpr[] calculated = new CExpr[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                calculated[i] = (CExpr) exprs[i];
            }
            return new SimpleExprsCalculator(ExprUtil.createSchema(exprs), calculated);
        } catch (ExprException e) {
            throw new StreamBaseRuntimeException("Bad projection " + ExprUtil.toString(projection) + ": " + e.getMessage(), e);
        }
    }
}
