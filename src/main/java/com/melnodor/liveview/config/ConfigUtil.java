/*
 * Converts field and schema descriptions between three models: the StreamBase Schema and
 * Schema.Field, the configuration model FieldType and TypedFieldType, and the protocol SchemaType
 * and TupleType fields. It also checks user identifiers and the module and filename attributes.
 * The seven primitive types map one to one. List and tuple fields have no counterpart, so the
 * per-field converters return null for them and most list-level converters drop those nulls.
 * Fields whose names Util.isInternalFieldName accepts are left out unless the caller passes
 * includeInternal. Every member is static and no mutable state is kept, so the methods can be
 * called in any order.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.internal.protocol.jaxb.DataType;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.SchemaType;
import com.melnodor.liveview.internal.protocol.jaxb.TupleType;
import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.internal.SchemaJSONUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class ConfigUtil {

    /**
     * Translates an internal {@link Schema.Field} to a data model {@link FieldType}.
     *
     * @param sbField - the field to convert
     * @return The converted schema field, or null for list and tuple fields
     */
    public static FieldType toFieldType(com.melnodor.sb.Schema.Field sbField) {
        // Any type outside the seven primitives, LIST and TUPLE falls to the default case and
        // throws IllegalStateException with the complete type in its message.
        DataTypeType type;
        switch (sbField.getCompleteDataType().getDataType()) {
            case BLOB:
                type = DataTypeType.BLOB;
                break;
            case BOOL:
                type = DataTypeType.BOOL;
                break;
            case DOUBLE:
                type = DataTypeType.DOUBLE;
                break;
            case INT:
                type = DataTypeType.INT;
                break;
            case LONG:
                type = DataTypeType.LONG;
                break;
            case STRING:
                type = DataTypeType.STRING;
                break;
            case TIMESTAMP:
                type = DataTypeType.TIMESTAMP;
                break;
            case LIST:
            case TUPLE:
                type = null;
                break;
            default:
                throw new IllegalStateException("Unsupported type " + sbField.getCompleteDataType());
        }
        FieldType ft;
        if (type == null)
            ft = null;
        else {
            // createFieldType copies only name, type and description; unlike toTypedFieldType, the
            // source field's own short name is never read here.
            ft = createFieldType(sbField.getName(), type, sbField.getDescription());
            // the short name mirrors the field name
            ft.setShortName(sbField.getName());
        }
        return ft;
    }

    /**
     * Translates a data model {@link FieldType} to an internal StreamBase
     * {@link com.melnodor.sb.Schema.Field}.
     *
     * @param field - must be a non-tuple field
     * @return the converted schema field
     */
    public static com.melnodor.sb.Schema.Field toSchemaField(FieldType field) {
        // Only the name and the mapped type reach the result; the FieldType's description and
        // short name are not carried over.
        CompleteDataType type;
        switch (field.getType()) {
            case BLOB:
                type = CompleteDataType.forBlob();
                break;
            case BOOL:
                type = CompleteDataType.forBoolean();
                break;
            case DOUBLE:
                type = CompleteDataType.forDouble();
                break;
            case INT:
                type = CompleteDataType.forInt();
                break;
            case LONG:
                type = CompleteDataType.forLong();
                break;
            case STRING:
                type = CompleteDataType.forString();
                break;
            case TIMESTAMP:
                type = CompleteDataType.forTimestamp();
                break;
            default:
                throw new IllegalStateException("Unsupported type " + field.getType());
        }
        return new com.melnodor.sb.Schema.Field(field.getName(), type);
    }

    /**
     * Converts a StreamBase Schema and ignores complex types
     */
    public static List<TypedFieldType> toTypedFieldTypeList(Schema schema) {
        // Fields that convert to null (list and tuple) are skipped, so the result can be shorter
        // than the schema and list positions need not match field indexes.
        ArrayList<TypedFieldType> list = new ArrayList<TypedFieldType>();
        Iterator<Schema.Field> it = schema.iterator();
        while (it.hasNext()) {
            Schema.Field field = it.next();
            TypedFieldType typedFieldType = toTypedFieldType(field);
            if (typedFieldType != null)
                list.add(typedFieldType);
        }
        return list;
    }

    public static TypedFieldType toTypedFieldType(Schema.Field field) {
        // getDataTypeType returns null for LIST and TUPLE, and that null is the signal
        // toTypedFieldTypeList uses to drop the field.
        DataTypeType dataTypeType = ExpressionValidator.getDataTypeType(field.getDataType());
        if (dataTypeType == null) {
            return null;
        }

        TypedFieldType result = new TypedFieldType();
        result.setName(field.getName());
        // Unlike toFieldType, this copies the field's own short name rather than repeating its
        // name.
        result.setShortName(field.getShortName());
        result.setDescription(field.getDescription());
        result.setType(dataTypeType);
        return result;
    }

    public static void addFieldTypes(List<FieldType> list, Schema fields) {
        Iterator<Schema.Field> it = fields.iterator();
        while (it.hasNext()) {
            Schema.Field field = it.next();
            // There is no null check here, so a list or tuple field appends a null, and the list
            // keeps one entry per schema field, in schema order.
            FieldType fieldType = toFieldType(field);
            list.add(fieldType);
        }
    }

    public static FieldType createFieldType(String name, DataTypeType type, String description) {
        // The short name is left unset; toFieldType sets it afterwards.
        FieldType ft = new FieldType();
        ft.setName(name);
        ft.setType(type);
        ft.setDescription(description);
        return ft;
    }

    public static Schema typedFieldTypeToSchema(String schemaId, List<TypedFieldType> fieldList, boolean includeInternal) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        // Internal fields are dropped unless includeInternal is true, and each kept field goes
        // through toField(TypedFieldType), which carries only name and type.
        for (TypedFieldType ft : fieldList)
            if (includeField(includeInternal, ft))
                fields.add(toField(ft));
        return new Schema(schemaId, fields);
    }

    public static SchemaType.Field toSchemaTypeField(Schema.Field f) {
        // toFieldType yields null for list and tuple fields; the overload below returns null for
        // that, which lets toSchemaType(Schema) skip them.
        return toSchemaTypeField(toFieldType(f));
    }

    public static SchemaType.Field toSchemaTypeField(TypedFieldType f) {
        if (f == null) 
            return null;
        SchemaType.Field fld = new SchemaType.Field();
        fld.setName(f.getName());
        // getOptional turns an empty description or short name into null, so the protocol field
        // never holds an empty string for them.
        fld.setDescription(getOptional(f.getDescription()));
        // The configuration short name is stored as the protocol short description.
        fld.setShortDescription(getOptional(f.getShortName()));

         switch (f.getType()) {
            case BLOB:
                fld.setType(DataType.BLOB);
                break;
            case BOOL:
                // BOOL maps to the protocol's BOOLEAN, the only case whose names differ.
                fld.setType(DataType.BOOLEAN);
                break;
            case DOUBLE:
                fld.setType(DataType.DOUBLE);
                break;
            case INT:
                fld.setType(DataType.INT);
                break;
            case LONG:
                fld.setType(DataType.LONG);
                break;
            case STRING:
                fld.setType(DataType.STRING);
                break;
            case TIMESTAMP:
                fld.setType(DataType.TIMESTAMP);
                break;
            default:
                throw new IllegalStateException();
        }

        return fld;
    }

    public static SchemaType toSchemaType(Schema schema) {
        SchemaType st = new SchemaType();
        for (Schema.Field f : schema.getFields()) {
            SchemaType.Field schemaTypeField = toSchemaTypeField(f);
            // Null results for list and tuple fields are skipped, and no internal flag is set in
            // this overload.
            if (schemaTypeField != null)
                st.getField().add(schemaTypeField);
        }

        return st;
    }

    public static SchemaType toSchemaType(List<TypedFieldType> list, boolean includeInternal) {
        SchemaType st = new SchemaType();
        // A null list yields an empty SchemaType rather than an exception.
        if (list != null) {
            for (TypedFieldType f : list) {
                if (includeField(includeInternal, f)) {
                    SchemaType.Field sf = toSchemaTypeField(f);
                    if (sf != null) {
                        // The internal flag comes from the field name, so when includeInternal is
                        // true the receiver can still tell internal fields apart.
                        sf.setInternal(isInternal(f));
                        st.getField().add(sf);
                    }
                }
            }
        }
        return st;
    }

    public static boolean includeField(boolean includeInternal, TypedFieldType f) {
        // Example: with includeInternal false, a field the internal-name check accepts returns
        // false and every other field returns true; with includeInternal true, every field returns
        // true.
        return includeInternal || !isInternal(f);
    }

    public static boolean isInternal(TypedFieldType f) {
        return Util.isInternalFieldName(f.getName());
    }

    public static String getOptional(String val) {
        // Example: null and "" both give null, while " " is not empty and is returned unchanged.
        return val == null || val.isEmpty() ? null : val;
    }

    @SuppressWarnings("null")
    public static TupleType.Field toField(Schema.Field field, Tuple tuple) {
        TupleType.Field f = new TupleType.Field();
        // The index comes from the schema field, so the value keeps its position in the tuple.
        f.setIdx(field.getIndex());
        String fname = field.getName();
        try {
            // The null check runs before the type switch, so a null field of any type becomes nil
            // without reaching the default case.
            if (tuple.isNull(fname))
                f.setNil(true);
            else {
                // Types without a case, including non-null BLOB values, reach the default case and
                // throw IllegalStateException, which the catch clauses below do not intercept.
                switch (field.getDataType()) {
                    case BOOL:
                        f.setBval(tuple.getBoolean(fname));
                        break;
                    case DOUBLE:
                        f.setDval(tuple.getDouble(fname));
                        break;
                    case INT:
                        f.setIval(tuple.getInt(fname));
                        break;
                    case LONG:
                        f.setLval(tuple.getLong(fname));
                        break;
                    case STRING:
                        f.setValue(tuple.getString(fname));
                        break;
                    case TIMESTAMP:
                        // The timestamp's millisecond value is placed in a calendar in the JVM's
                        // default time zone, and the XML calendar built from it carries that
                        // zone's offset.
                        GregorianCalendar c = (GregorianCalendar) Calendar.getInstance();
                        c.setTimeInMillis(tuple.getTimestamp(fname).getValue());
                        // A new DatatypeFactory is obtained for each timestamp value converted.
                        f.setTval(DatatypeFactory.newInstance().newXMLGregorianCalendar(c));
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        } catch (DatatypeConfigurationException e) {
            // Each checked failure is rethrown unchecked, so the method declares no exceptions and
            // callers get a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        } catch (NullValueException e) {
            throw new RuntimeException(e);
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    public static Schema.Field toField(TypedFieldType ft) {
        // The mapping matches toSchemaField but reads a TypedFieldType; description and short name
        // are dropped, and any other type throws IllegalStateException.
        switch (ft.getType()) {
            case BLOB:
                return new Schema.Field(ft.getName(), CompleteDataType.forBlob());
            case BOOL:
                return new Schema.Field(ft.getName(), CompleteDataType.forBoolean());
            case DOUBLE:
                return new Schema.Field(ft.getName(), CompleteDataType.forDouble());
            case INT:
                return new Schema.Field(ft.getName(), CompleteDataType.forInt());
            case LONG:
                return new Schema.Field(ft.getName(), CompleteDataType.forLong());
            case STRING:
                return new Schema.Field(ft.getName(), CompleteDataType.forString());
            case TIMESTAMP:
                return new Schema.Field(ft.getName(), CompleteDataType.forTimestamp());
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * RegEx pattern for valid user identifiers
     */
    private static final Pattern USER_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]*");

    /**
     * Check to see if the given name matches the criteria for a valid
     * user identifier name.
     *
     * @param s   the name to check
     * @return true if the name is valid
     */
    public static boolean isValidUserIdentifier(CharSequence s)
    {
        // Empty input is rejected before matching; the pattern itself also needs at least one
        // character.
        if (com.melnodor.sb.util.Util.isEmpty(s))
            return false;
        // matches() tests the whole string. Example: "_a1" and "Field2" pass, while "1a" (leading
        // digit) and "a-b" (hyphen) fail.
        return USER_IDENTIFIER_PATTERN.matcher(s).matches();
    }

    public static String getValidModule(String fileName, String moduleName)
        throws ConfigExceptionType.ConfigException
    {
        // Exactly one of the two attributes may be given. Example: ("f", "m") throws here, (null,
        // null) throws below, (null, "m") returns "m" and ("f", null) returns "f".
        if (fileName!= null && moduleName != null)
            throw ConfigExceptionType.INVALID_MODULE_NAME.error("Use attribute 'module' and delete attribute 'filename' to form a valid liveview configuration");
        
        if (fileName == null && moduleName == null)
            throw ConfigExceptionType.INVALID_MODULE_NAME.error("Missing module name");
            
        // "".equalsIgnoreCase is true only for the exact empty string, so a whitespace-only module
        // name is accepted and returned as it is.
        if (fileName == null) {
            if ("".equalsIgnoreCase(moduleName))
                throw ConfigExceptionType.INVALID_MODULE_NAME.error("Empty module name");
            return moduleName; 
        }
            
        if ("".equalsIgnoreCase(fileName))
            throw ConfigExceptionType.INVALID_MODULE_NAME.error("Empty filename, use attribute 'module' as attribute 'filename' is deprecated");

        // A filename given alone is still accepted and returned as the module value.
        return fileName;
    }

    public static void main(String[] args) {
        // Builds a demonstration schema and prints its various string forms; the method is not
        // called by the conversion code.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field("intVal", CompleteDataType.forInt()));
        fields.add(new Schema.Field("StringVal", CompleteDataType.forString()));
        Schema schemaInner = new Schema("inner", fields);
        // After the inner schema is built from the first two fields, list fields, a nested tuple
        // of that inner schema and a list of such tuples are appended to the same list.
        fields.add(new Schema.Field("intListVal", CompleteDataType.forIntList()));
        fields.add(new Schema.Field("StringListVal", CompleteDataType.forStringList()));
        fields.add(new Schema.Field("nestedType", CompleteDataType.forTuple(schemaInner)));
        fields.add(new Schema.Field("nestedList", CompleteDataType.forList(CompleteDataType
                .forTuple(schemaInner))));
        Schema schema = new Schema("sch", fields);
        // Five renderings of the schema are printed, separated by dashed lines, the last one as
        // JSON.
        System.out.println(schema.toString());
        System.out.println("---------------------------------");
        System.out.println(schema.toStringWithFields());
        System.out.println("---------------------------------");
        System.out.println(schema.toHumanString());
        System.out.println("---------------------------------");
        System.out.println(schema.toSsqlStyleString());
        System.out.println("---------------------------------");
        System.out.println(SchemaJSONUtil.toJSONString(schema));
    }

}
