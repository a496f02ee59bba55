/*
 * Generates XML fragments that fill a template for joining a data table with a reference table
 * through a separate lookup table. build first resolves the reference table name from connections
 * or a refTable property and records the field types of both schemas. It then parses foreignKey.*
 * and targetField.* properties into parallel lists of key expressions, key names, target fields
 * and source expressions. Finally it calls each public getter and stores its text under a
 * placeholder key. The getters only read the collections filled by that parse, so they rely on
 * build having run with properties present.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * builds join data transform
 */
public class StaticTableJoinBuilder extends DataTransformer {
	private static String version = "20120405.001";
	//module properties
	private static final String NAME = "NAME";
	/**
	 * Each key names a placeholder that build fills through addMapping with generated XML text.
	 */
	private static final String ID_TABLE_SCHEMA = "ID_TABLE_SCHEMA";
	private static final String ID_TABLE_INDEX = "ID_TABLE_INDEX";
	private static final String TABLE_SCHEMA = "TABLE_SCHEMA";
	private static final String TABLE_KEY="TABLE_KEY";
	private static final String FOREIGN_TABLE_OUTPUT_SCHEMA = "FOREIGN_TABLE_OUTPUT_SCHEMA";
	private static final String LOOKUP_KEYS = "LOOKUP_KEYS";
	private static final String LOOKUP_FIELDS = "LOOKUP_FIELDS";
	private static final String UPDATE_KEYS = "UPDATE_KEYS";
	private static final String UPDATE_FIELDS = "UPDATE_FIELDS";
	private static final String CONNECTION_REF_DATA_IN = "CONNECTION_REF_DATA_IN";
	private static final String CONNECTION_QUERY_OUT = "CONNECTION_QUERY_OUT";
	private static final String ENABLE = "ENABLE";
	private static final String UPDATE_LOOKUP_KEY = "UPDATE_LOOKUP_KEY";
	private static final String CONSTRUCT_LOOKUP_KEY = "CONSTRUCT_LOOKUP_KEY";
	private static final String CHECK_NULL = "CHECK_NULL";
	private static final String IS_TWO_WAY_JOIN = "IS_TWO_WAY_JOIN";
	private static final String KEY_FOR_LOOKUP_ID = "KEY_FOR_LOOKUP_ID";
	private static final String UPDATE_FIELD_FOR_ID = "UPDATE_FIELD_FOR_ID";
	
	/**
	 * Taken from the first matching connection or overridden by a refTable property; when it stays
	 * null, build disables the lookup and writes no ref-table connections.
	 */
	private String refTable = null;
	private String name = null;
	private List<Tuple> refTableSchemaList = null;
	
	/**
	 * Local key expression mapped to the ref-table key name it must equal.
	 */
	private Map<String, String> keys = null;
	/**
	 * Local target field mapped to the ref-table expression that supplies its value.
	 */
	private Map<String, String> fields = null;
	private Map<String, String> sourceFieldType = null;
	private Map<String, String> targetFieldType = null;
	/**
	 * Ref-table key names in property order; index i pairs with index i of targetTableKeyExpr.
	 */
	private List<String> refTableKeys = null;
	//list for temp expresion
	private List<String> refTablefieldExpr = null;
	/**
	 * Distinct ref-table field names referenced by the targetField expressions.
	 */
	private Set<String> refTableFieldElements = null;
	private List<String> targetTableKeyExpr = null;
	/**
	 * Target field names in property order; index i pairs with index i of refTablefieldExpr.
	 */
	private List<String> targetTableFields = null;
	/**
	 * Distinct target field names referenced by key expressions; as a HashSet, its iteration order
	 * is not fixed, and the generated field and index lists follow that order.
	 */
	private Set<String> targetTableKeyElements = null;
	private boolean isTwoWayJoin = false;
	/**
	 * Set when a connection already binds the RefDataIn or QueryOut port; the matching connection
	 * parameter is then left empty.
	 */
	private boolean isRefDataInALateBindingConnection = false;
	private boolean isQueryOutALateBindingConnection = false;
	/**
	 * constructor
	 */
	public StaticTableJoinBuilder(){
	
	}
	/**
	 * constructor
	 */
	public StaticTableJoinBuilder(final Resource resource){
		super(resource);
	}

	/**
	 * building
	 */
	@Override
	public void build() {
		//get the table name
		try {
			// When connections is null, the ref table name can come only from a refTable property.
			if(null!=connections){
				for(Tuple connection:connections){
					String assignee = connection.getString("Assignee");
					String assignor = connection.getString("Assignor");
					if(assignee.equals("RefDataIn")){
						isRefDataInALateBindingConnection = true;
					}
					if(assignor.equals("QueryOut")){
						isQueryOutALateBindingConnection = true;
					}
					// Only the first assignee of the form table.x.QueryIn sets the name; for
					// example, Orders.Sub.QueryIn yields Orders, while names with two or four
					// parts are ignored.
					if(null == refTable){
						String []queryStreamNameElemets = assignee.split("[.]");	
						if(3==queryStreamNameElemets.length && "QueryIn".equals(queryStreamNameElemets[2])) {
							refTable = queryStreamNameElemets[0];
						}
					}
				}
			}
			// Target field types are looked up by name when typing target key columns and F
			// columns.
			targetFieldType = new HashMap<String, String>();
			for(Tuple dataSchema:dataSchemaList){		
				targetFieldType.put(dataSchema.getString("Fieldname"), dataSchema.getString("Fieldtype"));
			}
			if(null!=properties){
				// An explicit "refTable" property replaces the connection-derived name before the
				// ref table's schema is read.
				for(Tuple property : properties){
					if("refTable".equals(property.getString("name"))){
						refTable = property.getString("value").trim();
					}
				}
				sourceFieldType = new HashMap<String, String>();
				if(null != refTable){
					// The ref table's field list comes from tableSchemas under the resolved name;
					// its types are used for the K-prefixed key columns.
					refTableSchemaList = tableSchemas.get(refTable);
					for(Tuple dataSchema:refTableSchemaList){		
						sourceFieldType.put(dataSchema.getString("Fieldname"), dataSchema.getString("Fieldtype"));
					}
				}
				refTableFieldElements = new HashSet<String>();
				targetTableKeyElements = new HashSet<String>();
				refTableKeys = new ArrayList<String>();
				refTablefieldExpr = new ArrayList<String>();
				targetTableKeyExpr = new ArrayList<String>();
				targetTableFields = new ArrayList<String>();
				// Without a ref table the remote schema is empty, and build disables the lookup.
				Schema refTableSchema = createForeignUpdateSchema("remote", null != refTableSchemaList ? refTableSchemaList : new ArrayList<Tuple>());
				Schema targetTableSchema = createForeignUpdateSchema("target", dataSchemaList);
				// Each context registers only its own schema's fields under one unnamed handle, so
				// key expressions parse against the target table and field expressions against the
				// ref table.
				TupleHandle th=new TupleHandle((String)null);
				ExprContext ctxt4refTable=new ExprContext(TypecheckEnv.createTestTypecheckEnv());
				ctxt4refTable.addFieldReferences(th, refTableSchema,null, new String[0]);
				ExprContext ctxt4TargetTable=new ExprContext(TypecheckEnv.createTestTypecheckEnv());
				ctxt4TargetTable.addFieldReferences(th, targetTableSchema,null, new String[0]);
				AggregateExpr expr = null;
				keys = new HashMap<String, String>();
				fields = new HashMap<String, String>();
				// Properties are read in list order, so the i-th foreignKey entry fills index i of
				// both key lists, and the i-th targetField entry fills index i of both field
				// lists. A repeated local name overwrites its map entry but still appends to the
				// lists.
				for(int i=0; i<properties.size(); i++){
					Tuple property = properties.get(i);
					String propertyName = property.getString("name");
					String propertyValue = property.getString("value");
					if( "name".equals(propertyName) ){
						name = propertyValue.trim();
					}
					if("twoWayJoin".equals(propertyName)){
						isTwoWayJoin = "yes".equalsIgnoreCase(propertyValue.trim());
					}
					if(propertyName.startsWith("foreignKey.")){
						// Dropping the 11-character prefix foreignKey. leaves the local
						// expression, so foreignKey.a+b with value id maps a+b to id.
						String localKey = propertyName.substring(11).trim();
						String remoteKey = propertyValue.trim();
						keys.put(localKey, remoteKey);
						refTableKeys.add(remoteKey);
						targetTableKeyExpr.add(localKey);
						// The parse collects every target field the key expression references,
						// such as a and b from a+b; the set removes repeats across keys.
						expr = ctxt4TargetTable.parse(localKey);
						List<TupleFieldRef> trefs = expr.subExprsOfType(TupleFieldRef.class);
						for(TupleFieldRef ref:trefs){
							targetTableKeyElements.add(ref.getFieldName());
						}
					}else if(propertyName.startsWith("targetField.")){
						// Dropping the 12-character prefix targetField. leaves the target field
						// name; the property value is an expression over ref-table fields.
						String localField = propertyName.substring(12).trim();
						String remoteField = propertyValue.trim();
						fields.put(localField, remoteField);
						refTablefieldExpr.add(remoteField);
						targetTableFields.add(localField);
						expr = ctxt4refTable.parse(remoteField);
						List<TupleFieldRef> trefs = expr.subExprsOfType(TupleFieldRef.class);
						for(TupleFieldRef ref:trefs){
							refTableFieldElements.add(ref.getFieldName());
						}
					}
				}
			}
		} catch (ExprException e) {
			// Checked expression, typecheck and tuple errors abort build as unchecked exceptions.
			throw new RuntimeException(e);
		} catch (TypecheckException e) {
			throw new RuntimeException(e);
		} catch (NullValueException e) {
			throw new RuntimeException(e);
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
		
		//build the info to mapping
		clearMapping();
		try{
			// Without a name property, the quoted tablename is used, for example 'Orders'.
			addMapping(NAME, null!=name? "'" + name +"'":"'"+tablename+"'");
			addMapping(ID_TABLE_SCHEMA, this.getIdTableSchema());
			addMapping(TABLE_SCHEMA, this.getTableSchema());
			addMapping(TABLE_KEY, this.getTableKeys());
			addMapping(FOREIGN_TABLE_OUTPUT_SCHEMA, this.getForeignTableOutputSchema());
			addMapping(LOOKUP_KEYS, this.getLookupKeys());
			addMapping(LOOKUP_FIELDS, this.getLookupFields());
			addMapping(UPDATE_KEYS, this.getUpdateKeys());
			addMapping(UPDATE_FIELDS, this.getUpdateFields());
			// Ref-table connection parameters are written only when a ref table is known and no
			// connection already binds the port; otherwise the placeholder is empty.
			addMapping(CONNECTION_REF_DATA_IN, (!isRefDataInALateBindingConnection && null != refTable)? this.getRefDataIn():"");
			addMapping(CONNECTION_QUERY_OUT, (!isQueryOutALateBindingConnection && null != refTable)? this.getQueryOut(): "");
			// Yields the XML-escaped text false&& when no ref table is known, and an empty string
			// otherwise.
			addMapping(ENABLE, null == refTable? "false&amp;&amp;":"");
			addMapping(ID_TABLE_INDEX, this.getIdTableIndex());
			addMapping(UPDATE_LOOKUP_KEY, this.getUpdateLookupKey());
			addMapping(CONSTRUCT_LOOKUP_KEY, this.getConstructLookupKey());
			addMapping(CHECK_NULL, this.getCheckNull());
			addMapping(IS_TWO_WAY_JOIN, this.getIsTwoWayJoin());
			addMapping(KEY_FOR_LOOKUP_ID, this.getKeyForLookupID());
			addMapping(UPDATE_FIELD_FOR_ID, this.getUpdateFieldForId());
		} catch (NullValueException e) {
			throw new RuntimeException(e);
		} catch (TupleException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * get content of ID_TABLE_SCHEMA
	 */
	public String getIdTableSchema(){
		// The ID table starts with CQSInternalID and CQSSequenceNumber. It then holds each target
		// key field with its target type and each ref key as K<name> with its ref-table type, so
		// keys a+b→id give fields a, b and Kid.
		StringBuffer sb = new StringBuffer();
		sb.append("            <field description=\"\" name=\"CQSInternalID\" type=\"long\"/>\n");
		sb.append("            <field description=\"\" name=\"CQSSequenceNumber\" type=\"long\"/>\n");
		for(String fieldName : targetTableKeyElements ){
			sb.append("            <field description=\"\" name=\"").append(fieldName).append("\" type=\"").append(targetFieldType.get(fieldName)).append("\"/>\n");
		}
		for(String fieldName : refTableKeys ){
			sb.append("            <field description=\"\" name=\"K").append(fieldName).append("\" type=\"").append(sourceFieldType.get(fieldName)).append("\"/>\n");
		}
		return sb.toString();
	}
	
	/**
	 * get content of ID_TABLE_INDEX 
	 */
	public String getIdTableIndex(){
		// Index 0 covers the target key fields and index 1 the K-prefixed ref keys, both btree and
		// comma-joined; with no foreign keys, both values are empty.
		StringBuffer sb = new StringBuffer();
		sb.append("            <param name=\"index-type.0\" value=\"btree\"/>\n");
		sb.append("            <param name=\"index.0\" value=\"");
		int count = 0;
		for(String fieldName: targetTableKeyElements){
			if(0!=count) sb.append(',');
			sb.append(fieldName);
			count++;
		}
		sb.append("\"/>\n");
		sb.append("            <param name=\"index-type.1\" value=\"btree\"/>\n");
		sb.append("            <param name=\"index.1\" value=\"");
		count = 0;
		for(String fieldName: refTableKeys){
			if(0!=count) sb.append(',');
			sb.append("K").append(fieldName);
			count++;
		}
		sb.append("\"/>\n");		
		return sb.toString();
	}
	/**
	 * get content of UPDATE_LOOKUP_KEY
	 */
	public String getUpdateLookupKey(){
		// Writes the sequence number and each target key field from input1, then sets every K
		// column from its key expression rewritten against input1.
		StringBuffer sb = new StringBuffer();
		sb.append("                    <set field=\"CQSSequenceNumber\">input1.CQSSequenceNumber</set>\n");
		for(String fieldName : targetTableKeyElements){
			sb.append("                    <set field=\"").append(fieldName).append("\">input1.").append(fieldName).append("</set>\n");
		}
		// Key i uses expression i, matched by index. The lookbehind skips names that are already
		// qualified or that sit inside a longer identifier, and the lookahead skips longer
		// identifiers and function calls, so with fields a and ab the text ab rewrites as
		// input1.ab. With no key fields the expression is copied unchanged.
		for(int size = refTableKeys.size(), i = 0; i < size; i++ ){
			// Every target field that the key expression names is read from input1, so "a+b"
			// gives input1.a+input1.b.
			String keyExpr = targetTableKeyElements.isEmpty() ? targetTableKeyExpr.get(i) : targetTableKeyExpr.get(i)
					.replaceAll("(?<![\\w.])(" + String.join("|", targetTableKeyElements) + ")(?![\\w(])", "input1.$1");
			sb.append("                    <set field=\"K").append(refTableKeys.get(i)).append("\">").append(keyExpr).append("</set>\n");
		}
		return sb.toString();
	}
	/**
	 * get the content for CONSTRUCT_LOOKUP_KEY
	 */
	public String getConstructLookupKey(){
		// For each target key field, the input value is used when it is non-null; otherwise the
		// table's stored value is used.
		StringBuffer sb = new StringBuffer();
		for(String fieldName : targetTableKeyElements){
			sb.append("                    <replace field=\"").append(fieldName).append("\">coalesce(input1.").append(fieldName)
				.append(", Table.").append(fieldName).append(")</replace>\n");
		}
		return sb.toString();
	}	
	
	/**
	 * get the content for UPDATE_FIELD_FOR_ID
	 * @throws TupleException 
	 * @throws NullValueException 
	 */
	public String getUpdateFieldForId() throws NullValueException, TupleException{
		// The result carries the current row's sequence number plus each copied field read back
		// from its F column.
		StringBuffer sb = new StringBuffer();
		sb.append("                    <include field=\"CQSSequenceNumber\">current.CQSSequenceNumber</include>\n");
		for(String fieldName : targetTableFields){
			sb.append("                    <include field=\"").append(fieldName).append("\">F").append(fieldName).append("</include>\n");
		}
		return sb.toString();
	}
	
	/**
	 * For a two-way join, expression.0 is true when any copied field changed or its comparison is
	 * null; fields x and y give coalesce(old.Fx!=Fx, true)||coalesce(old.Fy!=Fy, true). Otherwise
	 * it is false, and a two-way join with no target fields leaves the value empty.
	 */
	public String getIsTwoWayJoin() throws NullValueException, TupleException{
		StringBuffer sb = new StringBuffer();
		sb.append("            <param name=\"expression.0\" value=\"");
		if(isTwoWayJoin){
			int count = 0;
			for(String fieldName : targetTableFields){
				if(0!=count) sb.append("||");
				sb.append("coalesce(old.F").append(fieldName).append("!=F").append(fieldName).append(", true)");
				count++;
			}
		}else{
			sb.append("false");
		}
		sb.append("\"/>");
		return sb.toString();
	}
	
	/**
	 * get the content for CHECK_NULL
	 */
	public String getCheckNull(){
		// Requires every target key field to be non-null, joined by escaped &&. Fields a and b
		// give notnull(a)&amp;&amp;notnull(b); with no key fields the value is empty.
		StringBuffer sb = new StringBuffer();
		sb.append("            <param name=\"expression.0\" value=\"");
		int count=0;
		for(String fieldName : targetTableKeyElements){
			if(0!=count) sb.append("&amp;&amp;");
			sb.append("notnull(").append(fieldName).append(")");
			count++;
		}
		sb.append("\"/>\n");
		return sb.toString();
	}	
	/**
	 * get content for KEY_FOR_LOOKUP_ID
	 */
	public String getKeyForLookupID(){
		// Each ref key becomes an equality lookup of column K<name> against input1.K<name>,
		// numbered from 0 in refTableKeys order.
		StringBuffer sb = new StringBuffer();
		int count = 0; 
		for(String fieldName : refTableKeys){
			sb.append("            <param name=\"key-field.").append(count).append("\" value=\"K").append(fieldName).append("\"/>\n");
			sb.append("            <param name=\"key-lowerbound-value.").append(count).append("\" value=\"input1.K").append(fieldName).append("\"/>\n");
			sb.append("            <param name=\"key-lowerbound-operation.").append(count).append("\" value=\"eq\"/>\n");
			count++;
		}
		return sb.toString();
	}
	/**
	 * get the content for TABLE_SCHEMA
	 * @throws TupleException 
	 * @throws NullValueException 
	 */
	public String getTableSchema() throws NullValueException, TupleException{
		// Lookup table columns are K<name> for each ref key, typed from the ref table, then
		// F<field> for each copied field, typed from the target schema.
		StringBuffer sb = new StringBuffer();
		for(String fieldName : refTableKeys){
			sb.append("            <field description=\"\" name=\"K").append(fieldName).append("\" type=\"").append(sourceFieldType.get(fieldName)).append("\"/>\n");
		}
		for(String fieldName : targetTableFields){
			sb.append("            <field description=\"\" name=\"F").append(fieldName).append("\" type=\"").append(targetFieldType.get(fieldName)).append("\"/>\n");
		}
		return sb.toString();
	}
	
	/**
	 * get the content for TABLE_KEY
	 * @throws TupleException 
	 * @throws NullValueException 
	 */
	public String getTableKeys() throws NullValueException, TupleException{
		// Key params key.0, key.1 and so on name the K columns in ref-key order.
		StringBuffer sb = new StringBuffer();
		int count = 0;
		for(String keyName: refTableKeys ){
			sb.append("            <param name=\"key.").append(count).append("\" value=\"K").append(keyName).append("\"/>\n");
			count++;
		}
		return sb.toString();
	}
	
	
	/**
	 * With a ref table schema, its fields are placed between the CQS header fields and the
	 * trailing CQSElapsedTime and _DeltaMask. Otherwise the list holds the target key fields, then
	 * the values of fields, each typed by lookup in sourceFieldType.
	 */
	public String getForeignTableOutputSchema() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		String fieldName = null;
		if(null != refTableSchemaList){
			sb.append("            <field description=\"\" name=\"CQSInternalID\" type=\"long\"/>\n");
			sb.append("            <field description=\"\" name=\"CQSServerID\" type=\"string\"/>\n");
			sb.append("            <field description=\"\" name=\"CQSQueryID\" type=\"string\"/>\n");
			sb.append("            <field description=\"\" name=\"CQSConnectionID\" type=\"string\"/>\n");
			sb.append("            <field description=\"\" name=\"CQSMessageType\" type=\"string\"/>\n");
			sb.append("            <field description=\"\" name=\"CQSMatchNumber\" type=\"int\"/>\n");
			sb.append("            <field description=\"\" name=\"CQSScopeTransition\" type=\"int\"/>\n");
			sb.append("            <field description=\"\" name=\"CQSSequenceNumber\" type=\"long\"/>\n");
			sb.append("            <field description=\"\" name=\"CQSErrorCode\" type=\"int\"/>\n");
			for(Tuple dataSchema: refTableSchemaList){
				sb.append("            <field description=\"\" name=\"").append(dataSchema.getString("Fieldname")).append("\" type=\"").append(dataSchema.getString("Fieldtype")).append("\"/>\n");
			}
			sb.append("            <field description=\"\" name=\"CQSElapsedTime\" type=\"double\"/>\n");
			sb.append("            <field description=\"\" name=\"_DeltaMask\" type=\"blob\"/>\n");
		}else{
			ArrayList<String> tableFields = new ArrayList<String>();
			tableFields.addAll(targetTableKeyElements);
			tableFields.addAll(fields.values());
			for(int size = tableFields.size(), i=0; i < size; i++){
				fieldName = tableFields.get(i);
				sb.append("            <field description=\"\" name=\"").append(fieldName).append("\" type=\"").append(sourceFieldType.get(fieldName)).append("\"/>\n");
			}
		}
		return sb.toString();
	}
	/**
	 * get the content for LOOKUP_KEYS
	 * @throws TupleException 
	 * @throws NullValueException 
	 */
	public String getLookupKeys() throws NullValueException, TupleException{
		// Lookup i matches K<refTableKeys[i]> by equality against the i-th local key expression as
		// written, so foreignKey.a+b with value id gives key-field.0 Kid with lower bound a+b.
		StringBuffer sb = new StringBuffer();
		for(int size = refTableKeys.size(), i=0; i<size; i++){
			sb.append("            <param name=\"key-field.").append(i).append("\" value=\"K").append(refTableKeys.get(i)).append("\"/>\n");
			sb.append("            <param name=\"key-lowerbound-value.").append(i).append("\" value=\"").append(targetTableKeyExpr.get(i)).append("\"/>\n");
			sb.append("            <param name=\"key-lowerbound-operation.").append(i).append("\" value=\"eq\"/>\n");	
		}
		return sb.toString();
	}
	

	
	/**
	 * get content for LOOKUP_FIELDS
	 * 
	 * @throws NullValueException
	 * @throws TupleException
	 */
	public String getLookupFields() throws NullValueException, TupleException{
		// Each copied target field is replaced by the F column of the matched lookup row.
		StringBuffer sb = new StringBuffer();
		for(String fieldName : targetTableFields){
			sb.append("                    <replace field=\"").append(fieldName).append("\">current.F").append(fieldName).append("</replace>\n");
		}
		return sb.toString();
	}
	/**
	 * get the content for UPDATE_KEYS
	 * @throws TupleException 
	 * @throws NullValueException 
	 */
	public String getUpdateKeys() throws NullValueException, TupleException{
		// Updates locate the lookup row where K<key> equals the input field with the same ref-key
		// name, for example Kid = input1.id.
		StringBuffer sb = new StringBuffer();
		int count = 0;
		for(String keyName: refTableKeys ){
			sb.append("            <param name=\"key-field.").append(count).append("\" value=\"K").append(keyName).append("\"/>\n");
			sb.append("            <param name=\"key-value.").append(count).append("\" value=\"input1.").append(keyName).append("\"/>\n");

			count++;
		}
		return sb.toString();
	}
	
	
	/**
	 * get content for UPDATE_FIELDS
	 * 
	 * @throws NullValueException
	 * @throws TupleException
	 */
	public String getUpdateFields() throws NullValueException, TupleException{
		// Emits an insert list that sets each F column from its ref-table expression, and an
		// update list that wraps the expression in coalesce with the old value, so a null result
		// keeps the stored value. For example, targetField.price=cost+1 gives Fprice set to cost+1
		// on insert and to coalesce(cost+1, old.Fprice) on update.
		StringBuffer sb = new StringBuffer();
		sb.append("            <target-list goal-schema=\"schema:LookupTable\" name=\"insert\">\n");
		sb.append("                <item name=\"input\" selection=\"all\"/>\n");
		sb.append("                <expressions>\n");
		for(int size = targetTableFields.size(), i=0; i<size; i++){
			sb.append("                    <set field=\"F").append(targetTableFields.get(i)).append("\">").append(refTablefieldExpr.get(i)).append("</set>\n");
		}
		sb.append("                </expressions>\n");
		sb.append("            </target-list>\n");
		sb.append("            <target-list goal-schema=\"schema:LookupTable\" name=\"update\">\n");
		sb.append("                <item name=\"input\" selection=\"all\"/>\n");
		sb.append("                <expressions>\n");
		for(int size = targetTableFields.size(), i=0; i<size; i++){
			sb.append("                    <set field=\"F").append(targetTableFields.get(i)).append("\">coalesce(").append(refTablefieldExpr.get(i)).append(", old.F").append(targetTableFields.get(i)).append(")</set>\n");
		}
		sb.append("                </expressions>\n");
		sb.append("            </target-list>\n");
		return sb.toString();
		
	}
	
	public String getRefDataIn() throws NullValueException, TupleException{
		// The value is single-quoted, for example 'Orders.DataUnionRef1.ContQueryOut' for ref
		// table Orders.
		return "            <param name=\"connection\" value=\"\'" + refTable  + ".DataUnionRef1.ContQueryOut\'\"/>";
	}

	
	public String getQueryOut() throws NullValueException, TupleException{
		// Formatted the same way, for example 'Orders.QueryInRef1.QueryIn' for ref table Orders.
		return "            <param name=\"connection\" value=\"\'" + refTable  + ".QueryInRef1.QueryIn\'\"/>";
	}
	
	/**
	 * get file name
	 */
	@Override
	public String filename() {
		return null;
	}

	@Override
	protected void doBuild() {

	}
	Schema foreignUpdateSchema = null;
	/**
	 * Builds a named Schema from Fieldname/Fieldtype tuples, translating the type names int,
	 * string, long, double, timestamp and bool to DataType. build uses it to give the expression
	 * parsers their field references.
	 */
	private static Schema createForeignUpdateSchema(String schemaname, List<Tuple> schemaDefination) throws TypecheckException, NullValueException, TupleException{
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for(Tuple fieldDefination:schemaDefination){
			String name = fieldDefination.getString("Fieldname");
			String type = fieldDefination.getString("Fieldtype");	
			DataType dataType = null;
			if("int".equals(type)){
				dataType =  DataType.INT;
			}else if("string".equals(type)){
				dataType =  DataType.STRING;
			}else if ("long".equals(type)){
				dataType =  DataType.LONG;
			}else if ("double".equals(type)){
				dataType =  DataType.DOUBLE;
			}else if ("timestamp".equals(type)){
				dataType =  DataType.TIMESTAMP;
			}else if ("bool".equals(type)){
				dataType =  DataType.BOOL;
			}
			fields.add(Schema.createField(dataType,name));
		}
		return new Schema(schemaname,fields);
	}
}
