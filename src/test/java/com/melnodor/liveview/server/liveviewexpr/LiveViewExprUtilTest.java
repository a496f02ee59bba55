package com.melnodor.liveview.server.liveviewexpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melnodor.liveview.server.liveviewexpr.LiveViewQuery.LiveViewExprType;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition.OrderElement;

import antlr.RecognitionException;
import antlr.TokenStreamException;

class LiveViewExprUtilTest {

    @Test
    void selectWithWhereOrderByAndLimit() throws Exception {
        LiveViewQuery q = LiveViewExprUtil.parseQuery(
                "SELECT #\"my field\", b + 1 AS c FROM T WHERE s = 'x' && b >= 0x10 // note\n ORDER BY b DESC, s LIMIT 2 * 5");
        assertEquals(LiveViewExprType.SELECT, q.getExprType());
        assertEquals("T", q.getTable());
        assertEquals("[#\"my field\", b + 1 AS c]", q.getProjectionExprs().toString());
        assertEquals("s = \"x\" and b >= 16", q.getPredicateExpr().getStringRep());
        OrderElement[] order = q.getRuntimeOrderDefinition().getElements();
        assertEquals("b", order[0].getField());
        assertEquals(Direction.DESCENDING, order[0].getDirection());
        assertEquals(Direction.ASCENDING, order[1].getDirection());
        assertEquals(10, q.getLimit());
        assertFalse(q.hasGroupBy() || q.hasHaving() || q.hasPivot() || q.hasTimeWindowedPredicate());
    }

    @Test
    void groupByWithAggregatesThenHavingAndLimit() throws Exception {
        LiveViewQuery q = LiveViewExprUtil.parseQuery(
                "select a, count() as n, sum(b) from T group by a having count() > 1 limit 5");
        assertEquals("[a, count() AS n, sum(b)]", q.getProjectionExprs().toString());
        assertEquals("[a]", q.getGroupByExprs().toString());
        assertEquals("count() > 1", q.getHavingExpr().getStringRep());
        assertEquals(5, q.getLimit());
    }

    @Test
    void pivotForValues() throws Exception {
        LiveViewQuery q = LiveViewExprUtil.parseQuery("select * from T pivot sum(x) as s, count() for cat values ['a', 5L, 2.5]");
        assertTrue(q.getProjectionExprs().get(0).isStarExpr());
        assertEquals("cat", q.getPivotField());
        assertEquals("[sum(x) AS s, count()]", q.getPivotAggExprs().toString());
        assertEquals("[\"a\", 5L, 2.5]", q.getPivotValueExprs().toString());
    }

    @Test
    void whenBetweenAndDelay() throws Exception {
        LiveViewQuery q = LiveViewExprUtil.parseQuery("select * from T when ts between now() - seconds(5) and now() for 2 seconds");
        assertEquals("ts", q.getTimestampField());
        assertEquals("now() - seconds(5)", q.getWindowStartSBExpr().getStringRep());
        assertEquals("now()", q.getWindowEndSBExpr().getStringRep());
        assertEquals(2000L, q.getTemporalPredicateComponent());
    }

    @Test
    void deleteWithWhere() throws Exception {
        LiveViewQuery q = LiveViewExprUtil.parseQuery("delete from T where a between -1 and 3 or not b limit 3");
        assertEquals(LiveViewExprType.DELETE, q.getExprType());
        assertEquals("T", q.getTable());
        assertEquals("(a between -1 AND 3) or not b", q.getPredicateExpr().getStringRep());
        assertEquals(3, q.getLimit());
    }

    @Test
    void errors() {
        assertThrows(RecognitionException.class, () -> LiveViewExprUtil.parseQuery("select from T"));
        assertThrows(RecognitionException.class, () -> LiveViewExprUtil.parseQuery("select a from T where a ="));
        assertThrows(TokenStreamException.class, () -> LiveViewExprUtil.parseQuery("select a from T where a = $"));
        LiveViewExprException dup = assertThrows(LiveViewExprException.class,
                () -> LiveViewExprUtil.parseQuery("select a from T where a = 1\nwhere b = 2"));
        assertEquals("Duplicate WHERE clause at line 2, column 1 ", dup.getMessage());
        assertThrows(ExprException.class, () -> LiveViewExprUtil.parseQuery("select a from T limit a"));
        assertThrows(StreamBaseRuntimeException.class, () -> LiveViewExprUtil.parseQuery("select a from T for 50 milliseconds"));
    }
}
