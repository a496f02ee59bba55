/*
 * Stand-in for the engine's schema helpers.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SchemaUtil {
    private SchemaUtil() {
    }

    /** A schema of the same name with the given fields after those of schema. */
    public static Schema addFields(Schema schema, Schema.Field[] fields) {
        List<Schema.Field> all = new ArrayList<>(schema.fields());
        all.addAll(Arrays.asList(fields));
        return new Schema(schema.getName(), all);
    }
}
