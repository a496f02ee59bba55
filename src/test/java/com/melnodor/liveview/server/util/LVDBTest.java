/*
 * Runs the lv-db tool (LVDB) as a separate JVM and checks what it prints, what it writes and its
 * exit code. start launches the child with this JVM's java binary and classpath, passing the JDBC
 * server's port as a system property. run waits for a child to finish and asserts its exit code.
 * writeTables writes three input CSV files that the tests import into a new database under the
 * temp directory. The tests then export tables again, serve the database over H2's TCP protocol,
 * or break usage rules and expect exit 255.
 */
package com.melnodor.liveview.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lv-db tool, run as its own process: tables to and from CSV files, its JDBC server, its usage
 * errors.
 */
class LVDBTest {

    /**
     * Row keys used in the CSV files; WS_GUID is both the ownerless alert's key and the
     * workspace's key.
     */
    private static final String GUID = "5b3c0e1e-8f0a-4b8e-9d8e-2f6a1c9d7e21";
    private static final String WS_GUID = "9e7d1c2b-3a4f-4e5d-8c6b-7a8f9e0d1c2b";

    @TempDir
    Path dir;

    /** lv-db in its own JVM; port is that of its JDBC server. */
    private static Process start(int port, String... args) throws Exception {
        // Using the running JVM's own java binary and classpath lets the child load the same LVDB
        // and H2 classes as the test.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dliveview.h2.tcp.port=" + port, "-cp", System.getProperty("java.class.path"), LVDB.class.getName()));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout puts every message, wherever lv-db prints it, into the one
        // stream the tests read.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /** Runs lv-db with the arguments; returns its exit code and output. */
    private static String run(int expectedExit, String... args) throws Exception {
        Process p = start(0, args);
        // Reading to end of stream before waitFor keeps the child from blocking on a full pipe;
        // readAllBytes returns only once the child closes its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The output is the failure message, so a wrong exit code shows what lv-db printed.
        assertEquals(expectedExit, p.exitValue(), out);
        return out;
    }

    private Path writeTables() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        // Each field is single-quoted, a quote inside a field is doubled (Ann''s), and an empty
        // field between commas stands for null, as in the second row's owner.
        Files.writeString(in.resolve("Alerts.csv"), "'" + GUID + "',-1,'ann','<alert-rule xmlns=\"urn:com.melnodor.liveview.protocol\" guid=\""
                + GUID + "\" name=\"Ann''s orders\" owner=\"ann\"/>'\n"
                + "'" + WS_GUID + "',-1,,'<alert-rule xmlns=\"urn:com.melnodor.liveview.protocol\" guid=\"" + WS_GUID + "\" name=\"No owner\"/>'\n");
        Files.writeString(in.resolve("Workspace.csv"), "'" + WS_GUID + "',-1,'ann','<WorkspaceJAXBObject xmlns=\"urn:com.melnodor.liveview.protocol\" guid=\""
                + WS_GUID + "\" name=\"Desk\" creator=\"ann\"/>','UEsDBA=='\n");
        Files.writeString(in.resolve("SystemInfo.csv"), "'PersistenceVersion','2.0'\n");
        return in;
    }

    @Test
    void tablesGoToCsvAndComeBackWithAndWithoutOverwrite() throws Exception {
        Path in = writeTables();
        String db = dir.resolve("lv-systemdata").toString();
        run(0, "-l", db, "-c", "-i", "-d", in.toString());
        Path out = Files.createDirectories(dir.resolve("out"));
        run(0, "-l", db, "-e", "-d", out.toString());
        String alerts = Files.readString(out.resolve("Alerts.csv"));
        assertTrue(alerts.contains("'" + GUID + "',-1,'ann','") && alerts.contains("Ann''s orders"), alerts);
        // The empty field between the commas is the null owner exported as nothing, not as ''.
        assertTrue(alerts.contains("'" + WS_GUID + "',-1,,'<"), alerts); // a null owner stays null
        assertTrue(Files.readString(out.resolve("Workspace.csv")).endsWith(",'UEsDBA=='\n"));
        assertEquals("'PersistenceVersion','2.0'\n", Files.readString(out.resolve("SystemInfo.csv")));

        // the rows are there already: refused (and nothing written) unless they may be overwritten
        run(1, "-l", db, "-i", "-d", out.toString(), "-t", "Alerts");
        // With -o the same rows are imported again, replacing the existing ones, and exit 0.
        run(0, "-l", db, "-i", "-d", out.toString(), "-o");
        // Without -d the export goes to standard output, after an "Exporting table Alerts" line
        // that is stripped here; the rest must equal the file exported before the overwrite.
        assertEquals(alerts, new String(start(0, "-l", db, "-e", "-t", "Alerts").getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .replace("Exporting table Alerts\n", ""));
    }

    @Test
    void jdbcServerServesTheDatabaseUntilAKeyIsHit() throws Exception {
        String db = dir.resolve("lv-systemdata").toString();
        run(0, "-l", db, "-c", "-i", "-d", writeTables().toString());
        int port;
        // Binding port 0 asks the OS for a free port; the socket is closed again so lv-db can bind
        // that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process p = start(port, "-l", db, "-j");
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // The loop reads lines until the "Hit any key" prompt, so the connection below is tried
        // only after lv-db reports it is waiting.
        for (String line = out.readLine(); !line.startsWith("Hit any key"); line = out.readLine()) {
            assertTrue(line != null);
        }
        // The H2 TCP URL reaches the database named LiveView through the port picked above.
        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/LiveView", "admin", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT GUID FROM Alerts")) {
            assertTrue(rs.next());
            assertEquals(GUID, rs.getString(1));
        }
        // Writing and flushing one newline to the child's stdin is the key press that stops the
        // server; it must then exit 0 within 30 seconds.
        p.getOutputStream().write('\n');
        p.getOutputStream().flush();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    void usageErrorsExitWithTheUsage() throws Exception {
        String db = dir.resolve("lv-systemdata").toString();
        // With no arguments the missing -l is reported first; the message text is matched exactly
        // as printed, spelling included.
        assertTrue(run(255).contains("Database localtion (-l) is must"));
        assertTrue(run(255, "-l", db).contains("At least one of export, import, or JDBC must be specified"));
        assertTrue(run(255, "-l", db, "-e", "-i").contains("Only one of export, import, or JDBC may be specified"));
        // -l points at a location where no database has been created yet.
        assertTrue(run(255, "-l", db, "-e").contains("LiveView DB can not be found in"));
        // Creating the database here lets the remaining cases get past the existence check.
        run(0, "-l", db, "-c", "-i", "-d", writeTables().toString());
        String unknown = run(255, "-l", db, "-e", "-t", "Nosuch");
        // The usage text, recognised by its "-l,--DBLocation" option line, is printed along with
        // the unknown-table error.
        assertTrue(unknown.contains("Unknown table: Nosuch") && unknown.contains("-l,--DBLocation"), unknown);
        assertTrue(run(255, "-l", db, "-x").contains("Unrecognized option: -x"));
    }
}
