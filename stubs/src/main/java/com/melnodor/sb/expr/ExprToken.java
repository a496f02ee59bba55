/*
 * Stand-in for the engine's operator token. The type numbers are those of the query grammar's
 * token types (LiveViewExprLexerTokenTypes), which the query walker hands over as they are.
 */
package com.melnodor.sb.expr;

public class ExprToken {
    public static final int GENERAL_INFIX = 14, TIMES = 17, OR = 27, AND = 28, NE = 29, EQ = 30, EQ3 = 32,
            LANGLE = 33, LE = 34, RANGLE = 35, GE = 36, PLUS = 38, MINUS = 39, DIV = 40, MOD = 41, NOT = 44, IF = 51;

    private final int type;
    private final String text;

    public ExprToken(int type) {
        this(type, null);
    }

    /** text names the operator of a GENERAL_INFIX token, e.g. "foo" in "a foo b". */
    public ExprToken(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() { return type; }

    /** The operator as written in expression text. */
    public String getText() {
        if (text != null) {
            return text;
        }
        switch (type) {
        case TIMES: return "*";
        case OR: return "or";
        case AND: return "and";
        case NE: return "!=";
        case EQ: return "=";
        case EQ3: return "===";
        case LANGLE: return "<";
        case LE: return "<=";
        case RANGLE: return ">";
        case GE: return ">=";
        case PLUS: return "+";
        case MINUS: return "-";
        case DIV: return "/";
        case MOD: return "%";
        case NOT: return "not";
        case IF: return "if";
        default: throw new IllegalArgumentException("not an operator token: " + type);
        }
    }

    @Override
    public String toString() { return getText(); }
}
