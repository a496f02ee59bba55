/*
 * Stand-in for the engine's expression visitor (SBExpr.accept): visitEnter before a node's
 * children (false skips them), visit for a node without children, visitLeave after them.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.SBExpr;

public interface BoundExprVisitor {
    boolean visitEnter(SBExpr expr) throws ExprException;

    void visit(SBExpr expr) throws ExprException;

    boolean visitLeave(SBExpr expr) throws ExprException;
}
