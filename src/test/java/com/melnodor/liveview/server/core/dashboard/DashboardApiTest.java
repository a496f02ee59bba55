/*
 * Drives the dashboard REST API of a server that the RunningServer extension starts, over real
 * HTTP with the JDK client, reading the replies with Jackson. Each request goes through call. Its
 * status is checked, and its JSON body parsed, by ok. Resources are made through create, which
 * insists on 201. Tests that need the non-privileged manager call manager first, which seeds that
 * principal's single broad grant once, guarded by a static flag. Other principals are reached by
 * prefixing paths for the emulation filter. The last test bypasses HTTP and drives the persistent
 * stores and the metadata service in-process.
 */
package com.melnodor.liveview.server.core.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.server.core.RunningServer;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.PrincipalCreatingMetaDataServiceImpl;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The dashboard web app /lvweb on the running server, through its REST API. */
@ExtendWith(RunningServer.class)
class DashboardApiTest {
    /**
     * One mapper for every test: it serializes request bodies that are not already strings and
     * parses JSON replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A single client is reused for every request of every test.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** A call of /lvweb/api/...; the body, when given, is JSON. */
    private static HttpResponse<String> call(String method, String path, Object body) throws Exception {
        // Both JSON headers are sent on every request, even on a GET or DELETE without a body.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port")
                + "/lvweb/api/" + path)).header("Accept", "application/json").header("Content-Type", "application/json");
        // A String body is sent verbatim, so tests can hand-write JSON. Any other object, such as
        // an ObjectNode read back from the server, is serialized. A null body gives an empty text
        // that is never used.
        String text = body == null ? "" : body instanceof String ? (String) body : JSON.writeValueAsString(body);
        // A null body selects noBody, so a GET or DELETE carries no content. The reply is always
        // read whole as a String.
        return HTTP.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(text)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode ok(int status, HttpResponse<String> r) throws Exception {
        // The body is the assertion message, so a wrong status shows the server's own error text.
        assertEquals(status, r.statusCode(), r.body());
        // Only a body starting with { or [ is parsed. An empty or plain-text reply yields null, so
        // callers that chain get(...) on the result rely on the endpoint answering JSON.
        return r.body().startsWith("{") || r.body().startsWith("[") ? JSON.readTree(r.body()) : null;
    }

    private static ObjectNode create(String path, String body) throws Exception {
        // Requires 201 Created. The cast assumes the created resource comes back as a JSON object,
        // which the tests then edit and send back.
        return (ObjectNode) ok(201, call("POST", path, body));
    }

    @Test
    void versionAndConfiguration() throws Exception {
        // The version endpoint's "version" field is pinned to an exact string.
        assertEquals("1.2.0", ok(200, call("GET", "version", null)).get("version").asText());
        assertTrue(ok(200, call("GET", "config", null)).isObject());
    }

    @Test
    void cardsAreCreatedReadUpdatedListedAndDeleted() throws Exception {
        ObjectNode card = create("cards", "{\"name\":\"Orders\",\"data\":{\"ds\":{\"query\":\"SELECT * FROM Items\"}}}");
        long id = card.get("id").asLong();
        // A request without the emulate prefix runs as admin, and the server records that caller
        // as the author.
        assertEquals("admin", card.get("author").asText());
        card.put("name", "Orders by day");
        // The whole card goes back, including the modifiedDate it was created with. That date
        // matches the stored one, so the update is accepted and a new date is returned.
        JsonNode saved = ok(200, call("PUT", "cards/" + id, card));
        // Equal dates are allowed, since a save may land on the same clock value as the creation.
        assertTrue(saved.get("modifiedDate").asLong() >= card.get("modifiedDate").asLong());
        assertEquals("Orders by day", ok(200, call("GET", "cards/" + id, null)).get("name").asText());
        // With no personalization, the original and the caller's view of the card are the same.
        assertEquals("Orders by day", ok(200, call("GET", "cards/" + id + "/original", null)).get("name").asText());
        // The listing is only searched as raw text, not parsed.
        assertTrue(call("GET", "cards/all", null).body().contains("\"Orders by day\""));

        // the first version is stale now: 409 with the stored one
        card.put("name", "Stale");
        // card still holds the creation-time modifiedDate, older than the one the earlier PUT
        // stored, so the change is refused and the stored name comes back.
        assertEquals("Orders by day", ok(409, call("PUT", "cards/" + id, card)).get("name").asText());
        ok(200, call("DELETE", "cards/" + id, null));
        // After a delete, both a read and a second delete answer 404.
        ok(404, call("GET", "cards/" + id, null));
        ok(404, call("DELETE", "cards/" + id, null));
    }

    @Test
    void pagesHoldCardsAndLinkagesAndDashboardsHoldPages() throws Exception {
        long a = create("cards", "{\"name\":\"A\"}").get("id").asLong();
        long b = create("cards", "{\"name\":\"B\"}").get("id").asLong();
        long c = create("cards", "{\"name\":\"C\"}").get("id").asLong();
        // The page holds cards a and b but not c, which is what the linkage listing below depends
        // on.
        long page = create("pages", "{\"name\":\"Overview\",\"cardIds\":[" + a + "," + b + "]}").get("id").asLong();
        // Negative ids answer 400, unlike ids that do not exist, which answer 404.
        ok(400, call("GET", "pages/-1", null));
        ok(400, call("DELETE", "pages/-2", null));
        assertTrue(call("GET", "pages/all", null).body().contains("\"Overview\""));

        ObjectNode linkage = create("pages/" + page + "/linkages",
                "{\"sourceCardId\":" + a + ",\"targetCardId\":" + b + ",\"mapping\":{\"Category\":\"Category\"}}");
        // This linkage is created although c is not on the page. It is the one the listing by
        // source card leaves out.
        create("pages/" + page + "/linkages", "{\"sourceCardId\":" + a + ",\"targetCardId\":" + c + "}");
        // only linkages between cards of the page are listed
        JsonNode ofA = ok(200, call("GET", "pages/" + page + "/linkages?cardId=" + a, null));
        // Two linkages start at a, but only the one to b, a card of the page, is returned.
        assertEquals(1, ofA.size());
        assertEquals(b, ofA.get(0).get("targetCardId").asLong());
        String path = "pages/" + page + "/linkages/" + linkage.get("id").asLong();
        // putObject replaces the whole mapping with a fresh object holding the one new entry.
        linkage.putObject("mapping").put("Category", "Name");
        ok(200, call("PUT", path, linkage));
        assertEquals("Name", ok(200, call("GET", path, null)).get("mapping").get("Category").asText());
        ok(200, call("DELETE", path, null));
        ok(404, call("GET", path, null));

        // The default page must be one of the dashboard's pages.
        long dashboard = create("dashboards", "{\"name\":\"Main\",\"pageIds\":[" + page + "],\"defaultPageId\":" + page + "}")
                .get("id").asLong();
        assertEquals(page, ok(200, call("GET", "dashboards/" + dashboard, null)).get("defaultPageId").asLong());
        // Some dashboard is served as the default; only its shape is checked.
        assertTrue(ok(200, call("GET", "dashboards/default", null)).has("pageIds"));
    }

    @Test
    void queriesAndPreferences() throws Exception {
        ObjectNode query = create("queries", "{\"name\":\"Top items\"}");
        long id = query.get("id").asLong();
        query.put("desc", "the ten first");
        ok(200, call("PUT", "queries/" + id, query));
        // The listing is checked as raw text for the updated description.
        assertTrue(call("GET", "queries", null).body().contains("the ten first"));
        ok(200, call("DELETE", "queries/" + id, null));
        ok(404, call("GET", "queries/" + id, null));

        // Clears any preferences left by an earlier run. The status is not checked, because there
        // may be none.
        call("DELETE", "preferences", null);
        ObjectNode prefs = create("preferences", "{\"settings\":{\"theme\":{\"value\":\"dark\",\"editable\":true}}}");
        // A caller's preferences exist once only: a second POST is refused with 403, and changes
        // go through PUT.
        ok(403, call("POST", "preferences", prefs));
        ((ObjectNode) prefs.get("settings").get("theme")).put("value", "light");
        // The PUT carries the whole settings object, with the one changed value.
        ok(200, call("PUT", "preferences", prefs));
        assertEquals("light", ok(200, call("GET", "preferences", null)).get("settings").get("theme").get("value").asText());
        ok(200, call("DELETE", "preferences", null));
        ok(404, call("GET", "preferences", null));
    }

    /**
     * Shared by every test of the class, so the manager is seeded by whichever test runs first.
     */
    private static boolean managerReady;

    /** manager: every right on everything (511), short of the privileged "all" (-1), so it can be emulated. */
    private static synchronized void manager() throws Exception {
        // Once the flag is set, later calls return at once; the method is synchronized so tests
        // running in parallel cannot seed twice.
        if (!managerReady) {
            create("cards", "{\"name\":\"Manager's first\"}");
            // The grant job runs as admin and gives the manager a READ permission on cards, whose
            // stored row is edited below.
            ok(200, call("POST", "admin/jobs/sync", "{\"name\":\"lvweb-grant\",\"user\":\"manager\",\"resource\":\"card/*\",\"permissions\":\"READ\"}"));
            // Permissions come back grouped by resource type; the first CARD entry is the row the
            // grant job just made.
            ObjectNode p = (ObjectNode) ok(200, call("GET", "principals/manager/permissions", null)).get("CARD").get(0);
            // The row is rewritten in place, keeping its id, rather than a second permission being
            // posted.
            p.put("resourceType", "ANY").put("resourceId", -1).put("value", 511);
            ok(200, call("PUT", "principals/manager/permissions/" + p.get("id").asLong(), p));
            // The flag is set only after every step passes, so a failure leaves the seeding to be
            // retried by the next test.
            managerReady = true;
        }
    }

    /** The path as the principal, through the emulation filter. */
    private static String as(String principal, String path) {
        // The server's emulation filter runs the rest of the path as that principal.
        return "emulate/" + principal + "/" + path;
    }

    @Test
    void permissionsOfAPrincipalAreCreatedListedUpdatedAndDeleted() throws Exception {
        manager();
        // A bulk body maps each resource type to its list of permissions, here one CARD grant on
        // resource 1000 and one PAGE grant on resource -1.
        String bulk = "{\"CARD\":[{\"principal\":\"ann\",\"resourceType\":\"CARD\",\"resourceId\":1000,\"value\":2}],"
                + "\"PAGE\":[{\"principal\":\"ann\",\"resourceType\":\"PAGE\",\"resourceId\":-1,\"value\":2}]}";
        // The manager may create permissions for another principal, and the created rows come back
        // grouped the same way.
        JsonNode created = ok(200, call("POST", as("manager", "principals/ann/permissions"), bulk));
        // The principal cannot grant itself permissions, even on a different card id.
        ok(403, call("POST", as("ann", "principals/ann/permissions"), bulk.replace("1000", "1001")));
        // The author is the emulated caller, not admin.
        assertEquals("manager", created.get("CARD").get(0).get("author").asText());
        // the same resource again, of an id beyond the boxed-number cache
        ok(400, call("POST", as("manager", "principals/ann/permissions"), "{\"CARD\":[{\"principal\":\"ann\",\"resourceType\":\"CARD\",\"resourceId\":1000,\"value\":2}]}"));
        // Every principal in the body differs from the one in the path, which answers 400.
        ok(400, call("POST", as("manager", "principals/ann/permissions"), bulk.replace("ann", "joe")));

        // The filter leaves a single key, CARD, in the grouped reply.
        JsonNode cards = ok(200, call("GET", as("manager", "principals/ann/permissions?resourceType=CARD"), null));
        assertEquals(1, cards.size());
        ObjectNode card = (ObjectNode) cards.get("CARD").get(0);
        card.put("value", 66);
        // Updates also use the bulk shape, keyed by resource type.
        ok(200, call("PUT", as("manager", "principals/ann/permissions"), "{\"CARD\":[" + card + "]}"));
        String one = "principals/ann/permissions/" + card.get("id").asLong();
        assertEquals(66, ok(200, call("GET", as("manager", one), null)).get("value").asInt());
        // After the update to 66 the CARD grant is listed under PERSONALIZE, while the PAGE grant
        // with value 2 is not.
        assertTrue(ok(200, call("GET", as("ann", "permissions/PERSONALIZE"), null)).has("CARD"));
        assertTrue(!ok(200, call("GET", as("ann", "permissions/PERSONALIZE"), null)).has("PAGE"));
        // The id belongs to another principal than the one in the path, which answers 400 rather
        // than 404.
        ok(400, call("GET", as("manager", "principals/joe/permissions/" + card.get("id").asLong()), null));
        ok(200, call("DELETE", as("manager", one), null));
        ok(404, call("GET", as("manager", one), null));
    }

    @Test
    void privilegedPrincipalsAreSeededAndNeitherEmulatedNorSharedWith() throws Exception {
        manager();
        // The admin's seeded permission is on resource type ANY, with -1 both as resource id and
        // as value.
        JsonNode any = ok(200, call("GET", "principals/admin/permissions?resourceType=ANY", null)).get("ANY").get(0);
        assertEquals(-1, any.get("resourceId").asInt());
        assertEquals(-1, any.get("value").asInt());
        // A privileged principal cannot be emulated and answers 400, while an unknown principal
        // answers 404.
        ok(400, call("GET", as("admin", "cards/all"), null));
        ok(404, call("GET", as("nobody", "cards/all"), null));
        long card = create(as("manager", "cards"), "{\"name\":\"Kept\"}").get("id").asLong();
        // Sharing a card with a privileged principal is refused with 400.
        ok(400, call("PUT", as("manager", "shares/cards/" + card), "{\"resourceId\":" + card
                + ",\"permissions\":[{\"principal\":\"admin\",\"value\":2}]}"));
    }

    @Test
    void sharingGrantsAccessThatTheServersAuthorizerChecks() throws Exception {
        manager();
        long card = create(as("manager", "cards"), "{\"name\":\"Revenue\"}").get("id").asLong();
        // The PAGE grant alone gives no access to the card, as the 403 below shows.
        ok(200, call("POST", as("manager", "principals/sam/permissions"),
                "{\"PAGE\":[{\"principal\":\"sam\",\"resourceType\":\"PAGE\",\"resourceId\":-1,\"value\":2}]}"));
        ok(403, call("GET", as("sam", "cards/" + card), null));
        String share = "{\"resourceId\":" + card + ",\"permissions\":[{\"principal\":\"sam\",\"value\":2}]}";
        // A share lists the principals and values to grant on the one resource.
        ok(200, call("PUT", as("manager", "shares/cards/" + card), share));
        assertEquals("sam", ok(200, call("GET", as("manager", "shares/cards/" + card), null)).get("permissions").get(0).get("principal").asText());
        // Once the card is shared, the other principal reads it and sees the manager as its
        // author.
        assertEquals("manager", ok(200, call("GET", as("sam", "cards/" + card), null)).get("author").asText());
        // A principal who only reads a shared card may not share it on.
        ok(403, call("PUT", as("sam", "shares/cards/" + card), share.replace("sam", "joe")));
        // refused whatever the Accept (curl's is */*)
        long grant = ok(200, call("GET", as("manager", "principals/manager/permissions"), null)).get("CARD").get(0).get("id").asLong();
        // Each DELETE is refused with 403: a card, its personalization, and one of the manager's
        // own permissions.
        for (String refused : new String[] { "cards/" + card, "cards/" + card + "/personalization", "principals/manager/permissions/" + grant }) {
            assertEquals(403, HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port")
                    + "/lvweb/api/" + as("sam", refused))).header("Accept", "*/*").DELETE().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        }
    }

    @Test
    void aPersonalizationIsTheUsersOwnUntilReset() throws Exception {
        manager();
        ObjectNode card = create("cards", "{\"name\":\"Shared view\"}");
        long id = card.get("id").asLong();
        // A CARD permission with value 66 on this one card lets the principal read it and save a
        // personalization of it.
        ok(200, call("POST", as("manager", "principals/pat/permissions"), "{\"CARD\":[{\"principal\":\"pat\",\"resourceType\":\"CARD\",\"resourceId\":"
                + id + ",\"value\":66}]}"));
        ObjectNode mine = (ObjectNode) ok(200, call("GET", as("pat", "cards/" + id), null));
        mine.put("name", "My view");
        // Saving as this principal keeps the card's id, as the assertion below checks.
        JsonNode saved = ok(200, call("PUT", as("pat", "cards/" + id), mine));
        assertEquals(id, saved.get("id").asLong());
        assertEquals("My view", ok(200, call("GET", as("pat", "cards/" + id), null)).get("name").asText());
        // The original stays the shared card, and so does what admin sees.
        assertEquals("Shared view", ok(200, call("GET", as("pat", "cards/" + id + "/original"), null)).get("name").asText());
        assertEquals("Shared view", ok(200, call("GET", "cards/" + id, null)).get("name").asText());
        // Deleting the personalization returns the shared card, which the principal then sees
        // again.
        assertEquals("Shared view", ok(200, call("DELETE", as("pat", "cards/" + id + "/personalization"), null)).get("name").asText());
        assertEquals("Shared view", ok(200, call("GET", as("pat", "cards/" + id), null)).get("name").asText());
        // Admin has no personalization of this card, and the request answers 403.
        ok(403, call("DELETE", "cards/" + id + "/personalization", null));
    }

    @Test
    void searchFindsCardsAndPagesAsTheyChange() throws Exception {
        // Name, tags and description all feed the search index.
        ObjectNode card = create("cards", "{\"name\":\"Zanzibar stock\",\"tags\":\"islands\",\"desc\":\"spices by harbour\"}");
        create("pages", "{\"name\":\"Zanzibar overview\"}");
        // The word matches both a card and a page, whatever its case.
        assertEquals(2, ok(200, call("GET", "search?q=zanzibar", null)).get("total").asInt());
        // Filtering by type keeps only the card, matched through its description.
        assertEquals(1, ok(200, call("GET", "search?q=harbour&type=card", null)).get("total").asInt());
        assertEquals(1, ok(200, call("GET", "cards?q=islands", null)).get("total").asInt());
        // A prefix matches too; each hit wraps the found resource under "resource".
        assertEquals("Zanzibar overview", ok(200, call("GET", "pages?q=zanz", null)).get("hits").get(0).get("resource").get("name").asText());
        // Dashboards cannot be searched by type and answer 400.
        ok(400, call("GET", "search?q=zanzibar&type=dashboard", null));

        card.put("name", "Pemba stock");
        ok(200, call("PUT", "cards/" + card.get("id").asLong(), card));
        // An update re-indexes the card, so its old name no longer matches.
        assertEquals(0, ok(200, call("GET", "cards?q=zanzibar", null)).get("total").asInt());
        assertEquals(1, ok(200, call("GET", "cards?q=pemba", null)).get("total").asInt());
        ok(200, call("DELETE", "cards/" + card.get("id").asLong(), null));
        // A deleted card leaves the index.
        assertEquals(0, ok(200, call("GET", "cards?q=pemba", null)).get("total").asInt());
    }

    @Test
    void aNewUserReceivesTheTemplatePrincipalsPermissions() throws Exception {
        // liveview.web.template.principal (set by RunningServer) is read once per JVM
        assumeTrue("template".equals(LVWebProperties.TEMPLATE_PRINCIPAL) && System.getProperty("liveview.project.out") != null,
                "the dashboard's settings were read before the test server set them");
        // a user who signs in for the first time, on stores of files beside the server's
        System.setProperty("liveview.web.pstore.type", "file");
        PersistentStoreFactory stores = new PersistentStoreFactory();
        try {
            // The store type property is read during start, so it is cleared straight after, even
            // when start throws.
            stores.start();
        } finally {
            System.clearProperty("liveview.web.pstore.type");
        }
        Card card = new Card();
        card.setAuthor("admin");
        // The card is stored directly, bypassing the service and its permission checks.
        long id = stores.getPersistentStore(ResourceType.CARD).create(card).getId();
        Permission read = new Permission();
        read.setAuthor("admin");
        read.setPrincipal("template");
        read.setResourceType(ResourceType.CARD);
        read.setResourceId(id);
        // READ.allow(0) is the READ right set on an empty value.
        read.setValue(Permissions.READ.allow(0));
        stores.getPersistentStore(ResourceType.PERMISSION).create(read);

        // The service works on the same stores, so the permissions it copies can be read back
        // below.
        PrincipalCreatingMetaDataServiceImpl service = new PrincipalCreatingMetaDataServiceImpl();
        service.setPersistentStoreFactory(stores);
        service.start();
        // A subject for a new principal, built on the global security manager and marked
        // authenticated without credentials.
        Subject dora = new Subject.Builder(SecurityUtils.getSecurityManager())
                .principals(new SimplePrincipalCollection("dora", "test")).authenticated(true).buildSubject();
        // Loading as a first-time principal makes the service copy the template principal's
        // permissions. The iterator is closed before the service stops.
        service.loadAll(dora, ResourceType.CARD).close();
        service.stop();
        SearchQuery ofDora = new SearchQuery();
        ofDora.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, "dora");
        // Only permissions whose principal equals the new user are read back.
        try (CloseableIterator<Permission> copied = stores.getPersistentStore(ResourceType.PERMISSION).load(ofDora)) {
            assertTrue(copied.hasNext());
            Permission p = copied.next();
            // The copy keeps the template's resource id and value.
            assertEquals(id, p.getResourceId());
            assertEquals(Permissions.READ.allow(0), p.getValue());
        } finally {
            // The stores are stopped whether or not the assertions pass.
            stores.stop();
        }
    }
}
