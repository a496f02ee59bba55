package com.melnodor.liveview.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.DirectionType;
import com.melnodor.liveview.internal.protocol.jaxb.GroupByType;
import com.melnodor.liveview.internal.protocol.jaxb.OrderByType;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

/**
 * The client's rules that need no server: URIs it refuses, queries rebuilt from their protocol
 * parts (as alert rules store them), field substitution, rows followed by key, schemas read back.
 */
class ClientRulesTest {

    @Test
    void uriOfAnotherFormOrNoServerIsRefused() {
        for (String uri : new String[] {"http://localhost:10080", "lv://", "lv:localhost", "not a uri"}) {
            LiveViewException e = assertThrows(LiveViewException.class, () -> LiveViewConnectionFactory.getConnection(uri));
            assertEquals(LiveViewExceptionType.INVALID_CONNECT_URI, e.getErrorType(), uri);
        }
        LiveViewException e = assertThrows(LiveViewException.class,
                () -> LiveViewConnectionFactory.getConnection("lv://localhost:1", "u", "p"));
        assertEquals(LiveViewExceptionType.COULD_NOT_CONNECT_MSG, e.getErrorType());
    }

    @Test
    void queryIsRebuiltFromItsProtocolParts() {
        com.melnodor.liveview.internal.protocol.jaxb.Query q = new com.melnodor.liveview.internal.protocol.jaxb.Query();
        q.setTable("Orders");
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
        assertEquals("Orders", new QueryConfig().setQueryString("select * from #Orders where x = 1").getTable());
    }

    @Test
    void fieldsAreSubstitutedFromTheFiringRow() throws Exception {
        Tuple row = new Schema(null, new Schema.Field("sym", CompleteDataType.forString()),
                new Schema.Field("qty", CompleteDataType.forInt())).createTuple();
        row.setString("sym", "AB$C");
        AlertRule rule = new AlertRule();
        assertEquals("AB$C has null, ${price}", AlertUtil.parseFields(rule, row, "${sym} has ${qty}, ${price}"));
    }

    @Test
    void liveResultGivesUpdatesTheirOldRowAndRemovalsTheirRow() throws Exception {
        Schema schema = new Schema(null, new Schema.Field("n", CompleteDataType.forInt()));
        Tuple one = schema.createTuple();
        one.setInt("n", 1);
        Tuple two = schema.createTuple();
        two.setInt("n", 2);
        List<AbstractTupleEvent> seen = new ArrayList<>();
        LiveResult result = new LiveResult(new AbstractQueryListener() {
            @Override
            public void tupleUpdated(TupleUpdatedEvent event) {
                seen.add(event);
            }

            @Override
            public void tupleRemoved(TupleRemovedEvent event) {
                seen.add(event);
            }
        });
        result.tupleAdded(new TupleAddedEvent(this, 7, one));
        result.tupleUpdated(new TupleUpdatedEvent(this, 7, two, null));
        result.tupleRemoved(new TupleRemovedEvent(this, 7, null));
        result.tupleUpdated(new TupleUpdatedEvent(this, 8, one, null));
        assertSame(one, ((TupleUpdatedEvent) seen.get(0)).getOld());
        assertSame(two, seen.get(1).getTuple());
        assertNull(((TupleUpdatedEvent) seen.get(2)).getOld());
    }

    @Test
    void schemaOfListsAndTuplesIsReadBack() throws Exception {
        Schema inner = new Schema(null, new Schema.Field("a", CompleteDataType.forDouble()));
        Schema schema = new Schema("T", new Schema.Field("l", CompleteDataType.forList(CompleteDataType.forLong())),
                new Schema.Field("t", CompleteDataType.forTuple(inner)), new Schema.Field("s", CompleteDataType.forString()));
        Schema back = Util.fromSchemaXml(Util.toSchemaXmlType(schema, null, null, null).getValue());
        assertEquals(schema.toHumanString(), back.toHumanString());
        assertEquals(LiveViewExceptionType.SCHEMA_PARSE_ERROR,
                assertThrows(LiveViewException.class, () -> Util.fromSchemaXml("<schema><field name='x' type='nope'/></schema>")).getErrorType());
    }
}
