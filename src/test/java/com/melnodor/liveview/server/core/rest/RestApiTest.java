/*
 * Exercises the version 1 REST API over HTTP with the JDK HttpClient against a server that the
 * RunningServer extension starts, and parses the JSON answers with Jackson. Small helpers build
 * requests on the port held in the liveview.port property, send them with an optional body,
 * URL-encode a query parameter, and collect names from a JSON array. The events helper reads a
 * server-sent event stream line by line, running an action when the snapshot ends. The tests cover
 * table lists and info, snapshot, live and continuous queries, refused writes to system tables,
 * rows put into and deleted from a data-grid table added at run time, documentation, and error
 * answers.
 */
package com.melnodor.liveview.server.core.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.RunningServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;

/** REST API v1 at /lv/api/v1 of the started server, on its system tables. */
@ExtendWith(RunningServer.class)
class RestApiTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * The port is read from liveview.port at each call. Every request gets a 30-second timeout and
     * a JSON Content-Type header, even a GET or HEAD without a body.
     */
    private static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port") + "/lv/api/v1" + path))
                .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json");
    }

    /**
     * A null body sends no body at all, so one helper serves GET, HEAD and DELETE as well as PUT
     * with a JSON array. The answer is always read as a String, and checking the status is left to
     * the caller.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return HTTP.send(request(path).method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * URLEncoder uses form encoding: spaces become '+', and characters such as quotes and '=' are
     * percent-escaped. The viewer test relies on the '+' form showing up in the page.
     */
    private static String q(String query) {
        return "?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    }

    /**
     * Expects the answer to be a JSON array of names. An error object would instead give its field
     * values as text, so a failure shows up later as a missing name.
     */
    private static List<String> names(String path) throws Exception {
        List<String> names = new ArrayList<>();
        JSON.readTree(send("GET", path, null).body()).forEach(n -> names.add(n.asText()));
        return names;
    }

    @Test
    void tablesListedByTypeAndPermission() throws Exception {
        // with-type separates system tables such as LVTables from user tables such as Items. An
        // unknown type value is answered with 422 further down.
        List<String> system = names("/tables?with-type=system");
        assertTrue(system.contains("LVTables") && !system.contains("Items"), system.toString());
        List<String> user = names("/tables?with-type=user");
        assertTrue(user.contains("Items") && !user.contains("LVTables"), user.toString());
        // anonymous: every table, whatever the permission asked
        assertTrue(names("/tables?with-permission=table:publish").containsAll(List.of("LVTables", "Items")));
        assertEquals(422, send("GET", "/tables?with-type=some", null).statusCode());
    }

    @Test
    void tableInfoGivesSchemaKeysAndPermissions() throws Exception {
        JsonNode info = JSON.readTree(send("GET", "/tables/LVTables", null).body());
        assertEquals("LVTables", info.get("name").asText());
        assertTrue(info.get("isSystemTable").asBoolean());
        assertEquals("string", info.get("schema").get("Name").asText());
        assertEquals("CQSInternalID", info.get("keyFields").get(0).asText());
        // Pins the permission list at exactly 22 entries, so adding or dropping a permission kind
        // breaks this check.
        assertEquals(22, info.get("allowedPermissions").size());
    }

    @Test
    void snapshotOfAQueryWithItsHeaders() throws Exception {
        HttpResponse<String> r = send("GET", "/tables/LVTables/tuples"
                + q("select Name, TableGroup from LVTables where Name = 'Items' limit 5"), null);
        assertEquals(200, r.statusCode(), r.body());
        // Query metadata travels in X-Query-* headers. The schema is a JSON object mapping each
        // projected field to its type, and the components are a JSON object with the query type
        // and the limit.
        assertEquals("CQSInternalID", r.headers().firstValue("X-Query-Keys").orElseThrow());
        assertEquals("{\"Name\":\"string\",\"TableGroup\":\"string\"}", r.headers().firstValue("X-Query-Schema").orElseThrow());
        JsonNode components = JSON.readTree(r.headers().firstValue("X-Query-Components").orElseThrow());
        assertEquals("SNAPSHOT", components.get("queryType").asText());
        assertEquals(5, components.get("limit").asInt());
        JsonNode events = JSON.readTree(r.body());
        // The body is a JSON array of events: begin_snapshot, one event per matching row, then
        // end_snapshot. Only Items matches, so the limit of 5 is never reached and the count is 1
        // + 1 + 1 = 3.
        assertEquals(3, events.size(), r.body());
        assertEquals("begin_snapshot", events.get(0).get("type").asText());
        assertEquals("Items", events.get(1).get("data").get("Name").asText());
        assertEquals("end_snapshot", events.get(2).get("type").asText());
    }

    @Test
    void headValidatesQueriesOfEachKind() throws Exception {
        // Each pair maps a path suffix to the queryType the server reports. No suffix means a
        // snapshot, /live means a snapshot followed by updates, and /continuous means updates
        // only.
        String[][] kinds = {{"", "SNAPSHOT"}, {"/live", "SNAPSHOT_AND_CONTINUOUS"}, {"/continuous", "CONTINUOUS"}};
        for (String[] kind : kinds) {
            // HEAD returns the components header without a body. A query on an unknown field gets
            // 422 on each of the three paths.
            HttpResponse<String> ok = send("HEAD", "/tables/LVTables/tuples" + kind[0] + q("select Name from LVTables"), null);
            assertEquals(200, ok.statusCode());
            assertEquals(kind[1], JSON.readTree(ok.headers().firstValue("X-Query-Components").orElseThrow()).get("queryType").asText());
            assertEquals(422, send("HEAD", "/tables/LVTables/tuples" + kind[0] + q("select NoSuch from LVTables"), null).statusCode());
        }
    }

    /**
     * The "data:" lines of a server-sent events stream: the action runs at the end of the
     * snapshot; the stream is closed at the first line that holds the text.
     */
    private static List<String> events(String path, Callable<?> atSnapshotEnd, String last) throws Exception {
        // ofLines hands over the body lazily as the server writes it, so the loop below can stop
        // at a matching line while the stream is still open.
        HttpResponse<Stream<String>> r = HTTP.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofLines());
        assertEquals("text/event-stream;charset=utf-8", r.headers().firstValue("Content-Type").orElseThrow());
        List<String> events = new ArrayList<>();
        // Closing the Stream closes the response body, which is what ends a live or continuous
        // stream that would otherwise stay open.
        try (Stream<String> lines = r.body()) {
            // Only "data:" lines are kept; blank separators and any other stream lines are
            // dropped. substring(5) strips the prefix and keeps whatever follows it, including a
            // leading space if the server sends one.
            for (Iterator<String> it = lines.filter(l -> l.startsWith("data:")).iterator(); it.hasNext();) {
                String event = it.next().substring(5);
                events.add(event);
                // The action runs for each data line holding end_snapshot, before the check for
                // last. Any event it causes therefore arrives later on the same, still open,
                // stream.
                if (event.contains("end_snapshot")) {
                    atSnapshotEnd.call();
                }
                // When last is end_snapshot itself, the action runs first and the list is then
                // returned with that line as its final entry.
                if (event.contains(last)) {
                    return events;
                }
            }
        }
        // Reached only when the server closes the stream before any data line holds the text.
        throw new AssertionError("stream ended without " + last + ": " + events);
    }

    @Test
    @Timeout(60)
    void liveAndContinuousQueriesStreamTheirEvents() throws Exception {
        // Returning at end_snapshot closes the live stream before any update could arrive. The
        // list then holds begin_snapshot, the one row and end_snapshot.
        List<String> live = events("/tables/LVTables/tuples/live" + q("select Name from LVTables where Name = 'Items'"),
                () -> null, "end_snapshot");
        assertEquals(3, live.size(), live.toString());
        assertTrue(live.get(0).contains("begin_snapshot") && live.get(1).contains("{\"Name\":\"Items\"}"), live.toString());

        // a REST call opens a session: its row reaches the continuous query of LVSessions
        List<String> sessions = events("/tables/LVSessions/tuples/continuous"
                + q("select ClientInfo from LVSessions where ClientInfo = 'rest-probe'"),
                () -> send("GET", "/tables?client-id=rest-probe", null), "rest-probe");
        // The last line collected is the first one holding rest-probe. Its first 13 characters,
        // {"type":"add", show that the new session row arrived as an insertion.
        assertEquals("{\"type\":\"add\"", sessions.get(sessions.size() - 1).substring(0, 13), sessions.toString());

        // The lviewer path answers an HTML page whose EventSource points back at the live endpoint
        // with the same query, form-encoded.
        String viewer = send("GET", "/tables/LVTables/tuples/lviewer" + q("select Name from LVTables"), null).body();
        assertTrue(viewer.contains("new EventSource(\"/lv/api/v1/tables/LVTables/tuples/live?query=select+Name+from+LVTables\")"), viewer);
    }

    @Test
    void systemTableRefusesPublishAndDelete() throws Exception {
        // Rows to publish are sent as a JSON array of objects keyed by field name.
        HttpResponse<String> put = send("PUT", "/tables/LVTables/tuples", "[{\"Name\":\"x\"}]");
        assertEquals(422, put.statusCode());
        // Refusals come back as a JSON object whose message names the table.
        assertEquals("Table 'LVTables' is not writeable", JSON.readTree(put.body()).get("message").asText());
        assertEquals(422, send("DELETE", "/tables/LVTables/tuples", "[{\"Name\":\"x\"}]").statusCode());
        // Deleting by query is refused with 422 as well, but with a message of its own.
        HttpResponse<String> byQuery = send("DELETE", "/tables/LVTables/tuples" + q("select * from LVTables where Name = 'x'"), null);
        assertEquals(422, byQuery.statusCode());
        assertTrue(byQuery.body().contains("Delete queries are not supported"), byQuery.body());
    }

    /** A data-grid table accepts rows: a space of the grid stand-in, added as a table provider. */
    @Test
    void dataGridTableTakesRowsAndDeletesByQuery() throws Exception {
        // The middle part of the property name matches the metaspace.name parameter below and
        // lists the space with its key field.
        System.setProperty("as.metaspace.restgrid.spaces", "RestOrders(id long key, sym string)");
        // The provider is added through the XML client endpoint rather than the REST API, so this
        // request is built by hand with an XML Content-Type.
        HttpResponse<String> added = HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port")
                + "/lv/client/add-table-provider.xml")).header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(
                "<p:external-connection-wrapper xmlns:p='urn:com.melnodor.liveview.protocol'><connection id='restgrid' "
                + "type='active-spaces-tables'><parameters><parameter key='metaspace.name' value='restgrid'/>"
                + "<parameter key='member.name' value='lv'/></parameters></connection></p:external-connection-wrapper>")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(added.body().contains("success"), added.body());
        // Polls at most 100 times, 100 ms apart, which is about ten seconds, then goes on
        // regardless. If the table never shows up, the PUT below fails instead.
        for (int i = 0; i < 100 && !names("/tables").contains("RestOrders"); i++) {
            Thread.sleep(100); // the provider registers its tables once it has started
        }

        // Two rows are sent under publisher id p1, and the whole batch is answered with success
        // true.
        HttpResponse<String> put = send("PUT", "/tables/RestOrders/tuples?publisher-id=p1", "[{\"id\":1,\"sym\":\"A\"},{\"id\":2,\"sym\":\"B\"}]");
        assertEquals(200, put.statusCode(), put.body());
        assertTrue(JSON.readTree(put.body()).get("success").asBoolean());
        // An empty array under the same publisher id is refused with 422 and a message about
        // reliable publishing.
        HttpResponse<String> status = send("PUT", "/tables/RestOrders/tuples?publisher-id=p1", "[]");
        assertEquals(422, status.statusCode(), status.body());
        assertEquals("Table 'RestOrders' does not support reliable publishing", JSON.readTree(status.body()).get("message").asText());
        String all = "/tables/RestOrders/tuples" + q("select * from RestOrders");
        // Four events: begin_snapshot, the two rows and end_snapshot.
        assertEquals(4, JSON.readTree(send("GET", all, null).body()).size());
        assertEquals(200, send("DELETE", "/tables/RestOrders/tuples" + q("select * from RestOrders where id = 2"), null).statusCode());
        JsonNode rows = JSON.readTree(send("GET", all, null).body());
        // After id 2 is deleted, three remain: the two markers and row 1, which sits at index 1,
        // right after begin_snapshot.
        assertEquals(3, rows.size(), rows.toString());
        assertEquals("{\"id\":1,\"sym\":\"A\"}", rows.get(1).get("data").toString());
    }

    @Test
    void alertGroupsAndDocs() throws Exception {
        // The alert group list holds a group with an empty name.
        assertTrue(names("/alert-groups").contains(""));
        // The API root and doc.html both serve the documentation page, doc.yaml serves an OpenAPI
        // text, and states.svg serves an SVG image.
        assertTrue(send("GET", "", null).body().contains("REST API v1"));
        assertTrue(send("GET", "/doc.html", null).body().contains("REST API v1"));
        assertTrue(send("GET", "/doc.yaml", null).body().startsWith("openapi:"));
        assertTrue(send("GET", "/states.svg", null).body().contains("<svg"));
    }

    @Test
    void errorsAnswerValidationResults() throws Exception {
        HttpResponse<String> unknown = send("GET", "/tables/NoSuchTable", null);
        assertEquals(404, unknown.statusCode());
        assertEquals("Unknown table 'NoSuchTable'", JSON.readTree(unknown.body()).get("message").asText());
        // The tuples path answers an unknown table with 422, not the 404 of the table path.
        assertEquals(422, send("GET", "/tables/NoSuchTable/tuples", null).statusCode());
        // On a live stream the error arrives as the first data event rather than as an HTTP
        // status. Reading stops at the first data line that holds "success".
        assertTrue(events("/tables/NoSuchTable/tuples/live", () -> null, "success").get(0)
                .contains("Unknown table 'NoSuchTable'"));

        HttpResponse<String> bad = send("GET", "/tables/LVTables/tuples" + q("select NoSuch from LVTables"), null);
        assertEquals(422, bad.statusCode());
        JsonNode result = JSON.readTree(bad.body());
        // Validation failures answer a JSON object with success false and a message.
        assertFalse(result.get("success").asBoolean());
        assertTrue(result.get("message").asText().startsWith("Invalid projection"), bad.body());

        HttpResponse<String> noBody = send("DELETE", "/tables/LVTables/tuples", null);
        // A DELETE with neither a body nor a query is a 400, unlike the 422 of validation
        // failures.
        assertEquals(400, noBody.statusCode());
        assertEquals("Missing tuples or query to delete", JSON.readTree(noBody.body()).get("message").asText());
    }
}
