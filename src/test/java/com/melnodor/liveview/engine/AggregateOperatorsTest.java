/*
 * Runs the operators of an aggregate query one after another through HostedOperators: a snapshot
 * per shard, a merge of shard states, continuous changes and their merge, and the rows of the
 * result. Output lines of one operator become the input of the next through feed. The accumulators
 * persist between runs, keyed by connection id. For this reason each test uses its own id, and the
 * order of calls within a test decides what the later ones see. Input rows come from .rows
 * resources whose $C placeholder is replaced by that id.
 */
package com.melnodor.liveview.engine;

import static com.melnodor.liveview.engine.HostedOperators.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The operators of an aggregate query, each run through the host; they share the accumulators of
 * a query (by connection id, one per test) in the container's shared objects.
 */
class AggregateOperatorsTest {
    private static final String TABLE = "(CQSShardSequenceNumber long, sym string, qty int, px double)";
    private static final String AGG = "sym, sum(qty) as total, count() as n, min(qty) as lo";

    private static List<String> run(String conn, String rows, String target, String... args) throws Exception {
        // Replacing $C with the connection id selects which accumulators in the shared objects a
        // run reads and writes.
        return HostedOperators.run(rows(rows).replace("$C", conn), "operator." + target, args);
    }

    private static List<String> snap(String conn, String rows, boolean shadow) throws Exception {
        return run(conn, rows, "AggAccSnap", "tableName=T", "liveviewName=T", "tableSchema=" + TABLE,
                "QueryParameter=(minQty int)", "caseInsensitive=()", "doShadowTables=" + shadow, "--run", "0");
    }

    private static List<String> merge(String conn, int shards) throws Exception {
        return run(conn, "agg-merge.rows", "AggAccMerge", "NumShards=" + shards, "liveviewName=T", "TableSchema=" + TABLE,
                "caseInsensitive=()", "--run", "0");
    }

    private static List<String> contMerge(String conn) throws Exception {
        return run(conn, "agg-ids.rows", "AggAccContMerge", "NumShards=1", "--run", "0");
    }

    /** What an operator sent, as the input rows of the next one. */
    private static List<String> feed(List<String> out, String target, String... args) throws Exception {
        // Turns host output back into input: "schema out0 X" becomes "schema 0 X", "out0 X"
        // becomes "0 X", and any other line becomes a "#" comment. For example, "out0 {\"a\":1}"
        // becomes "0 {\"a\":1}", so the next operator reads it on input 0. The numbers 12 and 5
        // are the lengths of the two prefixes.
        String rows = out.stream().map(l -> l.startsWith("schema out0 ") ? "schema 0 " + l.substring(12)
                : l.startsWith("out0 ") ? "0 " + l.substring(5) : "# " + l).collect(Collectors.joining("\n"));
        return HostedOperators.run(rows, "operator." + target, args);
    }

    private static List<String> result(List<String> states) throws Exception {
        return feed(states, "AggAccResult", "Projection=" + AGG, "GroupBy=sym", "AggTableName=T", "BaseTableSchema=" + TABLE,
                "--run", "0").stream().skip(1).sorted().collect(Collectors.toList());
    }

    private static String row(String sym, Object total, int n, Object lo, Object maxSeq, boolean delete) {
        // Builds an expected result row. Passing null for total or lo prints JSON null, as for a
        // group left with no rows.
        return "out0 {\"sym\":\"" + sym + "\",\"total\":" + total + ",\"n\":" + n + ",\"lo\":" + lo
                + ",\"_MaxCQSShardSequenceNumber\":" + maxSeq + ",\"CQSDelete\":" + delete + "}";
    }

    @Test
    void snapshotFeedsTheRowsMeetingItsPredicateIntoTheShardsGroups() throws Exception {
        // The two lines after the first carry the highest sequence numbers 3 and 2.
        assertEquals(List.of("out0 {\"CQSConnectionID\":\"snap\",\"CQSQueryID\":\"q\",\"_MaxCQSShardSequenceNumber\":3}",
                "out0 {\"CQSConnectionID\":\"snap\",\"CQSQueryID\":\"q\",\"_MaxCQSShardSequenceNumber\":2}"),
                snap("snap", "agg-snap0.rows", true).subList(1, 3));
        // A tableName the host can't find fails the type check, and this single line is the whole
        // output.
        assertEquals(List.of("typecheck failed: AggAccSnap: property tableName: Table name \"Nope\" cannot be found"),
                run("snap", "agg-snap0.rows", "AggAccSnap", "tableName=Nope", "liveviewName=T", "tableSchema=" + TABLE,
                        "QueryParameter=(minQty int)", "caseInsensitive=()"));
    }

    @Test
    void mergeJoinsTheShardsAndResultGivesTheirGroups() throws Exception {
        snap("merge", "agg-snap0.rows", false);
        snap("merge", "agg-snap1.rows", false);
        snap("merge", "agg-snap1.rows", false); // run again, the snapshot replaces the shard's state
        List<String> states = merge("merge", 2);
        assertEquals(4, states.size(), states.toString());
        // Results A, B and C appear once each, despite the repeated shard-1 snapshot.
        assertEquals(List.of(row("A", 47, 3, 7, 5, false), row("B", 5, 1, 5, 2, false), row("C", 4, 1, 4, 6, false)),
                result(states));
    }

    @Test
    void rowChangesReachTheResultAsEnterRemainAndLeaveWithTheEmptyGroupDeleted() throws Exception {
        snap("cont", "agg-snap0.rows", false);
        merge("cont", 1);
        // AggAccCont itself sends one line, and its changes show up only through contMerge below.
        assertEquals(1, run("cont", "agg-cont.rows", "AggAccCont", "shardNumber=0", "--run", "0").size());
        List<String> states = contMerge("cont");
        // The three state lines carry the transitions 0, 1 and 2, one each, compared after
        // sorting.
        assertEquals(List.of(0, 1, 2), states.stream().skip(1).map(l -> l.replaceAll(".*\"CQSScopeTransition\":(\\d).*", "$1"))
                .map(Integer::valueOf).sorted().collect(Collectors.toList()));
        // B has lost its last row: total and lo are null, n is 0 and CQSDelete is true, while its
        // highest sequence number stays 2.
        assertEquals(List.of(row("A", 42, 2, 12, 8, false), row("B", null, 0, null, 2, true), row("D", 2, 1, 2, 7, false)),
                result(states));
        // A second contMerge with no new changes sends only its first line.
        assertEquals(1, contMerge("cont").size()); // nothing changed since
    }

    @Test
    void mergeThatSkipsLockedShardsGivesTheSameGroups() throws Exception {
        snap("skip", "agg-snap0.rows", false);
        merge("skip", 1);
        run("skip", "agg-cont.rows", "AggAccCont", "shardNumber=0", "--run", "0");
        // With this property set, the merge skips locked shards and must still give the same
        // groups as without it. It is cleared in finally so other tests run without it.
        System.setProperty("liveview.new.dynagg.skip.lockedshards", "true");
        try {
            assertEquals(List.of(row("A", 42, 2, 12, 8, false), row("B", null, 0, null, 2, true), row("D", 2, 1, 2, 7, false)),
                    result(contMerge("skip")));
        } finally {
            System.clearProperty("liveview.new.dynagg.skip.lockedshards");
        }
    }

    @Test
    void aRowLeavingThatTheGroupNeverHeldMarksItDirtyUntilTheSnapshotRebuildsIt() throws Exception {
        snap("under", "agg-snap0.rows", false);
        merge("under", 1);
        List<String> underflow = run("under", "agg-leave-unknown.rows", "AggAccCont", "shardNumber=0", "--run", "0");
        // Removing a row the group never held makes AggAccCont send the group's key, written as
        // hex in _GroupByDCB.
        assertTrue(underflow.get(1).contains("\"_GroupByDCB\":{\"_key\":\"0x"), underflow.toString());
        // AggAccDirty sends that same line back on its output.
        assertEquals(underflow.subList(1, 2), feed(underflow, "AggAccDirty", "shardNumber=0", "--run", "0").subList(1, 2));
        // The dirty group keeps the values it had before. Repeating contMerge gives the same row
        // until a new snapshot rebuilds the group, after which contMerge has nothing more to send.
        assertEquals(List.of(row("A", 40, 2, 10, 3, false)), result(contMerge("under")));
        assertEquals(List.of(row("A", 40, 2, 10, 3, false)), result(contMerge("under"))); // still underflowing
        snap("under", "agg-snap0.rows", false);
        assertEquals(List.of(row("A", 40, 2, 10, 3, false)), result(contMerge("under")));
        assertEquals(1, contMerge("under").size());
    }

    @Test
    void accessorQuerySendsTheRowsInSortOrderOrTheStatesOfTheirGroups() throws Exception {
        List<String> rows = run("", "agg-accessor.rows", "AccessorQuery", "tableName=T", "sortOrder=DESCEND", "orderforce=ALWAYS",
                "sortKey=qty", "copyInput=true", "QueryParameter=(minQty int)", "--run", "0");
        // Sorted DESCEND on qty with ALWAYS, the rows come out as 30, 10, 5.
        assertEquals(List.of("30", "10", "5"), rows.stream().skip(1).map(l -> l.replaceAll(".*\"qty\":(\\d+).*", "$1"))
                .collect(Collectors.toList()));
        // Each row keeps the connection id "c" taken from its input row.
        assertTrue(rows.get(1).contains("\"CQSConnectionID\":\"c\""), rows.get(1));
        // With doAggExprs and doShadowTables set, group states are sent instead of rows, and
        // result turns them into groups A and B.
        List<String> states = run("", "agg-accessor.rows", "AccessorQuery", "tableName=T", "sortOrder=ASCEND", "orderforce=FREE",
                "sortKey=qty", "doAggExprs=true", "doShadowTables=true", "QueryParameter=(minQty int)", "--run", "0");
        assertEquals(List.of(row("A", 40, 2, 10, 3, false), row("B", 5, 1, 5, 2, false)), result(states));
    }

    @Test
    void removeDropsTheQuerysAccumulatorsSoTheNextSnapshotStartsAfresh() throws Exception {
        // A first snapshot of this id sends 3 lines; a repeat sends only the first. After
        // AggAccRemove drops the accumulators, a snapshot sends 3 lines again.
        assertEquals(3, snap("remove", "agg-snap0.rows", true).size());
        assertEquals(1, snap("remove", "agg-snap0.rows", true).size()); // a rebuild sends nothing
        assertEquals(2, run("remove", "agg-ids.rows", "AggAccRemove", "numShards=1", "--run", "0").size());
        assertEquals(3, snap("remove", "agg-snap0.rows", true).size());
    }
}
