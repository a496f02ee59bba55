/*
 * Stand-in for the engine's type helpers.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.Schema;

public class CUtil {
    private CUtil() {
    }

    public static CType toCType(Schema.Field field) {
        return CType.forCompleteDataType(field.getCompleteDataType());
    }
}
