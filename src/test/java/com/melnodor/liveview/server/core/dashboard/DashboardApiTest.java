package com.melnodor.liveview.server.core.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnodor.liveview.server.core.RunningServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The dashboard web app /lvweb on the running server, through its REST API. */
@ExtendWith(RunningServer.class)
class DashboardApiTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** A call of /lvweb/api/...; the body, when given, is JSON. */
    private static HttpResponse<String> call(String method, String path, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port")
                + "/lvweb/api/" + path)).header("Accept", "application/json").header("Content-Type", "application/json");
        String text = body == null ? "" : body instanceof String ? (String) body : JSON.writeValueAsString(body);
        return HTTP.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(text)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode ok(int status, HttpResponse<String> r) throws Exception {
        assertEquals(status, r.statusCode(), r.body());
        return r.body().isEmpty() ? null : JSON.readTree(r.body());
    }

    private static ObjectNode create(String path, String body) throws Exception {
        return (ObjectNode) ok(201, call("POST", path, body));
    }

    @Test
    void versionAndConfiguration() throws Exception {
        assertEquals("1.2.0", ok(200, call("GET", "version", null)).get("version").asText());
        assertTrue(ok(200, call("GET", "config", null)).isObject());
    }

    @Test
    void cardsAreCreatedReadUpdatedListedAndDeleted() throws Exception {
        ObjectNode card = create("cards", "{\"name\":\"Orders\",\"data\":{\"query\":\"SELECT * FROM Items\"}}");
        long id = card.get("id").asLong();
        assertEquals("admin", card.get("author").asText());
        card.put("name", "Orders by day");
        JsonNode saved = ok(200, call("PUT", "cards/" + id, card));
        assertTrue(saved.get("modifiedDate").asLong() >= card.get("modifiedDate").asLong());
        assertEquals("Orders by day", ok(200, call("GET", "cards/" + id, null)).get("name").asText());
        assertEquals("Orders by day", ok(200, call("GET", "cards/" + id + "/original", null)).get("name").asText());
        assertTrue(call("GET", "cards/all", null).body().contains("\"Orders by day\""));

        // the first version is stale now: 409 with the stored one
        card.put("name", "Stale");
        assertEquals("Orders by day", ok(409, call("PUT", "cards/" + id, card)).get("name").asText());
        ok(200, call("DELETE", "cards/" + id, null));
        ok(404, call("GET", "cards/" + id, null));
        ok(404, call("DELETE", "cards/" + id, null));
    }

    @Test
    void pagesHoldCardsAndLinkagesAndDashboardsHoldPages() throws Exception {
        long a = create("cards", "{\"name\":\"A\"}").get("id").asLong();
        long b = create("cards", "{\"name\":\"B\"}").get("id").asLong();
        long c = create("cards", "{\"name\":\"C\"}").get("id").asLong();
        long page = create("pages", "{\"name\":\"Overview\",\"cardIds\":[" + a + "," + b + "]}").get("id").asLong();
        ok(400, call("GET", "pages/-1", null));
        ok(400, call("DELETE", "pages/-2", null));
        assertTrue(call("GET", "pages/all", null).body().contains("\"Overview\""));

        ObjectNode linkage = create("pages/" + page + "/linkages",
                "{\"sourceCardId\":" + a + ",\"targetCardId\":" + b + ",\"mapping\":{\"Category\":\"Category\"}}");
        create("pages/" + page + "/linkages", "{\"sourceCardId\":" + a + ",\"targetCardId\":" + c + "}");
        // only linkages between cards of the page are listed
        JsonNode ofA = ok(200, call("GET", "pages/" + page + "/linkages?cardId=" + a, null));
        assertEquals(1, ofA.size());
        assertEquals(b, ofA.get(0).get("targetCardId").asLong());
        String path = "pages/" + page + "/linkages/" + linkage.get("id").asLong();
        linkage.putObject("mapping").put("Category", "Name");
        ok(200, call("PUT", path, linkage));
        assertEquals("Name", ok(200, call("GET", path, null)).get("mapping").get("Category").asText());
        ok(200, call("DELETE", path, null));
        ok(404, call("GET", path, null));

        long dashboard = create("dashboards", "{\"name\":\"Main\",\"pageIds\":[" + page + "],\"defaultPageId\":" + page + "}")
                .get("id").asLong();
        assertEquals(page, ok(200, call("GET", "dashboards/" + dashboard, null)).get("defaultPageId").asLong());
        assertTrue(ok(200, call("GET", "dashboards/default", null)).has("pageIds"));
    }

    @Test
    void queriesAndPreferences() throws Exception {
        ObjectNode query = create("queries", "{\"name\":\"Top items\"}");
        long id = query.get("id").asLong();
        query.put("desc", "the ten first");
        ok(200, call("PUT", "queries/" + id, query));
        assertTrue(call("GET", "queries", null).body().contains("the ten first"));
        ok(200, call("DELETE", "queries/" + id, null));
        ok(404, call("GET", "queries/" + id, null));

        call("DELETE", "preferences", null);
        ObjectNode prefs = create("preferences", "{\"settings\":{\"theme\":{\"value\":\"dark\",\"editable\":true}}}");
        ok(403, call("POST", "preferences", prefs));
        ((ObjectNode) prefs.get("settings").get("theme")).put("value", "light");
        ok(200, call("PUT", "preferences", prefs));
        assertEquals("light", ok(200, call("GET", "preferences", null)).get("settings").get("theme").get("value").asText());
        ok(200, call("DELETE", "preferences", null));
        ok(404, call("GET", "preferences", null));
    }
}
