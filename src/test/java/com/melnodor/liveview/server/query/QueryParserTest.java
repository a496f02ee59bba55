/*
 * Parses queries against a table built from the LVSessions system-table schema and checks the
 * QueryModel that results: schema, predicate, limit, grouping, having, pivot and time window. For
 * bad queries it checks the error type raised. The parse helper runs QueryParser for a snapshot
 * with the listed function names refused, then validates the model against the same table. The
 * error helper keeps only the type of the exception thrown by either step.
 */
package com.melnodor.liveview.server.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.config.ConfigUtil;
import com.melnodor.liveview.server.systemtables.SessionsTable;
import com.melnodor.liveview.server.table.CatalogedTable;

class QueryParserTest {
    /**
     * Comma-separated names of functions that queries may not call; the errors test calls
     * getNodeName to reach this refusal.
     */
    private static final String BLACKLIST = "getNodeName,getTableSize,getParallelRoot,getPath,getContainer,calljava,sleep";

    /**
     * The table takes the LVSessions schema, so field names such as SID, QueryCount, User and
     * Created, and their types, come from it.
     */
    private final CatalogedTable sessions = new CatalogedTable("LVSessions")
            .setFieldList(ConfigUtil.toTypedFieldTypeList(SessionsTable.getSchema()))
            .setQueryLanguages(EnumSet.of(LiveViewQueryLanguage.LIVEVIEW));

    private QueryModel parse(String query) throws LiveViewException {
        QueryModel model = new QueryParser(query).parse(sessions, LiveViewQueryType.SNAPSHOT, BLACKLIST, null);
        model.validate(sessions, false);
        return model;
    }

    private LiveViewExceptionType error(String query) {
        return assertThrows(LiveViewException.class, () -> parse(query)).getErrorType();
    }

    @Test
    void selectWhereOrderByLimit() throws Exception {
        // Checks that the hex literal 0x1 is shown as 1, that // starts a comment running to the
        // end of the line, and that the limit expression 2 * 5 is evaluated to 10.
        QueryModel q = parse("select SID, QueryCount * 2 as q2 from LVSessions where QueryCount > 0x1 // note\n order by SID desc limit 2 * 5");
        assertEquals("(SID string, q2 int)", q.getSchema().toSsqlStyleString());
        assertTrue(q.isCalcColumnQuery());
        assertEquals("QueryCount > 1", q.getPredicate());
        assertEquals(10, q.getLimit());
        assertTrue(q.hasOrderBy());
    }

    @Test
    void groupByWithAggregatesAndHaving() throws Exception {
        QueryModel q = parse("select User, count() as n, sum(QueryCount) from LVSessions group by User having count() > 1");
        assertTrue(q.isAggQuery());
        // count() aliased n is int, and the unaliased sum gets the generated name expr_0.
        assertEquals("(User string, n int, expr_0 int)", q.getSchema().toSsqlStyleString());
        assertEquals("[User]", q.getGroupBy().toString());
        // The having clause is given in terms of the output alias n rather than count().
        assertEquals("(n > 1)", q.getHaving());
        QueryModel plain = parse("select SID, QueryCount from LVSessions where SID = 'a' having QueryCount > 1");
        assertFalse(plain.hasHaving());
        // Without group by, the having clause is folded into the predicate, joined to the where
        // clause with AND, and the string literal is shown in double quotes.
        assertEquals(" (SID = \"a\") AND ((QueryCount > 1)) ", plain.getPredicate());
    }

    @Test
    void pivotForValues() throws Exception {
        QueryModel q = parse("select * from LVSessions pivot count() as n, sum(QueryCount) for User values ['alice', 'bob']");
        assertTrue(q.isPivotQuery() && q.isAggQuery());
        // Each aggregate is crossed with each value, aggregate first: n_alice, n_bob, then
        // expr_0_alice, expr_0_bob.
        assertEquals("(n_alice int, n_bob int, expr_0_alice int, expr_0_bob int)", q.getSchema().toSsqlStyleString());
    }

    @Test
    void whenBetweenAndDelete() throws Exception {
        QueryModel q = parse("select * from LVSessions when Created between now() - seconds(5) and now()");
        assertEquals("Created", q.getTimestampField());
        assertEquals("now() - seconds(5)", q.getWindowStartExpr());
        QueryModel d = parse("delete from LVSessions where QueryCount > 3");
        assertEquals("QueryCount > 3", d.getPredicate());
        // A delete query keeps the table's full schema, the same as select *.
        assertEquals(parse("select * from LVSessions").getSchema().toSsqlStyleString(), d.getSchema().toSsqlStyleString());
    }

    @Test
    void errors() {
        LiveViewException syntax = assertThrows(LiveViewException.class, () -> parse("select from LVSessions"));
        assertEquals(LiveViewExceptionType.PARSING_ERROR_AT, syntax.getErrorType());
        // This message gives no position, unlike the duplicate-clause message below, which gives
        // line and column and ends with a space.
        assertEquals("unexpected token: from", syntax.getMessage());
        assertEquals("Duplicate WHERE clause at line 2, column 1 ",
                assertThrows(LiveViewException.class, () -> parse("select SID from LVSessions where SID = 'a'\nwhere SID = 'b'")).getMessage());
        assertEquals(LiveViewExceptionType.PARSING_ERROR_AT, error("select SID from LVSessions where SID = $"));
        assertEquals(LiveViewExceptionType.INVALID_PROJECTION_EXPR, error("select nosuch from LVSessions"));
        assertEquals(LiveViewExceptionType.EXPRESSION_ERROR, error("select * from LVSessions where nosuch = 1"));
        // An unknown field is UNKNOWN_FIELD_AT in order by, but EXPRESSION_ERROR in where and
        // INVALID_PROJECTION_EXPR in the projection.
        assertEquals(LiveViewExceptionType.UNKNOWN_FIELD_AT, error("select * from LVSessions order by nosuch limit 2"));
        assertEquals(LiveViewExceptionType.EXPRESSION_ERROR, error("select * from LVSessions where QueryCount = 'x'"));
        assertEquals(LiveViewExceptionType.PREDICATE_CAN_ONLY_BE_OF_TYPE_BOOLEAN, error("select * from LVSessions where QueryCount + 1"));
        assertEquals(LiveViewExceptionType.BLACKLISTED_FUNCTION_FOUND, error("select * from LVSessions where getNodeName() = 'x'"));
        // A refused function is also caught in a having clause without group by, which ends up in
        // the predicate.
        assertEquals(LiveViewExceptionType.BLACKLISTED_FUNCTION_FOUND,
                error("select SID from LVSessions where SID = 'a' having getNodeName() = 'x'"));
    }
}
