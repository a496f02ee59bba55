/*
 * Runs single operators and one adapter through the host, mostly on a row script each, and checks
 * the printed schema, output and error lines. Several tests point operators at TempDir folders or
 * set system properties first. The process and periodic adapter tests depend on the run time given
 * with --run.
 */
package com.melnodor.liveview.engine;

import static com.melnodor.liveview.engine.HostedOperators.rows;
import static com.melnodor.liveview.engine.HostedOperators.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlainOperatorsTest {

    @Test
    void tableLoadingRegulatorReleasesRequestsOnceTheirDependenciesAreLoaded() throws Exception {
        List<String> out = run(rows("table-loading.rows"), "TableLoadingRegulator", "logLevel=INFO");
        // The first three printed lines precede the released requests: Orders and the Feed
        // publisher go out at once, Items only after Orders, and the Totals processor only after
        // Items.
        assertEquals(List.of("out0 {\"Tablename\":\"Orders\",\"Dependencies\":null}",
                "out2 {\"EmbeddedPublisherName\":\"Feed\"}",
                "out0 {\"Tablename\":\"Items\",\"Dependencies\":[\"Orders\"]}",
                "out1 {\"GlobalProcessorName\":\"Totals\",\"Dependencies\":[\"Items\"]}"), out.subList(3, out.size()));
    }

    @Test
    void deltaFieldMarksChangedAndNulledFields() throws Exception {
        List<String> out = run(rows("delta.rows"), "operator.DeltaField", "schema0=(CQSInternalID long, "
                + "CQSSequenceNumber long, CQSScopeTransition int, CQSMessageType string, Symbol string, Price double,"
                + " Qty int, _Old (Symbol string, Price double, Qty int), _DeltaMask blob)", "--run", "0");
        // A key's first row has no old values, so both _Old and the mask stay null.
        assertTrue(out.get(1).endsWith("\"_Old\":null,\"_DeltaMask\":null}"), out.get(1));
        // A later row for the key carries its previous values in _Old and a non-null mask.
        assertTrue(out.get(2).endsWith("\"_Old\":{\"Symbol\":\"IBM\",\"Price\":120.5,\"Qty\":10},\"_DeltaMask\":\"0x02\"}"));
        assertTrue(out.get(3).startsWith("out0 {\"CQSInternalID\":1,\"CQSSequenceNumber\":11,"), out.get(3));
        assertTrue(out.get(3).endsWith("\"_DeltaMask\":\"0x04\"}"), out.get(3));
    }

    @Test
    void generateHashKeyShardsByIdThenByNaturalKey() throws Exception {
        List<String> out = run(rows("hash-key.rows"), "operator.GenerateHashKey", "--run", "0");
        // Expected shard per output row, with -1 for a null _ShardID.
        assertEquals(List.of(1, 2, 3, 2, -1, 3, 3, 3, 3), shards(out));
    }

    @Test
    void generateHashKeyGivesNoNegativeShardWithXxHash() throws Exception {
        // The hash algorithm is picked per container by a property named after it, so the run
        // names that container with --container.
        System.setProperty("liveview.hash.algo.xxcontainer", "xxhash");
        try {
            List<String> out = run(rows("hash-key.rows"), "operator.GenerateHashKey", "--container", "xxcontainer",
                    "--run", "0");
            // No expected shard is negative apart from the -1 that marks null.
            assertEquals(List.of(3, 0, 3, 1, -1, 0, 1, 2, 2), shards(out));
        } finally {
            System.clearProperty("liveview.hash.algo.xxcontainer");
        }
    }

    private static List<Integer> shards(List<String> out) {
        // The schema line is skipped; each other line is reduced to its _ShardID, which may be
        // negative or null.
        return out.stream().skip(1).map(l -> l.replaceAll(".*\"_ShardID\":(-?\\d+|null).*", "$1"))
                .map(s -> s.equals("null") ? -1 : Integer.parseInt(s)).toList();
    }

    @Test
    void topNFieldsCachesOrderByFieldsAndReversesDirections() throws Exception {
        List<String> out = run(rows("top-n.rows"), "operator.TopNFields", "direction=_Direction", "orderby=_OrderBy",
                "--run", "0");
        assertTrue(out.get(1).contains("\"_ReverseDirection\":\"d,a\""), out.get(1));
        assertTrue(out.get(1).endsWith("\"Price\":12.5,\"Qty\":7,\"_Old\":null}}"), out.get(1));
        assertTrue(out.get(2).contains("\"_ReverseDirection\":\"a\""), out.get(2));
        // Naming an orderby field absent from the input fails typecheck.
        assertEquals(List.of("typecheck failed: TopNFields: property OrderBy: The OrderBy field Sort is not in the input"),
                run(rows("top-n.rows"), "operator.TopNFields", "direction=_Direction", "orderby=Sort"));
    }

    @Test
    void lastGoodRecordControllerAnswersOneQueryAtATime() throws Exception {
        // With operator name LGRC, each query's connection id is built from default, the name and
        // a counter.
        List<String> out = run(rows("last-good-record.rows"), "operator.LastGoodRecordController", "tableName='Orders'",
                "shards=2", "--name", "LGRC", "--run", "0");
        // The second query goes out on out0 only after the out1 answers for client-1, the last of
        // them all null.
        assertEquals(List.of(
                "out0 {\"CQSConnectionID\":\"default.LGRC_Query_1\",\"PublisherID\":\"pubA\",\"Tablename\":\"Orders\"}",
                "out1 {\"CQSConnectionID\":\"client-1\",\"PublisherID\":\"pubA\",\"LowestPublishedSN\":12,"
                        + "\"LowestPersistedSN\":9,\"HighestPublishedSN\":17,\"HighestPersistedSN\":9}",
                "out1 {\"CQSConnectionID\":\"client-1\",\"PublisherID\":\"pubB\",\"LowestPublishedSN\":3,"
                        + "\"LowestPersistedSN\":null,\"HighestPublishedSN\":3,\"HighestPersistedSN\":null}",
                "out1 {\"CQSConnectionID\":\"client-1\",\"PublisherID\":null,\"LowestPublishedSN\":null,"
                        + "\"LowestPersistedSN\":null,\"HighestPublishedSN\":null,\"HighestPersistedSN\":null}",
                "out0 {\"CQSConnectionID\":\"default.LGRC_Query_2\",\"PublisherID\":null,\"Tablename\":\"Orders\"}"),
                out.subList(2, 7));
        assertTrue(out.get(7).startsWith("out1 {\"CQSConnectionID\":\"client-2\",\"PublisherID\":null,"), out.get(7));
    }

    @Test
    void mkDirCreatesTheProfileDirectory(@TempDir Path dir) throws Exception {
        System.setProperty("liveview.project.out", dir.toString());
        try {
            List<String> out = run(rows("tick.rows"), "operator.MkDir", "--run", "0");
            assertTrue(new File(dir.toFile(), "lv-profile").isDirectory());
            // Exactly two lines are printed for the one tick.
            assertEquals(2, out.size());
        } finally {
            System.clearProperty("liveview.project.out");
        }
    }

    @Test
    void profileReaperDeletesProfilesOlderThanItsHours(@TempDir Path dir) throws Exception {
        File old = Files.writeString(dir.resolve("sbprofile-1.txt"), "x").toFile();
        // Backdated 30 hours, past the 24 kept, so only this file ages out; the two fresh files
        // remain.
        old.setLastModified(System.currentTimeMillis() - 30 * 3600_000L);
        Files.writeString(dir.resolve("sbprofile-2.txt"), "x");
        Files.writeString(dir.resolve("other.txt"), "x");
        List<String> out = run(rows("tick.rows"), "operator.ProfileReaper", "ProfileDirectory='" + dir + "'",
                "HoursToKeep=24", "--run", "0");
        assertEquals(List.of("out0 {\"status\":\"Profile aged out: " + old.getAbsolutePath() + "\"}"), out.subList(1, 2));
        assertEquals(2, dir.toFile().list().length);
        assertFalse(old.exists());
    }

    @Test
    void osProcessEmitsEveryLineAndTheExitCode() throws Exception {
        // The longer run gives the process time to finish: each stdout and stderr line gets its
        // own tuple, and the exit code comes last.
        List<String> out = run(rows("os-process.rows"), "operator.OSProcess", "--run", "1000");
        assertEquals(List.of("out0 {\"StdOut\":\"first\",\"ErrOut\":null,\"ExitCode\":null}",
                "out0 {\"StdOut\":\"last\",\"ErrOut\":null,\"ExitCode\":null}",
                "out0 {\"StdOut\":null,\"ErrOut\":\"oops\",\"ExitCode\":null}",
                "out0 {\"StdOut\":null,\"ErrOut\":null,\"ExitCode\":3}"), out.subList(1, out.size()));
        // A command given as a plain string rather than a list is refused at typecheck.
        assertEquals(List.of("typecheck failed: The first field must be a list of strings"),
                run("schema 0 (command string)", "operator.OSProcess"));
    }

    @Test
    void getTableSizePrependsTheSizeOfTheTable() throws Exception {
        List<String> out = run(rows("table-size.rows"), "operator.GetTableSize", "TableName=Orders", "--run", "0");
        // Each input row comes out with the table's current size as a new first field.
        assertEquals(List.of("schema out0 (size long, Tag string)", "out0 {\"size\":0,\"Tag\":\"empty\"}",
                "out0 {\"size\":2,\"Tag\":\"two rows\"}"), out);
        // An unknown table fails before any rows, so the first line is the error.
        assertTrue(run(rows("table-size.rows"), "operator.GetTableSize", "TableName=Trades").get(0)
                .endsWith("Unknown table: Trades"));
    }

    @Test
    void inProcessSbargenArchivesTheApplication(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("app.sbapp"), "<application/>");
        String rows = "schema 0 (args list(string), Id int)\n0 {\"args\":[\"-q\",\"" + dir.resolve("app.sbapp") + "\",\""
                + dir.resolve("app.sbar") + "\"],\"Id\":1}\n0 {\"args\":[\"-q\",\"" + dir.resolve("none.sbapp") + "\",\""
                + dir.resolve("none.sbar") + "\"],\"Id\":2}";
        List<String> out = run(rows, "operator.InProcessSbargen", "--run", "0");
        // The first request archives the application with exit code 0; the second names an absent
        // file and gives an error line instead.
        assertTrue(out.get(1).startsWith("out0 {\"stdout\":null,\"errout\":null,\"exitcode\":0,"), out.get(1));
        assertEquals("error com.melnodor.sb.StreamBaseException: In process table compilation failed.", out.get(2));
        // The archive holds the application under its file name with its content unchanged.
        try (ZipFile zip = new ZipFile(dir.resolve("app.sbar").toFile())) {
            assertEquals("<application/>", new String(zip.getInputStream(zip.getEntry("app.sbapp")).readAllBytes()));
        }
    }

    @Test
    void periodicAdapterEmitsAtThePeriodItsSystemPropertyGives() throws Exception {
        System.setProperty("liveview.test.period", "100");
        // The property is set in lower case here but named in mixed case to the adapter.
        List<String> out = run("schema 0 (x int)", "adapter.PeriodicAdapter",
                "systemPropertyName='LiveView.Test.Period'", "--run", "450");
        assertEquals("schema out0 (nanoTime long)", out.get(0));
        // A 100 period over a 450 run allows the schema line plus three to six emissions, leaving
        // room for timing.
        assertTrue(out.size() >= 4 && out.size() <= 7, out.toString());
        assertTrue(out.get(1).startsWith("out0 {\"nanoTime\":"), out.get(1));
    }
}
