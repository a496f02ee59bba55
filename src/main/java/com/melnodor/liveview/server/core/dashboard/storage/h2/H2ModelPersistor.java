/*
 * Stores one resource type's models in one H2 table over a JDBC connection, with create, read,
 * update, delete and search. start() must run before anything else: it creates the table if it is
 * missing, seeds the id counter from the largest stored key, and builds the SQL strings that the
 * data methods later prepare and bind. Each column comes from a schema system field, read and
 * written through the property accessor. An optional CLOB content column holds the whole model as
 * serialized by a DataConverter. A null converter means only the system columns are read back, and
 * search hands back a lazy iterator that owns its JDBC resources until it is closed.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition.OPERATOR;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.ModelPropertyAccessor;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema.Field;
import com.melnodor.liveview.server.core.dashboard.storage.h2.H2PersistentStore.DataConverter;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonProcessingException;
import org.slf4j.Logger;

public class H2ModelPersistor {
    /**
     * Mutable backing map, filled once in the static block below and then exposed only through the
     * unmodifiable DATATYPES_MAPPING view.
     */
    private static Map<Class<?>, String> mappings = new HashMap<>();
    /**
     * Java field type to H2 column type, used by createStorage. Enum types are not keys here:
     * createStorage falls back to the String entry for them, so enums become VARCHAR columns
     * holding the constant's string form.
     */
    public static final Map<Class<?>, String> DATATYPES_MAPPING;

    static {
        mappings.put(Integer.class, "INT");
        mappings.put(Boolean.class, "BOOLEAN");
        mappings.put(Byte.class, "TINYINT");
        mappings.put(Short.class, "SMALLINT");
        mappings.put(Long.class, "BIGINT");
        mappings.put(Double.class, "DOUBLE");
        mappings.put(Float.class, "REAL");
        mappings.put(Date.class, "TIMESTAMP");
        mappings.put(String.class, "VARCHAR(256)");
        DATATYPES_MAPPING = Collections.unmodifiableMap(mappings);
    }

    protected Logger logger;
    protected ResourceType type;
    protected StorageSchema schema;
    protected Connection connection;
    /**
     * Last primary key handed out or seen. initializeSequencer seeds it, create increments it for
     * models without an id, and create raises it to any larger id a caller supplies.
     */
    private AtomicLong sequencer;
    /**
     * These SQL strings are built once by start(). Each data method prepares a fresh
     * PreparedStatement from them and closes it again before returning.
     */
    private String insertStatementSQL;
    /**
     * Selects only the system columns. selectStatementSQL also includes the content column when
     * the schema has one.
     */
    private String selectSysFieldsStatementSQL;
    private String selectStatementSQL;
    private String updateStatementSQL;
    private String deleteStatementSQL;
    /**
     * Gets and sets model properties by the property name of each schema Field. It is the only
     * bridge between model objects and column values.
     */
    private ModelPropertyAccessor propertyAccessor;

    /**
     * Only stores its collaborators. No SQL runs until start() is called.
     */
    public H2ModelPersistor(Logger logger, ResourceType type, StorageSchema schema, ModelPropertyAccessor propertyAccessor,
            Connection connection) {
        this.logger = logger;
        this.type = type;
        this.schema = schema;
        this.propertyAccessor = propertyAccessor;
        this.connection = connection;
    }

    /**
     * The table must exist before the MAX query in initializeSequencer can run. The name is
     * upper-cased because H2 stores unquoted identifiers in upper case, and that stored form is
     * what the metadata lookup matches against.
     */
    public void start() throws StorageException {
        if (!isTablePresent(schema.getStorageName().toUpperCase())) {
            createStorage();
        }
        initializeSequencer();
        prepareInsertStatement();
        prepareSelectStatements();
        prepareUpdateStatement();
        prepareDeleteStatement();
    }

    /**
     * Builds the DDL from the system fields in schema order, then adds the content column. For
     * example, fields id(Long, key) and name(String) plus content "data" give CREATE TABLE IF NOT
     * EXISTS T (ID BIGINT PRIMARY KEY, NAME VARCHAR(256), DATA CLOB).
     */
    private void createStorage() throws StorageException {

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(schema.getStorageName().toUpperCase());
        sb.append(" (");

        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {
            Field field = fieldsIterator.next();
            sb.append(field.getName().toUpperCase());
            sb.append(" ");
            String h2DataType = DATATYPES_MAPPING.get(field.getDataType());
            // An unmapped type is accepted only if it is an enum. Any other type aborts with
            // IllegalArgumentException before any SQL is sent.
            if (h2DataType == null) {
                if (field.getDataType().isEnum()) {
                    h2DataType = DATATYPES_MAPPING.get(String.class);
                }

                if (h2DataType == null) {
                    throw new IllegalArgumentException(String.format("The datatype[%s] of %s in %s is not known",
                            field.getDataType().getName(), field.getName(), type.toString()));
                }
            }
            sb.append(h2DataType.toUpperCase());
            // This is an identity comparison, so the schema's primary key must be the very Field
            // instance found in getSystemFields.
            if (schema.getPrimaryKey() == field) {
                sb.append(" PRIMARY KEY");
            }
            // A separator follows each field except the last one, and the last one also gets a
            // separator when a content column is still to be appended.
            if (fieldsIterator.hasNext() || schema.getContentField() != null) {
                sb.append(", ");
            }
        }
        if (schema.getContentField() != null) {
            sb.append(schema.getContentField().toUpperCase());
            sb.append(" CLOB");
        }
        sb.append(")");

        Statement statement = null;
        try {
            logger.debug("Creating {} table for {}...", schema.getStorageName(), type);
            logger.trace("Executing {} for {}...", sb, type);
            statement = connection.createStatement();
            statement.execute(sb.toString());
            logger.debug("Created {} table for {}...", schema.getStorageName(), type);
        } catch (SQLException ex) {
            throw new StorageException(String.format("could not create table for %s", type.toString()), ex);
        } finally {
            // An SQLException while closing is thrown from the finally block, and it replaces any
            // exception already on its way out of the try.
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                throw new StorageException(String.format("could not close statement used for creating table for %s",
                        type.toString()), ex);
            }
        }
    }

    /**
     * Runs a metadata lookup with a null catalog and schema, so a matching table in any schema
     * counts. The first row returned means the table is present, and the result set is closed on
     * every path.
     */
    protected boolean isTablePresent(String tableName) throws StorageException {
        try {
            logger.debug("Checking if {} exists...", tableName);
            ResultSet resultSet = connection.getMetaData().getTables(null, null, tableName, null);
            try {
                if (resultSet.next()) {
                    logger.debug("{} exists...", tableName);
                    return true;
                }
            } finally {
                resultSet.close();
            }
        } catch (SQLException ex) {
            throw new StorageException(String.format("could not check if %s exists", tableName), ex);
        }

        logger.debug("{} does not exists...", tableName);

        return false;
    }

    /**
     * Seeds the counter with SELECT MAX(key). On an empty table MAX yields one row holding SQL
     * NULL, which getLong reads as 0, so the first generated id is 1. If the stored maximum is 41,
     * the next generated id is 42.
     */
    private void initializeSequencer() throws StorageException {
        StringBuilder sb = new StringBuilder("SELECT MAX(");
        sb.append(schema.getPrimaryKey().getName().toUpperCase());
        sb.append(") FROM ");
        sb.append(schema.getStorageName().toUpperCase());

        Statement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.createStatement();
            logger.trace("Executing '{}' for {}...", sb, type);
            resultSet = statement.executeQuery(sb.toString());

            sequencer = new AtomicLong();
            if (resultSet.next()) {
                sequencer.set(resultSet.getLong(1));
            } else {
                sequencer.set(0L);
            }

            logger.debug("Setting sequencer to {} for {}...", sequencer.longValue(), type);
        } catch (SQLException ex) {
            throw new StorageException(String.format("could not initialize sequencer for %s", type.toString()), ex);
        } finally {
            // The result set is closed before the statement that produced it. A failure to close
            // either one is rethrown as a StorageException.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException ex) {
                throw new StorageException(String.format("could not close result set used to initialize sequencer for %s",
                        type.toString()), ex);
            }

            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                throw new StorageException(String.format("could not close statement used to initialize sequencer for %s",
                        type.toString()), ex);
            }
        }
    }

    /**
     * Builds a column list and a matching run of placeholders, e.g. INSERT INTO T(ID, NAME, DATA)
     * VALUES(?,?,?). fieldCnt must match the number of values create binds, and create binds them
     * in this same order: system fields, then content.
     */
    private void prepareInsertStatement() {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append(schema.getStorageName().toUpperCase());
        sb.append("(");

        int fieldCnt = 0;
        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {

            Field field = fieldsIterator.next();
            sb.append(field.getName().toUpperCase());
            fieldCnt++;
            if (fieldsIterator.hasNext() || schema.getContentField() != null) {
                sb.append(", ");
            }
        }

        if (schema.getContentField() != null) {
            sb.append(schema.getContentField().toUpperCase());
            fieldCnt++;
        }
        sb.append(") VALUES(");
        for (int i = 0; i < fieldCnt; i++) {
            if (i == 0) {
                sb.append("?");
            } else {
                sb.append(",?");
            }
        }
        sb.append(")");

        insertStatementSQL = sb.toString();
    }

    /**
     * Inserts a copy of the model and returns that copy with its id set, leaving the caller's
     * object unchanged. A supplied id that read() already finds is rejected with StorageException.
     * A null id is generated from the sequencer.
     */
    public BaseModel create(BaseModel data, DataConverter converter) throws StorageException {
        if (data == null) {
            throw new IllegalArgumentException("No data specified");
        }

        PreparedStatement statement = null;
        try {
            if (data.getId() != null) {
                BaseModel found = read(data.getId(), null);
                if (found != null) {
                    throw new StorageException(String.format("%s[%d] is already in use", type.toString(), data.getId()));
                }
            }
            // Cloning comes before setId, so the id is assigned only to the copy that gets stored
            // and returned.
            data = ModelCloner.clone(data);

            // if an ID is passed in then just use that (the sequencer is kept at or above it) otherwise generate it from
            // the sequencer
            if (data.getId() == null) {
                // With the sequencer at 10, a model with id 25 moves it to 25, so the next
                // generated id is 26. A model with id 5 leaves it at 10.
                data.setId(sequencer.incrementAndGet());
            } else {
                sequencer.accumulateAndGet(data.getId(), Math::max);
            }

            statement = connection.prepareStatement(insertStatementSQL);

            int idx = 1;
            Object value;
            // Values are bound in schema order, matching the column list in insertStatementSQL.
            // convertValue turns enum values into strings.
            for (Field field : schema.getSystemFields()) {
                value = propertyAccessor.get(data, field.getPropertyName());
                statement.setObject(idx++, convertValue(field.getDataType(), value));
            }

            if (schema.getContentField() != null) {
                // The content is the converter's serialization of the clone, which already carries
                // its final id. A converter must therefore be passed whenever the schema has a
                // content field.
                statement.setCharacterStream(idx++, new StringReader(converter.convert(data)));
            }

            logger.trace("Executing '{}' using {} for {}...", insertStatementSQL, data, type);
            statement.execute();

            return data;
        } catch (ModelCloningException ex) {
            throw new StorageException(ex);
        } catch (SQLException ex) {
            throw new StorageException(String.format("could not create %s[id=%d]", type, data.getId()), ex);
        } catch (JsonProcessingException ex) {
            throw new StorageException(String.format("could not serialize data for %s[id=%d]", type, data.getId()), ex);
        } catch (IOException ex) {
            throw new StorageException(String.format("could not serialize data for %s[id=%d]", type, data.getId()), ex);
        } catch (ReflectiveOperationException ex) {
            throw new StorageException(String.format("could not create %s[id=%d]", type, data.getId()), ex);
        } finally {

            // Closing here runs on both success and failure. A close failure replaces any
            // exception already thrown.
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                throw new StorageException(String.format("could not close the statement used to create %s[id=%d]", type, data.getId()), ex);
            }
        }

    }

    /**
     * Builds the system-only SELECT first and saves it. The full SELECT is then made by inserting
     * the content column at insertIdx, just after the last system column. For example, SELECT ID,
     * NAME FROM T WHERE ID = ? becomes SELECT ID, NAME, DATA FROM T WHERE ID = ?.
     */
    private void prepareSelectStatements() throws StorageException {

        StringBuilder sb = new StringBuilder("SELECT ");

        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {
            Field field = fieldsIterator.next();
            sb.append(field.getName().toUpperCase());
            if (fieldsIterator.hasNext()) {
                sb.append(", ");
            }
        }
        int insertIdx = sb.length();
        sb.append(" FROM ");
        sb.append(schema.getStorageName().toUpperCase());
        sb.append(" WHERE ");
        sb.append(schema.getPrimaryKey().getName().toUpperCase());
        sb.append(" = ?");
        selectSysFieldsStatementSQL = sb.toString();
        if (schema.getContentField() != null) {
            sb.insert(insertIdx, ", " + schema.getContentField().toUpperCase());
        }

        selectStatementSQL = sb.toString();
    }

    /**
     * Returns null when no row has the id. With a null converter the model is rebuilt from the
     * system columns alone. create, save and delete call it that way as their existence check.
     */
    public BaseModel read(long id, DataConverter converter) throws StorageException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // Without a content field the two SQL strings are the same, so the converter only
            // decides how convert builds the model.
            String sql = (converter == null) ? selectSysFieldsStatementSQL : selectStatementSQL;
            statement = connection.prepareStatement(sql);
            statement.setLong(1, id);

            logger.trace("Executing '{}' with parameters as {} for {}...", sql, Arrays.asList(id).toString(), type);
            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                BaseModel data = convert(resultSet, converter);

                logger.debug("Loaded {} for {}[id={}]...", data.toString(), type, id);

                return data;
            } else {
                logger.debug("Found nothing matching {}[id={}]...", type, id);
                return null;
            }

        } catch (SQLException ex) {
            throw new StorageException(String.format("could not load %s[id=%d]", type, id), ex);
        } catch (IOException ex) {
            throw new StorageException(String.format("could not parse data for %s[id=%d]", type, id), ex);
        } catch (ReflectiveOperationException ex) {
            throw new StorageException(String.format("could not load %s[id=%d]", type, id), ex);
        } finally {

            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException ex) {
                throw new StorageException(String.format("could not close the resultset used to load %s[id=%d]", type, id), ex);
            }

            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                throw new StorageException(String.format("could not close the statement used to load %s[id=%d]", type, id), ex);
            }
        }
    }

    /**
     * When a content column exists and a converter is given, the model is parsed from the CLOB
     * alone and the system columns are not applied to it. The result is null if that column holds
     * SQL NULL. Otherwise a new instance is filled from the system columns.
     */
    private BaseModel convert(ResultSet resultSet, DataConverter converter) throws SQLException, IOException, ReflectiveOperationException {
        // now process the result
        Object value = null;
        BaseModel data = null;

        if ((schema.getContentField() != null) && converter != null) {
            Reader reader = null;
            try {
                reader = resultSet.getCharacterStream(schema.getContentField().toUpperCase());
                if (reader != null) {
                    data = (BaseModel) converter.parse(reader, type.getClazz());
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } else {
            // instantiate and populate
            data = (BaseModel) type.getClazz().newInstance();
            for (Field field : schema.getSystemFields()) {
                value = resultSet.getObject(field.getName().toUpperCase());
                // parseValue turns a stored enum string back into the field's enum constant. Other
                // values are set as JDBC returned them.
                propertyAccessor.set(data, field.getPropertyName(), parseValue(field.getDataType(), value));
            }

            // if there is no conversion (i.e. just parsing the relational data), then we need to set the type as well
            if (converter == null) {
                // A non-null converter with no content field also takes this branch: the model is
                // rebuilt from its columns, but its type is left unset.
                data.setType(type);
            }

        }
        return data;
    }

    /**
     * Every system field except the key goes into SET, then the content column, and the key goes
     * into WHERE, e.g. UPDATE T SET NAME = ?, DATA = ? WHERE ID = ?. The flag first decides
     * whether a comma is needed before each assignment.
     */
    private void prepareUpdateStatement() throws StorageException {

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ");
        sb.append(schema.getStorageName().toUpperCase());
        sb.append(" SET ");
        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        Field field;
        boolean first = true;

        while (fieldsIterator.hasNext()) {
            field = fieldsIterator.next();
            if (schema.getPrimaryKey() != field) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(field.getName().toUpperCase());
                sb.append(" = ?");
                first = false;
            }
        }

        if (schema.getContentField() != null) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(schema.getContentField().toUpperCase());
            sb.append(" = ?");
        }

        sb.append(" WHERE ");
        sb.append(schema.getPrimaryKey().getName().toUpperCase());
        sb.append(" = ?");

        updateStatementSQL = sb.toString();

    }

    /**
     * Overwrites an existing row with a copy of the model and returns that copy. If no row has the
     * id, ElementNotFoundException is thrown. The model must be non-null, because its id is read
     * before anything else.
     */
    public BaseModel save(BaseModel data, DataConverter converter) throws StorageException, ElementNotFoundException {
        PreparedStatement statement = null;
        try {
            if (read(data.getId(), null) == null) {
                throw new ElementNotFoundException(String.format("%s[id=%d] does not exist", type, data.getId()));
            }

            data = ModelCloner.clone(data);
            statement = connection.prepareStatement(updateStatementSQL);

            int idx = 1;
            Object value;
            // Binding order must mirror updateStatementSQL: non-key system fields, then content,
            // then the key last.
            for (Field field : schema.getSystemFields()) {
                // we don't update the primary key
                if (schema.getPrimaryKey() != field) {
                    value = propertyAccessor.get(data, field.getPropertyName());
                    statement.setObject(idx++, convertValue(field.getDataType(), value));
                }
            }

            if (schema.getContentField() != null) {
                statement.setCharacterStream(idx++, new StringReader(converter.convert(data)));
            }

            // for the where clause
            try {
                // The key fills the final WHERE placeholder. A failure to read it is wrapped in a
                // RuntimeException rather than a StorageException.
                statement.setObject(idx++, convertValue(schema.getPrimaryKey().getDataType(), propertyAccessor.get(data, schema.getPrimaryKey()
                        .getPropertyName())));
            } catch (Exception ex) {
                throw new RuntimeException(String.format("could not access %s from %s", schema.getPrimaryKey().getPropertyName(), data.toString()),
                        ex);
            }

            logger.trace("Executing '{}' with using {} for {}...", updateStatementSQL, data.toString(), type);
            statement.execute();

            return data;
        } catch (SQLException ex) {
            throw new StorageException(String.format("could not save %s[id=%d]", type, data.getId()), ex);
        } catch (JsonProcessingException ex) {
            throw new StorageException(String.format("could not serialize data for %s[id=%d]", type, data.getId()), ex);
        } catch (IOException ex) {
            throw new StorageException(String.format("could not serialize data for %s[id=%d]", type, data.getId()), ex);
        } catch (ModelCloningException ex) {
            throw new StorageException(ex);
        } catch (ReflectiveOperationException ex) {
            throw new StorageException(String.format("could not save %s[id=%d]", type, data.getId()), ex);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                throw new StorageException(String.format("could not close the statement used to save %s[id=%d]", type, data.getId()), ex);
            }
        }
    }

    /**
     * Produces DELETE FROM <storage> WHERE <KEY> = ?, with the key bound as a long by delete.
     */
    private void prepareDeleteStatement() throws StorageException {

        StringBuilder sb = new StringBuilder("DELETE FROM ");
        sb.append(schema.getStorageName());
        sb.append(" WHERE ");
        sb.append(schema.getPrimaryKey().getName().toUpperCase());
        sb.append(" = ?");

        deleteStatementSQL = sb.toString();
    }

    /**
     * Checks existence first, so deleting an unknown id throws ElementNotFoundException instead of
     * quietly affecting no rows.
     */
    public void delete(long id) throws StorageException, ElementNotFoundException {
        PreparedStatement statement = null;
        try {
            if (read(id, null) == null) {
                throw new ElementNotFoundException(String.format("%s[id=%d] does not exist", type, id));
            }

            statement = connection.prepareStatement(deleteStatementSQL);
            statement.setLong(1, id);

            statement.execute();

            logger.debug("Deleted {}[id={}]...", type, id);
        } catch (SQLException ex) {
            throw new StorageException(String.format("could not delete %s[id=%d]", type, id), ex);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ex) {
                throw new StorageException(String.format("could not close the statement used to delete %s[id=%d]", type, id), ex);
            }
        }
    }

    /**
     * The SQL and its bindings are built together. Once the iterator exists it owns the statement
     * and the result set, and the caller must close it to release them.
     */
    public CloseableIterator<BaseModel> search(SearchQuery query, DataConverter converter) throws StorageException {
        try {
            List<Object> bindings = new LinkedList<>();
            String sql = createSearchStatement(query, bindings, converter);
            if (sql != null) {
                PreparedStatement statement = connection.prepareStatement(sql);
                SQLResultSetAsCloesableIterator iterator = null;
                try {
                    int idx = 1;
                    // Bindings are in the same order as the ? placeholders that
                    // createSearchStatement wrote.
                    for (Object binding : bindings) {
                        statement.setObject(idx++, binding);
                    }

                    logger.trace("Executing '{}' with parameters as {} for {}...", sql, bindings.toString(), type);

                    ResultSet resultSet = statement.executeQuery();

                    iterator = new SQLResultSetAsCloesableIterator(resultSet, statement, converter);
                    return iterator;
                } finally {
                    // iterator stays null if executeQuery or the iterator's first row read throws.
                    // The statement is then closed here, and a close failure is only logged so the
                    // original exception still propagates.
                    if (iterator == null) {
                        try {
                            statement.close();
                        } catch (SQLException closeEx) {
                            logger.debug("could not close statement used for searching {}", type, closeEx);
                        }
                    }
                }
            } else {
                return new EmptyResultSet();
            }

        } catch (SQLException ex) {
            throw new StorageException(String.format("could not perform a search on %s", type), ex);
        }
    }

    /**
     * Conditions are sorted by name. Conditions with the same name are joined by OR, and different
     * names are joined by AND, each group in parentheses. For example, status=A, name CONTAINS x
     * and status=B give WHERE (NAME LIKE ?) AND (STATUS = ? OR STATUS = ?) with bindings [x, A,
     * B]. A null query or an empty condition set selects every row.
     */
    private String createSearchStatement(SearchQuery query, List<Object> bindings, DataConverter converter) {
        StringBuilder sb = new StringBuilder("SELECT ");

        Iterator<Field> fieldsIterator = schema.getSystemFields().iterator();
        while (fieldsIterator.hasNext()) {
            Field field = fieldsIterator.next();
            sb.append(field.getName().toUpperCase());
            if (fieldsIterator.hasNext()) {
                sb.append(", ");
            }
        }

        if ((schema.getContentField() != null) && converter != null) {
            sb.append(", ");
            sb.append(schema.getContentField().toUpperCase());
        }

        sb.append(" FROM ");
        sb.append(schema.getStorageName().toUpperCase());

        if (query != null && !query.getConditions().isEmpty()) {
            sb.append(" WHERE ");
            // we sort the query parameters by name so that we can create the SQL with multiple parameteriszed values for a single
            // parameter
            List<SearchCondition> parameters = new LinkedList<>(query.getConditions());
            // Collections.sort is stable, so conditions with the same name keep their input order
            // within their OR group.
            Collections.sort(parameters, new Comparator<SearchCondition>() {
                @Override
                public int compare(SearchCondition o1, SearchCondition o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            Object lastParameterName = null;
            Class<?> dataType;
            for (SearchCondition parameter : parameters) {
                // lastParameterName decides what comes before each condition: an opening
                // parenthesis for the first, a close-and-AND at a change of name, and OR
                // otherwise.
                if (lastParameterName == null) {
                    sb.append("(");
                } else if (!lastParameterName.equals(parameter.getName())) {
                    sb.append(") AND (");
                } else {
                    sb.append(" OR ");
                }
                sb.append(parameter.getName().toUpperCase());
                sb.append(" ");
                sb.append(convertOperator(parameter.getOperator()));

                // Condition names are looked up among the system fields, so only columns can be
                // searched, not the content CLOB. The field's type drives enum-to-string
                // conversion of the bound values.
                dataType = schema.getSystemField(parameter.getName()).getDataType();

                // IN expects a Collection value with one placeholder per element, e.g. three
                // values give IN ( ? , ? , ? ). A null or empty collection throws
                // IllegalArgumentException.
                if (parameter.getOperator() == OPERATOR.IN) {
                    Collection<?> values = (Collection<?>) parameter.getValue();
                    if ((values == null) || values.isEmpty()) {
                        throw new IllegalArgumentException("No values specified for IN operator for " + parameter.getName());
                    }
                    sb.append(" (");
                    for (Iterator<?> valuesIterator = values.iterator(); valuesIterator.hasNext();) {
                        sb.append(" ?");
                        bindings.add(convertValue(dataType, valuesIterator.next()));
                        if (valuesIterator.hasNext()) {
                            sb.append(" ,");
                        }
                    }
                    sb.append(" )");
                } else {
                    // CONTAINS becomes LIKE with the value bound unchanged, so any wildcards must
                    // already be in the value.
                    sb.append(" ?");
                    bindings.add(convertValue(dataType, parameter.getValue()));
                }

                lastParameterName = parameter.getName();
            }
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Maps each search operator to its SQL token. Any operator not listed throws
     * UnsupportedOperationException.
     */
    private Object convertOperator(OPERATOR operator) {
        switch (operator) {
        case EQUAL_TO:
            return "=";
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
            throw new UnsupportedOperationException(operator.toString());
        }
    }

    /**
     * Used for inserts, updates and search bindings. null passes through as SQL NULL, an
     * enum-typed field becomes String.valueOf of its value, and any other value is handed to JDBC
     * as is.
     */
    private Object convertValue(Class<?> dataType, Object value) {
        if (value == null) {
            return null;
        } else if (dataType.isEnum()) {
            // enums are stored as strings
            return String.valueOf(value);
        } else {
            return value;
        }
    }

    /**
     * The reverse of convertValue on reads. Enum.valueOf needs the exact constant name and throws
     * IllegalArgumentException for any other string.
     */
    private Object parseValue(Class<?> dataType, Object value) {
        if (value == null) {
            return null;
        } else if (dataType.isEnum()) {
            // enums are stored as strings
            return Enum.valueOf((Class<? extends Enum>) dataType, String.valueOf(value));
        } else {
            return value;
        }
    }

    /**
     * Releases nothing: the connection passed to the constructor is not closed here.
     */
    public void close() {
    }

    /**
     * Reads one row ahead. The constructor fetches the first row, and each next() converts the
     * current row and then advances, so hasNext just returns the cached flag.
     */
    protected class SQLResultSetAsCloesableIterator implements CloseableIterator<BaseModel> {

        private ResultSet resultSet;
        private Statement statement;
        private DataConverter converter;
        private boolean hasNext;

        SQLResultSetAsCloesableIterator(ResultSet resultSet, Statement statement, DataConverter converter) throws StorageException {
            this.resultSet = resultSet;
            this.statement = statement;
            this.converter = converter;
            try {
                this.hasNext = this.resultSet.next();
            } catch (SQLException ex) {
                throw new StorageException(ex);
            }
        }

        @Override
        public boolean hasNext() throws IOException {
            return hasNext;
        }

        @Override
        public BaseModel next() throws IOException {
            Object id = null;
            try {
                // The key is read first so that a failure in convert can report which row failed.
                id = resultSet.getObject(schema.getPrimaryKey().getName().toUpperCase());
                BaseModel data = convert(resultSet, converter);
                return data;
            } catch (Exception ex) {
                if (id == null) {
                    throw new IOException(String.format("could not read data for %s[id=%d]", type, id), ex);

                } else {
                    throw new IOException(String.format("could not parse data for %s[id=%d]", type, id), ex);
                }
            } finally {
                // The cursor advances even if converting the row failed, so a caller can catch the
                // IOException and carry on with the following row.
                try {
                    this.hasNext = resultSet.next();
                } catch (SQLException e) {
                    throw new IOException(e);
                }
            }
        }

        @Override
        public void close() throws IOException {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new IOException(String.format("could not close resultset used for searching %s", type.toString()), ex);
                }
            }

            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException ex) {
                    throw new IOException(String.format("could not close statement used for searching %s", type.toString()), ex);
                }
            }

            hasNext = false;
        }

    }

    /**
     * Returned by search when there is no SQL to run. It has no elements, and next() returns null
     * rather than throwing.
     */
    protected class EmptyResultSet implements CloseableIterator<BaseModel> {

        @Override
        public boolean hasNext() throws IOException {
            return false;
        }

        @Override
        public BaseModel next() throws IOException {
            return null;
        }

        @Override
        public void close() throws IOException {
        }

    }
}
