/*
 * Turns one field combination into placeholder values for a text template, each stored with
 * addMapping under one of the constant names. Most values are expression fragments built from
 * fieldsInForce: key lists, equality predicates against QueryLookup's "_Value" columns, and
 * change-detection disjunctions. Fields marked case-insensitive in the schema are compared through
 * lower() on both sides. An empty fieldsInForce marks the table-scan variant, which gets no
 * secondary key and an index-name condition built from fieldsInForceList. Call setDataSchema,
 * setFieldsInForce and setFilterIndices before build() or filename(), because those methods read
 * the fields directly.
 */
package com.melnodor.liveview.engine.modulebuilder.contupdate;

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
import java.util.HashMap;
import java.util.List;

public class QueryFilterModule extends BaseModule {
	private static String template = null;
	private static final String PRIMARY_KEY = "PRIMARY_KEY";
	private static final String UPDATE_TIME_WINDOW_WHERE = "UPDATE_TIME_WINDOW_WHERE";
	private static final String INSERT_QUERY_SELECT = "INSERT_QUERY_SELECT";
	private static final String INSERT_QUERY_WHERE = "INSERT_QUERY_WHERE";
	private static final String SELECT_QUERY_WHERE = "SELECT_QUERY_WHERE";
	private static final String DELAY_EVAL_WHERE = "DELAY_EVAL_WHERE";
	private static final String SELECT_QUERY_WHERE_FEEDBACK = "SELECT_QUERY_WHERE_FEEDBACK";
	private static final String OLD_SELECT_FILTER_WHERE = "OLD_SELECT_FILTER_WHERE";
	private static final String OLD_SELECT_QUERY_WHERE = "OLD_SELECT_QUERY_WHERE";
	private static final String FIELDS_IN_FORCE = "FIELDS_IN_FORCE";
	private static final String OUTPUT_PRIMARY_KEY = "OUTPUT_PRIMARY_KEY";
	private static final String OUTPUT_FIELD_COALESCE = "OUTPUT_FIELD_COALESCE";
	private static final String CHANGE_FILTER_CONDITION_1 = "CHANGE_FILTER_CONDITION_1";
	private static final String CHANGE_FILTER_CONDITION_2 = "CHANGE_FILTER_CONDITION_2";
	private static final String DELETE_CONDITION = "DELETE_CONDITION";
	private static final String FILTER_NAME = "FILTER_NAME";
	private static final String MIN_CACHE_SIZE_FOR_EVAL = "MIN_CACHE_SIZE_FOR_EVAL";
	private static final String MAX_CACHE_SIZE_FOR_EVAL = "MAX_CACHE_SIZE_FOR_EVAL";
	private int minCacheSizeForEval;
	private int maxCacheSizeForEval;
	private List<String> fieldsInForce = null;
	private List<String> filterIndices = null;
	private List<List<String>> fieldsInForceList = null;
	private List<Tuple> dataSchema = null;
	/**
	 * Maps each schema field name to its IsCaseInsensitive flag. Every field in force must appear
	 * here, since get() on a missing name returns null and unboxing it throws.
	 */
	private HashMap<String, Boolean> dataSchemaMap = null;
	

	public QueryFilterModule(Resource resource) {
		super(resource);
		super.setLeftKeyTag("%");
		super.setRightKeyTag("%");
	}

	@Override
	protected String getTemplate() {
		return QueryFilterModule.template;
	}
	
	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException {
        if (null==QueryFilterModule.template) {
        	QueryFilterModule.template = readTemplateAsString(templatename);
        }
	}

	public void setMinCacheSizeForEval(int minCacheSizeForEval) {
		this.minCacheSizeForEval = minCacheSizeForEval;
	}

	public void setMaxCacheSizeForEval(int maxCacheSizeForEval) {
		this.maxCacheSizeForEval = maxCacheSizeForEval;
	}

	@Override
	public void setDataSchema(List<Tuple> dataSchema) throws NullValueException, TupleException {
		this.dataSchema  = dataSchema;
		
		dataSchemaMap = new HashMap<String, Boolean>();
		for (Tuple schema : dataSchema) {
			// If two schema tuples share a Fieldname, the later tuple's flag wins.
			dataSchemaMap.put(schema.getString("Fieldname"), schema.getBoolean("IsCaseInsensitive"));
		}
	}

	public void setFieldsInForce(List<String> fieldsInForce) {
		this.fieldsInForce  = fieldsInForce;
	}

	public List<String> getFieldsInForce() {
		return fieldsInForce;
	}



	public void setFieldsInForceList(List<List<String>> fieldsInForceList) {
		this.fieldsInForceList = fieldsInForceList;
	}

	public List<List<String>> getFieldsInForceList() {
		return fieldsInForceList;
	}


	public void setFilterIndices(List<String> filterIndices) {
		this.filterIndices = filterIndices;
	}
	

	public void build() throws NullValueException, TupleException {
		// Starts from an empty mapping, so every placeholder value is recomputed from the current
		// settings.
		super.clearMapping();
		super.addMapping(PRIMARY_KEY, getPrimaryKey());
		super.addMapping(UPDATE_TIME_WINDOW_WHERE, getUpdateTimeWindowWhere());
		super.addMapping(INSERT_QUERY_SELECT, getInsertQuerySelect());
		super.addMapping(INSERT_QUERY_WHERE, getInsertQueryWhere());
		// The same predicate is built for three sources: incoming data, delayed-evaluation input
		// and the previous row ("Old").
		super.addMapping(SELECT_QUERY_WHERE, getSelectQueryWhere("DataIn"));
		super.addMapping(DELAY_EVAL_WHERE, getSelectQueryWhere("DelayEvalDataIn"));
		super.addMapping(SELECT_QUERY_WHERE_FEEDBACK, getSelectQueryWhere("Old"));
		super.addMapping(OLD_SELECT_FILTER_WHERE, getOldSelectFilterWhere());
		super.addMapping(OLD_SELECT_QUERY_WHERE, getOldSelectQueryWhere());
		super.addMapping(FIELDS_IN_FORCE, getFieldsInForceString());
		super.addMapping(OUTPUT_FIELD_COALESCE, getOutputFieldCoalesce());
		super.addMapping(OUTPUT_PRIMARY_KEY, outputPrimaryKey());
		super.addMapping(CHANGE_FILTER_CONDITION_1, getChangeFilterCondition1());
		super.addMapping(CHANGE_FILTER_CONDITION_2, getChangeFilterCondition2());
		super.addMapping(DELETE_CONDITION, getDeleteCondition());
		super.addMapping(FILTER_NAME, getFieldsInForceString());
		super.addMapping(FILTER_NAME, getFieldsInForceString());
		super.addMapping(MIN_CACHE_SIZE_FOR_EVAL, String.valueOf(minCacheSizeForEval));
		super.addMapping(MAX_CACHE_SIZE_FOR_EVAL, String.valueOf(maxCacheSizeForEval));
	}

	/**
	 * For fields [Sym, Venue] this gives "PRIMARY KEY (Sym_Value, Venue_Value, CQSConnectionID,
	 * CQSQueryID) SECONDARY KEY (CQSConnectionID, CQSQueryID)". With no fields it gives only
	 * "PRIMARY KEY (CQSConnectionID, CQSQueryID)".
	 */
	private String getPrimaryKey() {
		int size = fieldsInForce.size();
		StringBuffer sb = new StringBuffer();
		sb.append("PRIMARY KEY (");
		for (int i=0; i < size; i++) {
			sb.append(fieldsInForce.get(i)).append("_Value").append(", ");
		}
		sb.append("CQSConnectionID, CQSQueryID)");
		
		if (0 < size)  {
			sb.append(" SECONDARY KEY (CQSConnectionID, CQSQueryID)");
		}
		
		return sb.toString();
	}



	/**
	 * The fixed prefix requires a missing CQSInternalID and a previous row that has one. Each
	 * field in force then adds an equality between Old and QueryLookup. For a case-sensitive [Sym]
	 * the result ends "&&Old.Sym==QueryLookup.Sym_Value". With no fields only the prefix remains.
	 */
	private String getDeleteCondition() {
		int size = fieldsInForce.size();
		StringBuffer sb = new StringBuffer();
		sb.append("\nisnull(CQSInternalID)&&notnull(Old)&&notnull(Old.CQSInternalID) \n");
		if (0 != size) {
			sb.append("&&");
		}
		for (int i=0; i<size; i++)	{
			String f = fieldsInForce.get(i);
			if (dataSchemaMap.get(f)) {
				sb.append("lower(Old.").append(f).append(")").append("==").append("lower(QueryLookup.").append(f).append("_Value" ).append(")");
			}
			else {
				sb.append("Old.").append(f).append("==").append("QueryLookup.").append(f).append("_Value" );
			}
			if (i!=size-1) {
				sb.append("&&");
			}
		}

		return sb.toString();
	}


	/**
	 * Empty for the table-scan variant. Otherwise the result is a full SELECT statement that tags
	 * rows with the concatenated field names as MatchedFilter. It sends a row to ChangeFilterOut
	 * when any field in force had a non-null old value that differs from the new one. For [A,B]
	 * the condition reads "(notnull(Old.A)&&Old.A!=DataIn.A||notnull(Old.B)&&Old.B!=DataIn.B)".
	 */
	private String getChangeFilterCondition1() {
		int size = fieldsInForce.size();
		if (0 == size) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT DataIn.* AS *, '").append(getFieldsInForceString()).append("' AS MatchedFilter \n");
		sb.append("FROM DataIn \n");
		sb.append("WHERE notnull(CQSInternalID)&&notnull(Old)&&notnull(Old.CQSInternalID) \n");
		sb.append("&&(");
		String field = null;
		for (int i=0; i<size; i++)	{
			field = fieldsInForce.get(i);
			if (fieldsInForce.contains(field)) {
				if (dataSchemaMap.get(field)) {
					sb.append("notnull(Old.").append(field).append(")&&").append("lower(Old.").append(field).append(")!=lower(DataIn.").append(field).append(")");
				}
				else {
					sb.append("notnull(Old.").append(field).append(")&&").append("Old.").append(field).append("!=DataIn.").append(field);
				}
			}
			if (i!=size-1) {
				sb.append("||");
			}
		}
		sb.append(") \n");
		sb.append("INTO ChangeFilterOut;");

		return sb.toString();
	}
	

	/**
	 * Builds the same any-field-changed disjunction as getChangeFilterCondition1, prefixed with
	 * "||" so the template can append it to an existing condition. It is empty when no fields are
	 * in force.
	 */
	private String getChangeFilterCondition2() {
		int size = fieldsInForce.size();
		if (0 == size) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("||(");
		String field = null;
		for (int i=0; i<size; i++)	{
			field = fieldsInForce.get(i);
			if (fieldsInForce.contains(field)) {
				if (dataSchemaMap.get(field)) {
					sb.append("notnull(Old.").append(field).append(")&&").append("lower(Old.").append(field).append(")!=lower(DataIn.").append(field).append(")");
				}
				else {
					sb.append("notnull(Old.").append(field).append(")&&").append("Old.").append(field).append("!=DataIn.").append(field);
				}
			}
			if (i!=size-1) {
				sb.append("||");
			}
		}
		sb.append(")");

		return sb.toString();
	}


	/**
	 * Built from filterIndices, not from fieldsInForce. For indices [A,B] the result is
	 * "CQSQueryID,A,A_Value,B,B_Value", and with no indices it is "CQSQueryID".
	 */
	private String getInsertQuerySelect() {
		int size = filterIndices.size();
		StringBuffer sb = new StringBuffer();
		sb.append("CQSQueryID");
		if (0 != size) {
			sb.append(",");
		}
		for (int i=0; i<size; i++)	{
			sb.append(filterIndices.get(i)).append(",").append(filterIndices.get(i)).append("_Value");
			if (i!=size-1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	private String getInsertQueryWhere() {
		StringBuffer sb = new StringBuffer();
		int size;
		// Table-scan variant: the result matches the tablescan index name, or any index from
		// fieldsInForceList where at least one of its fields is false. For [[A],[A,B]] it gives
		// "(_IndexName=='inst_Tablescan'||(_IndexName=='inst_A'&&(A=false
		// ||false))||(_IndexName=='inst_AB'&&(A=false ||B=false ||false)))". The trailing "false"
		// closes each "||" chain.
		if (fieldsInForce.size() == 0) {
			if (fieldsInForceList == null) {
				// Without the list no index names can be generated, so an error is logged and a
				// marker string is placed in the template instead.
				Msg.error("QueryFilterModule - InternalError: all fields in force missing when generating table scan");
				return "ErrorQueryFilterModuleAllFieldsInForceMissing";
			}
			sb.append("(_IndexName=='inst_Tablescan'");
			for(List<String> index : fieldsInForceList) {
				sb.append("||(");
				String iname = "inst_"+getFieldsInForceString(index);
				sb.append("_IndexName=='");
				sb.append(iname);
				sb.append("'");
				sb.append("&&(");
				for(String f : index) {		
					sb.append(f);
					sb.append("=false ");
					sb.append("||");
				}
				sb.append("false))");	

			}
			
			sb.append(")");
			return sb.toString();
		} else {
			size = filterIndices.size();
		}
		String field = null;
		// Each filter index is required to be true exactly when it is in force. For indices [A,B]
		// with [A] in force this gives "A==true&&B==false". With no indices it gives "true".
		if (0 != size) {
			for (int i=0; i<size; i++)	{
				field = filterIndices.get(i);
	
				sb.append(field).append("==");
				if (fieldsInForce.contains(field)) {
					sb.append("true");
				}
				else {
					sb.append("false");
				}
	
				if (i!=size-1) {
					sb.append("&&");
				}
			}
		}
		else {
			sb.append("true");
		}
		return sb.toString();
	}


	/**
	 * Always matches query and connection IDs, then adds one "_Value" equality per field in force.
	 */
	private String getUpdateTimeWindowWhere() {
		int size = fieldsInForce.size();
		StringBuffer sb = new StringBuffer();
		sb.append("QueryLookup.CQSQueryID==ToUpdateWindow.CQSQueryID");
		sb.append("&&QueryLookup.CQSConnectionID==ToUpdateWindow.CQSConnectionID");
		for (int i=0; i<size; i++)	{
			sb.append("&&");
			sb.append("QueryLookup.").append(fieldsInForce.get(i)).append("_Value==");
			sb.append("ToUpdateWindow.").append(fieldsInForce.get(i)).append("_Value");
		}
		return sb.toString();
	}
	/**
	 * For a case-insensitive [Sym] and object "Old" this gives
	 * "notnull(CQSInternalID)&&lower(Old.Sym)==lower(QueryLookup.Sym_Value)".
	 */
	private String getSelectQueryWhere(String object) {
		int size = fieldsInForce.size();
		StringBuffer sb = new StringBuffer();
		sb.append("notnull(CQSInternalID)");
		if (0 != size) {
			sb.append("&&");
		}
		for (int i=0; i<size; i++)	{
			if (dataSchemaMap.get(fieldsInForce.get(i))) {
				sb.append("lower(");
				sb.append(object).append(".").append(fieldsInForce.get(i)).append(")==");
				sb.append("lower(").append("QueryLookup.").append(fieldsInForce.get(i)).append("_Value)");
			}
			else {
				sb.append(object).append(".").append(fieldsInForce.get(i));
				sb.append("==");
				sb.append("QueryLookup.").append(fieldsInForce.get(i)).append("_Value");
			}
			
			if (i!=size-1) {
				sb.append("&&");
			}
		}
		return sb.toString();
	}

	/**
	 * For [A,B] this gives "old_A!=A&&old_B!=B", and with no fields it gives an empty string.
	 */
	private String getOldSelectFilterWhere() {
		int size = fieldsInForce.size();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<size; i++)	{
			sb.append("old_").append(fieldsInForce.get(i)).append("!=");
			sb.append(fieldsInForce.get(i));
			if (i!=size-1) {
				sb.append("&&");
			}
		}
		return sb.toString();
	}
	
	/**
	 * For [A] this gives "OldQueryIn.old_A==QueryLookup.A_Value", and with no fields it gives an
	 * empty string.
	 */
	private String getOldSelectQueryWhere() {
		int size = fieldsInForce.size();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<size; i++)	{
			sb.append("OldQueryIn.old_").append(fieldsInForce.get(i));
			sb.append("==").append("QueryLookup.").append(fieldsInForce.get(i)).append("_Value");
			if (i!=size-1) {
				sb.append("&&");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Lists the schema's primary-key fields one per tab-indented line. The last entry omits the
	 * comma only when every schema field is a key. For schema [Id key, Px] the result is
	 * "\tId,\n", so a trailing comma remains whenever any non-key field exists.
	 */
	private String outputPrimaryKey() throws NullValueException, TupleException {
		int size = dataSchema.size();
		StringBuffer sb = new StringBuffer();
		Tuple field = null;
		ArrayList<String> primaryKeys = new ArrayList<String>();
		for (int i=0; i<size; i++)	{
			field = dataSchema.get(i);
			if (field.getBoolean("IsPrimaryKey")) {
				primaryKeys.add(field.getString("Fieldname"));
			}
		}
		int primaryKeySize = primaryKeys.size();
		for (int i=0; i<primaryKeySize; i++) {
			sb.append("\t").append(primaryKeys.get(i));
			if (i==primaryKeySize-1 && size==primaryKeySize) {
				sb.append("\n");
			}
			else {
				sb.append(",\n");
			}
		}
		
		return sb.toString();
	}

	

	/**
	 * For each non-key field, the output is null unless the scope is being entered or the value
	 * differs from Old's. Wrapping the comparison in coalesce(..., false) means a null comparison
	 * counts as a change. The counter puts ",\n" before every entry but the first.
	 */
	private String getOutputFieldCoalesce() throws NullValueException, TupleException {
		int size = dataSchema.size();
		StringBuffer sb = new StringBuffer();
		String field = null;
		int counter = 0;
		for (int i=0; i<size; i++)	{
			field = dataSchema.get(i).getString("Fieldname");
			if (!dataSchema.get(i).getBoolean("IsPrimaryKey")) {
				if (0 != counter) {
					sb.append(",\n");
				}
				sb.append("\tif SCOPE_TRANSITION_ENTER!=CQSScopeTransition&&coalesce(").append(field).append(" == Old.").append(field).append(", false) then null");
				sb.append(" else ").append(field).append(" AS ").append(field);
				counter++;
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Concatenates names without a separator, so [Sym, Venue] gives "SymVenue". An empty list
	 * gives "Tablescan". The result serves as module id, filter name, index suffix and file-name
	 * part.
	 */
	public String getFieldsInForceString(List<String> fif) {
		int size = fif.size();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<size; i++)	{
			sb.append(fif.get(i));
		}
		if (0 == size) {
			sb.append("Tablescan");
		}
		
		return sb.toString();
	}


	public String getFieldsInForceString() {
		return getFieldsInForceString(fieldsInForce);
	}

	@Override
	public String filename() {
		// For [Sym, Venue] this returns "QueryFilterModule_SymVenue.ssql".
		return "QueryFilterModule_" + getFieldsInForceString() + ".ssql";
	}
}
