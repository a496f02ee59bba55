/*
 * Generates five fragments for a template that tracks which filter-index fields a request names
 * and carries a typed value for each. The fragments are initial flag/value columns, include lines
 * for the output, a sample tuple of typed defaults, typed include lines for error data, and
 * replace lines that derive each flag and value from element.index and element.compare. Callers
 * must call setDataSchema and setFilterIndices before build. Every filter-index name is looked up
 * in dataSchemaMap, so a name missing from the schema makes the lookup return null. The template
 * is static and shared across instances.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Populate Index Field statement module.
 */
public class PopulateIndexFieldModule
    extends BaseModule
{

    /**
     * Static and loaded only while null, so the first template read is kept for the class.
     */
    private static String template = null;

    private static final String INITIALIZE_INDEX = "INITIALIZE_INDEX";
    private static final String INCLUDE_EXTRA_FIELD = "INCLUDE_EXTRA_FIELD";
    private static final String BUILD_ERROR_DATA = "BUILD_ERROR_DATA";
    private static final String TURN_INDEX_ON = "TURN_INDEX_ON";
    private static final String DATA_SAMPLE_TUPLE = "DATA_SAMPLE_TUPLE";

    /**
     * Names that must match schema Fieldnames, since each is resolved through dataSchemaMap to get
     * its Fieldtype.
     */
    private List<String> filterIndices = null; // filter indices
    private HashMap<String, Tuple> dataSchemaMap = null;
    private List<Tuple> dataSchema = null;

    /**
     * @param resource the module resource
     */
    public PopulateIndexFieldModule(Resource resource)
    {
        super(resource);
        // This module uses % as both the left and right key tag of the base module.
        super.setLeftKeyTag("%");
        super.setRightKeyTag("%");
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
     * Set template name.
     */
    public void setTemplatename(String templatename)
        throws ResourceNotFoundException, IOException, StreamBaseException
    {
        if (null == this.template) {
            this.template = readTemplateAsString(templatename);
        }
    }

    /**
     * see super class
     */
    @Override
    public void setDataSchema(List<Tuple> dataSchema)
    {
        this.dataSchema = dataSchema;
        this.dataSchemaMap = new HashMap<String, Tuple>();
        for (Tuple field : this.dataSchema) {
            try {
                this.dataSchemaMap.put(field.getString("Fieldname"), field);
            } catch (NullValueException e) {
                throw new RuntimeException(e);
            } catch (TupleException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * set filter indices.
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
        super.clearMapping();
        super.addMapping(INITIALIZE_INDEX, getInitializeIndex());
        super.addMapping(INCLUDE_EXTRA_FIELD, getIncludeExtraField());
        super.addMapping(DATA_SAMPLE_TUPLE, getDataSampleTuple());
        super.addMapping(BUILD_ERROR_DATA, getBuildErrorData());
        super.addMapping(TURN_INDEX_ON, getTurnIndexOn());
    }

    /**
     * Turn index on.
     */
    private String getTurnIndexOn()
        throws NullValueException,
            TupleException
    {
        // Each filter name yields two replace lines. The flag is true when element.index contains
        // the name. The value takes the entry at the same position in element.compare, drops its
        // last two characters and converts the rest with the field's type function. For Price of
        // type double, the value is double(substr(...)) when listed and double() otherwise.
        int size = filterIndices.size();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            String name = filterIndices.get(i);
            String type =
                this.dataSchemaMap.get(filterIndices.get(i)).getString("Fieldtype");
            sb.append("<replace field=\"").append(name).append("\">")
                .append("if(notnull(element.index)&amp;&amp;").append("contains(element.index, '")
                .append(name).append("')) then true else false</replace>");
            String indexStr = "element.compare[indexof(element.index, '" +
                name + "')]";
            sb.append("<replace field=\"").append(name).append("_Value\">")
                .append("if(notnull(element.index)&amp;&amp;")
                .append("contains(element.index, '").append(name)
                .append("')) then ").append(type)
                .append("(substr(" + indexStr + ", 1, strlen(" + indexStr + ")-2)) else ")
                .append(type).append("()</replace>");
        }
        return sb.toString();
    }

    /**
     * For adding data schema fields to error tuples.
     */
    private String getBuildErrorData()
        throws NullValueException,
            TupleException
    {
        // One include line per schema field, holding a typed empty default; a long field Qty gives
        // `<include field="Qty">long()</include>`.
        StringBuffer sb = new StringBuffer();
        int size = this.dataSchema.size();

        for (int i = 0; i < size; i++) {
            sb.append("<include field=\"").append(dataSchema.get(i).getString("Fieldname")).append("\">")
                .append(dataSchema.get(i).getString("Fieldtype")).append("()</include>\n");
        }
        return sb.toString();
    }

    /**
     * For sampling tuple used by error handling.
     */
    private String getDataSampleTuple()
        throws NullValueException,
            TupleException
    {
        // For a schema holding only Qty of type long, the result is "tuple(now() As _NOW, today()
        // AS _TODAY, long() AS CQSInternalID, long() As Qty)".
        StringBuffer sb = new StringBuffer();
        int size = this.dataSchema.size();
        sb.append("tuple(").append("now() As _NOW").append(", today() AS _TODAY");
        // IMPORTANT: CQSInternalID added for error handling
        sb.append(", long() AS CQSInternalID");
        for (int i = 0; i < size; i++) {
            sb.append(", ")
                .append(dataSchema.get(i).getString("Fieldtype")).append("() As ")
                .append(dataSchema.get(i).getString("Fieldname")).append("");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * include filter field boolean and value to index to output stream.
     */
    private String getIncludeExtraField()
    {
        // Two fixed aggregate fields come first, then each filter name gets a false flag and a
        // typed empty _Value field; an empty index list leaves only the two fixed lines.
        int size = this.filterIndices.size();
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("	<include field=\"_IsAggQuery\">").append("bool(false)</include>");
            sb.append("	<include field=\"_AggExpressions\">").append("AggregateSchema()</include>");
            for (int i = 0; i < size; i++) {
                String type =
                    this.dataSchemaMap.get(filterIndices.get(i)).getString("Fieldtype");
                sb.append("	<include field=\"").append(filterIndices.get(i))
                    .append("\">").append("bool(false)</include>");
                sb.append("	<include field=\"").append(filterIndices.get(i)).append("_Value\">")
                    .append(type).append("()</include>");
            }
        } catch (NullValueException e) {
            throw new RuntimeException(e);
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Initialize the filter index flags and their typed values.
     */
    private String getInitializeIndex()
    {
        // Emits a "false AS name,type() AS name_Value" pair for each filter index. Indices A (int)
        // and B (string) give "false AS A,int() AS A_Value,false AS B,string() AS B_Value", each
        // pair preceded by a tab.
        int size = this.filterIndices.size();
        StringBuffer sb = new StringBuffer();
        try {
            for (int i = 0; i < size; i++) {
                sb.append("	false AS ").append(filterIndices.get(i))
                    .append(",");
                String type =
                    this.dataSchemaMap.get(filterIndices.get(i)).getString("Fieldtype");
                // Every type gets its typed initializer, e.g. "timestamp() AS X_Value", as in
                // getIncludeFields.
                if (type.equals("string")) {
                    sb.append("string() AS ");
                }
                else if (type.equals("int")) {
                    sb.append("int() AS ");
                }
                else if (type.equals("double")) {
                    sb.append("double() AS ");
                }
                else if (type.equals("long")) {
                    sb.append("long() AS ");
                }
                else if (type.equals("bool")) {
                    sb.append("bool() AS ");
                }
                else {
                    sb.append(type).append("() AS ");
                }
                sb.append(filterIndices.get(i)).append("_Value");
                // The comma goes only between pairs, so the list has no trailing comma.
                if (i != size - 1) {
                    sb.append(",");
                }
            }
        } catch (NullValueException e) {
            throw new RuntimeException(e);
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * SSQL Filename to generate.
     **/
    @Override
    public String filename()
    {
        return "PopulateIndexField.sbapp";
    }
}
