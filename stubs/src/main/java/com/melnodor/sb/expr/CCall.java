/*
 * Stand-in for the engine's bound operator, function call (scalar or aggregate), member or
 * element access or list.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class CCall extends CExpr {
    enum Kind { OP, FUNCTION, MEMBER, ELEMENT, LIST }

    private final Kind kind;
    private final ExprToken op;
    private final Builtins.Fn fn;
    private final String member;
    private final List<AggregateExpr> args;
    private final CType type;

    private CCall(Kind kind, ExprToken op, Builtins.Fn fn, String member, List<AggregateExpr> args, CType type, Location location) {
        super(location);
        this.kind = kind;
        this.op = op;
        this.fn = fn;
        this.member = member;
        this.args = args;
        this.type = type;
    }

    static CCall op(ExprToken op, List<AggregateExpr> args, SBExpr at) throws ExprException {
        return new CCall(Kind.OP, op, null, null, args, Builtins.opType(op, types(args), at), at.getLocation());
    }

    static CCall function(Builtins.Fn fn, List<AggregateExpr> args, SBExpr at) throws ExprException {
        CType type = fn.typer.apply(types(args));
        if (type == null) {
            throw new ExprException("Function " + fn.name + " does not take arguments of types (" + types(args).stream()
                    .map(String::valueOf).collect(Collectors.joining(", ")) + ")", at.getLocation());
        }
        return new CCall(Kind.FUNCTION, null, fn, null, args, type, at.getLocation());
    }

    static CCall other(Kind kind, String member, List<AggregateExpr> args, CType type, Location location) {
        return new CCall(kind, null, null, member, args, type, location);
    }

    private static List<CType> types(List<AggregateExpr> args) {
        return args.stream().map(AggregateExpr::getType).collect(Collectors.toList());
    }

    /** The function's name; null for operators, member and element access and lists. */
    public String getFunctionName() { return fn == null ? null : fn.name; }

    boolean isAggregateCall() { return fn != null && fn.aggregate; }

    @Override
    public CType getType() { return type; }

    @Override
    public String getNameString() { return kind == Kind.MEMBER ? member : null; }

    @Override
    public List<AggregateExpr> getChildren() { return args; }

    @Override
    AggregateExpr withChildren(List<AggregateExpr> children, Location location) {
        return new CCall(kind, op, fn, member, children, type, location);
    }

    @Override
    public boolean isPurelyFunctional() {
        return (fn == null || fn.pure) && super.isPurelyFunctional();
    }

    @Override
    public boolean isStaticallyEvaluatable() {
        return !isAggregateCall() && super.isStaticallyEvaluatable();
    }

    @Override
    public AggregateExpr rewriteWithPivotCondition(AggregateExpr condition, Schema schema) throws ExprException {
        if (!isAggregateCall()) {
            return super.rewriteWithPivotCondition(condition, schema);
        }
        AggregateExpr arg = args.isEmpty() ? new CValue(CType.BOOL, true, getLocation()) : args.get(0);
        AggregateExpr nul = new CValue(CNullType.NULL, null, getLocation());
        AggregateExpr conditional = op(new ExprToken(ExprToken.IF), Arrays.asList(condition, arg, nul), this);
        return function(fn, List.of(conditional), this);
    }

    private Object arg(int i, Tuple row) throws EvalException {
        return ((CExpr) args.get(i)).evaluate(row);
    }

    @Override
    public Object evaluate(Tuple row) throws EvalException {
        try {
            return compute(row);
        } catch (RuntimeException e) {
            throw new EvalException("Cannot evaluate " + this + ": " + e.getMessage(), e);
        }
    }

    private Object compute(Tuple row) throws EvalException {
        switch (kind) {
        case OP:
            return evaluateOp(row);
        case FUNCTION:
            if (fn.aggregate) {
                throw new EvalException("Aggregate " + fn.name + " needs a group of rows");
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = arg(i, row);
                if (values[i] == null && !fn.nullSafe) {
                    return null;
                }
            }
            return convert(fn.body.apply(values), type);
        case MEMBER:
            return Builtins.member(arg(0, row), member);
        case ELEMENT:
            List<?> list = (List<?>) arg(0, row);
            Integer index = (Integer) arg(1, row);
            return list == null || index == null || index < 0 || index >= list.size() ? null : list.get(index);
        default:
            CType element = CType.forCompleteDataType(type.createCompleteDataType().getElementType());
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < args.size(); i++) {
                items.add(convert(arg(i, row), element));
            }
            return items;
        }
    }

    private Object evaluateOp(Tuple row) throws EvalException {
        int t = op.getType();
        if (t == ExprToken.AND || t == ExprToken.OR) {
            // three-valued: false and x is false, true or x is true, otherwise null when either is null
            Boolean decisive = t == ExprToken.OR;
            Object a = arg(0, row);
            if (decisive.equals(a)) {
                return decisive;
            }
            Object b = arg(1, row);
            return decisive.equals(b) ? decisive : a == null || b == null ? null : !decisive;
        }
        if (t == ExprToken.IF) {
            Object c = arg(0, row);
            return c == null ? null : convert(arg((Boolean) c ? 1 : 2, row), type);
        }
        Object a = arg(0, row);
        if (args.size() == 1 && t != ExprToken.NOT) {
            return a == null || t == ExprToken.PLUS ? a : Builtins.op(ExprToken.MINUS, type, convert(0, type), a);
        }
        CType operands = type == CType.BOOL ? null : type;
        return Builtins.op(t, operands, convert(a, operands), convert(args.size() > 1 ? arg(1, row) : null, operands));
    }

    /** A number as the numeric type (int, long or double); anything else as it is. */
    private static Object convert(Object v, CType type) {
        if (!(v instanceof Number) || type == null) {
            return v;
        }
        Number n = (Number) v;
        return type == CType.INT ? (Object) n.intValue() : type == CType.LONG ? (Object) n.longValue()
                : type == CType.DOUBLE ? (Object) n.doubleValue() : v;
    }

    @Override
    double precedence() {
        if (kind != Kind.OP) {
            return ATOM;
        }
        return args.size() == 1 ? 100 : ExprUtil.precedence(op.getType());
    }

    @Override
    protected String render() {
        switch (kind) {
        case OP:
            if (op.getType() == ExprToken.IF) {
                return "if " + args.get(0) + " then " + args.get(1) + " else " + args.get(2);
            }
            if (args.size() == 1) {
                return (op.getType() == ExprToken.NOT ? "not " : op.getText()) + operand(args.get(0), 100, false);
            }
            double p = precedence();
            return operand(args.get(0), p, false) + " " + op.getText() + " " + operand(args.get(1), p, true);
        case FUNCTION:
            return fn.name + "(" + args.stream().map(SBExpr::getStringRep).collect(Collectors.joining(", ")) + ")";
        case MEMBER:
            return operand(args.get(0), ATOM, false) + "." + ExprUtil.quoteName(member);
        case ELEMENT:
            return operand(args.get(0), ATOM, false) + "[" + args.get(1) + "]";
        default:
            return "[" + args.stream().map(SBExpr::getStringRep).collect(Collectors.joining(", ")) + "]";
        }
    }
}
