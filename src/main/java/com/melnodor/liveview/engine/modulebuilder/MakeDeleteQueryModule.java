/*
 * Produces the one fragment a delete-query template needs: a boolean expression that pairs a
 * MainTable_Placeholder row with a DataInDelete row. Callers load the template, set the schema and
 * optionally a custom ID field, then call build, which registers the expression under
 * PRIMARY_KEY_EXPRESSION. The template field is static, so the first template read is shared by
 * every instance of this class.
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
import java.util.List;

/**
 * Module for delete query.
 */
public class MakeDeleteQueryModule
    extends BaseModule
{
    /**
     * Static and loaded only while still null, so a later setTemplatename call with a different
     * name keeps the first text.
     */
    private static String template = null;

    private boolean customIDGenertor = false;
    private String target;

    private static final String PRIMARY_KEY_EXPRESSION =
        "PRIMARY_KEY_EXPRESSION";

    private HashMap<String, Tuple> dataSchemaMap = null;

    /**
     * Module for delete query.
     */
    public MakeDeleteQueryModule(Resource resource)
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
        // The schema goes into the base class list, which getPrimaryKeyExpression reads. Tuple
        // exceptions are rethrown unchecked because this override declares none.
        super.dataSchemaList = dataSchema;
        this.dataSchemaMap = new HashMap<String, Tuple>();
        for (Tuple field : this.dataSchemaList) {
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
     * When the flag is true, the expression compares only the target field and ignores the
     * IsPrimaryKey flags.
     */
    public void setCustomIDGenerator(boolean customIDGenertor, String target) {
        this.customIDGenertor = customIDGenertor;
        this.target = target;
    }

    public String getPrimaryKeyExpression()
        throws NullValueException,
            TupleException
    {
        StringBuffer sb = new StringBuffer();
        Tuple field = null;
        int i, size = dataSchemaList.size();

        if (this.customIDGenertor) {
            sb.append(Msg.format("(MainTable_Placeholder.{0} <=> DataInDelete.{0})",
                new Object[] { this.target }));
        }
        else
        {
            int keyCount = 0;
            // Each primary-key field adds one comparison, joined with AND; case-insensitive fields
            // compare lower() of both sides. Keys Id and Name, with Name case-insensitive, give
            // "(MainTable_Placeholder.Id <=> DataInDelete.Id) AND
            // (lower(MainTable_Placeholder.Name) <=> lower(DataInDelete.Name))".
            for (i = 0; i < size; i++) {
                field = dataSchemaList.get(i);

                if (!field.getBoolean("IsPrimaryKey")) {
                    continue;
                }

                if (keyCount > 0) {
                    sb.append(" AND ");
                }

                if (field.getBoolean("IsCaseInsensitive")) {
                    sb.append(Msg.format("(lower(MainTable_Placeholder.{0}) <=> lower(DataInDelete.{0}))",
                        new Object[] { field.getString("Fieldname") }));
                }
                else {
                    sb.append(Msg.format("(MainTable_Placeholder.{0} <=> DataInDelete.{0})",
                        new Object[] { field.getString("Fieldname") }));

                }
                keyCount++;
            }
        }
        // With no key fields the buffer is empty, and "true==false" is used so the expression is
        // never true.
        if (sb.length() <= 1) {
            sb.append("true==false");
        }

        return sb.toString();
    }

    /**
     * Apply template.
     */
    public void build()
        throws NullValueException,
            TupleException
    {
        // Clearing first keeps a repeated build to a single fresh expression.
        super.clearMapping();

        super.addMapping(PRIMARY_KEY_EXPRESSION, getPrimaryKeyExpression());
    }

    /**
     * SSQL Filename to generate.
     **/
    @Override
    public String filename()
    {
        return "MakeDeleteQuery.ssql";
    }
}
