/*
 * Stand-in for the engine's unbound operator: prefix (-, +, not), infix, "if c then a else b", or
 * a named infix function "a name b". The precedence is that of the query grammar.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class UnboundOp extends UnboundExpr {
    private final ExprToken op;
    private final List<SBExpr> operands;
    private final Sugar sugar;
    private final double precedence;

    public UnboundOp(ExprToken op, List<SBExpr> operands, Location location, Sugar sugar, double precedence) {
        super(location);
        this.op = op;
        this.operands = operands;
        this.sugar = sugar;
        this.precedence = precedence;
    }

    @Override
    public List<SBExpr> getChildren() { return operands; }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundOp(op, children, getLocation(), sugar, precedence);
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        if (op.getType() == ExprToken.GENERAL_INFIX) {
            return UnboundFunctionCall.bindCall(ctxt, LocatedString.wrap(op.getText(), getLocation()), operands, this);
        }
        List<AggregateExpr> bound = new ArrayList<>();
        for (SBExpr operand : operands) {
            bound.add(operand.bindSingle(ctxt));
        }
        return CCall.op(op, bound, this);
    }

    @Override
    double precedence() { return precedence; }

    @Override
    protected String render() {
        if (op.getType() == ExprToken.IF) {
            return "if " + operands.get(0) + " then " + operands.get(1) + " else " + operands.get(2);
        }
        if (operands.size() == 1) {
            return (op.getType() == ExprToken.NOT ? "not " : op.getText()) + operand(operands.get(0), precedence, false);
        }
        String text = op.getType() == ExprToken.GENERAL_INFIX ? ExprUtil.quoteName(op.getText()) : op.getText();
        return operand(operands.get(0), precedence, false) + " " + text + " " + operand(operands.get(1), precedence, true);
    }
}
