/*
 * Stand-in for the engine's record of syntactic sugar: the keyword and operands as written before
 * a rewrite (e.g. "a between b and c" rewritten as two comparisons).
 */
package com.melnodor.sb.expr;

public class Sugar {
    private final String keyword;
    private final SBExpr[] operands;

    public Sugar(String keyword, SBExpr[] operands) {
        this.keyword = keyword;
        this.operands = operands;
    }

    public String getKeyword() { return keyword; }
    public SBExpr[] getOperands() { return operands; }
}
