/*
 * Stand-in for the engine's expression parser: reads expression text ("a + 1 AS b, sum(c)") into
 * unbound expression trees, the same trees the query walker builds for the same text. Token types
 * are numbered as in the query grammar.
 */
package com.melnodor.sb.expr.gen;

import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.ExprUtil.LineAST;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.QualifiedAsTarget;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.UnboundCaptureNull;
import com.melnodor.sb.expr.UnboundElementReference;
import com.melnodor.sb.expr.UnboundFieldReference;
import com.melnodor.sb.expr.UnboundFunctionCall;
import com.melnodor.sb.expr.UnboundListLiteral;
import com.melnodor.sb.expr.UnboundMemberReference;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundStar;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExprParser {
    public static final String[] _tokenNames = { "EOF", "IDENTIFIER", "INTEGER", "LONG", "DOUBLE", "STRING_LITERAL",
            "\"and\"", "\"as\"", "\"between\"", "\"else\"", "\"false\"", "\"if\"", "\"not\"", "\"null\"", "\"or\"",
            "\"then\"", "\"true\"" };

    private static final int EOF = 1, DOUBLE = 4, TIMES = 17, IDENTIFIER = 18, DOT = 19, AS = 20, COMMA = 21, AT = 22,
            LPAREN = 24, RPAREN = 25, OR = 27, AND = 28, NE = 29, EQ = 30, EQ1 = 31, EQ3 = 32, LANGLE = 33, LE = 34,
            RANGLE = 35, GE = 36, BETWEEN = 37, PLUS = 38, MINUS = 39, DIV = 40, MOD = 41, LBRACKET = 42, RBRACKET = 43,
            NOT = 44, INTEGER = 45, LONG = 46, STRING_LITERAL = 47, TRUE = 48, FALSE = 49, NULL = 50, IF = 51, THEN = 52,
            ELSE = 53;

    private static final Map<String, Integer> KEYWORDS = Map.ofEntries(Map.entry("and", AND), Map.entry("as", AS),
            Map.entry("between", BETWEEN), Map.entry("else", ELSE), Map.entry("false", FALSE), Map.entry("if", IF),
            Map.entry("not", NOT), Map.entry("null", NULL), Map.entry("or", OR), Map.entry("then", THEN),
            Map.entry("true", TRUE));

    /** Operators, longest first. */
    private static final String[] OPERATORS = { "===", "==", "!=", "<>", "<=", ">=", "&&", "||", "=", "<", ">", "!",
            "+", "-", "*", "/", "%", "(", ")", "[", "]", ",", ".", "@" };
    private static final int[] OPERATOR_TYPES = { EQ3, EQ1, NE, NE, LE, GE, AND, OR, EQ, LANGLE, RANGLE, NOT, PLUS,
            MINUS, TIMES, DIV, MOD, LPAREN, RPAREN, LBRACKET, RBRACKET, COMMA, DOT, AT };

    private final String text;
    private final List<LineAST> tokens = new ArrayList<>();
    private int next;
    private int line = 1;
    private int lineStart;

    public ExprParser(String text) throws ExprException {
        this.text = text;
        lex();
    }

    /** "expr [AS name], ..." up to the end of the text. */
    public List<SBExpr> exprList() throws ExprException {
        List<SBExpr> list = new LinkedList<>();
        if (accept(EOF) != null) {
            return list; // an empty text is an empty list
        }
        list.add(asExpr());
        while (accept(COMMA) != null) {
            list.add(asExpr());
        }
        expect(EOF);
        return list;
    }

    /** One "expr [AS name]" up to the end of the text. */
    public SBExpr singleExpr() throws ExprException {
        SBExpr e = asExpr();
        expect(EOF);
        return e;
    }

    // ---- lexer

    private void lex() throws ExprException {
        int i = 0;
        while (true) {
            i = skipSpace(i);
            int col = i - lineStart + 1;
            if (i >= text.length()) {
                tokens.add(new LineAST(EOF, "<end of text>", line, col));
                return;
            }
            char c = text.charAt(i);
            int start = i, type;
            if (Character.isLetter(c) || c == '_') {
                i = identifierEnd(i);
                Integer keyword = KEYWORDS.get(text.substring(start, i).toLowerCase(Locale.ROOT));
                type = keyword != null ? keyword : IDENTIFIER;
            } else if (c == '#') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    i = quotedEnd(i + 1, line, col);
                } else {
                    i = identifierEnd(i + 1);
                }
                tokens.add(new LineAST(IDENTIFIER, Util.unquote(text.substring(start + 1, i)), line, col));
                continue;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)))) {
                type = INTEGER;
                if (text.startsWith("0x", i) || text.startsWith("0X", i)) {
                    i += 2;
                    while (i < text.length() && Character.digit(text.charAt(i), 16) >= 0) {
                        i++;
                    }
                } else {
                    i = digitsEnd(i);
                    if (i < text.length() && text.charAt(i) == '.') {
                        type = DOUBLE;
                        i = digitsEnd(i + 1);
                    }
                    if (i < text.length() && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                        type = DOUBLE;
                        i = i + 1 < text.length() && (text.charAt(i + 1) == '+' || text.charAt(i + 1) == '-') ? i + 2 : i + 1;
                        i = digitsEnd(i);
                    }
                }
                if (i < text.length() && "lLdD".indexOf(text.charAt(i)) >= 0 && (type == INTEGER || "dD".indexOf(text.charAt(i)) >= 0)) {
                    type = "lL".indexOf(text.charAt(i)) >= 0 ? LONG : DOUBLE;
                    i++;
                }
            } else if (c == '"' || c == '\'') {
                i = quotedEnd(i, line, col);
                type = STRING_LITERAL;
            } else {
                type = 0;
                for (int k = 0; k < OPERATORS.length && type == 0; k++) {
                    if (text.startsWith(OPERATORS[k], i)) {
                        type = OPERATOR_TYPES[k];
                        i += OPERATORS[k].length();
                    }
                }
                if (type == 0) {
                    throw new ExprException("Unexpected character '" + c + "'", new Location(line, col));
                }
            }
            tokens.add(new LineAST(type, text.substring(start, i), line, col));
        }
    }

    /** Skips white space and comments, counting lines. */
    private int skipSpace(int i) {
        while (i < text.length()) {
            int end;
            if (text.startsWith("//", i)) {
                end = text.indexOf('\n', i);
            } else if (text.startsWith("/*", i)) {
                end = text.indexOf("*/", i + 2);
                end = end < 0 ? -1 : end + 2;
            } else if (Character.isWhitespace(text.charAt(i))) {
                end = i + 1;
            } else {
                return i;
            }
            end = end < 0 ? text.length() : end;
            for (; i < end; i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                    lineStart = i + 1;
                }
            }
        }
        return i;
    }

    private int identifierEnd(int i) {
        while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
            i++;
        }
        return i;
    }

    private int digitsEnd(int i) {
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        return i;
    }

    /** The end of the quoted text starting at i (after its closing quote). */
    private int quotedEnd(int i, int line, int col) throws ExprException {
        char quote = text.charAt(i);
        for (i++; i < text.length() && text.charAt(i) != quote; i++) {
            if (text.charAt(i) == '\\') {
                i++;
            }
        }
        if (i >= text.length()) {
            throw new ExprException("Unterminated string", new Location(line, col));
        }
        return i + 1;
    }

    // ---- parser (precedence as in the query grammar)

    private int la(int k) {
        return tokens.get(Math.min(next + k - 1, tokens.size() - 1)).getType();
    }

    private LineAST accept(int type) {
        return la(1) == type ? tokens.get(next++) : null;
    }

    private LineAST expect(int type) throws ExprException {
        LineAST t = accept(type);
        if (t == null) {
            LineAST found = tokens.get(next);
            throw new ExprException("Syntax error at \"" + found.getText() + "\"", LocUtil.fromAST(found));
        }
        return t;
    }

    private SBExpr asExpr() throws ExprException {
        SBExpr e = expr();
        AsTarget target = null;
        while (accept(AS) != null) {
            target = target();
        }
        return target == null ? e : e.unconditionallyCreateTargetedExpr(target);
    }

    private AsTarget target() throws ExprException {
        if (la(1) == TIMES || (la(1) == IDENTIFIER && la(2) == TIMES)) {
            LineAST prefix = accept(IDENTIFIER);
            LineAST star = expect(TIMES);
            return new StarTarget(LocUtil.fromAST(star), prefix == null ? null : LocUtil.wrap(prefix), LocUtil.wrap(accept(IDENTIFIER)));
        }
        LineAST name = expect(IDENTIFIER);
        if (accept(DOT) != null) {
            return new QualifiedAsTarget(LocUtil.wrap(name), target());
        }
        return new NamedAsTarget(LocUtil.wrapValidIdentifier(null, name));
    }

    private SBExpr expr() throws ExprException {
        SBExpr l = andExpr();
        for (LineAST t; (t = accept(OR)) != null; ) {
            l = op(ExprToken.OR, t, 30, l, andExpr());
        }
        return l;
    }

    private SBExpr andExpr() throws ExprException {
        SBExpr l = infixExpr();
        for (LineAST t; (t = accept(AND)) != null; ) {
            l = op(ExprToken.AND, t, 40, l, infixExpr());
        }
        return l;
    }

    /** "a name b": a function of two arguments written between them. */
    private SBExpr infixExpr() throws ExprException {
        SBExpr l = neExpr();
        while (la(1) == IDENTIFIER && startsExpr(la(2)) && SSQLUtil.fairGameForInfix(tokens.get(next).getText())) {
            LineAST t = tokens.get(next++);
            l = new UnboundOp(new ExprToken(ExprToken.GENERAL_INFIX, t.getText()), Arrays.asList(l, neExpr()), LocUtil.fromAST(t), null, 45);
        }
        return l;
    }

    private SBExpr neExpr() throws ExprException {
        SBExpr l = eqExpr();
        for (LineAST t; (t = accept(NE)) != null; ) {
            l = op(ExprToken.NE, t, 50, l, eqExpr());
        }
        return l;
    }

    private SBExpr eqExpr() throws ExprException {
        SBExpr l = relExpr();
        while (la(1) == EQ || la(1) == EQ1 || la(1) == EQ3) {
            LineAST t = tokens.get(next++);
            l = op(t.getType() == EQ3 ? ExprToken.EQ3 : ExprToken.EQ, t, 55, l, relExpr());
        }
        return l;
    }

    private SBExpr relExpr() throws ExprException {
        SBExpr l = addExpr();
        while (true) {
            int type = la(1);
            if (type == LANGLE || type == LE || type == RANGLE || type == GE) {
                LineAST t = tokens.get(next++);
                l = op(type, t, 60, l, addExpr());
            } else if (type == BETWEEN) {
                // a BETWEEN b AND c is (b <= a) and (a <= c), shown as written
                LineAST t = tokens.get(next++);
                SBExpr low = addExpr();
                expect(AND);
                SBExpr high = addExpr();
                Location loc = LocUtil.fromAST(t);
                Sugar sugar = new Sugar(t.getText(), new SBExpr[] { l, low, high });
                SBExpr between = new UnboundOp(new ExprToken(ExprToken.AND), Arrays.asList(
                        new UnboundOp(new ExprToken(ExprToken.LE), Arrays.asList(low, l), loc, sugar, 60),
                        new UnboundOp(new ExprToken(ExprToken.LE), Arrays.asList(l, high), loc, sugar, 60)), loc, sugar, 60);
                between.setStringRep("(" + l + " " + t.getText() + " " + low + " AND " + high + ")");
                l = between;
            } else {
                return l;
            }
        }
    }

    private SBExpr addExpr() throws ExprException {
        SBExpr l = mulExpr();
        while (la(1) == PLUS || la(1) == MINUS) {
            LineAST t = tokens.get(next++);
            l = op(t.getType(), t, 70, l, mulExpr());
        }
        return l;
    }

    private SBExpr mulExpr() throws ExprException {
        SBExpr l = unary();
        while (la(1) == TIMES || la(1) == DIV || la(1) == MOD) {
            LineAST t = tokens.get(next++);
            l = op(t.getType(), t, 80, l, unary());
        }
        return l;
    }

    private SBExpr unary() throws ExprException {
        LineAST t = la(1) == MINUS || la(1) == PLUS || la(1) == NOT ? tokens.get(next++) : null;
        if (t == null) {
            return postfix();
        }
        if (t.getType() == MINUS && la(1) == INTEGER && !startsSelector(la(2))) {
            LineAST i = tokens.get(next++);
            return ExprUtil.makeIntOrLong(LocatedString.wrap("-" + i.getText(), LocUtil.fromAST(i)));
        }
        return new UnboundOp(new ExprToken(t.getType()), Arrays.asList(unary()), LocUtil.fromAST(t), null, 100);
    }

    private SBExpr postfix() throws ExprException {
        SBExpr e = primary();
        while (startsSelector(la(1))) {
            LineAST t = tokens.get(next++);
            if (t.getType() == DOT) {
                LineAST star = accept(TIMES);
                e = star != null ? new UnboundStar(e, LocUtil.fromAST(star)) : new UnboundMemberReference(e, LocUtil.wrap(expect(IDENTIFIER)));
            } else if (t.getType() == LBRACKET) {
                e = new UnboundElementReference(e, expr());
                expect(RBRACKET);
            } else {
                List<SBExpr> args = new ArrayList<>();
                while (la(1) != RPAREN) {
                    args.add(expr());
                    if (accept(COMMA) == null) {
                        break;
                    }
                }
                expect(RPAREN);
                e = new UnboundFunctionCall(args, e, e.getLocation());
            }
        }
        return e;
    }

    private SBExpr primary() throws ExprException {
        LineAST t = tokens.get(next++);
        switch (t.getType()) {
        case INTEGER: return ExprUtil.parseInt(null, t);
        case LONG: return ExprUtil.parseLong(null, t);
        case DOUBLE: return ExprUtil.parseDouble(null, t);
        case STRING_LITERAL: return ExprUtil.parseString(null, t);
        case TRUE: return ExprUtil.parseTrue(null, t);
        case FALSE: return ExprUtil.parseFalse(null, t);
        case NULL: return ExprUtil.parseNull(null, t);
        case IDENTIFIER: return new UnboundFieldReference(LocUtil.wrap(t));
        case TIMES: return new UnboundStar(null, LocUtil.fromAST(t));
        case LPAREN:
            SBExpr e = expr();
            expect(RPAREN);
            return e;
        case LBRACKET:
            List<SBExpr> items = new ArrayList<>();
            while (la(1) != RBRACKET) {
                items.add(expr());
                if (accept(COMMA) == null) {
                    break;
                }
            }
            expect(RBRACKET);
            return new UnboundListLiteral(LocUtil.fromAST(t), items);
        case AT:
            LineAST name = expect(IDENTIFIER);
            expect(LPAREN);
            expect(RPAREN);
            return new UnboundCaptureNull(LocUtil.wrap(name));
        case IF:
            SBExpr c = expr();
            expect(THEN);
            SBExpr a = expr();
            expect(ELSE);
            return new UnboundOp(new ExprToken(ExprToken.IF), Arrays.asList(c, a, expr()), LocUtil.fromAST(t), null, 20);
        default:
            next--;
            throw new ExprException("Syntax error at \"" + t.getText() + "\"", LocUtil.fromAST(t));
        }
    }

    private SBExpr op(int type, LineAST t, double precedence, SBExpr l, SBExpr r) {
        return new UnboundOp(new ExprToken(type), Arrays.asList(l, r), LocUtil.fromAST(t), null, precedence);
    }

    private static boolean startsSelector(int type) {
        return type == DOT || type == LPAREN || type == LBRACKET;
    }

    private static boolean startsExpr(int type) {
        return type == IDENTIFIER || type == INTEGER || type == LONG || type == DOUBLE || type == STRING_LITERAL
                || type == TRUE || type == FALSE || type == NULL || type == IF || type == LPAREN || type == LBRACKET
                || type == MINUS || type == PLUS || type == NOT || type == TIMES || type == AT;
    }
}
