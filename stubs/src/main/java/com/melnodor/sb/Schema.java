/*
 * Stand-in for the engine's schema: an ordered list of named, typed fields.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Schema implements Iterable<Schema.Field> {
    public static final Schema EMPTY_SCHEMA = new Schema(null, new Field[0]);

    private final String name;
    private String description;
    private final List<Field> fields;
    private final Map<String, Field> byName = new HashMap<>();

    public Schema(String name, Field... fields) {
        this(name, Arrays.asList(fields));
    }

    public Schema(String name, List<Field> fields) {
        this.name = name;
        List<Field> own = new ArrayList<>(fields.size());
        for (Field f : fields) {
            Field copy = new Field(f.name, f.description, f.type);
            copy.index = own.size();
            copy.schema = this;
            own.add(copy);
            byName.put(f.name, copy);
        }
        this.fields = Collections.unmodifiableList(own);
    }

    public String getName() { return name; }
    public String getDescription() { return description; }

    /**
     * The schema in XML: {@code <schema name="n"><field name="a" type="int"/><field name="l"
     * type="list"><element-type type="long"/></field><field name="t" type="tuple"><schema>...
     * </schema></field></schema>}.
     */
    public org.w3c.dom.Document as_xml() {
        try {
            org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(toXml(doc, this));
            return doc;
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static org.w3c.dom.Element toXml(org.w3c.dom.Document doc, Schema schema) {
        org.w3c.dom.Element e = doc.createElement("schema");
        if (schema.name != null) {
            e.setAttribute("name", schema.name);
        }
        if (schema.description != null) {
            e.setAttribute("description", schema.description);
        }
        for (Field f : schema.fields) {
            org.w3c.dom.Element fe = (org.w3c.dom.Element) e.appendChild(doc.createElement("field"));
            fe.setAttribute("name", f.name);
            if (f.description != null) {
                fe.setAttribute("description", f.description);
            }
            typeToXml(doc, fe, f.type);
        }
        return e;
    }

    private static void typeToXml(org.w3c.dom.Document doc, org.w3c.dom.Element e, CompleteDataType type) {
        e.setAttribute("type", type.getDataType().getName());
        if (type.getDataType() == DataType.LIST) {
            typeToXml(doc, (org.w3c.dom.Element) e.appendChild(doc.createElement("element-type")), type.getElementType());
        } else if (type.getDataType() == DataType.TUPLE) {
            e.appendChild(toXml(doc, type.getSchema()));
        }
    }

    /** The schema an element of the form as_xml writes describes. */
    public Schema(org.w3c.dom.Element schema) {
        this(schema.hasAttribute("name") ? schema.getAttribute("name") : null, fieldsOf(schema));
        this.description = schema.hasAttribute("description") ? schema.getAttribute("description") : null;
    }

    /** The schema the XML text (the form as_xml writes) describes. */
    public Schema(String xml) throws XmlParsingException {
        this(schemaElement(xml));
    }

    private static org.w3c.dom.Element schemaElement(String xml) throws XmlParsingException {
        try {
            return com.melnodor.sb.util.Xml.parseString(xml).getDocumentElement();
        } catch (StreamBaseException e) {
            throw new XmlParsingException("not a schema: " + e.getMessage(), e);
        }
    }

    private static List<Field> fieldsOf(org.w3c.dom.Element schema) {
        List<Field> fields = new ArrayList<>();
        for (org.w3c.dom.Element f : children(schema, "field")) {
            fields.add(new Field(f.getAttribute("name"), f.hasAttribute("description") ? f.getAttribute("description") : null,
                    typeOf(f)));
        }
        return fields;
    }

    private static CompleteDataType typeOf(org.w3c.dom.Element e) {
        DataType type = DataType.valueOf(e.getAttribute("type").toUpperCase(java.util.Locale.ROOT));
        if (type == DataType.LIST) {
            return CompleteDataType.forList(typeOf(children(e, "element-type").get(0)));
        } else if (type == DataType.TUPLE) {
            return CompleteDataType.forTuple(new Schema(children(e, "schema").get(0)));
        }
        return createField(type, "").getCompleteDataType();
    }

    private static List<org.w3c.dom.Element> children(org.w3c.dom.Element parent, String name) {
        List<org.w3c.dom.Element> list = new ArrayList<>();
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && n.getNodeName().equals(name)) {
                list.add((org.w3c.dom.Element) n);
            }
        }
        return list;
    }
    public Field[] getFields() { return fields.toArray(new Field[0]); }
    public List<Field> fields() { return fields; }
    public int getFieldCount() { return fields.size(); }
    public Field getField(int index) { return fields.get(index); }
    public boolean hasField(String fieldName) { return byName.containsKey(fieldName); }

    public Field getField(String fieldName) throws TupleException {
        Field f = byName.get(fieldName);
        if (f == null) {
            throw new TupleException("no field named \"" + fieldName + "\" in schema " + toHumanString());
        }
        return f;
    }

    /** @return the index of the field, or -1 when there is none of that name */
    public int getFieldIndex(String fieldName) {
        Field f = byName.get(fieldName);
        return f == null ? -1 : f.index;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i).name;
        }
        return names;
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    /** The bytes the binary form spends marking nulls: one flag a field. */
    public int getNullMaskSize() {
        return fields.size();
    }

    /** A tuple of this schema read from the binary form Tuple.serialize writes at offset. */
    public Tuple createReadOnlyTuple(byte[] data, int offset) {
        java.io.DataInputStream in = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(data, offset, data.length - offset));
        try {
            return readTuple(in, this);
        } catch (java.io.IOException | TupleException e) {
            throw new IllegalArgumentException("the bytes hold no tuple of " + toHumanString(), e);
        }
    }

    /** The stand-in's binary form is the same in either byte order. */
    public Tuple createReadOnlyTuple(byte[] data, int offset, java.nio.ByteOrder order) {
        return createReadOnlyTuple(data, offset);
    }

    private static Tuple readTuple(java.io.DataInputStream in, Schema schema) throws java.io.IOException, TupleException {
        Tuple t = schema.createTuple();
        for (Field f : schema.fields) {
            t.setField(f, readValue(in, f.type));
        }
        return t;
    }

    /** A null flag, then the value as Tuple.serialize writes it. */
    private static Object readValue(java.io.DataInputStream in, CompleteDataType type) throws java.io.IOException, TupleException {
        if (!in.readBoolean()) {
            return null;
        }
        switch (type.getDataType()) {
        case TUPLE: return readTuple(in, type.getSchema());
        case LIST:
            List<Object> list = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--) {
                list.add(readValue(in, type.getElementType()));
            }
            return list;
        case BOOL: return in.readBoolean();
        case INT: return in.readInt();
        case LONG: return in.readLong();
        case DOUBLE: return in.readDouble();
        case TIMESTAMP: return new Timestamp(new java.util.Date(in.readLong()));
        default:
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return type.getDataType() == DataType.BLOB ? ByteArrayView.makeView(b) : new String(b, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A field of a type that needs no more than its data type (not a list or a tuple). */
    public static Field createField(DataType type, String name) {
        switch (type) {
        case BOOL: return new Field(name, CompleteDataType.forBool());
        case INT: return new Field(name, CompleteDataType.forInt());
        case LONG: return new Field(name, CompleteDataType.forLong());
        case DOUBLE: return new Field(name, CompleteDataType.forDouble());
        case STRING: return new Field(name, CompleteDataType.forString());
        case TIMESTAMP: return new Field(name, CompleteDataType.forTimestamp());
        case BLOB: return new Field(name, CompleteDataType.forBlob());
        default: throw new IllegalArgumentException("a " + type + " field needs its complete data type");
        }
    }

    /** True when both schemas have the same field names and types, in the same order. */
    public boolean sameFieldTypes(Schema other) {
        return other != null && toSsqlStyleString().equals(other.toSsqlStyleString());
    }

    @Override
    public Iterator<Field> iterator() { return fields.iterator(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Schema && sameFieldTypes((Schema) o);
    }

    @Override
    public int hashCode() { return toSsqlStyleString().hashCode(); }

    /** (name type, name type) */
    public String toSsqlStyleString() {
        StringBuilder sb = new StringBuilder("(");
        for (Field f : fields) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(f.name).append(' ').append(f.type);
        }
        return sb.append(')').toString();
    }

    public String toHumanString() {
        return name == null ? toSsqlStyleString() : name + toSsqlStyleString();
    }

    public String toStringWithFields() { return toHumanString(); }

    @Override
    public String toString() { return toHumanString(); }

    public static class Field {
        private final String name;
        private String description;
        private final CompleteDataType type;
        private int index = -1;
        private Schema schema;

        public Field(String name, CompleteDataType type) {
            this(name, null, type);
        }

        public Field(String name, String description, CompleteDataType type) {
            this.name = name;
            this.description = description;
            this.type = type;
        }

        public String getName() { return name; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        /** The stand-in names no field otherwise: its short name is its name. */
        public String getShortName() { return name; }
        public int getIndex() { return index; }
        /** A tuple field's own schema (that of its values); for other fields, the schema holding the field. */
        public Schema getSchema() { return type.getDataType() == DataType.TUPLE ? type.getSchema() : schema; }
        public CompleteDataType getCompleteDataType() { return type; }
        public DataType getDataType() { return type.getDataType(); }
        public CompleteDataType getElementType() { return type.getElementType(); }

        /** The fields of a tuple-typed field, named "parent.child". */
        public Field[] getNestedFields() {
            if (type.getDataType() != DataType.TUPLE) {
                return new Field[0];
            }
            List<Field> nested = new ArrayList<>();
            for (Field f : type.getSchema()) {
                nested.add(new Field(name + "." + f.name, f.description, f.type));
            }
            return nested.toArray(new Field[0]);
        }

        public void checkType(CompleteDataType expected) throws TupleException {
            if (type != expected) {
                throw new TupleException("field " + name + " has type " + type + ", not " + expected);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Field && ((Field) o).name.equals(name) && ((Field) o).type == type;
        }

        @Override
        public int hashCode() { return name.hashCode(); }

        @Override
        public String toString() { return name + " " + type; }
    }
}
