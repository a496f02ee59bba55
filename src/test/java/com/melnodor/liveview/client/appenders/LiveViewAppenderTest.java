/*
 * Runs the logback LiveViewAppender against the started server. It publishes into log tables that
 * each test creates as a data-grid space behind a table provider added over HTTP. Rows are read
 * back as JSON text from the REST tuples endpoint and counted by their "type":"add" entries, with
 * awaitRows polling until the count matches. Tests cover configuration from logback.xml, buffering
 * and flush timing, reconnecting after a table's provider is removed and added again, and the
 * debug file the appender writes. Each test uses its own table names, so rows of one test never
 * count in another.
 */
package com.melnodor.liveview.client.appenders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.melnodor.liveview.server.core.RunningServer;

/**
 * The logback appender under logback, publishing to data-grid tables (a space of the grid stand-in
 * added as a table provider) of the started server.
 */
@ExtendWith(RunningServer.class)
class LiveViewAppenderTest {
    /**
     * One client shared by every request of the class.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Each row in the tuples response carries this entry, so counting the entry counts the rows.
     */
    private static final String ADD = "\"type\":\"add\"";

    private static String send(String path, String body) throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port") + path));
        // A null body sends a GET, and any other body is POSTed as XML. The body of the reply is
        // returned whatever its status, and callers check its text.
        return HTTP.send(body == null ? b.build() : b.header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Adds the table provider of metaspace name, which holds the log table of that name. */
    private static String addProvider(String name) throws Exception {
        // The provider id and the metaspace name both take the given name. This matches the system
        // property table() sets for that metaspace, and lets the remove request use the same name
        // as its id.
        return send("/lv/client/add-table-provider.xml", "<p:external-connection-wrapper xmlns:p='urn:com.melnodor.liveview.protocol'>"
                + "<connection id='" + name + "' type='active-spaces-tables'><parameters><parameter key='metaspace.name' value='"
                + name + "'/><parameter key='member.name' value='lv'/></parameters></connection></p:external-connection-wrapper>");
    }

    /** A log table with a field of each binding, keyed by the index. */
    private static void table(String name) throws Exception {
        // Set before addProvider is called. The metaspace and its single space both take the
        // table's name, with Index as the key.
        System.setProperty("as.metaspace." + name + ".spaces", name + "(Index long key, Time datetime, Level string, LoggerName string, "
                + "ThreadName string, Message string, Exception string, StackTrace string, AppenderName string)");
        assertTrue(addProvider(name).contains("success"));
        // Waiting for zero adds returns once the response is a JSON array, meaning the table can
        // be queried. It gives up without failing after about 10 s.
        awaitRows(name, ADD, 0);
    }

    private static String rows(String table) throws Exception {
        // The query text holds spaces, so it is URL-encoded; the table name goes into the path as
        // it is.
        return send("/lv/api/v1/tables/" + table + "/tuples?query=" + URLEncoder.encode("select * from " + table, StandardCharsets.UTF_8), null);
    }

    /** The table's rows once they hold the part count times (polled for up to 10 s). */
    private static String awaitRows(String table, String part, int count) throws Exception {
        String r = "";
        // Stops once the response starts with "[" and holds exactly count occurrences. With limit
        // -1, split keeps trailing empty parts, so the number of pieces minus one is the count:
        // "[a P b P]" split on P gives 3 pieces, which is 2 rows. After 100 tries, about 10 s, the
        // last response is returned unchecked, so callers assert on it. r starts empty, so at
        // least one fetch is made.
        for (int i = 0; i < 100 && (!r.startsWith("[") || r.split(part, -1).length - 1 != count); i++) {
            Thread.sleep(100);
            // The sleep comes before each fetch, so even a ready table costs 100 ms.
            r = rows(table);
        }
        return r;
    }

    /**
     * Started before it is attached to the "app" logger, so no event reaches it before start.
     */
    private static LiveViewAppender start(LoggerContext ctx, String table, int bufferSize, int flushInterval) {
        LiveViewAppender a = new LiveViewAppender();
        a.setContext(ctx);
        a.setLVURI("lv://localhost:" + System.getProperty("liveview.port"));
        a.setTableName(table);
        a.setBufferSize(bufferSize);
        a.setFlushInterval(flushInterval);
        a.setConnectRetryInterval(100);
        a.start();
        ctx.getLogger("app").addAppender(a);
        return a;
    }

    /** The README's logback.xml and a program that logs: one row per event, each field bound. */
    @Test
    void readmeConfigurationPublishesRowsWithTheBoundFields() throws Exception {
        table("AppLog");
        LoggerContext ctx = new LoggerContext();
        JoranConfigurator c = new JoranConfigurator();
        c.setContext(ctx);
        // The asserts below need this configuration to name the appender "example" and to filter
        // out debug events.
        c.doConfigure(getClass().getResource("/appenders/logback.xml"));
        Logger log = ctx.getLogger("example.Program");
        // before and after bracket the log calls, so each row's Time, in epoch milliseconds, must
        // fall between them.
        long before = System.currentTimeMillis();
        log.info("hello {}", "world");
        log.debug("below the level");
        log.error("failed", new IllegalStateException("outer", new IOException("inner")));
        long after = System.currentTimeMillis();
        // Two rows, not three, because the debug event is filtered out.
        String rows = awaitRows("AppLog", ADD, 2);
        ctx.stop();
        // The stack trace field must begin at this test method, so each event carries its caller's
        // location. The line number after the colon is left open.
        String here = "\"StackTrace\":\"" + getClass().getName() + ".readmeConfigurationPublishesRowsWithTheBoundFields(LiveViewAppenderTest.java:";
        // Splitting on the add entry gives a leading piece before the first row and one piece per
        // row, hence 3 pieces for two rows.
        String[] row = rows.split(ADD);
        assertEquals(3, row.length, rows);
        // Index counts events from 0 in publish order, and Exception is null when no throwable was
        // logged.
        assertTrue(row[1].contains("\"Index\":0,") && row[1].contains("\"Level\":\"INFO\",\"LoggerName\":\"example.Program\",\"ThreadName\":\""
                + Thread.currentThread().getName() + "\",\"Message\":\"hello world\",\"Exception\":null," + here), row[1]);
        assertTrue(row[1].contains("\"AppenderName\":\"example\""), row[1]);
        assertTrue(row[2].contains("\"Index\":1,") && row[2].contains("\"Level\":\"ERROR\"") && row[2].contains("\"Message\":\"failed\"")
                && row[2].contains("\"Exception\":\"at " + getClass().getName() + ".readme") && row[2].contains(here), row[2]);
        for (String r : new String[] {row[1], row[2]}) {
            // Takes the digits after "Time": from the row's JSON. (?s) lets .* run across line
            // breaks.
            long time = Long.parseLong(r.replaceAll("(?s).*\"Time\":(\\d+).*", "$1"));
            assertTrue(time >= before && time <= after, r);
        }
    }

    /** Rows wait in the buffer until it is full, the flush interval passes or the appender stops. */
    @Test
    void rowsWaitForAFullBufferTheFlushIntervalOrTheStop() throws Exception {
        table("AppLogBuffered");
        table("AppLogTimed");
        LoggerContext ctx = new LoggerContext();
        // A buffer of 3 with flush interval 0 means only a full buffer or the stop publishes, so
        // the first two rows must stay out for 300 ms.
        LiveViewAppender full = start(ctx, "AppLogBuffered", 3, 0);
        Logger log = ctx.getLogger("app");
        log.info("a");
        log.info("b");
        Thread.sleep(300);
        assertFalse(rows("AppLogBuffered").contains(ADD));
        // The third event fills the buffer, and all three rows then reach the table.
        log.info("c");
        assertEquals(3, awaitRows("AppLogBuffered", ADD, 3).split(ADD).length - 1);
        log.info("d");
        // Stopping publishes the one row still in the buffer.
        full.stop();
        assertTrue(awaitRows("AppLogBuffered", ADD, 4).contains("\"Message\":\"d\""));

        // With room for 100 rows, only the 1500 ms interval can publish "e". The check right after
        // the log call runs well before that, and awaitRows then sees it arrive.
        start(ctx, "AppLogTimed", 100, 1500);
        log.info("e");
        assertFalse(rows("AppLogTimed").contains(ADD));
        assertTrue(awaitRows("AppLogTimed", ADD, 1).contains("\"Message\":\"e\""));
        ctx.stop();
    }

    /**
     * The server of the test JVM can't restart: its table goes away instead (the provider removed)
     * and comes back; the appender drops the row it can't publish and reconnects.
     */
    @Test
    void reconnectsWhenTheTableComesBack() throws Exception {
        table("AppLogAway");
        LoggerContext ctx = new LoggerContext();
        // A buffer of one publishes each event as soon as it is logged.
        start(ctx, "AppLogAway", 1, 0);
        Logger log = ctx.getLogger("app");
        log.info("before");
        awaitRows("AppLogAway", ADD, 1);
        // Removing the provider takes the table away. The loop waits, up to 10 s, until the tuples
        // response no longer starts with "[".
        assertTrue(send("/lv/client/remove-table-provider.xml?table-provider-id=AppLogAway", null).contains("success"));
        for (int i = 0; i < 100 && rows("AppLogAway").startsWith("["); i++) {
            Thread.sleep(100);
        }
        // Logged while the table is gone; the final assert checks that this row never shows up.
        log.info("away");
        assertTrue(addProvider("AppLogAway").contains("success"));
        String rows = "";
        // "after" is logged on every pass because rows logged before the appender reconnects are
        // dropped too. The loop ends once one of them reaches the table, or after 50 tries of 200
        // ms.
        for (int i = 0; i < 50 && !rows.contains("\"after\""); i++) {
            Thread.sleep(200);
            log.info("after");
            rows = rows("AppLogAway");
        }
        ctx.stop();
        assertTrue(rows.contains("\"Message\":\"before\"") && rows.contains("\"Message\":\"after\"") && !rows.contains("away"), rows);
    }

    /** The debug file tells the URI (without credentials) and the connect; the override property sets the URI. */
    @Test
    void debugFileTellsTheConnect(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("debug.txt");
        String port = System.getProperty("liveview.port");
        // No setLVURI is called; the URI comes only from this property. Its user and password must
        // not reach the debug file.
        System.setProperty("liveview.log.appender.lvuri.override", "lv://someone:secret@localhost:" + port);
        LiveViewAppender a = new LiveViewAppender();
        try {
            a.setContext(new LoggerContext());
            a.setTableName("LVTables");
            a.setDebug(true);
            a.setDebugFile(file.toString());
            a.start();
            // The file is polled for the connect line for up to 10 s before the appender is
            // stopped.
            for (int i = 0; i < 100 && !Files.readString(file).contains("Connected"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Cleared in finally so the override can't reach later tests in the same JVM.
            System.clearProperty("liveview.log.appender.lvuri.override");
            a.stop();
        }
        String debug = Files.readString(file);
        // Both the start line and the connect line show the URI with its user and password
        // stripped.
        assertTrue(debug.contains("LiveViewAppender sending data to: lv://localhost:" + port + " Table: LVTables using default: true")
                && debug.contains("LiveViewAppender.reconnector - Connected to: lv://localhost:" + port) && !debug.contains("secret"), debug);
    }

    /** A server that isn't there or a table it lacks: the failure and the dropped rows go to the debug file. */
    @Test
    void wrongUriOrTableIsLoggedNotThrown(@TempDir Path dir) throws Exception {
        // In the first case nothing listens on port 1; in the second the server is up but lacks
        // the table. Either way the failure and the dropped row go to the debug file, and the log
        // call doesn't throw.
        String[][] cases = {{"lv://localhost:1", "AppLog"}, {"lv://localhost:" + System.getProperty("liveview.port"), "NoSuchTable"}};
        for (String[] c : cases) {
            Path file = dir.resolve(c[1] + ".txt");
            LoggerContext ctx = new LoggerContext();
            LiveViewAppender a = new LiveViewAppender();
            a.setContext(ctx);
            a.setLVURI(c[0]);
            a.setTableName(c[1]);
            a.setDebug(true);
            a.setDebugFile(file.toString());
            a.start();
            ctx.getLogger("app").addAppender(a);
            ctx.getLogger("app").info("lost");
            // The context is stopped before the file is read. The one event couldn't be published,
            // and it appears as dropped with its logger name and message.
            ctx.stop();
            String debug = Files.readString(file);
            assertTrue(debug.contains("LiveViewAppender.reconnector - got exception: ") && debug.contains("Dropped message: app lost"), debug);
        }
    }
}
