/*
 * Stand-in for the engine's record of syntactic sugar: the keyword and operands as written before
 * a rewrite (e.g. "a between b and c" rewritten as two comparisons).
 */
package com.melnodor.sb.expr;

public class Sugar {
    /** Nothing reads the keyword and operands back. */
    public Sugar(String keyword, SBExpr[] operands) {
    }
}
