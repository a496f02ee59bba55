/*
 * Publishes SQL-backed tables that only answer snapshot queries. initialize resolves the named
 * data source and turns each "table" parameter into a JdbcTable. start registers one cataloged
 * table per entry with the provider control, under the name the mapper gives it, and shutdown
 * deletes those tables again. The runtime tables get connections through getConnection and return
 * them through releaseConnection, which share the single DataSourceInfo resolved at
 * initialization. initialize must therefore run before start or either connection method.
 */
package com.melnodor.liveview.server.table.jdbc;

import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.config.model.lvconf.Fields;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.plugin.TableNameMapper;
import com.melnodor.liveview.server.table.plugin.TableProvider;
import com.melnodor.liveview.server.table.plugin.TableProviderControl;
import com.melnodor.liveview.server.table.plugin.TableProviderParameters;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides tables whose rows come from SQL queries (snapshots only) on a JDBC data source of the
 * engine configuration. Parameters: "data-source", the data source's name, and "table", one value
 * per table: "name=select statement".
 */
public class JDBCTableProvider implements TableProvider {
    private static final Logger LOG = LoggerFactory.getLogger(JDBCTableProvider.class);
    /**
     * This is the only capability advertised for each table, so SNAPSHOT is the only
     * LiveViewTableCapability clients are offered.
     */
    private static final EnumSet<LiveViewTableCapability> CAPABILITIES = EnumSet.of(LiveViewTableCapability.SNAPSHOT);

    /** One table: its name, its select statement, its fields when given (else the query's), its data source. */
    public static final class JdbcTable {
        private final String id;
        private final String sql;
        /**
         * Every table of one provider holds a reference to the same data source name, the one
         * given at initialization.
         */
        private final DataSourceRef dataSourceRef;

        JdbcTable(String id, String sql, String dataSource) {
            this.id = id;
            this.sql = sql;
            this.dataSourceRef = new DataSourceRef(dataSource);
        }

        public String getId() { return id; }
        public String getSql() { return sql; }
        /** null: the fields are those of the query's result. */
        public Fields getFields() { return null; }
        public DataSourceRef getDataSourceRef() { return dataSourceRef; }
    }

    public static final class DataSourceRef {
        private final String name;

        DataSourceRef(String name) { this.name = name; }

        public String getName() { return name; }
    }

    private String id;
    private TableProviderControl control;
    private TableNameMapper mapper;
    private DataSourceInfo dataSourceInfo;
    private final List<JdbcTable> tables = new ArrayList<>();

    @Override
    public void initialize(String id, TableProviderControl control, TableProviderParameters params,
            TableNameMapper tableNameMapper) throws LiveViewException {
        this.id = id;
        this.control = control;
        this.mapper = tableNameMapper;
        // The parameter has no default, so a missing data-source fails initialization before any
        // lookup.
        String dataSource = params.getString("data-source", null);
        if (dataSource == null) {
            throw LiveViewExceptionType.TABLE_PROVIDER_MISSING_REQUIRED_PARAMETERS.error(getClass().getName(), "data-source");
        }
        try {
            // Any lookup failure, such as a missing engine configuration or an unknown data source
            // name, is reported as a JDBC configuration error naming the data source.
            dataSourceInfo = new JDBCTableUtil().getDataSourceInfo(dataSource);
        } catch (Exception e) {
            throw LiveViewExceptionType.JDBC_CONFIG_ERROR.error(e, dataSource);
        }
        for (String table : params.getMultivalue("table")) {
            int eq = table.indexOf('=');
            // The name before the first '=' must not be empty. For "Orders=SELECT * FROM orders",
            // eq is 6, giving the name "Orders" and the trimmed statement after it. No '=' gives
            // -1 and a leading '=' gives 0, and both are rejected. Any later '=' signs stay in the
            // SQL.
            if (eq <= 0) {
                throw LiveViewExceptionType.JDBC_CONFIG_ERROR.error(dataSource);
            }
            tables.add(new JdbcTable(table.substring(0, eq).trim(), table.substring(eq + 1).trim(), dataSource));
        }
    }

    @Override
    public void start() throws LiveViewException {
        for (JdbcTable table : tables) {
            // Returning null from the mapper leaves the table out. start and shutdown both remap
            // the id, so they must produce the same name for the delete to find the table.
            String name = mapper.remap(table.getId());
            if (name == null) {
                continue;
            }
            // The runtime table is built before the catalog entry because the entry's schema is
            // taken from it.
            JDBCLiveViewTable runtime = new JDBCLiveViewTable(table, this);
            CatalogedTable cTable = new CatalogedTable(name)
                    .setCapabilities(CAPABILITIES)
                    .setStatus(Table.TableStatus.ENABLED)
                    .setGroup("JDBC Table")
                    .setIsSystemTable(false)
                    .setQueryLanguages(EnumSet.of(LiveViewQueryLanguage.SQL))
                    .setRequiredClientCapabilities(LiveViewClientCapability.REQ_CLIENT_CAPABILITIES_COMPLEX_KEYS_ONLY)
                    .setSchema(runtime.getSchema())
                    .setRuntimeTable(runtime);
            cTable.setTableSource(this);
            control.upsert(cTable);
            LOG.info("JDBC table provider {}: table {} on data source {}", id, name, table.getDataSourceRef().getName());
        }
    }

    @Override
    public void shutdown() {
        for (JdbcTable table : tables) {
            String name = mapper.remap(table.getId());
            // Only tables still present in the catalog are deleted, so tables the mapper skipped
            // or that were already removed are left alone.
            if (name != null && control.getTable(name) != null) {
                control.delete(name);
            }
        }
    }

    public DataSourceInfo getdataSourceInfo() {
        return dataSourceInfo;
    }

    Connection getConnection() throws SQLException, StreamBaseException {
        return dataSourceInfo.getConnection();
    }

    void releaseConnection(Connection conn) {
        // A null connection is ignored, so callers can release in a finally block even when
        // getConnection failed.
        if (conn != null) {
            dataSourceInfo.releaseConnection(conn);
        }
    }
}
