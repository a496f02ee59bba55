/*
 * Turns a list of data-schema tuples into XML field and index fragments and registers each
 * fragment under a key with addMapping. Each tuple is read through its "Fieldname", "Fieldtype",
 * "IsPrimaryKey", "IsSearchable", "ReferingCountByIndicesFilter" and "IsCaseInsensitive" values.
 * Call setDataSchema first, and optionally setForeignDataSchema and setIsForeignDataBeforeFilter,
 * before build, because build reads all of them. setTemplatename loads a template into a static
 * field that every instance shares.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.liveview.client.internal.LiveViewConstants;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keys are marked with "%" on both sides, and build registers each fragment under one of the key
 * names declared below.
 */
public class CQInterfacesModule extends BaseModule
{
	/**
	 * Static, so the first template loaded by any instance is returned by getTemplate for all
	 * instances.
	 */
	private static String template = null;
	
	private static final String FOREIGN_DATA_SCHEMA     = "FOREIGN_DATA_SCHEMA";
	private static final String AGG_BASETABLE_SCHEMA    = "AGG_BASETABLE_SCHEMA";
	private static final String EXTRA_DATA_FIELD        = "EXTRA_DATA_FIELD";
	private static final String DATA_SCHEMA             = "DATA_SCHEMA";
	private static final String ORDER_SCHEMA_OLD        = "ORDER_SCHEMA_OLD";
	private static final String QUERY_INDICES_SCHEMA    = "QUERY_INDICES_SCHEMA";
	private static final String QUERY_NONINDICES_SCHEMA = "QUERY_NONINDICES_SCHEMA";
	private static final String QUERY_INDICES_SCHEMA_P    = "QUERY_INDICES_SCHEMA_P";
	private static final String QUERY_NONINDICES_SCHEMA_P = "QUERY_NONINDICES_SCHEMA_P";
	
	private static final String DATA_INDICES            = "DATA_INDICES";
	private static final String CASE_INSENSITIVE_FIELDS = "CASE_INSENSITIVE_FIELDS";
	private static final String QUERY_INDICES           = "QUERY_INDICES";
	private static final String DATA_NATURAL_KEY_SCHEMA = "DATA_NATURAL_KEY_SCHEMA";
	
	private Set<String> internalFields = null;
	private List<Tuple> dataSchema = null;
	private List<Tuple> foreignDataSchema = null;
	/**
	 * Lookup by field name, used by getDataIndices; if two tuples share a name, the later one
	 * wins.
	 */
	private HashMap<String, Tuple> dataSchemaMap = null;
	/**
	 * When true (the default), getForeignDataSchema emits the publisher layout with a nested "Old"
	 * tuple; when false it emits the query-result layout.
	 */
	private boolean isForeignDataBeforeFilter = true;
	
	public CQInterfacesModule(Resource resource)
	{
		super(resource);
		super.setLeftKeyTag ("%");
		super.setRightKeyTag("%");
		this.internalFields = new HashSet<String>();
		this.internalFields.add("PublisherID");
		this.internalFields.add("CQSInternalID");
		this.internalFields.add("CQSSequenceNumber");
		this.internalFields.add("Count");
		this.internalFields.add("CQSErrorCode");
	}

	@Override
	protected String getTemplate()
	{
		return template;
	}
	
	public void setPublishType(String type) 
	{
		if (("Realtime".equals(type)) || ("Periodic".equals(type))) 
		{			
		}
	}
	
	public void setTemplatename(String template) throws ResourceNotFoundException, IOException, StreamBaseException 
	{
		// Only the first call reads a template, so later calls with any other name leave the
		// shared template unchanged.
		if (null == CQInterfacesModule.template) {
			CQInterfacesModule.template = readTemplateAsString(template);
		}
	}
	
	@Override
	public void setDataSchema(List<Tuple> data) throws NullValueException, TupleException 
	{
		this.dataSchema = data;
		// The map is rebuilt on each call, so it always matches the list most recently passed in.
		this.dataSchemaMap = new HashMap<String, Tuple>();
		for(Tuple schema: data)
		{
			this.dataSchemaMap.put(schema.getString("Fieldname"), schema);
		}
	}
	
	public void setFilterIndices(List<String> filterIndices) 
	{
	}
	
	public void setForeignDataSchema(List<Tuple> viewDataSchema)
	{
		this.foreignDataSchema = viewDataSchema;
	}
	
	public void setIsForeignDataBeforeFilter(boolean flag)
	{
		this.isForeignDataBeforeFilter = flag;
	}
	
	/**
	 * Clears earlier mappings first so a repeated build replaces every key rather than adding to
	 * stale ones. Each inner list of fieldsInForceList becomes one btree index in DATA_INDICES,
	 * and every name in it must appear in the data schema.
	 */
	public void build(List<List<String>> fieldsInForceList) throws NullValueException, TupleException 
	{
		super.clearMapping();
		super.addMapping(DATA_SCHEMA, getDataSchema());
		super.addMapping(EXTRA_DATA_FIELD, getExtraDataField());
		super.addMapping(FOREIGN_DATA_SCHEMA, getForeignDataSchema());
		super.addMapping(AGG_BASETABLE_SCHEMA, getAggBasetableDataSchema());
		super.addMapping(ORDER_SCHEMA_OLD, getTableSchemaOld());
		super.addMapping(QUERY_INDICES_SCHEMA, getQueryIndicesSchema());
		super.addMapping(QUERY_NONINDICES_SCHEMA, getQueryNonindicesSchema());
		super.addMapping(QUERY_INDICES_SCHEMA_P, getQueryIndicesSchemaP());
		super.addMapping(QUERY_NONINDICES_SCHEMA_P, getQueryNonindicesSchemaP());
		super.addMapping(DATA_INDICES, getDataIndices(fieldsInForceList));
		super.addMapping(CASE_INSENSITIVE_FIELDS, getCaseInsensitiveFields());
		super.addMapping(QUERY_INDICES, getQueryIndices());
		super.addMapping(DATA_NATURAL_KEY_SCHEMA, getDataNaturalKeySchema());
	}
	
	private String getExtraDataField() 
	{
		StringBuffer sb = new StringBuffer();
		// A single fixed extra field; unlike the per-field fragments, it has no trailing newline.
		sb.append("\t\t\t<field description=\"\" name=\"CQSReferredCount\" type=\"long\"/>");
		return sb.toString();
	}
	
	private String getDataSchema() throws NullValueException, TupleException 
	{
		StringBuffer sb = new StringBuffer();
		// Writes one field element per tuple in list order, so an empty schema yields an empty
		// string.
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			sb.append("\t\t\t<field description=\"\" name=\"").append(dataSchema.get(i).getString("Fieldname")).append("\" type=\"")
				.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
		}
		return sb.toString();
	}
	
	private String getDataNaturalKeySchema() throws NullValueException, TupleException 
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			// Only primary-key fields go into the natural-key schema; with no key fields the
			// result is "".
			if(dataSchema.get(i).getBoolean("IsPrimaryKey"))
			{
				sb.append("\t\t\t<field description=\"\" name=\"").append(dataSchema.get(i).getString("Fieldname")).append("\" type=\"")
				.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
			}
		}
		return sb.toString();
	}
	
	private String getAggBasetableDataSchema()  throws NullValueException, TupleException
	{
		// Without a foreign schema, the whole AggBaseTableDataSchema element is left out and the
		// mapping becomes an empty string.
		if(null == this.foreignDataSchema)
		{
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		
		// The fixed data-layer internal fields come first and the foreign fields follow in list
		// order, with each type taken from the field's data type.
		Schema.Field [] datalayerFields = LiveViewConstants.DATALAYER_INTERNAL_FIELDS;
		sb.append("\t\t<schema name=\"AggBaseTableDataSchema\">\n");
		for(Schema.Field f: datalayerFields)
		{
			sb.append("\t\t\t<field description=\"\" name=\"").append(f.getName()).append("\" type=\"")
			.append(f.getDataType().toString()).append("\"/>\n");
		}
		
		for (int i = 0; i < this.foreignDataSchema.size(); ++i) 
		{
			sb.append("\t\t\t<field description=\"\" name=\"").append(this.foreignDataSchema.get(i).getString("Fieldname")).append("\" type=\"")
				.append(this.foreignDataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
		}
		sb.append("\t\t\t</schema>\n");
		
		return sb.toString();
	}

	private String getForeignDataSchema()  throws NullValueException, TupleException
	{
		// As with the aggregate schema, a missing foreign schema leaves the key mapped to "".
		if(null == this.foreignDataSchema)
		{
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		// Six fixed fields, then the foreign fields, then a tuple field "Old" that repeats the
		// same six fixed fields and foreign fields inside a nested schema.
		if(this.isForeignDataBeforeFilter)
		{
			sb.append("\t\t<schema name=\"ForeignDataSchema\">\n");
			sb.append("\t\t\t<field description=\"\" name=\"PublisherID\" type=\"string\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"PublisherSN\" type=\"long\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSInternalID\" type=\"long\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSSequenceNumber\" type=\"long\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"Count\" type=\"long\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSErrorCode\" type=\"int\"/>\n");
			
			for (int i = 0; i < this.foreignDataSchema.size(); ++i) 
			{
				sb.append("\t\t\t<field description=\"\" name=\"").append(this.foreignDataSchema.get(i).getString("Fieldname")).append("\" type=\"")
					.append(this.foreignDataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
			}
			
			sb.append("\t\t\t<field description=\"\" name=\"Old\" type=\"tuple\">\n");
			sb.append("\t\t\t\t<schema>\n");
			sb.append("\t\t\t\t\t<field description=\"\" name=\"PublisherID\" type=\"string\"/>\n");
			sb.append("\t\t\t\t\t<field description=\"\" name=\"PublisherSN\" type=\"long\"/>\n");
			sb.append("\t\t\t\t\t<field description=\"\" name=\"CQSInternalID\" type=\"long\"/>\n");
			sb.append("\t\t\t\t\t<field description=\"\" name=\"CQSSequenceNumber\" type=\"long\"/>\n");
			sb.append("\t\t\t\t\t<field description=\"\" name=\"Count\" type=\"long\"/>\n");
			sb.append("\t\t\t\t\t<field description=\"\" name=\"CQSErrorCode\" type=\"int\"/>\n");
			
			for (int i = 0; i < this.foreignDataSchema.size(); ++i) 
			{
				sb.append("\t\t\t\t\t<field description=\"\" name=\"").append(this.foreignDataSchema.get(i).getString("Fieldname")).append("\" type=\"")
					.append(this.foreignDataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
			}
			
			sb.append("\t\t\t\t</schema>\n");
			sb.append("\t\t\t</field>\n");
			
			sb.append("\t\t</schema>\n");
		}
		else
		{
			// Nine fixed query fields, then the foreign fields, then a closing "CQSElapsedTime"
			// double field; this layout has no nested "Old" tuple.
			sb.append("\t\t<schema name=\"ForeignDataSchema\">\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSInternalID\" type=\"long\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSServerID\" type=\"string\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSQueryID\" type=\"string\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSConnectionID\" type=\"string\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSMessageType\" type=\"string\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSMatchNumber\" type=\"int\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSScopeTransition\" type=\"int\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSSequenceNumber\" type=\"long\"/>\n");
			sb.append("\t\t\t<field description=\"\" name=\"CQSErrorCode\" type=\"int\"/>\n");
			
			for (int i = 0; i < this.foreignDataSchema.size(); ++i) 
			{
				sb.append("\t\t\t<field description=\"\" name=\"").append(this.foreignDataSchema.get(i).getString("Fieldname")).append("\" type=\"")
					.append(this.foreignDataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
			}
			sb.append("\t\t\t<field description=\"\" name=\"CQSElapsedTime\" type=\"double\"/>\n");
			
			sb.append("\t\t\t</schema>\n");
		}
		
		return sb.toString();
	}
	
	private String getTableSchemaOld()  throws NullValueException, TupleException
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			// Each data field is copied with an "old_" prefix and keeps its type, so "Qty" of type
			// int becomes "old_Qty" of type int.
			sb.append("\t\t\t<field description=\"\" name=\"").append("old_").append(dataSchema.get(i).getString("Fieldname")).append("\" type=\"")
				.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
		}
		return sb.toString();
	}
	
	private String getQueryIndicesSchema()  throws NullValueException, TupleException
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			// A field joins this schema only if it is searchable and some indices filter refers to
			// it. For example, "Sym" of type string yields "Sym" as bool plus "Sym_Value" as
			// string.
			if((dataSchema.get(i).getBoolean("IsSearchable"))
				&& (dataSchema.get(i).getInt("ReferingCountByIndicesFilter")>0)
					)
			{
			sb.append("\t\t\t<field description=\"\" name=\"").append(dataSchema.get(i).getString("Fieldname")).append("\" type=\"")
				.append("bool").append("\"/>\n").append("\t\t\t<field description=\"\" name=\"")
				.append(dataSchema.get(i).getString("Fieldname")).append("_Value").append("\" type=\"")
				.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
			}
		}
		return sb.toString();
	}
	
	private String getQueryNonindicesSchema()  throws NullValueException, TupleException
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			// Searchable fields with no indices-filter reference get range fields instead. For
			// example, "Price" of type double yields "Price" as bool, "Price_Lower" and
			// "Price_Upper" as double, and "Price_Operator" as string.
			if((dataSchema.get(i).getBoolean("IsSearchable"))
					&& (dataSchema.get(i).getInt("ReferingCountByIndicesFilter")==0)
						)
			{
				sb.append("\t\t\t<field description=\"\" name=\"").append(dataSchema.get(i).getString("Fieldname")).append("\" type=\"")
					.append("bool").append("\"/>\n").append("\t\t\t<field description=\"\" name=\"")
					.append(dataSchema.get(i).getString("Fieldname")).append("_Lower").append("\" type=\"")
					.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n")
					.append("\t\t\t<field description=\"\" name=\"")
					.append(dataSchema.get(i).getString("Fieldname")).append("_Upper").append("\" type=\"")
					.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n")
					.append("\t\t\t<field description=\"\" name=\"")
					.append(dataSchema.get(i).getString("Fieldname")).append("_Operator").append("\" type=\"")
					.append("string").append("\"/>\n");
			}
		}
		return sb.toString();
	}
	
	private String getQueryIndicesSchemaP() throws NullValueException, TupleException
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			// Same selection as getQueryIndicesSchema, with every name prefixed "query_", for
			// example "query_Sym" and "query_Sym_Value".
			if((dataSchema.get(i).getBoolean("IsSearchable"))
					&& (dataSchema.get(i).getInt("ReferingCountByIndicesFilter")>0)
						)
			{
			sb.append("\t\t\t<field description=\"\" name=\"").append("query_").append(dataSchema.get(i).getString("Fieldname")).append("\" type=\"")
				.append("bool").append("\"/>\n").append("\t\t\t<field description=\"\" name=\"")
				.append("query_").append(dataSchema.get(i).getString("Fieldname")).append("_Value").append("\" type=\"")
				.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n");
			}
		}
		return sb.toString();
	}
	
	private String getQueryNonindicesSchemaP() throws NullValueException, TupleException
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			// Same selection as getQueryNonindicesSchema, with every name prefixed "query_", for
			// example "query_Price_Lower".
			if((dataSchema.get(i).getBoolean("IsSearchable"))
					&& (dataSchema.get(i).getInt("ReferingCountByIndicesFilter")==0)
						)
			{
				sb.append("\t\t\t<field description=\"\" name=\"").append("query_").append(dataSchema.get(i).getString("Fieldname")).append("\" type=\"")
					.append("bool").append("\"/>\n").append("\t\t\t<field description=\"\" name=\"")
					.append("query_").append(dataSchema.get(i).getString("Fieldname")).append("_Lower").append("\" type=\"")
					.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n")
					.append("\t\t\t<field description=\"\" name=\"")
					.append("query_").append(dataSchema.get(i).getString("Fieldname")).append("_Upper").append("\" type=\"")
					.append(dataSchema.get(i).getString("Fieldtype")).append("\"/>\n")
					.append("\t\t\t<field description=\"\" name=\"")
					.append("query_").append(dataSchema.get(i).getString("Fieldname")).append("_Operator").append("\" type=\"")
					.append("string").append("\"/>\n");
			}
		}
		return sb.toString();
	}
	
	private String getDataIndices(List<List<String>> fieldsInForceList) throws NullValueException, TupleException
	{
		StringBuffer sb = new StringBuffer();
		// Each inner list becomes one btree index with its fields in list order. For example,
		// [["Sym","Qty"]] with Sym case-insensitive produces field names "lower(Sym)" and "Qty".
		for (List<String> fields: fieldsInForceList) 
		{
			sb.append("\t\t\t<index type=\"btree\">\n");
			for(String f: fields)
			{
				// Requires setDataSchema to have been called with a tuple for this name; an
				// unknown name gives a null lookup and the getBoolean call then throws.
				boolean caseInsensitive = this.dataSchemaMap.get(f).getBoolean("IsCaseInsensitive");
				sb.append("\t\t\t\t<field name=\"");
				if(caseInsensitive)
				{
					sb.append("lower(");
				}
				sb.append(f);
				if(caseInsensitive)
				{
					sb.append(")");
				}
				sb.append("\"/>\n");
			}
			sb.append("\t\t\t</index>\n");
		}
		return sb.toString();
	}
	
	private String getCaseInsensitiveFields() throws NullValueException, TupleException
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			// Case-insensitive fields are always written with type "string", whatever their
			// Fieldtype.
			if(dataSchema.get(i).getBoolean("IsCaseInsensitive"))
			{
				sb.append("\t\t\t<field description=\"\" name=\"").append(dataSchema.get(i).getString("Fieldname")).append("\" type=\"")
					.append("string").append("\"/>\n");
			}
		}
		return sb.toString();
	}
	
	private String getQueryIndices()  throws NullValueException, TupleException
	{
		StringBuffer sb = new StringBuffer();
		// A single index over every searchable field that some indices filter refers to; if no
		// field qualifies, the index element is emitted with no fields.
		sb.append("\t\t\t<index type=\"btree\">\n");
		for (int i = 0; i < dataSchema.size(); ++i) 
		{
			if((dataSchema.get(i).getBoolean("IsSearchable"))
					&& (dataSchema.get(i).getInt("ReferingCountByIndicesFilter")>0)
						)
			{
				sb.append("\t\t\t\t<field name=\"").append(dataSchema.get(i).getString("Fieldname")).append("\"/>\n");
			}
		}
		sb.append("\t\t\t</index>\n");
		return sb.toString();
	}
	
	@Override
	public String filename()
	{
		// The output name is fixed, so each build of this module targets the same file.
		return "CQInterfaces.sbint";
	}
}
