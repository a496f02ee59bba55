/*
 * Stand-in for the engine's name part of an IR node, set from a string or from a parser tree
 * node's text.
 */
package com.melnodor.sb.ir;

import antlr.collections.AST;

public class IrName extends IrValue<String> {
    public void set(AST ast) {
        set(ast.getText());
    }
}
