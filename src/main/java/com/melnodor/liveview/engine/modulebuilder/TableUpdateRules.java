/*
 * Generates stream-query (.ssql) text that applies table update rules to incoming rows, filling
 * the placeholders UPDATE_RULES, INITIALIZE_DATA and BUILD_DATA of a loaded template when build()
 * runs. The setters supply a template, a field schema, declared variables and a rule tuple. The
 * rule tuple's UpdateRules and InsertRules lists decide the output. When both are empty or absent,
 * the only statement produced is a pass-through from DataIn to DataOut. Otherwise incoming rows
 * are outer-joined with QueryTable and split into an update path and an insert path. Each path
 * gets initial values, then a chain of rule cases, and both are unioned into DataOut.
 * setDataSchema and setFieldUpdateRule must run before build() whenever rules exist, because the
 * generators read the schema and both init-rule maps without null checks.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableUpdateRules extends BaseModule {
	/**
	 * Template text from setTemplatename, returned by getTemplate; stays null until a template is
	 * loaded.
	 */
	private String template = null; 
	private static final String UPDATE_RULES = "UPDATE_RULES";
	/**
	 * When true, numeric non-key fields on the update path that have no init rule add the incoming
	 * value to the stored one instead of replacing it.
	 */
	private boolean incrementalUpdate = false;
	/**
	 * Schema tuples in order; the update-path generator emits one REPLACE per entry, in this
	 * order.
	 */
	private List<Tuple> dataSchema = null;
	private HashMap<String, Tuple> dataSchemaMap = null;
	/**
	 * Fieldname to Fieldtype, used only to decide whether a field counts as numeric for
	 * incremental updates.
	 */
	private Map<String, String> fieldType = null;
	/**
	 * Rule tuple holding UpdateInitRules, InsertInitRules, UpdateRules and InsertRules; null means
	 * no advanced rules, so only the pass-through is generated.
	 */
	private Tuple fieldUpdateRule = null;
	/**
	 * Field name to init expression, flattened from every case of every UpdateInitRules entry; for
	 * a repeated name the last assignment read wins.
	 */
	private HashMap<String, String> fieldUpdateRuleMap = null;
	private HashMap<String, String> fieldInsertRuleMap = null;
	/**
	 * Each tuple is expected to carry "variable" and "type" strings; entries missing either are
	 * skipped during generation.
	 */
	private List<Tuple> variables = null; 
	
	/**
	 * Both namespace names are embedded in generated stream names, e.g.
	 * out__UpdatePath_DeclareVariable, so changing them renames every derived stream.
	 */
	final static String NAMESPACE_UPDATE = "UpdatePath";
	final static String NAMESPACE_INSERT = "InsertPath";

	public void setVariable(List<Tuple> variables) throws NullValueException,
			TupleException {
		this.variables = variables;
		
	}

	public TableUpdateRules(Resource resource) {
		super(resource);
	}

	/**
	 * Get the current template
	 */
	@Override protected String getTemplate() {
		return template;
	}
	
	
	public void setRecordDeleteRule(String recordDeleteRule) {
	}

	public void setIncrementalUpdate(boolean incrementalUpdate) {
		this.incrementalUpdate = incrementalUpdate;
	}
	
	/**
	 * Load the template with the given name
	 * 
	 * @throws ResourceNotFoundException
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public void setTemplatename(String templatename) throws ResourceNotFoundException,
			IOException, StreamBaseException {
		this.template = readTemplateAsString(templatename);
	}

	@Override
	public void setDataSchema(List<Tuple> dataSchema) throws NullValueException,
			TupleException {
		this.dataSchema = dataSchema;
		// Both lookup maps are rebuilt from scratch on every call; a duplicated Fieldname keeps
		// the type of its last occurrence.
		dataSchemaMap = new HashMap<String, Tuple>();
		fieldType = new HashMap<String, String>();
		for (Tuple schema : dataSchema) {
			dataSchemaMap.put(schema.getString("Fieldname"), schema);
			fieldType.put(schema.getString("Fieldname"), schema.getString("Fieldtype"));
		}
	}
	

	public void setFieldUpdateRule(Tuple fieldUpdateRule) throws NullValueException, TupleException {
		// The maps are reset before the null check, so passing null also clears any init rules
		// from an earlier call.
		fieldUpdateRuleMap = new HashMap<String, String>();
		fieldInsertRuleMap = new HashMap<String, String>();
		this.fieldUpdateRule = fieldUpdateRule;
		if (null == fieldUpdateRule) {
			return;
		}
		// Each case's Test condition is ignored here: all assignments are merged into one map. For
		// example, two cases that both assign Price leave only the second value.
		List<Tuple> initRules = fieldUpdateRule.getList("UpdateInitRules");
		for (Tuple rule : initRules) {
			List<Tuple> cases = rule.getList("Rules");
			for (Tuple aCase : cases) {
				List<Tuple> assignments = aCase.getList("Assignments");
				for (Tuple assignment : assignments) {
					fieldUpdateRuleMap.put(assignment.getString("Name"), assignment.getString("Value"));					
				}
			}
		}

		initRules = fieldUpdateRule.getList("InsertInitRules");
		for (Tuple rule : initRules) {
			List<Tuple> cases = rule.getList("Rules");
			for (Tuple aCase : cases) {
				List<Tuple> assignments = aCase.getList("Assignments");
				for (Tuple assignment : assignments) {
					fieldInsertRuleMap.put(assignment.getString("Name"), assignment.getString("Value"));					
				}
			}
		}
	}
	
	
	/**
	 * ModuleBuilder build()
	 */
	public void build() throws NullValueException, TupleException {
		// Each placeholder gets a full generated section; with no advanced rules, UPDATE_RULES and
		// INITIALIZE_DATA map to empty strings.
		super.clearMapping();
		super.addMapping(UPDATE_RULES, getUpdateRules());
		super.addMapping("INITIALIZE_DATA", getInitializeData());
		super.addMapping("BUILD_DATA", getBuildData());
	}

	private String getBuildData() throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		// The outer join keeps every incoming row; old is the matching QueryTable row on
		// CQSInternalID, or null when none exists, and current is the incoming row.
		if (hasAdvancedRules()) {
			sb.append("CREATE STREAM out__DataFields ;\n");
			sb.append("SELECT DataIn.*, QueryTable AS old, DataIn AS current\n");
			sb.append(" FROM DataIn OUTER JOIN QueryTable\n");
			sb.append("WHERE QueryTable.CQSInternalID == DataIn.CQSInternalID\n");
		    sb.append("ORDER BY CQSInternalID\n");
			sb.append("INTO out__DataFields;\n");
		} else {
			sb.append("SELECT * FROM DataIn INTO DataOut;\n\n");
		}
		return sb.toString();
	}

	private String getInitializeData() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		// Rows whose joined old.CQSInternalID is non-null go to the update path; the insert
		// branch's condition is always true.
		if (hasAdvancedRules()) {
			sb.append("CREATE STREAM out__").append(NAMESPACE_UPDATE).append(" ;\n");
			sb.append("CREATE STREAM out__").append(NAMESPACE_INSERT).append(" ;\n");
			sb.append("SELECT * FROM out__DataFields\n");
			sb.append("WHERE notnull(old.CQSInternalID) INTO out__").append(NAMESPACE_UPDATE).append("\n");
			sb.append("WHERE true INTO out__").append(NAMESPACE_INSERT).append("\n");
			sb.append(";\n\n");
			
			// Update must be generated before insert only for output order; each namespace section
			// reads only its own path stream.
			sb.append(getInitializeData(NAMESPACE_UPDATE));
			sb.append(getInitializeData(NAMESPACE_INSERT));
		}
		return sb.toString();
	}

	/**
	 * Builds the namespace's _DeclareVariable stream: copies all fields, resets
	 * current._ArrivalTime to a null long, and adds each declared variable as a null value of its
	 * type, e.g. variable qty with type int becomes int() AS current.qty.
	 */
	private String getInitializeData(String namespace) throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		if (hasAdvancedRules()) {
			sb.append("CREATE STREAM out__").append(namespace).append("_DeclareVariable ;\n");
			sb.append("SELECT out__").append(namespace).append(".* AS *");
			sb.append(", long() AS current._ArrivalTime");
			if (null != variables && variables.size() > 0) {
				String name = null, type = null;
				for (int i = 0; i < variables.size(); i++) {
					Tuple var = variables.get(i);
					if (!var.isNull("variable")) {
						name = var.getString("variable");
						if (!var.isNull("type")) {
							type = var.getString("type");
							// The separator is written before each kept entry, never after the last
							// one.
							sb.append(",\n\t").append(type).append("() AS current.").append(name);
						}
					}
				}
			}
			// On the update path every schema field gets a REPLACE, so the comma on the next lines
			// is always needed: at least the _ArrivalTime column precedes it.
			if (NAMESPACE_UPDATE.equals(namespace)) {
				for (int i = 0; i < dataSchema.size(); i++) {
					String temp = dataSchema.get(i).getString("Fieldname");
					String value = null;
					sb.append(",\n");
					// An init rule for the field overrides both the incremental and the default
					// merge.
					if (null == (value = fieldUpdateRuleMap.get(temp))) {
						if (!dataSchema.get(i).getBoolean("IsPrimaryKey")) {
							String dataType = fieldType.get(temp);
							// Incremental sum for numeric fields: with old 5 and new 3 the result
							// is 8. With new null, old+new is null, so coalesce falls back to old
							// 5. With old null it falls back to the new value.
							if (incrementalUpdate && ("long".equals(dataType) || "int".equals(dataType) || "double".equals(dataType))) {
								sb.append("\tREPLACE coalesce(old.").append(temp).append("+").append(temp).append(", old.").append(temp).append(", ").append(temp).append(")").append(" AS current.").append(temp);
							} else {
								// Default merge: the incoming value wins unless it is null, in
								// which case the stored value is kept.
								sb.append("\tREPLACE coalesce(").append(temp).append(", old.").append(temp).append(")").append(" AS current.").append(temp);
							}
						} else {
							// Primary keys are never summed, even when incremental update is on
							// and the key is numeric.
							sb.append("\tREPLACE coalesce(").append(temp).append(", old.").append(temp).append(")").append(" AS current.").append(temp);
						}
					}
					else {
						// Any input. qualifier is stripped from the rule expression, because
						// fields are addressed directly here.
						sb.append("\tREPLACE ").append(trimInput(value)).append(" AS current.").append(temp);
					}
				}
			} else {
				// On the insert path only fields with an insert init rule are replaced; every
				// other field keeps its incoming value.
				for (int i = 0; i < dataSchema.size(); i++) {
					String temp = dataSchema.get(i).getString("Fieldname");
					String value = null;
					if (null != (value = fieldInsertRuleMap.get(temp))) {
						sb.append(",\n\tREPLACE ").append(trimInput(value)).append(" AS current.").append(temp);
					}
				}
			}

			sb.append("\n");
			sb.append("FROM out__").append(namespace).append("\n");
			sb.append("INTO out__").append(namespace).append("_DeclareVariable\n");
			sb.append("; \n\n");
		}
		return sb.toString();
	}

	/**
	 * Concatenates both namespaces' rule chains, then unions the two path results into DataOut.
	 * The chosen source streams must match what getUpdateRules(namespace) produced: _Union exists
	 * only when that namespace has rules, otherwise _DeclareVariable is read.
	 */
	private String getUpdateRules() throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		if (hasAdvancedRules()) {
			sb.append(getUpdateRules(NAMESPACE_UPDATE));
			sb.append(getUpdateRules(NAMESPACE_INSERT));
			// Checking isNull before getList avoids reading an absent list. The time-order check
			// is emitted only when update rules exist, because it reads out__UpdatePath_Union.
			if (!fieldUpdateRule.isNull("UpdateRules") && 0 < fieldUpdateRule.getList("UpdateRules").size()) {
				sb.append(getActionOnTimeOrderViolation()).append("\n");
				sb.append("SELECT * FROM out__").append(NAMESPACE_UPDATE).append("_Union2").append("\n");
			} else {
				sb.append("SELECT * FROM out__").append(NAMESPACE_UPDATE).append("_DeclareVariable").append("\n");
			}
			// hasAdvancedRules can be true with insert rules only; then the update side reads
			// _DeclareVariable directly.
			if (!fieldUpdateRule.isNull("InsertRules") && 0 < fieldUpdateRule.getList("InsertRules").size()) {
				sb.append("UNION SELECT * FROM out__").append(NAMESPACE_INSERT).append("_Union").append("\n");
			} else {
				sb.append("UNION SELECT * FROM out__").append(NAMESPACE_INSERT).append("_DeclareVariable").append("\n");
			}
			sb.append("INTO DataOut;\n");
		}
		return sb.toString();
	}

	/**
	 * Compares arrival times on the update path after its rules have run. The first split clause
	 * accepts rows where either arrival time is null or current is not earlier than old. The next
	 * three clauses select by the system property liveview.updateRule.onTimeOrderViolation, which
	 * defaults to KeepTuple. The last clause has no condition.
	 */
	private String getActionOnTimeOrderViolation() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		//Action on time order violation
		sb.append("CREATE STREAM out__ActionOnTimeOrderViolation_1 ;\n");
		sb.append("CREATE STREAM out__ActionOnTimeOrderViolation_2 ;\n");
		sb.append("CREATE STREAM out__ActionOnTimeOrderViolation_3 ;\n");
		sb.append("CREATE STREAM out__ActionOnTimeOrderViolation_4 ;\n");
		sb.append("CREATE STREAM out__ActionOnTimeOrderViolation_5 ;\n");
		sb.append("SELECT * FROM out__UpdatePath_Union\n");
		sb.append("WHERE isnull(current._ArrivalTime)||isnull(old._ArrivalTime)||current._ArrivalTime>=old._ArrivalTime INTO out__ActionOnTimeOrderViolation_1\n");
		sb.append("WHERE systemproperty('liveview.updateRule.onTimeOrderViolation' , 'KeepTuple')=='CorrectTuple' INTO out__ActionOnTimeOrderViolation_2\n");
		sb.append("WHERE systemproperty('liveview.updateRule.onTimeOrderViolation' , 'KeepTuple')=='KeepTuple' INTO out__ActionOnTimeOrderViolation_3\n");
		sb.append("WHERE systemproperty('liveview.updateRule.onTimeOrderViolation' , 'KeepTuple')=='DropTuple' INTO out__ActionOnTimeOrderViolation_4\n");
		sb.append("WHERE true INTO out__ActionOnTimeOrderViolation_5;\n\n");
		// CorrectTuple copies the stored arrival time into current._ArrivalTime, so the row passes
		// onward as if it were in order.
		sb.append("CREATE STREAM out__CorrectTuple_1 ;\n");
		sb.append("SELECT\n");
		sb.append("    out__ActionOnTimeOrderViolation_2.* AS *,\n");
		sb.append("    REPLACE old._ArrivalTime AS current._ArrivalTime,\n");
		sb.append("    \"Correct tuple\" AS ActionTaken\n");
		sb.append("FROM   out__ActionOnTimeOrderViolation_2\n");
		sb.append("INTO   out__CorrectTuple_1;\n\n");
		sb.append("CREATE STREAM out__DropTuple_1 ;\n");
		sb.append("SELECT\n");
		sb.append("    out__ActionOnTimeOrderViolation_4.* AS *,\n");
		sb.append("    \"Drop tuple\" AS ActionTaken\n");
		sb.append("FROM   out__ActionOnTimeOrderViolation_4\n");
		sb.append("INTO   out__DropTuple_1;\n\n");
		sb.append("CREATE STREAM out__PassTuple_1 ;\n");
		sb.append("SELECT\n");
		sb.append("    out__ActionOnTimeOrderViolation_3.* AS *,\n");
		sb.append("    \"Pass tuple\" AS ActionTaken\n");
		sb.append("FROM   out__ActionOnTimeOrderViolation_3\n");
		sb.append("INTO   out__PassTuple_1;\n\n");
		// Each branch gets an ActionTaken label so the warning log below shows what was done to
		// the row.
		sb.append("CREATE STREAM out__UnknownAction_1 ;\n");
		sb.append("SELECT\n");
		sb.append("    out__ActionOnTimeOrderViolation_5.* AS *,\n");
		sb.append("    \"Unknow action type - tuple is dropped\" AS ActionTaken\n");
		sb.append("FROM   out__ActionOnTimeOrderViolation_5\n");
		sb.append("INTO   out__UnknownAction_1;\n\n");
		sb.append("CREATE STREAM out__Union_1 ;\n");
		sb.append("SELECT * FROM out__CorrectTuple_1\n");
		sb.append("UNION SELECT * FROM out__PassTuple_1\n");
		sb.append("UNION SELECT * FROM out__DropTuple_1\n");
		sb.append("UNION SELECT * FROM out__UnknownAction_1\n");
		sb.append("INTO out__Union_1;\n\n");
		// Only in-order, corrected and passed rows feed the update result; dropped and unknown
		// rows reach only the warning log through out__Union_1.
		sb.append("CREATE STREAM out__UpdatePath_Union2 ;\n");
		sb.append("SELECT * FROM out__ActionOnTimeOrderViolation_1\n");
		sb.append("UNION SELECT * FROM out__CorrectTuple_1\n");
		sb.append("UNION SELECT * FROM out__PassTuple_1\n");
		sb.append("INTO out__UpdatePath_Union2;\n\n");
		
		sb.append("CREATE OUTPUT STREAM out__LVWarnTimeOrderViolation_1 ;\n");
		sb.append("APPLY JAVA \"com.melnodor.sb.adapter.logger.Log\" AS LVWarnTimeOrderViolation (\n");
		sb.append("    hexEncodeBlobs = \"false\", \n");
		sb.append("    CaptureStrategy = \"FLATTEN\", \n");
		sb.append("    messageIdentifier = \"LVWarnTimeOrderViolation\", \n");
		sb.append("    logLevel = \"Warn\", \n");
		sb.append("    customFormat = \"\", \n");
		sb.append("    verbose = \"true\", \n");
		sb.append("    logLevelOverrideFieldName = \"\", \n");
		sb.append("    asyncEnabled = \"true\", \n");
		sb.append("    quoteNullStrings = \"true\", \n");
		sb.append("    messagePrefix = \"{ TABLE_NAME::Time Order Violation }\",\n");
		sb.append("    emitLoggedTuples = \"true\"\n");
		sb.append(")\n");
		sb.append("FROM out__Union_1\n");
		sb.append("INTO out__LVWarnTimeOrderViolation_1;\n\n");
		return sb.toString();
	}

	/**
	 * Emits a rule chain for one namespace. Rule r reads _DeclareVariable when r is 0, otherwise
	 * _Union_{r-1}, so every rule sees the results of the rules before it. Each case's Test routes
	 * rows into _RuleCase{r}_{i}. The assignments of a case are chained, so a later assignment
	 * sees earlier ones. The last stream of each case is unioned into _Union_{r}, or into plain
	 * _Union for the final rule. For example, with two rules, rule 1 reads UpdatePath_Union_0 and
	 * writes UpdatePath_Union.
	 */
	private String getUpdateRules(String namespace) throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		List<Tuple> updateRules = null;
		if (NAMESPACE_UPDATE.equals(namespace)) {
			if (fieldUpdateRule.isNull("UpdateRules"))
				;
			else
				updateRules = fieldUpdateRule.getList("UpdateRules");
		} else if (NAMESPACE_INSERT.equals(namespace)) {
			if (fieldUpdateRule.isNull("InsertRules"))
				;
			else
				updateRules = fieldUpdateRule.getList("InsertRules");
		} else {
			// Only the two namespace constants are accepted; any other value fails generation with
			// a TupleException.
			throw new TupleException("Wrong namespace : " + namespace);
		}
		if (updateRules != null) {
			// The rule and case counters are used only to build unique stream names, such as
			// out__InsertPath_Assignment_1_0_2.
			int ruleSN = 0;
			int caseSN = 0;
			int assignmentSN = 0;
			for (Tuple updateRule : updateRules) {
				sb.append("-- Rule SN : ").append(ruleSN).append("\n\n");
				List<Tuple> cases = updateRule.getList("Rules");
				for (int i = 0; i < cases.size(); i++) {
					sb.append("CREATE STREAM out__").append(namespace).
						append("_RuleCase").append(ruleSN).append("_").append(i).append(" ;\n");
				}
				if (0 == ruleSN) {
					sb.append("SELECT * FROM out__").append(namespace).
						append("_DeclareVariable\n");
				} else {
					sb.append("SELECT * FROM out__").append(namespace).
						append("_Union_").append(ruleSN-1).append("\n");
				}
				for (int i = 0; i < cases.size(); i++) {
					// Case tests go through trimInput too, so input.-qualified field references
					// resolve against the stream's own fields.
					sb.append("WHERE ").append(trimInput(cases.get(i).getString("Test"))).append(" INTO out__").append(namespace).
					append("_RuleCase").append(ruleSN).append("_").append(i).append("\n");
				}
				sb.append(";\n\n");
				
				// Records, for each case, the name of the last stream in its chain, which is the
				// stream the rule's union must read from.
				String lastAssignment = null;
				ArrayList<String> lastAssignmentForCase = new ArrayList<String>();
				caseSN = 0;
				for (Tuple aCase : cases) {
					sb.append("---- Case SN : ").append(caseSN).append("\n\n");
					if (!aCase.isNull("Assignments")) {
						List<Tuple> assignments = aCase.getList("Assignments");
						assignmentSN = 0;
						for (Tuple assignment : assignments) {
							lastAssignment = "out__" + namespace + "_Assignment_" + ruleSN
							+ "_" + caseSN + "_" + assignmentSN;
							sb.append("CREATE STREAM out__").append(namespace).
								append("_Assignment_").append(ruleSN).append("_").append(caseSN).append("_").append(assignmentSN).append(" ;\n");
							
							sb.append("SELECT");
							// The first assignment reads the case stream; each later one reads the
							// previous assignment's output, giving sequential semantics within a
							// case.
							if (0 == assignmentSN) {
								sb.append("    out__").append(namespace).
									append("_RuleCase").append(ruleSN).append("_").append(caseSN).append(".* AS *,\n");
							} else {
								sb.append("    out__").append(namespace).
									append("_Assignment_").append(ruleSN).append("_").append(caseSN).append("_").append(assignmentSN-1).
									append(".* AS *,\n");
							}
							sb.append("    REPLACE ").append(trimInput(assignment.getString("Value"))).append(" AS current.")
								.append(assignment.getString("Name")).append("\n");
							if (0 == assignmentSN) {
								sb.append("FROM   out__").append(namespace).
								append("_RuleCase").append(ruleSN).append("_").append(caseSN).append("\n");
							} else {
								sb.append("FROM   out__").append(namespace).
									append("_Assignment_").append(ruleSN).append("_").append(caseSN).append("_").append(assignmentSN-1).append("\n");
							}
							sb.append("INTO   out__").append(namespace).
							append("_Assignment_").append(ruleSN).append("_").append(caseSN).append("_").append(assignmentSN).append(" ;\n");
							sb.append("\n");
							assignmentSN++;
						}
					} else {
						// A case with a null Assignments field still gets an Assignment_{r}_{c}_0
						// pass-through stream, so the union always has one input per case.
						assignmentSN = 0;
						lastAssignment = "out__" + namespace + "_Assignment_" + ruleSN
						+ "_" + caseSN + "_" + assignmentSN;
						sb.append("CREATE STREAM out__").append(namespace).
							append("_Assignment_").append(ruleSN).append("_").append(caseSN).append("_").append(assignmentSN).append(" ;\n");
						
						sb.append("SELECT");
						sb.append("    out__").append(namespace).
							append("_RuleCase").append(ruleSN).append("_").append(caseSN).append(".* AS *\n");
						sb.append("FROM   out__").append(namespace).
							append("_RuleCase").append(ruleSN).append("_").append(caseSN).append("\n");
						sb.append("INTO   out__").append(namespace).
						append("_Assignment_").append(ruleSN).append("_").append(caseSN).append("_").append(assignmentSN).append(" ;\n");
						sb.append("\n");
					}
					lastAssignmentForCase.add(lastAssignment);
					caseSN++;
				};
			
				// Writes the collected stream names as a comment line in the generated text,
				// formatted by List.toString.
				sb.append("\n\n--" + lastAssignmentForCase + "\n\n");
				// Intermediate rules get numbered unions so the next rule can read them; the last
				// rule's union keeps the fixed name _Union that getUpdateRules and the time-order
				// check expect.
				if (ruleSN < updateRules.size()-1) {
					sb.append("CREATE STREAM out__").append(namespace).append("_Union_").append(ruleSN).append(" ;\n");
				} else {
					sb.append("CREATE STREAM out__").append(namespace).append("_Union").append(" ;\n");
				}
				for (int i = 0; i < lastAssignmentForCase.size(); i++ ) {
					if (0 != i) {
						sb.append("UNION ");
					}
					sb.append("SELECT * FROM ").append(lastAssignmentForCase.get(i)).append("\n");
				}
				if (ruleSN < updateRules.size()-1) {
					sb.append("INTO out__").append(namespace).append("_Union_").append(ruleSN).append(";\n");
				} else {
					sb.append("INTO out__").append(namespace).append("_Union").append(";\n");
				}
				sb.append("\n");
				ruleSN++;
			};
		}
		
		return sb.toString();
	}

	private String log(String name, String messageIdentifier, String inputStreamName) 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE OUTPUT STREAM out__").append(name).append("_1 ;\n\n");

		sb.append("APPLY JAVA \"com.melnodor.sb.adapter.logger.Log\" AS ").append(name).append(" (\n");
		sb.append("    hexEncodeBlobs = \"false\", \n");
		sb.append("    CaptureStrategy = \"FLATTEN\", \n");
		sb.append("    messageIdentifier = \"").append(messageIdentifier).append("\", \n");
		sb.append("    logLevel = \"Info\", \n");
		sb.append("    customFormat = \"\", \n");
		sb.append("    verbose = \"true\", \n");
		sb.append("    logLevelOverrideFieldName = \"\", \n");
		sb.append("    asyncEnabled = \"true\", \n");
		sb.append("    quoteNullStrings = \"true\", \n");
		sb.append("    messagePrefix = \"\", \n");
		sb.append("    emitLoggedTuples = \"true\"\n");
		sb.append(")\n");
		sb.append("FROM ").append(inputStreamName).append("\n");
		sb.append("INTO out__").append(name).append("_1;\n");
		return sb.toString();
	}

	/**
	 * Removes the input. prefix only at a word boundary: "input.price*2" becomes "price*2", while
	 * "myinput.x" is left unchanged. A dot followed by a non-word character is also left in place.
	 */
	private static String trimInput(String expr) {
		return expr.replaceAll("\\binput\\.\\b", "");
	}
	
	/**
	 * True when either the UpdateRules or the InsertRules list is non-empty. Any exception from
	 * reading a list is swallowed and treated as an empty list.
	 */
	private boolean hasAdvancedRules() {
		if (null == fieldUpdateRule) {
			return false;
		}
		List<?> updateRules = null, insertRules = null;
		try {
			updateRules = fieldUpdateRule.getList("UpdateRules");
		} catch (Exception e) {
		}
		try {
			insertRules = fieldUpdateRule.getList("InsertRules");
		} catch (Exception e) {
		}
		
		return ((null != updateRules && updateRules.size() > 0) || (null != insertRules && insertRules.size() > 0));
	}
	
	@Override public String filename() {
		return "TableUpdateRules.ssql";
	}
}
