/*
 * Runs the AggAccMakeQuery operator through HostedOperators. Its properties are passed as
 * name=value arguments, and the rows of agg-make-query.rows are its input. The test then compares
 * the single row it sends on output 0.
 */
package com.melnodor.liveview.engine;

import static com.melnodor.liveview.engine.HostedOperators.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Pending until AggAccMakeQuery is built: it takes its input's field name from GetRecoveryPeer,
 * which needs the server's classes.
 */
class AggAccMakeQueryTest {
    private static final String AGG = "sym, sum(qty) as total, count() as n, min(qty) as lo";

    @Test
    void makeQuerySendsTheQueryOnceTheServerIsReady() throws Exception {
        // GroupBy "lower( sym ), px" must come out as the list ["lower(sym)","px"]: split at the
        // comma between expressions, with the spaces inside the call removed.
        List<String> out = HostedOperators.run(rows("agg-make-query.rows"), "operator.AggAccMakeQuery", "CqsConnectionID=c",
                "CqsQueryID=q", "Projection=" + AGG, "Predicate=qty > 1", "GroupBy=lower( sym ), px", "QuerySchema=(_Command int,"
                + " CQSConnectionID string, CQSQueryID string, _PredicateExpr string, _AggExpr string, _GroupBy list(string),"
                + " _TimestampField string, _WindowStartTimeExpr string, _WindowEndTimeExpr string)", "--run", "0");
        // The first output line is left out of the comparison. The rest must be exactly this row,
        // carrying the connection and query ids and the projection and predicate unchanged.
        assertEquals(List.of("out0 {\"_Command\":4,\"CQSConnectionID\":\"c\",\"CQSQueryID\":\"q\",\"_PredicateExpr\":\"qty > 1\","
                + "\"_AggExpr\":\"" + AGG + "\",\"_GroupBy\":[\"lower(sym)\",\"px\"],\"_TimestampField\":null,"
                + "\"_WindowStartTimeExpr\":null,\"_WindowEndTimeExpr\":null}"), out.subList(1, out.size()));
    }
}
