/*
 * Defines the catalogue of configuration validation errors, each pairing a numeric code with a
 * MessageFormat template, plus the checked exception that carries one of them. Callers build an
 * exception through a constant's error method. Its constructor fetches the template back through
 * the ConfigExceptionResources bundle, using the code as key, and fills the placeholders with the
 * supplied parameters. Location details (object ID, XPath, line, column) start unset and are
 * filled in afterwards through setDetails. toString reports that position only once an XPath has
 * been set.
 */
package com.melnodor.liveview.config;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Each constant's code must be distinct, because the bundle stores templates under the code, so
 * two constants sharing a code could not both get their own message. In templates a doubled single
 * quote prints one quote, so INVALID_TABLE_NAME with the parameter orders yields: Table 'orders'
 * does not exist.
 */
public enum ConfigExceptionType
{
	/*
	 * The next valid code is: 10107
	 */
	INVALID_TABLE_SPACE_REF(10000, "Invalid table space reference ''{0}''"),
	INVALID_EXPRESSION_REF(10001, "Invalid expression reference ''{0}''"),
	INVALID_NOTIFICATION_REF(10002, "Invalid notification reference ''{0}''"),
	INVALID_TABLE_NAME(10003, "Table ''{0}'' does not exist"),
	INVALID_APP_NAME(10004, "Invalid application reference ''{0}''"),
	DUPLICATE_FIELD(10005, "Duplicate field ''{0}''"),
	DUPLICATE_INDEX(10006, "Duplicate index ''{0}''"),
	EXPRESSION_COMPILATION_ERROR(1007, "Expression compilation error: ''{0}''"),
	EXPRESSION_RETURN_TYPE_MISMATCH(10008,"Cannot coerce expression return type ''{0}'' to expected field type ''{1}''"),
	UNEXPECTED_ERROR(10009, "Underlying error ''{0}''"),
	DUPLICATE_TABLE_SOURCE(10010, "Duplicate table source ''{0}''"),
	INVALID_FIELD_REF(10011, "Invalid field reference ''{0}''"),
	DUPLICATE_FIELDCHAIN_KEYMAP(10012, "Primary and secondary keys must be different ''{0}''"),
	DUPLICATE_FIELDCHAIN_KEYDEF(10013, "Duplicate field chain key definition ''{0}''"),
	DUPLICATE_APPLICATION_REF(10014, "Duplicate application ref ''{0}'' outputstream ''{1}''"),
	DUPLICATE_ALERT_CONDITION(10015, "Duplicate alert table ''{0}'' active condition ''{1}''"),
	DUPLICATE_TARGET_FIELD(10016, "Duplicate target field ''{0}''"),
	INVALID_FIELD_NAME(10017, "Invalid or reserved field name ''{0}''"),
	CYCLE_DETECTED(10018, "Cycle detected in graph ''{0}''"),
	ERROR_RESOLVIING_SBAPP(10019, "Underlying SB error while validating app ''{0}'': ''{1}''"),
	DUPLICATE_APP_PARAM_SPECIFIED(10020, "Duplicate param ''{0}'' specified"),
	UNKNOWN_APP_PARAM(10021, "Parameter ''{0}'' does not exist"),
	MISSING_APP_PARAM(10022, "Missing application parameter ''{0}''"),
	UNKNOWN_INPUT_STREAM(10023, "Unknown input stream ''{0}''"),
	ID_MUST_MATCH_FILENAME(10024, "ID must match filename"),
	/**
	 * Parameter {0} is placed straight before the word Outputstream with no space, so the caller's
	 * text is glued to it; passing "App1: " gives App1: Outputstream missing required field 'x'.
	 */
	OUTPUT_STREAM_MISSING_FIELD(10025, "{0}Outputstream missing required field ''{1}''"),
	OUTPUT_STREAM_FIELD_TYPE_MISMATCH(10026, "{0}Outputstream field ''{1}'' of type ''{2}'' should be of type ''{3}''"),
	DUPLICATE_APP_OUTPUT_STREAM(10027, "Duplicate application/outputstream ''{0}''"),
	TABLE_MISSING_FIELD(10028, "Table missing required field ''{0}''"),
	TABLE_FIELD_TYPE_MISMATCH(10029, "Table field ''{0}'' of type ''{1}'' should be of type ''{2}''"),
	DUPLICATE_TABLE_REF(10030, "Duplicate table ref ''{0}''"),
	UNKNOWN_OUTPUT_STREAM(10031, "Unknown outputstream ''{0}'' for app ''{1}''"),
	DUPLICATE_NAMED_EXPR_PARAMETER(10032, "Duplicate named expression parameter ''{0}''"),
	DEPENDENT_OBJECT_INVALID(10033, "Dependent object ''{0}'' is invalid: ''{1}''"),
	XML_PARSING_ERROR(10034, "XML parsing error ''{0}''"),
	NO_TARGET_FOR_FIELD(10035, "No target defined for field ''{0}''"),
	INPUT_STREAM_MISSING_FIELD(10036, "{0}Input stream missing required field ''{1}''"),
	INPUT_STREAM_FIELD_TYPE_MISMATCH(10037, "{0}Inputstream field ''{1}'' of type ''{2}'' should be of type ''{3}''"),
	PK_COLUMN_CANNOT_HAVE_AGG_EXPR(10038,"Primary key column ''{0}'' cannot be the target of an aggregate expression ''{1}''"),
	SBCONF_MERGE_ERROR(10039, "Error merging LiveView and Project SBConf files. Section: ''{0}'', Detail: ''{1}''"),
	ALERT_COLUMN_TYPE_MISMATCH(10040, "Required alert field must be of type ''{0}''"),
	REQUIRED_ALERT_COLUMN_MISSING(10041, "Required alert column ''{0}'' is missing"),
	CANNOT_TARGET_SPECIAL_ALERT_COL(10042, "Cannot reference special alert column ''{0}''"),
	ALERT_PRIMARY_KEY(10043, "Alert table primary key must be ''{0}''"),
	NON_PK_COL_MUST_BE_AGG(10044, "Non-primary key column must be an aggregate expression"),
	CANNOT_CONFLATE_UNLESS_PERIODIC(10046, "Cannot conflate aggregation without setting publish-interval-millis"),
	ALL_PK_COLS_NOT_SPECIFIED(10045, "Must specify expressions for all Primary key columns"),
	CLEAR_CONDITION_FOR_SCHEDULED_ALERTS(10047, "Publish Interval and clear condition must be specified together (scheduled alert)"),
	NO_EXPLICIT_CQS_INTERNAL_ID_INDEX(10048, "Cannot explicitly specify index or primary key on CQSInternalID"),
	PARAMETER_MISSING_FROM_MACRO(10049, "Parameter ''{0}'' not found in macro"),
	NO_REQUIRED_PARAM_AFTER_OPTIONAL(10050, "Cannot have required parameter after optional one"),
	MACRO_PARAMETER_NAME_ISSUE(10051, "Parameter ''{0}'' cannot be a prefix of later parameter ''{1}''"),
	JOIN_MUST_BE_TO_PK(10052, "Join must be to a primary key field of the foreign table"),
	JOIN_KEYS_MUST_MATCH_PK(10053, "Join keys of join must match all primary key fields of foreign table"),
	OUTPUTSTREAM_MUST_BE_PUBLIC(10054, "Application ''{0}'', OutputStream ''{1}'' must be public or marked for Dequeue"),
	INPUTSTREAM_MUST_BE_PUBLIC(10055, "Application ''{0}'', InputStream ''{1}'' must be public or marked for Enqueue"),
	PROJECT_OUT_FOLDER_NOT_WRITABLE(10056, "Project output folder ''{0}'' is not writeable"),
	COULD_NOT_FIND_WRITEABLE_PROJECT_FOLDER(10057, "Could not find a writeable project folder"),
	EXPECTED_RESOURCE_MISSING(10058, "Expected resource ''{0}'' missing"),
	MISSING_TABLE_FIELD(10059, "Output stream field ''{0}'' does not exist in the table"),
	INCOMPATIBLE_TABLE_FIELD(10060, "For field ''{0}'', Output stream type ''{1}'' is not compatible with table field type ''{2}''"),
	NO_INSERT_UPDATE_RULES_ON_PRIMARY_KEY(10061, "Primary key may not have insert or update rules."),
	JDBC_DATASOURCE_NOT_FOUND(10062, "data-source ''{0}'' was not found in sbd.sbconf."),
	INVALID_SQL_EXPRESSION(10063, "SQL expression ''{0}'' is not valid."),
	VARIABLE_NAME_RESERVED_WORD(10064,"Invalid or reserved variable name ''{0}''"),
	VARIABLE_NAME_DUPLICATE(10065,"Duplicate variable name ''{0}''"),
	INVALID_VARIABLE_REF(10066,"Invalid variable reference ''{0}''"),
	ONLY_ONE_OF_FIELD_VARIABLE(10067, "Rule can affect a field or a variable, but not both."),
	AT_LEAST_ONE_OF_FIELD_VARIABLE(10068, "Rule must affect a field or a variable."),
	BAD_FILENAME_IN_SBD_SBCONF(10069,"Invalid file or directory reference in sbd.sbconf ''{0}''"),
	ONLY_ONE_PREPROCESSOR_CHAIN(10070,"Only one preprocessor-chain element is allowed."),
	ONLY_ONE_DATA_SOURCES(10071,"Only one data-sources element is allowed."),
	OUTPUT_STREAM_HAS_EXTRA_FIELD(10072, "{0}Outputstream has extra field ''{1}''"),
	UNSUPPORTED_FIELD_TYPE(10073, "The field ''{0}'' could not be imported from schema ''{1}'' because it is an unsupported type in LiveView"),
	SNAPCONCURRENCY_NOT_SUPPORTED(10074,"{0} {1} This is not supported."),
	BAD_EXPRESSION(10075, "Bad expression : {0}."),
	ONLY_AGG_EXPRESSION(10076, "Only aggregate expressions allowed in projection: {0}"),
	SBCONF_VALIDATION_ERROR(10077, "Validation error in LiveView project SBConf file"),
	SCHEMA_NOT_FOUND(10078, "Could not find schema ''{0}'' in ''{1}.''"),
	NO_PRIMARY_KEY(10079, "Table must have a primary key"),
	ID_NOT_VALID(10080, "Table ID ''{0}'' has invalid characters."),
	AGGREGATION_REQUIRES_PRIMARY_KEYS(10081, "Aggregate tables must have a primary key defined."),
	EITHER_FIELDS_OR_IMPORTED_SCHEMA_REQUIRED(10082, "Either Fields or an Import Schema is required."),
	OUTPUTSTREAM_NAME_IS_RESERVED(10083, "The sbapp referenced, ''{0}'' contains an output stream with the reserved word ''{1}'' as a name."),
	AGGREGATION_PRIMARY_KEY_IGNORE_CASE(10084, "The case sensitivity for the primary key must match the base table case sensitivity: {0}"),
	CANTHAVEPERSISTANDPEERRECOVERY(10085, "Can not specify both persist folder {0} and peer URI list {1}"),
	/**
	 * These wrapped entries only surround their single parameter with quotes and spaces, so the
	 * whole message text comes from the caller; passing msg produces  'msg' .
	 */
	QUERY_PIVOT_CLAUSE_SHOULD_ONLY_HAVE_AGGREGATE_EXPRESSIONS_LV_WRAPPED(10086, " ''{0}'' "),
	QUERY_PIVOT_VALUES_VALIDATION_LV_WRAPPED(10087, " ''{0}'' "),
	QUERY_PIVOT_COLUMN_NAME_VALIDATION_LV_WRAPPED(10088, " ''{0}'' "),
	QUERY_PIVOT_VALUES_VALIDATION_INCOMPATIBLE_LITERAL_DATA_TYPE_LV_WRAPPED(10089, " ''{0}'' "),
	QUERY_PIVOT_ALIAS_CONFLICT_LV_WRAPPED(10090, " ''{0}'' "),
	QUERY_PIVOT_VALUES_INVALID_TEST_EXPRESSION_LV_WRAPPED(10091, " ''{0}'' "),
	QUERY_PIVOT_INVALID_STREAMBASE_IDENTIFIER_LV_WRAPPED(10092, " ''{0}'' "),
	QUERY_PIVOT_COLUMN_MISSING_LV_WRAPPED(10093, " ''{0}'' "),
	QUERY_PIVOT_AGG_EXPRESSION_VALIDATION_LV_WRAPPED(10094, " ''{0}'' "),
	QUERY_PIVOT_VALUES_EXPRESSION_VALIDATION_LV_WRAPPED(10095, " ''{0}'' "),
	QUERY_PIVOT_EMPTY_VALUES_OR_AGGEXPR_NOT_ALLOWED(10097, " Pivot clause and values clause cannot be empty "),
	QUERY_PIVOT_ATLEAST_PROJECTION_OR_PIVOT_AND_VALUES_REQUIRED(10098,"Atleast (projection) or (pivot and values) clause required for the query element"),
	TABLE_NAME_CANNOT_BE_USED(10099, "Table name ''{0}'' cannot be used as it is invalid"),
	/**
	 * A lone pair of single quotes marks quoted literal text in MessageFormat and is itself
	 * dropped, so '*' here prints as a bare asterisk; the same applies to 'VALUES' and 'PIVOT'
	 * below.
	 */
	QUERY_PIVOT_ONLY_STAR_ALLOWED(10100, "Pivot queries can only have '*' in the projection"),
	RESERVED_WORDS_NOT_ALLOWED_FOR_TABLE_NAMES(10101, "Table name ''{0}'' cannot be used as it is reserved word for the Liveview server"),
	QUERY_MISSING_PROJECTION(10102, "Missing projection"),
	QUERY_PIVOT_VALUES_CLAUSE_NOT_ALLOWED_WITH_NON_PIVOT_QUERY(10103, "'VALUES' clause can only be present with 'PIVOT' clause in a pivot query"),
	INVALID_MODULE_NAME(10104, " ''{0}'' "),
	ONLY_ONE_AUTOINCR_FIELD(10105, "Only one auto increment primary key field can be specified"),
	AUTOINCR_FIELD_MUSTBE_LONG(10106, "Auto increment field must be a long: {0}"),
	/**
	 * The lone semicolon ends the constant list, so new constants go above it; the trailing comma
	 * before it is legal Java.
	 */
	;

	private final int code;
	private final String template;
	/**
	 * Copied into each ConfigException. Every constant listed here uses the two-argument
	 * constructor, so all of them currently carry the default value set there.
	 */
	private final String xmlEditorErrorType;
	
	/**
	 * Lets a constant carry an editor error type other than the default one.
	 */
	ConfigExceptionType(int code, String template, String xmlEditorErrorType)
	{
		this.code = code;
		this.template = template;
		this.xmlEditorErrorType = xmlEditorErrorType;
	}
	ConfigExceptionType(int code, String template)
	{
		this(code, template, "cvc-complex-type.4");
	}
	
	/**
	 * Package-private accessors that ConfigExceptionResources reads when it builds its key/value
	 * table.
	 */
	int getCode()
	{
		return code;
	}
	String getTemplate()
	{
		return template;
	}
	
	/**
	 * Factory method for ConfigExceptionType with a cause
	 * @param cause
	 * @param params
	 * @return ConfigException
	 */
	public ConfigException error(Throwable cause, Object ... params)
	{
		// When the first argument is a Throwable, Java overload resolution picks this more
		// specific overload over the varargs-only one. That Throwable then becomes the cause
		// rather than a message parameter; error(e) alone gives a cause with no parameters.
		return new ConfigException(this, cause, params);
	}
	
	/**
	 * Factory method for ConfigExceptionType without a cause
	 * @param params
	 * @return ConfigException
	 */
	public ConfigException error(Object ... params)
	{
		// No cause is attached here, so getCause stays null unless initCause is called later.
		return new ConfigException(this, params);
	}
	
	/**
	 * Configuration exception for errors encountered during the configuration validation process.
	 */
	public static class ConfigException extends Exception
	{
		private static final long serialVersionUID = 7563452776744753110L;
		private final String xmlEditorErrorType;
		private final Object[] params;
		private final ConfigExceptionType type;
		/**
		 * xpath and id stay null until setDetails runs; toString and getXPathPosition treat null
		 * as meaning no location is known.
		 */
		private String xpath;
		/**
		 * Both constructors set line and col to 1, which is what the getters return before
		 * setDetails supplies real values.
		 */
		private int line;
		private int col;
		private String id;
		
		private ConfigException(ConfigExceptionType type, Throwable cause, Object ... params) 
		{
			// The message is formatted inside the super call, before any field is set, so it is
			// fixed at construction; later setDetails calls never change getMessage, and only
			// toString adds the location.
			super(ConfigException.formatMessage(type, params), cause);
			// Chained assignment sets col to 1 and then line to the same value, as a placeholder
			// position.
			this.line = col = 1;
			this.xmlEditorErrorType = type.xmlEditorErrorType;
			this.params = params;
			this.type = type;
		}
		private ConfigException(ConfigExceptionType type, Object ... params)
		{
			super(ConfigException.formatMessage(type, params));
			this.line = col = 1;
			this.xmlEditorErrorType = type.xmlEditorErrorType;
			this.params = params;
			this.type = type;
		}
		private static String formatMessage(ConfigExceptionType type, Object [] params)
		{
			// Loads the bundle by class name for the default locale, takes the template stored
			// under the code's decimal text (e.g. "10003"), and formats it. MessageFormat ignores
			// surplus params and leaves a placeholder such as {1} as literal text when too few are
			// passed.
			return MessageFormat.format(ResourceBundle.getBundle(ConfigExceptionResources.class.getName()).getString(String.valueOf(type.getCode())), params);
		}
		
		/**
		 * Overwrites all four location fields at once; passing a null xpath keeps toString from
		 * printing the position, even if line and col are set.
		 */
		void setDetails(String id, String xpath, int line, int col)
		{
			this.id = id;
			this.xpath = xpath;
			this.line = line;
			this.col = col;
		}
		
		/**
		 * Return the Xpath Position, if available, otherwise null
		 */
		public String getXPathPosition()
		{
			return this.xpath;
		}
		
		/**
		 * @return the line the error was generated from
		 */
		public int getLineNumber()
		{
			return this.line;
		}
		
		/**
		 * @return the column the error was generated from
		 */
		public int getColumnNumber()
		{
			return this.col;
		}
		
		/**
		 * @return XMLEditor Error type
		 */
		public String getXmlEditorErrorType()
		{
			return this.xmlEditorErrorType;
		}
		
		/**
		 * @return Object ID in which the error occurred, if any
		 */
		public String getId()
		{
			return id;
		}
		
		/**
		 * @return Parameter values used to format the message template
		 */
		public Object[] getParams()
		{
			// Returns the same array the constructor received, not a copy, so changes to it are
			// seen through every reference.
			return params;
		}
		
		/**
		 * @return ConfigExceptionType indicating the underlying type of error.
		 */
		public ConfigExceptionType getType()
		{
			return type;
		}

		/**
		 * @return detailed message
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			if(id != null)
			{
				sb.append("In object ").append(id).append(", ");
			}
			sb.append(super.getMessage());
			// Line and column are printed only alongside an XPath, so the constructors'
			// placeholder position of 1, 1 never appears on its own.
			if(xpath != null)
			{
				sb.append(". (Line: ").append(getLineNumber());
				sb.append(", Col: ").append(getColumnNumber());
				sb.append(", Xpath: ").append(xpath).append(" )"); 
			}
			return sb.toString();
		}
	}
}
