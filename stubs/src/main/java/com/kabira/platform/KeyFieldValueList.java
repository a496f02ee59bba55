/*
 * Stand-in for the transactional memory's key values: the value of each key field, by field name.
 */
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void add(String fieldName, Object value) {
        values.put(fieldName, value);
    }
}
