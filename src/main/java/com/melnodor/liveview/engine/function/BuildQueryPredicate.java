package com.melnodor.liveview.engine.function;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.CustomFunctionResolver;

/**
 * Build a String based query predicate on the input tuple.<br/>
 * <br/>
 * For every field whose name ends with '_Operator', the name without that
 * suffix identifies a component. The component takes part in the predicate
 * when its Boolean field of that name is true. The '_Operator' field holds
 * the operator, and the '_Lower' and '_Upper' fields hold the values to
 * compare with. String values are enclosed in single quotes.<br/>
 * <br/>
 * For example, with Price=true, Price_Operator=BETWEEN, Price_Lower=704.88
 * and Price_Upper=710.66 the result is:<br/>
 * <pre>
 * ((Price>=704.88)&&(Price<=710.66))
 * </pre>
 * Predicates of several components are joined with "&&".
 */
public class BuildQueryPredicate {
    private static final String OP_BETWEEN = "BETWEEN";
    private static final String OP_EQ = "=";
    private static final String OP_NEQ = "!=";
    private static final String OP_LT = "<";
    private static final String OP_LE = "<=";
    private static final String OP_GT = ">";
    private static final String OP_GE = ">=";

    /**
     * The resolver name must match the method declared below, which fixes the return type as
     * string whatever the argument.
     */
    @CustomFunctionResolver("buildPredicateCustomFunctionResolver0")
    public static String buildPredicate(Tuple query) {
        // If no component is switched on, the result is an empty string.
        StringBuffer predicate = new StringBuffer();
        // Iterate on the fields of the *query* tuple
        String operatorKey = null;
        String operator = null;
        String name = null;
        Schema.Field[] queryFields = query.getSchema().getFields();
        int count = 0;
        for (int j = 0; j < queryFields.length; j++) {
            operatorKey = queryFields[j].getName();
            // "Price_Operator" yields component "Price", whose Boolean field must exist. A missing
            // or null switch field ends in RuntimeException.
            if (operatorKey.endsWith("_Operator")) {
                name = operatorKey.substring(0,
                        operatorKey.length() - "_Operator".length());
                // Is this component "switched ON"?
                try {
                    if (query.getBoolean(name)) {
                        // "&&" goes before every switched-on component after the first, in schema
                        // field order.
                        if (0 != count) {
                            predicate.append("&&");
                        }
                        // Figure out the operator
                        operator = query.getString(operatorKey);
                        buildSinglePredicate(name, operator, query, predicate);
                        ++count;
                    }
                } catch (NullValueException e) {
                    throw new RuntimeException(e);
                } catch (TupleException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return predicate.toString();
    }

    public static CompleteDataType buildPredicateCustomFunctionResolver0(
            CompleteDataType dataType) {
        return CompleteDataType.forString();
    }

    /**
     * Both name_Upper and name_Lower fields must exist even when the operator uses one, since each
     * is fetched unconditionally and a missing field ends in RuntimeException. Operator match is
     * exact and case-sensitive. A null operator, an unknown one or a null required bound appends
     * nothing.
     */
    private static void buildSinglePredicate(String name, String operator,
            Tuple query, StringBuffer predicate) {
        if (null == operator) {
            return;
        }

        Object upper = null;
        Object lower = null;
        try {
            upper = query.getField(name + "_Upper");
            // Is this a string or a numeric value?
            if (upper instanceof String) {
                upper = "'" + ((String) upper).replace("\\", "\\\\").replace("'", "\\'") + "'";
            }
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
        try {
            lower = query.getField(name + "_Lower");
            // Is this a string or a numeric value?
            if (lower instanceof String) {
                lower = "'" + ((String) lower).replace("\\", "\\\\").replace("'", "\\'") + "'";
            }
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }

        // "BETWEEN" is checked first
        if (null != upper && null != lower && OP_BETWEEN.equals(operator)) {
            predicate.append("((").append(name).append(">=").append(lower)
                    .append(")&&(").append(name).append("<=").append(upper)
                    .append("))");
            return;
        }
        if (null != lower && OP_EQ.equals(operator)) {
            predicate.append("(").append(name).append("=").append(lower).append(
                    ")");
            return;
        }
        if (null != lower && OP_NEQ.equals(operator)) {
            predicate.append("(").append(name).append("!=").append(lower)
                    .append(")");
            return;
        }
        if (null != upper && OP_LT.equals(operator)) {
            predicate.append("(").append(name).append("<").append(upper)
                    .append(")");
            return;
        }
        if (null != upper && OP_LE.equals(operator)) {
            predicate.append("(").append(name).append("<=").append(upper)
                    .append(")");
            return;
        }
        if (null != lower && OP_GT.equals(operator)) {
            predicate.append("(").append(name).append(">").append(lower).append(
                    ")");
            return;
        }
        if (null != lower && OP_GE.equals(operator)) {
            predicate.append("(").append(name).append(">=").append(lower)
                    .append(")");
            return;
        }
    }
}
