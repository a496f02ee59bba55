/*
 * Runs engine operators through HostedOperators against the LiveView server that the RunningServer
 * extension provides, then checks the lines the host prints and what the operators leave behind.
 * Rows that operators write into server tables are read back with a snapshot query over a client
 * connection. The monitor is checked by decompressing the log it writes, the row-size operator by
 * capturing its logger, and the recovery operators by their printed rows alone. The monitor test
 * sets a pacing system property before its run and clears it afterwards, so later runs see the
 * default.
 */
package com.melnodor.liveview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.server.core.RunningServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Operators that work with the running server, run by the engine's host in the server's JVM. */
@ExtendWith(RunningServer.class)
class ServerOperatorsTest {
    /**
     * Built from the liveview.port system property on each call, so every connection and every
     * operator argument reaches the same running server.
     */
    private static String uri() {
        return "lv://localhost:" + System.getProperty("liveview.port");
    }

    /** The rows of a snapshot query, as text. */
    private static List<String> snapshot(String query) throws Exception {
        // A fresh connection per call, closed in the finally below whether the snapshot ends or
        // the wait times out.
        LiveViewConnection conn = LiveViewConnectionFactory.getConnection(uri());
        // Filled by the listener callbacks and handed to the test thread through the future, so a
        // thread-safe list is used.
        List<String> rows = new CopyOnWriteArrayList<>();
        CompletableFuture<List<String>> done = new CompletableFuture<>();
        conn.registerQuery(new QueryConfig().setQueryString(query).setQueryType(LiveViewQueryType.SNAPSHOT),
                new AbstractQueryListener() {
                    @Override
                    public void tupleAdded(TupleAddedEvent event) {
                        rows.add(event.getTuple().toString());
                    }

                    @Override
                    public void snapshotEnd(EndSnapshotEvent event) {
                        // The end-of-snapshot event is the only thing that completes the future; a
                        // query that never sends it makes the get below time out.
                        done.complete(rows);
                    }
                });
        try {
            // Waits at most ten seconds, then throws TimeoutException and fails the test instead
            // of hanging.
            return done.get(10, TimeUnit.SECONDS);
        } finally {
            conn.close();
        }
    }

    @Test
    void systemInfoFillsNodeInfoAndWritesGcAndHeapRowsOnlyWhenTheyChange() throws Exception {
        // The first tuple carries 100 MiB used and a Young collector at 3 collections and 12 ms;
        // the second carries 200 MiB used and the same 3 collections at 99 ms.
        List<String> out = HostedOperators.run("schema 0 (totalMemory long, maxMemory long, usedMemory long, "
                + "gcCollectors list((name string, count long, timeMS long)))\n"
                + "0 {\"totalMemory\":268435456,\"maxMemory\":536870912,\"usedMemory\":104857600,\"gcCollectors\":[{\"name\":\"Young\",\"count\":3,\"timeMS\":12}]}\n"
                + "0 {\"totalMemory\":268435456,\"maxMemory\":536870912,\"usedMemory\":209715200,\"gcCollectors\":[{\"name\":\"Young\",\"count\":3,\"timeMS\":99}]}\n",
                "operator.LVSystemInfoTable", "--run", "0");
        assertEquals(3, out.size(), out.toString()); // the schema and both tuples passed through
        // The operator's output is read back from the server's LVNodeInfo table, not from the host
        // output.
        String rows = String.join("\n", snapshot("SELECT * FROM LVNodeInfo WHERE Category = 'JVM' OR Category = 'System'"));
        // Heap values are in MiB: 536870912 / 1048576 gives the Max of 512, and 209715200 /
        // 1048576 gives the Current of 200 from the second tuple. The Young row expects the first
        // tuple's 12 ms with count 3, although the second tuple carries 99 ms with that same
        // count.
        for (String row : List.of("\"System\",\"Cores\",null,\"" + Runtime.getRuntime().availableProcessors() + "\"",
                "\"JVM\",\"Version\",null,\"" + System.getProperty("java.version") + "\"", "\"JVM\",\"Heap\",\"Max (MiB)\",\"512\"",
                "\"JVM\",\"Heap\",\"Young\",\"12\",\"3\"", "\"JVM\",\"Heap\",\"Current (MiB)\",\"200\"")) {
            // A substring check on the joined rows, so row order and extra rows do not matter.
            assertTrue(rows.contains(row), row + " in\n" + rows);
        }
    }

    @Test
    void monitorLogsTheSystemTablesToACompressedFile(@TempDir Path dir) throws Exception {
        // Shortens the monitor's pause between passes so several table snapshots fit into the 3000
        // ms run; cleared right after the run.
        System.setProperty("liveview.lvmonitor.systemtables.run.sleep.ms", "200");
        HostedOperators.run("schema 0 (go int)\n0 {\"go\":1}\n", "adapter.MonitorSystemTables", "MonitorPath=" + dir,
                "MonitorURI=" + uri() + "?client-info=monitor", "--run", "3000");
        System.clearProperty("liveview.lvmonitor.systemtables.run.sleep.ms");
        // Exactly one log is expected per run, named with a 14-digit stamp and a .log.bz2 suffix.
        File[] logs = dir.toFile().listFiles((d, name) -> name.matches("LVSystemTables_\\d{14}\\.log\\.bz2"));
        assertEquals(1, logs.length);
        List<String> lines;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(logs[0].toPath()))) {
            // Ant's CBZip2InputStream expects to start after the two-byte BZ magic, so the test
            // reads and checks those bytes itself first.
            assertEquals('B', in.read());
            assertEquals('Z', in.read());
            InputStream bz = new CBZip2InputStream(in);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            for (int b; (b = bz.read()) >= 0;) { // a byte at a time: Ant's read(byte[], int, int) stops early here
                text.write(b);
            }
            lines = text.toString(StandardCharsets.UTF_8).lines().toList();
        }
        // After the header, the log holds a schema comment per table and then rows with the table
        // name, a timestamp, an action such as A or U, a number and the row as a quoted JSON list.
        assertTrue(lines.get(0).startsWith("# SystemTableLogger V1.6 "), lines.get(0));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("#LVTables: (Name string, ")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.matches("LVTables, \\d{4}-.*, A, \\d+, \"\\[\"\"Items\"\",.*\\]\"")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("LVSessionQueries, ") && l.contains(", U, ") && l.contains("\"\"monitor\"\"")),
                lines.toString()); // its own queries, updated as they run
        // The shutdown marker must already be in the file when it is read, so the run has to have
        // ended.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("# Shutdown ")), lines.toString());
    }

    /** Its query (the newest rows by CQSInternalID) needs Top-N queries: only tables the engine hosts have them. */
    @Test
    void aveRowSizeLogsATableItCannotQueryAndSendsNoRow() throws Exception {
        // Collects log events in memory from the logger named by the HostedOperators.ENGINE prefix
        // plus the operator name, so only this operator's messages land in the list.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(HostedOperators.ENGINE + "operator.GetAveRowSize");
        logger.addAppender(log);
        // The first row names a table the server lacks, and the second names a server table
        // without Top-N support, so each row ends in a logged error.
        List<String> out = HostedOperators.run("schema 0 (TableName string, Rows int)\n0 {\"TableName\":\"NoSuchTable\",\"Rows\":2}\n"
                + "0 {\"TableName\":\"LVTables\",\"Rows\":2}\n", "operator.GetAveRowSize", "--run", "500");
        // Detached before the asserts so that a failure does not leave the appender on the shared
        // logger.
        logger.detachAppender(log);
        // One printed line only, so neither input row produced an output tuple.
        assertEquals(1, out.size(), out.toString());
        assertEquals(List.of("Error querying table NoSuchTable: Unknown table 'NoSuchTable'",
                "Error querying table LVTables: Top N queries are not supported by table 'LVTables'"),
                log.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
    }

    @Test
    void recoveryPeerSearchAndReplayAsFarAsThePlainEngine() throws Exception {
        // Time 1000 is milliseconds since the epoch, which the output shows as 1970-01-01
        // 00:00:01.000+0000.
        String signal = "schema 0 (Time timestamp, Status string)\n0 {\"Time\":1000,\"Status\":\"DONE\"}\n";
        // Without an InitialRecoveryList there is no peer to search, so the DONE status passes
        // through with a null peer and sequence 0; get(1) skips the host's first line. The table
        // name is quoted here and unquoted below.
        assertEquals("out0 {\"time\":\"1970-01-01 00:00:01.000+0000\",\"RecoverStillOnGoing\":true,\"CQSSequenceNumber\":0,\"PeerURI\":null,\"Status\":\"DONE\"}",
                HostedOperators.run(signal, "recovery.GetRecoveryPeer", "TableName='Orders'", "--run", "0").get(1));
        // the unreachable peer and the server itself, whose engine (the plain one) has no ServerStatus stream
        assertEquals("out0 {\"time\":\"1970-01-01 00:00:01.000+0000\",\"RecoverStillOnGoing\":true,\"CQSSequenceNumber\":0,\"PeerURI\":null,\"Status\":\"FAILED\"}",
                HostedOperators.run(signal, "recovery.GetRecoveryPeer", "TableName=Orders",
                        "InitialRecoveryList=lv://localhost:1," + uri(), "--run", "0").get(1));

        List<String> out = HostedOperators.run("table Orders (CQSInternalID long, CQSSequenceNumber long, sym string)\n"
                + "schema 0 (time timestamp, RecoverStillOnGoing bool, CQSSequenceNumber long, PeerURI string, Status string)\n"
                + "0 {\"PeerURI\":\"EdenNode-NoRecovery\",\"Status\":\"ONGOING\"}\n"
                + "0 {\"PeerURI\":\"sb://localhost:10000\",\"Status\":\"ONGOING\"}\n", "recovery.PeerRecovery", "tableName=Orders",
                "--container", "default", "--run", "1000");
        // 9223372036854775807 is Long.MAX_VALUE; this line reports recovery DONE and no longer
        // ongoing.
        assertTrue(out.get(3).matches("out2 \\{\"time\":\"[^\"]+\",\"RecoverStillOnGoing\":false,\"CQSSequenceNumber\":9223372036854775807,"
                + "\"PeerURI\":null,\"Status\":\"DONE\"}"), out.toString());
        // The fifth line is the CONNECTED event for that peer and default.Orders.
        assertTrue(out.get(4).matches("out0 \\{\"Type\":\"CONNECTION\",\"Object\":\"sb://localhost:10000 default.Orders\","
                + "\"Action\":\"CONNECTED\",\"Message\":null,\"Time\":\"[^\"]+\"}"), out.toString());
        // the plain engine has no stream default.Orders to replay: the subscribe fails and so does the recovery
        assertTrue(out.stream().anyMatch(l -> l.matches("out0 \\{\"Type\":\"RECOVERY_COMPLETE\",\"Object\":\"default.Orders\",\"Action\":\"FAILED\",.*")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.matches("out2 \\{.*\"Status\":\"FAILED\"}")), out.toString());
        // Seven lines in all, so nothing follows the failure rows.
        assertEquals(7, out.size(), out.toString());
    }
}
