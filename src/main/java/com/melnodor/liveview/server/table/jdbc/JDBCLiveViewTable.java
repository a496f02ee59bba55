/*
 * Exposes a JDBC data source as a read-only, snapshot-only table. The constructor builds the table
 * schema with a leading long internal ID column, followed by either the configured fields or the
 * columns found by typing the configured SQL against the data source. parseQuery builds a
 * JDBCQueryModel, which uses regexes to pull the limit, projection and predicate out of the
 * client's SQL. It then rewrites the table name into a parenthesised subquery of the configured
 * SQL and types the result with the same helper. addListener hands that model to a JDBCQuery task
 * on a thread pool, and every connection is borrowed from and returned to the provider.
 */
package com.melnodor.liveview.server.table.jdbc;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.OrderDefinition;
import com.melnodor.liveview.config.ExpressionValidator;
import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import com.melnodor.liveview.server.core.session.AbstractQueryHandler;
import com.melnodor.liveview.server.event.query.listener.QueryEventListener;
import com.melnodor.liveview.server.query.QueryModel;
import com.melnodor.liveview.server.query.QueryModelBase;
import com.melnodor.liveview.server.query.QueryUtil;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.Table;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCLiveViewTable implements Table {
    private static final Logger LOG = LoggerFactory.getLogger(JDBCLiveViewTable.class);
    /**
     * Built once in the constructor, and in both branches it starts with the CQSInternalID column.
     */
    private final Schema schema;

    /**
     * Unbounded cached pool, and each addListener call submits one JDBCQuery task to it.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JDBCTableProvider.JdbcTable jdbcTable;
    /**
     * For example, configured SQL "select a from t" with table id "T" gives "(select a from t) T",
     * so "from T" in a client query becomes a subquery aliased with the table id.
     */
    private final String tableReplaceString;
    private final boolean fixVhayuBug; // set when the data source uses a Vhayu driver
    private final Boolean removeLimit;
    private final Pattern baseQueryPattern;
    /**
     * Matches a whole query containing "where true" in any case, with group 1 holding the text
     * before it and group 2 the text after it.
     */
    private final static Pattern WHERETRUE_PATTERN = Pattern.compile("(.*)where\\s+true(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a query ending in "limit N", with group 1 holding everything before and group 2 the
     * digits. For "select * from T limit 10", group 1 is "select * from T " (trailing space kept)
     * and group 2 is "10".
     */
    private final static Pattern LIMIT_PATTERN = Pattern.compile("(.*)\\s*limit ([0-9]+)$", Pattern.CASE_INSENSITIVE);
    private final Pattern projectionParserPattern;
    private final Pattern predicateParserPattern;
    private final JDBCTableProvider jdbcTableProvider;
    private String uri;

    public JDBCLiveViewTable(JDBCTableProvider.JdbcTable jdbcTable, JDBCTableProvider jdbcTableProvider) throws LiveViewException {
        try {
            this.jdbcTable = jdbcTable;

            // We'll try to strip off as much dynamic info from the URI as possible.
            this.uri = jdbcTableProvider.getdataSourceInfo().getURI().replaceFirst("jdbc:([^:]+):.*$", "jdbc:$1");
            this.jdbcTableProvider = jdbcTableProvider;
            // The per-table property, keyed by the lower-cased table id, overrides the global one,
            // which defaults to false.
            this.removeLimit = Util.getBooleanSystemProperty("liveview.jdbc.remove.limit." + jdbcTable.getId().toLowerCase(),
                    Util.getBooleanSystemProperty("liveview.jdbc.remove.limit", false));

            // The driver class prefix decides the flag that JDBCQuery passes on to every row
            // conversion.
            if (jdbcTableProvider.getdataSourceInfo().getDriverClass()
                .startsWith("com.vhayu.")) {
                fixVhayuBug = true;
            }
            else {
                fixVhayuBug = false;
            }

            // Full originalQuery representation of "SELECT * FROM table" -- we will take a faster path
            // through the code in this case.
            this.baseQueryPattern = Pattern.compile("SELECT \\* FROM " +jdbcTable.getId() + "\\s*LIMIT ([0-9]+)", Pattern.CASE_INSENSITIVE);

            // Pattern used to extract the projection from a query.
            this.projectionParserPattern = Pattern.compile("select(.*)from\\s+" +jdbcTable.getId() + ".*", Pattern.CASE_INSENSITIVE);

            // Group 1 lazily takes the text after "where", leaving out an optional trailing "group
            // by" or "order by" clause. For example, "select a from T where x > 1 order by a"
            // gives "x > 1".
            this.predicateParserPattern = Pattern.compile(".*from\\s+" +jdbcTable.getId() + "\\s+where\\s+(.*?)\\s*(group by.*)?\\s*(order by.*)?$", Pattern.CASE_INSENSITIVE);

            // User might have added ';' or trailing whitespace in SQL?  Strip it off.
            //
            String sql = jdbcTable.getSql().replaceAll(";","").trim();

            // Pattern to search/replace for when turning the table name into
            // a query.
            //
            this.tableReplaceString = "(" + sql + ") " + jdbcTable.getId();

            // With fields configured, the schema is built without contacting the data source, and
            // each type name is converted by ExpressionValidator.getType.
            if(jdbcTable.getFields() != null) {
                // user has specified the schema, so we use that instead of
                // trying to pull out the schema from a remote data source.
                //
                List<Schema.Field> fields = makeInitialFieldList(true);
                for(TypedFieldType f : jdbcTable.getFields().getField()) {
                    fields.add(new Schema.Field(f.getName(), ExpressionValidator.getType(f.getType())));
                }
                // The schema is named after the table id plus "_Schema".
                this.schema = new Schema(jdbcTable.getId() + "_Schema",fields);
            } else {
                // Without configured fields, the cleaned SQL is typed against the data source, so
                // constructing the table needs a working connection.
                this.schema = getResultSchema(sql, jdbcTable.getId() + "_Schema",true);
            }

        } catch (SQLException e) {
            // SQL failures map to SQL_ERROR and StreamBase failures to JDBC_CONFIG_ERROR, and both
            // are logged with the data source reference name.
            String msg = MessageFormat.format("JDBC Table ''{0}'' SQL error in creation.", jdbcTable.getDataSourceRef().getName());
            LOG.error(msg, e);
            throw LiveViewExceptionType.SQL_ERROR.error(e, jdbcTable.getDataSourceRef().getName());
        } catch (StreamBaseException e) {
            String msg = MessageFormat.format("JDBC Table ''{0}'' error in configuration.", jdbcTable.getDataSourceRef().getName());
            LOG.error(msg, e);
            throw LiveViewExceptionType.JDBC_CONFIG_ERROR.error(e, jdbcTable.getDataSourceRef().getName());
        }
    }

    /**
     * Parses the SQL with an Evaluator and rejects anything that is not a SELECT with SELECT_ONLY.
     * It then borrows a connection so the schema builder can derive the SELECT's columns. The
     * result is the optional internal ID column followed by those derived columns.
     */
    private Schema getResultSchema(String sql, String schemaName, boolean includeInternal) throws LiveViewException, TypecheckException, SQLException, StreamBaseException {
       LOG.debug(Msg.format("DS {0}: getting result schema for {1}", jdbcTableProvider.getdataSourceInfo().getDataSourceName(), sql));

       List<Schema.Field> fields = makeInitialFieldList(includeInternal);
       LocatedString locatedSql = new LocatedString(sql, Location.NOWHERE);
       Evaluator eval = new Evaluator (jdbcTableProvider.getdataSourceInfo(), null, locatedSql,
             false, null, null);
       if (!eval.isSelect()) {
       throw LiveViewExceptionType.SELECT_ONLY.error();
    }

    Connection conn=null;
    Schema sch;
    try {
            // The connection goes back in the finally block even when schema derivation throws. If
            // getConnection itself fails, conn is still null when it is released.
            conn=jdbcTableProvider.getConnection();
            sch =eval.getSchemaBuilder().makeSchemaFromSelect(sql,sql,locatedSql, conn, 20000L, null, null);
        } finally {
            jdbcTableProvider.releaseConnection(conn);
        }

       fields.addAll( sch.fields());
       Schema resultSchema = new Schema(null, fields);
       return resultSchema;

    }

    /**
     * Returns a new mutable list that callers append the real columns to.
     */
    private static List<Schema.Field> makeInitialFieldList(boolean includeInternal)
    {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        if(includeInternal) {
            // The internal ID is always the first field. JDBCQuery relies on index 0 being this
            // LONG column when it swaps in its own filler.
            fields.add(new Schema.Field("CQSInternalID",CompleteDataType.forLong()));
        }
        return fields;
    }

    @Override
    public void addListener(QueryEventListener listener, LiveViewQueryType type, QueryModel query) throws LiveViewException {
        // Only models produced by parseQuery on this class are accepted.
        if (!(query instanceof JDBCQueryModel))
            throw new UnsupportedOperationException();
        JDBCQueryModel jqm = (JDBCQueryModel)query;
        ((AbstractQueryHandler)listener).setRemoteUri(uri);
        // The JDBCQuery constructor runs on the caller's thread, so a wrong query type or a
        // connection failure surfaces here as a LiveViewException. Executing the statement happens
        // later on the pool, and errors from it reach the listener as a QueryExceptionEvent.
        pool.submit(new JDBCQuery(this, listener, type, jqm, jqm.getLimit()));
    }

    /**
     * Tasks already submitted are not cancelled and keep dispatching to the listener until they
     * finish.
     */
    @Override
    public void removeListener(QueryEventListener listener) throws LiveViewException {
        // Noop
    }



    @Override
    public TablePublisher createPublisher(String publisherName) throws LiveViewException {
        throw new UnsupportedOperationException();
    }

    /**
     * Every connection comes from the provider, and each one must be handed back through
     * releaseConnection, as JDBCQuery does in its finally block.
     */
    protected Connection getConnection(CatalogedTable catalogedTable) throws SQLException, StreamBaseException {
        return jdbcTableProvider.getConnection();
    }

    protected void releaseConnection (Connection conn) {
       jdbcTableProvider.releaseConnection(conn);
    }

    public Schema getSchema() {
        return schema;
    }

    public boolean getFixVhayuBug() {
        return fixVhayuBug;
    }

    public JDBCTableProvider.JdbcTable getJdbcTable() {
        return jdbcTable;
    }

    /**
     * All parsing and schema typing happens in the model constructor, so this call needs the data
     * source and can fail with SQL errors.
     */
    @Override
    public QueryModel parseQuery(CatalogedTable catalogedTable, String queryString, LiveViewQueryType type,
        boolean includeInternal, String additionalPredicate) throws LiveViewException {
      return new JDBCQueryModel(catalogedTable, queryString, type, includeInternal, additionalPredicate);
    }

    /**
     * Turns client SQL into the SQL actually run, plus the limit, projection, predicate and
     * schemas that the rest of the server reads. Most grouping, ordering, window and pivot
     * features report as absent.
     */
    class JDBCQueryModel extends QueryModelBase {
        private static final String SCHEMA_SUFFIX = "_Schema";
        /**
         * -1 means no limit was given, and hasLimit is true only for values above zero.
         */
        private int limit = -1;
        /**
         * Always includes the internal ID column. JDBCQuery converts every row with it, whatever
         * includeInternal was.
         */
        private Schema internalSchema;
        private final String projection;
        private String predicate;
        private String displayablePredicate;

        JDBCQueryModel(CatalogedTable catalogedTable, String querySql, LiveViewQueryType lvqt, boolean includeInternal, String additionalPredicate) throws LiveViewException {
            super(catalogedTable, querySql, lvqt, additionalPredicate);

            // Clean up clients who have "where true" in the where clause.
            Matcher matcher = WHERETRUE_PATTERN.matcher(querySql);
            // "where true" is stripped only when removeLimit is set. For example, "select * from T
            // where true" becomes "select * from T ".
            if(matcher.matches() && removeLimit) {
                querySql = matcher.group(1)+matcher.group(2);
            }

            // For "SELECT * FROM T LIMIT 100" as the whole string, the configured SQL runs
            // directly with limit 100 and no predicate.
            matcher = baseQueryPattern.matcher(querySql);
            if(matcher.matches()) {
                // short-path for all rows -- just do what the user wants.
                querySql = jdbcTable.getSql().trim();
                limit = Integer.parseInt(matcher.group(1));
                this.projection = "*";
                if(removeLimit) {
                    predicate=null;
                } else {
                    predicate=null;
                }
            } else {
                // The limit is always recorded, but the clause is cut from the SQL only when
                // removeLimit is set. Otherwise the database also applies it.
                matcher = LIMIT_PATTERN.matcher(querySql);
                if(matcher.matches()) {
                    if(removeLimit) {
                        querySql = matcher.group(1);
                    }
                    limit = Integer.parseInt(matcher.group(2));
                }
                // The projection is the raw text between "select" and "from <id>", spaces
                // included, for example " a, b " for "select a, b from T".
                matcher = projectionParserPattern.matcher(querySql);
                if(matcher.matches()) {
                    this.projection = matcher.group(1);
                } else {
                    this.projection = "*";
                }
                // The predicate is parsed from the text without any limit clause. For example,
                // "select a from T where x > 1 limit 5" first becomes "select a from T where x > 1
                // ", which gives "x > 1".
                Matcher limitMatcher = LIMIT_PATTERN.matcher(querySql);
                matcher = predicateParserPattern.matcher(limitMatcher.matches() ? limitMatcher.group(1) : querySql);
                if(matcher.matches()) {
                    this.predicate = matcher.group(1);
                } else {
                    this.predicate = null;
                }
                // Drivers with this class prefix skip the subquery rewrite and query the table
                // name unchanged.
                String driver = jdbcTableProvider.getdataSourceInfo().getDriverClass();
                // Drill drivers get the table name as is, not wrapped in a parenthesized subquery
                if (!driver.startsWith("org.apache.drill.jdbc")) {
                    // Only the first "from <id>", in any case, is replaced. Quoting keeps the id
                    // and the configured SQL literal, so "select a from T where x>1" becomes
                    // "select a from (<configured sql>) T where x>1".
                    querySql = querySql.replaceFirst("(?i)(from\\s+)" + Pattern.quote(jdbcTable.getId()), "$1" + Matcher.quoteReplacement(tableReplaceString));
                }
            }

            // The processed predicate replaces the parsed one, so hasPredicate and getPredicate
            // reflect the cataloged table's filter as well. When an additional predicate is given,
            // the displayable one comes from a second call that passes only that filter.
            this.predicate = QueryUtil.processPredicate(this.predicate, catalogedTable.getPredicateFilter(), additionalPredictate);
            if(additionalPredictate == null || additionalPredicate.trim().isEmpty()) {
                this.displayablePredicate=this.predicate;
            }
            else {
                this.displayablePredicate=QueryUtil.processPredicate(this.predicate, catalogedTable.getPredicateFilter());
            }
            // The rewritten SQL is stored and is exactly what JDBCQuery executes through
            // getQuerySql.
            setQueryString(querySql);
            String schemaName = jdbcTable.getId()+SCHEMA_SUFFIX;
            try {
                // Typing the rewritten query against the data source takes a second round trip
                // when internal fields were not requested. Typecheck and SQL failures map to
                // SQL_TYPECHECK_ERROR, and other StreamBase failures map to SQL_GENERAL_ERROR.
                this.resultSchema = JDBCLiveViewTable.this.getResultSchema(querySql, schemaName, includeInternal);
                if (includeInternal) this.internalSchema = this.resultSchema;
                else                 this.internalSchema = JDBCLiveViewTable.this.getResultSchema(querySql, schemaName, true);
            } catch (TypecheckException e) {
                throw LiveViewExceptionType.SQL_TYPECHECK_ERROR.error(e, querySql);
            } catch (SQLException e) {
                throw LiveViewExceptionType.SQL_TYPECHECK_ERROR.error(e, querySql);
            } catch (StreamBaseException e) {
                throw LiveViewExceptionType.SQL_GENERAL_ERROR.error(e, querySql);
            }
        }

        /**
         * Nothing is checked here, because construction has already typed the query against the
         * data source.
         */
        @Override
        public void validate (CatalogedTable catalogedTable, boolean includeInternalFields) throws LiveViewException {
        }

        public Schema getInternalSchema() {
            return this.internalSchema;
        }

        @Override
        public String getTable() {
            return jdbcTable.getId();
        }

        @Override
        public boolean hasPredicate () {
            return this.predicate != null;
        }

        @Override
        public boolean hasTemporalPredicate() {
            return false;
        }

        @Override
        public long getTemporalPredicateComponent() {
            throw new UnsupportedOperationException("Asking JDBC Table's query model its temporal predicate component is not supported.");
        }

        @Override
        public boolean hasGroupBy() {
            // The JDBC table delegates to the JDBC back-end as a "black-box", so we don't need to care whether
            // there is a group-by clause.
            return false;
        }

        @Override
        public boolean hasOrderBy() {
            // JDBC Table does not support orderby.
            return false;
        }

        @Override
        public boolean hasLimit() {
            return limit > 0;
        }

        @Override
        public int getLimit() {
            return limit;
        }

        @Override
        public boolean hasTimeWindowedPredicate() {
            // JDBC Table does not support windows.
            return false;
        }

        @Override
        public String getTimestampField() {
            throw new UnsupportedOperationException("Asking JDBC Table's query model its timestamp field is not supported.");
        }

        String getQuerySql() {
            return this.queryString;
        }

        @Override
        public List<SBExpr> getGroupByExprs() throws UnsupportedOperationException {
            // JDBC doesn't support group by
            return null;
        }

        @Override
        public boolean hasPivot() {
            return false;
        }

        @Override
        public List<SBExpr> getPivotAggExprs() {
            // JDBC doesn't support pivot
            return null;
        }

        @Override
        public String getPivotField() {
            // JDBC doesn't support pivot
            return null;
        }

        /**
         * Returns the rewritten SQL rather than the client's text, the same value as getQuerySql.
         */
        @Override
        public String getOriginalQuery() {
            return queryString;
        }

        @Override
        public String getProjection() {
            return projection;
        }

        @Override
        public String getPredicate() {
            return predicate;
        }

        @Override
        public LiveViewQueryLanguage getQueryLanguage() {
            return LiveViewQueryLanguage.SQL;
        }

        @Override
        public List<String> getGroupBy() throws UnsupportedOperationException {
            return null;
        }

        @Override
        public OrderDefinition getOrderDefinition() throws UnsupportedOperationException {
            return OrderDefinition.NONE;
        }

        @Override
        public String getWindowStartExpr() {
            return null;
        }

        @Override
        public String getWindowEndExpr() {
            return null;
        }

        @Override
        public String getPivotAggExpression() {
            return null;
        }

        @Override
        public String getPivotValues() {
            return null;
        }

        public SBExpr getHavingExpr() {
            return null;
        }

        @Override
        public String getHaving() {
            return null;
        }

        @Override
        public boolean hasHaving() {
            return false;
        }

        @Override
        public String getEnhancedToString() {
            StringBuilder sb = new StringBuilder();
            // Adds the additional predicate to the base string form, so it can be seen in logs.
            sb.append(this.toString());
            sb.append("\nadditionalPredicate: ");
            sb.append(additionalPredictate);
            return sb.toString();
        }

        @Override
        public String getDisplayablePredicate() {
            return displayablePredicate;
        }
    }
}
