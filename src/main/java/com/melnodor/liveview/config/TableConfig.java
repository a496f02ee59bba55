package com.melnodor.liveview.config;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.internal.ws.TableAdminManagerImpl;
import com.melnodor.liveview.config.ConfigExceptionType.ConfigException;
import com.melnodor.liveview.config.model.lvconf.ApplicationType;
import com.melnodor.liveview.config.model.lvconf.DataSources;
import com.melnodor.liveview.config.model.lvconf.EmbeddedApplicationType;
import com.melnodor.liveview.config.model.lvconf.FieldExprType;
import com.melnodor.liveview.config.model.lvconf.FieldType;
import com.melnodor.liveview.config.model.lvconf.IndexType;
import com.melnodor.liveview.config.model.lvconf.Indices;
import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;
import com.melnodor.liveview.config.model.lvconf.PreprocessorChain;
import com.melnodor.liveview.config.model.lvconf.PropertyType;
import com.melnodor.liveview.config.model.lvconf.TableType;
import com.melnodor.liveview.config.util.ParsedQuery;
import com.melnodor.liveview.internal.protocol.jaxb.DataTypeType;
import com.melnodor.liveview.internal.protocol.jaxb.InsertUpdateType;
import com.melnodor.liveview.internal.protocol.jaxb.RuleCaseType;
import com.melnodor.liveview.internal.protocol.jaxb.RuleType;
import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import com.melnodor.liveview.internal.protocol.jaxb.VariableType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.expr.gen.ExprParser;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation of a table configuration: its fields, indices, and table rules.
 */
public abstract class TableConfig extends AbstractConfigObject { 
	private static final Logger LOG = LoggerFactory.getLogger(TableConfig.class);
	
	private static final String[] RESERVED_ARRAY = { "key",
	                                                 "publisherid", 
	                                                 "publishersn", 
	                                                 "old",
	                                                 "command", 
	                                                 "pivot",
	                                                 "for",
	                                                 "values"};
	
	private static Set<String> RESERVED;
	
	/**
	 * Copies only the token names that start with a double quote, dropping the first and last
	 * character. For example, a token name written as "\"abc\"" adds abc, and a name without a
	 * leading quote is skipped.
	 */
	private static void addQuotedStrings(Set<String> set, String[] tokennames) {
		for (String s : tokennames) {
			if (s.startsWith("\"")) {
				set.add(s.substring(1, s.length() - 1));
			}
		}
	}

	static {
		// Uses a case-insensitive ordering, so contains("Key") matches the entry key and reserved
		// words are caught whatever their case.
		Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		set.addAll(Arrays.asList(RESERVED_ARRAY));
		// Merges the quoted literal tokens of both grammars into the base words, so any keyword of
		// either parser also counts as reserved for field and variable names.
		addQuotedStrings(set, StreamSQLParser._tokenNames);
		addQuotedStrings(set, ExprParser._tokenNames);

		// Assigned before the consistency check below, so isReservedName can see the set even
		// while the check is running.
		RESERVED = set;

		// every reserved word must also be known to TableAdminManagerImpl
		boolean shownMessage = false;
		// Every entry here must also be in TableAdminManagerImpl.RESERVED, because table names are
		// checked against that other set. Each missing entry is printed in a form ready to paste
		// into that list.
		for (String string : set) {
			if (!TableAdminManagerImpl.RESERVED.contains(string)) {
				if (!shownMessage) {
					System.out.println("!!!!!!!!!!!!!!!  ERROR !!!!!!!!!!!!!!! TableAdminManagerImpl.RESERVED needs updating with the following items");
					shownMessage = true;
				}
				System.out.println("\"" + string + "\",");
			}
		}
		// Throws only after the loop, so every missing word is printed in one run. An exception
		// thrown from a static initializer makes class initialization fail, so TableConfig cannot
		// be used until the two lists agree.
		if (shownMessage) {
			throw new RuntimeException("TableAdminManagerImpl.RESERVED needs updating");
		}
	}

	/**
	 * Namespace names passed to getSchema. Insert expressions see fields as input.x, and update
	 * expressions also see old.x.
	 */
	private static final String INPUT_SCHEMA = "input";
	private static final String OLD_SCHEMA = "old";
	private static final String CURRENT_SCHEMA = "current";

	/**
	 * The JAXB table element. Several passes change it in place: macro expansion, rewritten
	 * field-rule text, added indices, pivot projections and transform parameters.
	 */
	private final TableType tt;
	
	
	@Override
	protected void validateConfigObjectName() throws ConfigException {
		// Table names are checked against TableAdminManagerImpl.RESERVED. The static block
		// guarantees that set holds every word of RESERVED, so a name rejected by isReservedName
		// for being in RESERVED is rejected here too.
		if(TableAdminManagerImpl.RESERVED.contains(getId())) {
			throw ConfigExceptionType.RESERVED_WORDS_NOT_ALLOWED_FOR_TABLE_NAMES.error(getId());
		}
		if(!ConfigUtil.isValidUserIdentifier(getId())) {
			throw ConfigExceptionType.TABLE_NAME_CANNOT_BE_USED.error(getId());
		}
	}

	/**
	 * Maps table field names to their definitions. It is rebuilt by validateNode, and getField and
	 * the projection check in validateExprs depend on it being filled first.
	 */
	private final Map<String, FieldType>	fields		= new HashMap<String, FieldType>();
	/**
	 * Maps variable names to their declarations. It is filled by validateVariables and read by
	 * validateInsUpd, so variables must be registered before field rules are validated.
	 */
	private final Map<String, VariableType>	variables	= new HashMap<String, VariableType>();
	/**
	 * Keys are the index field refs, each followed by a colon and in declaration order. For
	 * example, an index on (a, b) has the key a:b:. validateTimeExpr uses the same key format to
	 * test whether a time field is already indexed.
	 */
	private final Map<String, IndexType>	indices		= new HashMap<String, IndexType>();
	
	/**
	 * Set in validateFieldRules before validateRuleCaseType reads them. validateRuleCaseType
	 * routes insert entries to the first validator and update entries to the second.
	 */
	private ExpressionValidator tableRuleInsertValidator;
	private ExpressionValidator tableRuleUpdateValidator;
	

	static final FieldType[] InternalFields;
	static final FieldType[] ExternalFields;
	static{
		// Eight publisher and CQS bookkeeping fields. ExternalFields below holds five, and
		// getTransformSchema adds those to the table's own fields.
		InternalFields = new FieldType[]{ValidationUtil.PublisherID, ValidationUtil.PublisherSN, ValidationUtil.CQSInternalID, ValidationUtil.CQSSequenceNumber, ValidationUtil.CQSReferredCount, ValidationUtil.CQSErrorCode, ValidationUtil._DueTime, ValidationUtil._ArrivalTime};
		ExternalFields = new FieldType[]{ValidationUtil.PublisherID, ValidationUtil.PublisherSN, ValidationUtil.CQSReferredCount, ValidationUtil.CQSDataUpdatePredicate, ValidationUtil.CQSDelete};
	}

	/** the parameterize constructor */
	TableConfig(final ValidationContext ctx, final TableType tt, final String id) {
		super(ctx, id);
		this.tt = tt;
	}

	/**
	 * get the TableType (Jaxb model obj) from the LiveViewConfiguration
	 * @return the TableType (Jaxb model) 
	 */
	public TableType getTableType() {
		// Returns the live JAXB object, so changes made by the callers reach the same model this
		// class rewrites.
		return tt;
	}

	/**
	 * try to expand a given string value if it contains a macro to expand, else return null.
	 * @param val
	 * @return
	 * @throws ConfigException
	 */
	protected String tryMacroExpansion(final String val) throws ConfigException {
		// A null input returns null, so callers keep the original value untouched.
		if (val == null) {
			return null;
		}
		final MacroParser mc = new MacroParser(val);
		// Expands only when the text parses as a macro and the id names a known expression macro.
		// Otherwise it returns null and the caller keeps the literal text, so unknown macro ids
		// are not reported here.
		if (mc.parse() && ctx.containsExprMacro(mc.getMacroId())) {
			final ExprMacroConfig c = ctx.getExprMacro(mc.getMacroId());
			return c.expandMacro(mc);
		}
		return null;
	}

	@Override
	public final String getId() {
		return tt.getId();
	}

	@SuppressWarnings("deprecation")
	@Override
	void preprocess() throws ConfigException {

		// The row delete rule is replaced only when expansion produced text.
		String deleteExpr = tryMacroExpansion(tt.getRowDeleteRule());
		if(deleteExpr != null) {
			tt.setRowDeleteRule(deleteExpr);
		}
		
		if(tt.getTableDeleteRule() != null){
			//NOTE - need to do a 2-phase here, so that table rules that aren't macros get added as is
			final List<String> expanded = new ArrayList<String>();
			// Builds a new list and then clears and refills the original after the loop, so
			// entries that are not macros keep their text and position. The list is never changed
			// while the for-each is iterating it.
			for(String e : tt.getTableDeleteRule()) {
				final String deleteTableExpr = tryMacroExpansion(e);
				if(deleteTableExpr != null) {
					expanded.add(deleteTableExpr);
				} else {
					expanded.add(e);
				}
			}
			tt.getTableDeleteRule().clear();
			tt.getTableDeleteRule().addAll(expanded);
		}

		push("imported-schema");
		// A table must declare fields or import a schema. Without either, the fields loop below
		// would have nothing to walk.
		if ((tt.getFields() == null) && (tt.getImportSchema() == null)) {
			throw ConfigExceptionType.EITHER_FIELDS_OR_IMPORTED_SCHEMA_REQUIRED.error();
		}

		// When fields come from an imported schema, the source file is returned and recorded as a
		// dependency of this table.
		final File sourceFile = ctx.resolveImportedFields(tt);
		if(sourceFile != null){
			addSbarFileDependency(sourceFile);
		}
		pop();
		push("fields");
		// The counter is 1-based and labels each field in the error path, so the third field
		// appears as /field 3.
		int i = 1; 
		for (FieldType ft : tt.getFields().getField()) {
			push("/field", i++);

			// Insert rules are expanded before update rules because a use-insert-rule update
			// copies the insert rule text. That copy must already be expanded.
			if (ft.getInsertRule() != null) {
				push("insert-rule");
				final String insertExpr = tryMacroExpansion(ft.getInsertRule().getValue());
				if(insertExpr != null) {
					ft.getInsertRule().setValue(insertExpr);
				}
				pop();
			}

			if (ft.getUpdateRule() != null) {
				push("update-rule");
				// An update rule copies the insert rule only when both the flag is set and an
				// insert rule exists. With the flag but no insert rule, the update rule's own
				// value is expanded instead.
				if ((ft.getUpdateRule().isUseInsertRule()) && (ft.getInsertRule() != null)) {
					ft.getUpdateRule().setValue(ft.getInsertRule().getValue());
				} else {
					final String updateExpr = tryMacroExpansion(ft.getUpdateRule().getValue());
					if(updateExpr != null) {
						ft.getUpdateRule().setValue(updateExpr);
					}
				}
				pop();
			}
			pop();
		}
		pop();

		if (tt.getVariables() != null) {
			push("variables");
			int iv = 1;
			for (VariableType var : tt.getVariables().getVariable()) {
				push("variable", iv++);
				push("insert-dcl");
				final String expr = tryMacroExpansion(var.getInsertDcl());
				if(expr != null) {
					var.setInsertDcl(expr);
				}
				pop();
				
				push("update-dcl");
				final String upd = tryMacroExpansion(var.getUpdateDcl());
				if(upd != null) {
					var.setUpdateDcl(upd);
				}
				pop();
					// Closes the variable segment opened before insert-dcl.
					pop();
				}
			pop();
		}

		if (tt.getFieldRules() != null) {
			push("field-rules");
			int ir = 1;
			for (RuleType ruleType : tt.getFieldRules().getRule()) {
				push("rule", ir++);
				int ic = 1;
				for (RuleType.Case caze : ruleType.getCase()) {
					push("case", ic++);
					// Only the test of an ordinary case is expanded. A default case has no test,
					// so only its insert and update entries are expanded.
					if (caze.getTest() != null) {
						final String expr = tryMacroExpansion(caze.getTest());
						if(expr != null) {
							caze.setTest(expr);
						}
					}
					updateMacrosInRuleCase(caze);
					pop();
				}
				
				if(ruleType.getDefault() != null) {
					push("default");
					updateMacrosInRuleCase(ruleType.getDefault());
					pop();
				}
				pop();
			}
			pop();
		}
		
		//precache datasources, even if null for later
		LVConfUnmarshalUtil.getDataSources(tt);
	}

	/**
	 * set any macros that are there into their fully expanded form
	 * @param caze
	 * @throws ConfigException
	 */
	private void updateMacrosInRuleCase(RuleCaseType caze) throws ConfigException {
		// Separate counters label inserts and updates independently. For example, a case with
		// insert, update, insert is labelled insert 1, update 1, insert 2.
		int insertIndex = 1;
		int updateIndex = 1;
		for(JAXBElement<InsertUpdateType> iuWrapper : caze.getInsertOrUpdate()) {
			final InsertUpdateType iu = iuWrapper.getValue();
			
			// Both kinds carry an InsertUpdateType value, so the JAXB element name is what tells
			// an insert from an update. Any name other than insert is treated as an update.
			if("insert".equals(iuWrapper.getName().toString())) {						
				push("insert", insertIndex++);
			} else {
				push("udpate", updateIndex++);
			}

			final String expr = tryMacroExpansion(iu.getValue());
			if(expr != null) {
				iu.setValue(expr);
			}						
			pop();					
		}

	}

	protected FieldType getField(final String name) throws ConfigException {
		// CQSInternalID and _ArrivalTime resolve even though they are never in the fields map. Any
		// other name must be a declared table field, or INVALID_FIELD_REF is thrown, so this
		// relies on validateNode having filled the map.
		if (name.equals(ValidationUtil.CQSInternalID.getName())) {
			return ValidationUtil.CQSInternalID;
		}
		if (name.equals(ValidationUtil._ArrivalTime.getName())) {
			return ValidationUtil._ArrivalTime;
		}
		final FieldType ft = fields.get(name);
		if (ft == null) {
			throw ConfigExceptionType.INVALID_FIELD_REF.error(name);
		}
		return ft;
	}

	/**
	 * validate an individual index
	 * @param it
	 * @param isPrimaryKey
	 * @throws ConfigException
	 */
	protected final void validate(final IndexType it, final boolean isPrimaryKey) throws ConfigException {

		// The field-rule targets are computed only for a primary key, since only primary-key
		// columns are checked against them.
		final Set<String> fieldsWithRules = isPrimaryKey ? getFieldsWithRules() : new HashSet<String>();

		final StringBuilder indexKey = new StringBuilder();
		// This local set hides the member map of the same name. The member is reached below
		// through this.fields.
		final Set<String> fields = new HashSet<String>();
		int i = 1;
		boolean hasAutoInc = false; //autoincrement flag
		for (IndexType.Field field : it.getField()) {
			push("field", i++);
			final String fieldReference = field.getRef();
			// The internal id is rejected here even though getField would resolve it, so no index
			// may list it explicitly.
			if(fieldReference.equals(ValidationUtil.CQSInternalID.getName())){
				throw ConfigExceptionType.NO_EXPLICIT_CQS_INTERNAL_ID_INDEX.error();
			}
			final FieldType realField = getField(fieldReference);
			if(isPrimaryKey){
				// A primary-key column may not have its own insert or update rule, and may not be
				// the target of any field-rule insert or update.
				if(fieldsWithRules.contains(fieldReference) || realField.getInsertRule() != null || realField.getUpdateRule() != null){
					throw ConfigExceptionType.NO_INSERT_UPDATE_RULES_ON_PRIMARY_KEY.error();
				}
				
				// The autoincrement flag is a Boolean that may be absent. The null check keeps the
				// unboxing from throwing.
				if(field.isAutoincr() != null && field.isAutoincr()) { //handle auto increment stuff
					// hasAutoInc is set on the first autoincrement field, so a second one in the
					// same key throws.
					if(hasAutoInc) throw ConfigExceptionType.ONLY_ONE_AUTOINCR_FIELD.error(); //can only be one
					hasAutoInc = true; //set flag so that we can validate uniqueness
					
					// Uses the member map explicitly because the local set hides it. An
					// autoincrement column must have type LONG.
					if(DataTypeType.LONG != this.fields.get(fieldReference).getType()) {
						throw ConfigExceptionType.AUTOINCR_FIELD_MUSTBE_LONG.error(fieldReference);
					}
					
				}
			}
			// Rejects the same field listed twice in one index.
			if (!fields.add(fieldReference)) {
				throw ConfigExceptionType.DUPLICATE_FIELD.error(fieldReference);
			}
			indexKey.append(fieldReference).append(":");
			pop();
		}

		// Indices are compared by ordered key. With a primary key (a, b), a secondary index (a, b)
		// throws DUPLICATE_INDEX, but (b, a) gets the key b:a: and is accepted. The primary key is
		// validated first, so it always occupies its key before the secondary indices.
		if (indices.put(indexKey.toString(), it) != null) {
			throw ConfigExceptionType.DUPLICATE_INDEX.error(indexKey.toString());
		}
	}
	
	/**
	 * Collects the target field of every insert and update entry across all cases and defaults of
	 * all field rules. validate uses the result to keep rules off primary-key columns.
	 */
	private Set<String> getFieldsWithRules(){
		final Set<String> fieldsWithRules = new HashSet<String>();
		if(tt.getFieldRules() != null){
			for(RuleType ruleType : tt.getFieldRules().getRule()){
				for(RuleType.Case caze : ruleType.getCase()){
					processRuleCase(fieldsWithRules, caze);
				}
				if(ruleType.getDefault() != null){
					processRuleCase(fieldsWithRules, ruleType.getDefault());
				}
			}
		}
		return fieldsWithRules;
	}


	private void processRuleCase(final Set<String> fieldsWithRules, RuleCaseType ruleCase) {
		for(JAXBElement<InsertUpdateType> iuWrapper : ruleCase.getInsertOrUpdate()) {
			final InsertUpdateType iu = iuWrapper.getValue();
			fieldsWithRules.add(iu.getField());
		}
	}
	
	/**
	 * Returns true when the field shares a name with one of the alert fields and their types
	 * match. It throws when the names match but the types differ, and returns false when no name
	 * matches.
	 */
	private boolean validateAlertCol(final FieldType field, final FieldType... alertFields) throws ConfigException {
		for(FieldType alertField : alertFields){
			if(field.getName().equals(alertField.getName())){
				if(field.getType() != alertField.getType()){
					throw ConfigExceptionType.ALERT_COLUMN_TYPE_MISMATCH.error(alertField.getType().name());					
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each given alert column must appear among the declared field names, or
	 * REQUIRED_ALERT_COLUMN_MISSING names the first one that is absent.
	 */
	private void validateRequiredAlertCol(final Set<String> fields, final FieldType... alertFields) throws ConfigException{
		for(FieldType alertField : alertFields){
			if(!fields.contains(alertField.getName())){
				throw ConfigExceptionType.REQUIRED_ALERT_COLUMN_MISSING.error(alertField.getName());					
			}
		}	
	}	

	@Override
	void validateNode() throws ConfigException {
		super.validateNode();

		 // The tablespace reference is recorded as a dependency before it is looked up.
		 final String tableSpaceRef = tt.getTableSpaceRef();
		 addLVConfDependency(tableSpaceRef);
		 final TablespaceConfig tsc = ctx.getTablespaceConfig(tableSpaceRef);
		 final LiveviewConfiguration.TableSpace.Persistence persistence = tsc.getTableSpace().getPersistence();

		 // A tablespace may not have both a non-empty persistence folder and a non-empty peer URI
		 // list.
		 if (null != persistence && !Util.isEmpty(persistence.getFolder()) && !Util.isEmpty(persistence.getPeerUriList()) ) {
			 throw ConfigExceptionType.INVALID_FIELD_NAME.error(ConfigExceptionType.CANTHAVEPERSISTANDPEERRECOVERY, persistence.getFolder(), persistence.getPeerUriList());
		 }
		 
		// Cleared so that a repeated run rebuilds the map from the current model and no stale
		// names count as duplicates.
		fields.clear();
		int i = 1; 
		for (FieldType ft : tt.getFields().getField()) {
			push("fields/field", i++);
			final String name = ft.getName();
			// Names starting with CQS or an underscore, or found in RESERVED in any case, are
			// rejected. Names ending in _UpperCase are rejected next.
			if (isReservedName(name)) {
				throw ConfigExceptionType.INVALID_FIELD_NAME.error(name);
			}
			if(name.endsWith("_UpperCase")){
				throw ConfigExceptionType.INVALID_FIELD_NAME.error(name);
			}
			// HashMap keys are case-sensitive, so fields a and A are both accepted here. Two
			// fields named a throw DUPLICATE_FIELD.
			if (fields.put(ft.getName(), ft) != null) {
				throw ConfigExceptionType.DUPLICATE_FIELD.error(ft.getName());
			}
			pop();
		}
		
		// Alert data tables must declare the alert key, alert rule GUID and source internal id
		// columns.
		if(this instanceof AlertsDataTableConfig){
			push("fields");
			validateRequiredAlertCol(fields.keySet(), AlertsDataTableConfig.AlertKey, AlertsDataTableConfig.AlertRuleGUID, AlertsDataTableConfig.SourceInternalID);
			pop();		
		}	

		// The primary key is validated before the secondary indices, so a secondary index
		// identical to it is caught as a duplicate.
		indices.clear();
		if(LVConfUnmarshalUtil.getPrimryKey(tt) != null){
			push("primary-key");
			validate(LVConfUnmarshalUtil.getPrimryKey(tt), true);
			pop();
		} else {
			push("custom-id-generation");
			// A table without a primary key is accepted only when it declares custom id
			// generation.
			if(LVConfUnmarshalUtil.getCustomIdGeneration(tt) == null){
				throw ConfigExceptionType.NO_PRIMARY_KEY.error();
			}
			pop();
		}
		
		if (tt.getIndices() != null) {
			int j = 1; 
			for (IndexType it : tt.getIndices().getIndex()) {
				push("indices/index", j++);
				validate(it, false);
				pop();
			}
		}

		// These validators do not include variables. The insert validator sees the input
		// namespace, and the update validator sees both input and old.
		final ExpressionValidator insertValidator = getInsertExpressionValidator(false);
		final ExpressionValidator updateValidator = getUpdateExpressionValidator(false);
		int j = 1; 
		for (FieldType ft : tt.getFields().getField()) {
			push("fields/field", j++);

			if (ft.getInsertRule() != null) {
				push("insert-rule");
				insertValidator.validate(ft.getInsertRule().getValue(), ft.getType());
				pop();
			}

			if (ft.getUpdateRule() != null) {
				push("update-rule");
				updateValidator.validate(ft.getUpdateRule().getValue(), ft.getType());
				pop();
			}
			pop();
		}

		if (tt.getRowDeleteRule() != null) {
			push("row-delete-rule");
			// The row delete rule must be a boolean expression over the insert schema.
			insertValidator.validate(tt.getRowDeleteRule(), DataTypeType.BOOL);
			pop();
		}

		if (tt.getTableDeleteRule() != null) {
			push("table-delete-rule");
			// Table delete rules are checked against the table's fields without a namespace,
			// internal fields included. Passing false for the aggregate flag lets validateTimeExpr
			// add an index on a time field it finds.
			final Schema schema = getSchema(null, true);
			for(String e : tt.getTableDeleteRule()){
				validateTimeExpr(e, schema, false);
			}
			pop();
		}
		
		// validate variable expressions
		if (tt.getVariables() != null) {
			push("variables");
			// Variables are registered before field rules are validated, because validateInsUpd
			// looks variable targets up in the variables map.
			validateVariables(tt.getVariables().getVariable());
			pop();
		}
		
		if(tt.getFieldRules() != null){
			push("field-rules");
			validateFieldRules(tt.getFieldRules().getRule());
			pop();
		}
	}

	/**
	 * Qualifies bare column references with input, then builds validators that also see the
	 * variables schema. Each case's entries are validated, and its test is checked as a boolean
	 * with the insert validator when the case has at least one insert, otherwise with the update
	 * validator.
	 */
	private void validateFieldRules(final List<RuleType> rList) throws ConfigException {
		/*
		 * Remove Field Ambiguous 
		 * I.e. Currently turn all "Field"(i.e. without a namespace, such as "a") 
		 * to "input.Field"(i.e. with namespace, such as "input.`a`")
		 */
		eliminateFieldAmbiguous(rList);

		// Must be assigned before validateRuleCaseType runs, since that method reads these fields.
		tableRuleInsertValidator = getInsertExpressionValidator(true);
		tableRuleUpdateValidator = getUpdateExpressionValidator(true);

		int i=1;
		for (RuleType rule : rList) {

			push("rule", i++);

			int j=1;
			for( RuleType.Case caze : rule.getCase()){
				push("case",j++);
				// validateRuleCaseType checks the entries and reports whether any was an insert.
				// For example, one insert and two updates leave insertIndex at 2, so it returns
				// true and the insert validator checks the test.
				if(validateRuleCaseType(caze)){
					tableRuleInsertValidator.validate(caze.getTest(), DataTypeType.BOOL);
				}else{
					tableRuleUpdateValidator.validate(caze.getTest(), DataTypeType.BOOL);
				}

				pop();
			}
			
			if(rule.getDefault() != null) {
				push("default");
				// A default has no test, so only its entries are checked and the returned flag is
				// not needed.
				validateRuleCaseType(rule.getDefault());
				pop();					
			}
			pop();
		}
	}
	@SuppressWarnings("unchecked")
	private void eliminateFieldAmbiguous(final List<RuleType> rList) throws ConfigException {
		final List<FieldType> fields = tt.getFields().getField();
		HashSet<String> tableColNames = new HashSet<String>();
		for(FieldType field : fields){
			tableColNames.add(field.getName());
		}

		//update all rules
		for (  RuleType rule : rList) {
			for(  RuleType.Case caze : rule.getCase()){
				caze.setTest(rewriteExpression(caze.getTest(),tableColNames));
				rewriteUITypeExpressions(caze, tableColNames);
			}
			
			if(rule.getDefault() != null) {
				rewriteUITypeExpressions(rule.getDefault(), tableColNames);
			}
		}
	}

	/**
	 * Rewrites each insert and update value of the case in place, qualifying bare column names
	 * with input.
	 */
	public void rewriteUITypeExpressions(RuleCaseType caze, HashSet<String> tableColNames) throws ConfigException{
		for(JAXBElement<InsertUpdateType> iuWrapper : caze.getInsertOrUpdate()){
			final InsertUpdateType iuType = iuWrapper.getValue();
			iuType.setValue(rewriteExpression((iuType.getValue()), tableColNames));
		}
	}
	
	private boolean validateRuleCaseType(RuleCaseType ruleCase) throws ConfigException{
		int insertIndex = 1;
		int updateIndex = 1;
		for(JAXBElement<InsertUpdateType> iuWrapper : ruleCase.getInsertOrUpdate()){
			final InsertUpdateType iu = iuWrapper.getValue();
			
			if("insert".equals(iuWrapper.getName().toString())) {						
				push("insert", insertIndex++);
				validateInsUpd(iu, tableRuleInsertValidator);
			} else {
				push("udpate", updateIndex++);
				validateInsUpd(iu, tableRuleUpdateValidator);
			}						
			pop();					
		}
		// True exactly when at least one element was an insert, because insertIndex starts at 1
		// and grows once per insert.
		return insertIndex>1;
	}

	/**
	 * A query counts as a pivot as soon as it has a pivot clause, whether or not it also has
	 * values.
	 */
	private boolean isPivot(DataSources.DataSource.Aggregation aggregation){
		if(aggregation.getQuery().getPivot() != null) {
			return true;
		}

		return false;
	}
	
	/**
	 * A pivot query may only use * as its projection, because the pivot rewrite below builds the
	 * real projection.
	 */
	private void validateProjectionForPivot(String pivotProjection) throws ConfigException{
		if( !"*".equalsIgnoreCase(pivotProjection))
			throw ConfigExceptionType.QUERY_PIVOT_ONLY_STAR_ALLOWED.error();

	}
	
	/**
	 * Validate an aggregation type: aggregate as well as pivot queries.
	 * 
	 * @throws ConfigException
	 */
	@Override
	void validateExprs() throws ConfigException {
		
		final DataSources dataSources = LVConfUnmarshalUtil.getDataSources(tt);
		if (dataSources != null) {
			int j = 1; 
			for (DataSources.DataSource ds : dataSources.getDataSource()) {
				// Predicates and projections are only for DataSources that are aggregations, not for transformations.
				
				if(ds.getAggregation() != null && ds.getAggregation().getQuery() != null){
					// j grows only for aggregation queries, so the path index counts those
					// queries, not all data sources.
					push("data-sources/data-source/aggregation/query", j++);
				    String projection = null;
				    // projection stays null when the query lists none. That is allowed for pivots
				    // but rejected for plain aggregations below.
				    if (ds.getAggregation().getQuery().getProjection().size() != 0){
				    	projection = LVConfUnmarshalUtil.getProjection(ds.getAggregation().getQuery());
				    }
					final Set<String> pKeySet = new HashSet<String>();
					final Map<String, SBExpr> groupByCols = 
				    		new HashMap<String, SBExpr>();
					StringBuilder groupBuilder = new StringBuilder();

					// Create a map of all primary key columns and also add them to the schema of the aggregate context
					final IndexType pKey = LVConfUnmarshalUtil.getPrimryKey(tt);
					// The base table's schema is unnamed and includes internal fields, so
					// expressions refer to base columns by bare name.
					TableConfig baseTable = ctx.getTable(ds.getAggregation().getTableRef());
					Schema baseSchema = baseTable.getSchema(null, true);
					List<Schema.Field> schemaFields = new ArrayList<Schema.Field>();
					schemaFields.addAll(Arrays.asList(baseSchema.getFields()));
					// Used only to fetch this table's primary-key field definitions. A key field
					// is added only when no equal Schema.Field is already present among the base
					// fields.
					Schema aggSchema = getTransformSchema(null, false);
					boolean first = true;
					for(  IndexType.Field f : pKey.getField()){
						pKeySet.add(f.getRef().toString());
						try {
							if(!schemaFields.contains(aggSchema.getField(f.getRef().toString())))							
								schemaFields.add(aggSchema.getField(f.getRef().toString()));
						} catch (TupleException e) {
							// Should never get this
							LOG.warn(String.format("Unexpected exception: %s", e.getMessage()));
						}
						// Builds the default group-by from the key refs. For example, a key
						// (region, day) gives "region, day".
						if (first) {
							first = false;
						} else {
							groupBuilder.append(", ");
						}
						groupBuilder.append(f.getRef().toString());
					}
					String groupBy = groupBuilder.toString();
					
					// An explicit group-by replaces the default built from the primary key.
					if (ds.getAggregation().getQuery().getGroupby().size() != 0){
						groupBy = LVConfUnmarshalUtil.getGroupBy(ds.getAggregation().getQuery());						
					}
			
					Schema schema = new Schema(null, schemaFields);
					AggregateExpr[] groupByExprs = null;
					try {
						AggregateContext aggExprCtx = prepareAggregateContext(schema);
						//group by clause
						if(groupBy != null) {
							// Each group-by expression must carry a name, and that name must be a
							// primary-key field. An unaliased expression, or an alias outside the
							// key, throws INVALID_EXPRESSION_REF.
							groupByExprs = SSQLUtil.parseAndBindProjection(groupBy, aggExprCtx, false);
							for(int k=0; k<groupByExprs.length; k++) {
								if(groupByExprs[k].getNameString() == null) {
									throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(Msg.format("Group Expr {0} must be aliased", new Object[]{groupByExprs[k]}));
								}
								if(!pKeySet.contains(groupByExprs[k].getNameString())) {
									throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(Msg.format("Group field name {0} is not a primary key field in the aggregate table", new Object[]{groupByExprs[k].getNameString()}));
								}
							}
						}
						
						if (isPivot(ds.getAggregation())) {
							String pivotClause = ds.getAggregation().getQuery().getPivot();
							String forClause = ds.getAggregation().getQuery().getFor();
							String values = ds.getAggregation().getQuery().getValues();		
							
							if (projection != null){
								validateProjectionForPivot(projection);
							}							
							
							if (pivotClause == null || values == null) {
								throw ConfigExceptionType.QUERY_PIVOT_EMPTY_VALUES_OR_AGGEXPR_NOT_ALLOWED.error();
							}
							if (pivotClause.trim().equalsIgnoreCase("") || values.trim().equalsIgnoreCase("")) {
								throw ConfigExceptionType.QUERY_PIVOT_EMPTY_VALUES_OR_AGGEXPR_NOT_ALLOWED.error();
							}

							//Query validations for the pivot query happen here before we rewrite the query to 'select * from ...'
							projection =  QueryConfigParserUtil.rewriteTheProjectionForPivotQuery(
							QueryConfigParserUtil.validatePivotAggregateExpressions(ExprUtil.parseExprList(pivotClause), schema)
							,QueryConfigParserUtil.validatePivotValueExpressions(forClause, 
							ExprUtil.parseExprList(values), schema),
							schema,
							false,
							null);
							// The query's projection list is replaced in tt by the single
							// rewritten projection, so later users of the query see the expanded
							// select list.
							ds.getAggregation().getQuery().getProjection().clear();
							ds.getAggregation().getQuery().getProjection().add(projection);
						} else {							
							// A plain aggregation needs a projection and may not carry a values
							// clause, which belongs only to pivots.
							if (projection == null){
								throw ConfigExceptionType.QUERY_MISSING_PROJECTION.error();
							}
							if(ds.getAggregation().getQuery().getValues() != null){
								throw ConfigExceptionType.QUERY_PIVOT_VALUES_CLAUSE_NOT_ALLOWED_WITH_NON_PIVOT_QUERY.error();
							}
							final List<CExpr> ceGroups = new ArrayList<CExpr>();
						    /* add group by variables */
							for (String fieldName : pKeySet) {
								if(!aggExprCtx.hasVariable(fieldName)) {
									ceGroups.add(aggExprCtx.parse(fieldName));
								}
							}
							aggExprCtx.addGroupByEntries(ceGroups);
							AggregateExpr[] exprs = SSQLUtil.parseAndBindProjection(projection, aggExprCtx, false);
							for(int k=0; k<exprs.length; k++) {
								// Every projection name must be a field of this table. The check
								// reads the member map, so it depends on validateNode having
								// filled it.
								if(!fields.containsKey(exprs[k].getNameString())) {
									throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(Msg.format("Projection field name {0} does not exist in aggregate table", new Object[]{exprs[k].getNameString()}));
								}
							}
						}				
					} catch(Exception e) {
						// ConfigExceptions pass through unchanged, and LiveViewExceptions are
						// mapped by their error type. Anything else becomes INVALID_EXPRESSION_REF
						// with its message and its cause's message, or "unknown" when there is no
						// cause.
						if (!(e instanceof LiveViewException)) {
							if (e instanceof ConfigException) {
								throw (ConfigException) e;
							} else {
								throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(Msg.format("{0} Cause: {1}" , e.getMessage(), (e.getCause() != null ? e.getCause().getMessage() : "unknown"))); 
							}
						} else {
							generateCorrespondingConfigException((LiveViewException) e);
						}
					}
					//predicate
					String predicate = LVConfUnmarshalUtil.getPredicate(ds.getAggregation().getQuery());
					if(predicate != null){
						// The predicate is checked against the same combined schema. The aggregate
						// flag stops validateTimeExpr from adding a time index.
						validateTimeExpr(predicate, schema, true /*aggrTable*/);
					}
					pop();
				}
			}
		}
	}
	private  void generateCorrespondingConfigException(LiveViewException liveViewException) throws ConfigException  {
		// Every case throws, so the method never returns normally. Known pivot error types get
		// their matching wrapped config error carrying the original message; any other type
		// becomes UNEXPECTED_ERROR.
		switch (liveViewException.getErrorType()) {
		case PIVOT_VALUES_EXPRESSION_VALIDATION:
			throw ConfigExceptionType.QUERY_PIVOT_VALUES_EXPRESSION_VALIDATION_LV_WRAPPED.error(liveViewException.getMessage());
		case PIVOT_AGG_EXPRESSION_VALIDATION:
			throw ConfigExceptionType.QUERY_PIVOT_AGG_EXPRESSION_VALIDATION_LV_WRAPPED.error(liveViewException.getMessage());
		case PIVOT_COLUMN_MISSING:
			throw ConfigExceptionType.QUERY_PIVOT_COLUMN_MISSING_LV_WRAPPED.error(liveViewException.getMessage());
		case INVALID_STREAMBASE_IDENTIFIER:
			throw ConfigExceptionType.QUERY_PIVOT_INVALID_STREAMBASE_IDENTIFIER_LV_WRAPPED.error(liveViewException.getMessage());
		case PIVOT_VALUES_INVALID_TEST_EXPRESSION:
			throw ConfigExceptionType.QUERY_PIVOT_VALUES_INVALID_TEST_EXPRESSION_LV_WRAPPED.error(liveViewException.getMessage());
		case PIVOT_ALIAS_CONFLICT:
			throw ConfigExceptionType.QUERY_PIVOT_ALIAS_CONFLICT_LV_WRAPPED.error(liveViewException.getMessage());
		case PIVOT_VALUES_VALIDATION_INCOMPATIBLE_LITERAL_DATA_TYPE:
			throw ConfigExceptionType.QUERY_PIVOT_VALUES_VALIDATION_INCOMPATIBLE_LITERAL_DATA_TYPE_LV_WRAPPED.error(liveViewException.getMessage());
		case PIVOT_COLUMN_NAME_VALIDATION:
			throw ConfigExceptionType.QUERY_PIVOT_COLUMN_NAME_VALIDATION_LV_WRAPPED.error(liveViewException.getMessage());
		case PIVOT_VALUES_VALIDATION:
			throw ConfigExceptionType.QUERY_PIVOT_VALUES_VALIDATION_LV_WRAPPED.error(liveViewException.getMessage());
		case PIVOT_CLAUSE_SHOULD_ONLY_HAVE_AGGREGATE_EXPRESSIONS:
			throw ConfigExceptionType.QUERY_PIVOT_CLAUSE_SHOULD_ONLY_HAVE_AGGREGATE_EXPRESSIONS_LV_WRAPPED.error(liveViewException.getMessage());
	
		default:
			throw ConfigExceptionType.UNEXPECTED_ERROR.error(liveViewException.getMessage());
		}
	}

	/**
	 * Turns the predicate into a dummy query so ParsedQuery can pull out a time field, window
	 * start and end expressions, and a plain predicate. Each is then bound against the schema. For
	 * a non-aggregate table, it also makes sure the time field is indexed.
	 */
	private void validateTimeExpr(final String predicate, final Schema schema, final boolean aggregateTable) throws ConfigException {

		/*
		 * Wrap the predicate in a dummy query to make it parsable.
		 */
		ParsedQuery pq = null;
		String timeField = null;
		SBExpr beginExpr = null;
		SBExpr endExpr = null;
		SBExpr simplePredicate = null;
		// For example, a > 1 becomes select * from InternallyGeneratedTableName where a > 1, while
		// text starting with when is used as is.
		final String dummySQL = makeDummySQLFromPredicate(predicate);
		try {
			// If parsing throws, the four values stay null, so every binding check below is
			// skipped.
			pq = ParsedQuery.Factory.parse(dummySQL);
			timeField = pq.getTimestampField();
			beginExpr = pq.getWindowStartSBExpr();
			endExpr = pq.getWindowEndSBExpr();
			simplePredicate = pq.getPredicateExpr();
		} catch (LiveViewException e1) {
			// parse failures are only logged here
			LOG.warn(Msg.format("TableConfig: Could not parse time expr {0}", new Object[]{dummySQL}), e1);
		}

		// check the expressions parse using the bindSingle() method in ParsedQuery

		final ExprContext exprCtx = new ExprContext(new TypecheckEnv());
		final TupleHandle handle = new TupleHandle("ExprCheck");
		// Fields are registered under the schema's own name, which is null for the unnamed schemas
		// passed in from this class.
		exprCtx.addFieldReferences(schema.getName(), TupleItemFactory.create(handle, schema));

		if (null != simplePredicate) {
			try {
				simplePredicate.bindSingle(exprCtx);
			} catch (Exception e) {
				throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(predicate);
			}
		}
		
		if (timeField != null) {
			// The time field must resolve in the context and have type TIMESTAMP.
			if(!exprCtx.hasVariable(timeField)){
				throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(Msg.format("projection time field {0} not known", new Object[]{timeField}));
			} else{
				try {
					CExpr ce = exprCtx.getVariable(LocatedString.wrap(timeField));
					if(!ce.getType().equals(CType.TIMESTAMP)){
						throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(Msg.format("projection time field {0} not a timestamp", new Object[]{timeField}));
					}
				} catch (ExprException e) {
					throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(Msg.format("problem evaluating projection time field {0}", new Object[]{timeField}));
				}
			}
			
			try {
				// The window bounds are bound only when a time field was found.
				beginExpr.bindSingle(exprCtx);
			} catch (Exception e) {
				throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(beginExpr);
			}
			try {
				endExpr.bindSingle(exprCtx);
			} catch (Exception e) {
				throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(endExpr);
			}

			/*
			 * for non-aggregate tables, add an index on the time field if
			 * there is none yet
			 */
			if(!aggregateTable && !indices.containsKey(timeField + ":")) {
				final IndexType it = new IndexType();
				final IndexType.Field itf = new IndexType.Field();
				itf.setRef(timeField);
				it.getField().add(itf);
				indices.put(timeField + ":", it);
				if(tt.getIndices() == null){
					tt.setIndices(new Indices());
				}
				tt.getIndices().getIndex().add(it);
			}
		}
	}

	public static String makeDummySQLFromPredicate(String predicate) {
		// The when test ignores case, so When x is kept as is, and any other text gets a where
		// prefix.
		final String whereClause = predicate.toLowerCase().startsWith("when")?predicate:"where " + predicate;
		final String dummySQL = Msg.format("select * from InternallyGeneratedTableName {0}", new Object[]{whereClause});
		return dummySQL;
	}
	
	public static String attachPredicatePrefix(String predicate){
		// Null or empty text becomes where true. Text starting with when in any case is returned
		// unchanged, and anything else is prefixed, so x > 0 becomes where x > 0.
		if(predicate == null || predicate.length() == 0)
			predicate = "where true";
		else if(!predicate.toLowerCase().startsWith("when"))
			predicate = "where " + predicate;

		return predicate;
	}

	@SuppressWarnings("deprecation")
	private void validateInsUpd(final InsertUpdateType upd, ExpressionValidator tableRuleValidator) throws ConfigException {
		
		DataTypeType dataTypeType;

		if (upd.getField() != null) {
			// getField runs before the both-set check, so an unknown field reports
			// INVALID_FIELD_REF even when a variable is also given.
			dataTypeType = getField(upd.getField()).getType();
			if (upd.getVariable() != null) {
				throw ConfigExceptionType.ONLY_ONE_OF_FIELD_VARIABLE.error();
			}
		} else if (upd.getVariable() != null) {
			final VariableType var = variables.get(upd.getVariable());
			if (var == null) {
				throw ConfigExceptionType.INVALID_VARIABLE_REF.error(upd.getVariable());
			}
			dataTypeType = var.getType();
		} else {
			throw ConfigExceptionType.AT_LEAST_ONE_OF_FIELD_VARIABLE.error();
		}

		String expression = upd.getValue();
		tableRuleValidator.validate(expression, dataTypeType);
	}

	public static boolean isReservedName(String name) {
		// The CQS and underscore prefix tests are case-sensitive, but RESERVED matching ignores
		// case. So cqsX passes the prefix test, while Values is still rejected.
		return name.startsWith("CQS") || name.startsWith("_") || RESERVED.contains(name);
	}

	@SuppressWarnings("deprecation")
	private void validateVariables(final List<VariableType> vList) throws ConfigException {
		int i = 1;
		// Cleared first so names from an earlier run are not reported as duplicates.
		variables.clear();
		for (VariableType var : vList) {
			push("variable", i++);
			final String name = var.getName();
			if (isReservedName(name)) {
				throw ConfigExceptionType.VARIABLE_NAME_RESERVED_WORD.error(name);
			}
			if (variables.get(name) != null) {
				throw ConfigExceptionType.VARIABLE_NAME_DUPLICATE.error(name);
			}
			variables.put(name, var);
			pop();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	void validateLinks() throws ConfigException {
		
		final Set<String> apps = new HashSet<String>();
		final Set<String> tables = new HashSet<String>();
		List<Object> list = tt.getPreprocessorChainOrDataSources();
		// With fewer than two entries no duplicate is possible. For example, [chain, sources]
		// passes, while [sources, sources] throws ONLY_ONE_DATA_SOURCES.
		if(list.size() >= 2){
			boolean seenPreprocessor = false;
			boolean seenDataSources = false;
			for(Object o : list){
				if(o instanceof PreprocessorChain){
					if(seenPreprocessor) throw ConfigExceptionType.ONLY_ONE_PREPROCESSOR_CHAIN.error();
					seenPreprocessor = true;
				} else if(o instanceof DataSources){
					if(seenDataSources) throw ConfigExceptionType.ONLY_ONE_DATA_SOURCES.error();
					seenDataSources = true;
				} else {
					throw ConfigExceptionType.UNEXPECTED_ERROR.error();
				}
				
			}
		}

		// preprocessor chain - validate that the application exists and its streams match the table
		final PreprocessorChain chain = LVConfUnmarshalUtil.getPreprocessorChain(tt);
		if (chain != null) {
			push("preprocessor-chain");
			if (chain.getPreprocessor() != null) {
				push("preprocessor");
				final PreprocessorChain.Preprocessor pp = chain.getPreprocessor();
				// The application file is located from the filename and module and recorded as an
				// sbar dependency before any type checking.
				final File preprocessAppFile = ctx.findApp(ConfigUtil.getValidModule(pp.getFilename(), pp.getModule()));
				addSbarFileDependency(preprocessAppFile.getAbsoluteFile());

				if (pp.isTypecheck()) {
					final App preprocessApp = ctx.createApp(preprocessAppFile.getAbsoluteFile());
					final Schema outSchema = ApplicationConfig.getOutputStream(preprocessApp, pp.getOutputStream()).getSchema();
					final Schema inSchema = ApplicationConfig.getInputStream(preprocessApp, pp.getInputStream()).getSchema();
					final Schema tableSchema = getInsertSchema(false);

					// Each table field must exist with an identical type in both the input and
					// output stream schemas, with tuple fields compared recursively. The list of
					// stream fields missing from the table is not used here.
					validateField(tableSchema, inSchema, ConfigUtil.getValidModule(pp.getFilename(), pp.getModule()), ConfigExceptionType.INPUT_STREAM_MISSING_FIELD, ConfigExceptionType.INPUT_STREAM_FIELD_TYPE_MISMATCH, true);
					validateField(tableSchema, outSchema, ConfigUtil.getValidModule(pp.getFilename(), pp.getModule()), ConfigExceptionType.OUTPUT_STREAM_MISSING_FIELD, ConfigExceptionType.OUTPUT_STREAM_FIELD_TYPE_MISMATCH, true);
				}
				if(pp.getEmbeddedDependencies() != null){
					int i = 1;
					for(EmbeddedApplicationType.EmbeddedDependencies.Table et : pp.getEmbeddedDependencies().getTable()){
						push("embedded-dependencies/table", i++);
						// The direction is reversed: the embedded table is made to depend on this
						// table.
						ctx.getTable(et.getTableRef()).addDependency(this); //`this` at this point will always have a preprocessor chain
						pop();
					}
				}
				pop();
			} else if (chain.getJoin() != null) {
				push("join");
				final PreprocessorChain.Join join = chain.getJoin();
				final TableConfig tc = ctx.getTable(join.getForeignKeyTable());
				Set<String> fk = tc.getPrimaryKeySet();
				// Join key values are expressions over this table's input schema, typed as the
				// matching foreign primary-key field.
				ExpressionValidator localEval = ctx.getNewExpressionChecker(getSchema("input", false));
				
				push("join-keys");
				int i = 1; 
				for (PreprocessorChain.Join.JoinKeys.JoinKey jk : join.getJoinKeys().getJoinKey()) {
					push("join-key", i++);
					// Each join key must name a foreign primary-key field. The count check after
					// the loop also requires one join key per key field, so a foreign key (a, b)
					// joined only on a fails.
					if (!fk.contains(jk.getForeignKey())) {
						throw ConfigExceptionType.JOIN_MUST_BE_TO_PK.error();
					}
					// Called only for its exception: the join key value must also be a field name
					// of this table.
					getField(jk.getValue());
					localEval.validate(jk.getValue(), tc.getField(jk.getForeignKey()).getType());
					pop();
				}
				if(fk.size() != join.getJoinKeys().getJoinKey().size()){
					throw ConfigExceptionType.JOIN_KEYS_MUST_MATCH_PK.error();
				}
				pop();
				// Target field values are expressions over the foreign table's input schema, typed
				// as this table's target field. The call at 1026 also requires each value to be a
				// foreign field name.
				ExpressionValidator foreignEval = ctx.getNewExpressionChecker(tc.getSchema("input", false));
				
				int j = 1; 
				for (FieldExprType ft : join.getTargetFields().getTargetField()) {
					push("target-fields/target-field", j++);
					final FieldType f = getField(ft.getRef());
					tc.getField(ft.getValue());
					foreignEval.validate(ft.getValue(), f.getType());
					pop();
				}
				pop();

			} else {
				throw new IllegalStateException(); // shouldn't happen because of the schema
			}
			pop();
		}

		final DataSources dataSources = LVConfUnmarshalUtil.getDataSources(tt);
		if (dataSources != null) {
			int i = 1; 
			for (DataSources.DataSource ds : dataSources.getDataSource()) {
				push("data-sources/data-source", i++);
				// Disabled data sources are skipped entirely, though the path counter still
				// advances for them.
				if(ds.isEnabled()) {
					if (ds.getApplication() != null) {
						push("application");
						final DataSources.DataSource.Application a = ds.getApplication();
						// Applications are keyed by application ref and output stream, so the same
						// stream of the same application may feed the table only once.
						if (!apps.add(getKeyString(a))) {
							throw ConfigExceptionType.DUPLICATE_APPLICATION_REF.error(a.getApplicationRef(), a.getOutputStream());
						} else {
	
							final ApplicationConfig appConfig = ctx.getApp(a.getApplicationRef());
							addDependency(appConfig);
							
							final Schema outSchema = appConfig.getPublicOutputStream(a.getOutputStream()).getSchema();
							// With type checking on, every output stream field must exist in the
							// table's insert schema and be coercible to that field's type. Table
							// fields the stream lacks are allowed.
							if (a.isTypecheck()) {
								final Schema tableSchema = getInsertSchema(false);
								for (Schema.Field f : outSchema.getFields()) {
									if (!tableSchema.hasField(f.getName())) {
										throw ConfigExceptionType.MISSING_TABLE_FIELD.error(f.getName());
									}
									Schema.Field tf;
									try {
										tf = tableSchema.getField(f.getName());
									} catch (TupleException e) {
										throw ConfigExceptionType.UNEXPECTED_ERROR.error(e, new Object[]{e.getMessage()}); // should be impossible
									}
									if (!ExpressionValidator.canCoerce(f.getDataType(), tf.getDataType())) {
										throw ConfigExceptionType.INCOMPATIBLE_TABLE_FIELD.error(f.getName(), f.getDataType().name(), tf.getDataType().name());
									}
								}
							}
						}
						pop();
					} else if (ds.getAggregation() != null) {
						DataSources.DataSource.Aggregation agg = ds.getAggregation();
						push("aggregation");
						// Inter-table invariant. This table can only updated once per datasource
						if (!tables.add(agg.getTableRef())) {
							throw ConfigExceptionType.DUPLICATE_TABLE_SOURCE.error(agg.getTableRef());
						}
	
						final TableConfig tc = ctx.getTable(agg.getTableRef());
						// When any data source has an aggregation query, the base table is made to
						// depend on this table. Otherwise this table depends on the base table.
						if (!isNewAgg()) {
							addDependency(tc);
						} else {
							tc.addDependency(this);
	
							final IndexType pKeys = LVConfUnmarshalUtil.getPrimryKey(tt);
							
							if (pKeys == null) {
								throw ConfigExceptionType.AGGREGATION_REQUIRES_PRIMARY_KEYS.error();
							}
	
							List<FieldType> aggFields = new ArrayList<FieldType>(tt.getFields().getField());
							Map<String, FieldType> aggMap = new HashMap<String, FieldType>();
							for(FieldType f : aggFields) {
								aggMap.put(f.getName(), f);
							}
	
							Map<String, FieldType> baseMap = new HashMap<String, FieldType>();
							List<FieldType> baseFields = new ArrayList<FieldType>(tc.getTableType().getFields().getField());
							for(FieldType f : baseFields) {
								baseMap.put(f.getName(), f);
							}
							List<IndexType.Field> keyNames = pKeys.getField();
							Map<String, SBExpr> groupByExprsmap = new HashMap<String, SBExpr>();
							// The user group-by is read only when it is non-empty. The projection
							// is rebuilt from the list's toString: newlines are removed, then the
							// leading and trailing brackets are stripped, so [a, b] becomes a, b.
							String userGroupby = LVConfUnmarshalUtil.getGroupBy(ds.getAggregation().getQuery());
							AggregateExpr [] exprs = null;
							if(userGroupby != null && !userGroupby.isEmpty()) {
								List<SBExpr> groupByExprs;
								try {
									String projection = agg.getQuery().getProjection().toString();
									projection = projection.replaceAll("\n", "");
									projection = projection.substring(1);
									projection = projection.substring(0, projection.length() - 1);
   								Schema schema = tc.getSchema(null, true);
   								groupByExprs = ExprUtil.parseExprList(userGroupby);
   								// Binds the group-by expressions in a context over the base
   								// table's schema and marks them constant before the projection is
   								// bound.
   								AggregateContext aggregateContext = prepareAggregateContext(schema, groupByExprs);
   								exprs = SSQLUtil.parseAndBindProjection(projection, aggregateContext,true);
    							} catch(Exception e) {
    								throw ConfigExceptionType.INVALID_EXPRESSION_REF.error(e.getMessage());
    							}
    							for(SBExpr sbe : groupByExprs) {
    								groupByExprsmap.put(sbe.getNameString(), sbe);
    							}
							}
							// For each primary-key field, finds the base field it comes from. A
							// grouped key uses the simple, explicitly named projection expression
							// with the key's name; any other key uses the base field with the same
							// name. The two ignore-case flags must match: a base sym with
							// ignore-case on and a key sym with it off throws
							// AGGREGATION_PRIMARY_KEY_IGNORE_CASE.
							for(IndexType.Field f : keyNames) {
								String keyName = f.getRef();
								if(groupByExprsmap.containsKey(keyName)) {
									for(AggregateExpr e : exprs) {
										if(e.isSimpleExpr() && e.isExplicitlyNamed() && keyName.equals(e.getNameString())) {
											String baseTableName = e.getOnlyChild().getNameString(); 
											FieldType bf = baseMap.get(baseTableName);
											// A key with no matching base field is not compared.
											if((bf != null) && !(aggMap.get(keyName).isIgnoreCase() == bf.isIgnoreCase())) {
												throw ConfigExceptionType.AGGREGATION_PRIMARY_KEY_IGNORE_CASE.error(keyName);
											}
											break;
										}
									}
								} else {
									FieldType bf = baseMap.get(keyName); 
									if((bf != null) && !(aggMap.get(keyName).isIgnoreCase() == bf.isIgnoreCase())) {
										throw ConfigExceptionType.AGGREGATION_PRIMARY_KEY_IGNORE_CASE.error(keyName);
									}
								}
							}
						}
						pop();
	
					} else if (ds.getTransform() != null) {
						// Only transforms that do not allow cycles are validated here. Cyclic ones
						// are deferred to validateLateBindings.
						if (!ds.getTransform().isAllowCycle()) {
							validateTransform(ds.getTransform());
						}
					} else {
						throw new IllegalStateException(); // impossible due to schema
					}
				}
				pop();
			}
		}
	}
	
	/**
	 * Ensure parameters to structures that support concurrency are valid. i.e. snap concurrency -- note, do not allow
	 * both periodic publish and snapping tables.
	 * @throws ConfigException
	 */
	@Override
	void validateConcurrency() throws ConfigException{

		//guard
		if(tt.getPublishIntervalMillis() != null && tt.getSnapshotConcurrency() != null && !tt.getSnapshotConcurrency().equals(BigInteger.ZERO)){
			throw ConfigExceptionType.SNAPCONCURRENCY_NOT_SUPPORTED.error(tt.getId(), "can not have both snapshot-concurrency and periodic publish enabled.");
		}
	}

	@Override
	void validateLateBindings() throws ConfigException {
		final DataSources dataSources = LVConfUnmarshalUtil.getDataSources(tt);
		if (dataSources != null) {
			int i = 1; 
			for (DataSources.DataSource ds : dataSources.getDataSource()) {
				push("data-sources/data-source", i++);
				// Handles only enabled transforms that allow cycles. These are the ones
				// validateLinks skipped.
				if(ds.isEnabled() && ds.getTransform() != null) {
					if (ds.getTransform().isAllowCycle()) {
						validateTransform(ds.getTransform());
					}
				}
				pop();
			}
		}
	}
	
	/**
	 * True as soon as any data source, enabled or not, has an aggregation with a query.
	 */
	private boolean isNewAgg() {
		final DataSources dataSources = LVConfUnmarshalUtil.getDataSources(tt);
		if (dataSources != null) {
			for (DataSources.DataSource ds : dataSources.getDataSource()) {
				if(ds.getAggregation() != null && ds.getAggregation().getQuery() != null){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Links a transform's source table and application. A dependency on the source table is added
	 * only for non-cyclic transforms, and the transform application file is recorded as an sbar
	 * dependency of the source table, not of this table.
	 */
	private void validateTransform(final DataSources.DataSource.Transform tf) throws ConfigException {
		push("transform");
		
		final TableConfig tc = ctx.getTable(tf.getTableRef());
		if (!tf.isAllowCycle()) {
			addDependency(tc);
		}
		final File transformAppFile = ctx.findApp(ConfigUtil.getValidModule(tf.getFilename(), tf.getModule()));
		tc.addSbarFileDependency(transformAppFile);
		
		if (tf.isTypecheck()) {
			final App transformApp = ctx.createApp(transformAppFile);
			final Schema outSchema = ApplicationConfig.getOutputStream(transformApp, tf.getOutputStream()).getSchema();
			// The DataIn schema holds the external bookkeeping fields followed by this table's
			// fields, so the transform output may set either.
			Schema dataInSchema = getTransformSchema("DataIn", true);

			//record the set of fields not covered
			ArrayList<Schema.Field> missingFields = validateField(outSchema, dataInSchema, ConfigUtil.getValidModule(tf.getFilename(), tf.getModule()), ConfigExceptionType.OUTPUT_STREAM_HAS_EXTRA_FIELD, ConfigExceptionType.OUTPUT_STREAM_FIELD_TYPE_MISMATCH, false);
			if(0 != missingFields.size()) {
				if(null == tf.getParameters()) {
					tf.setParameters(new ApplicationType.Parameters());
				}
				List<PropertyType> l = tf.getParameters().getParameter();
				PropertyType pt;
				for(Schema.Field f : missingFields) {
					pt = new PropertyType();
					pt.setName("internal.missingField." + f.getName());
					pt.setValue(f.getDataType().getName());
					l.add(pt);
				}
			}
		}
		if(tf.getEmbeddedDependencies() != null){
			int i = 1; 
			for(EmbeddedApplicationType.EmbeddedDependencies.Table et : tf.getEmbeddedDependencies().getTable()){
				push("embedded-dependencies/table", i++);
				// Tables named as embedded dependencies become dependencies of this table.
				addDependency(ctx.getTable(et.getTableRef()));
				pop();
			}
		}
		
		pop();
	}

	private Set<String> getPrimaryKeySet() {
		final Set<String> pk = new HashSet<String>();
		// Assumes the table has a primary key; it is called only on the foreign table of a join.
		for(  IndexType.Field f : LVConfUnmarshalUtil.getPrimryKey(tt).getField()){
			pk.add(f.getRef());
		}
		return pk;
	}

	/*
	 * validates every producer field against the consumer schema and returns the
	 * consumer fields the producer does not have
	 */
	private ArrayList<Schema.Field> validateField(final Schema producerOutputSchema, final Schema consumcerInputSchema, final String sbModuleName, final ConfigExceptionType missingError,
	                                  final ConfigExceptionType typeMismatchError, final boolean fieldFromInputstream) throws ConfigException {
		// Checks every producer field against the consumer schema, then returns the consumer
		// fields that the producer lacks. A field a consumer has and a producer lacks is therefore
		// returned, not reported as an error.
		for (Schema.Field f : producerOutputSchema) {
			validateField(f, consumcerInputSchema, sbModuleName, missingError, typeMismatchError, fieldFromInputstream);
		}
		ArrayList<Schema.Field> missingField = new ArrayList<Schema.Field>();
		for (Schema.Field f : consumcerInputSchema) {
			if (!producerOutputSchema.hasField(f.getName())) {
				missingField.add(f);
			}
		}
		return missingField;
	}

	private void validateField(final Schema.Field field, final Schema schema, final String sbModuleName, final ConfigExceptionType missingError,
	                           final ConfigExceptionType typeMismatchError, final boolean fieldFromInputstream) throws ConfigException {
		if (!schema.hasField(field.getName())) {
			// The module name is shown as a (name) prefix. Nested tuple checks pass null, so only
			// the top level shows it.
			throw missingError.error(null != sbModuleName ? Msg.format("({0}) ", new Object[]{sbModuleName}) : "", field.getName());
		}
		try {
			Schema.Field sField = schema.getField(field.getName());
			if (sField.getDataType() != field.getDataType()) {
				// The two type names are given in opposite orders, depending on whether the
				// checked field comes from an input stream.
				if (fieldFromInputstream) {
					throw typeMismatchError.error(null != sbModuleName ? Msg.format("({0}) ", new Object[]{sbModuleName}) : "", field.getName(), sField
							.getCompleteDataType().getName(), field.getCompleteDataType().getName());
				} else {
					throw typeMismatchError.error(null != sbModuleName ? Msg.format("({0}) ", new Object[]{sbModuleName}) : "", field.getName(), field
							.getCompleteDataType().getName(), sField.getCompleteDataType().getName());
				}
			} else if (sField.getDataType() == DataType.TUPLE) {
				// When both top-level types are TUPLE, the nested fields are compared recursively
				// with the same rules and error types.
				validateField(new Schema(field.getName(), field.getNestedFields()), new Schema(field.getName(), sField.getNestedFields()), null, missingError,
				  typeMismatchError, fieldFromInputstream);
			}
		} catch (TupleException e) {
			throw ConfigExceptionType.UNEXPECTED_ERROR.error(e, new Object[]{e.getMessage()});
		}
	}

	/**
	 * Each target ref must be a table field and may appear only once. Its value is trimmed and
	 * validated against that field's type, using the alert expression check when isAlert is set.
	 */
	protected final void validate(final List<FieldExprType> fieldExprs, final ExpressionValidator ec, final boolean isAlert) throws ConfigException {
		final Set<String> targetFields = new HashSet<String>();
		int i = 1;
		for (FieldExprType fet : fieldExprs) {
			push("field",i++);
			getField(fet.getRef());
			if (!targetFields.add(fet.getRef())) {
				throw ConfigExceptionType.DUPLICATE_TARGET_FIELD.error(fet.getRef());
			}
			if(isAlert){
				ec.validateAlertExpr(fet.getValue().trim(), getField(fet.getRef()).getType());
			}else{
				ec.validate(fet.getValue().trim(), getField(fet.getRef()).getType());
			}
			pop();
		}
	}

	protected ExpressionValidator getInsertExpressionValidator(final boolean includeVariables) {
		// The insert schema uses the input namespace and includes internal fields. With variables,
		// the current schema is added as well.
		ExpressionValidator result = ctx.getNewExpressionChecker(getInsertSchema(true));
		if (includeVariables) {
			Schema schema = getVariablesSchema();
			result.addSchema(schema);
		}
		return result;
	}

	protected ExpressionValidator getUpdateExpressionValidator(final boolean includeVariables) {
		// The update checker sees both the input and old namespaces, so update expressions can
		// compare new and previous values.
		ExpressionValidator result = ctx.getNewExpressionChecker(getInsertSchema(true), getUpdateSchema(true));
		if (includeVariables) {
			Schema schema = getVariablesSchema();
			result.addSchema(schema);
		}
		return result;
	}

	/**
	 * Combines the table's fields without a namespace or internal fields with one field per
	 * declared variable, all under the name current.
	 */
	public Schema getVariablesSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		//add input fields
		Schema.Field[] fieldsFromInput = getSchema(null, false).getFields();
		for(int i=0; i<fieldsFromInput.length; i++) {
			fields.add(fieldsFromInput[i]);
		}
	
		//add variables
		if (null != tt.getVariables()) {
			for (VariableType var : tt.getVariables().getVariable()) {
				fields.add(new Schema.Field(var.getName(), ExpressionValidator.getType(var.getType())));
			}
		}
	
		Schema schema = new Schema(CURRENT_SCHEMA, fields);
		return schema;
	}
	
	
	protected ExpressionValidator getDefaultOldExpressionValidator() {
		return ctx.getNewExpressionChecker(getSchema("Old", true));
	}

	protected Schema getInsertSchema(final boolean includeInternal) {
		return getSchema(INPUT_SCHEMA, includeInternal);
	}
	
	protected Schema getUpdateSchema(final boolean includeInternal) {
		return getSchema(OLD_SCHEMA, includeInternal);
	}
	
	Schema getSchema(final String namespace, final boolean includeInternal){
		// Copies into a List of TypedFieldType because Java generics do not let a List of
		// FieldType be passed where a list of the supertype is expected.
		final List<TypedFieldType> fields = new ArrayList<TypedFieldType>(tt.getFields().getField());
		return ValidationUtil.createSchemaFromFieldTypeList(namespace, includeInternal, fields);
	}
	
	public Schema getTransformSchema(final String namespace, final boolean addOld) {
		final List<Schema.Field> fields = new ArrayList<Schema.Field>();
		// The external bookkeeping fields come first, followed by the table's own fields in
		// declaration order.
		for(FieldType ft : ExternalFields){
			fields.add(new Schema.Field(ft.getName(), ExpressionValidator.getType(ft.getType())));
		}
		for (FieldType ft : tt.getFields().getField()) {
			fields.add(new Schema.Field(ft.getName(), ExpressionValidator.getType(ft.getType())));
		}
		return new Schema(namespace, fields);
	}

	protected void preprocess(final List<FieldExprType> fields) throws ConfigException {
		int i = 1;
		for( FieldExprType fet : fields){
			push("field",i++);
			// Expands a macro in each field expression in place, leaving values that are not
			// macros unchanged.
			final String expr = tryMacroExpansion(fet.getValue());
			if(expr != null) {
				fet.setValue(expr);
			}
			pop();
		}
	}

	private String getKeyString(final DataSources.DataSource.Application a) {
		// Joins the application ref and output stream with a colon, giving keys such as app:out
		// for duplicate detection.
		return a.getApplicationRef() + ":" + a.getOutputStream();
	}

	@SuppressWarnings("unchecked")
	private String rewriteExpression(String exprString, HashSet<String> tableCols) throws ConfigException{
		try{
			if(exprString == null) {
				return exprString;
			}
			SBExpr expr = ExprUtil.parseUnbound(LocatedString.wrap(exprString));
			HashMap<String,SBExpr> tableColReplacements = new HashMap<String,SBExpr>();
			for(  String tableCol : tableCols){
				tableColReplacements.put(tableCol, ExprUtil.parseUnbound(LocatedString.wrap("input."+tableCol)));
			}
			return transformExpr(expr, tableCols, tableColReplacements).getStringRep().replaceAll("#\"input\"", "input");		
		}catch(ExprException expe){
			throw ConfigExceptionType.BAD_EXPRESSION.error(exprString);
		}
	}
	
	/**
	 * A node whose string form equals a column name is swapped for its input-qualified
	 * replacement. Any other node has its children rewritten recursively, but only UnboundExpr
	 * nodes are rebuilt with the new children; other node kinds are returned unchanged.
	 */
	private SBExpr transformExpr(SBExpr sbExpr, HashSet<String> tableCols, HashMap<String,SBExpr> tableColWithDefaultNamingspace) throws ExprException{
		SBExpr ret = sbExpr;

		if(tableCols.contains(ret.getStringRep())){
			ret = tableColWithDefaultNamingspace.get(ret.getStringRep());
		}else{
			List<SBExpr> children = new ArrayList<SBExpr>(sbExpr.getChildCount());
			for(SBExpr child : sbExpr.getChildren()){
				if(tableCols.contains(ret.getStringRep())){
					child = tableColWithDefaultNamingspace.get(ret.getStringRep());	
				}else{
					child = transformExpr(child, tableCols, tableColWithDefaultNamingspace);
				}
				children.add(child);
			}
			if(ret instanceof UnboundExpr){
				UnboundExpr unbound = (UnboundExpr)ret;
				ret = unbound.copyWithDifferentChildren(children);
			}
		}
		return ret;
	}
	
	/**
	 * Prepare an AggregateContext for a given schema
 	 * @param schema
	 * @param groupBy can be null
	 * @return
	 * @throws ExprException
	 */
	public static AggregateContext prepareAggregateContext(Schema schema, List<SBExpr> groupBy) throws ExprException {
		// The context is prepared from the schema with the aggregate flag set. Group-by
		// expressions, when given, are bound in it and marked constant, so they can be referred to
		// directly in the projection.
		AggregateContext aggCtxt = (AggregateContext)ExprUtil.prepareContext(schema, true);
		AggregateExpr[] boundGroupBy = groupBy == null ? null : ExprUtil.bindExprs(groupBy, aggCtxt, false);
		ExprUtil.markExprsConstant(boundGroupBy, aggCtxt);
		return aggCtxt;
	}

	/**
	 * Prepare an AggregateContext for a given schema
 	 * @param schema
	 * @return
	 * @throws ExprException
	 */
	public static AggregateContext prepareAggregateContext(Schema schema) throws ExprException {
		return prepareAggregateContext(schema, null);
    }

	/**
	 * Adds all field names from a given table schema into a given aggregate context.
	 *
	 * @param aggCtxt The aggregate context to add the field names to
	 * @param tableSchema The table schema whose field names to add
	 * @param argTH The tuple handle for {@code tableSchema}
	 */
	public static void addFieldNamesAsConstants(AggregateContext aggCtxt, Schema tableSchema, TupleHandle argTH) {
		for(Schema.Field field : tableSchema.getFields()) {
			// Each schema field is converted to its CType and marked constant in the aggregate
			// context through a field reference on argTH.
			CType type = CUtil.toCType(field);
			aggCtxt.markVariableConstant(new TupleFieldRef(type, argTH, field.getName()));
		}
    }
}
