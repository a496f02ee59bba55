/*
 * Stand-in for the engine's visitor that looks for calls of given functions: visitEnter returns
 * false at a call of one of them, and getName then names it.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.CCall;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;

import java.util.Set;

public class FunctionsSearchVisitor implements BoundExprVisitor {
    private final Set<String> functions;
    private String name;

    public FunctionsSearchVisitor(Set<String> functions) {
        this.functions = functions;
    }

    public void reset() {
        name = null;
    }

    /** The function found, null when none was. */
    public String getName() { return name; }

    @Override
    public boolean visitEnter(SBExpr expr) throws ExprException {
        if (expr instanceof CCall && functions.contains(((CCall) expr).getFunctionName())) {
            name = ((CCall) expr).getFunctionName();
            return false;
        }
        return true;
    }

    @Override
    public void visit(SBExpr expr) {
    }

    @Override
    public boolean visitLeave(SBExpr expr) {
        return true;
    }
}
