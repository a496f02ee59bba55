/*
 * Drives the row-store operators through RunOperator and the store's command-line tools through
 * their main methods, capturing what each prints. Most tests first run StackWriter over the
 * orders.rows resource into a temporary directory. With rolling on, each flush closes the current
 * file into a .restore file, and later tests feed those files to FileFinder, StackReader, and the
 * dump, validate and vacuum tools. Rolling and the vacuum tool's file list are global, so write
 * sets and clears a system property around each run, and vacuum clears the tool's static list by
 * reflection. Test order matters only for the dump test, which runs first.
 */
package com.melnodor.liveview.engine.stackrw;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.host.RunOperator;
import com.melnodor.sb.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The row store: StackWriter, FileFinder, StackReader, PacedBinaryReader through the host, and the store tools. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RowStoreTest {
    /**
     * Rows as the dump prints them in JSON: CQSInternalID, CQSSequenceNumber, CQSErrorCode,
     * PublisherID, Symbol. ROW3 reuses the id 1 of ROW1 with a later sequence number, and ROW4 is
     * the only row with an error code.
     */
    private static final String ROW1 = "[1,1,null,\"A\",\"IBM\"]", ROW2 = "[2,2,null,\"B\",\"MSFT\"]",
            ROW3 = "[1,3,null,\"A\",\"IBM\"]", ROW4 = "[3,4,-9999,\"A\",\"ORCL\"]";

    @Test
    void writerRollsFilesAndAcknowledgesTheLastFlushedRowOfEachPublisher(@TempDir Path dir) throws Exception {
        // The last two lines are the acknowledgements, one per publisher: A's newest flushed row
        // is ROW4 at sequence 4 and B's is ROW2 at 2. They are compared as a set because the two
        // publishers' lines may come in either order.
        List<String> out = write(dir, true);
        assertEquals(Set.of("out0 {\"CQSInternalID\":3,\"CQSSequenceNumber\":4,\"CQSErrorCode\":-9999,\"PublisherID\":\"A\","
                + "\"Symbol\":\"ORCL\"}", "out0 {\"CQSInternalID\":2,\"CQSSequenceNumber\":2,\"CQSErrorCode\":null,"
                + "\"PublisherID\":\"B\",\"Symbol\":\"MSFT\"}"), Set.copyOf(out.subList(out.size() - 2, out.size())));
        // With the roll interval at 0 each flush rolls the file, so the four rows are spread over
        // at least two restore files.
        List<Path> files = restoreFiles(dir);
        assertTrue(files.size() >= 2, files.toString());
        // Dumping the restore files in reverse name order gives all four rows newest first, so
        // rolling neither lost nor repeated a row.
        assertEquals(List.of(ROW4, ROW3, ROW2, ROW1), files.stream().sorted((a, b) -> b.compareTo(a))
                .flatMap(f -> dump(f).stream()).toList());
    }

    @Test
    void writerDropsARowTooLargeForItsPageAndWritesTheRowsAfterIt(@TempDir Path dir) throws Exception {
        // the second row serialises to 4094 bytes: it fits a 4 KiB page, but not with its length int
        run("schema 0 (CQSInternalID long, CQSSequenceNumber long, CQSErrorCode int, PublisherID string, Symbol string)\n"
                + "0 {\"CQSInternalID\":1,\"CQSSequenceNumber\":1,\"PublisherID\":\"A\",\"Symbol\":\"IBM\"}\n"
                + "0 {\"CQSInternalID\":2,\"CQSSequenceNumber\":2,\"PublisherID\":\"A\",\"Symbol\":\"" + "x".repeat(4064) + "\"}\n"
                + "0 {\"CQSInternalID\":3,\"CQSSequenceNumber\":3,\"PublisherID\":\"B\",\"Symbol\":\"MSFT\"}\n",
                "stackrw.StackWriter", "filename=" + dir.resolve("big0.db"), "flushInterval=50", "pageSizeKB=4", "--run", "300");
        // The oversized row is missing and the rows on either side survive, printed newest first:
        // sequence 3 before sequence 1.
        assertEquals(List.of("[3,3,null,\"B\",\"MSFT\"]", "[1,1,null,\"A\",\"IBM\"]"), dump(dir.resolve("big0.db")));
    }

    @Test
    void fileFinderSendsRestoreFilesNewestFirstAndDoneOnceAllAreClosed(@TempDir Path dir) throws Exception {
        write(dir, true);
        List<Path> files = restoreFiles(dir);
        // Port 0 gives the replay point 3, and port 1 reports a Close for every restore file,
        // which the final done row depends on.
        String rows = "schema 0 (CQSSequenceNumber long, RecoverStillOnGoing bool)\nschema 1 (ActionType string, Filename string)\n"
                + "0 {\"CQSSequenceNumber\":3}\n" + files.stream().map(f -> "1 {\"ActionType\":\"Close\",\"Filename\":\"" + f + "\"}\n")
                .collect(Collectors.joining());
        List<String> out = run(rows, "modulebuilder.persistence.FileFinder", "baseDirectory=" + dir.resolve("orders"), "--run", "0");
        // Expects one out0 row per file in reverse name order, each with replayFrom 3 taken from
        // the port-0 row, then a single out1 row with a null sequence and RecoverStillOnGoing
        // false; the first two printed lines are skipped.
        assertEquals(Stream.concat(files.stream().sorted((a, b) -> b.compareTo(a))
                .map(f -> "out0 {\"filename\":\"" + f + "\",\"replayFrom\":3}"),
                Stream.of("out1 {\"CQSSequenceNumber\":null,\"RecoverStillOnGoing\":false}")).toList(), out.subList(2, out.size()));
    }

    @Test
    void readerReplaysUpToASequenceNumberKeepingTheNewestRowPerKey(@TempDir Path dir) throws Exception {
        write(dir, true);
        // Files are fed newest first, each to be replayed from sequence 3.
        String rows = "schema 0 (filename string, replayFrom long)\n" + restoreFiles(dir).stream().sorted((a, b) -> b.compareTo(a))
                .map(f -> "0 {\"filename\":\"" + f + "\",\"replayFrom\":3}\n").collect(Collectors.joining());
        // With the control port on, the files come from the input rows instead of a FileName
        // argument; keyField picks the column rows are merged by, and seqField the column compared
        // with the replay point.
        List<String> out = run(rows, "stackrw.StackReader", "StartControlPort=true", "keyField=CQSInternalID",
                "seqField=CQSSequenceNumber", "Schema=(CQSInternalID long, CQSSequenceNumber long, CQSErrorCode int, "
                        + "PublisherID string, Symbol string)", "--run", "1500");
        // Worked through: ROW4 has sequence 4, above the replay point 3, and is left out; for id
        // 1, ROW3 at sequence 3 replaces ROW1 at 1; id 2 keeps ROW2.
        assertEquals(List.of("out0 {\"CQSInternalID\":1,\"CQSSequenceNumber\":3,\"CQSErrorCode\":null,\"PublisherID\":\"A\",\"Symbol\":\"IBM\"}",
                "out0 {\"CQSInternalID\":2,\"CQSSequenceNumber\":2,\"CQSErrorCode\":null,\"PublisherID\":\"B\",\"Symbol\":\"MSFT\"}"),
                out.subList(1, out.size()));
    }

    @Test
    void readerWithoutAControlPortSendsEveryRowOfItsFile(@TempDir Path dir) throws Exception {
        // No rolling, so all four rows stay in orders0.db.
        write(dir, false);
        List<String> out = run("", "stackrw.StackReader", "FileName=" + dir.resolve("orders0.db"), "seqField=CQSSequenceNumber",
                "Schema=(CQSInternalID long, CQSSequenceNumber long, CQSErrorCode int, PublisherID string, Symbol string)", "--run", "1500");
        // With no keyField and no replay point, every row comes out in the file's newest-first
        // order, both rows for id 1 included.
        assertEquals(List.of("out0 {\"CQSInternalID\":3,\"CQSSequenceNumber\":4,\"CQSErrorCode\":-9999,\"PublisherID\":\"A\",\"Symbol\":\"ORCL\"}",
                "out0 {\"CQSInternalID\":1,\"CQSSequenceNumber\":3,\"CQSErrorCode\":null,\"PublisherID\":\"A\",\"Symbol\":\"IBM\"}",
                "out0 {\"CQSInternalID\":2,\"CQSSequenceNumber\":2,\"CQSErrorCode\":null,\"PublisherID\":\"B\",\"Symbol\":\"MSFT\"}",
                "out0 {\"CQSInternalID\":1,\"CQSSequenceNumber\":1,\"CQSErrorCode\":null,\"PublisherID\":\"A\",\"Symbol\":\"IBM\"}"),
                out.subList(1, out.size()));
    }

    @Test
    void pacedReaderReplaysABinaryFileAtItsRateAndRefusesAnotherSchema(@TempDir Path dir) throws Exception {
        Schema schema = new Schema(null, Schema.createField(DataType.LONG, "id"), Schema.createField(DataType.STRING, "name"));
        File file = dir.resolve("rows.bin").toFile();
        // Writes the layout the reader reads: an int length followed by the schema's XML, then for
        // each tuple an int length followed by its serialized bytes.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
            byte[] xml = Xml.serialize(schema.as_xml()).getBytes(UTF_8);
            out.writeInt(xml.length);
            out.write(xml);
            for (int i = 1; i <= 10; i++) {
                Tuple t = schema.createTuple();
                t.setLong(0, i);
                t.setString(1, "row" + i);
                // The buffer is sized by getTupleLength, and serialize's return value is the
                // length written ahead of the bytes.
                byte[] bytes = new byte[t.getTupleLength()];
                out.writeInt(t.serialize(bytes, 0));
                out.write(bytes);
            }
        }
        // At 10 rows a second, a 300 ms run ends after roughly 3 rows, so the count lies strictly
        // between 0 and 10.
        List<String> out = run("", "pacedreader.PacedBinaryReader", "fileName=" + file, "rate=10", "schema=(id long, name string)",
                "startEventPort=true", "--run", "300");
        List<String> rows = out.stream().filter(l -> l.startsWith("out0")).toList();
        assertTrue(rows.size() > 0 && rows.size() < 10, out.toString());
        assertEquals("out0 {\"id\":1,\"name\":\"row1\"}", rows.get(0));
        // The Close event on port 1 reports in Status the number of rows sent, matching the out0
        // count.
        assertTrue(out.get(out.size() - 1).startsWith("out1 {\"Type\":\"Close\",\"Object\":\"" + file + "\",\"Action\":null,\"Status\":"
                + rows.size()), out.toString());

        // Declaring name as int against a file whose schema has a string makes the reader only
        // open and close the file with status 0; those events are the third and fourth printed
        // lines.
        out = run("", "pacedreader.PacedBinaryReader", "fileName=" + file, "schema=(id long, name int)", "startEventPort=true", "--run", "300");
        assertEquals(List.of("out1 {\"Type\":\"Open\",\"Object\":\"" + file + "\",\"Action\":null,\"Status\":0,\"Info\":null}",
                "out1 {\"Type\":\"Close\",\"Object\":\"" + file + "\",\"Action\":null,\"Status\":0,\"Info\":null}"), out.subList(2, 4));
    }

    @Test
    @Order(1) // the dump's JSON switch stays on once given
    void dumpPrintsAHeaderAndTheRowsNewestFirstThenJson(@TempDir Path dir) throws Exception {
        write(dir, false);
        String file = dir.resolve("orders0.db").toString();
        // Without -j the dump prints a header of column names, then each row as CSV, newest first.
        assertEquals(List.of("CQSInternalID,CQSSequenceNumber,CQSErrorCode,PublisherID,Symbol", "3,4,-9999,\"A\",\"ORCL\"",
                "1,3,null,\"A\",\"IBM\"", "2,2,null,\"B\",\"MSFT\"", "1,1,null,\"A\",\"IBM\""),
                tool(StackFileDump::main, "-f", file));
        assertEquals(List.of(ROW4, ROW3, ROW2, ROW1), tool(StackFileDump::main, "-f", file, "-j"));
    }

    @Test
    void validateCountsThePagesOfAFile(@TempDir Path dir) throws Exception {
        write(dir, true);
        // The first restore file in name order is expected to hold one page.
        File file = restoreFiles(dir).get(0).toFile();
        // The reduction is the file length times 100 over a 4096-byte page in integer arithmetic;
        // a 1024-byte file, for example, would read 25%.
        assertEquals(List.of("Page count: 1 file size: " + file.length() + " reduced to: " + file.length() * 100 / 4096 + "%"),
                tool(StackFileValidate::main, file.toString()));
        // After rolling, the live file is left at 4096 bytes with no pages counted, which gives
        // 0%.
        assertEquals(List.of("Page count: 0 file size: 4096 reduced to: 0%"),
                tool(StackFileValidate::main, dir.resolve("orders0.db").toString()));
    }

    @Test
    void vacuumKeepsTheNewestRowPerIdDropsErrorRowsAndBacksUpTheOriginals(@TempDir Path dir) throws Exception {
        write(dir, true);
        // A .restore file the tool cannot read.
        Path unreadable = Files.write(dir.resolve("orders0_1.restore"), new byte[] { 0, 0, 0, 3, 'a', 'b', 'c' });
        List<Path> originals = restoreFiles(dir);
        vacuum(dir); // one unreadable file: nothing is moved or renamed
        assertEquals(originals, restoreFiles(dir));
        assertEquals(0, dir.toFile().list((d, name) -> name.startsWith("old_")).length);

        Files.delete(unreadable);
        originals = restoreFiles(dir);
        // With only readable files left, vacuum merges them.
        vacuum(dir);
        List<Path> vacuumed = restoreFiles(dir);
        // The result is one file, named like the last original in name order.
        assertEquals(List.of(dir.resolve(originals.get(originals.size() - 1).getFileName())), vacuumed);
        // ROW4 is dropped for its error code, and ROW1 is dropped for the newer ROW3 with the same
        // id, leaving ROW3 then ROW2.
        assertEquals(List.of(ROW3, ROW2), dump(vacuumed.get(0)));
        File[] backups = dir.toFile().listFiles((d, name) -> name.startsWith("old_"));
        // All originals are backed up under their own names in one old_ directory.
        assertEquals(originals.stream().map(f -> f.getFileName().toString()).toList(),
                Arrays.stream(backups[0].list()).sorted().toList());
    }

    @Test
    void dumpReportsAMissingOrForeignFileAndSkipsADamagedPage(@TempDir Path dir) throws Exception {
        Path missing = dir.resolve("missing.restore");
        // A missing file prints a single problem line with the path and the system's reason.
        assertEquals(List.of("Problem reading file: " + missing + " (No such file or directory)"),
                tool(StackFileDump::main, "-f", missing.toString(), "-j"));
        Path foreign = Files.write(dir.resolve("foreign.restore"), new byte[] { 0, 0, 0, 3, 'a', 'b', 'c' });
        List<String> out = tool(StackFileDump::main, "-f", foreign.toString(), "-j");
        // A file without the store's magic reports the expected magic and the one found.
        assertTrue(out.get(0).startsWith("Problem reading file: Magic doesn't match expected \"") && out.get(0).endsWith(" got \"abc\""),
                out.toString());

        write(dir, false);
        Path file = dir.resolve("orders0.db");
        List<String> before = dump(file);
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            raf.seek(raf.length() - 4);
            raf.seek(raf.length() - 12 - raf.readInt() / 2); // within the payload of the last page
            // read moves the file pointer on by one, so the inverted value lands on the byte after
            // the one read; either way one payload byte of the last page changes.
            raf.write(raf.read() ^ 0xff);
        }
        List<String> after = dump(file);
        // The damaged newest page is skipped, so ROW4 is gone but some older rows remain.
        assertFalse(after.isEmpty() || after.contains(ROW4), after.toString());
        // What remains is exactly the tail of the undamaged dump, so only the rows of the damaged
        // page are lost.
        assertEquals(after, before.subList(before.size() - after.size(), before.size()));
    }

    /** Writes orders.rows with StackWriter into dir/orders0.db, rolling at every flush when asked. */
    private static List<String> write(Path dir, boolean roll) throws Exception {
        // A 0-second roll interval for this run only; the finally clears it even if the run fails.
        if (roll) {
            System.setProperty("liveview.store.rollinterval.s", "0");
        }
        try (InputStream in = RowStoreTest.class.getResourceAsStream("/stackrw/orders.rows")) {
            // Flushes every 50 ms into 4 KiB pages during a 300 ms run.
            return run(new String(in.readAllBytes(), UTF_8), "stackrw.StackWriter", "filename=" + dir.resolve("orders0.db"),
                    "flushInterval=50", "pageSizeKB=4", "--run", "300");
        } finally {
            System.clearProperty("liveview.store.rollinterval.s");
        }
    }

    /** Runs the vacuum tool on dir, backing up into dir/old_*, and clears the file list it keeps between runs. */
    private static void vacuum(Path dir) throws Exception {
        tool(StackFilesCompress::main, "-d", dir.toString(), "-b", dir.resolve("old").toString());
        // The tool keeps its file list in a static field between calls; clearing it lets the next
        // vacuum in this JVM start from an empty list.
        Field storeFiles = StackFilesCompress.class.getDeclaredField("storeFiles");
        storeFiles.setAccessible(true);
        ((List<?>) storeFiles.get(null)).clear();
    }

    private static List<Path> restoreFiles(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted by path, which gives name order; the tests reverse it to get newest first.
            return files.filter(f -> f.toString().endsWith(".restore")).sorted().toList();
        }
    }

    /** The rows of a file as JSON lists, newest first (the warnings of a damaged file left out). */
    private static List<String> dump(Path file) {
        // Keeps only lines that open a JSON list, so the problem lines printed for a damaged file
        // drop out.
        return tool(StackFileDump::main, "-f", file.toString(), "-j").stream().filter(l -> l.startsWith("[")).toList();
    }

    /** The lines the host prints for the operator. */
    private static List<String> run(String rows, String operator, String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The operator name gets the engine package as a prefix, and the host reads the input rows
        // from the string and prints to the buffer.
        new RunOperator(new PrintStream(bytes, true, UTF_8)).run(Stream.concat(Stream.of("com.melnodor.liveview.engine." + operator),
                Arrays.stream(args)).toArray(String[]::new), new StringReader(rows));
        // Split on newline; empty output still yields one empty string.
        return Arrays.asList(bytes.toString(UTF_8).split("\n"));
    }

    /** The lines a tool prints, log lines left out. */
    private static List<String> tool(Consumer<String[]> main, String... args) {
        // System.out is swapped for a buffer and restored in the finally, even if main throws.
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, UTF_8));
        try {
            main.accept(args);
        } finally {
            System.setOut(saved);
        }
        // Lines that start with an HH:MM:SS.mmm time are log output and are dropped.
        return bytes.toString(UTF_8).lines().filter(l -> !l.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} .*")).toList();
    }
}
