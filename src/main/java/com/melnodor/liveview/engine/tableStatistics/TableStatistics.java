/*
 * Builds the TableStatistics.ssql module text from a template by filling two placeholders. build
 * clears the mappings and fills RECORD_COUNT_FROM_SHARDS with one input stream and REPLACE INTO
 * QueryTable statement per shard. It fills EXTRA_FIELDS_FROM_CONF with a null-valued typed column
 * for each extra field in the LiveViewStatistics schema. The template is static and loaded by
 * setTemplatename, and setNumberOfThreads must be called before build because it sets the shard
 * count.
 */
package com.melnodor.liveview.engine.tableStatistics;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TableStatistics extends BaseModule
{
    /**
     * Shared by every instance: the first setTemplatename call loads it, and later calls with
     * another name are ignored.
     */
    private static String   template = null;
    private static final String                   RECORD_COUNT_FROM_SHARDS    = "RECORD_COUNT_FROM_SHARDS";
    private static final String                   EXTRA_FIELDS_FROM_CONF      = "EXTRA_FIELDS_FROM_CONF";

    /**
     * The default of 1 selects the single-shard branch in getRecordCountFromShards.
     */
    private int numberOfThreads = 1;

    public TableStatistics(Resource inResource)
    {
        super(inResource);
    }

    @Override
    protected String getTemplate()
    {
        return template;
    }

    public void setTemplatename(String name) throws ResourceNotFoundException, IOException, StreamBaseException
    {
        if (null == template)
            template = readTemplateAsString(name);
    }

    public void setNumberOfThreads(int numThreads)
    {
        numberOfThreads = numThreads;
    }

    public void build() throws NullValueException, TupleException
    {
        // Clearing first makes each build start from an empty mapping set before both placeholders
        // are added.
        super.clearMapping();

        super.addMapping(RECORD_COUNT_FROM_SHARDS,  getRecordCountFromShards());
        super.addMapping(EXTRA_FIELDS_FROM_CONF,    getExtraFields()       );

    }

    private String getExtraFields() throws NullValueException, TupleException
    {
        final StringBuffer       sb          = new StringBuffer();
        // Each schema tuple describes one column through its Fieldname and Fieldtype strings.
        List<Tuple>              tuples      = tableSchemas.get("LiveViewStatistics");
        List<String>             extraFields = new ArrayList<String>();

        for (Tuple tuple : tuples) {
            String   fieldName = tuple.getString("Fieldname");

            // The four listed columns are excluded; every other field becomes an extra field.
            if ("PublisherID".equals(fieldName))     continue;
            if ("TableName".equals(fieldName))       continue;
            if ("RecordCount".equals(fieldName))     continue;
            if ("LastCQSInternalID".equals(fieldName)) continue;

            // Name and type are joined with a colon and split again below. For example, field Host
            // of type string becomes "Host:string" and then the line "    string(null) AS Host,".
            extraFields.add(fieldName + ":" + tuple.getString("Fieldtype"));
        }

        for (String extraField : extraFields)
        {
            String[] pair = extraField.split(":");
            sb.append(
                Msg.format("    {0}(null) AS {1},\n",
                           pair[1], pair[0]));
        }

        return sb.toString();
    }

    private String getRecordCountFromShards() throws NullValueException, TupleException
    {
        StringBuffer sb = new StringBuffer();

        // Each shard i gets stream RecordCount_i, connected to EngineImpl:i, and the row key
        // 'Shard_i'; with 2 threads that gives shards 0 and 1. A count of zero or below takes the
        // else branch and produces one shard.
        if (numberOfThreads > 1) {
            for(int i=0; i<numberOfThreads; i++) {
                sb.append("CREATE PUBLIC INPUT STREAM RecordCount_"+ i +" ( RecordCount long ) WITH PARAMETERS");
                // The escapes emit a connection string with literal backslash-quotes, as in
                // getContainer() +
                // \".EngineFactory.EngineImpl:0.SnapQueryEP.CQEngine_write.ToTableStatistics\".
                sb.append("( connection = \"getContainer() + \\\".EngineFactory.EngineImpl:"+ i +".SnapQueryEP.CQEngine_write.ToTableStatistics\\\"\" );\n");

                sb.append("REPLACE INTO QueryTable (ShardID, RecordCount)\n");
                sb.append("SELECT 'Shard_").append(i).append("' AS ShardID, RecordCount_").append(i).append(".RecordCount\n");
                sb.append("FROM RecordCount_").append(i).append(";\n");
            }
        } else {
            sb.append("CREATE PUBLIC INPUT STREAM RecordCount_0 ( RecordCount long ) WITH PARAMETERS");
            // The single-thread path has no :i suffix on EngineImpl but still uses the names
            // RecordCount_0 and Shard_0.
            sb.append("( connection = \"getContainer() + \\\".EngineFactory.EngineImpl.SnapQueryEP.CQEngine_write.ToTableStatistics\\\"\" );\n");

            sb.append("REPLACE INTO QueryTable (ShardID, RecordCount)\n");
            sb.append("SELECT 'Shard_0' AS ShardID, RecordCount_0.RecordCount\n");
            sb.append("FROM RecordCount_0;\n");
        }

        return sb.toString();
    }

    @Override
    public String filename()
    {
        // Fixed name of the generated module file.
        return "TableStatistics.ssql";
    }
}
