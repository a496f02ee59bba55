/*
 * Checks StreamBase expressions from the configuration against the fields of registered schemas
 * and against an expected result type. The constructor and addSchema register each schema's fields
 * in one ExprContext. validate then parses and type-checks an expression in that context, rejects
 * null-typed results, and accepts the result type if it equals the expected type or widens to it
 * under canCoerce. The static getType and getDataTypeType map between the protocol DataTypeType
 * and StreamBase types; list and tuple have no protocol counterpart.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CNullType;

public final class ExpressionValidator {

    /**
     * Shared by every validate call; a schema added later is visible to expressions validated
     * after it.
     */
    private final ExprContext exprCtx;

    ExpressionValidator(TypecheckEnv tpenv, Schema... schemas) {
        // Context used to validate expressions
        exprCtx = new ExprContext(tpenv);
        for (Schema schema : schemas)
            addSchema(schema);
    }

    public void addSchema(final Schema schema) {
        final TupleHandle th = new TupleHandle("LVExprValidator");
        // Fields are registered under the schema's own name, and each schema gets a fresh
        // TupleHandle.
        exprCtx.addFieldReferences(schema.getName(), new TupleItem() {
            @Override
            public Schema getSchema() {
                return schema;
            }

            @Override
            public TupleHandle getTupleHandle() {
                return th;
            }
        });
    }

    /**
     * Given a fully qualified StreamBase expression and the expected data type returned by the expression,
     * compute if the return type is the expected one or if the return type (if primitive) can be coerced
     * to the expected type.
     */
    void validate(String expr, DataTypeType expectedType) throws ConfigExceptionType.ConfigException {
        try {
            CExpr ce = exprCtx.parse(expr);
            // A null-typed expression has no concrete data type for the coercion check below, so
            // it is rejected first.
            if ((Object) ce.getType() instanceof CNullType)
                throw ConfigExceptionType.EXPRESSION_COMPILATION_ERROR.error("Null-typed expression '" + expr + "' not supported");
            DataType from = ce.getType().createCompleteDataType().getDataType();
            DataType to = getType(expectedType).getDataType();
            // Example: an INT expression checked against LONG gives canCoerce(INT, LONG), which is
            // true. A DOUBLE expression checked against INT gives false and throws a return type
            // mismatch naming both types.
            if (!canCoerce(from, to))
                throw ConfigExceptionType.EXPRESSION_RETURN_TYPE_MISMATCH.error(from, to);
        } catch (ExprException e) {
            // Parse and type errors surface as a compilation error that carries the original
            // exception and its text.
            throw ConfigExceptionType.EXPRESSION_COMPILATION_ERROR.error(e, e.toString());
        }
    }

    void validateAlertExpr(String expr, DataTypeType expectedType) throws ConfigExceptionType.ConfigException {
        // Special case: OnAction
        if (OnAction.matches(expr)) {
            OnAction oa = new OnAction(expr);
            for (String e : oa.getExpressions())
                validate(e, expectedType);
        } else {
            validate(expr, expectedType);
        }
    }

    void validateAggExpr(String expr, DataTypeType expectedType) throws ConfigExceptionType.ConfigException {
        validate(expr, expectedType);
    }

    public static CompleteDataType getType(DataTypeType type) {
        switch (type) {
            case BLOB: 
                return CompleteDataType.forBlob();
            case BOOL:
                return CompleteDataType.forBoolean();
            case DOUBLE:
                return CompleteDataType.forDouble();
            case INT:
                return CompleteDataType.forInt();
            case LONG:
                return CompleteDataType.forLong();
            case STRING:
                return CompleteDataType.forString();
            case TIMESTAMP:
                return CompleteDataType.forTimestamp();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The inverse of getType for primitives. LIST and TUPLE return null, and
     * ConfigUtil.toTypedFieldType drops such fields.
     */
    public static DataTypeType getDataTypeType(DataType type) {
        switch (type) {
            case INT:
                return DataTypeType.INT;
            case LONG:
                return DataTypeType.LONG;
            case DOUBLE:
                return DataTypeType.DOUBLE;
            case STRING:
                return DataTypeType.STRING;
            case BLOB:
                return DataTypeType.BLOB;
            case TIMESTAMP:
                return DataTypeType.TIMESTAMP;
            case BOOL:
                return DataTypeType.BOOL;
            case LIST:
            case TUPLE:
                // complex types have no counterpart
                return null;
            default:
                throw new IllegalStateException();
        }
    }

    static boolean canCoerce(DataType from, DataType to) {
        // Identical types pass before the switch, so even LIST to LIST returns true.
        if (to == from)
            return true;

        // Only widening is allowed: LONG accepts INT, DOUBLE accepts INT and LONG, and STRING,
        // BLOB and TIMESTAMP accept STRING, while BOOL and INT accept nothing else. A LIST or
        // TUPLE target with a different source type reaches the default case and throws.
        switch (to) {
            case BOOL:
            case INT:
                return false;
            case LONG:
                return from == DataType.INT;
            case DOUBLE:
                return (from == DataType.LONG || from == DataType.INT);
            case STRING:
            case BLOB:
            case TIMESTAMP:
                return (from == DataType.STRING);
            default:
                throw new IllegalStateException();
        }
    }

}
