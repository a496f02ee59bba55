/*
 * Administers the server that RunningServer starts, through the /lv/ admin and client HTTP
 * endpoints, using clients that each keep their own cookies and so their own session. It also
 * calls server code directly under Shiro subjects signed in to the "admintest" realm, where each
 * user's password is the user's name. Helpers connect a client and take its session id from the
 * reply, read table rows through the REST tuples API, and wrap a SELECT predicate in the
 * exec-query XML that the predicate kill endpoints take. Asynchronous effects are awaited by
 * polling with sleeps. The last test starts a second server in a child process, with realm
 * sign-in, row-level security and one alert action type turned off.
 */
package com.melnodor.liveview.server.core.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.atmosphere.cpr.Broadcaster;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.internal.protocol.jaxb.ClientType;
import com.melnodor.liveview.internal.protocol.jaxb.QueryType;
import com.melnodor.liveview.internal.protocol.jaxb.Request;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.core.RLSShiroHelper;
import com.melnodor.liveview.server.core.RunningServer;
import com.melnodor.liveview.server.core.rest.models.AlertRule;
import com.melnodor.liveview.server.core.rest.models.AlertRuleQuery;
import com.melnodor.liveview.server.core.session.BinaryStreamingSession;
import com.melnodor.liveview.server.core.session.WebsocketsSession;
import com.melnodor.liveview.server.util.SpringUtil;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

/**
 * Administration of a started server (anonymous, from this host), and a realm's users as the
 * server's own code checks them: signed in here through the realm registry and run on this thread.
 */
@ExtendWith(RunningServer.class)
class AdminSecurityTest {
    /**
     * Built once over the "admintest" realm and used by login for every subject.
     */
    private static DefaultSecurityManager realm;

    @BeforeAll
    static void realms() {
        // Each realm's ini file is named by a system property ending in the realm name, so the
        // property must be set before the registry is asked for "admintest". The "oidctest" realm
        // is used by the OIDC test.
        System.setProperty("com.tibco.ep.security.realm.admintest", Path.of("src/test/resources/security/realm.ini").toAbsolutePath().toString());
        System.setProperty("com.tibco.ep.security.realm.oidctest", Path.of("src/test/resources/security/oidc-realm.ini").toAbsolutePath().toString());
        realm = new DefaultSecurityManager(ShiroRealmRegistry.getInstance().getRealm("admintest"));
    }

    /**
     * The password is the user name. Shiro's login throws if the realm refuses the user, which
     * fails the test at this point.
     */
    private static Subject login(String user) {
        Subject subject = new Subject.Builder(realm).buildSubject();
        subject.login(new UsernamePasswordToken(user, user));
        return subject;
    }

    /** A client with its own cookies, so its own LiveView session once connected. */
    private static HttpClient client() {
        // A separate CookieManager per client keeps the session cookie from a connect on that
        // client alone, so sessions do not mix.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * With XML, the request is a POST with an application/xml body; with null, it is a plain GET.
     */
    private static HttpResponse<String> send(HttpClient c, String path, String xml) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port") + "/lv/" + path));
        if (xml != null) {
            b.header("Content-Type", "application/xml").POST(HttpRequest.BodyPublishers.ofString(xml));
        }
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String get(HttpClient c, String path) throws Exception {
        return send(c, path, null).body();
    }

    /** Connects the client; its session id. */
    private static String connect(HttpClient c, String type, String info) throws Exception {
        // Takes the unique-id attribute from the connect reply and fails if the reply carries
        // none.
        Matcher m = Pattern.compile("unique-id=\"([^\"]+)\"").matcher(get(c, "client/connect.xml?client-type=" + type + "&client-info=" + info));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Uses a fresh client and URL-encodes the SELECT. For example, rows("LVSessions", "ClientInfo
     * = 'victim'") reads SELECT * FROM LVSessions WHERE ClientInfo = 'victim', and the JSON body
     * is returned as text.
     */
    private static String rows(String table, String predicate) throws Exception {
        return get(client(), "api/v1/tables/" + table + "/tuples?query=" + java.net.URLEncoder.encode(
                "SELECT * FROM " + table + " WHERE " + predicate, StandardCharsets.UTF_8));
    }

    private static void assertOk(String response) {
        assertTrue(response.contains("status=\"success\""), response);
    }

    @Test
    void serverStateSessionsAndClusterManagerAreAdministered() throws Exception {
        HttpClient admin = client();
        // The admin client connects first, so that its later admin calls go out with its own
        // session cookie.
        connect(admin, "websockets", "admin");
        assertOk(get(admin, "admin/set-server-state.xml?state=started"));
        // An unknown state is reported in the reply, upper-cased, rather than as an HTTP error.
        assertTrue(get(admin, "admin/set-server-state.xml?state=bogus").contains("Unknown status BOGUS"));

        String victim = connect(client(), "websockets", "victim");
        assertOk(get(admin, "admin/liveview.admin.kill.session?sessionID=" + victim));
        // A second kill of the same id is answered with "Invalid session", and the session's row
        // has left LVSessions.
        assertTrue(get(admin, "admin/liveview.admin.kill.session?sessionID=" + victim).contains("Invalid session"));
        assertFalse(rows("LVSessions", "ClientInfo = 'victim'").contains("victim"));

        // While the flag is true, new connects are refused. The finally sets it back, so that
        // later connects, here and in other tests, are not blocked if the assertion fails.
        assertOk(get(admin, "admin/liveview.admin.stop.new.sessions?stopeSessionFlag=true"));
        try {
            assertTrue(get(client(), "client/connect.xml?client-type=websockets").contains("New sessions were stopped"));
        } finally {
            assertOk(get(admin, "admin/liveview.admin.stop.new.sessions?stopeSessionFlag=false"));
        }
        connect(client(), "websockets", "later");

        // The alertgroup target answers ismaster but refuses stop, and the debugging target is
        // refused.
        assertTrue(get(admin, "admin/liveview.admin.clustermgr?target=alertgroup&action=ismaster&arg=").contains("<clustermanage-response>true<"));
        assertTrue(get(admin, "admin/liveview.admin.clustermgr?target=alertgroup&action=stop&arg=").contains("not permitted to call this management target"));
        assertTrue(get(admin, "admin/liveview.admin.clustermgr?target=debugging&action=suspend&arg=all").contains("not permitted"));

        // Every method of this request returns the same non-local address string, so the admin
        // resource sees a caller that is not on this host.
        HttpServletRequest remote = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> "192.0.2.7");
        assertTrue(new LiveViewServerAdminResource(true).service(remote, new Request()).getError().getMessage().contains("must be performed locally"));
    }

    @Test
    void sessionsQueriesAndPublishersAreKilledByIdAndByPredicate() throws Exception {
        HttpClient admin = client();
        connect(admin, "streaming-binary-big", "admin");
        // Opens the binary stream without waiting for it; the sleep gives the session time to
        // attach before the kills.
        admin.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port")
                + "/lv/client/retrieve-session-queries.bin")).build(), HttpResponse.BodyHandlers.ofInputStream());
        Thread.sleep(500);
        // Two sessions with the same client info, so that one predicate kill has to remove both.
        connect(client(), "websockets", "doomed");
        connect(client(), "websockets", "doomed");
        assertOk(send(admin, "admin/liveview.admin.kill.session.with.predicate", killing("ClientInfo = 'doomed'")).body());

        LiveViewConnection conn = LiveViewConnectionFactory.getConnection("lv://localhost:" + System.getProperty("liveview.port") + "?client-info=watched");
        // Two queries: one to be killed by id, and the other by predicate.
        for (int i = 0; i < 2; i++) {
            conn.registerQuery(new QueryConfig().setQueryString("SELECT * FROM LVTables"), new AbstractQueryListener() { });
        }
        // publishers stay in their session on an enabled table: a space of the data-grid stand-in
        gridTable("admingrid", "AdminOrders", "id long key");
        for (String name : List.of("pub1", "pub2")) {
            // Each named publisher publishes one row. The key is the name's hashCode, which
            // differs between "pub1" and "pub2", so the two rows do not collide.
            TablePublisher publisher = conn.getTable("AdminOrders").getTablePublisher(name, 1, 0, TimeUnit.MILLISECONDS);
            com.melnodor.sb.Tuple row = publisher.getSchema().createTuple();
            row.setLong("id", name.hashCode());
            publisher.publish(row);
        }
        String queries = rows("LVSessionQueries", "ClientInfo = 'watched'");
        // Takes the SID and QID of the first "add" row for the watched session, to kill that query
        // by id.
        Matcher q = Pattern.compile("\"add\".*?\"SID\":\"([^\"]+)\",.*?\"QID\":(\\d+)").matcher(queries);
        assertTrue(q.find(), queries);
        assertOk(get(admin, "admin/liveview.admin.kill.query?sessionID=" + q.group(1) + "&queryID=" + q.group(2)));
        // The replace changes both the table-name attribute and the FROM clause, so this request
        // runs against LVSessionQueries.
        assertOk(send(admin, "admin/liveview.admin.kill.query.with.predicate", killing("ClientInfo = 'watched'")
                .replace("LVSessions", "LVSessionQueries")).body());
        String publishers = rows("LVSessionPublishers", "true");
        // Finds pub1's publisher id within the watched session, to kill it by id; pub2 is killed
        // by predicate next.
        Matcher p = Pattern.compile("\"PID\":(\\d+),\"SID\":\"" + q.group(1) + "\"[^}]*\"pub1\"").matcher(publishers);
        assertTrue(p.find(), publishers);
        assertOk(get(admin, "admin/liveview.admin.kill.publisher?sessionID=" + q.group(1) + "&publisherID=" + p.group(1)));
        assertOk(send(admin, "admin/liveview.admin.kill.publisher.with.predicate", killing("Publisher = 'pub2'")).body());
        // Kills take effect asynchronously, so the tables are read only after a pause.
        Thread.sleep(500);
        assertFalse(rows("LVSessions", "ClientInfo = 'doomed'").contains("\"add\""));
        assertFalse(rows("LVSessionQueries", "ClientInfo = 'watched'").contains("\"add\""));
        String left = rows("LVSessionPublishers", "true");
        // No publisher row of the watched session is left after both kills.
        assertFalse(left.contains(q.group(1)), left);
        conn.close();
    }

    /** A space of the data-grid stand-in, added as a table provider and listed. */
    private static void gridTable(String grid, String space, String fields) throws Exception {
        // Declares the space and its fields under the metaspace property for this grid name, then
        // adds a table provider of type active-spaces-tables for that grid. The table list is
        // polled up to 100 times, 100 ms apart, which is about 10 seconds, and it does not fail if
        // the space never appears.
        System.setProperty("as.metaspace." + grid + ".spaces", space + "(" + fields + ")");
        assertOk(send(client(), "client/add-table-provider.xml", "<p:external-connection-wrapper xmlns:p='urn:com.melnodor.liveview.protocol'>"
                + "<connection id='" + grid + "' type='active-spaces-tables'><parameters><parameter key='metaspace.name' value='" + grid + "'/>"
                + "<parameter key='member.name' value='lv'/></parameters></connection></p:external-connection-wrapper>").body());
        for (int i = 0; i < 100 && !get(client(), "api/v1/tables").contains(space); i++) {
            Thread.sleep(100);
        }
    }

    private static String killing(String predicate) {
        // The exec-query's SELECT on LVSessions chooses which rows the kill endpoint acts on.
        return "<p:request xmlns:p='urn:com.melnodor.liveview.protocol'><exec-query table-name='LVSessions'>"
                + "SELECT * FROM LVSessions WHERE " + predicate + "</exec-query></p:request>";
    }

    /** A realm's users: refused, or shown only what they may see, as the server's code checks them. */
    @Test
    void permissionsRefuseAndFilter() throws Exception {
        // The server bean from the Spring context, called directly so that it runs under the
        // subject bound to this thread.
        LiveViewServer server = SpringUtil.get(LiveViewServer.class, "liveViewServer");
        // each of the server's REST calls signs its subject out at the end
        assertEquals(List.of("LVTables", "Items"), login("guest").execute(() -> server.APIv1_doTableList("t", null, null).build().getEntity()));
        // The user "nobody" is refused with 401.
        assertEquals(401, login("nobody").execute(() -> server.APIv1_doTableList("t", null, null).build().getStatus()));
        // guest's snapshot of LVTables lists Items but not LVSessions.
        String tables = login("guest").execute(() -> server.APIv1_doSnapshot("LVTables", "SELECT Name FROM LVTables", "t", false, LiveViewQueryType.SNAPSHOT).build().getEntity()).toString();
        assertTrue(tables.contains("\"Items\"") && !tables.contains("LVSessions"), tables);

        Subject nobody = login("nobody");
        // The admin resource refuses both a session kill and the stop-sessions switch to "nobody"
        // with the UNAUTHORIZED code.
        assertEquals(LiveViewExceptionType.UNAUTHORIZED.getCode(), nobody.execute(() -> new LiveViewServerAdminResource(false).killSessionService("x")).getError().getCode());
        assertEquals(LiveViewExceptionType.UNAUTHORIZED.getCode(), nobody.execute(() -> new LiveViewServerAdminResource(false).stopSessionService("true")).getError().getCode());
    }

    /** Row-level security: the trader's predicates from the realm's configuration, applied to its queries. */
    @Test
    void rowLevelSecurityFiltersQueries() throws Exception {
        Subject trader = login("trader");
        // The trader's two predicates for LVTables are each bracketed and joined with AND. Items
        // has none, and guest has none on LVTables, and both cases give an empty string.
        assertEquals("(Name = 'Items') AND (Name <> 'LVSessions')", new RLSShiroHelper().getPredicate(trader, "LVTables"));
        assertEquals("", new RLSShiroHelper().getPredicate(trader, "Items"));
        assertEquals("", new RLSShiroHelper().getPredicate(login("guest"), "LVTables"));

        LiveViewServer server = SpringUtil.get(LiveViewServer.class, "liveViewServer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Request connect = new Request();
        connect.setConnect(new Request.Connect());
        connect.getConnect().setClientType(ClientType.STREAMING_BINARY_BIG);
        // Connecting within the trader's subject creates the session that
        // LiveViewServer.getSession later finds for it.
        trader.execute(() -> server.service(connect));
        // the session's stream runs on its own thread, as a request that holds the stream open
        Thread stream = new Thread(trader.associateWith(() -> {
            try {
                ((BinaryStreamingSession) LiveViewServer.getSession()).setOutputStream("_default-channel", out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // A daemon thread, because setOutputStream holds the stream and this thread is never
        // joined. The sleep lets the stream attach before the query runs.
        stream.setDaemon(true);
        stream.start();
        Thread.sleep(500);
        trader.execute(() -> {
            Request query = new Request();
            query.setExecQuery(new Request.ExecQuery());
            query.getExecQuery().setTableName("LVTables");
            query.getExecQuery().setValue("SELECT Name FROM LVTables");
            query.getExecQuery().setSnapshotOnly(true);
            server.service(query);
            // ISO-8859-1 maps every byte to one char, so the binary stream can be searched as
            // text. The output is polled up to about 10 seconds for "Items", and the session is
            // then closed.
            for (int i = 0; i < 100 && !out.toString(StandardCharsets.ISO_8859_1).contains("Items"); i++) {
                Thread.sleep(100);
            }
            LiveViewServer.getSession().close();
            return null;
        });
        String rows = out.toString(StandardCharsets.ISO_8859_1);
        // Items passes the trader's predicate on LVTables, while Categories does not.
        assertTrue(rows.contains("Items") && !rows.contains("Categories"), rows);
    }

    /** Row-level security on deletes: the trader's delete query and its alert's delete action remove only the rows its predicate lets through. */
    @Test
    void rowLevelSecurityLimitsDeletes() throws Exception {
        gridTable("rlsgrid", "RlsOrders", "id long key, sym string");
        // Publishes four rows with no credentials: ids 1 and 3 are "mine", and ids 2 and 4 are
        // "theirs".
        HttpResponse<String> put = as(Integer.getInteger("liveview.port"), null, "PUT", "api/v1/tables/RlsOrders/tuples?publisher-id=rls",
                "[{\"id\":1,\"sym\":\"mine\"},{\"id\":2,\"sym\":\"theirs\"},{\"id\":3,\"sym\":\"mine\"},{\"id\":4,\"sym\":\"theirs\"}]");
        assertEquals(200, put.statusCode(), put.body());
        LiveViewServer server = SpringUtil.get(LiveViewServer.class, "liveViewServer");
        // an alert on the trader's session (a table with its own predicate) deletes from RlsOrders
        AlertRule rule = new ObjectMapper().readValue("""
                {"name":"rls-delete","enabled":true,"trigger":{"table":"LVSessions","query":"SELECT * FROM LVSessions WHERE ClientInfo = 'rls-delete'"},
                 "actions":[{"type":"DELETE_QUERY","table":"RlsOrders","predicate":"id > 2"}]}""", AlertRuleQuery.class);
        assertEquals(200, login("trader").execute(() -> server.APIv1_setAlert(rule, "t", false).build().getStatus()));
        Subject trader = login("trader");
        Request connect = new Request();
        connect.setConnect(new Request.Connect());
        connect.getConnect().setClientType(ClientType.WEBSOCKETS);
        connect.getConnect().setClientInfo("rls-delete");
        trader.execute(() -> server.service(connect));
        trader.execute(() -> {
            Request delete = new Request();
            delete.setExecQuery(new Request.ExecQuery());
            delete.getExecQuery().setTableName("RlsOrders");
            delete.getExecQuery().setValue("SELECT * FROM RlsOrders WHERE id < 3");
            delete.getExecQuery().setSnapshotOnly(true);
            delete.getExecQuery().setQueryType(QueryType.DELETE);
            // Sets the COMPLEX_KEYS capability, and gives the websocket session a Broadcaster on
            // its default channel that does nothing, so the delete's results have somewhere to go.
            LiveViewServer.getSession().setClientCapabilities(EnumSet.of(LiveViewClientCapability.COMPLEX_KEYS));
            ((WebsocketsSession) LiveViewServer.getSession()).setBroadcaster("_default-channel", (Broadcaster) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {Broadcaster.class}, (p, m, a) -> null));
            // The query's id < 3 matches 1 and 2, and the alert's id > 2 matches 3 and 4. The
            // trader's predicate leaves only 1 and 3 to be removed, so 2 and 4 remain. The table
            // is polled up to about 10 seconds.
            server.service(delete);
            for (int i = 0; i < 100 && rows("RlsOrders", "true").contains("mine"); i++) {
                Thread.sleep(100);
            }
            LiveViewServer.getSession().close();
            return null;
        });
        String left = rows("RlsOrders", "true");
        assertTrue(left.contains("\"id\":2") && left.contains("\"id\":4") && !left.contains("mine"), left);
    }

    /** The OIDC resource on the realm named by liveview.authentication.realm.name. */
    @Test
    void oidcSignInGoesToTheProviderAndBack() throws Exception {
        HttpClient c = client();
        // The realm name is saved and, in finally, restored or cleared, so that later tests see it
        // unchanged.
        String before = System.getProperty("liveview.authentication.realm.name");
        try {
            System.setProperty("liveview.authentication.realm.name", "admintest");
            // The admintest realm has no identity providers, so the list answers 204 with no body.
            assertEquals(204, send(c, "oidc/providers", null).statusCode());
            System.setProperty("liveview.authentication.realm.name", "oidctest");
            assertEquals("[\"corp\"]", get(c, "oidc/providers"));
            assertEquals(400, send(c, "oidc/initiate?identity-provider-name=other", null).statusCode());
            // The initiate call redirects to the provider's authorize URL, carrying a state value
            // and this server's callback as redirect_uri.
            String to = send(c, "oidc/initiate?identity-provider-name=corp&redirect-url=/lvweb/", null).headers().firstValue("Location").orElse("");
            assertTrue(to.startsWith("https://login.example.com/authorize?client_id=lv&response_type=code&scope=openid&state="), to);
            assertTrue(to.endsWith("&redirect_uri=" + java.net.URLEncoder.encode("http://localhost:" + System.getProperty("liveview.port") + "/lv/oidc/callback", StandardCharsets.UTF_8)), to);
            String state = to.replaceAll(".*state=([^&]+).*", "$1");
            // A callback with that state redirects to the requested /lvweb/ page, made absolute.
            // The same state is refused with 401 when it is used a second time.
            HttpResponse<String> back = send(c, "oidc/callback?state=" + state, null);
            assertEquals(302, back.statusCode());
            assertEquals("http://localhost:" + System.getProperty("liveview.port") + "/lvweb/", back.headers().firstValue("Location").orElse(""));
            assertEquals(401, send(c, "oidc/callback?state=" + state, null).statusCode());
        } finally {
            if (before == null) {
                System.clearProperty("liveview.authentication.realm.name");
            } else {
                System.setProperty("liveview.authentication.realm.name", before);
            }
        }
    }

    /** A request of a user (null: none) by HTTP basic to the server on that port. */
    private static HttpResponse<String> as(int port, String user, String method, String path, String json) throws Exception {
        // Sends HTTP basic credentials with the password equal to the user name, or none for null.
        // Every call uses a new client without cookies, and the JSON content type is always sent.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/lv/" + path)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A second server in its own process that signs in against the realm, with row-level security and one action type off. */
    @Test
    void signedInServerFiltersTablesAndAlertQueriesAndSkipsADisabledAction(@TempDir Path dir) throws Exception {
        int port;
        // Binds port 0 to get a free port from the system, then closes the socket so the child
        // server can take the port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path log = dir.resolve("server.log");
        // Runs the host's RunServer main class in a new JVM on this classpath, with the example
        // project and this temp folder, and signs in against the "signedin" realm from the same
        // realm.ini. Row-level security is on for queries, alert queries and delete-rows action
        // queries, and the invoke-HTTP alert action is off. Its output and errors go to one log
        // file.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dliveview.project.home=" + Path.of("examples/project/src/main/liveview").toAbsolutePath(),
                "-Dliveview.project.out=" + dir, "-Dliveview.port=" + port, "-Dliveview.authentication.realm.name=signedin",
                "-Dcom.tibco.ep.security.realm.signedin=" + Path.of("src/test/resources/security/realm.ini").toAbsolutePath(),
                "-Dliveview.internal.username=internal", "-Dliveview.internal.password=internal", "-Dliveview.alert.action.invokehttp.enable=false",
                "-Dliveview.auth.rls=true", "-Dliveview.auth.rls.on.alert.query=true", "-Dliveview.auth.rls.on.delete.rows.action.query=true",
                "com.melnodor.sb.host.RunServer").redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // started once the host prints the adapter's report: its tables answer before the alert service is up
            for (long end = System.currentTimeMillis() + 120000; !Files.readString(log).contains("out0 {\"Succeeded\":true}"); Thread.sleep(500)) {
                // Waits up to 120 seconds, and fails early if the adapter reports failure. The log
                // is shown in the failure message.
                assertTrue(System.currentTimeMillis() < end && !Files.readString(log).contains("out0 {\"Succeeded\":false}"), Files.readString(log));
            }
            assertEquals(401, as(port, null, "GET", "api/v1/tables", null).statusCode());
            // Without credentials the call is refused, guest sees exactly LVTables and Items, and
            // the trader also sees LVSessions.
            assertEquals("[\"LVTables\",\"Items\"]", as(port, "guest", "GET", "api/v1/tables", null).body());
            assertTrue(as(port, "trader", "GET", "api/v1/tables", null).body().contains("\"LVSessions\""));

            // the trader's rule sees only the sessions its predicate lets through; the HTTP action's type is off
            String rule = """
                    {"name":"rls","enabled":true,"trigger":{"table":"LVSessions","query":"SELECT * FROM LVSessions WHERE ClientInfo = 'rls-hidden' OR ClientInfo = 'rls-seen'"},
                     "actions":[{"type":"EXEC_OS","command":"touch %s/${ClientInfo}.txt"},{"type":"INVOKE_HTTP","URL":"http://127.0.0.1:9/","method":"GET"}]}""";
            // The temp folder is formatted into the EXEC_OS command, so each matching session
            // touches a file named after its ClientInfo.
            HttpResponse<String> added = as(port, "trader", "POST", "api/v1/alerts", rule.formatted(dir));
            assertEquals(200, added.statusCode(), added.body());
            // The two calls carry the two client ids that the rule's trigger names. Only rls-seen
            // passes the trader's predicate, so only its file may appear.
            as(port, "trader", "GET", "api/v1/tables?client-id=rls-hidden", null);
            as(port, "trader", "GET", "api/v1/tables?client-id=rls-seen", null);
            // Waits up to 15 seconds for both the file and the log line showing that the HTTP
            // action was refused as disabled.
            for (long end = System.currentTimeMillis() + 15000; !Files.exists(dir.resolve("rls-seen.txt"))
                    || !Files.readString(log).contains("requested action is disabled"); Thread.sleep(100)) {
                assertTrue(System.currentTimeMillis() < end, Files.readString(log));
            }
            assertFalse(Files.exists(dir.resolve("rls-hidden.txt")));
        } finally {
            // Waits for the process to end, so it no longer writes to the log when the temp folder
            // is removed.
            server.destroy();
            server.waitFor();
        }
    }
}
