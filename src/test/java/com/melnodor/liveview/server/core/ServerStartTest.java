/*
 * Checks through RunningServer.get that the shared server answers REST API v1. The version call
 * returns JSON with a version field. The table list includes the system tables as well as the
 * example project's Items and Categories. A project table reports an error status, because no
 * container holds it.
 */
package com.melnodor.liveview.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The server started as the engine hosts it: it answers REST API v1 and runs its system tables. */
@ExtendWith(RunningServer.class)
class ServerStartTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void answersVersionAndListsSystemAndProjectTables() throws Exception {
        HttpResponse<String> version = RunningServer.get("/lv/api/v1/version");
        assertEquals(200, version.statusCode());
        assertTrue(JSON.readTree(version.body()).has("version"), version.body());

        HttpResponse<String> tables = RunningServer.get("/lv/api/v1/tables");
        assertEquals(200, tables.statusCode());
        List<String> names = new ArrayList<>();
        // The table list is a JSON array whose elements are read as text.
        JSON.readTree(tables.body()).forEach(n -> names.add(n.asText()));
        assertTrue(names.containsAll(List.of("LVTables", "LVTableColumns", "LVSessions", "LVSessionQueries",
                "LVSessionPublishers", "LVAlertRulesStatus", "LVNodeInfo", "Items", "Categories")), names.toString());
    }

    @Test
    void projectTablesWaitForAnEngineThatHostsThem() throws Exception {
        // the plain engine hosts no application: the project's tables have no container there
        JsonNode items = JSON.readTree(RunningServer.get("/lv/api/v1/tables/Items").body());
        // The table is known by name but reports status ERROR with this message instead of rows.
        assertEquals("ERROR", items.get("status").asText());
        assertEquals("Table container missing", items.get("statusMessage").asText());
    }
}
