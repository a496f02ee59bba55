/*
 * Builds the keyword mappings and picks the template for IdChainingModule.sbapp, in one of two
 * modes chosen by isDefaultMode. In default mode, each keyword gets an XML fragment built by
 * walking the data schema in order and writing entries only for primary key fields. In the other
 * mode, the keywords are the names, values and types read from the fieldChain tuple. getTemplate
 * reads the template once and caches it, so the mode, the template name and, outside default mode,
 * the field chain must be set before its first call. build clears and refills the mappings held by
 * BaseModule, so setDataSchema or setFieldChain must come before it.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Fills the mappings for IdChainingModule.sbapp. Default mode derives them from the schema's
 * primary keys. Otherwise they come from the field chain's TargetField and Keys.
 */
public class IdChainingModule extends BaseModule {
    /**
     * Keyword names that build registers in default mode; each one gets the fragment returned by
     * the getter of the same role.
     */
    private static final String TABLE_KEY_SCHEMA = "TABLE_KEY_SCHEMA";
    private static final String TABLE_KEY = "TABLE_KEY";
    private static final String LOOK_UP_01 = "LOOK_UP_01";
    private static final String LOOK_UP_02 = "LOOK_UP_02";
    private static final String RESTORE_LOOK_UP_TABLE = "RESTORE_LOOK_UP_TABLE";
    private static final String INSERT_NEW_ID_01 = "INSERT_NEW_ID_01";
    private static final String INSERT_NEW_ID_02 = "INSERT_NEW_ID_02";
    private static final String REMOVE_UNUSRD_FIELDS = "REMOVE_UNUSRD_FIELDS";

    /**
     * Filled on the first getTemplate call and never reset, so later changes to the mode, the name
     * or the field chain leave it as it is.
     */
    private String template = null;
    /**
     * Base name without a suffix; getTemplate appends the suffix and ".template" to this field in
     * place.
     */
    private String templatename = null;
    /**
     * Default mode needs no field chain. Non-default mode needs setFieldChain before getTemplate
     * or build.
     */
    private boolean isDefaultMode = true;

    /**
     * Read as a tuple holding a TargetField tuple and a Keys list, where each element of Keys is a
     * list of tuples with name, value and type strings.
     */
    private Tuple fieldChain = null;

    /**
     * Kept in the caller's order; every fragment getter walks this list and skips fields whose
     * IsPrimaryKey is false.
     */
    private List<Tuple> dataSchemaList = null;
    private List<String> filterIndices = null;
    private HashMap<String, Tuple> dataSchemaMap = null;

    public IdChainingModule(Resource resource) {
        super(resource);
    }
    
    @Override
    public void setDataSchema(List<Tuple> dataSchemaList) throws NullValueException, TupleException {
        // The list reference is stored as given and read again at build time, so it must be set
        // before build in default mode.
        this.dataSchemaList = dataSchemaList;
        dataSchemaMap = new HashMap<String, Tuple>();
        for (Tuple schema : dataSchemaList) {
            dataSchemaMap.put(schema.getString("Fieldname"), schema);
        }
    }

    public void setFilterIndices(List<String> filterIndices) {
        this.filterIndices = filterIndices;
    }
    
    /**
     * Takes effect on the template only if called before the first getTemplate, because the chosen
     * template is cached.
     */
    public void setIsDefaultMode(boolean isDefaultMode) {
        this.isDefaultMode = isDefaultMode;
    }

    @Override
    protected String getTemplate() throws ResourceNotFoundException, IOException, StreamBaseException {
        if (null == template) {
            if (isDefaultMode) {
                // For the base name "IdChain" this reads "IdChain_Default.template".
                templatename = templatename + "_Default.template";
            } else {
                // One key: string gives "_3" and int or long gives "_2". Any other type throws. A
                // null type adds no suffix.
                int keySize = fieldChain.getList("Keys").size();
                if (1 == keySize) {
                    // The type comes from the first entry of the first key list.
                    String keyType = ((List<Tuple>) fieldChain.getList("Keys").get(0)).get(0).getString("type");
                    if (null != keyType) {
                        if ("string".equals(keyType)) {
                            templatename = templatename + "_3.template";
                        } else if ("int".equals(keyType) || "long".equals(keyType)) {
                            templatename = templatename + "_2.template";
                        } else
                            throw new TupleException("Invalid id mapping key type.");
                    }
                } else if (1 < keySize) {
                    // Several keys give "_1". They give "_1_1" when that first entry's value is
                    // the text "null", compared case-insensitively. This is a string check, not a
                    // Java null check.
                    if(!"null".equalsIgnoreCase(((List<Tuple>) fieldChain.getList("Keys")
                        .get(0)).get(0).getString("value")))
                        templatename = templatename + "_1.template";
                      else {
                            templatename = templatename + "_1_1.template";
                      }
                } else
                    throw new TupleException("Invalid number of id mapping keys : " + keySize + ", should greater than 1");
            }
            // Runs only on the first call, since template is no longer null afterwards.
            template = readTemplateAsString(templatename);
        }
        return template;
    }
    
    /**
     * A name set after the template has been cached has no effect on it.
     */
    public void setTemplatename(String templatename) {
        this.templatename = templatename;
    }

    public void setFieldChain(Tuple fieldChain) throws NullValueException, TupleException {
        this.fieldChain = fieldChain;
    }

    /**
     * Clears earlier mappings first, so a rebuild leaves no stale values.
     */
    public void build() throws NullValueException, TupleException {
        super.clearMapping();
        if (isDefaultMode) {
            // All eight fragments come from the primary keys in schema order, so their key indexes
            // line up across keywords. A schema with no primary key gives an empty string for
            // every keyword except RESTORE_LOOK_UP_TABLE, which still holds its CQSInternalID
            // params.
            super.addMapping(TABLE_KEY_SCHEMA, getTableKeySchema());
            super.addMapping(LOOK_UP_01, getLookUp01());
            super.addMapping(LOOK_UP_02, getLookUp02());
            super.addMapping(RESTORE_LOOK_UP_TABLE, getRestoreLookupTable());
            super.addMapping(INSERT_NEW_ID_01, getInsertNewID01());
            super.addMapping(INSERT_NEW_ID_02, getInsertNewID02());
            super.addMapping(REMOVE_UNUSRD_FIELDS, getRemoveUnusedFields());
            super.addMapping(TABLE_KEY, getTableKey());
        } else {
            // The target field's value becomes the text for Key0.
            Tuple targetField = fieldChain.getTuple("TargetField");
            String fieldname = targetField.getString("value");
            super.addMapping("Key0", fieldname);
            // CQSInternalID is always mapped as long, whatever type the target field declares.
            if("CQSInternalID".equals(fieldname)) 
                super.addMapping("Key0_type", "long");
                else 
                    super.addMapping("Key0_type", targetField.getString("type"));
                 
            // Walks every key list and every tuple inside it. Each tuple's name becomes a keyword
            // mapped to its value, and name + "_type" becomes a keyword mapped to its type. For
            // example, {name Key1, value Symbol, type string} gives Key1=Symbol and
            // Key1_type=string.
            Iterator<List<Tuple>> it = fieldChain.getList("Keys").iterator();
            Iterator<Tuple> it2 = null;
            Tuple tuple = null;
            while (it.hasNext()) {
                it2 = it.next().iterator();
                while (it2.hasNext()) {
                    tuple = it2.next();
                    // Entries whose value is the text "null" get no mapping and no type mapping.
                    if(!"null".equalsIgnoreCase(tuple.getString("value"))) {
                    super.addMapping(tuple.getString("name"), tuple.getString("value"));
                    super.addMapping(tuple.getString("name") + "_type", tuple.getString("type"));
                    }
                }
            }
        }
    }

    /**
     * Numbers key.N only among primary keys, in schema order. For example, schema [A(pk), B,
     * C(pk)] gives key.0=A and key.1=C.
     */
    public String getTableKey() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        int size = dataSchemaList.size();
        Tuple field = null;
        int count = 0;
        for (int i = 0; i < size; i++) {
            field = dataSchemaList.get(i);
            if (field.getBoolean("IsPrimaryKey")) {
                // Only count moves the index, so key numbers stay contiguous even when non-key
                // fields sit between keys.
                sb.append("\t<param name=\"key.").append(count).append("\" value=\"")
                .append(field.getString("Fieldname")).append("\"/>\n");
                count++;
            }
        }
        return sb.toString();
    }
    
    /**
     * Declares one schema field, with name and type, per primary key.
     */
    public String getTableKeySchema() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        int size = dataSchemaList.size();
        Tuple field = null;
        for (int i = 0; i < size; i++) {
            field = dataSchemaList.get(i);
            if (field.getBoolean("IsPrimaryKey")) {
                // For schema [Id long pk, Name string] this writes a single field entry, with name
                // Id and type long.
                sb.append("\t<field description=\"\" name=\"").append(field.getString("Fieldname"))
                        .append("\" type=\"").append(field.getString("Fieldtype")).append("\"/>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Exact-match lookup per primary key. Indexes count primary keys only, starting at 0.
     */
    public String getLookUp01() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        int size = dataSchemaList.size();
        Tuple field = null;
        int count = 0;
        for (int i = 0; i < size; i++) {
            field = dataSchemaList.get(i);
            // Each key gets three params that share one index. For keys A and C this gives
            // key-field.0=A, lowerbound eq, value input1.A, then the same three params with index
            // 1 for C. No upper-bound operation is written here.
            if (field.getBoolean("IsPrimaryKey")) {
                sb.append("\t<param name=\"key-field.").append(count).append("\" value=\"")
                        .append(field.getString("Fieldname")).append("\"/>");
                sb.append("\t<param name=\"key-lowerbound-operation.").append(count).append("\" value=\"eq\"/>");
                sb.append("\t<param name=\"key-lowerbound-value.").append(count).append("\" value=\"input1.")
                        .append(field.getString("Fieldname")).append("\"/>");
                count++;
            }
        }
        return sb.toString();
    }

    /**
     * Sets every primary key field to null.
     */
    public String getLookUp02() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        int size = dataSchemaList.size();
        Tuple field = null;
        for (int i = 0; i < size; i++) {
            field = dataSchemaList.get(i);
            if (field.getBoolean("IsPrimaryKey")) {
                // For key Id this writes <set field="Id">null</set>.
                sb.append("\t<set field=\"").append(field.getString("Fieldname")).append("\">null</set>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Slot 0 of insert-field is always CQSInternalID taken from input1. The key-field and
     * key-value indexes start at 0 separately.
     */
    public String getRestoreLookupTable() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        sb.append("\t<param name=\"insert-field.0\" value=\"CQSInternalID\"/>");
        sb.append("\t<param name=\"insert-value.0\" value=\"input1.CQSInternalID\"/>");
        int size = dataSchemaList.size();
        Tuple field = null;
        // With keys A and B the full output is insert-field.0=CQSInternalID,
        // insert-value.0=input1.CQSInternalID, key-field.0=A, key-value.0=input1.A, key-field.1=B,
        // key-value.1=input1.B.
        int count = 0;
        for (int i = 0; i < size; i++) {
            field = dataSchemaList.get(i);
            if (field.getBoolean("IsPrimaryKey")) {
                sb.append("\t<param name=\"key-field.").append(count).append("\" value=\"")
                        .append(field.getString("Fieldname")).append("\"/>\n");
                sb.append("\t<param name=\"key-value.").append(count).append("\" value=\"input1.")
                        .append(field.getString("Fieldname")).append("\"/>\n");
                count++;
            }
        }
        return sb.toString();
    }
    
    /**
     * Same key-field and key-value pairs as getRestoreLookupTable, without the CQSInternalID
     * insert param.
     */
    public String getInsertNewID01() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        int size = dataSchemaList.size();
        Tuple field = null;
        int count = 0;
        for (int i = 0; i < size; i++) {
            field = dataSchemaList.get(i);
            // Fields are taken in the same schema order as in the other getters, so index N names
            // the same key in every fragment.
            if (field.getBoolean("IsPrimaryKey")) {
                sb.append("\t<param name=\"key-field.").append(count).append("\" value=\"")
                        .append(field.getString("Fieldname")).append("\"/>\n");
                sb.append("\t<param name=\"key-value.").append(count).append("\" value=\"input1.")
                        .append(field.getString("Fieldname")).append("\"/>\n");
                count++;
            }
        }
        return sb.toString();
    }

    /**
     * Removes every primary key field.
     */
    public String getInsertNewID02() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        int size = dataSchemaList.size();
        Tuple field = null;
        for (int i = 0; i < size; i++) {
            field = dataSchemaList.get(i);
            if (field.getBoolean("IsPrimaryKey")) {
                // For key Id this writes <remove field="Id"/>; non-key fields get no entry.
                sb.append("\t<remove field=\"").append(field.getString("Fieldname")).append("\"/>\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * Includes only the primary key fields.
     */
    public String getRemoveUnusedFields() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        int size = dataSchemaList.size();
        Tuple field = null;
        for (int i = 0; i < size; i++) {
            field = dataSchemaList.get(i);
            if (field.getBoolean("IsPrimaryKey")) {
                // Non-key fields get no include entry, so only the key fields are listed.
                sb.append("\t<include field=\"").append(field.getString("Fieldname")).append("\"/>\n");
            }
        }
        return sb.toString();
    }
    
    @Override
    public String filename() {
        // Returns the same name as IdChainingUinit.filename.
        return "IdChainingModule.sbapp";
    }

}
