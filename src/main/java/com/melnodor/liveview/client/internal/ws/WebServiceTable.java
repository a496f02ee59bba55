/*
 * Wraps the description of one table from a DescribeTables response and answers the Table
 * interface from it. The schema is parsed once in the constructor, while the key, index and
 * capability lists are parsed on each call. Internal fields stay in the schema but are left out of
 * getFields() and of the schema given to publishers, which post rows through the same connection.
 */
package com.melnodor.liveview.client.internal.ws;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.internal.protocol.jaxb.Response;
import com.melnodor.liveview.util.EnumUtil;
import com.melnodor.sb.Schema;

/**
 * A table as the server described it, with its internal fields.
 */
class WebServiceTable implements Table {
    private final AbstractLiveViewWebServiceConnection connection;
    private final Response.DescribeTables.Table table;
    private final Schema schema;

    WebServiceTable(AbstractLiveViewWebServiceConnection connection, Response.DescribeTables.Table table)
            throws LiveViewException {
        this.connection = connection;
        this.table = table;
        // A table described with neither schema form gets an empty schema named after its id.
        this.schema = table.getSchemaXml() == null && table.getSchema() == null ? new Schema(table.getId(), new Schema.Field[0])
                : AbstractLiveViewWebServiceConnection.toSchema(table.getSchemaXml(), table.getSchema());
    }

    @Override
    public String getName() {
        return table.getId();
    }

    @Override
    public String getDescription() {
        return table.getDescription();
    }

    @Override
    public String getShortDescription() {
        return table.getShortDescription();
    }

    @Override
    public String getGroup() {
        return table.getGroup();
    }

    @Override
    public boolean isEnabled() {
        return table.isEnabled();
    }

    @Override
    public List<Schema.Field> getFields() {
        return getFields(false);
    }

    @Override
    public List<Schema.Field> getFields(boolean includeInternalFields) {
        // Builds a new list on each call, in schema order; Util.isInternalFieldName decides which
        // fields are hidden unless they are asked for.
        List<Schema.Field> fields = new ArrayList<>();
        for (Schema.Field f : schema) {
            if (includeInternalFields || !Util.isInternalFieldName(f.getName())) {
                fields.add(f);
            }
        }
        return fields;
    }

    @Override
    public List<Schema.Field> getKeyFields() {
        // The XML schema's key list is used when it is non-empty; otherwise the CSV list is used,
        // and a null CSV gives no keys.
        List<String> names = table.getSchemaXml() != null && !table.getSchemaXml().getKeyFields().isEmpty()
                ? table.getSchemaXml().getKeyFields() : split(table.getKeyFieldsCsv(), ",");
        List<Schema.Field> keys = new ArrayList<>();
        for (String name : names) {
            // Key names that the schema lacks are skipped, so the result can be shorter than the
            // list of names.
            if (schema.hasField(name)) {
                keys.add(schema.fields().get(schema.getFieldIndex(name)));
            }
        }
        return keys;
    }

    /** "a,b;c" gives [[a, b], [c]]. */
    @Override
    public List<List<String>> getIndices() {
        // A null or blank index string gives null, not an empty list.
        if (table.getIndices() == null || table.getIndices().trim().isEmpty()) {
            return null;
        }
        List<List<String>> indices = new ArrayList<>();
        for (String index : split(table.getIndices(), ";")) {
            indices.add(split(index, ","));
        }
        return indices;
    }

    private static List<String> split(String csv, String separator) {
        List<String> parts = new ArrayList<>();
        if (csv != null) {
            // String.split takes a regular expression, and ";" and "," match themselves; blank
            // parts are dropped, so " a, ,b" gives [a, b].
            for (String s : csv.split(separator)) {
                if (!s.trim().isEmpty()) {
                    parts.add(s.trim());
                }
            }
        }
        return parts;
    }

    @Override
    public EnumSet<LiveViewTableCapability> getTableCapabilities() {
        return EnumUtil.fromCSV(LiveViewTableCapability.class, table.getCapabilities());
    }

    @Override
    public EnumSet<LiveViewQueryLanguage> getQueryLanguages() {
        return EnumUtil.fromCSV(LiveViewQueryLanguage.class, table.getQueryLanguages());
    }

    @Override
    public TablePublisher getTablePublisher(String publisherName, int bufferSize, int flushInterval, TimeUnit unit)
            throws LiveViewException {
        // The publisher's schema holds only the non-internal fields and is named after the table;
        // for example, 5 SECONDS becomes a flush interval of 5000 ms.
        return new WebServiceTablePublisher(connection, getName(), publisherName,
                new Schema(getName(), getFields(false)), bufferSize, unit.toMillis(flushInterval));
    }

    @Override
    public String toString() {
        // Unlike getFields(), these names include the internal fields.
        return getName() + Arrays.toString(schema.getFieldNames());
    }
}
