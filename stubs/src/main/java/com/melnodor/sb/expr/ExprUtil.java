/*
 * Stand-in for the engine's expression helpers: parsing expression text into unbound trees,
 * binding lists of expressions, literals for the query walker, and the schema of a projection.
 */
package com.melnodor.sb.expr;

import antlr.CommonAST;
import antlr.Token;
import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.gen.ExprParser;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExprUtil {
    /** What a projection list computes, from plain field references up to aggregates. */
    public enum ProjectionType { SIMPLE_FIELD_REFS, SIMPLE_FIELD_ALIAS, SIMPLE_CALCULATED, AGGREGATE }

    private ExprUtil() {
    }

    /** A parser tree node that keeps the line and column of its token. */
    public static class LineAST extends CommonAST {
        private static final long serialVersionUID = 1L;
        private int line;
        private int column;

        public LineAST() {
        }

        public LineAST(int type, String text, int line, int column) {
            initialize(type, text);
            this.line = line;
            this.column = column;
        }

        @Override
        public void initialize(Token token) {
            super.initialize(token);
            line = token.getLine();
            column = token.getColumn();
        }

        @Override
        public void initialize(AST ast) {
            super.initialize(ast);
            line = ast.getLine();
            column = ast.getColumn();
        }

        @Override
        public int getLine() { return line; }

        @Override
        public int getColumn() { return column; }
    }

    /** Makes the parser build LineAST nodes, so that errors can tell where they are. */
    public static void useLineAST(antlr.Parser parser) {
        parser.setASTNodeClass(LineAST.class.getName());
    }

    // ---- literals (the text of the query grammar's literal tokens)

    public static CValue parseInt(Location outer, AST ast) throws ExprException {
        return integer(ast.getText(), LocUtil.fromAST(outer, ast), false);
    }

    public static CValue parseLong(Location outer, AST ast) throws ExprException {
        String text = ast.getText();
        return integer(text.substring(0, text.length() - 1), LocUtil.fromAST(outer, ast), true);
    }

    /** An int, or a long when the value does not fit in an int. */
    public static CValue makeIntOrLong(LocatedString text) throws ExprException {
        try {
            return integer(text.getString(), text.getLocation(), false);
        } catch (ExprException e) {
            return integer(text.getString(), text.getLocation(), true);
        }
    }

    private static CValue integer(String text, Location loc, boolean isLong) throws ExprException {
        try {
            long v = Long.decode(text);
            if (!isLong && (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE)) {
                throw new ExprException(Msg.format("Integer literal {0} is out of range", text), loc);
            }
            return isLong ? new CValue(CType.LONG, v, loc) : new CValue(CType.INT, (int) v, loc);
        } catch (NumberFormatException e) {
            throw new ExprException(Msg.format("Bad number {0}", text), loc);
        }
    }

    public static CValue parseDouble(Location outer, AST ast) throws ExprException {
        String text = ast.getText();
        if (text.endsWith("d") || text.endsWith("D")) {
            text = text.substring(0, text.length() - 1);
        }
        try {
            return new CValue(CType.DOUBLE, Double.parseDouble(text), LocUtil.fromAST(outer, ast));
        } catch (NumberFormatException e) {
            throw new ExprException(Msg.format("Bad number {0}", text), LocUtil.fromAST(outer, ast));
        }
    }

    /** The text between the quotes, with backslash escapes (\n, \t, \r, \\, \", \') undone. */
    public static CValue parseString(Location outer, AST ast) {
        String text = ast.getText();
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() - 1) {
                c = text.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return new CValue(CType.STRING, sb.toString(), LocUtil.fromAST(outer, ast));
    }

    public static CValue parseTrue(Location outer, AST ast) {
        return new CValue(CType.BOOL, Boolean.TRUE, LocUtil.fromAST(outer, ast));
    }

    public static CValue parseFalse(Location outer, AST ast) {
        return new CValue(CType.BOOL, Boolean.FALSE, LocUtil.fromAST(outer, ast));
    }

    public static CValue parseNull(Location outer, AST ast) {
        return new CValue(CNullType.NULL, null, LocUtil.fromAST(outer, ast));
    }

    // ---- parsing and binding

    /** Parses a schema written "(name type, ...)". */
    public static Schema parseSchema(String text) throws com.melnodor.sb.streamsql.SSQLException {
        try {
            return com.melnodor.sb.host.Rows.parseSchema(text);
        } catch (com.melnodor.sb.StreamBaseException e) {
            throw new com.melnodor.sb.streamsql.SSQLException(e.getMessage(), e);
        }
    }

    /** Parses "expr [AS name], ..." into a list that callers may change. */
    public static List<SBExpr> parseExprList(String text)
            throws ExprException, antlr.RecognitionException, antlr.TokenStreamException {
        return new ExprParser(text).exprList();
    }

    /** Parses one expression, which may carry an alias. */
    public static SBExpr parseUnbound(LocatedString text) throws ExprException {
        return new ExprParser(text.getString()).singleExpr();
    }

    /**
     * Binds each expression. In a projection a wildcard stands for all the fields it names (renamed
     * by its alias, if any); elsewhere it is an error.
     */
    public static AggregateExpr[] bindExprs(List<SBExpr> exprs, ExprContext ctxt, boolean projection) throws ExprException {
        List<AggregateExpr> bound = new ArrayList<>();
        for (SBExpr expr : exprs) {
            if (!expr.isStarExpr()) {
                bound.add(expr.bindSingle(ctxt));
                continue;
            }
            if (!projection) {
                throw new ExprException("Wildcard expressions are only appropriate when there is a substitution context.", expr.getLocation());
            }
            UnboundStar star = (UnboundStar) (expr instanceof UnboundAs ? expr.getChild(0) : expr);
            AsTarget target = expr instanceof UnboundAs ? ((UnboundAs) expr).getTarget() : null;
            if (target != null && !(target instanceof StarTarget)) {
                throw new ExprException("Alias for * must contain *", expr.getLocation());
            }
            LocatedString qualifier = star.getBase() == null ? null : LocatedString.wrap(star.getBase().getNameString(), star.getLocation());
            for (CExpr field : ctxt.allFields(qualifier)) {
                bound.add(target == null ? field : new NamedExpr(field, ((StarTarget) target).rename(field.getNameString()), true));
            }
        }
        return bound.toArray(new AggregateExpr[0]);
    }

    /** Parses "expr [AS name], ..." and binds it as a projection (wildcards allowed when asked). */
    public static AggregateExpr[] parseAndBindProjection(String projection, AggregateContext ctxt, boolean allowWildcards)
            throws ExprException {
        return bindExprs(new ExprParser(projection).exprList(), ctxt, allowWildcards);
    }

    /** The group-by expressions: their names stand for their (per-group constant) values. */
    public static void markExprsConstant(AggregateExpr[] exprs, AggregateContext ctxt) {
        if (exprs != null) {
            for (AggregateExpr expr : exprs) {
                ctxt.markConstant(expr);
            }
        }
    }

    /** A context (an aggregate context if asked) where the schema's fields are known by name. */
    public static ExprContext prepareContext(Schema schema, boolean aggregate) {
        TypecheckEnv env = TypecheckEnv.getBuiltinTypecheckEnv();
        ExprContext ctxt = aggregate ? new AggregateContext(env) : new ExprContext(env);
        ctxt.addFieldReferences(schema.getName(), TupleItemFactory.create(new TupleHandle("input"), schema));
        return ctxt;
    }

    /**
     * AGGREGATE when an item calls an aggregate function; else SIMPLE_FIELD_REFS when every item
     * is a field (or an expression the query groups by), SIMPLE_FIELD_ALIAS when some of them are
     * renamed, and SIMPLE_CALCULATED when an item computes a value.
     */
    public static ProjectionType getProjectionType(List<SBExpr> projection, Schema schema, List<SBExpr> groupBy) {
        Set<String> groups = new HashSet<>();
        for (SBExpr g : groupBy == null ? List.<SBExpr>of() : groupBy) {
            groups.add(unaliased(g).getStringRep());
            groups.add(g.getNameString());
        }
        boolean aliased = false, calculated = false;
        for (SBExpr expr : projection) {
            if (callsAggregate(expr)) {
                return ProjectionType.AGGREGATE;
            }
            SBExpr inner = unaliased(expr);
            aliased |= inner != expr;
            calculated |= !isFieldReference(inner) && !inner.isStarExpr() && !groups.contains(inner.getStringRep());
        }
        return calculated ? ProjectionType.SIMPLE_CALCULATED : aliased ? ProjectionType.SIMPLE_FIELD_ALIAS : ProjectionType.SIMPLE_FIELD_REFS;
    }

    /** The type of one item (unbound and bound forms), as getProjectionType tells it. */
    public static ProjectionType getExprType(SBExpr expr, AggregateExpr bound, Schema schema, ExprContext[] ctxt) {
        if (AggregateContext.hasAnyAggregateExpr(bound)) {
            return ProjectionType.AGGREGATE;
        }
        SBExpr inner = unaliased(expr);
        if (!isFieldReference(inner)) {
            return ProjectionType.SIMPLE_CALCULATED;
        }
        return inner != expr ? ProjectionType.SIMPLE_FIELD_ALIAS : ProjectionType.SIMPLE_FIELD_REFS;
    }

    private static SBExpr unaliased(SBExpr expr) {
        return expr instanceof UnboundAs ? expr.getChild(0) : expr;
    }

    private static boolean isFieldReference(SBExpr expr) {
        return expr instanceof UnboundFieldReference || expr instanceof UnboundMemberReference;
    }

    private static boolean callsAggregate(SBExpr expr) {
        if (expr instanceof UnboundFunctionCall && ((UnboundFunctionCall) expr).callsAggregate()) {
            return true;
        }
        for (SBExpr child : expr.getChildren()) {
            if (callsAggregate(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The schema of a projection: each item's name and type. An item without a name of its own
     * is named expr_0, expr_1, ... in order.
     */
    public static Schema createSchema(AggregateExpr[] exprs) throws ExprException {
        List<Schema.Field> fields = new ArrayList<>();
        Set<String> names = new HashSet<>();
        int unnamed = 0;
        for (AggregateExpr expr : exprs) {
            String name = expr.getNameString() != null ? expr.getNameString() : "expr_" + unnamed++;
            if (expr.getType() instanceof CNullType) {
                throw new ExprException("The type of " + expr + " is unknown", expr.getLocation());
            }
            if (!names.add(name)) {
                throw new ExprException(Msg.format("Duplicate field name \"{0}\"", name), expr.getLocation());
            }
            fields.add(new Schema.Field(name, expr.getType().createCompleteDataType()));
        }
        return new Schema(null, fields);
    }

    /** The expressions' text joined with ", "; null for null. */
    public static String toString(Iterable<?> exprs) {
        return exprs == null ? null : Util.join(", ", exprs);
    }

    // ---- text

    /** The name as expression text: as it is when it is an identifier, else #"name". */
    static String quoteName(String name) {
        return Util.isValidIdentifier(name) && !SSQLUtil.isReserved(name) ? name : "#" + Util.quote(name);
    }

    /** Precedence of a binary operator, as in the query grammar. */
    static double precedence(int op) {
        switch (op) {
        case ExprToken.OR: return 30;
        case ExprToken.AND: return 40;
        case ExprToken.GENERAL_INFIX: return 45;
        case ExprToken.NE: return 50;
        case ExprToken.EQ:
        case ExprToken.EQ3: return 55;
        case ExprToken.PLUS:
        case ExprToken.MINUS: return 70;
        case ExprToken.TIMES:
        case ExprToken.DIV:
        case ExprToken.MOD: return 80;
        case ExprToken.IF: return 20;
        default: return 60;
        }
    }
}
