/*
 * Stand-in for the engine's aggregate context: an expression context where aggregate functions
 * may be called, with the group-by expressions and the constant names of a group.
 */
package com.melnodor.sb.expr;

import java.util.List;

public class AggregateContext extends ExprContext {
    public AggregateContext(TypecheckEnv env) {
        super(env);
    }

    @Override
    boolean allowsAggregates() { return true; }

    public void addGroupByEntries(List<CExpr> entries) {
        for (CExpr entry : entries) {
            markConstant(entry);
        }
    }

    /** The field has one value within a group; its name stays bound to it. */
    public void markVariableConstant(TupleFieldRef ref) {
        addConstant(ref.getFieldName(), ref);
    }

    /** A group-by expression: its name (alias or field) becomes a variable bound to the expression. */
    void markConstant(AggregateExpr entry) {
        AggregateExpr inner = entry.getOnlyChild();
        if (entry.getNameString() != null) {
            addConstant(entry.getNameString(), (CExpr) inner);
        }
    }

    public static boolean hasAnyAggregateExpr(AggregateExpr expr) {
        if (expr instanceof CCall && ((CCall) expr).isAggregateCall()) {
            return true;
        }
        for (AggregateExpr child : expr.getChildren()) {
            if (hasAnyAggregateExpr(child)) {
                return true;
            }
        }
        return false;
    }
}
