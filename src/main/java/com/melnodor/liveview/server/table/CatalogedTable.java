/*
 * Holds the catalog entry for one LiveView table: its field list, key fields, index description,
 * query languages, capabilities, status and the runtime table that parses queries against it. An
 * entry is built from a configuration TableType, from just an id with setters filling the rest, or
 * as a filtered view that copies most properties from a real table and remembers it in realTable.
 * Several derived values (full and partial schema, key-field CSV, primary key set,
 * client-capability CSV, field list) are computed on first request and then cached in fields.
 * Setters return this so calls can be chained.
 */
package com.melnodor.liveview.server.table;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.config.LVConfUnmarshalUtil;
import com.melnodor.liveview.config.model.lvconf.IndexType;
import com.melnodor.liveview.config.model.lvconf.Indices;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.table.plugin.TableProvider;
import com.melnodor.liveview.util.EnumUtil;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * For LiveView Project.
 */
public final class CatalogedTable {

    /**
     * Default key fields: a single internal id column, used until setKeyFields or setKeySchema
     * replaces it. Arrays.asList gives a fixed-size list, so callers must not add to it.
     */
    private static final List<String> DEFAULT_KEY_SCHEMA = Arrays.asList("CQSInternalID");

    /**
     * Final; for a filtered table this is the filtered table's own name, not the real table's id.
     */
    private final String id;

    // name and data type for each field in table/stream
    private List<TypedFieldType> fieldList = null;

    /**
     * Left null by the id-only constructor until setQueryLanguages is called, in which case
     * getQueryLanguagesAsString returns null.
     */
    private EnumSet<LiveViewQueryLanguage> queryLanguages;

    private boolean isSystemTable;

    /**
     * Filtered tables created with a non-null predicate replace this with the filtered-table
     * capability set in predicateHelper.
     */
    private EnumSet<LiveViewTableCapability> capabilities = com.melnodor.liveview.client.Table.REAL_LV_CAPABILITIES;
    private EnumSet<LiveViewClientCapability> requiredClientCapabilities = LiveViewClientCapability.EMPTY_CLIENT_CAPABILITY;
    /**
     * Cache for getRequiredClientCapabilitiesCSV; it is filled on the first call and kept
     * afterwards.
     */
    private String requiredClientCapabilitiesCSV = null;

    /**
     * Semicolon-separated list of indices, each a comma-separated list of field names, e.g.
     * "a,b;c" for primary key (a,b) and one index on c. The first segment is what getPrimaryKeySet
     * reads.
     */
    private String indices;

    /**
     * Cache built from indices on the first getPrimaryKeySet call and kept afterwards.
     */
    private Set<String> primaryKeySet = null;

    /**
     * Receives parseQuery calls; a filtered table shares its real table's runtime table.
     */
    private Table runtimeTable;

    private String group;
    private String shortDescription;
    private String description;
    private String tableStatusMessage;
    private String tableSpaceRef = null;
    private TableProvider tableSource;

    /**
     * New entries start ENABLED; setEnabled and setStatus change it.
     */
    private com.melnodor.liveview.client.Table.TableStatus tableStatus = com.melnodor.liveview.client.Table.TableStatus.ENABLED;

    /**
     * fullSchema includes internal fields and partialSchema omits them; both are built lazily in
     * getSchema, and setSchema clears partialSchema so it is rebuilt from the new full schema.
     */
    private Schema fullSchema = null;
    private Schema partialSchema = null;

    private List<String> keyFields = DEFAULT_KEY_SCHEMA;
    /**
     * Cache for getKeyFieldsCSV, cleared by setKeyFields.
     */
    private String keyFieldsCSV = null;
    private Timestamp createTime;

    /**
     * The filter parameters and boolean 'isFilter' are only valid if this table
     * instance is a filtered table.
     */
    private String predicateFilter = null;
    private boolean isFilteredTable = false;

    public String getPredicateFilter() {
        return predicateFilter;
    }

    public void setPredicateFilter(String predicateFilter) {
        this.predicateFilter = predicateFilter;
    }

    public boolean isFilteredTable() {
        return isFilteredTable;
    }

    public void setFilteredTable(boolean isFilteredTable) {
        this.isFilteredTable = isFilteredTable;
    }

    /**
     * This will be null if it's a real table.
     */
    private CatalogedTable realTable = null;

    /**
     * Server counts default to one server with none rejected; a filtered table reports its real
     * table's counts instead of these.
     */
    private int numServers = 1;
    private int rejectedServers = 0;

    public CatalogedTable(String id) {
        this.id = id;
        // The creation time is taken when the entry is built; setCreateTime can override it.
        this.createTime = Timestamp.now();
    }

    public CatalogedTable(TableType tableType) {
        this(tableType.getId());
        // The field list is copied into a new ArrayList so later changes to this entry's list do
        // not touch the configuration object.
        this.fieldList = new ArrayList<TypedFieldType>(tableType.getFields().getField());
        this.group = tableType.getGroup();
        this.description = tableType.getDescription();
        this.shortDescription = tableType.getShortDescription();
        this.queryLanguages = com.melnodor.liveview.client.Table.LIVEVIEW_LANGUAGE_ONLY;
        // Only the group name "sys" marks a system table.
        this.isSystemTable = isSystemGroup(tableType.getGroup());
        this.tableSpaceRef = tableType.getTableSpaceRef();
        // Indices come from the configured primary key and index list, so setKeyFields later will
        // not overwrite them.
        setIndices(makeIndices(tableType));
    }

    /**
     * Use this constructor ONLY if the CatalogedTable is for a Filtered Table
     */
    public CatalogedTable(CatalogedTable catalogedTable, String predicateFilter, String nameForFilteredTable) {
        // The filtered table gets its own id and creation time, then takes everything else from
        // the real table.
        this(nameForFilteredTable);
        realTable = catalogedTable;
        // Copying must happen before predicateHelper so the filtered capabilities are not
        // overwritten.
        copyPropertiesFrom(catalogedTable);
        predicateHelper(predicateFilter);
    }

    private void copyPropertiesFrom(CatalogedTable sourceCatalogedTable) {
        // Key fields and the field list are taken by reference, so both entries share the same
        // list objects.
        this.keyFields = sourceCatalogedTable.getKeyFields();
        this.fieldList = sourceCatalogedTable.getFieldList();
        this.group = sourceCatalogedTable.group;
        this.description = sourceCatalogedTable.description;
        this.shortDescription = sourceCatalogedTable.shortDescription;
        this.queryLanguages = sourceCatalogedTable.queryLanguages;
        this.isSystemTable = sourceCatalogedTable.isSystemTable;
        this.tableSpaceRef = sourceCatalogedTable.tableSpaceRef;
        // The runtime table and indices are read now; later changes on the real table are not seen
        // here.
        this.runtimeTable = sourceCatalogedTable.getRuntimeTable();
        this.indices = sourceCatalogedTable.getIndices();
    }

    private void predicateHelper(String predicateFilter) {
        // With a null predicate nothing is marked, and the table keeps the default capabilities
        // and is not flagged as filtered.
        if (predicateFilter != null) {
            this.capabilities = com.melnodor.liveview.client.Table.CAPABILITIES_FOR_FILTERED_TABLES;
            this.predicateFilter = predicateFilter;
            this.isFilteredTable = true;
        }
    }

    /**
     * Writes the primary key first and then every declared index, each separated by ";". Example:
     * primary key (id) and indices (a,b) and (c) give "id;a,b;c". With no primary key, the first
     * declared index opens the string.
     */
    private String makeIndices(TableType tableType) {
        StringBuilder buf = new StringBuilder();
        String separator = "";
        IndexType primaryKey = LVConfUnmarshalUtil.getPrimryKey(tableType);
        if (primaryKey != null) {
            makeOneIndex(buf, primaryKey);
            separator = ";";
        }
        Indices indexList = tableType.getIndices();
        if (indexList != null) {
            for (IndexType indexType : indexList.getIndex()) {
                // The separator is "" before the first entry only when no primary key was written,
                // so no leading ";" appears.
                buf.append(separator);
                separator = ";";
                makeOneIndex(buf, indexType);
            }
        }
        return buf.toString();
    }

    /**
     * Appends the index's field refs joined by ",", e.g. fields a and b become "a,b"; an index
     * with no fields appends nothing.
     */
    public void makeOneIndex(StringBuilder buf, IndexType indexType) {
        String separator = "";
        for (IndexType.Field field : indexType.getField()) {
            buf.append(separator);
            separator = ",";
            buf.append(field.getRef());
        }

    }

    public static boolean isSystemGroup(String group) {
        return "sys".equals(group);
    }

    public EnumSet<LiveViewQueryLanguage> getQueryLanguages() {
        return queryLanguages;
    }

    /**
     * @return null if no query languages are set.
     */
    public String getQueryLanguagesAsString() {
        if (queryLanguages == null) {
            return null;
        }
        return EnumUtil.toCSV(queryLanguages);
    }

    public String getId() {
        return id;
    }

    public Table getRuntimeTable() {
        return runtimeTable;
    }

    public String getStatusMessage() {
        return tableStatusMessage;
    }

    /**
     * @param status - status message
     */
    public CatalogedTable setStatusMessage(String status) {
        this.tableStatusMessage = status;
        return this;
    }

    public CatalogedTable setRuntimeTable(Table runtimeTable) {
        this.runtimeTable = runtimeTable;
        return this;
    }

    public boolean isSystemTable() {
        return isSystemTable;
    }

    public CatalogedTable setIsSystemTable(boolean isSystemTable) {
        this.isSystemTable = isSystemTable;
        return this;
    }

    public String getCapabilitiesAsString() {
        return EnumUtil.toCSV(getCapabilities());
    }

    public int getNumServers() {
        // Filtered tables always delegate to the real table, so setNumServers on a filtered entry
        // has no effect on this result.
        if (this.realTable != null) {
            return this.realTable.getNumServers();
        }
        return numServers;
    }

    public int getRejectedServers() {
        if (this.realTable != null) {
            return this.realTable.getRejectedServers();
        }
        return rejectedServers;
    }

    public List<TypedFieldType> getFieldList() {
        // When no field list was supplied, it is derived from the full schema (internal fields
        // included) and cached, which relies on a schema having been set with setSchema.
        if (fieldList == null) {
            Schema schema = getSchema(true);
            List<TypedFieldType> list = ConfigUtil.toTypedFieldTypeList(schema);
            fieldList = list;
        }
        return fieldList;
    }

    public CatalogedTable setFieldList(List<TypedFieldType> fieldList) {
        this.fieldList = fieldList;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public CatalogedTable setGroup(String group) {
        this.group = group;
        return this;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public CatalogedTable setQueryLanguages(EnumSet<LiveViewQueryLanguage> queryLanguages) {
        this.queryLanguages = queryLanguages;
        return this;
    }

    public CatalogedTable setCapabilities(EnumSet<LiveViewTableCapability> capabilities) {
        this.capabilities = capabilities;
        return this;
    }

    public CatalogedTable setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
        return this;
    }

    public CatalogedTable setDescription(String description) {
        this.description = description;
        return this;
    }

    public CatalogedTable setTableSpaceRef(String tableSpaceRef) {
        this.tableSpaceRef = tableSpaceRef;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public String getTableSpaceRef() {
        return tableSpaceRef;
    }

    /**
     * Note: this is only applicable for filtered table.
     */
    public CatalogedTable getRealTable() {
        return realTable;
    }

    public CatalogedTable setNumServers(int num) {
        this.numServers = num;
        return this;
    }

    public boolean isEnabled() {
        // Any status other than ENABLED, including one set through setStatus, counts as not
        // enabled.
        return tableStatus.equals(com.melnodor.liveview.client.Table.TableStatus.ENABLED);
    }

    public CatalogedTable setEnabled(boolean isEnabled) {
        if (isEnabled) {
            tableStatus = com.melnodor.liveview.client.Table.TableStatus.ENABLED;
        } else {
            tableStatus = com.melnodor.liveview.client.Table.TableStatus.DISABLED;
        }
        return this;
    }

    public com.melnodor.liveview.client.Table.TableStatus getStatus() {
        return tableStatus;
    }

    public CatalogedTable setStatus(com.melnodor.liveview.client.Table.TableStatus ts) {
        tableStatus = ts;
        return this;
    }

    public CatalogedTable setStatus(com.melnodor.liveview.client.Table.TableStatus ts, String statusMessage) {
        tableStatus = ts;
        tableStatusMessage = statusMessage;
        return this;
    }

    public String getTableStatusMessage() {
        return tableStatusMessage;
    }

    public CatalogedTable setTableStatusMessage(String statusMessage) {
        this.tableStatusMessage = statusMessage;
        return this;
    }

    public EnumSet<LiveViewTableCapability> getCapabilities() {
        return capabilities;
    }

    public QueryModel parseQuery(String queryString, LiveViewQueryType queryType, boolean includeInternalFields, String additionalPredicate)
            throws LiveViewException {
        // Passes this entry to the runtime table so parsing uses this table's schema and, for
        // filtered tables, its own settings; runtimeTable must be set first.
        return runtimeTable.parseQuery(this, queryString, queryType, includeInternalFields, additionalPredicate);
    }

    public Schema getSchema(boolean includeInternal) {
        // The schema name is the id with any prefix up to the last '.' removed and backquotes
        // stripped, e.g. "lv.`Orders`" becomes "Orders".
        String shortId = getId();
        int pos = shortId.lastIndexOf('.');
        if (pos != -1) {
            shortId = shortId.substring(pos + 1);
        }
        shortId = shortId.replaceAll("`", "");

        if (includeInternal) {
            // The full schema is built once from the field list and then reused until setSchema
            // replaces it.
            if (fullSchema == null) {
                fullSchema = ConfigUtil.typedFieldTypeToSchema(shortId, getFieldList(), true);
            }
            return fullSchema;
        } else {
            if (partialSchema == null) {
                List<Schema.Field> fields = new ArrayList<Schema.Field>();
                // Filters the full schema, dropping fields that Util reports as internal; the
                // result is named with a "Partial_" prefix, e.g. "Partial_Orders".
                for (Schema.Field field : getSchema(true))
                    if (!Util.isInternalFieldName(field.getName()))
                        fields.add(field);
                partialSchema = new Schema("Partial_" + shortId, fields);
            }
            return partialSchema;
        }
    }

    public CatalogedTable setSchema(Schema schema) {
        this.fullSchema = schema;
        // Clearing the partial schema makes the next getSchema(false) rebuild it from the new full
        // schema.
        this.partialSchema = null;
        return this;
    }

    public List<String> getKeyFields() {
        return keyFields;
    }

    public CatalogedTable setKeyFields(List<String> keyFields) {
        this.keyFields = keyFields;
        // Clearing the cache makes getKeyFieldsCSV rebuild it from the new list.
        this.keyFieldsCSV = null;
        if (indices == null) {
            // without explicit indices, the key fields serve as the only index
            indices = getKeyFieldsCSV();
        }
        return this;
    }

    public void setKeySchema(Schema keySchema) {
        // Only the field names of the key schema are kept, in schema order.
        List<String> list = new ArrayList<>();
        for (Schema.Field field : keySchema) {
            list.add(field.getName());
        }
        setKeyFields(list);
    }

    public String getKeyFieldsCSV() {
        if (keyFieldsCSV == null) {
            if (getKeyFields() == null) {
                // A null key list yields the internal id field name; an empty list yields "".
                keyFieldsCSV = "CQSInternalID";
            } else {
                String csv = "";
                String sep = "";
                // Joins names with ",", e.g. ["a","b"] gives "a,b".
                for (String field : getKeyFields()) {
                    csv += sep;
                    sep = ",";
                    csv += field;
                }
                keyFieldsCSV = csv;
            }
        }
        return keyFieldsCSV;
    }

    public EnumSet<LiveViewClientCapability> getRequiredClientCapabilities() {
        return requiredClientCapabilities;
    }

    public CatalogedTable setRequiredClientCapabilities(EnumSet<LiveViewClientCapability> requiredClientCapabilities) {
        this.requiredClientCapabilities = requiredClientCapabilities;
        return this;
    }

    public String getRequiredClientCapabilitiesCSV() {
        if (requiredClientCapabilitiesCSV == null) {
            // A null or empty set both produce "", never null.
            if ((requiredClientCapabilities == null) || (requiredClientCapabilities.isEmpty())) {
                requiredClientCapabilitiesCSV = "";
            } else {
                requiredClientCapabilitiesCSV = EnumUtil.toCSV(requiredClientCapabilities);
            }
        }
        return requiredClientCapabilitiesCSV;
    }

    public String getIndices() {
        return indices;
    }

    public CatalogedTable setIndices(String indices) {
        this.indices = indices;
        return this;
    }

    public Set<String> getPrimaryKeySet() {
        if (primaryKeySet == null) {
            Set<String> temp = new LinkedHashSet<String>();
            // the first ';'-separated index holds the primary key fields
            String[] keys = indices.split(";");
            // Only the first ";" segment is read, e.g. "a,b;c" gives the ordered set {a, b}; the
            // LinkedHashSet keeps field order and drops repeats.
            if (keys.length != 0) {
                String primaryKeysString = keys[0];
                String[] primaryKeys = primaryKeysString.split(",");
                for (int i = 0; i < primaryKeys.length; ++i) {
                    temp.add(primaryKeys[i]);
                }
            }
            primaryKeySet = temp;
        }
        return primaryKeySet;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public CatalogedTable setCreateTime(Timestamp time) {
        createTime = time;
        return this;
    }

    public TableProvider getTableSource() {
        return tableSource;
    }

    public void setTableSource(TableProvider tableSource) {
        this.tableSource = tableSource;
    }

    public CatalogedTable setRejectedServers(int num) {
        this.rejectedServers = num;
        return this;
    }

    public boolean hasCapability(LiveViewTableCapability capability) {
        // Reads the current capability set, which for filtered tables is the filtered-table set.
        return (capabilities.contains(capability));
    }
}
