/*
 * Tests the client protocol under /lv over plain HTTP against a server started by the
 * RunningServer extension, using the JDK HttpClient and WebSocket APIs. Each test opens one or
 * more sessions through the nested Client, whose cookie store carries the session from connect to
 * the later requests. Its responses are checked as raw text: success markers are matched with
 * contains, and error codes are pulled out with code(). Streaming results arrive over a WebSocket
 * channel or a binary HTTP stream, which must be opened before the queries that feed it.
 * Workspaces, publishers and session limits are driven through the XML service endpoint and plain
 * GET and POST calls.
 */
package com.melnodor.liveview.server.core.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.melnodor.liveview.server.core.RunningServer;

/** The client protocol at /lv/client with plain HTTP requests: sessions, queries, streams, publishers, workspaces. */
@ExtendWith(RunningServer.class)
class ClientProtocolTest {
    /**
     * Namespace declaration placed on every p: root element built here, in service() and in the
     * workspace and provider payloads, so the server can resolve the p: prefix.
     */
    private static final String P = "xmlns:p='urn:com.melnodor.liveview.protocol'";

    /** One client session: its own cookies (the session id), requests under /lv. */
    private static final class Client {
        /**
         * The CookieManager keeps the session cookie set by connect.xml, so later calls on the
         * same Client belong to that session; a fresh Client has no cookie, which is why requests
         * from new Client() see no session.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        /**
         * Session id from the connect reply; used to build the streaming WebSocket paths and in
         * queries that filter on SID.
         */
        String sid;

        static URI uri(String path) {
            // The port is read from the liveview.port system property on every call; all paths are
            // relative to /lv/.
            return URI.create("http://localhost:" + System.getProperty("liveview.port") + "/lv/" + path);
        }

        static Client connect(String type) throws Exception {
            Client c = new Client();
            String r = c.get("client/connect.xml?client-type=" + type);
            assertTrue(r.contains("status=\"success\""), r);
            // If the reply has no unique-id attribute the pattern does not match and replaceAll
            // returns the whole reply unchanged, but the success assertion above fails first.
            c.sid = r.replaceAll("(?s).*unique-id=\"([^\"]*)\".*", "$1");
            return c;
        }

        String get(String path) throws Exception {
            // Always returns the body, whatever the status code, so callers judge results by the
            // XML or JSON text alone.
            return http.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString()).body();
        }

        String post(String path, String type, byte[] body) throws Exception {
            return http.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", type)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
        }

        /** A query, sent again while the channel it names is not yet open (1016). */
        String exec(String params) throws Exception {
            String r = get("client/exec-query.xml?" + params);
            // Up to 50 retries spaced by 100 ms, so at most 51 requests over about five seconds;
            // the sleep runs after each retry, before the 1016 check, and any other reply ends the
            // loop at once.
            for (int i = 0; i < 50 && r.contains("<error code=\"1016\">"); i++, Thread.sleep(100)) {
                r = get("client/exec-query.xml?" + params);
            }
            return r;
        }

        String service(String request) throws Exception {
            // Wraps a bare service element in p:request, e.g. "<bogus/>" becomes "<p:request
            // xmlns:p='...'><bogus/></p:request>".
            return post("client/service.xml", "application/xml",
                    ("<p:request " + P + ">" + request + "</p:request>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String q(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String code(String response) {
        // Returns the digits of the first error code in the reply; with no error element nothing
        // matches and the whole reply comes back, so an assertEquals on a code then fails showing
        // the full text.
        return response.replaceAll("(?s).*<error code=\"(\\d+)\".*", "$1");
    }

    /** A snapshot of a table through REST API v1. */
    private static String rest(String table) throws Exception {
        // Uses a Client that never connected, so the REST call runs outside any protocol session.
        return new Client().get("api/v1/tables/" + table + "/tuples");
    }

    @Test
    void connectsEachClientTypeAnswersSessionRequestsAndRefusesOthers() throws Exception {
        // Both binary client types must connect and disconnect cleanly before polling is tried.
        for (String type : List.of("streaming-binary-big", "streaming-binary-little")) {
            Client.connect(type).get("client/disconnect.xml");
        }
        assertEquals("1018", code(new Client().get("client/connect.xml?client-type=polling")));
        // connectionInfo.xml is asked without a session, so it must answer without one.
        String info = new Client().get("client/connectionInfo.xml");
        assertTrue(info.contains("server-URI=\"sb://localhost:") && info.contains("$FullSchemas</class-name>"), info);

        Client c = Client.connect("websockets");
        assertTrue(c.get("client/client-capabilities.xml?client-capabilities=FULL_SCHEMA").contains("success"));
        assertTrue(c.get("client/heartbeat.json").contains("\"heartbeat\":{}"));
        assertTrue(c.get("client/get-version.xml").contains("version-number=\""));
        assertTrue(c.get("client/disconnect.xml").contains("<disconnect/></ns2:response>"));
        assertEquals("1013", code(c.get("client/heartbeat.xml"))); // invalid session
        assertEquals("1013", code(new Client().get("client/get-version.xml")));
        // Versions 0 and 2 in the path are refused with a message naming the version.
        for (String version : List.of("0", "2")) {
            String r = new Client().get("client/" + version + "/heartbeat.xml");
            assertTrue(r.contains("Protocol version " + version + " is not supported"), r);
        }
    }

    @Test
    void describesTablesAndQueries() throws Exception {
        Client c = Client.connect("websockets");
        String user = c.get("client/describe-tables.xml");
        // Without include-sys-tables the list holds user tables such as Items but not system
        // tables such as LVSessions.
        assertTrue(user.contains("<table id=\"Items\"") && !user.contains("<table id=\"LVSessions\""), user);
        assertTrue(c.get("client/describe-tables.xml?include-sys-tables=true").contains("<table id=\"LVSessions\""));
        // Internal fields appear only with include-internal-fields=true.
        assertFalse(c.get("client/describe-tables.xml?name=Items").contains("CQSInternalID\" type"));
        assertTrue(c.get("client/describe-tables.xml?name=Items&include-internal-fields=true").contains("CQSInternalID\" type"));
        String d = c.get("client/describe-query.json?table=LVTables&query=" + q("select Name from LVTables where Name = 'Items'"));
        assertTrue(d.contains("\"projection\":\"Name\""), d);
        assertEquals("1204", code(c.get("client/describe-query.xml?table=Items&query=" + q("select sku from Items"))));
        c.get("client/disconnect.xml");
    }

    @Test
    void queriesStreamToTheWebSocketChannelAndTheBinaryStream() throws Exception {
        Client ws = Client.connect("websockets");
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        ws.http.newWebSocketBuilder().buildAsync(URI.create(Client.uri("streaming/" + ws.sid + "/ch1").toString()
                .replace("http:", "ws:")), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        // Heartbeat frames are dropped so the queue holds only query events.
                        if (!data.toString().startsWith("{\"heartbeat\"")) {
                            frames.add(data.toString());
                        }
                        // The WebSocket listener only gets the next message after request(1);
                        // without it the first frame would be the last one delivered.
                        socket.request(1);
                        return null;
                    }
                }).join();
        // The query watches this session's own rows in LVSessionQueries, so qid 1 sees qid 2
        // appear when it is run and vanish when it is cancelled.
        String exec = "channel-id=ch1&table=LVSessionQueries&query=" + q("select * from LVSessionQueries where SID = '" + ws.sid + "'");
        String watch = ws.exec(exec + "&qid=1");
        assertTrue(watch.contains("<exec-query qid=\"1\">"), watch);
        // Reusing qid 1 in the same session must be refused with 1102.
        assertEquals("1102", code(ws.exec(exec + "&qid=1")));
        assertTrue(ws.exec(exec + "&qid=2").contains("success"));
        assertTrue(ws.get("client/cancel-query.xml?qid=2").contains("<cancel-query qid=\"2\"/></ns2:response>"));
        StringBuilder seen = new StringBuilder();
        // Collects frames until the remove event for qid 1 arrives or no frame comes for ten
        // seconds, when poll returns null and the loop stops.
        for (String f; !seen.toString().contains("\"remove\",\"qid\":1") && (f = frames.poll(10, TimeUnit.SECONDS)) != null;) {
            seen.append(f);
        }
        assertTrue(seen.toString().contains("{\"type\":\"begin_snapshot\",\"qid\":1"), seen.toString());
        // Order matters: an add for qid 1 carrying QID 2 must come before a remove for qid 1.
        assertTrue(seen.toString().matches("(?s).*\"type\":\"add\",\"qid\":1,[^}]*\"QID\":2,.*\"type\":\"remove\",\"qid\":1.*"),
                seen.toString());
        // Sent with get rather than exec, since exec would retry 1016 for about five seconds.
        assertEquals("1016", code(ws.get("client/exec-query.xml?channel-id=other&table=LVTables&query=" + q("select * from LVTables"))));
        ws.get("client/disconnect.xml");

        Client bin = Client.connect("streaming-binary-big");
        // The binary stream is opened before the query runs so its snapshot is not missed.
        InputStream stream = bin.http.send(HttpRequest.newBuilder(Client.uri("client/retrieve-session-queries.bin")).build(),
                HttpResponse.BodyHandlers.ofInputStream()).body();
        String r = bin.exec("qid=3&table=LVSessions&snapshot-only=true&query="
                + q("select Type from LVSessions where SID = '" + bin.sid + "'"));
        assertTrue(r.contains("<exec-query qid=\"3\">"), r);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // ISO-8859-1 maps each byte to one char, so the ASCII text inside binary frames can be
        // searched; reading stops once the session's Type value is seen or the stream ends.
        for (int n; !got.toString(StandardCharsets.ISO_8859_1).contains("STREAMING_BINARY_BIG") && (n = stream.read(buf)) > 0;) {
            got.write(buf, 0, n);
        }
        assertTrue(got.toString(StandardCharsets.ISO_8859_1).contains("<schema"));
        bin.get("client/disconnect.xml");
        stream.close();
    }

    @Test
    void publishersOfTheSessionAndEngineRequestsFromThePlainEngine() throws Exception {
        // Set in this JVM before the table provider below is added; the test then waits for a
        // ProtoOrders table.
        System.setProperty("as.metaspace.protogrid.spaces", "ProtoOrders(id long key)");
        Client c = Client.connect("streaming-binary-big");
        InputStream stream = c.http.send(HttpRequest.newBuilder(Client.uri("client/retrieve-session-queries.bin")).build(),
                HttpResponse.BodyHandlers.ofInputStream()).body(); // the channel of reliable publishers' events
        assertTrue(c.post("client/add-table-provider.xml", "application/xml", ("<p:external-connection-wrapper " + P + ">"
                + "<connection id='protogrid' type='active-spaces-tables'><parameters><parameter key='metaspace.name' "
                + "value='protogrid'/><parameter key='member.name' value='lv'/></parameters></connection>"
                + "</p:external-connection-wrapper>").getBytes(StandardCharsets.UTF_8)).contains("success"));
        // Polls for up to about ten seconds until ProtoOrders is reported enabled.
        for (int i = 0; i < 100 && !c.get("client/describe-tables.xml?name=ProtoOrders").contains("enabled=\"true\""); i++) {
            Thread.sleep(100); // the provider adds its tables as it starts
        }
        // An empty body still registers publisher pub1 for the session, which LVSessionPublishers
        // then shows.
        String pub = c.post("client/publish-tuples.bin?table=ProtoOrders&publisher=pub1", "application/octet-stream", new byte[0]);
        assertTrue(pub.contains("success"), pub);
        assertTrue(rest("LVSessionPublishers").contains("\"Publisher\":\"pub1\""));
        String publisher = "<publisher table-name='ProtoOrders' publisher-name='pub1'/>";
        assertTrue(c.service("<close-publisher>" + publisher + "</close-publisher>").contains("success"));
        assertFalse(rest("LVSessionPublishers").contains("\"Publisher\":\"pub1\""));
        // After closing, registering again gives 1310 with call-back-millis and 1301 without.
        assertEquals("1310", code(c.service("<register-publisher call-back-millis='1000'>" + publisher + "</register-publisher>")));
        assertEquals("1301", code(c.service("<register-publisher>" + publisher + "</register-publisher>")));
        String stats = "<publisher table-name='LiveViewStatistics' publisher-name='pub2'/>";
        for (String req : List.of("register-publisher call-back-millis='1000'", "fetch-publisher-status")) {
            // The closing tag takes the element name before the first space, e.g.
            // "register-publisher call-back-millis='1000'" gives "register-publisher".
            String r = c.service("<" + req + ">" + stats + "</" + req.split(" ")[0] + ">");
            assertTrue(r.contains("Underlying engine error: Stream LiveViewStatistics.DataIn does not exist"), r);
        }

        // The engine URI is taken from the server-URI attribute of connectionInfo.xml.
        String engine = c.get("client/connectionInfo.xml").replaceAll("(?s).*server-URI=\"([^\"]*)\".*", "$1");
        assertTrue(c.get("client/sbstreams.xml?sbUri=" + q(engine))
                .contains("<sb-streams><output-streams>system.control</output-streams></sb-streams>"));
        // Without sbUri the request is refused as an invalid engine URI.
        assertTrue(c.get("client/sbstreams.xml").contains("not a valid engine URI"));
        String send = "?target-inputstream=In&response-outputstream=Out&response-wait-millis=100&json-tuple=" + q("{\"a\":1}");
        for (String path : List.of("sendtupleinfo.json", "sendtuple.json")) {
            String r = c.get("client/" + path + send);
            assertTrue(r.contains("Underlying engine error: Stream In does not exist"), r);
        }
        c.get("client/disconnect.xml");
        stream.close();
    }

    @Test
    void genericRequestsAndWorkspacesUploadedChangedDownloadedDeleted() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The try block closes the ZipOutputStream, which writes the central directory; only after
        // that is zip a complete archive.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("page.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        Client c = Client.connect("websockets");
        String set = "<p:request " + P + "><set-workspace><p:WorkspaceJAXBObject name='ws' creator='proto'/></set-workspace></p:request>";
        // The set-workspace request travels URL-encoded in the query string while the zip is the
        // body.
        String up = c.post("client/upload-workspace?serializedSetWorkspaceRequest=" + q(set), "application/octet-stream", zip.toByteArray());
        String guid = up.replaceAll("(?s).*guid=\"([^\"]*)\".*", "$1");
        // If the reply lacks a guid the whole reply is kept and its length check fails.
        assertTrue(up.contains("status=\"success\"") && guid.length() == 36, up);

        assertTrue(c.service("<set-workspace><p:WorkspaceJAXBObject guid='" + guid + "' name='renamed' creator='proto'/></set-workspace>")
                .contains("success"));
        assertTrue(c.service("<get-workspace user='proto'/>").contains("name=\"renamed\""));
        // get-workspace with neither user nor guid is refused with 1500.
        assertEquals("1500", code(c.service("<get-workspace/>")));
        HttpResponse<byte[]> down = c.http.send(HttpRequest.newBuilder(Client.uri("client/download-workspace?workspaceId=" + guid)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/zip", down.headers().firstValue("Content-Type").orElse(""));
        // The downloaded archive must match the uploaded bytes exactly.
        assertArrayEquals(zip.toByteArray(), down.body());
        assertTrue(c.service("<delete-workspace guid='" + guid + "'/>").contains("<delete-workspace/>"));
        assertEquals("1501", code(c.service("<get-workspace guid='" + guid + "'/>")));
        // Unknown service elements fail schema validation, and the message is returned in the
        // reply.
        assertTrue(c.service("<bogus/>").contains("Invalid content was found starting with element 'bogus'"));
        String auth = c.post("client/list_auth", "application/json",
                "{\"checkPermissions\":{\"permission\":[{\"type\":\"table\",\"action\":\"query\"}]}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(auth.contains("\"isPermitted\":true"), auth);
        c.get("client/disconnect.xml");
    }

    @Test
    void sessionsAndQueriesStopAtTheConfiguredLimits() throws Exception {
        Client ws = Client.connect("websockets");
        // Opens the session's default streaming socket with no channel id; the empty listener
        // keeps the library defaults.
        ws.http.newWebSocketBuilder().buildAsync(URI.create(Client.uri("streaming/" + ws.sid).toString().replace("http:", "ws:")),
                new WebSocket.Listener() { }).join();
        String r;
        int n = 0;
        // The where-false query returns no rows, so each exec only adds one open query until the
        // per-session limit refuses it.
        while ((r = ws.exec("table=LVNodeInfo&query=" + q("select * from LVNodeInfo where false"))).contains("success")) {
            n++;
        }
        assertEquals("1106", code(r)); // liveview.max.queries.per.session (1000)
        assertEquals(1000, n);
        ws.get("client/disconnect.xml");

        // A client with no cookie handler, so each connect starts a new session instead of reusing
        // one.
        HttpClient plain = HttpClient.newHttpClient();
        List<String> cookies = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            HttpResponse<String> c = plain.send(HttpRequest.newBuilder(Client.uri("client/connect.xml?client-type=websockets")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Keeps only the name=value part of the first Set-Cookie header, e.g. "JSESSIONID=abc;
            // Path=/" gives "JSESSIONID=abc".
            c.headers().firstValue("Set-Cookie").ifPresent(s -> cookies.add(s.split(";")[0]));
            if (!c.body().contains("success")) {
                // If all 1000 connects succeed, r still holds the 1106 reply and the 1014
                // assertion below fails.
                r = c.body();
                break;
            }
        }
        for (String cookie : cookies) {
            // Each session is closed by sending its own cookie by hand, freeing the slots before
            // the final connect.
            plain.send(HttpRequest.newBuilder(Client.uri("client/disconnect.xml")).header("Cookie", cookie).build(),
                    HttpResponse.BodyHandlers.discarding());
        }
        assertEquals("1014", code(r)); // liveview.max.sessions (1000)
        Client.connect("websockets").get("client/disconnect.xml"); // room again
    }
}
