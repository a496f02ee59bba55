/*
 * Checks client rules that need no server. Connection URIs of the wrong form are refused with an
 * error type of their own, and a protocol Query object is turned back into query text, select
 * expressions and query type by QueryConfig. The two tests share no state.
 */
package com.melnodor.liveview.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.melnodor.liveview.internal.protocol.jaxb.DirectionType;
import com.melnodor.liveview.internal.protocol.jaxb.GroupByType;
import com.melnodor.liveview.internal.protocol.jaxb.OrderByType;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;

/**
 * The client's rules that need no server: URIs it refuses, queries rebuilt from their protocol
 * parts (as alert rules store them).
 */
class ClientRulesTest {

    @Test
    void uriOfAnotherFormOrNoServerIsRefused() {
        // Each URI fails the lv form in a different way: another scheme, an empty host, no "//"
        // after the scheme, or text that isn't a URI at all. The URI is the assertion message, so
        // a failing case names itself.
        for (String uri : new String[] {"http://localhost:10080", "lv://", "lv:localhost", "not a uri"}) {
            LiveViewException e = assertThrows(LiveViewException.class, () -> LiveViewConnectionFactory.getConnection(uri));
            assertEquals(LiveViewExceptionType.INVALID_CONNECT_URI, e.getErrorType(), uri);
        }
        // A well-formed URI to port 1 passes the URI check, so the error type turns into a connect
        // failure instead of INVALID_CONNECT_URI.
        LiveViewException e = assertThrows(LiveViewException.class,
                () -> LiveViewConnectionFactory.getConnection("lv://localhost:1", "u", "p"));
        assertEquals(LiveViewExceptionType.COULD_NOT_CONNECT_MSG, e.getErrorType());
    }

    @Test
    void queryIsRebuiltFromItsProtocolParts() {
        com.melnodor.liveview.internal.protocol.jaxb.Query q = new com.melnodor.liveview.internal.protocol.jaxb.Query();
        q.setTable("Orders");
        // The comma inside the quoted 'a,b' must not split the select list, so getSelectExprs
        // below yields two expressions, not three.
        q.setProjection("sym, sum(qty, 'a,b') > 9 as LVAlertTestExpression");
        q.setPredicate("qty > 1");
        q.setGroupBy(new GroupByType());
        q.getGroupBy().getGroupByExprs().add("sym");
        q.setOrderBy(new OrderByType());
        OrderByType.Directions d = new OrderByType.Directions();
        d.setField("sym");
        d.setDirection(DirectionType.DESC);
        q.getOrderBy().getDirections().add(d);
        q.setLimit(5);
        q.setQueryType(QueryType.CONTINUOUS);
        QueryConfig config = new QueryConfig(q);
        assertEquals(Arrays.asList("sym", "sum(qty, 'a,b') > 9 as LVAlertTestExpression"), config.getSelectExprs());
        assertEquals("SELECT sym, sum(qty, 'a,b') > 9 as LVAlertTestExpression FROM Orders WHERE qty > 1"
                + " GROUP BY sym ORDER BY sym DESC LIMIT 5", config.getQuery());
        assertEquals(LiveViewQueryType.CONTINUOUS, config.getQueryType());
        // A table read back from query text loses the leading "#": "#Orders" gives "Orders".
        assertEquals("Orders", new QueryConfig().setQueryString("select * from #Orders where x = 1").getTable());
    }
}
