/*
 * Turns error situations into coded LiveViewException objects, with codes grouped by area in
 * blocks of a hundred: 1000s server and sessions, 1100s queries, 1200s tables, 1300s publishers,
 * 1400s alerts, 1500s workspaces and stores, 1600s JDBC, 1700s configuration. A caller picks a
 * constant and calls error with template arguments; format fills the template, and the exception
 * keeps both code and constant. In the other direction, BY_CODE, filled once when the enum loads,
 * lets forCode turn a received code back into its constant. The static error(Throwable) sorts
 * arbitrary failures into UNDERLYING_SB_EXCEPTION or UNEXPECTED.
 */
package com.melnodor.liveview.client;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import com.melnodor.sb.StreamBaseException;

/**
 * Each constant pairs a numeric code with a MessageFormat template. The code travels to clients
 * with the message and maps back to its constant there. A placeholder with no matching argument
 * stays as literal text, e.g. {1} stays {1}.
 */
public enum LiveViewExceptionType {
    /*
     * General, server and sessions
     */
    UNEXPECTED(1000, "Unexpected error: {0}"),
    /**
     * The static error(Throwable) picks this type for any StreamBaseException that is not already
     * a LiveViewException.
     */
    UNDERLYING_SB_EXCEPTION(1001, "Underlying engine error: {0}"),
    UNAUTHORIZED(1002, "Not authorized: {0}"),
    INVALID_REQUEST(1003, "Invalid request: {0}"),
    /**
     * A doubled apostrophe is MessageFormat's escape for one quote, so error("name") gives
     * Required parameter 'name' is missing; a single apostrophe would open a quoted section and
     * print {0} unfilled.
     */
    REQUIRED_PARAMETER_MISSING(1004, "Required parameter ''{0}'' is missing"),
    /**
     * There is no placeholder, so any arguments passed to error are ignored and the text comes out
     * as written.
     */
    SERVER_NOT_STARTED(1005, "The server has not started"),
    SERVER_WAS_STOPPED(1006, "The server was stopped"),
    SERVER_STATE_SETTING_ERROR(1007, "Could not set the server state: {0}"),
    ADMINISTRATIVE_ACTION_NEW_SESSIONS_STOPPED(1008, "New sessions were stopped by an administrator"),
    PROTOCOL_VERSION_NOT_SUPPORTED(1009, "Protocol version {0} is not supported"),
    INVALID_CONNECT_URI(1010, "Invalid connection URI ''{0}''"),
    CONNECTION_CLOSED(1011, "The connection is closed"),
    LIVEVIEW_SECURITY_EXCEPTION(1012, "Security error"),
    INVALID_SESSION(1013, "Invalid session ''{0}''"),
    /**
     * A numeric argument goes through MessageFormat's number formatting, so error(10000) reads The
     * limit of 10,000 sessions is reached under an English default locale; passing a String keeps
     * the digits ungrouped.
     */
    MAX_SESSIONS_EXCEEDED(1014, "The limit of {0} sessions is reached"),
    SESSION_TRYING_TO_KILL_SELF(1015, "Session {0} may not kill itself"),
    SESSIONCHANNEL_DOES_NOT_EXIST(1016, "Session channel ''{0}'' does not exist"),
    CHANNEL_ALREADY_EXISTS(1017, "Session channel ''{0}'' already exists"),
    POLLING_NOT_SUPPORTED_FOR_CLIENT(1018, "Polling is not supported for this client"),
    BINARY_STREAMING_NOT_SUPPORTED_FOR_CLIENT(1019, "Binary streaming is not supported for this client"),
    USING_WEBSOCKETS_UNSUPERVISED(1020, "WebSocket subscriptions need a WebSocket session"),
    UNKNOWN_REQUESTED_RESOURCES(1021, "Unknown requested resources: {0}"),
    NOT_SUPPORTED_IN_MULTISERVER(1022, "''{0}'' is not supported on a table hosted by several servers"),
    REQUIRED_FILE_NOT_FOUND(1023, "Required file ''{0}'' was not found"),
    ERROR_READING_FILE(1024, "Error reading file ''{0}'': {1}"),
    CONFIGURED_RESOURCE_PATH_INVALID(1025, "Configured resource path ''{0}'' is not a directory"),
    /*
     * Queries
     */
    INVALID_QUERY(1100, "Invalid query: {0}"),
    QUERY_NOT_SPECIFIED(1101, "No query was given"),
    QUERY_ID_ALREADY_USED(1102, "Query ID {0} is already in use"),
    NOT_A_VALID_QUERY_ID(1103, "{0} is not a valid query ID"),
    /**
     * The first argument starts the sentence and the second fills the quoted table name, e.g.
     * error("Delete", "orders") gives Delete queries are not supported by table 'orders'.
     */
    QUERY_OPTION_NOT_SUPPORTED(1104, "{0} queries are not supported by table ''{1}''"),
    QUERY_RESULT_QUEUE_SIZE_EXCEEDED(1105, "The query result queue exceeded its limit of {0}"),
    MAX_QUERIES_PER_SESSION_EXCEEDED(1106, "The limit of {0} queries per session is reached"),
    QUERY_SYNTAX(1107, "Query syntax error"),
    QUERY_FAILS_ON_NEW_SERVER(1108, "Query {0} failed on the new server: {1}"),
    KILL_QUERY_ADMINISTRATIVE_KILL(1109, "The query was killed by an administrator"),
    KILL_QUERY_TABLE_DROPPED_KILL(1110, "The query was closed because its table was dropped"),
    SNAPSHOT_OVER_LIMIT(1111, "The snapshot is larger than the query limit"),
    UPDATE_OVER_LIMIT(1112, "The results grew larger than the query limit"),
    DELETE_REACH_LIMIT(1113, "The delete reached its row limit"),
    EXPRESSION_ERROR(1114, "Expression error: {0}"),
    PARSING_ERROR_AT(1115, "{0} at line {1}, column {2}"),
    UNKNOWN_FIELD_AT(1116, "Unknown field ''{0}'' at line {1}, column {2}"),
    UNMATCHED_QUOTE(1117, "Unmatched quote {0} at line {1}, column {2}"),
    INVALID_PROJECTION_EXPR(1118, "Invalid projection ''{0}'': {1}"),
    PROJECTION_UNRESOLVABLE(1119, "Projection ''{0}'' cannot be resolved"),
    PREDICATE_CAN_ONLY_BE_OF_TYPE_BOOLEAN(1120, "Predicate ''{0}'' is not of type bool"),
    PREDICATE_CANNOT_HAVE_IMPURE_FUNCTIONS(1121, "The predicate of a continuous query may not call impure functions: {0}"),
    BLACKLISTED_FUNCTION_FOUND(1122, "Function ''{0}'' is not allowed"),
    SELECT_STAR_INVALID_WITH_GROUPS(1123, "SELECT * is not allowed with GROUP BY"),
    PIVOT_ALLOWED_ONLY_WITH_SELECT_STAR(1124, "PIVOT is allowed only with SELECT *"),
    QF_GROUP_BY_NOT_ALLOWED_WITH_CALCULATED_COLUMNS(1125, "GROUP BY is not allowed on a table with calculated columns"),
    ENGINE_NOT_AVAILABLE_FOR_CALCULATION(1126, "No engine is available to calculate the columns of query {0}"),
    UNKNOWN_CQS_SCOPE_TRANSITION(1127, "Unknown scope transition in the query results"),
    UNKNOWN_STREAMBASE_TABLE_MESSAGE_TYPE(1128, "Unknown table message type ''{0}''"),
    ERROR_PROCESSING_QUERY(1129, "Error processing a query on table ''{0}'': {1}"),
    SEARCH_NOT_SUPPORTED(1130, "Search not supported: {0}"),
    /*
     * Tables, table providers and their connections
     */
    UNKNOWN_TABLE(1200, "Unknown table ''{0}''"),
    DUPLICATE_TABLE(1201, "Table ''{0}'' already exists"),
    INVALID_TABLE_NAME(1202, "Invalid table name ''{0}''"),
    RESERVED_WORDS_NOT_ALLOWED_FOR_TABLE_NAMES(1203, "''{0}'' is a reserved word and cannot name a table"),
    TABLE_IS_DISABLED(1204, "Table ''{0}'' is disabled"),
    TABLE_IS_NOT_WRITEABLE(1205, "Table ''{0}'' is not writeable"),
    TABLE_DOES_NOT_EXIST(1206, "Table ''{0}'' does not exist"),
    TABLE_DOES_NOT_SUPPORT_QUERY(1207, "The table does not support this query"),
    TABLE_IS_SHUTTING_DOWN(1208, "Table ''{0}'' is shutting down"),
    TABLE_IN_PURGATORY(1209, "Table ''{0}'' takes no queries until its servers agree on its schema"),
    TABLE_IS_ALREADY_LOADING(1210, "Table ''{0}'' is already loading"),
    TABLE_IS_ALREADY_RUNNING(1211, "Table ''{0}'' is already running"),
    TABLE_MUST_BE_DROPPED(1212, "Table ''{0}'' must be dropped first"),
    TABLE_DROPPING_NOT_ALLOWED_WHILE_LOADING(1213, "Table ''{0}'' cannot be dropped while it is loading"),
    TABLE_REMOVE_BLOCKED(1214, "Table ''{0}'' cannot be removed now"),
    TABLE_START_BLOCKED(1215, "Table ''{0}'' cannot be started now"),
    TABLE_REQUIRES_UNSUPPORTED_CAPABILITIES(1216, "The table requires client capabilities this client lacks: {0}"),
    DYNAMIC_TABLES_NOT_ALLOWED(1217, "Tables cannot be added or removed on this server"),
    DYNAMIC_TABLES_NOT_ALLOWED_2(1218, "Tables cannot be added on this server"),
    DYNAMIC_TABLE_NOT_SUPPORTED_WITH_MEMORY_CATALOG(1219, "Dynamic tables are not supported with the memory catalog"),
    FILTERED_TABLE_PREDICATE_MISSING(1220, "Filtered table ''{0}'' has no predicate"),
    FILTERED_TABLE_START_DROP_NOT_ALLOWED(1221, "Filtered table ''{0}'' starts and drops only with table ''{1}''"),
    ERROR_ENCOUNTERED_WHILE_CREATING_TABLE(1222, "Error creating the table: {0}"),
    ERROR_ENCOUNTERED_WHILE_STARTING_TABLES(1223, "Error starting tables:{0}"),
    LIVEVIEW_TABLE_CONFIGURATIONS_NOT_FOUND(1224, "No table configurations were found"),
    TABLE_PROVIDER_ALREADY_EXISTS(1225, "Table provider ''{0}'' already exists"),
    TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS(1226, "Table provider {0} is missing a required parameter: {1}"),
    CLASS_NOT_FOUND_OR_NOT_TABLEPROVIDER(1227, "Class ''{0}'' was not found or is not a table provider"),
    ALERTS_NOT_SUPPORTED_FOR_TABLE(1228, "Table ''{0}'' does not support alerts"),
    UNSUPPORTED_DATATYPE(1229, "Field ''{0}'' has the unsupported data type {1}"),
    UNKNOWN_FIELD_TYPE(1230, "Unknown field type {0}"),
    SCHEMA_PARSE_ERROR(1231, "Could not parse schema ''{0}'': {1}"),
    TRANSACTIONAL_MEMORY_REQUIRED(1232, "Table provider ''{0}'' needs transactional memory"),
    TRANSACTIONAL_MEMORY_NOT_AVAILABLE(1233, "Transactional memory is not available"),
    REMOTE_LIVEVIEW_SERVER_DOES_NOT_SUPPORT_EXTERNAL_HOSTING(1234, "The server at {0} does not support external hosting"),
    REMOTE_LIVEVIEW_SBD_CONNECTION_CLOSED(1235, "The connection to the engine closed: {0}"),
    SB_REMOTE_CONNECTION_CLOSED(1236, "The connection to the engine is closed"),
    PROBLEM_CONNECTION_TO_SBD(1237, "Problem connecting to the engine at {0}: {1}"),
    COULD_NOT_CONNECT_MSG(1238, "Could not connect: {0}"),
    MAX_SB_CONNECTIONS_EXCEEDED(1239, "The limit of {0} engine connections is reached"),
    AGGREGATE_STREAM_ERROR(1240, "The aggregate stream has no state field"),
    ACTIVE_SPACES_SPACE_LISTENER_NOT_READY(1241, "Space ''{0}'' is not ready"),
    TABLE_ACTIVE_SPACES_ERROR_WHILE_ADDING_LISTENER(1242, "Error adding a space listener: {0}"),
    TABLE_ACTIVE_SPACES_ERROR_WHILE_SNAPSHOT(1243, "Error taking a space snapshot: {0}"),
    TABLE_ACTIVE_SPACES_ERROR_WHILE_DELETE(1244, "Error deleting from a space: {0}"),
    /*
     * Publishers
     */
    INVALID_PUBLISHER(1300, "Invalid publisher ''{0}''"),
    INVALID_PUBLISHER_CONFIG(1301, "Invalid publisher configuration: {0}"),
    INVALID_PUBLISHER_NAME(1302, "Invalid publisher name: {0}"),
    PUBLISHING_NOT_SUPPORTED(1303, "Publishing is not supported on this session"),
    KILL_PUBLISHER_ADMINISTRATIVE_KILL_(1304, "Publisher ''{0}'' was killed by an administrator"),
    PUBLISHER_KILL_TABLE_DROPPED_KILL(1305, "The publisher was closed because its table was dropped"),
    PUBLISHER_ACK_QUEUE_SIZE_EXCEEDED(1306, "The publisher acknowledgement queue exceeded its limit of {0}"),
    PUBLISHER_INTER_SESSION_VALIDATION(1307, "Publisher ''{0}'' of table ''{1}'' is registered in another session"),
    PUBLISHER_INTRA_SESSION_VALIDATION(1308, "Publisher ''{0}'' of table ''{1}'' is already registered in this session"),
    PUBLISHER_MIN_CALL_BACK_RESTRICTION_VIOLATED(1309, "The publisher callback interval must be at least {0} ms"),
    PUBLISHER_RELIABLE_PUBLISH_NOT_SUPPORTED_BY_TABLE(1310, "Table ''{0}'' does not support reliable publishing"),
    PUBLISHER_LISTENER_REGISTRATION_FAILED(1311, "Could not register the publisher listener: {0}"),
    PUBLISHER_RELIABILITY_NEGATIVE_SN(1312, "Publisher sequence number {0} is negative"),
    PUBLISHER_RELIABILITY_AUDIT_FAILED(1313, "Publisher sequence number {0} does not follow {1}"),
    /*
     * Alerts and their actions
     */
    ALERTS_DISABLED(1400, "Alert updates are disabled"),
    ALERTS_GET_DATA_MISSING(1401, "Cannot get alerts: {0}"),
    ALERT_NOT_FOUND(1402, "Alert ''{0}'' was not found"),
    ALERT_SERVICE_ERROR(1403, "Alert service error: {0}"),
    ALERT_SERVICE_DISABLED(1404, "The alert service is disabled"),
    ALERT_SERVICE_ACTION_SUBMISSION_FAILURE(1405, "Alert {0}: could not submit the actions for {1}: {2}"),
    ALERT_VALIDATION_ERROR(1406, "Alert validation error: {0}"),
    /**
     * Takes four arguments in order: {0} and {1} describe the alert's version and {2} and {3} the
     * supported one.
     */
    ALERT_VERSION_MISMATCH(1407, "Alert version {0} ({1}) does not match the supported version {2} ({3})"),
    ALERT_TEST_EXPRESSION_ERROR(1408, "Alert ''{0}'': error in the alert test expression"),
    ALERT_EXEC_JAVA_CLASS_NOT_ALLOWED(1409, "Class ''{0}'' may not be run by an alert action"),
    /**
     * The placeholders are out of order: the first argument is the field list and the second the
     * alert name, so error("[price]", "spike") gives Alert 'spike' on an aggregate query with
     * fields [price] needs an alert test expression.
     */
    AGGREGATE_ALERT_REQUIRES_ALERT_TEST_EXPRESSION(1410, "Alert ''{1}'' on an aggregate query with fields {0} needs an alert test expression"),
    PIVOT_QUERY_NOT_SUPPORTED_WITH_ALERTS(1411, "Pivot queries cannot be used for alerts: {0}"),
    CRON_ALERT_ADD(1412, "Could not schedule alert ''{0}'': {1}"),
    CRON_ALERT_INVALID_SCHEDULE(1413, "Alert ''{0}'' has an invalid schedule"),
    ACTION_MAX_REDIRECTIONS_ALLOWED_EXCEEDED(1414, "The HTTP action exceeded the allowed number of redirections"),
    SENDTUPLE_NO_RESPONSE(1415, "No response tuple arrived"),
    SENDTUPLE_RESPONSE_REQUIRES_KEY_FIELD(1416, "A response stream needs a key field"),
    SENDTUPLE_STREAMNAME_OR_CONTAINER_NOT_FOUND(1417, "Stream ''{0}'' or its container was not found"),
    /*
     * Workspaces, metadata and their stores
     */
    WORKSPACE_GET_DATA_MISSING(1500, "Cannot get workspaces: {0}"),
    WORKSPACE_NOT_FOUND(1501, "Workspace ''{0}'' was not found"),
    WORKSPACE_UPLOADING(1502, "Error uploading the workspace: {0}"),
    WORKSPACE_VERSION_MISMATCH(1503, "Workspace version {0} does not match the supported version {1}"),
    INVALID_GUID(1504, "Invalid ID: {0}"),
    EMPTY_JSON_DATA(1505, "No JSON data to import"),
    MISSING_JSON_DATA_ERROR(1506, "No data for resource ''{0}''"),
    JSON_DATA_IMPORT_ERROR(1507, "Could not read the JSON data: {0}"),
    ERROR_PROCESSING_JSON_DATA(1508, "Error processing the JSON data of {0}"),
    UNABLE_TO_PREPARE_JSON_RESPONSE(1509, "Could not prepare the JSON response"),
    IMPORT_DATA_FAILURE(1510, "Import failed: {0}"),
    IMPORT_DATA_FAILURE_ABORT_POLICY(1511, "Import aborted: {0}"),
    EXPORT_DATA_FAILURE(1512, "Export failed: {0}"),
    CONFIGURED_METADTA_PROVIDER_NOT_FOUND(1513, "Metadata provider ''{0}'' was not found"),
    CONFIGURED_METADTA_PROVIDER_CANNOT_BE_INVOKED(1514, "Metadata provider ''{0}'' cannot be created"),
    CONFIGURED_METADATA_PROVIDER_INTERFACE_RESTRICTION(1515, "Metadata provider ''{0}'' is not a metadata provider"),
    STORAGE_EXCEPTION(1516, "Storage error: {0}"),
    /**
     * The whole message is the single argument's text, so callers supply a complete sentence;
     * called with no argument, the message is the literal {0}.
     */
    ELEMENT_NOT_FOUND_EXCEPTION(1517, "{0}"),
    CANNOT_SAVE_DATA_WITH_NULL_ID(1518, "Cannot save data without an ID: {0}"),
    MODEL_CLONING_EXCEPTION(1519, "Could not copy {0}: {1}"),
    ERROR_STARTING_DATA_STORE(1520, "Error starting the data store: {0}"),
    ERROR_STOPPING_DATA_STORE(1521, "Error stopping the {0} data store"),
    ERROR_CHECKING_PERSISTENT_STORE_TABLE(1522, "Error checking table {0} of {1} in the {2}: {3}"),
    ERROR_CREATING_PERSISTENT_STORE_TABLE(1523, "Error creating table {0} of {1} in the {2}: {3}"),
    /*
     * JDBC stores and tables
     */
    JDBC_CONFIG_ERROR(1600, "JDBC configuration error for data source ''{0}''"),
    JDBC_CONNECTION_GET_ERROR(1601, "Could not get a connection from data source ''{0}'': {1}"),
    JDBC_CONNECTION_CLOSE(1602, "Could not close connection {0}: {1}"),
    JDBC_STATEMENT_CLOSE(1603, "{0}"),
    JDBC_CONFIGURED_TABLE_LENGTH_OVER_LIMIT(1604, "The configured table name length {0} exceeds the {1} characters the database allows"),
    JDBC_METADATA_PREFIX_ABOVE_LIMIT(1605, "Table prefix ''{0}'' is longer than {1} characters"),
    /**
     * Takes six arguments, and {5} appears before {4}: error(30, "LV_", 3, 27, 28, "alerts") gives
     * With table names of at most 30 characters and prefix 'LV_' (3 characters), 27 characters are
     * left for alerts; at least 28 are needed.
     */
    JDBC_METADATA_INSUFFICIENT_CHAR_FOR_ENTITY(1606, "With table names of at most {0} characters and prefix ''{1}'' ({2} characters), {3} characters are left for {5}; at least {4} are needed"),
    JDBC_METADATA_TABLE_NAME_ALTERATION(1607, "Could not shorten the table name: {0}"),
    JDBC_CONTENT_FIELD_READING_ERROR(1608, "Could not read the content field: {0}"),
    JDBC_CONTENT_FIELD_SETTING_ERROR(1609, "Could not set the content of {0}[id={1}]: {2}"),
    JDBC_SYSTEM_FIELDS_READING_ERROR(1610, "Could not read system field {0}: {1}"),
    JDBC_SYSTEM_FIELDS_SETTING_ERROR(1611, "Could not set system field {0}: {1}"),
    JDBC_LIVEVIEW_ENTITY_CREATION_ERROR(1612, "Could not create the entity: {0}"),
    JDBC_RESULT_SET_READING_ERROR(1613, "Could not read the results of {0}: {1}"),
    JDBC_SERIALIZATION_ERROR(1614, "Could not serialize {0}: {1}"),
    SQL_ERROR(1615, "SQL error on data source ''{0}''"),
    SQL_GENERAL_ERROR(1616, "SQL error in ''{0}''"),
    SQL_TYPECHECK_ERROR(1617, "SQL type error in ''{0}''"),
    SQL_TABLE_SNAPSHOT_ONLY(1618, "Table ''{0}'' takes snapshot queries only"),
    SELECT_ONLY(1619, "Only SELECT queries are allowed"),
    /*
     * Configuration and compilation
     */
    NO_DATASOURCES_DEFINED_IN_SBD_SBCONF(1700, "No data sources are defined in the engine configuration"),
    DATA_SOURCE_NOT_FOUND(1701, "Data source ''{0}'' was not found"),
    NOT_A_VALID_CONFIGURATION_FILE(1702, "''{0}'' is not a valid configuration file"),
    ERROR_GETTING_SCHEMA_INTERFACE_FILE_CONTENTS(1703, "Could not get the schema interface of ''{0}''"),
    BAD_DATA_FILE(1704, "Bad data file"),
    INVALID_STREAMBASE_IDENTIFIER(1705, "''{0}'' is not a valid identifier"),
    PIVOT_VALUES_EXPRESSION_VALIDATION(1706, "Invalid pivot values ''{0}'': {1}"),
    PIVOT_AGG_EXPRESSION_VALIDATION(1707, "Invalid pivot aggregate ''{0}'': {1}"),
    PIVOT_COLUMN_MISSING(1708, "The pivot column is missing"),
    PIVOT_COLUMN_NAME_VALIDATION(1709, "Invalid pivot column name"),
    PIVOT_VALUES_INVALID_TEST_EXPRESSION(1710, "Invalid pivot value test expression ''{0}''"),
    PIVOT_VALUES_VALIDATION(1711, "Invalid pivot values"),
    PIVOT_VALUES_VALIDATION_INCOMPATIBLE_LITERAL_DATA_TYPE(1712, "A pivot value does not match the type of the pivot column"),
    /**
     * The alias is the second argument, even though it comes first in the text: error("sum(qty)",
     * "total") gives Alias 'total' of pivot aggregate 'sum(qty)' is already a column.
     */
    PIVOT_ALIAS_CONFLICT(1713, "Alias ''{1}'' of pivot aggregate ''{0}'' is already a column"),
    /**
     * The semicolon ends the constants. A new constant needs a code that no other constant uses,
     * because BY_CODE keeps one constant per code.
     */
    PIVOT_CLAUSE_SHOULD_ONLY_HAVE_AGGREGATE_EXPRESSIONS(1714, "The pivot clause may only have aggregate expressions");

    /**
     * Maps codes to constants for forCode. Only the static block below writes to it, and JVM class
     * initialization makes the filled map visible to every thread that uses the enum.
     */
    private static final Map<Integer, LiveViewExceptionType> BY_CODE = new HashMap<>();
    static {
        // values() runs in declaration order, so if two constants shared a code the later one
        // would take the map entry and forCode could never return the earlier one; each code
        // listed above is distinct.
        for (LiveViewExceptionType type : values()) {
            BY_CODE.put(type.code, type);
        }
    }

    private final int code;
    /**
     * The template is parsed by MessageFormat on each format call, so a malformed pattern would
     * surface as an IllegalArgumentException only when that constant's error is built.
     */
    private final String template;

    LiveViewExceptionType(int code, String template) {
        this.code = code;
        this.template = template;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type with this code, or null.
     */
    static LiveViewExceptionType forCode(int code) {
        // Returns null for a code no constant has: forCode(1200) is UNKNOWN_TABLE but
        // forCode(1999) is null, and LiveViewException then keeps a null type while still holding
        // the raw code.
        return BY_CODE.get(code);
    }

    /**
     * Called from LiveViewException's constructors with the varargs array that error received;
     * that array is empty, not null, when error was called with no arguments.
     */
    String format(Object[] params) {
        // The query parser gives PARSING_ERROR_AT its message alone (no position); the lexer gives line and column too.
        if (this == PARSING_ERROR_AT && params != null && params.length == 1) {
            // String.valueOf turns a null argument into the text null rather than throwing.
            return String.valueOf(params[0]);
        }
        // MessageFormat prints a null argument as null, formats Number and Date arguments by the
        // default locale, and uses toString for other objects.
        return MessageFormat.format(template, params);
    }

    /**
     * Returns the exception without throwing it, so a caller writes throw
     * UNKNOWN_TABLE.error(name) and the throw stays visible to the compiler's flow analysis.
     */
    public LiveViewException error(Object... params) {
        return new LiveViewException(this, params);
    }

    /**
     * The cause is attached, but its message is not added to the text; pass it among params if the
     * template should show it, as errorInst does.
     */
    public LiveViewException error(Throwable cause, Object... params) {
        return new LiveViewException(this, cause, params);
    }

    /**
     * The cause becomes this type's error with the cause's message. A call X.error(t) with a single
     * Throwable binds to the static error(Throwable) instead, hence this name.
     */
    public LiveViewException errorInst(Throwable cause) {
        // A null cause throws NullPointerException here. A cause with no message fills {0} with
        // null, so UNEXPECTED.errorInst(new IllegalStateException()) reads Unexpected error: null.
        return error(cause, cause.getMessage());
    }

    /**
     * A LiveViewException is handed back as it is; an engine exception becomes
     * UNDERLYING_SB_EXCEPTION, anything else UNEXPECTED, each with the cause's message.
     */
    public static LiveViewException error(Throwable cause) {
        // This test must come first: LiveViewException extends StreamBaseException, so without it
        // an existing error would be rewrapped as UNDERLYING_SB_EXCEPTION and lose its own code
        // and type.
        if (cause instanceof LiveViewException) {
            return (LiveViewException) cause;
        }
        // For example, a StreamBaseException with message boom becomes code 1001 with the text
        // Underlying engine error: boom, and an IOException with message disk full becomes code
        // 1000 with the text Unexpected error: disk full.
        LiveViewExceptionType type = cause instanceof StreamBaseException ? UNDERLYING_SB_EXCEPTION : UNEXPECTED;
        return type.error(cause, cause.getMessage());
    }
}
