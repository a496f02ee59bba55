/*
 * Stand-in for the engine's schema-to-JSON writer:
 *   {"fields":[{"name":"a","type":"int"}, {"name":"t","type":"tuple","schema":{...}},
 *              {"name":"l","type":"list","elementType":{"type":"string"}}]}
 */
package com.melnodor.sb.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

public final class SchemaJSONUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SchemaJSONUtil() {
    }

    public static String toJSONString(Schema schema) {
        return toNode(schema).toString();
    }

    private static ObjectNode toNode(Schema schema) {
        ObjectNode node = MAPPER.createObjectNode();
        for (Schema.Field f : schema.fields()) {
            typeNode(node.withArray("fields").addObject().put("name", f.getName()), f.getCompleteDataType());
        }
        return node;
    }

    private static ObjectNode typeNode(ObjectNode node, CompleteDataType type) {
        node.put("type", type.getDataType().getName());
        if (type.getSchema() != null) {
            node.set("schema", toNode(type.getSchema()));
        }
        if (type.getElementType() != null) {
            node.set("elementType", typeNode(MAPPER.createObjectNode(), type.getElementType()));
        }
        return node;
    }
}
