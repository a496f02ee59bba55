/*
 * Runs the dashboard's jobs in-process, on a FILE persistent store in a temporary folder. The
 * stores are migrated first, the principal-creating metadata service runs over them, and a Spring
 * context builds JobResource from singletons registered by bean name. sync and async bind a Shiro
 * subject to the thread for one JobResource call and unbind it in finally, so the job sees that
 * caller. accept and a UriInfo proxy fake what the resource reads from the request, and body turns
 * any Response entity into the text a client would receive. All tests share the one store, and a
 * nested class runs the echo job through the public client against a started server.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.server.auth.LiveViewAuthorizerRealm;
import com.melnodor.liveview.server.core.RunningServer;
import com.melnodor.liveview.server.core.dashboard.LVWebAuthConfigurator;
import com.melnodor.liveview.server.core.dashboard.client.JobFuture;
import com.melnodor.liveview.server.core.dashboard.client.LiveViewWebConnection;
import com.melnodor.liveview.server.core.dashboard.client.RemoteJobExecutor;
import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.Dashboard;
import com.melnodor.liveview.server.core.dashboard.model.Page;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.plugins.PluginContributionConfigurationMigratorFactory;
import com.melnodor.liveview.server.core.dashboard.plugins.PluginsLoader;
import com.melnodor.liveview.server.core.dashboard.plugins.ScriptEngineFactory;
import com.melnodor.liveview.server.core.dashboard.resource.JobResource;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataService;
import com.melnodor.liveview.server.core.dashboard.service.PrincipalCreatingMetaDataServiceImpl;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageMigrator;
import com.melnodor.liveview.server.core.dashboard.storage.StoredVersionUtils;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The dashboard's jobs through the web app's own JobResource, JobFactory and JobExecutor, wired by
 * name as its Spring context wires them, on the FILE store; JSON as Jackson 1 writes it.
 */
class DashboardJobsTest {

    /**
     * Static, so one folder is created before start and shared by every test.
     */
    @TempDir
    static Path out;

    private static LVWebAuthConfigurator configurator;
    private static PersistentStoreFactory factory;
    private static MetaDataService service;
    private static AnnotationConfigApplicationContext spring;
    private static JobResource jobs;
    /**
     * Built over the LiveView authorizer realm and used only to build the callers' subjects.
     */
    private static DefaultSecurityManager security;
    /**
     * A Jackson 1 mapper, so entities that are not already text are written as the web app's own
     * mapper writes them.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // The FILE store under a folder of its own; both are read at start only.
        System.setProperty("liveview.web.pstore.type", "file");
        // setProperty returns the previous value, which is put back once the factory has started.
        // When there was none, the temporary folder stays set.
        String projectOut = System.setProperty("liveview.project.out", out.toString());
        factory = new PersistentStoreFactory();
        factory.start();
        System.clearProperty("liveview.web.pstore.type");
        if (projectOut != null) {
            System.setProperty("liveview.project.out", projectOut);
        }
        // The stores migrated and their version written, as the web app does before its services.
        StorageMigrator migrator = new StorageMigrator();
        migrator.setPersistentStoreFactory(factory);
        migrator.start();
        configurator = new LVWebAuthConfigurator(factory);
        PrincipalCreatingMetaDataServiceImpl metaData = new PrincipalCreatingMetaDataServiceImpl();
        metaData.setPersistentStoreFactory(factory);
        metaData.start();
        service = metaData;
        // The factory and executor are started before registration, since registerSingleton takes
        // the objects as they are.
        JobFactory jobFactory = new JobFactory();
        jobFactory.start();
        JobExecutor jobExecutor = new JobExecutor();
        jobExecutor.start();
        spring = new AnnotationConfigApplicationContext();
        // The bean names are the ones JobResource is wired by, so a renamed bean would leave it
        // unwired.
        spring.getBeanFactory().registerSingleton("storeFactory", factory);
        spring.getBeanFactory().registerSingleton("metaDataService", service);
        spring.getBeanFactory().registerSingleton("jobFactory", jobFactory);
        spring.getBeanFactory().registerSingleton("jobExecutor", jobExecutor);
        // refresh creates JobResource and injects the four singletons registered above.
        spring.register(JobResource.class);
        spring.refresh();
        jobs = spring.getBean(JobResource.class);
        security = new DefaultSecurityManager(LiveViewAuthorizerRealm.getInstance());

        // migrate_db's plugin contributions: a project plugin whose contribution replaces another.
        Path plugin = Files.createDirectories(out.resolve("project/lv-web/plugins/charts/META-INF"));
        // The plugin descriptor names charts.js as a core module.
        Files.writeString(plugin.resolve("plugin.json"), "{\"name\": \"charts\", \"module\": {\"core\": [\"charts.js\"]}}");
        // The script contributes "bars" as a replacement for "bar-chart", which the migration test
        // relies on.
        Files.writeString(plugin.resolveSibling("charts.js"), "lvweb.contribute({\"id\": \"bars\", \"replaces\": [\"bar-chart\"]});");
        // liveview.project.home points at the temporary project only while the PluginsLoader is
        // built, then is restored or cleared.
        String projectHome = System.setProperty("liveview.project.home", out.resolve("project").toString());
        PluginContributionConfigurationMigratorFactory.getInstance().setPluginsLoader(new PluginsLoader());
        if (projectHome == null) {
            System.clearProperty("liveview.project.home");
        } else {
            System.setProperty("liveview.project.home", projectHome);
        }
        // The migrator factory gets the same stores and a script engine factory, so migrate_db can
        // run the plugin script against these stores.
        PluginContributionConfigurationMigratorFactory.getInstance().setPersistentStoreFactory(factory);
        PluginContributionConfigurationMigratorFactory.getInstance().setScriptEngineFactory(new ScriptEngineFactory());
    }

    @AfterAll
    static void stop() {
        // The executor is taken from the context; it, the configurator and then the stores are
        // stopped.
        spring.getBean(JobExecutor.class).stop();
        configurator.stop();
        factory.stop();
    }

    private static Subject as(String user) {
        // A subject for the given user in realm "lv", marked authenticated without any
        // credentials.
        return new Subject.Builder(security).principals(new SimplePrincipalCollection(user, "lv")).authenticated(true).buildSubject();
    }

    private static HttpHeaders accept(String type) {
        // Every method called on the proxy returns the one-element media type list, so only its
        // List-returning methods can be used.
        return (HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(), new Class<?>[] { HttpHeaders.class },
                (p, m, a) -> List.of(MediaType.valueOf(type)));
    }

    /**
     * Takes alternating names and values. For ("name", "echo", "repeat", "2") it gives {name=echo,
     * repeat=2}; values stay strings, and the job parses them. An odd count throws on the missing
     * last value.
     */
    private static Map<String, String> details(String... nameValues) {
        Map<String, String> details = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            details.put(nameValues[i], nameValues[i + 1]);
        }
        return details;
    }

    /** POST /jobs/sync by the given caller, with the given Accept header. */
    private static Response sync(String caller, String accept, String... nameValues) {
        // The resource reads the caller from the thread, so the subject is bound only for this
        // call.
        ThreadContext.bind(as(caller));
        try {
            return jobs.createJobAndExecuteSync(accept(accept), details(nameValues));
        } finally {
            ThreadContext.unbindSubject();
        }
    }

    /** POST /jobs/async by the given caller: the job's id. */
    private static String async(String caller, String... nameValues) {
        // Every method of this proxy answers a fresh builder at the API base, from which the
        // resource builds the new job's location.
        UriInfo base = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] { UriInfo.class },
                (p, m, a) -> UriBuilder.fromUri("http://localhost/lvweb/api/"));
        ThreadContext.bind(as(caller));
        try {
            Response created = jobs.createJobAndExecuteASync(base, details(nameValues));
            assertEquals(201, created.getStatus());
            // A 201 reply carries the new job's id as its entity.
            return (String) created.getEntity();
        } finally {
            ThreadContext.unbindSubject();
        }
    }

    /** The body as the client reads it. */
    private static String body(Response response) throws Exception {
        Object entity = response.getEntity();
        if (entity instanceof StreamingOutput) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ((StreamingOutput) entity).write(bytes);
            // ISO-8859-1 maps each byte to one char, so binary output such as a zip survives the
            // round trip back through getBytes with the same charset.
            return bytes.toString("ISO-8859-1");
        }
        // A String entity is returned as it is; anything else is written as JSON.
        return entity instanceof String ? (String) entity : JSON.writeValueAsString(entity);
    }

    private static <T extends com.melnodor.liveview.server.core.dashboard.model.BaseModel> T create(String user, ResourceType type, T element) throws Exception {
        // Goes through the metadata service as that user, so its permission checks and authorship
        // apply.
        return service.create(as(user), type, element);
    }

    @Test
    void echoRunsSyncAndAsyncWithItsProgressAndIsCancelled() throws Exception {
        // The meta info is filtered by the pattern "ec.*", and echo must come first in the list.
        assertTrue(body(jobs.getJobMetaInfo("ec.*")).startsWith("[{\"name\":\"echo\""), body(jobs.getJobMetaInfo("ec.*")));
        // Two repeats give a JSON array holding the message twice.
        assertEquals("[\"hi\",\"hi\"]", body(sync("admin", "application/json", "name", "echo", "message", "hi", "repeat", "2", "delay", "10")));

        String id = async("admin", "name", "echo", "message", "ho", "repeat", "3", "delay", "50");
        // The output call waits, with 5000 as its limit, for the three repeats.
        assertEquals("[\"ho\",\"ho\",\"ho\"]", body(jobs.getJobOutput(accept("application/json"), id, 5000)));
        String progress = body(jobs.getJobProgress(id));
        // Progress holds both the sleep log of the Echo task and each echoed message.
        assertTrue(progress.contains("{\"task\":\"Echo\",\"type\":\"INFO\",\"message\":\"Sleeping for 50 msec(s)...\"}") && progress.contains("\"message\":\"ho\""), progress);
        assertEquals(200, jobs.deleteJob(id).getStatus());
        // Once deleted, the job is gone and its progress answers 404.
        assertEquals(404, jobs.getJobProgress(id).getStatus());
    }

    @Test
    void listingShowsADashboardWithItsPagesAndCardsAsJsonAndText() throws Exception {
        Card card = new Card();
        card.setName("sales");
        card = create("admin", ResourceType.CARD, card);
        Page page = new Page();
        page.setName("overview");
        // Mutable lists, so the stored models can change them later.
        page.setCardIds(new ArrayList<>(List.of(card.getId())));
        page = create("admin", ResourceType.PAGE, page);
        Dashboard dashboard = new Dashboard();
        dashboard.setName("main");
        dashboard.setPageIds(new ArrayList<>(List.of(page.getId())));
        dashboard = create("admin", ResourceType.DASHBOARD, dashboard);

        // The filter selects the dashboard and everything below it.
        String filter = "dashboard/" + dashboard.getId() + "/**/*";
        String text = body(sync("admin", "text/plain", "name", "lvweb-list", "resource", filter, "showchildren", "true"));
        // With showchildren the text lists each child under its parent, indented by one more tab
        // per level.
        assertTrue(text.matches("(?s)Dashboard \\[id=\\d+, name=main, .*\n\tPage \\[id=\\d+, name=overview, .*\n\t\tCard \\[id=\\d+, name=sales, .*\n"), text);
        String json = body(sync("admin", "application/json", "name", "lvweb-list", "resource", "card/sales"));
        // The card is found by name, and the JSON holds its toString under "resource".
        assertTrue(json.matches("\\[\\{\"resource\":\"Card \\[id=\\d+, name=sales, [^\"]*\"}]"), json);
    }

    @Test
    void permissionsAreGrantedRevokedAndExported() throws Exception {
        Card card = create("admin", ResourceType.CARD, new Card());
        String cardId = String.valueOf(card.getId());
        // Granting read and update makes one permission row for the card.
        assertEquals("[\"Created 1 and updated 0 permissions for bob\"]",
                body(sync("admin", "application/json", "name", "lvweb-grant", "user", "bob", "resource", "card/" + cardId, "permissions", "read,update")));
        // Revoking one of its two rights updates that row instead of deleting it.
        assertEquals("[\"Updated 1 and deleted 0 permissions for bob\"]",
                body(sync("admin", "application/json", "name", "lvweb-revoke", "user", "bob", "resource", "card/" + cardId, "permissions", "update")));

        String text = body(sync("admin", "text/plain", "name", "lvweb-permissions-export", "user", "bob"));
        // The text export is a header comment line, then one resource=rights line per permission.
        assertTrue(text.startsWith("#Exported permissions for bob\n") && text.endsWith("\ncard/" + cardId + "=read\n"), text);
        String json = body(sync("admin", "application/json", "name", "lvweb-permissions-export", "user", "bob"));
        assertTrue(json.matches("\\{\"CARD\":\\[\\{.*\"principal\":\"bob\".*\"resourceId\":" + cardId + ",\"value\":2.*}]}"), json);

        // Revoking the last right deletes the row.
        assertEquals("[\"Updated 0 and deleted 1 permissions for bob\"]",
                body(sync("admin", "application/json", "name", "lvweb-revoke", "user", "bob", "resource", "card/" + cardId, "permissions", "read")));
        // A user without permissions exports as an empty object.
        assertEquals("{}", body(sync("admin", "application/json", "name", "lvweb-permissions-export", "user", "bob")));
    }

    @Test
    void theDatabaseIsExportedAsAZipOfEveryStore() throws Exception {
        Card card = new Card();
        card.setName("exported");
        card = create("admin", ResourceType.CARD, card);
        Response export = sync("admin", "application/octet-stream", "name", "lvweb-db-export");
        // The download is named by the content-disposition header.
        assertEquals("attachment; filename = lvw-db.zip", export.getMetadata().getFirst("content-disposition"));

        TreeSet<String> entries = new TreeSet<>();
        String exportedCard = null;
        // The zip bytes come back from the ISO-8859-1 text that body produced.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body(export).getBytes("ISO-8859-1")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName());
                if (e.getName().equals("dbcards/" + card.getId() + ".json")) {
                    exportedCard = new String(zip.readAllBytes(), "UTF-8");
                }
            }
        }
        // Each store has its own folder, and permissions are stored in one file per principal.
        assertTrue(entries.containsAll(List.of("dbcards/", "dbpages/", "dbdashboards/", "dbpermissions/admin.json")), entries.toString());
        // The card is exported as pretty-printed JSON.
        assertTrue(exportedCard.contains("\"name\" : \"exported\""), exportedCard);
    }

    @Test
    void aUserIsResetAndDeletedWithWhatTheyCreated() throws Exception {
        for (String user : List.of("erin", "frank")) {
            // Each user gets a create grant on card/-1, so both can create cards.
            sync("admin", "application/json", "name", "lvweb-grant", "user", user, "resource", "card/-1", "permissions", "create");
        }
        Card erins = create("erin", ResourceType.CARD, new Card());
        Card franks = create("frank", ResourceType.CARD, new Card());

        // reset_user with all=true deletes the user's cards.
        assertEquals(200, sync("admin", "application/json", "name", "reset_user", "user", "erin", "all", "true").getStatus());
        assertNull(service.loadById(as("admin"), ResourceType.CARD, erins.getId()));
        // The reset keeps the user's permissions, including the grant on card/-1.
        assertTrue(body(sync("admin", "application/json", "name", "lvweb-permissions-export", "user", "erin")).contains("\"resourceId\":-1"));

        // lvweb-delete removes both the user's cards and permissions.
        assertEquals(200, sync("admin", "application/json", "name", "lvweb-delete", "user", "frank").getStatus());
        assertNull(service.loadById(as("admin"), ResourceType.CARD, franks.getId()));
        assertEquals("{}", body(sync("admin", "application/json", "name", "lvweb-permissions-export", "user", "frank")));
    }

    @Test
    void theDatabaseIsErasedKeepingThePrivilegedUsersOrNot() throws Exception {
        create("admin", ResourceType.CARD, new Card());
        String counts = body(sync("admin", "application/json", "name", "erase_db"));
        // The counts are per store; one permission is skipped while privileged users are kept.
        assertTrue(counts.matches(".*\"PERMISSION\":\\{\"deleted\":\\d+,\"skipped\":1}.*") && counts.contains("\"CARD\":{\"deleted\":"), counts);
        assertFalse(factory.getPersistentStore(ResourceType.CARD).load(null).hasNext());
        CloseableIterator<Permission> kept = factory.getPersistentStore(ResourceType.PERMISSION).load(null);
        assertTrue(kept.hasNext());
        // The only permission left belongs to admin.
        assertEquals("admin", kept.next().getPrincipal());
        assertFalse(kept.hasNext());

        // the caller's own grant on any resource goes last, after the other users' permissions
        sync("admin", "application/json", "name", "lvweb-grant", "user", "bob", "resource", "card/-1", "permissions", "create");
        counts = body(sync("admin", "application/json", "name", "erase_db", "preservePrivilegedUsers", "false"));
        // With nothing preserved, both the other user's grant and the admin's are deleted.
        assertTrue(counts.contains("\"PERMISSION\":{\"deleted\":2,\"skipped\":0}"), counts);
        assertFalse(factory.getPersistentStore(ResourceType.PERMISSION).load(null).hasNext());
        new LVWebAuthConfigurator(factory).stop(); // the web app's next start grants them again
    }

    @Test
    void theDatabaseIsReplacedByAnExportOnlyWhenAskedForFromThisMachine() throws Exception {
        Card kept = new Card();
        kept.setName("kept");
        kept = create("admin", ResourceType.CARD, kept);
        sync("admin", "application/json", "name", "lvweb-grant", "user", "bob", "resource", "card/" + kept.getId(), "permissions", "read");
        Path zip = out.resolve("lvw-db.zip");
        // The export is written to a file, because import_db reads its input from a path.
        Files.write(zip, body(sync("admin", "application/octet-stream", "name", "lvweb-db-export")).getBytes("ISO-8859-1"));
        // This card exists only after the export, so the import must remove it.
        Card dropped = create("admin", ResourceType.CARD, new Card());
        // the stored version newer than the export's (an H2 server's export has date 0)
        StoredVersion stored = StoredVersionUtils.getStoredVersion(factory);
        // One more than the stored date keeps the stored version newer than the export's.
        stored.setModifiedDate(stored.getModifiedDate() + 1);
        factory.getPersistentStore(ResourceType.VERSION).save(stored);

        // The subject comes from a remote host, so import_db refuses to run.
        ThreadContext.bind(new Subject.Builder(security).host("192.0.2.1").principals(new SimplePrincipalCollection("admin", "lv")).authenticated(true).buildSubject());
        try {
            Response refused = jobs.createJobAndExecuteSync(accept("application/json"), details("name", "import_db", "file", zip.toString()));
            assertTrue(body(refused).startsWith("{\"message\":\"import_db can only be run locally\""), body(refused));
        } finally {
            ThreadContext.unbindSubject();
        }
        // The caller from sync has no host set, and the import runs.
        assertEquals(200, sync("admin", "application/json", "name", "import_db", "file", zip.toString()).getStatus());
        Card imported = service.loadById(as("admin"), ResourceType.CARD, kept.getId());
        assertEquals("kept", imported.getName());
        assertNull(service.loadById(as("admin"), ResourceType.CARD, dropped.getId()));
        // Permissions come back from the export as well.
        assertTrue(body(sync("admin", "text/plain", "name", "lvweb-permissions-export", "user", "bob")).endsWith("\ncard/" + kept.getId() + "=read\n"));
    }

    @Test
    void migrationGivesTheVisualizationsOfAReplacedContributionTheReplacingId() throws Exception {
        Card card = new Card();
        // A mutable map inside the list, so the migration can rewrite the type.
        card.setVisualizations(List.of(new HashMap<>(Map.of("type", "bar-chart", "color", "red"))));
        card = create("admin", ResourceType.CARD, card);
        assertEquals(200, sync("admin", "application/json", "name", "migrate_db").getStatus());
        // Read straight from the store, bypassing the service.
        Card migrated = (Card) factory.getPersistentStore(ResourceType.CARD).loadById(card.getId());
        // Only the type changes to the replacing id; the other keys are kept.
        assertEquals(List.of(Map.of("type", "bars", "color", "red")), migrated.getVisualizations());
    }

    @Test
    void wrongRequestsAreRefused() throws Exception {
        // An unknown job name gives a JSON message.
        assertEquals("{\"message\":\"Unknown Job\"}", body(sync("admin", "application/json", "name", "nope")));
        Response missing = sync("admin", "application/json", "name", "echo", "message", "x", "repeat", "2");
        assertEquals(400, missing.getStatus());
        // The message names the missing parameter.
        assertTrue(body(missing).startsWith("{\"message\":\"Missing [delay]\""));
        // A value that is not a number answers 400.
        assertEquals(400, sync("admin", "application/json", "name", "echo", "message", "x", "repeat", "two", "delay", "1").getStatus());
        // A media type the job cannot produce answers 415.
        assertEquals(415, sync("admin", "text/html", "name", "echo", "message", "x", "repeat", "1", "delay", "1").getStatus());
        // Output and delete of an unknown job id answer 404.
        assertEquals(404, jobs.getJobOutput(accept("application/json"), "no-such-id", 10).getStatus());
        assertEquals(404, jobs.deleteJob("no-such-id").getStatus());

        // A caller without EXPORT on every resource may not export the database; errors are JSON.
        Response refused = sync("bob", "application/octet-stream", "name", "lvweb-db-export");
        assertEquals(403, refused.getStatus());
        // The error is sent as JSON, although the caller asked for octet-stream.
        assertEquals("[application/json]", String.valueOf(refused.getMetadata().get("Content-Type")));
        String id = async("bob", "name", "lvweb-db-export");
        // An async job is still accepted with 201; the refusal shows up as a 403 when its output
        // is read.
        assertEquals(403, jobs.getJobOutput(accept("application/octet-stream"), id, 5000).getStatus());
    }

    /** The jobs' public Java client, RemoteJobExecutor over a LiveViewWebConnection, on the started server. */
    @Nested
    @ExtendWith(RunningServer.class)
    class Remote {
        @Test
        void aJobRunsOnTheStartedServer() throws Exception {
            // The connection goes to the port the RunningServer extension set, with null for its
            // last two arguments.
            LiveViewWebConnection connection = new LiveViewWebConnection("localhost", Integer.getInteger("liveview.port"), null, null);
            // Numbers are passed as integers here, unlike the string details of the in-process
            // calls.
            Map<String, Object> parameters = Map.of("message", "hi", "repeat", 2, "delay", 10);
            // The result is read back as a List, as List.class asks.
            assertEquals(List.of("hi", "hi"), new RemoteJobExecutor(connection, "echo").execute_sync(parameters, null, List.class));
            JobFuture future = new RemoteJobExecutor(connection, "echo").execute_async(parameters, null, List.class);
            assertEquals(List.of("hi", "hi"), future.getOutput(5000L));
            // The first progress log comes from the Echo task.
            assertEquals("Echo", future.getProgress().getLogs().get(0).getTask());
            // An unknown job name makes the client throw IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> new RemoteJobExecutor(connection, "nope").execute_sync(Map.of(), null, List.class));
        }
    }
}
