package com.melnodor.liveview.engine.modulebuilder.snapshot;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * This class injects and formats schema data into its template.
 * It substitutes every indentified template between % and % with the result from a call to corresponding getter methods.
 */
public class ClientQueryCoreModule extends BaseModule {

	/**
	 * Static and read once, so all instances share the first template file read.
	 */
	private static String template = null;

	private static final String TOP_LEVEL_SELECT = "TOP_LEVEL_SELECT";
	
	private static final String SNAPSHOT_QUERY_SET = "SNAPSHOT_QUERY_SET";
	
	private static final String ORDERBY_CQSINTERNALID_SELECT_CLAUSE = "ORDER BY CQSInternalID DESC ";
	
	/**
	 * Read once at class load; empty when the system property is absent.
	 */
	private static final String ADDITIONAL_SELECT_CLAUSE = Util.getSystemProperty("liveview.snapshot.query.select.clause", "");
	
	/**
	 * {0} is the query index, {1} the join predicate, {2} the trailing clause. For index 2 this
	 * creates TempStream_2 from Query_2 joined with Orders_Placeholder, skipping delete commands.
	 */
	private static final String SNAP_SHOT_FRAGMENT_EXPRESSION = "CREATE STREAM TempStream_{0};\nSELECT Query".concat("_{0}.* as query_*, Orders_Placeholder.* FROM Query").concat("_{0}, Orders_Placeholder WHERE QUERY_COMMAND_DELETE!=Query").concat("_{0}._Command&&{1} {2} INTO TempStream").concat("_{0};\n\n");
	
	/**
	 * The argument order differs from the fragment expression: {0} is the filter predicate and {1}
	 * the index.
	 */
	private static final String TOP_LEVEL_SELECT_EXPRESSION = "CREATE STREAM Query_{1};\nSELECT * FROM QueryIn WHERE {0} INTO Query_{1}; \n";

	private List<String> fieldsInForce = null;

	private List<String> filterIndices = null;

	private HashMap<String, Boolean> dataSchemaMap = null;
	
	public ClientQueryCoreModule(Resource resource) {
		
		super(resource);
		
		super.setLeftKeyTag("%");
		super.setRightKeyTag("%");
	}
	
	protected String getTemplate() {
		return template;
	}
	
	/**
	 * Sets the template. It is read only once and then kept in a static field
	 * shared by all instances.
	 *  
	 * @param templatename String name of the template file, e.g. "ClientQueryCoreModule.template"
	 */
	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException{
		
		if(null == template)
			template = readTemplateAsString(templatename);
	}

	/**
	 * Sets the fields in force for this module.
	 *  
	 * @param fieldsInForce	List of the fields in force
	 */
	public void setFieldsInForce(List<String> fieldsInForce) {
		
		this.fieldsInForce = fieldsInForce;
	}
	
	/**
	 * @return the fields in force
	 */
	public List<String> getFieldsInForce() {
		
		return fieldsInForce;
	}

	/**
	 * Converts the data schema to a map for the ease of lookup of upper case fields.
	 * 
	 * @param dataSchema List of metadata, each element being a tuple containing the field name
	 * and whether it is case insensitive
	 */
	public void setDataSchema(List<Tuple> dataSchema) throws NullValueException, TupleException {
		
		// Rebuilt on each call; if a field name repeats, the last tuple's flag wins.
		this.dataSchemaMap = new HashMap<String, Boolean>();
		
		for (Tuple schema : dataSchema) {
			dataSchemaMap.put(
					schema.getString("Fieldname"),
					schema.getBoolean("IsCaseInsensitive")
					);
		}
	}
	
	public void setFilterIndices(List<String> filterIndices) {
		
		this.filterIndices = filterIndices;
	}

	public void build() {
		
		// Clearing first lets each build start from an empty mapping.
		super.clearMapping();
		
		super.addMapping(TOP_LEVEL_SELECT, getTopSelect());

		super.addMapping(SNAPSHOT_QUERY_SET, getSnapShotExpr());
	}

	private String getTopSelect() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(
				Msg.format(
						TOP_LEVEL_SELECT_EXPRESSION,
						getFilterWhere(0),
						0 /*index*/));
		
		// One top-level select per field in force, and exactly one when there are none. For fields
		// [A, B]: Query_0 filters B==true&&A==true, Query_1 filters B==false&&A==true.
		int selectCount = fieldsInForce.size();
		/**
		 * when the fields list is empty, only one query
		 * is generated
		 */
		if(selectCount > 0)
			for (int i = 1; i < selectCount; i++) /** starts at 1 because index 0 was already added above */
				sb.append(
						Msg.format(
								TOP_LEVEL_SELECT_EXPRESSION,
								getFilterWhere(i),
								i /*index*/));

		return sb.toString();
	}

	private String getSnapShotExpr() {

		StringBuffer sb = new StringBuffer();
		
		int exprCount = fieldsInForce.size();
		
		String allTrueClause;
		
		// An empty or unset property falls back to ordering by CQSInternalID; only fragment 0 gets
		// this fallback, later fragments get the raw property value.
		if (Util.isEmpty(ADDITIONAL_SELECT_CLAUSE)) {
			allTrueClause = ORDERBY_CQSINTERNALID_SELECT_CLAUSE;
		} else {
			allTrueClause = ADDITIONAL_SELECT_CLAUSE;
		}
		
		sb.append(
				Msg.format(
						SNAP_SHOT_FRAGMENT_EXPRESSION,
						0,	/* index */
						getQueryWhere(0),
						allTrueClause));
		
		/** one fragment for each remaining index */
		for (int i = 1; i < exprCount; i++)
			sb.append(
					Msg.format(
							SNAP_SHOT_FRAGMENT_EXPRESSION,
							i, /** index */
							getQueryWhere(i),
							ADDITIONAL_SELECT_CLAUSE));
		
		/**
		 * with at most one fragment, TempStream_0 is forwarded directly;
		 * otherwise all fragments are merged with UNION.
		 */
		if (exprCount <= 1)
			sb.append("SELECT * from TempStream_0 INTO TempStream;\n");
		else {
			// For three fields this yields "TempStream_0 UNION TempStream_1 UNION TempStream_2
			// INTO TempStream;".
			for (int i = 0; i < exprCount; i++) {
				sb.append(
						Msg.format(
								"TempStream_{0} ",
								i));
				
				if (i < exprCount - 1)
					sb.append("UNION ");
			}
			sb.append("INTO TempStream;");
		}

		return sb.toString();
	}

	/**
	 * Returns the filtering predicate for building a filter statement in SSQL
	 * 
	 * @param fieldNum The current field index
	 * @return The filtering predicate
	 */
	private String getFilterWhere(int fieldNum) {
		
		int size = fieldsInForce.size();
		
		StringBuffer sb = new StringBuffer();
		
		if (0 != size) {
			String field = null;
			
			// Fields are read from last to first, so the first fieldNum clauses emitted, which
			// belong to the last fields, are false.
			int backwards = size - 1;
			/**
			 * go through each predicate clause, fields in reverse order.
			 */
			for (int i = 0; i < size; i++) {
				field = fieldsInForce.get(backwards--);
				sb.append(field).append("==");
				
				/**
				 * clauses at positions from fieldNum on are true, the ones before are false
				 */
				if (fieldsInForce.contains(field)) {
					
					if (fieldNum <= i)
						sb.append("true");
					else
						sb.append("false");
				} else
					sb.append("false");
				
				/**
				 * If we are not at the end of the predicate clause yet.
				 */
				if (i != size - 1)
					sb.append("&&");
			}
		} else
			sb.append("true");

		return sb.toString();
	}
	
	/**
	 * Returns the join predicate in SSQL for building the evaluation statement.
	 * 
	 * @param fieldNum The current field index
	 * @return The join predicate
	 */
	private String getQueryWhere(int fieldNum) {
		
		int size = fieldsInForce.size();
		
		StringBuffer sb = new StringBuffer();
		
		String targetField;
		
		// Query i joins on the first size - i fields only, matching the fields its filter left
		// true. For [A, B] and fieldNum 1: "Orders_Placeholder.A == Query_1.A_Value".
		for(int i = fieldNum, forward = 0; i < size; i++) {
			targetField = fieldsInForce.get(forward++);
			sb.append("Orders_Placeholder.").append(targetField);

			// Case-insensitive fields compare the upper-case column with upper() of the query
			// value. Every field in force must be in the schema map, or unboxing the null lookup
			// throws NullPointerException.
			if (dataSchemaMap.get(targetField)) {
				sb.append("_UpperCase == ");
				sb.append(
						Msg.format(
								"upper(Query_{0}.", 
								fieldNum)).append(targetField).append("_Value)");
			} else {
				sb.append(" == ");
				sb.append(
						Msg.format(
								"Query_{0}.", 
								fieldNum)).append(targetField).append("_Value");
			}

			if (i != size - 1)
				sb.append(" && ");
		}
		
		// With no fields the loop adds nothing, so the join becomes unconditional.
		if (0 == size)
			sb.append("true");

		return sb.toString();
	}
	
	/**
	 * Names are joined without a separator, e.g. [A, B] gives "AB", so lists with equal
	 * concatenations share an id and file name. An empty list gives "Tablescan".
	 */
	public String getFieldsInForceString() {
		int size = fieldsInForce.size();
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < size; i++) {
			sb.append(fieldsInForce.get(i));
		}
		
		if(0 == size)
			sb.append("Tablescan");
		
		return sb.toString();
	}
	
	/**
	 * The filename will be:
	 * ClientQueryCoreModule_ ModuleId .ssql
	 */
	public String filename() {

		return "ClientQueryCoreModule_"+getFieldsInForceString()+".ssql";
	}
}
