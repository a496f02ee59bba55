/*
 * Generates XML text fragments for a StreamBase module that keeps running aggregates grouped by
 * key fields. setAggregateTable unpacks a tuple into the table name, the group-by field list and
 * the aggregate field tuples. build then calls each generator and records its output under a fixed
 * key, after clearing earlier entries. Every generator reads the shared groupby and
 * aggregateFields lists, so setAggregateTable must be given a non-null tuple before build or any
 * get method runs; when the tuple is null, build leaves the mappings empty. Each aggregate gets a
 * forward contribution for the New row, a negated contribution for the existing row, and a step
 * that sums the two into a delta.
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

public class DataTransformer extends BaseModule
{
	private static String version = "20110719.001";
	/**
	 * Holds the text loaded by setTemplatename and stays null until that call.
	 */
	private String template = null;
	/**
	 * Keys under which build records the fragment from each generator it calls, one key per
	 * generator.
	 */
	private static final String CONNECTION="CONNECTION";
	private static final String INCLUDE_FIELDS="INCLUDE_FIELDS";
	private static final String CALCULATION_NEW="CALCULATION_NEW";
	private static final String CALCULATION_OLD="CALCULATION_OLD";
	private static final String LEAVE_SCOPE="LEAVE_SCOPE";
	private static final String CALCULATE_DELTA="CALCULATE_DELTA";
	private static final String PASS_DELTA="PASS_DELTA";
	private static final String PASS_REVERSE_CALCULATION="PASS_REVERSE_CALCULATION";
	private String dataSource = null;

	/**
	 * Starts as the table's Name. getCalculationNew, getCalculationOld and the forward and reverse
	 * generators assign each aggregate field's name to it while they loop, so afterwards it holds
	 * the last aggregate name they processed.
	 */
	private String name = null;
	private Tuple aggregateTable = null;
	private List<String> groupby = null;
	private List<Tuple> aggregateFields = null;
	private HashMap<String,String> dataSchema = null;

	public DataTransformer(Resource resource) {
		super(resource);
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	/**
	 * Passing null replaces only the aggregateTable reference and keeps name, groupby and
	 * aggregateFields from any earlier call. The list casts are unchecked, so element types depend
	 * on the schema of the Groupby and AggregateFields fields.
	 */
	public void setAggregateTable(Tuple aggregateTable) throws NullValueException, TupleException{
		this.aggregateTable = aggregateTable;
		if(null == aggregateTable) {
			return;
		}
		this.name = aggregateTable.getString("Name");
		this.groupby = (List<String>)aggregateTable.getList("Groupby");
		this.aggregateFields = (List<Tuple>)aggregateTable.getList("AggregateFields");
	}
	
	public void setDataSchema(HashMap<String,String> dataSchema) throws NullValueException, TupleException{
		this.dataSchema = dataSchema;
	}
	
	/**
	 * Reads the template here rather than in getTemplate, so a missing resource raises an
	 * exception from this setter.
	 */
	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException {
		this.template = this.readTemplateAsString(templatename);
	}
	
	@Override
	public String getTemplate() {
		return this.template;
	}

	public void build() throws NullValueException, TupleException {
		// Runs first so that fragments from an earlier build do not survive a rebuild with a null
		// table.
		clearMapping();
		if(null != aggregateTable) {
			addMapping(CONNECTION, getDataConnection());
			addMapping(INCLUDE_FIELDS, getIncludeFields());
			addMapping(CALCULATION_NEW, getCalculationNew());
			addMapping(CALCULATION_OLD, getCalculationOld());
			addMapping(LEAVE_SCOPE, getLeaveScope());
			addMapping(CALCULATE_DELTA, getCalculateDelta());
			addMapping(PASS_DELTA, getPassDelta());
			addMapping(PASS_REVERSE_CALCULATION, getPassReverseCalculation());
		}
	}

	/**
	 * For a data source "Orders" the value is
	 * &quot;Orders.DataRedistributeProcessManager.DataOut&quot;. The quotes are written as
	 * entities because they sit inside an XML attribute. A null data source is written as the text
	 * "null".
	 */
	public String getDataConnection() {
		StringBuffer sb = new StringBuffer();

		sb.append("            <param name=\"connection\" value=\"&quot;")
		.append(this.dataSource)
		.append(".DataRedistributeProcessManager.DataOut&quot;\"/>\n");

		return sb.toString();
	}
	
	/**
	 * Builds a single include for field New that holds a tuple expression: PublisherID, each
	 * group-by field under its own name, a constant Count of 1, and one expression for each
	 * aggregate. For groupby [Sym] and Qty=Sum(Qty), where Qty normalizes to itself, the output is
	 * tuple(PublisherID As PublisherID,Sym As Sym, 1 As Count, if(notnull(Qty)) then Qty else 0 As
	 * Qty).
	 */
	public String getCalculationNew() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
    	int size = this.aggregateFields.size();
    	Tuple aggField = null;
    	List<Tuple> operations = null;
		
    	sb.append("            <include field=\"New\">tuple(PublisherID As PublisherID,");
    	int gsize = this.groupby.size();
    	for(int i=0 ; i<gsize ; i++) {
    		sb.append(this.groupby.get(i)).append(" As ").append(this.groupby.get(i)).append(", ");
    	}
    	
    	sb.append("1 As Count, ");
    	String operation = null;
    	String condition = null;
    	for(int i=0 ; i<size ; i++) {
    		aggField = this.aggregateFields.get(i);
    		name = aggField.getString("Name");
    		operations = (List<Tuple>)aggField.getList("Operations");
    		
    		// A Function value outside Count, Sum, CountIf and SumIf appends nothing, and only "
    		// As name" is written for that field.
    		if(aggField.getString("Function").equals("Count")) {
    			sb.append("1");
    		} else if(aggField.getString("Function").equals("Sum")) {
    			// Sum reads only the first operation, and a null value contributes 0.
    			operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
    			sb.append("if(notnull(").append(operation).append(")) then ").append(operation).append(" else 0");
    		} else if(aggField.getString("Function").equals("CountIf")) {
    			condition = operations.get(0).getString("Condition");
    			// The test is true only when the condition is non-null and true, so a null
    			// condition falls to the 0 branch.
    			condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
    			sb.append("if(").append(condition).append(") then 1 else 0");
    		} else if(aggField.getString("Function").equals("SumIf")) {
    			operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
    			condition = operations.get(0).getString("Condition");
    			condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
    			sb.append("if(").append(condition).append(getNormalizedXMLString("&&notnull(")).append(operation).append(")) then ").append(operation);
    			
    			// Operations after the first become else-if branches in list order, and the first
    			// matching branch decides the value.
    			int opSize = operations.size();
    			for(int j=1 ; j<opSize ; j++) {
    				operation = getNormalizedXMLString(operations.get(j).getString("Operation"));
    				condition = operations.get(j).getString("Condition");

    				// A "default" condition becomes a bare else with no test. For Sales=SumIf over
    				// [(Side=='B', Qty), (default, 0)], the result is
    				// if(...Side=='B'...&&notnull(Qty)) then Qty else 0.
    				if(!"default".equals(condition)) {
        				condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
        				sb.append(" else if(").append(condition).append(getNormalizedXMLString("&&notnull(")).append(operation).append(")) then ").append(operation);
    				} else {
    					sb.append(" else ").append(operation);
    				}
    			}
    		}

    		sb.append(" As ").append(name);
    		
    		// A separator goes only between aggregate expressions, so the closing parenthesis
    		// follows the last one directly.
    		if(i < size - 1) {
    			sb.append(", ");
    		}
    	}
    	
    	sb.append(")</include>\n");
		
		return sb.toString();
	}
	
	/**
	 * Emits one include element per field instead of a tuple, giving each aggregate the negation
	 * of its contribution in getCalculationNew. Count, and every Count aggregate, is 0 when
	 * CQSInternalID is null and -1 otherwise. Sum, CountIf and SumIf negate their forward
	 * expressions without looking at CQSInternalID.
	 */
	public String getCalculationOld() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
    	int size = this.aggregateFields.size();
    	Tuple aggField = null;
    	List<Tuple> operations = null;
		
    	sb.append("            <include field=\"Count\">if(isnull(CQSInternalID)) then 0 else -1</include>");

    	String operation = null;
    	String condition = null;
    	for(int i=0 ; i<size ; i++) {
    		aggField = this.aggregateFields.get(i);
    		name = aggField.getString("Name");
    		operations = (List<Tuple>)aggField.getList("Operations");
    		
    		if(aggField.getString("Function").equals("Count")) {
    			sb.append("            <include field=\"").append(name).append("\">if(isnull(CQSInternalID)) then 0 else -1</include>\n");
    		} else if(aggField.getString("Function").equals("Sum")) {
    			operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
    			// The minus sign negates the whole operation, giving "-(Qty)" for Qty and
    			// "-(Qty+Fee)" for Qty+Fee.
    			sb.append("            <include field=\"").append(name).append("\">if(notnull(").append(operation).append(")) then -(").append(operation).append(") else 0").append("</include>");
    		} else if(aggField.getString("Function").equals("CountIf")) {
    			condition = operations.get(0).getString("Condition");
    			condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
    			// CountIf gives -1 where the forward expression gives 1, so adding the two values
    			// cancels out.
    			sb.append("            <include field=\"").append(name).append("\">if(").append(condition).append(") then -1 else 0</include>\n");
    		} else if(aggField.getString("Function").equals("SumIf")) {
    			operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
    			condition = operations.get(0).getString("Condition");
    			condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
    			// SumIf uses the same branch order as getCalculationNew, with each result wrapped
    			// as -(operation).
    			sb.append("            <include field=\"").append(name).append("\">")
    			  .append("if(").append(condition).append(getNormalizedXMLString("&&notnull(")).append(operation).append(")) then -(").append(operation).append(")");
    			
    			int opSize = operations.size();
    			for(int j=1 ; j<opSize ; j++) {
    				operation = getNormalizedXMLString(operations.get(j).getString("Operation"));
    				condition = operations.get(j).getString("Condition");

    				if(!"default".equals(condition)) {
        				condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
    	    			sb.append(" else if(").append(condition).append(getNormalizedXMLString("&&notnull(")).append(operation).append(")) then -(").append(operation).append(")");
    				} else {
        				// Only the default branch writes the closing include tag.
        				sb.append(" else -(").append(operation).append(")</include>\n");
    				}
    			}
    		}
    	}
		
		return sb.toString();
	}
	
    /**
     * Builds a filter expression that is true when any group-by field differs from the value of
     * the same field in New. For groupby [Sym, Acct] the value is Sym!=New.Sym||Acct!=New.Acct. An
     * empty groupby leaves the value empty.
     */
    public String getLeaveScope() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("         <param name=\"expression.0\" value=\"");
    	int size =  this.groupby.size();
    	
    	for(int i=0 ; i<size ; i++) {
    		if(0 != i) {
    			sb.append("||");
    		}
    		sb.append(this.groupby.get(i)).append("!=New.").append(this.groupby.get(i));
    	}
    	
    	sb.append("\"/>");
    	
    	return sb.toString();
    }

    /**
     * Replaces PublisherID and each group-by field with the values from New, then adds New's Count
     * and each New aggregate to the current values, and finally removes New. Because the current
     * values come from getCalculationOld, for Qty at -5 and New.Qty at 8 the replaced Qty is 3.
     */
    public String getCalculateDelta() throws NullValueException, TupleException {
    	StringBuffer sb = new StringBuffer();
    	sb.append("<replace field=\"PublisherID\">New.PublisherID</replace>");
    	
    	int size = this.groupby.size();
    	for(int i=0 ; i<size ; i++) {
    		sb.append("<replace field=\"").append(this.groupby.get(i)).append("\">New.").append(this.groupby.get(i)).append("</replace>");
    	}
    	
    	sb.append("<replace field=\"Count\">Count+New.Count</replace>");
    	
    	size = this.aggregateFields.size();
    	Tuple aggField = null;
    	// This local shadows the field, so this method leaves the name field unchanged.
    	String name = null;
    	for(int i=0 ; i<size ; i++) {
    		aggField = this.aggregateFields.get(i);
    		name = aggField.getString("Name");
    		sb.append("<replace field=\"").append(name).append("\">").append(name).append("+New.").append(name).append("</replace>");
    	}
    	
    	sb.append("<remove field=\"New\"/>");
    	
    	return sb.toString();
    }
    /**
     * Joins a leading true, 0!=Count and 0!=name for each aggregate with ||. For aggregates Qty
     * and Fee the value is true||0!=Count||0!=Qty||0!=Fee.
     */
    public String getPassDelta() throws NullValueException, TupleException {
    	StringBuffer sb = new StringBuffer();
    	sb.append("<param name=\"expression.0\" value=\"true||0!=Count||");
    	
    	int size = this.aggregateFields.size();
    	Tuple aggField = null;
    	String name = null;
    	for(int i=0 ; i<size ; i++) {
    		aggField = this.aggregateFields.get(i);
    		name = aggField.getString("Name");
    		if(0 != i) {
    			sb.append("||");
    		}
    		sb.append("0!=").append(name);
    	}

    	sb.append("\"/>");
    	
    	return sb.toString();
    }
    
    /**
     * Lists PublisherID, the group-by fields, Count and every aggregate as bare include elements,
     * in the same order in which getCalculationNew builds the New tuple.
     */
    public String getPassReverseCalculation() throws NullValueException, TupleException {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("         <include field=\"PublisherID\"/>\n");
    	
    	int size = this.groupby.size();
    	for(int i=0 ; i<size ; i++) {
    		sb.append("         <include field=\"").append(this.groupby.get(i)).append("\"/>");
    	}
    	
    	sb.append("         <include field=\"Count\"/>");

    	size = this.aggregateFields.size();
    	Tuple aggField = null;
    	String name = null;
    	for(int i=0 ; i<size ; i++) {
    		aggField = this.aggregateFields.get(i);
    		name = aggField.getString("Name");
    		sb.append("         <include field=\"").append(name).append("\"/>");
    	}
    	
    	return sb.toString();
    }
    
	/**
	 * Only PublisherID and the group-by keys are included here; Count and the aggregates are not.
	 */
	public String getIncludeFields() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		sb.append("         <include field=\"PublisherID\"/>\n");
		
		int size = this.groupby.size();
		for(int i=0 ; i<size ; i++) {
			sb.append("         <include field=\"" + this.groupby.get(i) + "\"/>");
		}
		
		return sb.toString();
	}
	
    /**
     * Emits one include per aggregate with its forward contribution. Unlike getCalculationNew, a
     * condition is normalized but not wrapped in notnull, and Count always yields 1.
     */
    public String getForwardCalculation() throws NullValueException, TupleException
    {
    	StringBuffer sb = new StringBuffer();
    	int size = this.aggregateFields.size();
    	Tuple aggField = null;
    	List<Tuple> operations = null;
    	
    	String operation = null;
    	String condition = null;
    	for(int i=0 ; i<size ; i++) {
    		aggField = this.aggregateFields.get(i);
    		name = aggField.getString("Name");
    		operations = (List<Tuple>)aggField.getList("Operations");
    		
    		if(aggField.getString("Function").equals("Count")) {
    			sb.append("            <include field=\"").append(name).append("\">1</include>\n");
    		} else if(aggField.getString("Function").equals("Sum")) {
    			operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
    			sb.append("            <include field=\"").append(name).append("\">if(notnull(").append(operation).append(")) then ").append(operation).append(" else 0").append("</include>");
    		} else if(aggField.getString("Function").equals("CountIf")) {
    			condition = getNormalizedXMLString(operations.get(0).getString("Condition"));
    			sb.append("            <include field=\"").append(name).append("\">if(").append(condition).append(") then 1 else 0</include>\n");
    		} else if(aggField.getString("Function").equals("SumIf")) {
    			operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
    			condition = getNormalizedXMLString(operations.get(0).getString("Condition"));
    			sb.append("            <include field=\"").append(name).append("\">")
    			  .append("if(").append(condition).append(getNormalizedXMLString("&&notnull(")).append(operation).append(")) then ").append(operation);
    			
    			int opSize = operations.size();
    			for(int j=1 ; j<opSize ; j++) {
    				operation = getNormalizedXMLString(operations.get(j).getString("Operation"));
    				condition = getNormalizedXMLString(operations.get(j).getString("Condition"));

    				// The check for "default" runs on the normalized condition, not on the raw
    				// value from the tuple.
    				if(!"default".equals(condition)) {
    	    			sb.append(" else if(").append(condition).append(getNormalizedXMLString("&&notnull(")).append(operation).append(")) then ").append(operation);
    				} else {
        				sb.append(" else ").append(operation).append("</include>\n");
    				}
    			}
    		}
    	}
    	
    	return sb.toString();
    }
	
    /**
     * Same shape as getForwardCalculation, but every contribution is negated: Count gives -1,
     * CountIf gives -1 or 0, and sums use -(operation).
     */
    public String getReverseCalculation() throws NullValueException, TupleException
    {
    	StringBuffer sb = new StringBuffer();
    	int size = this.aggregateFields.size();
    	Tuple aggField = null;
    	List<Tuple> operations = null;
    	
    	String operation = null;
    	String condition = null;
    	for(int i=0 ; i<size ; i++) {
    		aggField = this.aggregateFields.get(i);
    		name = aggField.getString("Name");
    		operations = (List<Tuple>)aggField.getList("Operations");
    		
    		if(aggField.getString("Function").equals("Count")) {
    			// Count contributes a constant -1, with no check on CQSInternalID as there is in
    			// getCalculationOld.
    			sb.append("            <include field=\"").append(name).append("\">-1</include>\n");
    		} else if(aggField.getString("Function").equals("Sum")) {
    			operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
    			sb.append("            <include field=\"").append(name).append("\">if(notnull(").append(operation).append(")) then -(").append(operation).append(") else 0").append("</include>");
    		} else if(aggField.getString("Function").equals("CountIf")) {
    			condition = getNormalizedXMLString(operations.get(0).getString("Condition"));
    			sb.append("            <include field=\"").append(name).append("\">if(").append(condition).append(") then -1 else 0</include>\n");
    		} else if(aggField.getString("Function").equals("SumIf")) {
    			operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
    			condition = getNormalizedXMLString(operations.get(0).getString("Condition"));
    			sb.append("            <include field=\"").append(name).append("\">")
    			  .append("if(").append(condition).append(getNormalizedXMLString("&&notnull(")).append(operation).append(")) then -(").append(operation).append(")");
    			
    			int opSize = operations.size();
    			for(int j=1 ; j<opSize ; j++) {
    				operation = getNormalizedXMLString(operations.get(j).getString("Operation"));
    				condition = getNormalizedXMLString(operations.get(j).getString("Condition"));

    				// The branch order matches getForwardCalculation, so each branch here is the
    				// negation of the matching forward branch.
    				if(!"default".equals(condition)) {
    	    			sb.append(" else if(").append(condition).append(getNormalizedXMLString("&&notnull(")).append(operation).append(")) then -(").append(operation).append(")");
    				} else {
        				sb.append(" else -(").append(operation).append(")</include>\n");
    				}
    			}
    		}
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Names the generated module file for this builder.
     */
    @Override
    public String filename() {
		return "DataTransformer.sbapp";
	}
}
