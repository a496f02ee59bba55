/*
 * Builds the text fragments that fill a LiveView table template: XML `<set>` lists for the insert,
 * update, forced, delayed and recover paths, a primary-key parameter pair, a deletion expression
 * and a storage method name. Callers load the template with setTemplatename, supply the schema
 * through setDataSchema and the rules through setFieldUpdateRule, and may set a delete rule and
 * snapshot count. They then call build, which clears the base mapping and registers each fragment
 * under its key. Both setDataSchema and setFieldUpdateRule must run before build. Every generator
 * walks dataSchema, and the override paths read the two rule maps, which only setFieldUpdateRule
 * creates.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creating query for live view table.
 */
public class LiveViewTable
    extends BaseModule
{
    /**
     * Template text returned by getTemplate; it stays null until setTemplatename reads it.
     */
    private String template = null;
    /**
     * Keys that build passes to addMapping, one for each generated fragment; the spelling of
     * STOREAGE_METHOD is the key itself.
     */
    private static final String RECOVER_VALUE = "RECOVER_VALUE",
        DELAYED_OLD_VALUE = "DELAYED_OLD_VALUE",
        FORCE_INSERT_VALUE = "FORCE_INSERT_VALUE",
        INSERT_VALUE = "INSERT_VALUE", PRIMARY_KEY = "PRIMARY_KEY",
        FORCE_UPDATE_VALUE = "FORCE_UPDATE_VALUE", UPDATE_VALUE = "UPDATE_VALUE",
        DELETION_RULE = "DELETION_RULE", STOREAGE_METHOD = "STOREAGE_METHOD";
    /**
     * Timestamp expression written for _LastEvalTime on fresh rows, and used as the coalesce
     * fallback when an old row has no value.
     */
    private static final String DEFAULT_LAST_EVAL_TIME =
        "timestamp(\"1000-01-01 01:00:00.000-0500\")";
    // incremental update during consolidation
    private boolean incrementalUpdate = false;
    /**
     * Any value above zero forces build to choose shadowing storage, whatever the system property
     * says.
     */
    private int NumberOfConcurrentSnaps = 0;
    private List<Tuple> dataSchema = null;
    private List<String> filterIndices = null; // filter indices
    /**
     * Keyed by Fieldname; if two schema tuples share a name, the later one replaces the earlier
     * one here, but dataSchema still lists both.
     */
    private HashMap<String, Tuple> dataSchemaMap = null;
    /**
     * Fieldname to Fieldtype; getUpdateKeyValue checks it to decide whether a field is summed
     * during incremental update.
     */
    private Map<String, String> fieldType = null;
    /**
     * Raw rule tuple kept for hasAdvancedRules, which reads its UpdateRules and InsertRules lists.
     */
    private Tuple fieldUpdateRule = null;
    /**
     * Flattened Name to Value assignments from UpdateInitRules, read when update overrides are
     * allowed.
     */
    private HashMap<String, String> fieldUpdateRuleMap = null;
    /**
     * Flattened Name to Value assignments from InsertInitRules, read when insert overrides are
     * allowed.
     */
    private HashMap<String, String> fieldInsertRuleMap = null;
    /**
     * null and the empty string are handled differently by deletionRule.
     */
    private String recordDeleteRule = null;

    /**
     * Module for live view table.
     */
    public LiveViewTable(Resource resource)
    {
        super(resource);
    }

    /**
     * template
     */
    @Override
    protected String getTemplate()
    {
        return template;
    }

    /**
     * Set delete rule.
     *
     * @param recordDeleteRule
     */
    public void setRecordDeleteRule(String recordDeleteRule)
    {
        this.recordDeleteRule = recordDeleteRule;
    }

    /**
     * Set whether allow incremental update during consolidation.
     *
     * @param incrementalUpdate
     */
    public void setIncrementalUpdate(boolean incrementalUpdate)
    {
        this.incrementalUpdate = incrementalUpdate;
    }

    /**
     * Set the number of concurrently running snapshots.
     *
     * @param NumberOfConcurrentSnaps
     */
    public void setNumberOfConcurrentSnaps(int NumberOfConcurrentSnaps)
    {
        this.NumberOfConcurrentSnaps = NumberOfConcurrentSnaps;
    }

    /**
     * Set template name.
     */
    public void setTemplatename(String templatename)
        throws ResourceNotFoundException, IOException, StreamBaseException
    {
        // The template text is read here rather than in build, so a missing resource or I/O
        // failure is raised by this call.
        this.template = readTemplateAsString(templatename);
    }

    /**
     * @see com.melnodor.liveview.engine.modulebuilder.BaseModule#setDataSchema(java.util.List)
     */
    @Override
    public void setDataSchema(List<Tuple> dataSchema)
        throws NullValueException,
            TupleException
    {
        // The list keeps schema order, and every generator emits its per-field `<set>` lines in
        // that order.
        this.dataSchema = dataSchema;
        this.dataSchemaMap = new HashMap<String, Tuple>();
        this.fieldType = new HashMap<String, String>();
        for (Tuple schema : dataSchema) {
            dataSchemaMap.put(schema.getString("Fieldname"), schema);
            fieldType.put(schema.getString("Fieldname"), schema.getString("Fieldtype"));
        }
    }

    /**
     * Set rule for fields updating.
     *
     * @param fieldUpdateRule
     * @throws NullValueException
     * @throws TupleException
     */
    public void setFieldUpdateRule(Tuple fieldUpdateRule)
        throws NullValueException,
            TupleException
    {
        // The maps are rebuilt on every call so assignments from an earlier rule tuple do not
        // linger, and they exist, though empty, even when the rule is null.
        this.fieldUpdateRuleMap = new HashMap<String, String>();
        this.fieldInsertRuleMap = new HashMap<String, String>();
        this.fieldUpdateRule = fieldUpdateRule;
        if (null == fieldUpdateRule) {
            return;
        }
        // All assignments from every case of every UpdateInitRules entry are merged into one map,
        // whichever case they came from. If two cases assign Price "a" and then "b", the map keeps
        // "b".
        for (Tuple rule : (List<Tuple>) fieldUpdateRule.getList("UpdateInitRules")) {
            List<Tuple> cases = rule.getList("Rules");
            for (Tuple aCase : cases) {
                List<Tuple> assignments = aCase.getList("Assignments");
                for (Tuple assignment : assignments) {
                    fieldUpdateRuleMap.put(
                        assignment.getString("Name"),
                        assignment.getString("Value"));
                }
            }
        }
        // Same flattening for InsertInitRules into the insert map, with the same rule that the
        // last assignment wins.
        for (Tuple rule : (List<Tuple>) fieldUpdateRule.getList("InsertInitRules")) {
            List<Tuple> cases = rule.getList("Rules");
            for (Tuple aCase : cases) {
                List<Tuple> assignments = aCase.getList("Assignments");
                for (Tuple assignment : assignments) {
                    fieldInsertRuleMap.put(
                        assignment.getString("Name"),
                        assignment.getString("Value"));
                }
            }
        }
    }

    /**
     * set filter indices.
     *
     * @param filterIndices
     */
    public void setFilterIndices(List<String> filterIndices)
    {
        this.filterIndices = filterIndices;
    }

    /**
     * Apply template.
     */
    public void build()
        throws NullValueException,
            TupleException
    {
        // Clearing first keeps a repeated build from carrying fragments left over from the
        // previous one.
        super.clearMapping();

        // Without advanced rules, the insert list copies from input and applies init-rule
        // overrides. With them, it is the current.* set-table form with a fresh _LastEvalTime.
        super.addMapping(INSERT_VALUE, !hasAdvancedRules() ?
            getInsertKeyValue("input", true) : getSetTable(true));
        // Without advanced rules, the update list merges input with old. With them, it is the
        // current.* form that keeps old._LastEvalTime.
        super.addMapping(UPDATE_VALUE, !hasAdvancedRules() ?
            getUpdateKeyValue(true) : getSetTable(false));

        // The forced variants pass false, so no rule overrides apply and _DueTime and _ArrivalTime
        // are copied (insert) or coalesced from input then old (update).
        super.addMapping(FORCE_INSERT_VALUE, getInsertKeyValue("input", false));
        super.addMapping(FORCE_UPDATE_VALUE, getUpdateKeyValue(false));

        // The delayed list copies every field from the Old source; the recover list is built by
        // the same call as FORCE_INSERT_VALUE, so the two texts are identical.
        super.addMapping(DELAYED_OLD_VALUE, getInsertKeyValue("Old", false));
        super.addMapping(RECOVER_VALUE, getInsertKeyValue("input", false));

        // The key pair does not depend on the schema: it is always CQSInternalID taken from input.
        super.addMapping(PRIMARY_KEY, LiveViewTable.getPrimaryKey());
        super.addMapping(DELETION_RULE, deletionRule());

        // Shadowing is used when the liveview.enable.shadowing property is true or a snapshot
        // count above zero was set; otherwise storage is "memory".
        boolean enableShadowing = Util.getBooleanSystemProperty(
            "liveview.enable.shadowing", false);
        if (NumberOfConcurrentSnaps > 0) {
            enableShadowing = true;
        }

        super.addMapping(STOREAGE_METHOD, enableShadowing ? "shadowing"
            : "memory");
    }

    /**
     * Aggregate delete rule.
     */
    private String deletionRule()
    {
        // With a null rule the result is just isnull(CQSSequenceNumber). A rule of "x>5" becomes
        // "(x>5)||isnull(CQSSequenceNumber)". An empty rule adds nothing before the null check,
        // but unlike the null case it still goes through getNormalizedXMLString.
        StringBuffer sb = new StringBuffer();
        if (null == recordDeleteRule) {
            sb.append("isnull(CQSSequenceNumber)");
        }
        else {
            String rule = recordDeleteRule;
            if (!"".equals(rule)) {
                rule = "(" + rule + ")||";
            }
            sb.append(getNormalizedXMLString(
                rule + "isnull(CQSSequenceNumber)"));
        }
        return sb.toString();
    }

    /**
     * Populate list of key/values for insertion for the given source stream.
     */
    private String getInsertKeyValue(String srcObject, boolean allowOverride)
        throws NullValueException,
            TupleException
    {
        // Bookkeeping fields are copied from srcObject, _LastEvalTime is reset to the default
        // timestamp and _RefreshTimeWindowedQuery is set to false; then _DueTime, _ArrivalTime and
        // the schema fields follow.
        int i, size = dataSchema.size();
        StringBuffer sb = new StringBuffer();
        String temp = null;

        sb.append("                    <set field=\"CQSSequenceNumber\">")
            .append(srcObject).append(".CQSSequenceNumber</set>\n");
        sb.append("                    <set field=\"CQSShardSequenceNumber\">")
            .append(srcObject).append(".CQSShardSequenceNumber</set>\n");
        sb.append("                    <set field=\"PublisherID\">").append(
            srcObject).append(".PublisherID</set>\n");
        sb.append("                    <set field=\"PublisherSN\">").append(
            srcObject).append(".PublisherSN</set>\n");
        sb.append("                    <set field=\"CQSReferredCount\">")
            .append(srcObject).append(".CQSReferredCount</set>\n");
        sb.append("                    <set field=\"CQSErrorCode\">").append(
            srcObject).append(".CQSErrorCode</set>\n");
        sb.append("                    <set field=\"_LastEvalTime\">")
            .append(DEFAULT_LAST_EVAL_TIME).append("</set>\n");
        sb.append("                    <set field=\"_RefreshTimeWindowedQuery\">")
            .append(false).append("</set>\n");

        String value = null;
        // Without overrides, _DueTime is copied from the source. With overrides, it takes the
        // insert rule's expression, or long() when no rule names _DueTime.
        if (!allowOverride) {
            sb.append("                    <set field=\"_DueTime\">")
                .append(srcObject).append("._DueTime</set>\n");
        }
        else if (null == (value = fieldInsertRuleMap.get("_DueTime"))) {
            sb.append("                    <set field=\"_DueTime\">").append(
                "long()</set>\n");
        }
        else {
            sb.append("                    <set field=\"_DueTime\">")
                .append(getNormalizedXMLString(value)).append("</set>\n");
        }
        // _ArrivalTime is chosen in the same three ways as _DueTime.
        if (!allowOverride) {
            sb.append("                    <set field=\"_ArrivalTime\">").append(
                srcObject).append("._ArrivalTime</set>\n");
        }
        else if (null == (value = fieldInsertRuleMap.get("_ArrivalTime"))) {
            sb.append("                    <set field=\"_ArrivalTime\">")
                .append("long()</set>\n");
        }
        else {
            sb.append("                    <set field=\"_ArrivalTime\">")
                .append(getNormalizedXMLString(value)).append("</set>\n");
        }
        // For each schema field, a rule value is used when overrides are allowed and one exists;
        // otherwise the field is read from the source. For srcObject "input" and field Qty with no
        // rule, the line is `<set field="Qty">input.Qty</set>`.
        for (i = 0; i < size; i++) {
            temp = dataSchema.get(i).getString("Fieldname");
            sb.append("                    <set field=\"").append(temp)
                .append("\">");
            value = null;
            if (allowOverride && null != (value = fieldInsertRuleMap.get(temp))) {
                sb.append(getNormalizedXMLString(value)).append("</set>\n");
            }
            else {
                sb.append(srcObject).append(".").append(temp).append("</set>\n");
            }
        }

        return sb.toString();
    }

    /**
     * Populate list of key/values for set table statement for the given source
     * stream.
     *
     * @param insertMode
     *            boolean flag to indicate if this based on insert rules or
     *            update rules
     * @throws NullValueException
     * @throws TupleException
     */
    private String getSetTable(boolean insertMode)
        throws NullValueException,
            TupleException
    {
        // Every value comes from current and neither rule map is consulted. Only _LastEvalTime
        // depends on insertMode, and _DueTime is always long().
        int i, size = dataSchema.size();
        StringBuffer sb = new StringBuffer();
        String temp = null;

        sb.append("                    <set field=\"CQSSequenceNumber\">")
            .append("current.CQSSequenceNumber</set>\n");
        sb.append("                    <set field=\"CQSShardSequenceNumber\">")
            .append("current.CQSShardSequenceNumber</set>\n");
        sb.append("                    <set field=\"PublisherID\">").append(
            "current.PublisherID</set>\n");
        sb.append("                    <set field=\"PublisherSN\">").append(
            "current.PublisherSN</set>\n");
        sb.append("                    <set field=\"CQSReferredCount\">")
            .append("current.CQSReferredCount</set>\n");
        sb.append("                    <set field=\"CQSErrorCode\">").append(
            "current.CQSErrorCode</set>\n");

        sb.append("                    <set field=\"_DueTime\">")
            .append("long()</set>\n");
        sb.append("                    <set field=\"_ArrivalTime\">")
            .append(("current._ArrivalTime"))
            .append("</set>\n");
        sb.append("                    <set field=\"_RefreshTimeWindowedQuery\">")
            .append(false).append("</set>\n");
        // Insert mode starts _LastEvalTime at the default; update mode keeps old._LastEvalTime and
        // falls back to the default only when it is null.
        if (insertMode) {
            sb.append("                    <set field=\"_LastEvalTime\">")
                .append(DEFAULT_LAST_EVAL_TIME).append("</set>\n");
        }
        else {
            sb.append("                    <set field=\"_LastEvalTime\">")
                .append("coalesce(old._LastEvalTime, ")
                .append(DEFAULT_LAST_EVAL_TIME).append(")</set>\n");
        }

        for (i = 0; i < size; i++) {
            temp = dataSchema.get(i).getString("Fieldname");
            sb.append("                    <set field=\"").append(temp)
                .append("\">");
            sb.append("current.").append(temp).append("</set>\n");
        }

        return sb.toString();
    }

    /**
     * populate primary key used by delete statement.
     *
     * @throws NullValueException
     * @throws TupleException
     */
    private static String getPrimaryKey()
        throws NullValueException,
            TupleException
    {
        // Static because the key is fixed: one key-field/key-value pair naming CQSInternalID, with
        // the value read from input.
        StringBuffer sb = new StringBuffer();

        sb.append(
            "            <param name=\"key-field.0\" value=\"CQSInternalID\"/>\n")
            .append(
                "            <param name=\"key-value.0\" value=\"input.CQSInternalID\"/>\n");

        return sb.toString();
    }

    /**
     * Populate list of key/values for update from the input and old records.
     */
    private String getUpdateKeyValue(boolean allowOverride)
        throws NullValueException,
            TupleException
    {
        // Bookkeeping fields use coalesce(input, old), so a non-null input value wins and old
        // fills in when input is null.
        int i, size = dataSchema.size();
        StringBuffer sb = new StringBuffer();
        String temp = null;

        sb.append("                    <set field=\"CQSSequenceNumber\">")
            .append("coalesce(input.CQSSequenceNumber, old.CQSSequenceNumber)</set>\n");
        sb.append("                    <set field=\"CQSShardSequenceNumber\">")
            .append("coalesce(input.CQSShardSequenceNumber, old.CQSShardSequenceNumber)</set>\n");
        sb.append("                    <set field=\"PublisherID\">").append(
            "coalesce(input.PublisherID, old.PublisherID)</set>\n");
        sb.append("                    <set field=\"PublisherSN\">").append(
            "coalesce(input.PublisherSN, old.PublisherSN)</set>\n");
        // A nonzero error code already on the old row is kept. With old 3 and input 0 the result
        // is 3; with old 0 and input 5 it is 5. The && is written as &amp;&amp; because the text
        // is embedded in XML.
        sb.append("                    <set field=\"CQSErrorCode\">")
            .append("if(notnull(old.CQSErrorCode)&amp;&amp;0!")
            .append("=old.CQSErrorCode) then old.CQSErrorCode else ")
            .append("input.CQSErrorCode</set>\n");
        sb.append("                    <set field=\"_RefreshTimeWindowedQuery\">")
            .append(false).append("</set>\n");
        // With overrides and incremental update on, referred counts are added. Old 4 and input 3
        // give 7. If either is null the sum is null, and coalesce falls back to old, then input.
        if (allowOverride && incrementalUpdate) {
            sb.append("                    <set field=\"CQSReferredCount\">")
                .append("coalesce(input.CQSReferredCount+old.CQSReferredCount,old.CQSReferredCount,input.CQSReferredCount)</set>\n");
        }
        else {
            sb.append("                    <set field=\"CQSReferredCount\">")
                .append("coalesce(input.CQSReferredCount,old.CQSReferredCount)</set>\n");
        }

        String value = null;
        // Forced updates keep input._DueTime or else old._DueTime; otherwise the update rule's
        // expression or long() is used, as in getInsertKeyValue.
        if (!allowOverride) {
            sb.append("                    <set field=\"_DueTime\">").append(
                "coalesce(input._DueTime, old._DueTime)</set>\n");
        }
        else if (null == (value = fieldUpdateRuleMap.get("_DueTime"))) {
            sb.append("                    <set field=\"_DueTime\">").append(
                "long()</set>\n");
        }
        else {
            sb.append("                    <set field=\"_DueTime\">")
                .append(getNormalizedXMLString(value)).append("</set>\n");
        }
        if (!allowOverride) {
            sb.append("                    <set field=\"_ArrivalTime\">")
                .append("coalesce(input._ArrivalTime, old._ArrivalTime)")
                .append("</set>\n");
        }
        else if (null == (value = fieldUpdateRuleMap.get("_ArrivalTime"))) {
            sb.append("                    <set field=\"_ArrivalTime\">")
                .append("long()</set>\n");
        }
        else {
            sb.append("                    <set field=\"_ArrivalTime\">")
                .append(getNormalizedXMLString(value)).append("</set>\n");
        }
        // On this path _LastEvalTime is always carried over from old, or set to the default when
        // old has none.
        sb.append("                    <set field=\"_LastEvalTime\">")
            .append("coalesce(old._LastEvalTime, ")
            .append(DEFAULT_LAST_EVAL_TIME).append(")</set>\n");

        for (i = 0; i < size; i++) {
            temp = dataSchema.get(i).getString("Fieldname");
            // check if user provides alternative rules for update
            value = null;
            sb.append("                    <set field=\"").append(temp)
                .append("\">");
            // Precedence per field: an update-rule override first. Then, for non-key fields with
            // incremental update on and type long, int, double or timestamp, the sum of old and
            // input. Otherwise coalesce(input, old). For example, a long Qty with old 10 and input
            // 2 becomes 12. Primary-key fields are never summed.
            if (allowOverride && null != (value = fieldUpdateRuleMap.get(temp))) {
                sb.append(getNormalizedXMLString(value)).append("</set>\n");
            }
            else {
                if (!dataSchema.get(i).getBoolean("IsPrimaryKey")) {
                    String dataType = fieldType.get(temp);
                    // incremental update adds numeric and timestamp values
                    if ((incrementalUpdate) &&
                        ("long".equals(dataType) || "int".equals(dataType) ||
                            "double".equals(dataType) || "timestamp".equals(dataType)))
                    {
                        sb.append("coalesce(old.").append(temp)
                            .append("+input.").append(temp).append(", ")
                            .append("old.").append(temp).append(", ")
                            .append("input.").append(temp).append(")</set>\n");
                    }
                    else {
                        sb.append("coalesce(input.").append(temp)
                            .append(", ").append("old.").append(temp)
                            .append(")</set>\n");
                    }
                }
                // primary key field
                else {
                    sb.append("coalesce(input.").append(temp).append(", ")
                        .append("old.").append(temp).append(")</set>\n");
                }
            }
        }

        return sb.toString();
    }

    /**
     * whether user provides alternative rules for updating fields.
     */
    private boolean hasAdvancedRules()
    {
        // True only when the UpdateRules or InsertRules list is present and non-empty. These lists
        // are separate from the UpdateInitRules and InsertInitRules flattened by
        // setFieldUpdateRule.
        if (null == fieldUpdateRule) {
            return false;
        }
        List<?> updateRules = null;
        List<?> insertRules = null;
        try {
            // Any exception from the lookup is treated the same as the list being absent.
            updateRules = fieldUpdateRule.getList("UpdateRules");
        } catch (Exception ne) {
            updateRules = null;
        }
        try {
            insertRules = fieldUpdateRule.getList("InsertRules");
        } catch (Exception ne) {
            insertRules = null;
        }
        return ((null != updateRules && updateRules.size() > 0) ||
            (null != insertRules && insertRules.size() > 0));
    }

    /**
     * SSQL Filename to generate.
     **/
    @Override
    public String filename()
    {
        // Name of the output file produced from this module's template.
        return "LiveViewTable.sbapp";
    }
}
