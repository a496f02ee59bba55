/*
 * Runs the custom functions through the shared host, one call per input row, and compares the
 * printed lines. Each row gives a result line, or an error line when the call throws. Rows come
 * from resource files, and the OS bean test derives its expected values from the running JVM.
 */
package com.melnodor.liveview.engine;

import static com.melnodor.liveview.engine.HostedOperators.rows;
import static com.melnodor.liveview.engine.HostedOperators.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The custom functions, called per row the way an expression calls them. */
class EngineFunctionsTest {

    @Test
    void buildPredicateJoinsTheSwitchedOnComponents() throws Exception {
        // The first line reports the return type; the last row has a null Price, so building its
        // predicate fails with the null value exception wrapped in a RuntimeException.
        assertEquals(List.of("returns string", "result \"((Price>=704.88)&&(Price<=710.66))&&(Symbol='IBM')\"",
                "result \"(Symbol!='MSFT')\"", "result \"(Price<5.0)\"",
                "error java.lang.RuntimeException: com.melnodor.sb.NullValueException: field Price is null"),
                run(rows("predicate.rows"), "function.BuildQueryPredicate.buildPredicate"));
    }

    @Test
    void jsonOpsExtractValuesByKey() throws Exception {
        assertEquals(List.of("result \"IBM\"", "result \"7\"", "error com.melnodor.sb.StreamBaseException: Invalid JSON string: "),
                run(rows("json-ops.rows"), "function.JsonOps.jsonExtractString"));
        // Only the second row is checked for the int variant, where the extracted 7 prints without
        // quotes.
        assertEquals("result 7", run(rows("json-ops.rows"), "function.JsonOps.jsonExtractInt").get(1));
    }

    @Test
    void opCompareHoldsOnlyForAKnownOperatorWithStatusOn() throws Exception {
        assertEquals(List.of("result true", "result false", "result false", "result false"),
                run(rows("bool-ops.rows"), "function.BoolOps.opCompare"));
    }

    @Test
    void osBeansScaleParallelismByCoresAndHeap() throws Exception {
        int cores = Runtime.getRuntime().availableProcessors();
        // Max memory in whole gigabytes, truncated twice: 3.5 GiB gives 3584 MB, then 3.
        int heapGB = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024)) / 1024;
        assertEquals(List.of("result " + cores), run(rows("no-arguments.rows"), "function.OSBeans.getNumberOfCores"));
        // Expected load parallelism is the smaller of half the cores and half the heap gigabytes,
        // each at least 1: 8 cores and 6 GB give min(4, 3) = 3.
        assertEquals(List.of("result " + Math.min(Math.max(1, cores / 2), Math.max(1, heapGB / 2))),
                run(rows("no-arguments.rows"), "function.OSBeans.getLoadParallelism"));
        // The property overrides compile parallelism; clearing it in finally keeps it from
        // reaching later tests in the same JVM.
        System.setProperty("liveview.sbar.parallel.limit", "3");
        try {
            assertEquals(List.of("result 3"), run(rows("no-arguments.rows"), "function.OSBeans.getCompileParallelism"));
        } finally {
            System.clearProperty("liveview.sbar.parallel.limit");
        }
    }
}
