/*
 * Maps LiveView models to rows of one relational table through JDBC, building that table and its
 * SQL text from a StorageSchema. start() must run before any CRUD call: it may shorten the table
 * name to fit the database, creates the table when it is absent, then builds the insert,
 * select-max, select-by-GUID, update-by-GUID and delete-by-GUID strings that later calls reuse.
 * Writes bind the schema's system fields in schema order, then an optional serialized content
 * column; reads rebuild a model either from those fields or by parsing the content column.
 * importData runs many creates and saves on one connection under a savepoint, and the static type
 * mappings and value modifiers are shared by every instance.
 */
package com.melnodor.liveview.server.persistence.store.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.serverdatautility.ServerUtilityDataProvider;
import com.melnodor.liveview.server.core.Util;
import com.melnodor.liveview.server.persistence.DataStatus;
import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.StorageSchema;
import com.melnodor.liveview.server.persistence.ldm.util.Util_LDM;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.ImportedBaseModel;
import com.melnodor.liveview.server.persistence.model.util.DataConverter;
import com.melnodor.liveview.server.persistence.model.util.GetSetBasedPropertyAccessor;
import com.melnodor.liveview.server.persistence.model.util.ModelCloner;
import com.melnodor.liveview.server.persistence.model.util.ModelPropertyAccessor;
import com.melnodor.liveview.server.persistence.model.util.datamojo.DataTypeModifier;
import com.melnodor.liveview.server.persistence.model.util.datamojo.DataTypeModifierCatalog;
import com.melnodor.liveview.server.persistence.model.util.datamojo.DataTypeModifierCatalogImpl;
import com.melnodor.liveview.server.persistence.model.util.datamojo.ServerDataModifier;
import com.melnodor.liveview.server.persistence.search.SearchCondition;
import com.melnodor.liveview.server.persistence.search.SearchQuery;
import com.melnodor.liveview.server.table.jdbc.JDBCTableUtil;
import com.melnodor.liveview.server.util.StringMangler;
import org.apache.commons.io.IOUtils;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services the LiveView related CRUD operations based on a JDBC based storage.
 */
public abstract class JDBCModelPersistor implements IJDBCModelPersistor {
	/**
	 * Resource type of the stored models: its class is instantiated when rows have no content
	 * column, it is stamped on loaded models, and it names the entity in log and error text.
	 */
	protected ResourceType type;

	/**
	 * Produces the model instance that create and save change and store, in place of the one the
	 * caller passed in.
	 */
	protected ModelCloner modelCloner;

	/**
	 * Reads and writes model properties by schema field name; the non-deprecated constructors
	 * register the static BigDecimal modifiers on it when it is a GetSetBasedPropertyAccessor.
	 */
	protected ModelPropertyAccessor propertyAccessor;

	/**
	 * When non-null, every operation takes a connection from it and hands it back afterwards; when
	 * null, getConnection falls back to the connection field.
	 */
	protected DataSourceInfo dataSourceInfo;

	/**
	 * Table layout: storage name, system fields, primary and identity keys, and an optional
	 * content column. alterSchemaStorageName may replace the storage name, so all SQL text has to
	 * be built after that step.
	 */
	protected StorageSchema schema;

	/**
	 * Lists the tables already present in the database so checkIfTableExists can decide whether
	 * CREATE TABLE is needed.
	 */
	protected JDBCTableUtil utility = new JDBCTableUtil();

	/**
	 * Read by getConnection only when dataSourceInfo is null; releaseConnection does not hand this
	 * one back or close it.
	 */
	@Deprecated
	protected Connection connection;

	private Logger LOGGER = LoggerFactory.getLogger(JDBCModelPersistor.class);

	/**
	 * Built by prepareInsertStatement; null until start() or printStatements has run.
	 * recordCreationHelper binds its placeholders in the same column order.
	 */
	protected String sqlInsertStatement;

	/**
	 * MAX over the identity-key column of the whole table, built by prepareSelectMaxStatement.
	 */
	protected String sqlSelectMax;

	/**
	 * Updates every system field except the primary and identity keys, plus the content column
	 * when the schema allows it, for the row whose primary key matches the last placeholder.
	 */
	protected String sqlUpdateStatementUsingGUID;

	/**
	 * Returns the system fields and, when present, the content column for the row whose primary
	 * key equals the single placeholder.
	 */
	protected String sqlSelectStatementUsingGUID;
	
	/**
	 * Deletes the row whose primary key equals the single placeholder.
	 */
	protected String sqlDeleteStatementUsingGUID;
	
	protected Long sequenceStart = 1l;
	protected Long sequenceIncrementFactor = 1l;
	
	
	/**
	 * Shared by all persistors: once one instance has checked the database's table-name limit,
	 * later instances take the cached maxTableNameLengthGlobal instead of reading metadata again.
	 */
	private static AtomicBoolean boolDBInfoFetched = new AtomicBoolean(false);
	
	/**
	 * Table-name length limit worked out by the first alterSchemaStorageName call; a value of 0 or
	 * less leaves storage names unchanged.
	 */
	private static int maxTableNameLengthGlobal;

	/**
	 * SQL keywords and punctuation joined by the statement builders below; spacing inside the
	 * generated SQL comes only from these tokens.
	 */
	private final String TOKEN_ROUND_BRACKET_OPEN = "(";

	private final String TOKEN_ROUND_BRACKET_CLOSE = ")";

	private final String TOKEN_COMMA = ",";

	private final String TOKEN_SPACE = " ";

	private final String TOKEN_COMMA_SPACE = ", ";

	private final String TOKEN_VALUES = "VALUES";

	private final String TOKEN_INSERT = "INSERT";

	private final String TOKEN_INTO = "INTO";

	private final String TOKEN_SELECT = "SELECT";

	private final String TOKEN_FROM = "FROM";

	private final String TOKEN_WHERE = "WHERE";

	private final String TOKEN_QUESTION_MARK = "?";

	private final String TOKEN_EQUAL = "=";

	private final String TOKEN_UPDATE = "UPDATE";

	private final String TOKEN_SET = "SET";

	private final String TOKEN_DELETE = "DELETE";

	private final String TOKEN_VALUE_PLACE_HOLDER = " = ?";

	private final String TOKEN_CREATE_TABLE = "CREATE TABLE ";

	private final String TOKEN_PRIMARY_KEY = "PRIMARY KEY";
	
	private final String TOKEN_MAX = "MAX";
	
	private final String TOKEN_AND = "AND";
	
	private final String TOKEN_OR = "OR";

	/**
	 * Database type patterns whose length parameter is filled in when the table is created.
	 */
	protected static final String PATTERN_LONG_VARBINARY = "LONG VARBINARY(%s)";
	/**
	 * The %s is filled by getDBCompatibleType; a suggestion is recognised as one of these patterns
	 * by comparing its whole text, ignoring case, with the constant.
	 */
	protected static final String PATTERN_VARBINARY = "VARBINARY(%s)";
	
	/**
	 * When true, importData activates the added and updated resources after a successful commit.
	 */
	private boolean activateOnImport = false;
	
	/**
	 * Told about the imported models after a successful import; null when one of the five-argument
	 * constructors was used.
	 */
	private JDBCPersistentStore parentStore;
	
	/**
	 * Java type to candidate SQL type names in order of preference. Enum types have no entry and
	 * fall back to the String list in getDataType.
	 */
	private static Map<Class<?>, List<String>> standardMappings = new HashMap<>();
	/**
	 * Value converters used by convertDataType when reading rows, and registered on the property
	 * accessor by customizePropertyAccessor.
	 */
	private static Set<DataTypeModifier<?, ?>> knownModifiers = new HashSet<>();

	static {
		/*
		 * Suggested database types per Java type, tried in the given order.
		 */
		addStandardMapping(Integer.class, "INT", "INT4", "NUMBER(10)");
		// An entry with one name either matches the database's reported type names or leaves the
		// field unmapped, which makes getDataType throw.
		addStandardMapping(Boolean.class, "BOOLEAN");
		addStandardMapping(Byte.class, "TINYINT", "NUMBER(3)");
		addStandardMapping(Short.class, "SMALLINT", "NUMBER(5)");
		addStandardMapping(Long.class, "BIGINT", "NUMBER(19)", "NUMERIC");
		addStandardMapping(Double.class, "DOUBLE");
		addStandardMapping(Float.class, "REAL");
		addStandardMapping(Date.class, "TIMESTAMP");
		// Strings and enums get a fixed 256-character column, so longer values depend on how the
		// database treats overflow.
		addStandardMapping(String.class, "VARCHAR(256)", "VARCHAR2(256)");
		// BLOB and BYTEA are used as written; the two VARBINARY patterns only become usable column
		// types after a length is substituted.
		addStandardMapping(Content.class, "BLOB", "BYTEA", PATTERN_LONG_VARBINARY, PATTERN_VARBINARY);
		
		// JDBC maps NUMERIC and NUMBER columns to BigDecimal, so a Long or Integer field read back
		// from such a column needs narrowing to the declared type.
		knownModifiers.add(new ServerDataModifier<BigDecimal, Long>(inData -> inData.longValue(),
				BigDecimal.class, Long.class));
		knownModifiers.add(new ServerDataModifier<BigDecimal, Integer>(inData -> inData.intValue(),
				BigDecimal.class, Integer.class));
	}

	/**
	 * No database access happens here; the table and SQL text are prepared only when start() is
	 * called.
	 */
	public JDBCModelPersistor(ResourceType resourceType, ModelCloner modelCloner, ModelPropertyAccessor propertyAccessor,
			final DataSourceInfo dataSourceInfo, StorageSchema schema) {
		this.type = resourceType;
		this.modelCloner = modelCloner;
		this.propertyAccessor = propertyAccessor;
		this.dataSourceInfo = dataSourceInfo;
		this.schema = schema;
		// Runs after propertyAccessor is assigned because it inspects and updates that accessor.
		customizePropertyAccessor();
	}
	
	public JDBCModelPersistor(ResourceType resourceType, ModelCloner modelCloner, ModelPropertyAccessor propertyAccessor,
			final DataSourceInfo dataSourceInfo, StorageSchema schema, boolean activateOnImport, JDBCPersistentStore parentStore) {
		// Reuses the basic constructor so the accessor customisation also happens on this path.
		this(resourceType, modelCloner, propertyAccessor, dataSourceInfo, schema);
		this.activateOnImport = activateOnImport;
		this.parentStore = parentStore;
	}

	/**
	 * This form keeps a raw connection and leaves dataSourceInfo null, so releaseConnection never
	 * returns it; it also skips customizePropertyAccessor, so the BigDecimal modifiers are not
	 * registered on the accessor.
	 */
	@Deprecated
	public JDBCModelPersistor(ResourceType resourceType, ModelCloner modelCloner, ModelPropertyAccessor propertyAccessor,
			Connection connection, StorageSchema schema) {
		this.type = resourceType;
		this.modelCloner = modelCloner;
		this.propertyAccessor = propertyAccessor;
		this.connection = connection;
		this.schema = schema;
	}

	/**
	 * Order matters: createStorage may rename the table, and every prepared SQL string embeds the
	 * table name, so the strings must be built afterwards.
	 */
	@Override
	public void start() throws LiveViewException {
		createStorage();
		prepareStrStatements();
	}

	protected void createStorage() throws LiveViewException {
		// Shortens the storage name first so that the existence check and CREATE TABLE both use
		// the name all later SQL will use.
		alterSchemaStorageName();
		Statement statement = null;
		Connection conn = null;

		try {
			conn = getConnection();
			// An existing table is used as it is; its columns are not compared with the schema.
			if (checkIfTableExists(conn) == true) {
				return;
			} else {
				LOGGER.debug(String.format("Creating table '%s' for '%s' ", schema.getStorageName().toUpperCase(), type));
				statement = conn.createStatement();
				String createStatement;
				// Each column type is probed through database metadata while this text is built,
				// so building it opens further connections.
				createStatement = getCreateStatement();
				LOGGER.trace(createStatement);
				statement.execute(createStatement);
				LOGGER.debug(String.format("Created table '%s' for '%s' ", schema.getStorageName().toUpperCase(), type));
			}

		} catch (SQLException e) {
			// Any SQL failure, whether during CREATE or the statement setup, surfaces as a
			// table-creation error carrying the uppercased table name.
			throw LiveViewExceptionType.ERROR_CREATING_PERSISTENT_STORE_TABLE.error(e, schema.getStorageName().toUpperCase(),
					type.toString(), "JDBC Persistent Store", e.getMessage());
		} finally {
			// Close the statement
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					throw LiveViewExceptionType.JDBC_STATEMENT_CLOSE.error(e,
							String.format("Unable to close statement used for creating table for %s", type.toString()));
				}
			}
			// Returns the connection to the data source whether the table was created, already
			// existed or creation failed.
			releaseConnection(conn);
		}

	}

	/**
	 * Each builder reads only the schema, so their order among themselves does not matter, but all
	 * of them rely on the storage name already being final.
	 */
	private void prepareStrStatements() {
		prepareInsertStatement();
		prepareSelectMaxStatement();
		prepareSelectStatements();
		prepareUpdateStatements();
		prepareDeleteStatements();
	}

	/**
	 * Picks a column type by probing the database's supported type names, first with the field's
	 * own Java type list and, for enums, with the String list. A Character field, for example, has
	 * no entry, so getDBCompatibleType gets null, returns null, and this method throws
	 * IllegalArgumentException.
	 */
	protected String getDataType(StorageSchema.Field field) {
		String selectedDataType = null;
		List<String> suggestedTypes = null;
		
		boolean notFound = false;
		
		try {
			suggestedTypes = standardMappings.get(field.getDataType());
			// A null suggestion list is passed through; getDBCompatibleType then returns null
			// rather than failing.
			selectedDataType = getDBCompatibleType(field, suggestedTypes);
			if(selectedDataType == null) {
				// Enums are stored through String.valueOf in convertValueToStoreToDb, so they need
				// a text column.
				if(field.getDataType().isEnum())  {
					/*
					 * The last attempt.Because we treat enum as string.  
					 */
					suggestedTypes = standardMappings.get(String.class);
					selectedDataType = getDBCompatibleType(field, suggestedTypes);
				}
				
				/*
				 * Still can't find,give up.  
				 */
				if(selectedDataType == null) {
					notFound = true;
				}
			}
		} catch (SQLException | LiveViewException e) {
			// Metadata or connection failures are reported the same way as an unmapped type,
			// through the IllegalArgumentException below.
			notFound = true;
		} 
		
		if(notFound)  {
			/*
			 * No mapping in "standardMappings" fits this field.
			 */
			throw new IllegalArgumentException(String.format(
					"The datatype[%s] of %s in %s is not known", field.getDataType().getName(), field.getName(), type.toString()));
		}
		
		return selectedDataType;
	}
	
	/**
	 * This checks every type that is suggested as the possible one on the
	 * column and if it exists in db meta data, then it is selected.
	 * {@link #getDataType(StorageSchema.Field)} method doesn't have enough intelligence
	 * to determine which type maps with what length/precision. So it was
	 * delegated here.
	 * 
	 * @param field
	 * @param suggestedTypes
	 * @return the selected database type, or <code>null</code> if none fits
	 * @throws LiveViewException
	 * @throws SQLException
	 */
	protected String getDBCompatibleType(StorageSchema.Field field, List<String> suggestedTypes) throws LiveViewException,
			SQLException {
		// Opens its own connection for each call and releases it in the finally block, so callers
		// need not hold one.
		Connection conn = getConnection();
		DatabaseMetaData dbMeta = conn.getMetaData();
		// The product name is read only for the VARBINARY length choice further down.
		String productName = dbMeta.getDatabaseProductName();
		ResultSet resultSet = null;
		
		String finalDecision = null;
		

		/*
		 * Suggested types that the database supports, in the order of suggestion,
		 * mapped to the precision reported by the database. The first one is selected.
		 */
		Map<String, String> potential = new LinkedHashMap<>();
		try {
			if (suggestedTypes != null) {
				// The getTypeInfo result is fetched again for every suggestion because each scan
				// walks it to its end or to a match; the previous result set is closed first.
				for (String suggestion : suggestedTypes) {
					if (resultSet != null) {
						resultSet.close();
					}
					resultSet = dbMeta.getTypeInfo();
					while (resultSet.next()) {
						String fetched = resultSet.getString("TYPE_NAME");
						String precision = resultSet.getString("PRECISION");
						/*
						 * Strip the paranthesis,like ignoring "(10)" from "NUMBER(10)",
						 * as it may not be necessary. OK..-ish move.
						 */
						int paramRoundBracket = suggestion.indexOf('(');
						// Drops any parameter part before comparing: "NUMBER(10)" becomes "NUMBER"
						// and "LONG VARBINARY(%s)" becomes "LONG VARBINARY"; a suggestion without
						// '(' is only trimmed.
						String trimmedSuggestion = suggestion
								.substring(0, paramRoundBracket != -1 ? paramRoundBracket : suggestion.length()).trim();

						// Together the two tests amount to a case-insensitive equality with
						// TYPE_NAME; the first matching metadata row stores the untrimmed
						// suggestion with that row's PRECISION, then the scan moves to the next
						// suggestion.
						if (trimmedSuggestion.toLowerCase().startsWith(fetched.toLowerCase())
								&& trimmedSuggestion.equalsIgnoreCase(fetched)) {
							potential.put(suggestion, precision);
							break;
						}
					}
				}
				if (potential.size() > 0) {

					if (potential.size() > 1) {
					}
					if (finalDecision == null) {
						// The LinkedHashMap keeps suggestion order, so the first entry is the
						// earliest suggestion the database supports. For Long on a database
						// reporting NUMBER but not BIGINT, the result is "NUMBER(19)" with its
						// parentheses kept.
						finalDecision = potential.entrySet().iterator().next().getKey();
					}

					// Length order for the pattern types: a field-specific length from
					// getLengthToPassAsParam, then the configured property, then the precision the
					// database reported for that type.
					if (finalDecision.trim().equalsIgnoreCase(PATTERN_LONG_VARBINARY)) {
						
						String len = getLengthToPassAsParam(field, PATTERN_LONG_VARBINARY);
						if(len == null) {
							if(LiveViewProperties.SecondaryStorage.JDBC_LONG_VARBINARY_LENGTH != null) {
								len = LiveViewProperties.SecondaryStorage.JDBC_LONG_VARBINARY_LENGTH;
							} else {
								len = potential.get(PATTERN_LONG_VARBINARY);
							}
						}
						// With JDBC_LONG_VARBINARY_LENGTH set to "1000", for example, the result
						// is "LONG VARBINARY(1000)".
						finalDecision = String.format(finalDecision, len);
					} else if (finalDecision.toLowerCase().trim().equalsIgnoreCase(PATTERN_VARBINARY)) {
						
						// Same three-step length choice as above, with an extra step for SQL
						// Server before the database precision is used.
						String len = getLengthToPassAsParam(field, PATTERN_VARBINARY);
						if(len == null) {
							if(LiveViewProperties.SecondaryStorage.JDBC_VARBINARY_LENGTH != null) {
								len = LiveViewProperties.SecondaryStorage.JDBC_VARBINARY_LENGTH;
							} else if ("Microsoft SQL Server".equalsIgnoreCase(productName)) {
								/*
								 * 2GB is the length specifier for MSSQL.(MAX)
								 */
								len = "MAX";
							} else {
								len = potential.get(PATTERN_VARBINARY);
							}
						}
						// The substituted length becomes part of the CREATE TABLE text as is; no
						// numeric validation happens here.
						finalDecision = String.format(finalDecision, len);
					}
				}
			}
		} finally {
			// Closes whichever result set was fetched last and releases the connection even when a
			// metadata call failed.
			if(resultSet != null) {
				resultSet.close();
			}
			releaseConnection(conn);
		}

		// Null when suggestedTypes is null or when the database reports none of the suggestions.
		return finalDecision;
	}
	
	/**
	 * Per-field length hook for the VARBINARY patterns; null, as here, makes getDBCompatibleType
	 * fall back to configuration or the database precision.
	 */
	protected String getLengthToPassAsParam(StorageSchema.Field field, String pattern) {
		return null;
	}

	/**
	 * Returns the SQL statement that can be used for creating a persistent
	 * store table.
	 * 
	 * @return the create table statement
	 */
	protected String getCreateStatement() {
		// Example: storage name "lv_alerts", system fields GUID (String, primary key) and ID
		// (Long), content "data", on a database supporting VARCHAR, BIGINT and BLOB gives "CREATE
		// TABLE LV_ALERTS (GUID VARCHAR(256) PRIMARY KEY, ID BIGINT, DATA BLOB)".
		StringBuilder sb = new StringBuilder(TOKEN_CREATE_TABLE);
		sb.append(schema.getStorageName().toUpperCase()).append(TOKEN_SPACE).append(TOKEN_ROUND_BRACKET_OPEN);
		Iterator<StorageSchema.Field> fieldsIterator = this.schema.getSystemFields().iterator();

		while (fieldsIterator.hasNext()) {
			StorageSchema.Field field = fieldsIterator.next();
			// Column names are uppercased here and in every other statement builder, so DDL and
			// DML refer to the same columns.
			sb.append(field.getName().toUpperCase());
			sb.append(TOKEN_SPACE); // It is mandatory for the sql grammar
			String dataType = getDataType(field);
			LOGGER.debug("Field '{}' <---> DBDataType '{}'", field.getName(), dataType);
			sb.append(dataType.toUpperCase());
			// Identity comparison: the primary key must be the very Field object held in the
			// system-field list, not merely an equal one.
			if (this.schema.getPrimaryKey() == field) {
				// PRIMARY KEY
				sb.append(TOKEN_SPACE).append(TOKEN_PRIMARY_KEY);
			}
			// The separator after the last system field is left out only when no content column
			// follows it.
			if(!fieldsIterator.hasNext() && this.schema.getContentField() == null) {
				continue;
			}
			sb.append(TOKEN_COMMA_SPACE);
		}
		if (this.schema.getContentField() != null) {
			String contentField = this.schema.getContentField().toUpperCase();
			// The content column is typed through a temporary field of type Content with an empty
			// name, so getLengthToPassAsParam sees an empty name for it.
			String contentDataType = getDataType(new StorageSchema.Field("", Content.class));
			LOGGER.debug("Field '{}' <---> DBDataType '{}'", contentField, contentDataType);
			// Unlike system-field types, the content type is appended without uppercasing.
			sb.append(contentField).append(TOKEN_SPACE).append(contentDataType);
		}
		sb.append(TOKEN_ROUND_BRACKET_CLOSE);

		return sb.toString();
	}

	/**
	 * Example: system fields GUID, ID, NAME plus content DATA on table T give "INSERT INTO T(GUID,
	 * ID, NAME, DATA) VALUES(?, ?, ?, ?)"; the placeholder count follows fieldCnt so it always
	 * equals the column count.
	 */
	protected void prepareInsertStatement() {
		StringBuilder sb = new StringBuilder();

		sb.append(TOKEN_INSERT).append(TOKEN_SPACE).append(TOKEN_INTO).append(TOKEN_SPACE);
		sb.append(this.schema.getStorageName().toUpperCase());

		sb.append(TOKEN_ROUND_BRACKET_OPEN);
		sb.append(
				this.schema.getSystemFields().stream().map(field -> field.getName().toUpperCase()).collect(Collectors.joining(TOKEN_COMMA_SPACE)));
		
		int fieldCnt = this.schema.getSystemFields().size();
		if (this.schema.getContentField() != null) {
			sb.append(TOKEN_COMMA_SPACE).append(this.schema.getContentField().toUpperCase());
			fieldCnt++;
		}
		sb.append(TOKEN_ROUND_BRACKET_CLOSE).append(TOKEN_SPACE).append(TOKEN_VALUES).append(TOKEN_ROUND_BRACKET_OPEN);
		sb.append(String.join(TOKEN_COMMA_SPACE, Collections.nCopies(fieldCnt, TOKEN_QUESTION_MARK)));
		sb.append(TOKEN_ROUND_BRACKET_CLOSE);

		sqlInsertStatement = sb.toString();
	}

	/**
	 * Example: fields GUID (primary key) and NAME with content DATA on table T give "SELECT GUID,
	 * NAME, DATA FROM T WHERE GUID = ?".
	 */
	protected void prepareSelectStatements() {
		StringBuilder sbForGUID = new StringBuilder();

		sbForGUID.append(TOKEN_SELECT).append(TOKEN_SPACE);
		sbForGUID.append(this.schema.getSystemFields().stream().map(field -> field.getName().toUpperCase())
				.collect(Collectors.joining(TOKEN_COMMA_SPACE)));

		if (this.schema.getContentField() != null) {
			sbForGUID.append(TOKEN_COMMA_SPACE).append(this.schema.getContentField().toUpperCase());
		}
		sbForGUID.append(TOKEN_SPACE).append(TOKEN_FROM).append(TOKEN_SPACE);
		sbForGUID.append(this.schema.getStorageName().toUpperCase());

		sbForGUID.append(TOKEN_SPACE).append(TOKEN_WHERE).append(TOKEN_SPACE);
		sbForGUID.append(this.schema.getPrimaryKey().getName().toUpperCase());
		sbForGUID.append(TOKEN_VALUE_PLACE_HOLDER);

		this.sqlSelectStatementUsingGUID = sbForGUID.toString();
	}

	/**
	 * Example: identity key ID on table T gives "SELECT MAX(ID) FROM T".
	 */
	protected void prepareSelectMaxStatement() {
		StringBuilder sb = new StringBuilder();

		sb.append(TOKEN_SELECT).append(TOKEN_SPACE).append(TOKEN_MAX).append(TOKEN_ROUND_BRACKET_OPEN);
		sb.append(this.schema.getIdentityKey().getName().toUpperCase());
		sb.append(TOKEN_ROUND_BRACKET_CLOSE).append(TOKEN_SPACE).append(TOKEN_FROM).append(TOKEN_SPACE)
		.append(this.schema.getStorageName().toUpperCase());

		this.sqlSelectMax = sb.toString();
	}

	/**
	 * Example: fields GUID (primary key), ID (identity), NAME, MODIFIED with updatable content
	 * DATA give "UPDATE T SET NAME = ?, MODIFIED = ?, DATA = ? WHERE GUID = ?";
	 * saveHelperWithFineTuning binds with the same filter and order.
	 */
	protected void prepareUpdateStatements() {
		StringBuilder sbForGUID = new StringBuilder();

		sbForGUID.append(TOKEN_UPDATE).append(TOKEN_SPACE).append(this.schema.getStorageName().toUpperCase());
		sbForGUID.append(TOKEN_SPACE).append(TOKEN_SET).append(TOKEN_SPACE);
		
		// Filter out the primary key and identity key while preparing the update statement.
		sbForGUID.append(this.schema.getSystemFields().stream().filter(
				s -> this.schema.getPrimaryKey()!=s && this.schema.getIdentityKey()!=s)
				.map(field -> field.getName().toUpperCase()
						.concat(TOKEN_VALUE_PLACE_HOLDER)).collect(Collectors.joining(TOKEN_COMMA_SPACE)));

		// A content column that the schema marks as not updatable is left out, so its stored value
		// stays as first inserted.
		if (this.schema.getContentField() != null && this.schema.isCanContentBeUpdated()) {
			sbForGUID.append(TOKEN_COMMA_SPACE).append(this.schema.getContentField().toUpperCase()).append(TOKEN_VALUE_PLACE_HOLDER);
		}

		sbForGUID.append(TOKEN_SPACE).append(TOKEN_WHERE).append(TOKEN_SPACE);
		sbForGUID.append(this.schema.getPrimaryKey().getName().toUpperCase());
		sbForGUID.append(TOKEN_VALUE_PLACE_HOLDER);

		this.sqlUpdateStatementUsingGUID = sbForGUID.toString();
	}
	
	/**
	 * Example: primary key GUID on table T gives "DELETE FROM T WHERE GUID = ?".
	 */
	protected void prepareDeleteStatements() {
		StringBuilder sbForGUID = new StringBuilder();

		sbForGUID.append(TOKEN_DELETE).append(TOKEN_SPACE).append(TOKEN_FROM).append(TOKEN_SPACE).append(this.schema.getStorageName().toUpperCase());

		sbForGUID.append(TOKEN_SPACE).append(TOKEN_WHERE).append(TOKEN_SPACE);
		sbForGUID.append(this.schema.getPrimaryKey().getName().toUpperCase());
		sbForGUID.append(TOKEN_VALUE_PLACE_HOLDER);

		this.sqlDeleteStatementUsingGUID = sbForGUID.toString();
	}

	/**
	 * Uses its own connection and passes true, so the clone gets fresh modified and created dates;
	 * see createHelperWithFineTuning for the update-or-insert choice.
	 */
	@Override
	public BaseModel create(BaseModel data, DataConverter dataConverter) throws LiveViewException {

		Connection conn = null;
		try {
			conn = getConnection();
			return createHelperWithFineTuning(data, dataConverter, true, conn);
		} finally {
			releaseConnection(conn);
		}
	}
	
	/**
	 * Inserts on the caller's connection without releasing it. The id is assigned before
	 * preProcessBeforeInsertion, so that hook sees it, and parameters are bound from index 1 in
	 * the column order of sqlInsertStatement.
	 */
	private BaseModel recordCreationHelper(BaseModel newData, DataConverter dataConverter, final Connection conn)
			throws LiveViewException, SQLException {
		PreparedStatement statement = null;
		Long id = null;
		try {
			id = getNextId();
			newData.setId(id);
			preProcessBeforeInsertion(newData);
			statement = getPreparedStatement(conn, sqlInsertStatement);
			int index = 1;
			for (StorageSchema.Field field : this.schema.getSystemFields()) {
				setFieldForPreparedStatement(statement, index++, newData, field, dataConverter);
			}
			if (this.schema.getContentField() != null) {
				// The content value takes the index after the last system field, matching its
				// place at the end of the insert column list.
				setContent(index++, statement, newData, dataConverter);
			}
			LOGGER.debug(String.format("Executing '%s' using '%s' for '%s'...", sqlInsertStatement, newData, type));
			statement.execute();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					// A close failure is only logged, so it never hides the outcome of the insert
					// itself.
					LOGGER.warn(String.format("could not close the statement used while trying to create %s[id=%d]", type, id));
				}
			}
		}
		return newData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melnodor.liveview.server.persistence.store.jdbc.IJDBCModelPersistor#read
	 * (long, com.melnodor.liveview.server.persistence.model.util.DataConverter)
	 */
	@Override
	public BaseModel read(long id, DataConverter converter) throws LiveViewException {
		// createHelperWithFineTuning calls this when a model has an id but no stored GUID match,
		// so in this class that path ends in UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melnodor.liveview.server.persistence.store.jdbc.IJDBCModelPersistor#read
	 * (java.lang.String, com.melnodor.liveview.server.persistence.model.util.
	 * DataConverter)
	 */
	@Override
	public BaseModel read(String guid, DataConverter converter) throws LiveViewException {
		// Returns the converted first row for the GUID, or null when no row matches; only the
		// first row is read.
		Connection conn = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			String sql = this.sqlSelectStatementUsingGUID;
			conn = getConnection();
			statement = getPreparedStatement(conn, sql);
			statement.setString(1, guid);
			LOGGER.debug(String.format("Executing '%s' with parameters as '%s' for '%s'...", sql, guid, type));
			resultSet = statement.executeQuery();

			if (resultSet.next()) {
				// convert builds the model from the content column when the schema has one,
				// otherwise from the system fields.
				BaseModel data = this.convert(resultSet, converter);
				LOGGER.debug((String.format("Loaded '%s' for %s[id=%s]...", data, type, guid)));
				return data;
			} else {
				LOGGER.debug(String.format("Found nothing matching %s[id=%s]...", type, guid));
			}
		} catch (SQLException e) {
			// SQL failures become STORAGE_EXCEPTION; close failures in the finally block are only
			// logged.
			throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
					String.format("could not load %s[id=%s]. Underlying exception: %s", type, guid, e.getMessage()));
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					LOGGER.warn(String.format("could not close the resultset used to load %s[id=%s]", type, guid));
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.warn(String.format("could not close the statement used to load %s[id=%s]", type, guid));
				}
			}
			releaseConnection(conn);
		}

		return null;
	}

	/**
	 * Uses its own connection and stamps the clone's modified date. The update's row count is not
	 * checked, so saving a GUID that is not stored changes nothing and still returns the clone.
	 */
	@Override
	public BaseModel save(BaseModel data, DataConverter dataConverter) throws LiveViewException {
		Connection conn = null;
		try {
			conn = getConnection();
			return saveHelperWithFineTuning(data, dataConverter, true, conn);
		} finally {
			releaseConnection(conn);
		}
	}
	
	/**
	 * Runs the update on the caller's connection, which createHelperWithFineTuning relies on; it
	 * passes true, so the modified date is set to now on this path as well.
	 */
	public BaseModel save(BaseModel data, DataConverter dataConverter, final Connection conn)
	throws LiveViewException {
		return saveHelperWithFineTuning(data, dataConverter, true, conn);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melnodor.liveview.server.persistence.store.jdbc.IJDBCModelPersistor
	 * #delete(long)
	 */
	@Override
	public void delete(long id) throws LiveViewException {
		// Deleting by numeric id is not available in this class; only the GUID form below is.
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melnodor.liveview.server.persistence.store.jdbc.IJDBCModelPersistor
	 * #delete(java.lang.String)
	 */
	@Override
	public void delete(String guid) throws LiveViewException {
		// Deleting a GUID that has no row is not treated as an error; the statement simply affects
		// nothing.
		PreparedStatement statement = null;
		Connection conn = null;

		try {
			conn = getConnection();
			statement = getPreparedStatement(conn, this.sqlDeleteStatementUsingGUID);
			statement.setString(1, guid);
			LOGGER.debug(String.format("Deleting %s with id %s...", type, guid));
			statement.execute();
			LOGGER.debug(String.format("Deleted %s with id %s...", type, guid));
		} catch (SQLException e) {
			throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
					String.format("could not delete %s[id=%s]. Underlying exception: %s", type, guid, e.getMessage()));
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.warn(
							String.format("could not close statement that is used for deleting %s[id=%s]", type, guid));
				}
			}
			releaseConnection(conn);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melnodor.liveview.server.persistence.store.jdbc.IJDBCModelPersistor#
	 * search(com.melnodor.liveview.server.persistence.search.SearchQuery,
	 * com.melnodor.liveview.server.persistence.model.util.DataConverter)
	 */
	@Override
	public List<BaseModel> search(SearchQuery searchQuery, DataConverter dataConverter) throws LiveViewException {
		// createSearchStatement fills bindings in the same order as its placeholders, and the loop
		// below binds them from index 1 in that order.
		List<BaseModel> returnList = new ArrayList<BaseModel>();
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		Connection conn = null;

		try {
			conn = getConnection();
			// Build the query parameters and bind variables
			List<Object> bindings = new LinkedList<Object>();
			String searchSql = createSearchStatement(searchQuery,bindings, dataConverter);
		
			if (searchSql != null) {
				statement = getPreparedStatement(conn, searchSql);
				int index = 1;
				for (Object binding : bindings) {
					statement.setObject(index++, binding);
				}
				LOGGER.debug(String.format("Executing '%s' with parameters as %s for %s...", searchSql, bindings.toString(), type));
				resultSet = statement.executeQuery();
				// Each row goes through convert, so a missing primary key in any row fails the
				// whole search.
				returnList.addAll(getLiveViewEntitiesFromResultSet(searchQuery, resultSet, dataConverter));
			}
		} catch (SQLException e) {
			throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
					String.format("could not perform a search on %s, Underlying exception: %s", type, e.getMessage()));
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
					LOGGER.warn(String.format("could not close result set that is used for searching %s", type.toString()));
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.warn(String.format("could not close statement that is used for searching %s", type.toString()));
				}
			}
			releaseConnection(conn);
		}
		// Empty, not null, when no row matches.
		return returnList;
	}

	/**
	 * Prepares the entity model for getting inserted into the persistent store.
	 * 
	 * @param data
	 */
	protected abstract void preProcessBeforeInsertion(final BaseModel data);

	/**
	 * Delegates to the given cloner; createHelperWithFineTuning passes the instance's own
	 * modelCloner.
	 */
	protected BaseModel clone(BaseModel data, ModelCloner modelCloner) throws LiveViewException {
		BaseModel newData = modelCloner.clone(data);
		return newData;
	}

	/**
	 * The converter turns the whole model into text for the content column; an IOException becomes
	 * JDBC_SERIALIZATION_ERROR.
	 */
	protected String getSerializedContentForStorage(BaseModel data, DataConverter dataConverter)
			throws LiveViewException {
		try {
			return dataConverter.convert(data);
		} catch (IOException e) {
			throw LiveViewExceptionType.JDBC_SERIALIZATION_ERROR.error(e, type.toString(), e.getMessage());
		}
	}

	/*
	 * Deprecated; always returns -1.
	 */
	@Deprecated
	protected Long getNextId() throws LiveViewException {
		return -1L;
	}

	/**
	 * Does a check based on the datatype and returns the processed value that can
	 * be directly persisted without transforming things later on.
	 * 
	 * @param field
	 * @param value
	 * @param dataConverter
	 * @return
	 * @throws LiveViewException
	 */
	protected Object convertValueToStoreToDb(StorageSchema.Field field, Object value, DataConverter dataConverter)
			throws LiveViewException {
		// Also used for search bindings, so a search value goes through the same conversion as a
		// stored value. String.valueOf gives an enum's toString, which is its constant name unless
		// the enum overrides toString; reading back uses Enum.valueOf, which expects the name.
		Class<?> dataType = field.getDataType();
		if (value == null) {
			return null;
		} else if (dataType.isEnum()) {
			return String.valueOf(value);
		} else {
			return value;
		}
	}

	/**
	 * 
	 * Does a check based on the datatype and returns back the result.
	 * 
	 * 
	 * @param field
	 * @param resultSet
	 * @param dataConverter
	 * @return
	 * @throws LiveViewException
	 */
	protected Object parseValueFromResultSet(StorageSchema.Field field, ResultSet resultSet,
			DataConverter dataConverter) throws LiveViewException {
		// Reads the column named by the uppercased field name; a field absent from the result set
		// surfaces as JDBC_SYSTEM_FIELDS_READING_ERROR.
		Class<?> dataType = field.getDataType();
		Object value = null;
		try {
			value = resultSet.getObject(field.getName().toUpperCase());
		} catch (SQLException e) {
			throw LiveViewExceptionType.JDBC_SYSTEM_FIELDS_READING_ERROR.error(e, field.getName(), e.getMessage());
		}
		if (dataType.isEnum()) {
			// Enums are stored as text, so they are parsed back by constant name. A NULL column
			// stays null.
			return value == null ? null : Enum.valueOf((Class<Enum>)dataType, String.valueOf(value));
		} else {
			/*
			 * When the value type provided(value) is not same as the type
			 * expected, let's convert it.
			 */
			if( value!=null && !(field.getDataType().equals(value.getClass()))  ) {
				// Example: a Long field read as BigDecimal 42 is narrowed to 42L by the matching
				// modifier; a type mismatch that no modifier covers returns the value unchanged.
				return convertDataType(field, value);
			}
			return value;
		}
	}
	

	/**
	 * Serializes the model and binds the text as a UTF-8 byte stream at the given index.
	 */
	protected void setContent(int index, PreparedStatement statement, BaseModel data, DataConverter dataConverter)
			throws LiveViewException {
		try {
			setBlob(statement, index, getSerializedContentForStorage(data, dataConverter));
		} catch (SQLException e) {
			LOGGER.warn(e.getMessage());
			throw LiveViewExceptionType.JDBC_CONTENT_FIELD_SETTING_ERROR.error(e, data.getType(), data.getGuid(),
					e.getMessage());
		}
	}

	/**
	 * The primary-key column is read and cast to String first; a null there means the row cannot
	 * be identified, so it is an error.
	 */
	protected BaseModel convert(ResultSet resultSet, DataConverter dataConverter) throws LiveViewException {
		BaseModel data = null;
		try {
			String guid = (String) resultSet.getObject(this.schema.getPrimaryKey().getName().toUpperCase());
			if (guid == null) {
				throw LiveViewExceptionType.STORAGE_EXCEPTION.error(String.format("could not read data for %s", type));
			} else {
				if (this.schema.getContentField() == null) {
					// Without a content column, the model is created through the type's
					// no-argument constructor and filled only from the system fields.
					data = (BaseModel) type.getClazz().newInstance();
					populateSystemFields(data, resultSet, dataConverter);
				} else {
					// With a content column, the model comes only from the parsed content; the
					// system-field columns of the row are not copied onto it.
					data = populateModel(resultSet, dataConverter);
				}
			}
		} catch (InstantiationException | IllegalAccessException | SQLException e) {
			throw LiveViewExceptionType.JDBC_LIVEVIEW_ENTITY_CREATION_ERROR.error(e, e.getMessage());
		}
		return data;
	}

	/**
	 * Reads the property named like the field, converts it for storage, and binds it; a null
	 * property is bound as SQL NULL through setObject.
	 */
	protected void setFieldForPreparedStatement(PreparedStatement statement, int index, BaseModel data,
			StorageSchema.Field field, DataConverter dataConverter) throws LiveViewException {
		try {
			statement.setObject(index,
					convertValueToStoreToDb(field, this.propertyAccessor.get(data, field.getName()), dataConverter));
		} catch (SQLException e) {
			throw LiveViewExceptionType.JDBC_SYSTEM_FIELDS_SETTING_ERROR.error(e, field.getName(), e.getMessage());
		}
	}

	/**
	 * Sets each system field from its column in schema order, then stamps this persistor's
	 * resource type on the model.
	 */
	protected void populateSystemFields(BaseModel data, ResultSet resultSet, DataConverter dataConverter)
			throws LiveViewException {
		for (StorageSchema.Field field : this.schema.getSystemFields()) {
			Object value = parseValueFromResultSet(field, resultSet, dataConverter);
			this.propertyAccessor.set(data, field.getName(), value);
		}
		data.setType(type);
	}

	/**
	 * The error message names the data source, which is safe because only the dataSourceInfo
	 * branch can throw StreamBaseException.
	 */
	protected Connection getConnection() throws LiveViewException {
		Connection connToBeReturned = null;
		try {

			if (this.dataSourceInfo != null) {
				connToBeReturned = this.dataSourceInfo.getConnection();
			} else {
				connToBeReturned = this.connection;
			}
		} catch (StreamBaseException e) {
			throw LiveViewExceptionType.JDBC_CONNECTION_GET_ERROR.error(e, this.dataSourceInfo.getDataSourceName(),
					e.getMessage());
		}
		return connToBeReturned;
	}

	/**
	 * Accepts null, so finally blocks can call it even when getConnection failed; a connection
	 * from the deprecated field is left untouched.
	 */
	protected void releaseConnection(Connection conn) {
		if (this.dataSourceInfo != null && conn != null) {
			this.dataSourceInfo.releaseConnection(conn);
		}
	}

	/**
	 * CONTAINS maps to LIKE with the value bound as given, so any % or _ wildcards have to be part
	 * of the search value.
	 */
	protected Object convertOperator(SearchCondition.OPERATOR operator) {
		switch (operator) {
		case EQUAL_TO:
			return TOKEN_EQUAL;
		case NOT_EQUAL_TO:
			return "!=";
		case GREATER_THAN:
			return ">";
		case GREATER_THAN_EQUAL_TO:
			return ">=";
		case LESS_THAN:
			return "<";
		case LESS_THAN_EQUAL_TO:
			return "<=";
		case CONTAINS:
			return "LIKE";
		case IN:
			return "IN";
		default:
			// Operators without a mapping fail here, before any SQL runs.
			throw new UnsupportedOperationException(operator.toString());
		}
	}

	/**
	 * This creates a search statement to be used for searching rows in the table
	 * based on {@link SearchCondition}. <br>
	 * The bindings datastructure would be populated with the contents that would be
	 * required when a particular search query is fired so that SQL injection can be
	 * avoided.<br>
	 * 
	 * @param searchQuery
	 * @param bindings
	 * @param dataConverter
	 * @return a <code>String</code> representing the search.
	 */
	protected String createSearchStatement(SearchQuery searchQuery, List<Object> bindings, DataConverter dataConverter) throws LiveViewException {
		// Built fresh for each search; table and column names come from the schema, and every
		// condition value goes into bindings rather than into the text.
		StringBuilder sb = new StringBuilder();

		sb.append(TOKEN_SELECT).append(TOKEN_SPACE);
		// Write the parameters
		sb.append(this.schema.getSystemFields().stream()
				.map(field -> field.getName().toUpperCase()).collect(Collectors
						.joining(TOKEN_COMMA_SPACE)));

		// The content column is selected only when a converter is supplied.
		if (this.schema.getContentField() != null && dataConverter != null) {
			sb.append(TOKEN_COMMA_SPACE).append(this.schema.getContentField().toUpperCase());
		}
		sb.append(TOKEN_SPACE).append(TOKEN_FROM).append(TOKEN_SPACE);

		// Write the table name
		sb.append(this.schema.getStorageName().toUpperCase());

		// Conditions are sorted by name so equal names sit next to each other: conditions with the
		// same name are ORed inside one bracket, and groups are ANDed. Example: status=A, name=x,
		// status=B becomes "WHERE (NAME = ?) AND (STATUS = ? OR STATUS = ?)" with bindings [x, A,
		// B].
		if (searchQuery != null && searchQuery.getConditions().size() > 0) {
			sb.append(TOKEN_SPACE).append(TOKEN_WHERE).append(TOKEN_SPACE);
			List<SearchCondition> parameters = new LinkedList<SearchCondition>(searchQuery.getConditions());
			// The sort is stable, so conditions sharing a name keep their original relative order,
			// and so do their bindings.
			Collections.sort(parameters, new Comparator<SearchCondition>() {
				@Override
				public int compare(SearchCondition o1, SearchCondition o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			String lastParameterName = null;
			for (SearchCondition parameter : parameters) {
				if (lastParameterName == null) {
					sb.append(TOKEN_ROUND_BRACKET_OPEN);
				} else if (!lastParameterName.equals(parameter.getName())) {
					sb.append(TOKEN_ROUND_BRACKET_CLOSE).append(TOKEN_SPACE).append(TOKEN_AND).append(TOKEN_SPACE).append(TOKEN_ROUND_BRACKET_OPEN);
				} else {
					sb.append(TOKEN_SPACE).append(TOKEN_OR).append(TOKEN_SPACE);
				}

				sb.append(parameter.getName().toUpperCase()).append(TOKEN_SPACE).append(convertOperator(parameter.getOperator()));
				// Only schema system fields may be searched; an unknown name fails before its
				// value is bound.
				StorageSchema.Field field = this.schema.getSystemField(parameter.getName());
				if(field == null) {
					throw LiveViewExceptionType.STORAGE_EXCEPTION.error(
							String.format("Search cannot be done on the provided field %s data", parameter.getName())					
							);
				}
				StorageSchema.Field currentField = this.schema.getSystemField(parameter.getName());
				// The IN value must be a Collection; each element gets its own placeholder and
				// binding. Example: column ID with values [1, 2] becomes "ID IN ( ? , ? )".
				if (parameter.getOperator() == SearchCondition.OPERATOR.IN) {
					Collection<?> values = (Collection<?>)parameter.getValue();
					if (values == null || values.isEmpty())
						throw new IllegalArgumentException("No values specified for " + "IN" + " operator for "
								+ parameter.getName());
					sb.append(TOKEN_SPACE).append(TOKEN_ROUND_BRACKET_OPEN);
					Iterator<?> valuesIterator = values.iterator();
					while (valuesIterator.hasNext()) {
						sb.append(TOKEN_SPACE).append(TOKEN_QUESTION_MARK);
						bindings.add(convertValueToStoreToDb(
								currentField,
								valuesIterator.next(), dataConverter));
						if(valuesIterator.hasNext()) {
							sb.append(TOKEN_SPACE).append(TOKEN_COMMA);
						}
					}
					sb.append(TOKEN_SPACE).append(TOKEN_ROUND_BRACKET_CLOSE);
				} else {
					// Every other operator takes exactly one placeholder and one binding.
					sb.append(TOKEN_SPACE).append(TOKEN_QUESTION_MARK);
					bindings.add(convertValueToStoreToDb(currentField, parameter.getValue(), dataConverter));
				}

				lastParameterName = parameter.getName();
			}
			/* Closing The Last Round Bracket */
			sb.append(TOKEN_ROUND_BRACKET_CLOSE);
		}
		
		return sb.toString();
	}

	/**
	 * Converts each remaining row in result order; an SQLException from cursor movement is
	 * reported together with the query.
	 */
	protected List<BaseModel> getLiveViewEntitiesFromResultSet(SearchQuery searchQuery, ResultSet resultSet,
			DataConverter dataConverter) throws LiveViewException {
		List<BaseModel> resultList = new ArrayList<BaseModel>();
		try {
			while (resultSet.next()) {
				resultList.add(this.convert(resultSet, dataConverter));
			}
			return resultList;
		} catch (SQLException exception) {
			throw LiveViewExceptionType.JDBC_RESULT_SET_READING_ERROR.error(exception, searchQuery,
					exception.getMessage());
		}
	}

	/**
	 * Reads the whole content column as UTF-8 text and lets the converter build an instance of the
	 * resource type's class from it.
	 */
	protected BaseModel populateModel(ResultSet resultSet, DataConverter dataConverter) throws LiveViewException {
		BaseModel data = null;
		Reader reader = null;

		try {
			data = (BaseModel) dataConverter.parse(getBlobAsString(resultSet, this.schema.getContentField().toUpperCase()).get(), type.getClazz());
		} catch (SQLException | IOException e) {
			throw LiveViewExceptionType.JDBC_CONTENT_FIELD_READING_ERROR.error(e, e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					if (data != null) {
						LOGGER.warn(String.format("Reader to read database results for %s[%d] not closed", type, data.getId()));
					} else {
						LOGGER.warn(String.format("Reader to read database results for %s not closed", type));
					}
				}
			}
		}
		return data;
	}

	/**
	 * Returns the shared list held in standardMappings rather than a copy, or null for a type with
	 * no mapping.
	 */
	protected static List<String> getRecommendedDBTypes(Class<?> clazz) {
		return standardMappings.get(clazz);
	}

	/**
	 * Binds nothing when the stream is null, leaving the parameter as it was.
	 */
	protected final void setBlob(PreparedStatement statement, int index, InputStream inputStream) throws SQLException {
		if (inputStream != null) {
			statement.setBinaryStream(index, inputStream);
		}
	}

	/**
	 * Encodes as UTF-8, the same charset getBlobAsString decodes with, so stored text reads back
	 * unchanged.
	 */
	protected final void setBlob(PreparedStatement statement, int index, String stringData) throws SQLException {
		if (stringData != null) {
			setBlob(statement, index, new ByteArrayInputStream(stringData.getBytes(StandardCharsets.UTF_8)));
		}
	}

	// A new Optional<InputStream> is being created in every call
	protected final Optional<InputStream> getBlob(ResultSet resultSet, String fieldName)
			throws SQLException, IOException {
		// The driver's stream is read fully into memory, so the returned stream can be used after
		// the result set moves on; empty for a NULL column or null arguments.
		if ((resultSet != null) && (fieldName != null)) {
			InputStream dbDriverSpecificInputStream = null;
			dbDriverSpecificInputStream = resultSet.getBinaryStream(fieldName);
			if (dbDriverSpecificInputStream != null) {
				return Optional
						.of(new ByteArrayInputStream(IOUtils.toByteArray(dbDriverSpecificInputStream)));
			}
		}
		return Optional.empty();
	}

	// A new Optional<String> is being created in every call
	protected final Optional<String> getBlobAsString(ResultSet resultSet, String fieldName)
			throws SQLException, IOException {
		// Empty only for null arguments; otherwise the column's whole binary stream is decoded as
		// UTF-8 text.
		if ((resultSet != null) && (fieldName != null)) {
			return Optional.of(IOUtils.toString(resultSet.getBinaryStream(fieldName), StandardCharsets.UTF_8));
		}
		return Optional.empty();
	}

	/**
	 * Imports every model in one transaction on one connection: each GUID is validated and looked
	 * up, an existing row is skipped, aborts the run or is overwritten according to the policy,
	 * and any other model is inserted. Any SQL or LiveView failure rolls back to the savepoint and
	 * returns an ERROR or ABORT status; listeners and activation run only after a successful
	 * commit.
	 */
	@Override
	public DataStatus importData(List<BaseModel> dataToImport, ServerUtilityDataProvider.DATA_POLICY policy, DataConverter converter) {

		LOGGER.info(String.format("Bulk import operation for '%s' started", this.type));

		DataStatus datatStatus = null;
		Savepoint savepoint = null;
		Connection conn = null;
		
		Set<ImportedBaseModel> newCreations = new HashSet<>();

		try {

			// Setup the Connection
			conn = getConnection();
			// Auto-commit is switched off so every insert and update of this import commits or
			// rolls back together.
			conn.setAutoCommit(false);
			savepoint = conn.setSavepoint("import");

			Iterator<BaseModel> dataItr = dataToImport.iterator();
			while (dataItr.hasNext()) {

				BaseModel currentModel = dataItr.next();
				String guid = currentModel.getGuid();

				// Check if the GUID is valid
				validateGUID(guid);

				/*
				 * The id of the imported model is not used; an existing entity keeps its own id.
				 */
				currentModel.setId(null);
				
				// Exportable name of the resource type, used only in the log and abort messages.
				String resourceIdentifier = currentModel.getType().getExportableName();

				BaseModel fetched = null;
				try {
					// A failed lookup is treated as "not stored", so the model goes down the
					// insert path.
					fetched = this.read(guid, converter);
				} catch(LiveViewException e) {
					LOGGER.debug(e.getMessage());
				}
				
				if (fetched != null) {
					// The stored id replaces the cleared one, so an overwrite or any later use
					// keeps the id the row already has.
					currentModel.setId(fetched.getId());
					// The GUID is already present in the persistent store. Take action based on the data policy.
					if (ServerUtilityDataProvider.DATA_POLICY.SKIP == policy) {
						// Skipped models are not added to newCreations, so they are neither
						// reported to the parent store nor activated.
						LOGGER.debug(String.format("'%s' with GUID '%s' already exists,skipping as per the 'SKIP' policy", resourceIdentifier, guid));
						continue;

					} else if (ServerUtilityDataProvider.DATA_POLICY.ABORT == policy) {
						String message = String.format(
								"'%s' with GUID '%s' already exists, so aborting complete import as per the 'ABORT' policy",
								resourceIdentifier, guid);
						LOGGER.warn(message);
						// The status is set before throwing so the catch block keeps ABORT instead
						// of replacing it with ERROR.
						datatStatus = DataStatus.INSTANCE(DataStatus.STATUS.ABORT, message);
						throw LiveViewExceptionType.IMPORT_DATA_FAILURE_ABORT_POLICY.error(message);
					} else {
						LOGGER.debug(String.format("Overriding existing entity for '%s' with GUID '%s' as per the 'OVERRIDE' policy", resourceIdentifier, guid));
						// Passing false keeps the modified date from the imported model; the
						// record pairs the stored model with the saved clone.
						newCreations.add(new ImportedBaseModel(fetched, saveHelperWithFineTuning(currentModel, converter, false, conn), ImportedBaseModel.STATE.UPDATE));
					}

				} else {
					LOGGER.debug(String.format("Importing the entity '%s' with GUID '%s' ", resourceIdentifier, guid));
					// Since the id was cleared and the GUID lookup found nothing,
					// createHelperWithFineTuning goes straight to insert, keeping the imported
					// GUID and, with false, the imported dates.
					newCreations.add(new ImportedBaseModel(null, createHelperWithFineTuning(currentModel, converter, false, conn), ImportedBaseModel.STATE.ADD));					
					LOGGER.debug(String.format("Imported the entity '%s' with GUID '%s' ", resourceIdentifier, guid));

				}
			}

			// Things went on well, let's commit
			conn.commit();
			LOGGER.info(String.format("Bulk import operation for '%s' completed with success", this.type));
			datatStatus = DataStatus.SUCCESS_INSTANCE();

		} catch (SQLException | LiveViewException e) {
			String message = String.format("Importing data for '%s' failed. Cause: '%s' ", this.type, e.getMessage());
			LOGGER.info(message);
			// Keeps an ABORT status set by the policy branch; only other failures produce ERROR.
			if (datatStatus == null) {
				datatStatus = DataStatus.INSTANCE(DataStatus.STATUS.ERROR, message);
			}
			if (conn != null) {
				try {
					// Rolls back to the savepoint taken right after auto-commit was switched off,
					// undoing every row written by this import.
					conn.rollback(savepoint);
				} catch (SQLException e1) {
					LOGGER.warn(e1.getMessage());
				}
			}
			LOGGER.info(String.format("Bulk import operation for '%s' failed", this.type));
		} finally {
			if (conn != null) {
				try {
					// Auto-commit is restored before the connection is handed back, whether the
					// import succeeded or not.
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					LOGGER.warn(e.getMessage());
				}
			}
			// Close the resources.
			releaseConnection(conn);
		}
		
		// On failure newCreations is not reported, since its rows were rolled back.
		if(datatStatus.getStatus() == DataStatus.STATUS.SUCCESS) {
			if (this.parentStore != null) {
				this.parentStore.handleFire(newCreations);
			}
			if(activateOnImport) {
				Util.activateResources(newCreations);
			}
		}

		return datatStatus;

	}

	/**
	 * An invalid GUID raises LiveViewException, which in importData rolls back the whole import.
	 */
	protected void validateGUID(String guid) throws LiveViewException {
		com.melnodor.liveview.client.internal.Util.validateGUID(guid);
	}
	
	/**
	 * Stores a modifiable copy of the names; a second call for the same type replaces its list.
	 */
	private static void addStandardMapping(Class<?> clazz, String... args) {
		standardMappings.put(clazz, new ArrayList<String>(Arrays.asList(args)));
	}
	/**
	 * Binding order must mirror sqlUpdateStatementUsingGUID: non-key system fields in schema
	 * order, then content when updatable, then the primary key for the WHERE clause. The statement
	 * runs on the caller's connection, which is not released here; true stamps the modified date.
	 */
	private BaseModel saveHelperWithFineTuning(BaseModel data, DataConverter dataConverter, boolean useYourBrain, Connection conn) 
			throws LiveViewException {
		BaseModel newData = null;
		PreparedStatement statement = null;

		try {
			// Make a clone of the data received
			newData = this.modelCloner.clone(data);

			if (useYourBrain) {
				newData.setModifiedDate(System.currentTimeMillis());
			}
			String updateStatementToUse = this.sqlUpdateStatementUsingGUID;
			statement = getPreparedStatement(conn, updateStatementToUse);
			int index = 1;
			/*
			 * Set the field for the prepared statement except for the primary key and
			 * identity key, as we are not supposed to update them.
			 */
			for (StorageSchema.Field field : this.schema.getSystemFields()) {
				// Same identity-based filter as prepareUpdateStatements, so the placeholder
				// positions line up.
				if ((this.schema.getPrimaryKey()!=field) && (this.schema.getIdentityKey()!=field)) {
					setFieldForPreparedStatement(statement, index++, newData, field, dataConverter);
				}
			}

			// Set the content field
			if (this.schema.getContentField() != null && this.schema.isCanContentBeUpdated()) {
				// Content is bound only under the same condition that put its column into the
				// update text.
				setContent(index++, statement, newData, dataConverter);
			}

			// Set the GUID
			statement.setObject(index++, convertValueToStoreToDb(this.schema.getPrimaryKey(),
					this.propertyAccessor.get(newData, this.schema.getPrimaryKey().getName()), dataConverter));
			LOGGER.debug(
					String.format("Executing '%s' while using '%s' for '%s'...", updateStatementToUse, newData.toString(), type));
			// After the content, the primary key was bound last because it fills the WHERE
			// placeholder.
			statement.execute();
			return newData;
		} catch (SQLException e) {
			throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
					String.format("could not save %s[id=%s]. Underlying exception: %s", type, data.getGuid(), e.getMessage()));
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					LOGGER.warn(String.format("could not close the statement used to save %s[id=%s]", type, data.getGuid()));
				}
			}
		}

	}
	
	/**
	 * Chooses between update and insert: a stored row found by GUID is updated with its id and
	 * created date kept; otherwise a model with an id is looked up by id; anything else is
	 * inserted. With true, modified and created dates are set to now; with false, the model's own
	 * dates stay.
	 */
	private BaseModel createHelperWithFineTuning(BaseModel data, DataConverter dataConverter, boolean useYourBrain, Connection conn) throws LiveViewException {
		if (data == null) {
			throw new IllegalArgumentException("No data specified");
		}
		BaseModel newData = null;

		// Clone the data.
		newData = clone(data, this.modelCloner);

		if (useYourBrain) {
			newData.setModifiedDate(System.currentTimeMillis());
		}
		
		// A model with neither id nor GUID skips both lookups and is always inserted.
		if (newData.getId() != null || newData.getGuid() != null) {
			// Check if it exists by GUID
			if (newData.getGuid() != null) {
				BaseModel fetched = this.read(newData.getGuid(), dataConverter);
				if (fetched != null) {
					// The existing row's id and created date are carried over so the update does
					// not change them.
					newData.setId(fetched.getId());
					newData.setCreatedDate(fetched.getCreatedDate());
					// The insertion hook also runs on this update path, before save.
					preProcessBeforeInsertion(newData);
					return this.save(newData, dataConverter, conn);
				}
			}

			// No matching entity by GUID, check by id.
			if (newData.getId() != null) {
				// In this class read(long) throws UnsupportedOperationException, so reaching this
				// lookup ends the call unless a subclass overrides it.
				BaseModel fetched = this.read(newData.getId().longValue(), null);
				if (fetched != null) {
					newData.setGuid(fetched.getGuid());
					newData.setCreatedDate(fetched.getCreatedDate());
					preProcessBeforeInsertion(newData);
					return this.save(newData, dataConverter, conn);
				}
			}
		}

		// Set the creation date of the new entity
		if (useYourBrain) {
			newData.setCreatedDate(System.currentTimeMillis());
		}

		// Set the GUID.
		String guid = newData.getGuid() != null && !newData.getGuid().trim().isEmpty() ? newData.getGuid() : Util_LDM.getGUID();
		// A null, empty or whitespace-only GUID is replaced by a newly generated one; any other
		// GUID is kept as given.
		newData.setGuid(guid);

		try {
			// recordCreationHelper inserts on the caller's connection; its SQLException is
			// reported with the GUID chosen above.
			newData = recordCreationHelper(newData, dataConverter, conn);
			return newData;
		} catch (SQLException e) {
			throw LiveViewExceptionType.STORAGE_EXCEPTION.error(e,
					String.format("could not create %s[id=%s]. Underlying exception: %s", type, newData.getGuid(), e.getMessage()));
		}

	}
	
	/**
	 * With JDBC_TABLE_CASE_SENSITIVE_CHECK set, the stored name must equal the uppercased storage
	 * name exactly, which is the form CREATE TABLE uses; otherwise case is ignored. Null table
	 * names are skipped, and any failure becomes ERROR_CHECKING_PERSISTENT_STORE_TABLE.
	 */
	private boolean checkIfTableExists(Connection conn) throws LiveViewException {
		String tableName = this.schema.getStorageName();
		try {
			Set<String> tables = this.utility.getTablesFromExternalDataBase(conn);
			boolean containsTable = false;
			containsTable = tables.stream().filter(t -> t != null).anyMatch(t -> {
				if(LiveViewProperties.SecondaryStorage.JDBC_TABLE_CASE_SENSITIVE_CHECK) {
					return t.equals(tableName.toUpperCase());
				} else {
					return t.equalsIgnoreCase(tableName);
				}
			});
			if (containsTable) {
				LOGGER.debug(String.format("Not creating the table %s as the database already has the table ", tableName.toUpperCase()));
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw LiveViewExceptionType.ERROR_CHECKING_PERSISTENT_STORE_TABLE.error(e, tableName.toUpperCase(), type.toString(),
					"JDBC Persistent Store", e.getMessage());
		}
	}
	
	/**
	 * Uses the first modifier that accepts the pair (value class, field type); the two registered
	 * modifiers have different targets, so at most one matches. A value with no matching modifier
	 * is returned as read.
	 */
	private Object convertDataType(StorageSchema.Field field, Object value) {
		DataTypeModifier dataTypeModifier = knownModifiers.stream()
			.filter(s -> s.matches(value.getClass(), field.getDataType()))
			.findAny()
			.orElse(null);
		if(dataTypeModifier != null) {
			return dataTypeModifier.convert(value);
		}
		
		return value;
	}
	/**
	 * Only a GetSetBasedPropertyAccessor is changed: its catalog is reused, or a new one created
	 * when it has none, and every static modifier is registered on it before it is set back.
	 */
	private void customizePropertyAccessor() {
		assert (this.propertyAccessor != null);
		if(this.propertyAccessor instanceof GetSetBasedPropertyAccessor) {
			DataTypeModifierCatalog dataTconverters = ((GetSetBasedPropertyAccessor)this.propertyAccessor).getDataTypeModifierCatalog();
			dataTconverters = dataTconverters != null ? dataTconverters : new DataTypeModifierCatalogImpl();
			for(DataTypeModifier<?,?> dtmod : knownModifiers) {
				dataTconverters.register(dtmod);
			}
			((GetSetBasedPropertyAccessor)this.propertyAccessor).setDataTypeModifierCatalog(dataTconverters);
		}
	}
	
	/**
	 * Fits the storage name to the table-name limit. A negative configured limit takes the
	 * database's own limit; a configured limit above the database's is an error. With a prefix and
	 * base name, the prefix is kept and only the base is shortened; otherwise the whole name is
	 * shortened.
	 */
	private void alterSchemaStorageName() throws LiveViewException {
		
		int tableNameLength = LiveViewProperties.SecondaryStorage.JDBC_TABLE_NAME_MAX_CHAR;
		int prefixLength = LiveViewProperties.SecondaryStorage.JDBC_TABLE_PREFIX_MAX_CHAR;
		int sufficxLength = LiveViewProperties.SecondaryStorage.JDBC_TABLE_SUFFIX_MIN_CHAR;


		// Only the first call across all instances reads database metadata; later calls take the
		// cached limit.
		if(boolDBInfoFetched.get() == false) {
			Connection conn = null;
			try {
				conn = getConnection();
				DatabaseMetaData dbMeta = conn.getMetaData();
				// JDBC reports 0 when the limit is unknown or absent, so with a negative
				// configured limit the result is 0 and names are left unchanged.
				int tableNameLengthAllowedInDb = dbMeta.getMaxTableNameLength();
				if(tableNameLength < 0) {
					LOGGER.debug("Max JDBC table name length set to {}", tableNameLengthAllowedInDb);
					tableNameLength = tableNameLengthAllowedInDb;
				} else if (tableNameLength > tableNameLengthAllowedInDb) {
					throw LiveViewExceptionType.JDBC_CONFIGURED_TABLE_LENGTH_OVER_LIMIT.error(
						tableNameLength, tableNameLengthAllowedInDb
					);
				}
				boolDBInfoFetched.set(true);
			} catch (SQLException e) {
				throw LiveViewExceptionType.ERROR_CREATING_PERSISTENT_STORE_TABLE.error(e, schema.getStorageName().toUpperCase(),
					type.toString(), "JDBC Persistent Store", e.getMessage());
			} finally {
				if(conn!=null) {
					releaseConnection(conn);
				}
			}
			// Reached only after the metadata step succeeded, so a failed first check leaves the
			// cache unset and the next call tries again.
			maxTableNameLengthGlobal = tableNameLength;
		} else {
			tableNameLength = maxTableNameLengthGlobal;
		}
		try {
			// Shortening happens only for a positive limit shorter than the current name; a name
			// exactly at the limit stays as it is.
			if(!(tableNameLength <= 0 || tableNameLength >= schema.getStorageName().length())) {
				String alteredStorageName = null;
				String actPrefix = schema.getPrefix();
				String actBaseName = schema.getBaseName();
				if(schema.getPrefix()!=null && schema.getBaseName()!=null) {
					// A prefix longer than the configured maximum cannot be shortened here, so it
					// is an error.
					if(actPrefix.length() > prefixLength) {
						/* The alteration of Storage Name must be done at the
						 * root-level.Aborting here......
						 */
						throw LiveViewExceptionType.JDBC_METADATA_PREFIX_ABOVE_LIMIT.error(actPrefix, prefixLength);
					} else {
						// Example: limit 30 and a 3-character prefix leave 27 characters for the
						// shortened base name, which must be at least the configured minimum
						// suffix length.
						int charsLeftForMangledResult = tableNameLength - actPrefix.length(); 
						if(charsLeftForMangledResult < sufficxLength) {
							/* The alteration of Storage Name must be done at the
							 * root-level.Aborting here......
							 */
							throw LiveViewExceptionType.JDBC_METADATA_INSUFFICIENT_CHAR_FOR_ENTITY.error(
									tableNameLength, actPrefix,actPrefix.length(), charsLeftForMangledResult,sufficxLength, type.getExportableName()
							);
						} else {
							alteredStorageName = String.format(
									"%s%s", actPrefix, StringMangler.mangle(actBaseName, charsLeftForMangledResult, true)
							);
						}
					}
				} else {
					// Without both a prefix and a base name, the whole storage name is shortened
					// to the limit.
					alteredStorageName = StringMangler.mangle(schema.getStorageName(), tableNameLength, true);
				}
			
				LOGGER.debug("Mangled storagename from {} to {}", schema.getStorageName(), alteredStorageName);
				// Every later statement, including the existence check and CREATE TABLE, uses this
				// replaced name.
				schema.setStorageName(alteredStorageName);
			} 
		}
		catch (NoSuchAlgorithmException e) {
			// The shortening can raise NoSuchAlgorithmException, reported here as a table-name
			// alteration error.
			throw LiveViewExceptionType.JDBC_METADATA_TABLE_NAME_ALTERATION.error(
					e, e.getMessage()
					);
		}
	}
	
	/**
	 * A query timeout of 0 means no limit in JDBC, so the configured timeout is applied only then;
	 * a timeout the driver already set is kept.
	 */
	private PreparedStatement getPreparedStatement(final Connection conn, final String sql) throws SQLException {
		PreparedStatement stat = conn.prepareStatement(sql);
		if(stat.getQueryTimeout() == 0) {
			stat.setQueryTimeout(LiveViewProperties.SecondaryStorage.JDBC_QUERY_TIMEOUT);
		}
		return stat;
	}
	/*
	 * Prints the prepared statements and the create statement to standard output.
	 */
	public void printStatements() throws LiveViewException, SQLException {
		// Rebuilds the SQL strings from the schema as it currently is, without the table-name
		// shortening done in start(). Building the CREATE text probes database metadata for each
		// column, so a reachable database is needed.
		this.prepareStrStatements();
		System.out.println("Insert----");
		System.out.println(sqlInsertStatement + "\n");
		System.out.println("Delete----");
		System.out.println("GUID: " + sqlDeleteStatementUsingGUID);
		System.out.println("Select----");
		System.out.println("MAX: " + sqlSelectMax);
		System.out.println("GUID: " + sqlSelectStatementUsingGUID);
		System.out.println("Update----");
		System.out.println("GUID: " + sqlUpdateStatementUsingGUID);
		System.out.println("Create----");
		System.out.println(getCreateStatement());
	}
}
