/*
 * Drives a server started by RunningServer through its XML client endpoints and REST API. It adds
 * and removes table providers of several kinds, makes and starts a table at run time, and then
 * checks the table list, each table's status and snapshot results. The send helpers call a path on
 * a port and return only the answer text. addProvider builds the provider XML from an id, a type,
 * extra elements and key-value parameters. await polls a text until a part appears or goes away,
 * since the table list changes only after a provider has started. The last test runs a second
 * server process and points providers at it.
 */
package com.melnodor.liveview.server.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.server.core.RunningServer;
import com.melnodor.sb.Tuple;
import com.tibco.as.space.MemberDef;
import com.tibco.as.space.Metaspace;

/**
 * Table providers added to a started server (data grid, JDBC, engine query tables), and tables
 * made and dropped at run time, which the plain engine hosts no application for.
 */
@ExtendWith(RunningServer.class)
class TableProvidersTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Binds the protocol's namespace to the prefix p on each root element built below.
     */
    private static final String P = "xmlns:p='urn:com.melnodor.liveview.protocol'";

    static String send(String method, String path, String body) throws Exception {
        return send(System.getProperty("liveview.port"), method, path, body);
    }

    /**
     * The port is an Object so both the property's String and an int work. A path containing .xml
     * gets an XML Content-Type and every other path gets JSON. Only the body is returned, so
     * callers judge the outcome by its text, never by the status.
     */
    static String send(Object port, String method, String path, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", path.contains(".xml") ? "application/xml" : "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Adds a provider with the parameters (key, value, ...) and the XML after them (retry, mappings). */
    static String addProvider(String id, String type, String extra, String... kv) throws Exception {
        StringBuilder s = new StringBuilder("<p:external-connection-wrapper " + P + "><connection id='" + id + "' type='" + type
                + "'><parameters>");
        // kv holds keys and values in turn; an odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException. A key may repeat, as the two uri parameters of the
        // remote test do.
        for (int i = 0; i < kv.length; i += 2) {
            s.append("<parameter key='").append(kv[i]).append("' value='").append(kv[i + 1]).append("'/>");
        }
        // extra goes inside the connection element, after the parameters.
        return send("POST", "/lv/client/add-table-provider.xml", s + "</parameters>" + extra + "</connection></p:external-connection-wrapper>");
    }

    static String removeProvider(String id) throws Exception {
        return send("GET", "/lv/client/remove-table-provider.xml?table-provider-id=" + id, null);
    }

    static String tables() throws Exception {
        return send("GET", "/lv/api/v1/tables", null);
    }

    /** The table's entry in LVTables (REST), or its error. */
    static String table(String name) throws Exception {
        return send("GET", "/lv/api/v1/tables/" + name, null);
    }

    static String snapshot(String name, String query) throws Exception {
        return send("GET", "/lv/api/v1/tables/" + name + "/tuples?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8), null);
    }

    /** Polls until the text (e.g. the table list) holds the part or not, or gives up after a minute. */
    static String await(Callable<String> text, String part, boolean present) throws Exception {
        // Starts empty so the method always returns some text. It returns the last text read even
        // when the condition never held, so callers must still assert on it; 600 tries at 100 ms
        // is about a minute.
        String t = "";
        for (int i = 0; i < 600; i++) {
            try {
                t = text.call();
            } catch (IOException e) {
                t = "";
            }
            if (t.contains(part) == present) {
                break;
            }
            Thread.sleep(100);
        }
        return t;
    }

    /** The server's liveview.project.out, set anew if a test before this one cleared it. */
    static Path out() throws IOException {
        // A new temporary directory is made only when the property is missing; later calls reuse
        // whatever the property then holds.
        if (System.getProperty("liveview.project.out") == null) {
            System.setProperty("liveview.project.out", Files.createTempDirectory("lv-out").toString());
        }
        return Path.of(System.getProperty("liveview.project.out"));
    }

    @Test
    void providerTablesAppearUnderMappedNamesAndFilteredAliasesUntilRemoved() throws Exception {
        // The middle part of the property name, mapped, matches the metaspace that this test
        // connects to and that the provider is given.
        System.setProperty("as.metaspace.mapped.spaces", "raw_Trades(id long key, qty integer); skip_Trades(id long key, qty integer)");
        // The test joins the same metaspace as a member so it can put rows into the space
        // directly.
        Metaspace ms = Metaspace.connect("mapped", MemberDef.create().setMemberName("test"));
        // Names matching skip_.* are ignored. raw_(.*) is renamed with its captured group, so
        // raw_Trades becomes T_Trades. It also gets an alias filtered on qty > 10, named by
        // putting the original name into %sBig, which gives raw_TradesBig.
        assertTrue(addProvider("mapped", "active-spaces-tables", "<mappings><mapping selector='skip_.*' ignore='true'/>"
                + "<mapping selector='raw_(.*)' formatter='T_%s'><filtered-table-aliases>"
                + "<filtered-table-alias table-name-formatter='%sBig' filter='qty &gt; 10'/></filtered-table-aliases></mapping></mappings>",
                "metaspace.name", "mapped", "member.name", "lv").contains("success"));
        String list = await(TableProvidersTest::tables, "raw_TradesBig", true);
        assertTrue(list.contains("\"T_Trades\"") && list.contains("\"raw_TradesBig\""), list);
        assertFalse(list.contains("skip_Trades"), list);
        assertTrue(table("raw_TradesBig").contains("\"status\":\"ENABLED\""), table("raw_TradesBig"));
        // Of the two rows put into the space, only qty 50 passes the alias filter qty > 10.
        ms.getSpace("raw_Trades", null).put(com.tibco.as.space.Tuple.create().put("id", 1L).put("qty", 5));
        ms.getSpace("raw_Trades", null).put(com.tibco.as.space.Tuple.create().put("id", 2L).put("qty", 50));
        String big = snapshot("raw_TradesBig", "select * from raw_TradesBig");
        assertTrue(big.contains("\"data\":{\"id\":2,\"qty\":50}") && !big.contains("\"id\":1,"), big);

        // Removing the provider takes both the mapped table and its alias off the list.
        assertTrue(removeProvider("mapped").contains("success"));
        list = await(TableProvidersTest::tables, "T_Trades", false);
        assertFalse(list.contains("T_Trades") || list.contains("raw_TradesBig"), list);
    }

    @Test
    void dataGridTablesAnswerSnapshotsAndContinuousQueriesAndTakePublishesAndDeletes() throws Exception {
        System.setProperty("as.metaspace.orders.spaces", "Orders(id long key, qty integer)");
        addProvider("orders", "active-spaces-tables", "", "metaspace.name", "orders", "member.name", "lv");
        await(TableProvidersTest::tables, "\"Orders\"", true);
        LiveViewConnection conn = LiveViewConnectionFactory.getConnection("lv://localhost:" + System.getProperty("liveview.port"));
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The continuous query sees only rows with qty > 1, and the listener records each added or
        // removed tuple as text.
        conn.registerQuery(new QueryConfig().setQueryString("select * from Orders where qty > 1"), new AbstractQueryListener() {
            @Override
            public void tupleAdded(TupleAddedEvent event) {
                events.add("add " + event.getTuple());
            }

            @Override
            public void tupleRemoved(TupleRemovedEvent event) {
                events.add("remove " + event.getTuple());
            }
        });
        TablePublisher publisher = conn.getTable("Orders").getTablePublisher("test", 10, 50, TimeUnit.MILLISECONDS);
        Tuple row = publisher.getSchema().createTuple();
        // One tuple is reused for both rows: id 1 with qty 5 and id 2 with qty 1. Only the first
        // passes qty > 1.
        for (int id = 1; id <= 2; id++) {
            row.setLong("id", id);
            row.setInt("qty", id == 1 ? 5 : 1);
            publisher.publish(row);
        }
        publisher.close();
        // The close above flushes the publisher. The tuple's text is its field values joined by a
        // comma, so id 1 with qty 5 reads 1,5.
        assertEquals("add 1,5", events.poll(10, TimeUnit.SECONDS));
        String rows = snapshot("Orders", "select * from Orders");
        assertTrue(rows.contains("\"data\":{\"id\":1,\"qty\":5}") && rows.contains("\"data\":{\"id\":2,\"qty\":1}"), rows);
        // Deletes the rows matching qty > 1, which is row 1 alone; the continuous query reports
        // its removal.
        send("DELETE", "/lv/api/v1/tables/Orders/tuples?async=false&query=" + URLEncoder.encode("select * from Orders where qty > 1", StandardCharsets.UTF_8), null);
        assertEquals("remove 1,5", events.poll(10, TimeUnit.SECONDS));
        rows = snapshot("Orders", "select * from Orders");
        assertTrue(!rows.contains("\"id\":1,") && rows.contains("\"data\":{\"id\":2,\"qty\":1}"), rows);
        // A delete by JSON row list, here the row whose key id is 2.
        send("DELETE", "/lv/api/v1/tables/Orders/tuples", "[{\"id\":2,\"qty\":1}]");
        rows = snapshot("Orders", "select * from Orders");
        assertFalse(rows.contains("\"id\":2,"), rows);
        conn.close();
        removeProvider("orders");
    }

    @Test
    void jdbcProviderRestartsUntilItsSqlTableExistsThenAnswersSnapshots() throws Exception {
        // The data-source configuration goes under the server's output directory.
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
        // table made below stays there for the provider.
        Files.createDirectories(out().resolve("lv-bin"));
        Files.writeString(out().resolve("lv-bin/sbd.sbconf"), "<streambase-configuration><data-sources><data-source name='prices'>"
                + "<driver value='org.h2.Driver'/><uri value='jdbc:h2:mem:prices;DB_CLOSE_DELAY=-1'/></data-source></data-sources></streambase-configuration>");
        // The table parameter maps the name Prices to a SQL query over PRICES. The retry element
        // gives a wait of one second between attempts.
        assertTrue(addProvider("prices", "jdbc-tables", "<retry-parameters wait-seconds='1'/>",
                "data-source", "prices", "table", "Prices=select sym, price from PRICES").contains("success"));
        // After 300 ms, PRICES does not exist yet, so no Prices table has been made.
        Thread.sleep(300);
        assertTrue(table("Prices").contains("Unknown table"), "no table while the SQL table is missing");
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:prices;DB_CLOSE_DELAY=-1")) {
            c.createStatement().execute("create table PRICES(sym varchar(8), price double); insert into PRICES values ('A', 1.5), ('B', 2.5)");
        }
        await(() -> table("Prices"), "\"status\":\"ENABLED\"", true);
        String rows = snapshot("Prices", "select * from Prices where price > 2");
        // H2 stores unquoted names in upper case, hence SYM and PRICE. The only matching row, B at
        // 2.5, comes with key 1.
        assertTrue(rows.contains("{\"type\":\"add\",\"key\":1,\"data\":{\"SYM\":\"B\",\"PRICE\":2.5}}") && !rows.contains("\"A\""), rows);
        removeProvider("prices");
    }

    @Test
    void engineQueryTablesFollowThePlainEngineWhichHasNone() throws Exception {
        String before = tables();
        // After half a second the table list is expected to be unchanged, since the plain engine
        // offers no query tables.
        assertTrue(addProvider("cep", "cep-query-tables", "", "uri", "sb://localhost:10000").contains("success"));
        Thread.sleep(500);
        // Comparing the whole list text also needs every other table to stay unchanged in the
        // meantime.
        assertEquals(before, tables());
        assertTrue(removeProvider("cep").contains("success"));
    }

    @Test
    void dynamicTablesAreDefinedThenHandedToThePlainEngine() throws Exception {
        // The schema string gives the fields id and name, and the indices element names id.
        String create = "<p:create-table-request " + P + " table-name='Dyn'><schema-and-indices><table-schema-string>id int, "
                + "name string</table-schema-string><indices>id</indices></schema-and-indices></p:create-table-request>";
        assertTrue(send("POST", "/lv/client/create-table.xml", create).contains("success"));
        assertTrue(table("Dyn").contains("\"status\":\"DEFINED\""), table("Dyn"));
        // A second create of the same name is refused as already existing. The definition is kept
        // as an lvconf file under lv-dynamicLVConfs in the output directory.
        assertTrue(send("POST", "/lv/client/create-table.xml", create).contains("already exists"));
        assertTrue(Files.exists(out().resolve("lv-dynamicLVConfs/Dyn.lvconf")));

        String start = send("POST", "/lv/client/start-drop-tables.xml", "<p:start-drop-tables-request " + P + " is-start='true'>"
                + "<tables>Dyn</tables></p:start-drop-tables-request>");
        // Starting the table fails on a stream the engine does not have, yet leaves it LOADING. A
        // loading table cannot then be dropped.
        assertTrue(start.contains("Stream ReadFromFile does not exist"), start);
        assertTrue(table("Dyn").contains("\"status\":\"LOADING\""), table("Dyn"));
        assertTrue(send("POST", "/lv/client/start-drop-tables.xml", "<p:start-drop-tables-request " + P + " is-start='false'>"
                + "<tables>Dyn</tables></p:start-drop-tables-request>").contains("cannot be dropped while it is loading"));
    }

    @Test
    void unknownTypesDuplicateIdsAndBadMappingsAreRefused() throws Exception {
        // With no class attribute, the refusal names the class as null. A class that is not a
        // table provider is refused under its own name.
        assertTrue(addProvider("custom", "custom-table-provider", "").contains("Class 'null' was not found or is not a table provider"));
        assertTrue(send("POST", "/lv/client/add-table-provider.xml", "<p:external-connection-wrapper " + P + "><connection id='x' "
                + "type='custom-table-provider' table-provider-class='java.lang.String'/></p:external-connection-wrapper>")
                .contains("Class 'java.lang.String' was not found or is not a table provider"));
        assertTrue(addProvider("unknown", "no-such-type", "").contains("failure"));

        System.setProperty("as.metaspace.bad.spaces", "raw_Bad(id long key, qty integer)");
        // The malformed selector raw_( is accepted when the provider is added, but no table with
        // Bad in its name appears afterwards.
        assertTrue(addProvider("bad", "active-spaces-tables", "<mappings><mapping selector='raw_(' formatter='B%s'/></mappings>",
                "metaspace.name", "bad", "member.name", "lv").contains("success"));
        // A second add with an id already in use is refused, whatever its parameters.
        assertTrue(addProvider("bad", "active-spaces-tables", "", "metaspace.name", "bad").contains("Table provider 'bad' already exists"));
        Thread.sleep(300);
        assertFalse(tables().contains("Bad"), tables());
        assertTrue(removeProvider("bad").contains("success"));
    }

    /** A second server in its own process, on its own port, whose project has a JDBC table provider. */
    static Process secondServer(Path dir, int port) throws Exception {
        // The project's configuration names a JDBC provider over an in-memory H2 database whose
        // INIT clause creates QUOTES on connect.
        Path project = Files.createDirectories(dir.resolve("project"));
        Path bin = Files.createDirectories(dir.resolve("out/lv-bin"));
        Files.writeString(project.resolve("quotes.lvconf"), "<liveview-configuration><external-server-connection id='quotes' "
                + "type='jdbc-tables'><parameters><parameter key='data-source' value='quotes'/><parameter key='table' "
                + "value='Quotes=select * from QUOTES'/></parameters></external-server-connection></liveview-configuration>");
        Files.writeString(bin.resolve("sbd.sbconf"), "<streambase-configuration><data-sources><data-source name='quotes'>"
                + "<driver value='org.h2.Driver'/><uri value='jdbc:h2:mem:q;INIT=create table if not exists QUOTES(SYM varchar(8))'/>"
                + "</data-source></data-sources></streambase-configuration>");
        // Runs the server main class with the same Java and class path as the tests, passing
        // project home, output and port as system properties. Output and errors both go to
        // second.log in dir.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dliveview.project.home=" + project, "-Dliveview.project.out=" + bin.getParent(),
                "-Dliveview.port=" + port, "com.melnodor.sb.host.RunServer").redirectErrorStream(true)
                .redirectOutput(dir.resolve("second.log").toFile()).start();
    }

    @Test
    void remoteServerTablesAreHostedUnderMappedNamesQueriedThroughEachStrategyAndFollowedAcrossARestart(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port. Closing the socket frees it again for
        // the second server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process second = secondServer(dir, port);
        try {
            // Waiting for the second server's own Quotes table to be ENABLED also shows that the
            // process has started.
            assertTrue(await(() -> send(port, "GET", "/lv/api/v1/tables/Quotes", null), "\"status\":\"ENABLED\"", true)
                    .contains("\"tableGroup\":\"JDBC Table\""), "the second server's project adds a JDBC table provider");
            List<String> strategies = List.of("preferred", "balanced", "session-aware-balanced");
            for (int n = 0; n < strategies.size(); n++) {
                assertTrue(addProvider("remote" + n, "live-view", "<mappings><mapping selector='LiveViewStatistics' formatter='Remote" + n
                        + "'/></mappings>", "uri", "lv://localhost:" + port, "uri", "lv://127.0.0.1:" + port, "strategy", strategies.get(n))
                        .contains("success"));
            }
            // The custom strategy is refused for lacking a required parameter.
            assertTrue(addProvider("custom", "live-view", "", "uri", "lv://localhost:" + port, "strategy", "custom")
                    .contains("missing a required parameter"));
            for (int n = 0; n < strategies.size(); n++) {
                String name = "Remote" + n;
                // numServers 2 matches the two URIs given. The remote table offers neither PUBLISH
                // nor DELETE.
                String t = await(() -> table(name), "\"numServers\":2", true);
                assertTrue(t.contains("\"numServers\":2") && !t.contains("\"PUBLISH\"") && !t.contains("DELETE"), t);
                // the query is issued on one of the two, whose engine is the plain engine: it hosts no table
                String rows = snapshot(name, "select * from " + name);
                assertTrue(rows.contains("Stream LiveViewStatistics.DataUnionRef1.SnapQueryOut does not exist"), rows);
            }
            // a removed provider closes its two connections to the second server and makes no new one
            assertTrue(removeProvider("remote0").contains("success"));
            // Pause so that the closed connections can leave the second server's session table.
            Thread.sleep(3000);
            String sessions = send(port, "GET", "/lv/api/v1/tables/LVSessions/tuples?query=" + URLEncoder.encode("select * from LVSessions",
                    StandardCharsets.UTF_8), null);
            // Splitting with limit -1 keeps a trailing empty piece, so the count of pieces minus
            // one is exactly the number of sessions whose ClientInfo is null; 4 are expected once
            // remote0's two are gone.
            assertEquals(4, sessions.split("\"ClientInfo\":null", -1).length - 1, sessions);
            second.destroy();
            second.waitFor();
            // Once the second server is stopped, the remote tables leave the list here.
            assertFalse(await(TableProvidersTest::tables, "Remote1", false).contains("Remote"), "gone with their server");
            // A new process on the same port brings Remote1 and Remote2 back, while the removed
            // remote0 stays gone.
            second = secondServer(dir, port);
            for (int n = 1; n < strategies.size(); n++) {
                assertTrue(await(TableProvidersTest::tables, "Remote" + n, true).contains("Remote" + n), "back when it has restarted");
            }
        } finally {
            // Always stops the second process and removes all three providers; the answers are
            // ignored, including for remote0, which is already removed.
            second.destroy();
            second.waitFor();
            for (int n = 0; n < 3; n++) {
                removeProvider("remote" + n);
            }
        }
    }
}
