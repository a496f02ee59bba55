/*
 * Drives the alert rules of the server started by RunningServer over HTTP, the XML client protocol
 * and client connections. Rules are fired by new sessions or by a cron schedule, and each action's
 * effect is checked on this machine. Actions that cannot succeed against the engine are observed
 * through the messages ActionCallback logs, which setUp routes into PROBLEMS. The Java action
 * reports through JAVA_RAN, mail arrives at a local SMTP server, and HTTP calls arrive at a local
 * web server. Every test shares the one server, so each deletes the rules it adds, and await polls
 * for up to fifteen seconds for effects to appear.
 */
package com.melnodor.liveview.server.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.alert.AlertRule;
import com.melnodor.liveview.client.alert.ExecuteJavaAction;
import com.melnodor.liveview.client.alert.actions.ExecJavaAction;
import com.melnodor.liveview.server.core.RunningServer;
import com.sun.net.httpserver.HttpServer;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Alert rules on a started server: kept and checked through REST and the client protocol, fired by
 * new rows of a table or by their schedule, held back by quiescence and the rate limit, and each
 * action run against something on this machine.
 */
@ExtendWith(RunningServer.class)
class AlertRulesTest {
    /**
     * Parses the JSON bodies of REST responses.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * One client serves every request, and its cookie manager sends cookies set by the server back
     * on later requests.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Collects the events logged by ActionCallback; setUp starts it and attaches it, and problem()
     * searches it.
     */
    private static final ListAppender<ILoggingEvent> PROBLEMS = new ListAppender<>();
    /**
     * Filled by JavaAction when the server runs it, and polled by
     * queryAlertOnNewSessionRunsEachAction.
     */
    static final BlockingQueue<String> JAVA_RAN = new LinkedBlockingQueue<>();
    /**
     * Temporary directory shared by all tests, where the OS command actions create or append to
     * files.
     */
    private static Path dir;

    /** The Java action: the test server's whitelist allows this test's classes. */
    public static class JavaAction implements ExecJavaAction {
        /**
         * Records the rule name and the action's parameters after substitution, for example "probe
         * {who=probe}" when ${ClientInfo} was probe.
         */
        public boolean action(AlertRule rule, ExecuteJavaAction action, AbstractTupleEvent event) {
            JAVA_RAN.add(rule.getName() + " " + action.getParameters());
            return true;
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // The appender records nothing until it is started. The cast to the logback Logger is
        // needed to attach it to the ActionCallback logger.
        PROBLEMS.start();
        ((Logger) LoggerFactory.getLogger(ActionCallback.class)).addAppender(PROBLEMS);
        // The directory is created once per class and shared by every test.
        dir = Files.createTempDirectory("alerts");
        // a data-grid table accepts rows: AlertRows(sym key, note)
        System.setProperty("as.metaspace.alertgrid.spaces", "AlertRows(sym string key, note string)");
        // Adds the alertgrid connection through the client protocol; the response contains success
        // when it was added. Its AlertRows table is what the LV_PUBLISH and DELETE_QUERY test
        // writes to.
        assertTrue(send("POST", "/lv/client/add-table-provider.xml", "<p:external-connection-wrapper " + NS + ">"
                + "<connection id='alertgrid' type='active-spaces-tables'><parameters><parameter key='metaspace.name' "
                + "value='alertgrid'/><parameter key='member.name' value='lv'/></parameters></connection>"
                + "</p:external-connection-wrapper>").contains("success"));
    }

    /**
     * Namespace declaration for the XML bodies of the client protocol, inserted into each root
     * element.
     */
    private static final String NS = "xmlns:p='urn:com.melnodor.liveview.protocol'";

    /**
     * The port RunningServer chose, read from the system property it set.
     */
    private static String port() {
        return System.getProperty("liveview.port");
    }

    /** The body of a request to the server; a body starting with '<' is XML, else JSON. */
    private static String send(String method, String path, String body) throws Exception {
        // A null body sends the request with no body and no Content-Type header.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path));
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            b.header("Content-Type", body.startsWith("<") ? "application/xml" : "application/json");
        }
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Returns the status code and the body joined by one space, so callers can check the
        // status with startsWith and still read the body.
        return r.statusCode() + " " + r.body();
    }

    private static JsonNode json(String method, String path, String body) throws Exception {
        String r = send(method, path, body);
        // Removes the status code by cutting at the first space; the body itself may hold spaces.
        return JSON.readTree(r.substring(r.indexOf(' ') + 1));
    }

    /** A new rule by REST: its id. */
    private static String add(String rule) throws Exception {
        // The response reports success and carries the new rule's id in message.
        JsonNode r = json("POST", "/lv/api/v1/alerts", rule);
        assertTrue(r.get("success").asBoolean(), r.toString());
        return r.get("message").asText();
    }

    private static String rows(String table, String query) throws Exception {
        // The query is URL-encoded because it holds spaces, quotes and operators; the result is
        // status and body, as send returns them.
        return send("GET", "/lv/api/v1/tables/" + table + "/tuples?query="
                + URLEncoder.encode(query, StandardCharsets.UTF_8), null);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Checks the condition, then sleeps 100 milliseconds between checks, so a condition that
        // already holds costs no wait. Once fifteen seconds have passed, the assertion fails with
        // the given text as its message.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, what);
        }
    }

    private static boolean problem(String text) {
        // The appender adds to this list from the threads that log, so the list is read while
        // holding a lock on it.
        synchronized (PROBLEMS.list) {
            return PROBLEMS.list.stream().anyMatch(e -> e.getFormattedMessage().contains(text));
        }
    }

    /** A rule on new sessions of one client (LVSessions, ClientInfo). */
    private static String onSession(String name, String actions) {
        // The name serves both as the rule name and as the ClientInfo the trigger query matches,
        // so only a session opened with the same text fires the rule. The actions text is spliced
        // in as raw JSON array content.
        return """
                {"name":"%s","enabled":true,"trigger":{"table":"LVSessions",
                 "query":"SELECT * FROM LVSessions WHERE ClientInfo = '%s'"},"actions":[%s]}""".formatted(name, name, actions);
    }

    private static void newSession(String clientInfo) throws Exception {
        // Opening and closing a connection with this client-info adds an LVSessions row, and that
        // row is what fires onSession rules.
        LiveViewConnectionFactory.getConnection("lv://localhost:" + port() + "?client-info=" + clientInfo).close();
    }

    @Test
    void restRulesAreAddedReadUpdatedValidatedAndDeleted() throws Exception {
        // A string trigger holds a cron expression, here daily at 03:00; an empty action list is
        // accepted.
        String id = add("{\"name\":\"nightly\",\"enabled\":true,\"trigger\":\"0 0 3 * * ?\",\"actions\":[]}");
        assertEquals("0 0 3 * * ?", json("GET", "/lv/api/v1/alerts/" + id, null).get("trigger").asText());
        // PATCH sends only name and quiescence, and the list below then shows both new values.
        assertTrue(json("PATCH", "/lv/api/v1/alerts/" + id, "{\"name\":\"nightly2\",\"quiescence\":5}").get("success").asBoolean());
        JsonNode listed = json("GET", "/lv/api/v1/alerts", null);
        assertTrue(listed.toString().contains("\"name\":\"nightly2\",") && listed.toString().contains("\"quiescence\":5"), listed.toString());
        // The alert groups include the * group.
        assertTrue(json("GET", "/lv/api/v1/alert-groups", null).toString().contains("\"*\""));

        // the validator checks a rule and stores nothing
        int count = listed.size();
        // The validator answers with success or an error message and stores nothing, as the
        // unchanged count of rules shows.
        assertTrue(json("POST", "/lv/api/v1/alerts/validator", "{\"name\":\"v\",\"enabled\":true,\"trigger\":\"0 0 3 * * ?\"}").get("success").asBoolean());
        assertEquals("Alert validation error: Invalid cron expression", json("POST", "/lv/api/v1/alerts/validator",
                "{\"name\":\"v\",\"enabled\":true,\"trigger\":\"every night\"}").get("message").asText());
        assertEquals(count, json("GET", "/lv/api/v1/alerts", null).size());

        // Once deleted, the id answers 404.
        assertTrue(send("DELETE", "/lv/api/v1/alerts/" + id, null).startsWith("200"));
        assertTrue(send("GET", "/lv/api/v1/alerts/" + id, null).startsWith("404"));
    }

    @Test
    void restRefusesInvalidRulesAndUnknownIds() throws Exception {
        // An empty name is refused with 422, and so is a query selecting an unknown field. A
        // well-formed but unknown id gets 404 for GET and PATCH yet 422 for DELETE. A malformed id
        // gets 400.
        assertTrue(send("POST", "/lv/api/v1/alerts", "{\"name\":\"\",\"trigger\":\"0 0 3 * * ?\"}").startsWith("422"));
        assertTrue(send("POST", "/lv/api/v1/alerts", onSession("bad", "").replace("SELECT *", "SELECT nope")).startsWith("422"));
        String unknown = "/lv/api/v1/alerts/00000000-0000-0000-0000-000000000000";
        assertTrue(send("GET", unknown, null).startsWith("404"));
        assertTrue(send("PATCH", unknown, "{\"name\":\"x\"}").startsWith("404"));
        assertTrue(send("DELETE", unknown, null).startsWith("422"));
        assertTrue(send("GET", "/lv/api/v1/alerts/not-an-id", null).startsWith("400"));
    }

    @Test
    void clientProtocolSetsGetsValidatesAndDeletesRulesAndSendsTuplesUpToTheEngine() throws Exception {
        // Connects over the client protocol before the rule calls below are sent.
        assertTrue(send("POST", "/lv/client/service.xml", "<p:request " + NS + "><connect client-type='streaming-binary-big'"
                + " client-info='protocol'/></p:request>").contains("status=\"success\""));
        // A cron rule that fires every second, with one action that sends a tuple to the engine's
        // AlertsIn stream.
        String set = send("POST", "/lv/client/set-alert-rule.xml", "<p:alert-rule " + NS + " name='proto' type='cron-alert'>"
                + "<cron-string>0/1 * * * * ?</cron-string><actions><action><send-tuple sb-uri='sb://localhost:10000'"
                + " input-stream='AlertsIn'/></action></actions></p:alert-rule>");
        // Pulls the guid attribute out of the response XML with a regular expression; (?s) lets .*
        // cross line ends.
        String guid = set.replaceAll("(?s).*<set-alert-rule><ns2:alert-rule guid=\"([^\"]+)\".*", "$1");
        assertTrue(send("GET", "/lv/client/get-alert-rule.xml?id=" + guid, null).contains("name=\"proto\""));
        // the plain engine hosts no application: it has no stream to take the tuple
        await("the tuple reached the engine", () -> problem("name proto, action description null, reported a problem: "
                + "Underlying engine error: Stream AlertsIn does not exist"));
        // The group list answers in the same XML protocol.
        assertTrue(send("GET", "/lv/client/get-known-alert-groups.xml", null).contains("<alert-group>*</alert-group>"));
        // An invalid cron string is reported by the validator in its response.
        assertTrue(send("POST", "/lv/client/validate-alert-rule.xml", "<p:alert-rule " + NS + " name='v' type='cron-alert'>"
                + "<cron-string>nope</cron-string></p:alert-rule>").contains("Invalid cron expression"));
        // The first delete succeeds; a second delete of the same guid reports that the rule was
        // not found.
        assertTrue(send("GET", "/lv/client/delete-alert-rule.xml?id=" + guid, null).contains("status=\"success\""));
        assertTrue(send("GET", "/lv/client/delete-alert-rule.xml?id=" + guid, null).contains("was not found"));
    }

    @Test
    void queryAlertOnNewSessionRunsEachAction() throws Exception {
        BlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // The SMTP server listens on the port RunningServer reserved in
        // liveview.alert.email.smtpPort, and it queues each message as its recipient, a newline
        // and the raw data.
        SMTPServer smtp = SMTPServer.port(Integer.getInteger("liveview.alert.email.smtpPort"))
                .messageHandler((context, from, to, data) -> mails.add(to + "\n" + new String(data))).build();
        smtp.start();
        // Port 0 lets the system pick a free port, which is put into the INVOKE_HTTP URL below.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        // Records the method, path and body of each call, and answers 200 with no body (length
        // -1).
        web.createContext("/", x -> {
            calls.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes()));
            x.sendResponseHeaders(200, -1);
        });
        web.start();
        try {
            Path os = dir.resolve("os.txt");
            Path off = dir.resolve("off.txt");
            // One rule carries seven actions, and the second is disabled, so it must never create
            // off.txt. Each of the others is checked below through the queue, server, file or
            // logged problem it reaches. ${ClientInfo} and ${Host} take values from the triggering
            // session, so the OS command touches probe.txt.
            String id = add(onSession("probe", """
                    {"type":"EXEC_OS","command":"touch %s/${ClientInfo}.txt"},
                    {"type":"EXEC_OS","enabled":false,"command":"touch %s"},
                    {"type":"EXEC_JAVA","className":"%s","parameters":{"who":"${ClientInfo}"}},
                    {"type":"SEND_EMAIL","to":["ops@localhost"],"subject":"session ${ClientInfo}","body":"from ${Host}"},
                    {"type":"INVOKE_HTTP","URL":"http://127.0.0.1:%d/hook/${ClientInfo}","method":"POST","body":"at ${Host}"},
                    {"type":"PUBLISH_ALERT","message":"m ${ClientInfo}","recipient":"ops","key":"k"},
                    {"type":"SEND_TUPLE","uri":"sb://localhost:10000","stream":"ProbeIn"}"""
                    .formatted(dir, off, JavaAction.class.getName(), web.getAddress().getPort())));
            // Opening this session fires the rule once.
            newSession("probe");

            // Each poll waits up to fifteen seconds and returns null on timeout, which fails the
            // comparison.
            assertEquals("probe {who=probe}", JAVA_RAN.poll(15, TimeUnit.SECONDS));
            assertEquals("POST /hook/probe at 127.0.0.1", calls.poll(15, TimeUnit.SECONDS));
            // A null here, after a timeout, makes the startsWith call below throw.
            String mail = mails.poll(15, TimeUnit.SECONDS);
            assertTrue(mail.startsWith("ops@localhost\n") && mail.contains("Subject: session probe") && mail.contains("from 127.0.0.1"), mail);
            await("the OS command ran", () -> Files.exists(dir.resolve("probe.txt")));
            // LVAlerts lives in the engine, which hosts no application
            await("the alert row was published", () -> problem("name probe, action description null, reported a problem: "
                    + "Table 'LVAlerts' is disabled"));
            await("the tuple reached the engine", () -> problem("name probe, action description null, reported a problem: "
                    + "Underlying engine error: Stream ProbeIn does not exist"));
            // Checked last, after the enabled actions have shown their effects, so the rule has
            // already acted.
            assertFalse(Files.exists(off), "a disabled action runs not");
            // The rule fired once, so its status row shows one alert per minute, the rule enabled
            // and status OK.
            String status = rows("LVAlertRulesStatus", "SELECT * FROM LVAlertRulesStatus WHERE AlertRuleGUID = '" + id + "'");
            assertTrue(status.contains("\"AlertsPerMinute\":1,\"Enabled\":true,\"Status\":\"OK\""), status);
            assertTrue(send("DELETE", "/lv/api/v1/alerts/" + id, null).startsWith("200"));
        } finally {
            // Both servers are stopped even when an assertion fails, which frees the SMTP port and
            // the web server's port.
            web.stop(0);
            smtp.stop();
        }
    }

    @Test
    void cronAlertFiresOnItsScheduleAndQuiescenceHoldsItBack() throws Exception {
        // Two rules fire every second and each appends a line to its own file. The placeholders
        // take the name, the quiescence value, the directory and the name again, in that order.
        String cron = """
                {"name":"%s","enabled":true,"trigger":"0/1 * * * * ?","quiescence":%d,
                 "actions":[{"type":"EXEC_OS","command":"sh -c \\"echo x >> %s/%s.txt\\""}]}""";
        String every = add(cron.formatted("every", 0, dir, "every"));
        String quiet = add(cron.formatted("quiet", 60000, dir, "quiet"));
        // Over about three and a half seconds, the rule with quiescence 0 fires at least twice,
        // while 60000 holds the other to its first firing.
        Thread.sleep(3500);
        assertTrue(send("DELETE", "/lv/api/v1/alerts/" + every, null).startsWith("200"));
        assertTrue(send("DELETE", "/lv/api/v1/alerts/" + quiet, null).startsWith("200"));
        // The files are read after both rules are deleted.
        assertTrue(Files.readAllLines(dir.resolve("every.txt")).size() >= 2);
        assertEquals(1, Files.readAllLines(dir.resolve("quiet.txt")).size());
    }

    @Test
    void rowsArePublishedToATableOnAServerAndDeletedByQuery() throws Exception {
        // LV_PUBLISH writes a row into AlertRows on this server, with sym and note taken from the
        // session that fired it. The second rule deletes the rows that match its predicate.
        String publish = add(onSession("grid-add", """
                {"type":"LV_PUBLISH","uri":"lv://localhost:%s","table":"AlertRows","fieldSubs":{"sym":"${ClientInfo}","note":"from ${Host}"}}"""
                .formatted(port())));
        String delete = add(onSession("grid-del", "{\"type\":\"DELETE_QUERY\",\"table\":\"AlertRows\",\"predicate\":\"sym = 'grid-add'\"}"));
        // The delete rule fires only for the grid-del session, so the row is first seen and then
        // removed.
        newSession("grid-add");
        await("the row was published", () -> rows("AlertRows", "SELECT * FROM AlertRows").contains("\"sym\":\"grid-add\",\"note\":\"from 127.0.0.1\""));
        newSession("grid-del");
        await("the row was deleted", () -> !rows("AlertRows", "SELECT * FROM AlertRows").contains("grid-add"));
        assertTrue(send("DELETE", "/lv/api/v1/alerts/" + publish, null).startsWith("200"));
        assertTrue(send("DELETE", "/lv/api/v1/alerts/" + delete, null).startsWith("200"));
    }

    @Test
    void rateLimitDisablesARule() throws Exception {
        // The rule's only action is disabled, so firing does nothing but count toward the rate
        // limit.
        String id = add(onSession("burst", "{\"type\":\"EXEC_OS\",\"enabled\":false,\"command\":\"true\"}"));
        // The loop sends 1001 requests, one more than the threshold.
        for (int i = 0; i <= 1000; i++) { // the threshold: 1000 a minute; each REST request is a new session
            send("GET", "/lv/api/v1/tables?client-id=burst", null);
        }
        // Once the limit is exceeded, REST shows the rule as not enabled, and its status row gives
        // the reason.
        await("the rule was disabled", () -> !json("GET", "/lv/api/v1/alerts/" + id, null).get("enabled").asBoolean());
        String status = rows("LVAlertRulesStatus", "SELECT * FROM LVAlertRulesStatus WHERE AlertRuleGUID = '" + id + "'");
        assertTrue(status.contains("\"Enabled\":false,\"Status\":\"Disabled: alert threshold exceeded\""), status);
        // Removes the rule from the shared server before the other tests run.
        assertTrue(send("DELETE", "/lv/api/v1/alerts/" + id, null).startsWith("200"));
    }
}
