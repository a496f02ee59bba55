/*
 * The built-in functions and operators of the engine stand-in's expression language: their types
 * and how they compute a value.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The tables hold only this small set of functions and operators, unlike the engine's own
 * expression language, which provides many more. For any other name, function returns null and
 * isFunctionName returns false.
 */
final class Builtins {
    private Builtins() {
    }

    /** A function: its name, number of arguments, result type (null if the arguments don't fit) and body. */
    static final class Fn {
        final String name;
        final int minArgs, maxArgs;
        final boolean aggregate, pure, nullSafe;
        final Function<List<CType>, CType> typer;
        final Function<Object[], Object> body;

        Fn(String name, int minArgs, int maxArgs, boolean aggregate, boolean pure, boolean nullSafe,
                Function<List<CType>, CType> typer, Function<Object[], Object> body) {
            this.name = name;
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
            this.aggregate = aggregate;
            this.pure = pure;
            this.nullSafe = nullSafe;
            this.typer = typer;
            this.body = body;
        }
    }

    private static final Map<String, Fn> SCALAR = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, Fn> AGGREGATE = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private static void scalar(String name, int min, int max, Function<List<CType>, CType> typer, Function<Object[], Object> body) {
        SCALAR.put(name, new Fn(name, min, max, false, true, false, typer, body));
    }

    static {
        scalar("abs", 1, 1, t -> t.get(0).isNumeric() ? t.get(0) : null, a -> a[0] instanceof Integer ? (Object) Math.abs((Integer) a[0])
                : a[0] instanceof Long ? (Object) Math.abs((Long) a[0]) : (Object) Math.abs((Double) a[0]));
        scalar("strlen", 1, 1, t -> t.get(0) == CType.STRING ? CType.INT : null, a -> ((String) a[0]).length());
        scalar("lower", 1, 1, t -> t.get(0) == CType.STRING ? CType.STRING : null, a -> ((String) a[0]).toLowerCase(Locale.ROOT));
        scalar("upper", 1, 1, t -> t.get(0) == CType.STRING ? CType.STRING : null, a -> ((String) a[0]).toUpperCase(Locale.ROOT));
        scalar("substr", 3, 3, t -> t.get(0) == CType.STRING && t.get(1) == CType.INT && t.get(2) == CType.INT ? CType.STRING : null, a -> {
            String s = (String) a[0];
            int start = Math.max(0, Math.min(s.length(), (Integer) a[1]));
            return s.substring(start, Math.max(start, Math.min(s.length(), start + (Integer) a[2])));
        });
        scalar("startswith", 2, 2, Builtins::twoStrings, a -> ((String) a[0]).startsWith((String) a[1]));
        scalar("endswith", 2, 2, Builtins::twoStrings, a -> ((String) a[0]).endsWith((String) a[1]));
        scalar("string", 1, 1, t -> CType.STRING, a -> String.valueOf(a[0]));
        scalar("int", 1, 1, t -> castable(t.get(0), CType.INT), a -> a[0] instanceof String ? Integer.valueOf(((String) a[0]).trim()) : ((Number) a[0]).intValue());
        scalar("long", 1, 1, t -> castable(t.get(0), CType.LONG), a -> a[0] instanceof String ? Long.valueOf(((String) a[0]).trim()) : ((Number) a[0]).longValue());
        scalar("double", 1, 1, t -> castable(t.get(0), CType.DOUBLE), a -> a[0] instanceof String ? Double.valueOf(((String) a[0]).trim()) : ((Number) a[0]).doubleValue());
        scalar("seconds", 1, 1, t -> t.get(0).isNumeric() ? CType.TIMESTAMP : null, a -> interval(a[0], 1000));
        scalar("minutes", 1, 1, t -> t.get(0).isNumeric() ? CType.TIMESTAMP : null, a -> interval(a[0], 60_000));
        scalar("hours", 1, 1, t -> t.get(0).isNumeric() ? CType.TIMESTAMP : null, a -> interval(a[0], 3_600_000));
        scalar("max", 2, Integer.MAX_VALUE, Builtins::unifyComparable, a -> extreme(a, 1));
        scalar("min", 2, Integer.MAX_VALUE, Builtins::unifyComparable, a -> extreme(a, -1));
        SCALAR.put("isnull", new Fn("isnull", 1, 1, false, true, true, t -> CType.BOOL, a -> a[0] == null));
        SCALAR.put("notnull", new Fn("notnull", 1, 1, false, true, true, t -> CType.BOOL, a -> a[0] != null));
        SCALAR.put("coalesce", new Fn("coalesce", 2, Integer.MAX_VALUE, false, true, true, Builtins::unify, a -> {
            for (Object o : a) {
                if (o != null) {
                    return o;
                }
            }
            return null;
        }));
        SCALAR.put("now", new Fn("now", 0, 0, false, false, false, t -> CType.TIMESTAMP, a -> Timestamp.now()));
        SCALAR.put("getNodeName", new Fn("getNodeName", 0, 0, false, false, false, t -> CType.STRING,
                a -> Util.getSystemProperty("com.kabira.platform.node.name", Util.getHostName())));
        SCALAR.put("sleep", new Fn("sleep", 1, 1, false, false, false, t -> t.get(0) == CType.INT || t.get(0) == CType.LONG ? CType.LONG : null, a -> {
            long ms = ((Number) a[0]).longValue();
            Util.sleep(ms);
            return ms;
        }));

        AGGREGATE.put("count", new Fn("count", 0, 1, true, true, true, t -> CType.INT, null));
        AGGREGATE.put("countif", new Fn("countif", 1, 1, true, true, true, t -> t.get(0) == CType.BOOL ? CType.INT : null, null));
        AGGREGATE.put("sum", new Fn("sum", 1, 1, true, true, true, t -> t.get(0).isNumeric() ? t.get(0) : null, null));
        AGGREGATE.put("avg", new Fn("avg", 1, 1, true, true, true, t -> t.get(0).isNumeric() ? CType.DOUBLE : null, null));
        AGGREGATE.put("min", new Fn("min", 1, 1, true, true, true, Builtins::unifyComparable, null));
        AGGREGATE.put("max", new Fn("max", 1, 1, true, true, true, Builtins::unifyComparable, null));
    }

    /** The function of that name (any case) taking that many arguments; an aggregate before a scalar. */
    static Fn function(String name, int args) {
        Fn agg = AGGREGATE.get(name);
        if (agg != null && args >= agg.minArgs && args <= agg.maxArgs) {
            return agg;
        }
        Fn fn = SCALAR.get(name);
        return fn != null && args >= fn.minArgs && args <= fn.maxArgs ? fn : null;
    }

    static boolean isFunctionName(String name) {
        return SCALAR.containsKey(name) || AGGREGATE.containsKey(name);
    }

    // ---- types

    private static CType twoStrings(List<CType> t) {
        return t.get(0) == CType.STRING && t.get(1) == CType.STRING ? CType.BOOL : null;
    }

    private static CType castable(CType from, CType to) {
        return from.isNumeric() || from == CType.STRING ? to : null;
    }

    private static int rank(CType t) {
        return t == CType.INT ? 1 : t == CType.LONG ? 2 : t == CType.DOUBLE ? 3 : 0;
    }

    /** The type both fit in: the same type, the wider number, or the other type for null; else null. */
    static CType unify(CType a, CType b) {
        if (a == b || b instanceof CNullType) {
            return a;
        }
        if (a instanceof CNullType) {
            return b;
        }
        if (a.isNumeric() && b.isNumeric()) {
            return rank(a) > rank(b) ? a : b;
        }
        return null;
    }

    static CType unify(List<CType> types) {
        CType t = types.get(0);
        for (CType u : types) {
            t = t == null ? null : unify(t, u);
        }
        return t;
    }

    private static CType unifyComparable(List<CType> types) {
        CType t = unify(types);
        return t != null && (t.isNumeric() || t == CType.STRING || t == CType.TIMESTAMP || t == CType.BOOL
                || t instanceof CNullType) ? t : null;
    }

    /** The result type of an operator on operands of these types; throws when they don't fit. */
    static CType opType(ExprToken op, List<CType> t, SBExpr at) throws ExprException {
        CType a = t.get(0), b = t.size() > 1 ? t.get(1) : null, result = null;
        switch (op.getType()) {
        case ExprToken.AND:
        case ExprToken.OR:
            result = isBool(a) && isBool(b) ? CType.BOOL : null;
            break;
        case ExprToken.NOT:
            result = isBool(a) ? CType.BOOL : null;
            break;
        case ExprToken.PLUS:
        case ExprToken.MINUS:
            if (b == null) {
                result = a.isNumeric() || a instanceof CNullType ? a : null;
                break;
            }
            result = unify(a, b);
            if (result != null && !result.isNumeric() && !(result == CType.TIMESTAMP)
                    && !(result == CType.STRING && op.getType() == ExprToken.PLUS)) {
                result = null;
            }
            break;
        case ExprToken.TIMES:
        case ExprToken.DIV:
        case ExprToken.MOD:
            result = unify(a, b);
            result = result != null && (result.isNumeric() || result instanceof CNullType) ? result : null;
            break;
        case ExprToken.LANGLE:
        case ExprToken.LE:
        case ExprToken.RANGLE:
        case ExprToken.GE:
            result = unifyComparable(t) != null ? CType.BOOL : null;
            break;
        case ExprToken.EQ:
        case ExprToken.NE:
        case ExprToken.EQ3:
            result = unify(a, b) != null ? CType.BOOL : null;
            break;
        case ExprToken.IF:
            result = isBool(a) ? unify(b, t.get(2)) : null;
            break;
        default:
            throw new ExprException("Unknown operator " + op, at.getLocation());
        }
        if (result == null) {
            throw new ExprException(Msg.format("Type mismatch: operator {0} does not apply to {1}", op,
                    Util.join(" and ", t)), at.getLocation());
        }
        return result;
    }

    private static boolean isBool(CType t) {
        return t == CType.BOOL || t instanceof CNullType;
    }

    // ---- values

    private static Timestamp interval(Object n, long unit) {
        return Timestamp.msecs(Timestamp.INTERVAL, Math.round(((Number) n).doubleValue() * unit));
    }

    private static Object extreme(Object[] a, int sign) {
        Object best = a[0];
        for (Object o : a) {
            if (compare(o, best) * sign > 0) {
                best = o;
            }
        }
        return best;
    }

    /** Orders two non-null values of one type (numbers of any width). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number || a instanceof Comparable && a.getClass() == b.getClass()
                ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    /** The value of an operator on values already computed (and, or and if are computed in CCall). */
    static Object op(int op, CType type, Object a, Object b) {
        if (op == ExprToken.EQ3) {
            return a == null || b == null ? a == b : same(a, b);
        }
        if (a == null || (b == null && op != ExprToken.NOT)) {
            return null;
        }
        switch (op) {
        case ExprToken.NOT: return !(Boolean) a;
        case ExprToken.EQ: return same(a, b);
        case ExprToken.NE: return !same(a, b);
        case ExprToken.LANGLE: return compare(a, b) < 0;
        case ExprToken.LE: return compare(a, b) <= 0;
        case ExprToken.RANGLE: return compare(a, b) > 0;
        case ExprToken.GE: return compare(a, b) >= 0;
        default: return arithmetic(op, type, a, b);
        }
    }

    private static Object arithmetic(int op, CType type, Object a, Object b) {
        if (a instanceof String) {
            return (String) a + b;
        }
        if (a instanceof Timestamp) {
            Timestamp x = (Timestamp) a, y = (Timestamp) b;
            long v = op == ExprToken.PLUS ? x.toMsecs() + y.toMsecs() : x.toMsecs() - y.toMsecs();
            boolean interval = x.isInterval() == y.isInterval() && (x.isInterval() || op == ExprToken.MINUS);
            return Timestamp.msecs(interval ? Timestamp.INTERVAL : Timestamp.TIMESTAMP, v);
        }
        Number x = (Number) a, y = (Number) b;
        if (type == CType.DOUBLE) {
            double p = x.doubleValue(), q = y.doubleValue();
            switch (op) {
            case ExprToken.PLUS: return p + q;
            case ExprToken.MINUS: return p - q;
            case ExprToken.TIMES: return p * q;
            case ExprToken.DIV: return p / q;
            default: return p % q;
            }
        }
        long p = x.longValue(), q = y.longValue(), r;
        if ((op == ExprToken.DIV || op == ExprToken.MOD) && q == 0) {
            throw new ArithmeticException("Division by zero");
        }
        switch (op) {
        case ExprToken.PLUS: r = p + q; break;
        case ExprToken.MINUS: r = p - q; break;
        case ExprToken.TIMES: r = p * q; break;
        case ExprToken.DIV: r = p / q; break;
        default: r = p % q;
        }
        return type == CType.INT ? (Object) (int) r : (Object) r;
    }

    /** The value of a member of a tuple. */
    static Object member(Object tuple, String name) throws EvalException {
        try {
            return tuple == null ? null : ((Tuple) tuple).getField(name);
        } catch (TupleException e) {
            throw new EvalException(e.getMessage(), e);
        }
    }
}
