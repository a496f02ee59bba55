/*
 * Fills keyword mappings for a GenerateID module template from a table's field schema and its
 * indices. Callers pass the schema to setDataSchema, which records whether any field is a primary
 * key. That flag picks the template file in setTemplatename, so setDataSchema must come first.
 * After setTableIndices, build computes the lookup-key parameters and the auto-increment values
 * and stores them through the base class's mapping calls.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GenerateID extends BaseModule {

    private static final String LOOK_UP_KEYS = "LOOK_UP_KEYS";
    private static final String AUTOINCR_LONG_KEY_FIELD = "AUTOINCR_LONG_KEY_FIELD";
    private static final String KEY_FIELD_INTERNALID = "KEY_FIELD_INTERNALID";
    private static final String AUTOINCR_ENABLED = "AUTOINCR_ENABLED";
    private String template = null;

    /**
     * Set to true by setDataSchema when any field is a primary key; nothing here sets it back to
     * false.
     */
    private boolean hasPrimaryKeys = false;

    private List<Tuple> dataSchemaList = null;
    private List<List<String>> tableIndices = null;
    private HashMap<String, Tuple> dataSchemaMap = null;

    public GenerateID(Resource resource) {
        super(resource);
    }

    @Override
    public void setDataSchema(List<Tuple> dataSchemaList) throws NullValueException, TupleException {
        this.dataSchemaList = dataSchemaList;
        dataSchemaMap = new HashMap<String, Tuple>();
        for (Tuple schema : dataSchemaList) {
            dataSchemaMap.put(schema.getString("Fieldname"), schema);
            if (schema.getBoolean("IsPrimaryKey"))
                hasPrimaryKeys = true;
        }
    }

    public void setTableIndices(List<List<String>> tableIndices) {
        this.tableIndices = tableIndices;
    }

    /**
     * Needs setDataSchema first, because the name depends on hasPrimaryKeys: "X" becomes
     * "X.template" when there are keys and "X_PassThrough.template" when there are none.
     */
    public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException {
        if (hasPrimaryKeys)
            templatename = Msg.format("{0}.template", new Object[] { templatename });
        else
            templatename = Msg.format("{0}_PassThrough.template", new Object[] { templatename });

        template = readTemplateAsString(templatename);
    }

    @Override
    public String getTemplate() {
        return template;
    }

    /**
     * Reads dataSchemaList and tableIndices, so setDataSchema and setTableIndices must be called
     * before this; earlier mappings are cleared so nothing stale stays.
     */
    public void build() throws NullValueException, TupleException {
        super.clearMapping();
        super.addMapping(LOOK_UP_KEYS, getLookupKeys());
        boolean isAutoIncr = this.hasAutoIncr();
        super.addMapping(AUTOINCR_LONG_KEY_FIELD, getReplaceKey(isAutoIncr));
        // With auto-increment the internal ID comes from CQSSequenceNumber, otherwise from the
        // first primary key field's name.
        super.addMapping(KEY_FIELD_INTERNALID, isAutoIncr ? "CQSSequenceNumber" : getReplaceKey(false));
        super.addMapping(AUTOINCR_ENABLED, isAutoIncr ? "(isnull(CQSDelete) || !CQSDelete)" : "false");
    }

    /**
     * Walks fields in schema order and returns the first primary key's name, or, when isAutoIncr
     * is true, the first primary key that is a long with IsAutoIncr set; returns null if none
     * qualifies.
     */
    public String getReplaceKey(boolean isAutoIncr) throws NullValueException, TupleException {
        for (Tuple field : dataSchemaList) {
            if (field.getBoolean("IsPrimaryKey")) {
                if (!isAutoIncr)
                    return field.getString("Fieldname");
                else {
                    String t = field.getString("Fieldtype");
                    if ("long".equals(t) && !field.isNull("IsAutoIncr") && field.getBoolean("IsAutoIncr")) {
                        return field.getString("Fieldname");
                    }
                }
            }
        }
        return null;
    }

    public boolean hasAutoIncr() throws NullValueException, TupleException {
        String t;
        boolean b;
        for (Tuple field : dataSchemaList) {
            if (field.getBoolean("IsPrimaryKey")) {
                t = field.getString("Fieldtype");
                // A null IsAutoIncr counts as false, so only a non-null true value enables
                // auto-increment.
                b = field.isNull("IsAutoIncr") ? false : field.getBoolean("IsAutoIncr");
                if ("long".equals(t) && b) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Emits four param lines per primary key, using the key order of the matching table index
     * rather than schema order.
     */
    public String getLookupKeys() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        HashSet<String> primaryKeySet = new HashSet<String>();
        HashSet<String> caseInsensitiveKeySet = new HashSet<String>();
        for (Tuple field : dataSchemaList) {
            if (field.getBoolean("IsPrimaryKey")) {
                primaryKeySet.add(field.getString("Fieldname"));
                if (field.getBoolean("IsCaseInsensitive")) {
                    caseInsensitiveKeySet.add(field.getString("Fieldname"));
                }
            }
        }
        int size = primaryKeySet.size();
        List<String> primaryKeys = null;
        // Picks the first index with the same number of columns that contains every primary key,
        // so keys {a,b} match index [b,a] and produce b at position 0; a larger index such as
        // [a,b,c] is skipped.
        for (List<String> indices : tableIndices) {
            if (size != indices.size())
                continue;
            int count = 0;
            for (String field : primaryKeySet)
                if (!indices.contains(field)) {
                    break;
                } else
                    count++;
            if (count == size) {
                primaryKeys = indices;
                break;
            }
        }

        // When no index matches the keys exactly, the result stays an empty string.
        if (null != primaryKeys) {
            int count = 0;
            for (String key : primaryKeys) {
                // Case-insensitive keys are compared in lower case on both sides, so key "name" at
                // position 0 yields key-field.0 = lower(name) and key-lowerbound-value.0 =
                // lower(input1.name).
                if (caseInsensitiveKeySet.contains(key)) {
                    sb.append("\t<param name=\"key-field.").append(count).append("\" value=\"lower(").append(key)
                            .append(")\"/>");
                    sb.append("\t<param name=\"key-lowerbound-value.").append(count).append("\" value=\"lower(input1.")
                            .append(key).append(")\"/>");
                } else {
                    sb.append("\t<param name=\"key-field.").append(count).append("\" value=\"").append(key)
                            .append("\"/>");
                    sb.append("\t<param name=\"key-lowerbound-value.").append(count).append("\" value=\"input1.")
                            .append(key).append("\"/>");
                }
                // Each key is an equality lookup on the lower bound with no upper bound.
                sb.append("\t<param name=\"key-lowerbound-operation.").append(count).append("\" value=\"eq\"/>");
                sb.append("\t<param name=\"key-upperbound-operation.").append(count).append("\" value=\"none\"/>");
                count++;
            }
        }
        return sb.toString();
    }

    @Override
    public String filename() {
        return "GenerateID.sbapp";
    }

}
