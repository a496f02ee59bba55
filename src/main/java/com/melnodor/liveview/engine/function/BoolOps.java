/*
 * Checks one value against optional lower and upper bounds. It returns true only when a Boolean
 * switch is on and the named operator holds. Each public overload, one per value type, forwards to
 * a single generic check that matches the operator text exactly and picks the bound it needs:
 * BETWEEN uses both, =, !=, > and >= use the lower bound, and < and <= use the upper. A missing
 * bound, an unknown operator or a null value gives false rather than an error.
 */
package com.melnodor.liveview.engine.function;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;

public class BoolOps {
    private static final String OP_BETWEEN = "BETWEEN";
    private static final String OP_EQ = "=";
    private static final String OP_NEQ = "!=";
    private static final String OP_LT = "<";
    private static final String OP_LE = "<=";
    private static final String OP_GT = ">";
    private static final String OP_GE = ">=";

    public static boolean opCompare(Boolean status, String op,
            ByteArrayView value, ByteArrayView lower, ByteArrayView upper) {
        // ByteArrayView and Timestamp go through raw Comparable casts so they fit the generic
        // bound of doCompare.
        return doCompare(status, op, (Comparable) value,
                (Comparable) lower, (Comparable) upper);
    }
    
    public static boolean opCompare(Boolean status, String op,
            Timestamp value, Timestamp lower, Timestamp upper) {
        return doCompare(status, op, (Comparable) value,
                (Comparable) lower, (Comparable) upper);
    }
    
    public static boolean opCompare(Boolean status, String op,
        Boolean value, Boolean lower, Boolean upper) {
        return doCompare(status, op, value, lower, upper);
    }

    public static boolean opCompare(Boolean status, String op,
            Double value, Double lower, Double upper) {
        return doCompare(status, op, value, lower, upper);
    }

    public static boolean opCompare(Boolean status, String op,
            Integer value, Integer lower, Integer upper) {
        return doCompare(status, op, value, lower, upper);
    }

    public static boolean opCompare(Boolean status, String op,
            Long value, Long lower, Long upper) {
        return doCompare(status, op, value, lower, upper);
    }

    public static boolean opCompare(Boolean status, String op,
            String value, String lower, String upper) {
        return doCompare(status, op, value, lower, upper);
    }

    private static <T extends Comparable<T>> boolean doCompare(
            Boolean status, String op,
            T value, T lower, T upper) {
        // A null or false status turns the comparison off entirely, whatever the operands are.
        if (null == status || !status) {
            return false;
        }
        if (null == value || null == op) {
            return false;
        }
        // "BETWEEN" is checked first
        if (null != lower && null != upper && compareTo(op,OP_BETWEEN) == 0) {
            // Both ends are inclusive: with lower 3 and upper 7, the values 3, 5 and 7 pass. The
            // value 8 fails and falls through to the later checks, none of which match BETWEEN, so
            // the result is false.
            if (value.compareTo(lower) >= 0 && value.compareTo(upper) <= 0) {
                return true;
            }
        }
        if (null != lower && compareTo(op,OP_EQ) == 0) {
            if (value.compareTo(lower) == 0) {
                return true;
            }
        }
        if (null != lower && compareTo(op,OP_NEQ) == 0) {
            if (value.compareTo(lower) != 0) {
                return true;
            }
        }
        // The less-than forms test against upper, not lower: op "<" with value 5 and upper 7 gives
        // true, while a call that sets only lower returns false.
        if (null != upper && compareTo(op,OP_LT) == 0) {
            if (value.compareTo(upper) < 0) {
                return true;
            }
        }
        if (null != upper && compareTo(op,OP_LE) == 0) {
            if (value.compareTo(upper) <= 0) {
                return true;
            }
        }
        if (null != lower && compareTo(op,OP_GT) == 0) {
            if (value.compareTo(lower) > 0) {
                return true;
            }
        }
        if (null != lower && compareTo(op,OP_GE) == 0) {
            if (value.compareTo(lower) >= 0) {
                return true;
            }
        }
        // Reached when the operator is unknown, its needed bound is null, or the comparison did
        // not hold.
        return false;
    }
    
    /**
     * String.compareTo yields zero only for identical text, so operator matching is case-sensitive
     * and "between" is not recognised.
     */
    private static int compareTo(String one, String two) {
       return one.compareTo(two);
    }
}
