/*
 * Drives the client library against a server started by the RunningServer extension, whose port
 * comes from the liveview.port system property. Query listeners receive events, and Recorder turns
 * them into text lines in a blocking queue, so the test thread can wait for a chosen event with a
 * timeout. The tests cover listing tables, continuous and snapshot queries, and publishing rows
 * into a table added over HTTP. They also cover the error types of refusals and of a closed
 * connection, and the tool that writes schemas. Each test opens and closes its own connections.
 */
package com.melnodor.liveview.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import com.melnodor.liveview.config.util.MakeNamedSchemas;
import com.melnodor.liveview.server.core.RunningServer;
import com.melnodor.sb.Tuple;

/**
 * The client library against a server started as the engine hosts it (the example project, whose
 * tables wait for an engine that hosts them, and the system tables).
 */
@ExtendWith(RunningServer.class)
class ClientServerTest {

    /**
     * Reads the port from the system property on each call, so the URI follows whatever port the
     * server was given.
     */
    private static String uri() {
        return "lv://localhost:" + System.getProperty("liveview.port");
    }

    /** Records a query's events as text: "begin", "end", "closed", "add <row>", "remove <row>", "error <code>". */
    private static final class Recorder extends AbstractQueryListener {
        /**
         * The listener callbacks add to this queue, and the test thread takes from it with a
         * timeout instead of sleeping.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void tupleAdded(TupleAddedEvent event) {
            events.add("add " + event.getTuple());
        }

        @Override
        public void tupleRemoved(TupleRemovedEvent event) {
            events.add("remove " + event.getTuple());
        }

        @Override
        public void snapshotBegin(BeginSnapshotEvent event) {
            events.add("begin");
        }

        @Override
        public void snapshotEnd(EndSnapshotEvent event) {
            events.add("end");
        }

        @Override
        public void queryClosed(QueryClosedEvent event) {
            events.add("closed");
        }

        /** The next event that starts with the prefix; those before it are passed over. */
        String next(String prefix) throws InterruptedException {
            // Each poll waits up to 10 s, and the loop ends on a null poll, that is, 10 s with no
            // event at all. Events that don't match are taken off and lost to later calls. For
            // example, a queue holding "begin" then "add x" makes next("add") discard "begin" and
            // return "add x". An empty prefix matches any event, so next("") takes events in
            // arrival order.
            for (String e = events.poll(10, TimeUnit.SECONDS); e != null; e = events.poll(10, TimeUnit.SECONDS)) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
            // Fails the test rather than returning null, so callers can use the result directly.
            throw new AssertionError("no event " + prefix);
        }
    }

    /** The README's example: list the tables, then follow the sessions as they come and go. */
    @Test
    void readmeExampleListsTablesAndFollowsSessions() throws Exception {
        List<String> out = new ArrayList<>();
        // The client-info value shows up in this connection's row of LVSessions, and the loop
        // below looks for it there.
        LiveViewConnection conn = LiveViewConnectionFactory.getConnection(uri() + "?client-info=example");
        for (Table table : conn.listTables()) {
            out.add(table.getName() + " " + table.getFields());
        }
        BlockingQueue<String> sessions = new LinkedBlockingQueue<>();
        Query query = conn.registerQuery(new QueryConfig().setQueryString("SELECT * FROM LVSessions"),
                new AbstractQueryListener() {
                    @Override
                    public void tupleAdded(TupleAddedEvent event) {
                        sessions.add("session " + event.getTuple());
                    }
                });
        // Each table prints as its name followed by its fields as "name type" pairs in brackets.
        assertTrue(out.contains("Items [sku string, category string, price double, quantity int]"), out.toString());
        String seen;
        // Session rows are drained until this connection's own appears. A null poll after 10 s
        // ends the loop, and the assert then fails.
        do {
            seen = sessions.poll(10, TimeUnit.SECONDS);
        } while (seen != null && !seen.contains("\"example\""));
        assertTrue(seen != null, "the example's own session");

        Recorder second = new Recorder();
        // The predicate limits the recorder to the second connection's session row, so the only
        // row events it sees are that row's add and remove.
        conn.registerQuery(new QueryConfig().setTable("LVSessions").setPredicate("ClientInfo = 'second'"), second);
        LiveViewConnection other = LiveViewConnectionFactory.getConnection(uri() + "?client-info=second");
        assertTrue(second.next("add").contains("\"second\""));
        // Closing the other connection removes its session row, and the still-open query reports
        // this as a remove.
        other.close();
        assertTrue(second.next("remove").contains("\"second\""));
        query.close();
        conn.close();
        // The recorder's query was never closed by hand, yet closing the connection still sends it
        // "closed".
        assertEquals("closed", second.next("closed"));
        assertFalse(conn.isConnected());
    }

    @Test
    void snapshotQueryEndsAndCloses() throws Exception {
        LiveViewConnection conn = LiveViewConnectionFactory.getConnection(uri());
        Recorder r = new Recorder();
        // A snapshot query must give, in order: begin, the matching row, end, then closed on its
        // own, without any close call.
        conn.registerQuery(new QueryConfig().setQueryString("SELECT Name FROM LVTables WHERE Name = 'Items'")
                .setQueryType(LiveViewQueryType.SNAPSHOT), r);
        assertEquals(List.of("begin", "add \"Items\"", "end", "closed"),
                List.of(r.next(""), r.next(""), r.next(""), r.next("")));
        conn.close();
    }

    /** A data-grid table accepts rows: a space of the grid stand-in, added as a table provider. */
    @Test
    void publishedRowsAreInTheTable() throws Exception {
        // Set before the provider is added. The property lists the spaces of the "clientgrid"
        // metaspace named in the request below, with id as the key of ClientOrders.
        System.setProperty("as.metaspace.clientgrid.spaces", "ClientOrders(id long key, sym string)");
        HttpResponse<String> added = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://localhost:" + System.getProperty("liveview.port") + "/lv/client/add-table-provider.xml"))
                .header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(
                        "<p:external-connection-wrapper xmlns:p='urn:com.melnodor.liveview.protocol'>"
                        + "<connection id='clientgrid' type='active-spaces-tables'><parameters>"
                        + "<parameter key='metaspace.name' value='clientgrid'/><parameter key='member.name' value='lv'/>"
                        + "</parameters></connection></p:external-connection-wrapper>")).build(),
                HttpResponse.BodyHandlers.ofString());
        // The endpoint's reply body holds "success" when the provider was added. The body is the
        // assertion message otherwise.
        assertTrue(added.body().contains("success"), added.body());

        LiveViewConnection conn = LiveViewConnectionFactory.getConnection(uri());
        TablePublisher publisher = conn.getTable("ClientOrders").getTablePublisher("test", 10, 50, TimeUnit.MILLISECONDS);
        // One tuple is reused for both rows, its fields overwritten before each publish.
        Tuple row = publisher.getSchema().createTuple();
        for (long id = 1; id <= 2; id++) {
            row.setLong("id", id);
            row.setString("sym", "S" + id);
            publisher.publish(row);
        }
        // The publisher is closed before the query is registered, and the query must then report
        // both rows.
        publisher.close();
        Recorder r = new Recorder();
        conn.registerQuery(new QueryConfig().setQueryString("SELECT * FROM ClientOrders"), r);
        List<String> rows = List.of(r.next("add"), r.next("add"));
        // containsAll is used because the two adds may arrive in either order.
        assertTrue(rows.containsAll(List.of("add 1,\"S1\"", "add 2,\"S2\"")), rows.toString());
        conn.close();
    }

    @Test
    void refusalsAndAClosedConnectionGiveTheirErrors() throws Exception {
        LiveViewConnection conn = LiveViewConnectionFactory.getConnection(uri());
        assertEquals(LiveViewExceptionType.UNKNOWN_TABLE,
                assertThrows(LiveViewException.class, () -> conn.getTable("NoSuchTable")).getErrorType());
        // A field the table lacks makes registerQuery throw; its error type isn't checked here.
        assertThrows(LiveViewException.class, () -> conn.registerQuery(
                new QueryConfig().setQueryString("SELECT NoSuchField FROM LVTables"), new Recorder()));
        // Items belongs to the example project, whose tables wait for an engine to host them, so
        // publishing to it fails with TABLE_IS_DISABLED.
        TablePublisher items = conn.getTable("Items").getTablePublisher("test", 1, 0, TimeUnit.MILLISECONDS);
        assertEquals(LiveViewExceptionType.TABLE_IS_DISABLED, assertThrows(LiveViewException.class,
                () -> items.publish(items.getSchema().createTuple())).getErrorType());
        conn.close();
        // Once closed, both listing and registering fail with CONNECTION_CLOSED rather than a
        // connect error.
        assertEquals(LiveViewExceptionType.CONNECTION_CLOSED,
                assertThrows(LiveViewException.class, () -> conn.listTables()).getErrorType());
        assertEquals(LiveViewExceptionType.CONNECTION_CLOSED, assertThrows(LiveViewException.class,
                () -> conn.registerQuery(new QueryConfig().setTable("LVTables"), new Recorder())).getErrorType());
    }

    /** The tool writes the named schemas of the server's tables. */
    @Test
    void makeNamedSchemasWritesTheTablesSchemas(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("schemas.sbint");
        // -u gives the server URI and -i the file the tool writes, which is read back below.
        MakeNamedSchemas.main(new String[] {"-u", uri(), "-i", file.toString()});
        String sbint = Files.readString(file);
        // Items gives the schema ItemsDataOutSchema; its fields carry an empty description and sit
        // six spaces in on the next line.
        assertTrue(sbint.contains("<schema name=\"ItemsDataOutSchema\">\n"
                + "      <field description=\"\" name=\"sku\" type=\"string\"/>"), sbint);
        assertTrue(sbint.contains("<parent-schema name=\"ItemsDataOutSchema\"/>"), sbint);
    }
}
