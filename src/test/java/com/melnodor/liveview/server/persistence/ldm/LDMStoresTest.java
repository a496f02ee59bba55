/*
 * Runs the alert and workspace metadata stores on H2 and on a local PostgreSQL database through
 * LDMPersistentStoreFactory, and checks that the transactional-memory kind refuses to start on
 * this node. The static block and the @BeforeAll setup name a JDBC data source, make its
 * PostgreSQL schema and write a server configuration defining it. The factory helper returns the
 * shared H2 instance, or builds a factory of another kind by reflection. The tests start a
 * factory, create, save, search, load and delete rows through PersistentStore, and restart the
 * factory to show the rows persist. Workspaces are also exported and imported through
 * MetadataHelper under three conflict policies.
 */
package com.melnodor.liveview.server.persistence.ldm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.liveview.internal.protocol.jaxb.WorkspaceJAXBObject;
import com.melnodor.liveview.server.core.MetadataHelper;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory.PSTORE_TYPE;
import com.melnodor.liveview.server.persistence.PersistentStore;
import com.melnodor.liveview.server.persistence.PersistentStoreFactory;
import com.melnodor.liveview.server.persistence.ldm.search.LDMSearchQuery;
import com.melnodor.liveview.server.persistence.model.ldm.Alert;
import com.melnodor.liveview.server.persistence.model.ldm.WorkSpace;
import com.melnodor.liveview.server.persistence.search.SearchCondition;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Alert rules and workspaces kept by the metadata stores: H2 (the default), JDBC on the local
 * PostgreSQL database liveview (user and password liveview, see .ci/run) and transactional memory.
 */
class LDMStoresTest {

    static {
        // read once per JVM, when the JDBC store first asks for it
        System.setProperty("liveview.metadata.jdbc.datasource", "lv-metadata");
    }

    @TempDir
    static Path projectOut;

    @BeforeAll
    static void engineConfiguration() throws Exception {
        // Points liveview.project.out at the temporary directory; the sbd.sbconf written below
        // lies under it.
        System.setProperty("liveview.project.out", projectOut.toString());
        // Needs a reachable PostgreSQL on localhost:5432. Without it this setup throws, and every
        // test in the class fails, the H2 ones included.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/liveview", "liveview", "liveview")) {
            // the store's own schema, and a table of its name in another one, which is not the store's
            c.createStatement().execute("CREATE SCHEMA IF NOT EXISTS lvmeta; CREATE TABLE IF NOT EXISTS public.lv_alert (id int)");
        }
        Files.createDirectories(projectOut.resolve("lv-bin"));
        // The data source's URI selects the lvmeta schema through currentSchema. The lv_alert
        // table made in public is therefore left apart from the store's own tables.
        Files.writeString(projectOut.resolve("lv-bin/sbd.sbconf"), "<streambase-configuration><data-sources>"
                + "<data-source name='lv-metadata'><uri value='jdbc:postgresql://localhost:5432/liveview?currentSchema=lvmeta'/>"
                + "<driver value='org.postgresql.Driver'/><param name='user' value='liveview'/>"
                + "<param name='password' value='liveview'/></data-source></data-sources></streambase-configuration>");
    }

    @AfterAll
    static void clearProperties() {
        // Only this property is cleared; the data-source property set in the static block stays
        // for the rest of the JVM.
        System.clearProperty("liveview.project.out");
    }

    /** The factory the server builds for liveview.metadata.store.type (read once per JVM). */
    private static LDMPersistentStoreFactory factory(PSTORE_TYPE type) throws Exception {
        // H2 uses the singleton instance. Every other kind gets a fresh instance built through the
        // constructor that takes the store kind.
        if (type == PSTORE_TYPE.H2) {
            return LDMPersistentStoreFactory.getInstance();
        }
        // The constructor is reached through getDeclaredConstructor and setAccessible, so each
        // call returns a new factory that the test must start itself.
        Constructor<LDMPersistentStoreFactory> c = LDMPersistentStoreFactory.class.getDeclaredConstructor(PSTORE_TYPE.class);
        c.setAccessible(true);
        return c.newInstance(type);
    }

    /**
     * Wraps an alert rule holding only a name and an owner. After a reload, that owner is what
     * getAuthor reports.
     */
    private static Alert alert(String name, String owner) {
        AlertRule rule = new AlertRule();
        rule.setName(name);
        rule.setOwner(owner);
        return new Alert(rule);
    }

    /**
     * A null guid leaves it to create to give one, which the caller then reads back from the
     * returned object. The zip bytes are handed over as a stream.
     */
    private static WorkSpace workspace(String guid, String name, String creator, byte[] zip) {
        WorkspaceJAXBObject metadata = new WorkspaceJAXBObject();
        metadata.setGuid(guid);
        metadata.setName(name);
        metadata.setCreator(creator);
        return new WorkSpace(metadata, new ByteArrayInputStream(zip));
    }

    /**
     * One equality condition on the user field. The same query is used to search both alerts and
     * workspaces.
     */
    private static LDMSearchQuery byUser(String user) {
        LDMSearchQuery query = new LDMSearchQuery(false);
        query.addCondition("user", SearchCondition.OPERATOR.EQUAL_TO, user);
        return query;
    }

    /**
     * JUnit converts each string into the PSTORE_TYPE constant of that name.
     */
    @ParameterizedTest
    @ValueSource(strings = { "H2", "JDBC" })
    void alertsAndWorkspacesAreSavedSearchedDeletedAndSurviveARestart(PSTORE_TYPE type) throws Exception {
        LDMPersistentStoreFactory factory = factory(type);
        factory.start();
        PersistentStore alerts = factory.getPersistentStore(LDMResources.ALERT);
        PersistentStore workspaces = factory.getPersistentStore(LDMResources.WORKSPACE);
        // The owner carries the store kind, so each kind's search counts look only at that kind's
        // own rows.
        String owner = "ann-" + type;

        // create returns the stored alert with its guid. Renaming it and calling save then checks
        // that an update replaces the stored rule.
        Alert created = (Alert) alerts.create(alert("Big orders", owner));
        created.getAlertRule().setName("Bigger orders");
        alerts.save(created);
        String alertGuid = created.getGuid();
        // The four bytes start like a zip header. They must come back unchanged after the restart.
        String wsGuid = workspaces.create(workspace(null, "Desk", owner, new byte[] { 'P', 'K', 3, 4 })).getGuid();
        // One alert and one workspace belong to the owner; another user matches none.
        assertEquals(1, alerts.search(byUser(owner)).size());
        assertEquals(1, workspaces.search(byUser(owner)).size());
        assertEquals(0, alerts.search(byUser("bob-" + type)).size());

        // Stopping and starting again makes the loads below come from the database, with fresh
        // stores fetched again rather than the earlier objects.
        factory.stop();
        factory.start();
        alerts = factory.getPersistentStore(LDMResources.ALERT);
        workspaces = factory.getPersistentStore(LDMResources.WORKSPACE);
        Alert loaded = (Alert) alerts.loadById(alertGuid);
        assertEquals("Bigger orders", loaded.getAlertRule().getName());
        assertEquals(owner, loaded.getAuthor());
        WorkSpace ws = (WorkSpace) workspaces.loadById(wsGuid);
        assertEquals("Desk", ws.getWorkSpaceMetadata().getName());
        assertArrayEquals(new byte[] { 'P', 'K', 3, 4 }, ws.getZippedWorkSpace().readAllBytes());

        alerts.delete(alertGuid);
        workspaces.delete(wsGuid);
        // A deleted guid loads as null, while deleting it a second time throws with the
        // ELEMENT_NOT_FOUND code.
        assertNull(alerts.loadById(alertGuid));
        assertNull(workspaces.loadById(wsGuid));
        // Copied into an effectively final local so the lambda below can use it.
        PersistentStore gone = workspaces;
        LiveViewException again = assertThrows(LiveViewException.class, () -> gone.delete(wsGuid));
        assertEquals(LiveViewExceptionType.ELEMENT_NOT_FOUND_EXCEPTION.getCode(), again.getErrorCode());
        factory.stop();
    }

    @Test
    void transactionalMemoryStoreIsRefusedWhenTheNodeHasNone() throws Exception {
        LDMPersistentStoreFactory factory = factory(PSTORE_TYPE.DTM);
        // Starting fails with the TRANSACTIONAL_MEMORY_NOT_AVAILABLE code. The factory that failed
        // to start then throws IllegalStateException when asked for a store.
        LiveViewException refused = assertThrows(LiveViewException.class, factory::start);
        assertEquals(LiveViewExceptionType.TRANSACTIONAL_MEMORY_NOT_AVAILABLE.getCode(), refused.getErrorCode());
        assertThrows(IllegalStateException.class, () -> factory.getPersistentStore(LDMResources.ALERT));
    }

    @ParameterizedTest
    @ValueSource(strings = { "H2", "JDBC" })
    void metadataIsExportedAndImportedUnderEachDataPolicy(PSTORE_TYPE type) throws Exception {
        LDMPersistentStoreFactory factory = factory(type);
        factory.start();
        MetadataHelper helper = new MetadataHelper();
        // The helper exports only resources registered with it: here, every resource this factory
        // reports as supported.
        helper.registerExportableResources(Map.of((PersistentStoreFactory) factory, factory.getSupportedResources()));
        PersistentStore workspaces = factory.getPersistentStore(LDMResources.WORKSPACE);
        // A fixed guid, so a row left behind by an earlier failed run can be found and removed
        // first.
        String guid = "0c1d7a52-54b5-4d6e-9d67-3f1f1d0a4e11";
        if (workspaces.loadById(guid) != null) {
            workspaces.delete(guid); // left by a failed run on the same database
        }
        workspaces.create(workspace(guid, "Desk", "cy", new byte[] { 1, 2 }));
        PersistentStore alerts = factory.getPersistentStore(LDMResources.ALERT);
        String alertGuid = alerts.create(alert("Big orders", "cy")).getGuid();
        // An empty set exports every registered resource. The text holds the alert's name and guid
        // and the workspace's zipped bytes as a JSON field.
        String both = helper.exportData(Set.of());
        assertTrue(both.contains("\"Big orders\"") && both.contains(alertGuid) && both.contains("\"zippedworkspace\" : \"AQI=\""), both);
        alerts.delete(alertGuid);
        String exported = helper.exportData(Set.of("workspace"));
        // Renaming inside the exported text makes an import whose guid clashes with the stored
        // workspace but whose name differs. That name shows which side each policy kept.
        String renamed = exported.replace("\"Desk\"", "\"Wall\"");

        // SKIP reports SUCCESS yet keeps the stored name Desk.
        assertTrue(helper.ImportData(Set.of("workspace"), "SKIP", renamed).contains("SUCCESS"));
        assertEquals("Desk", ((WorkSpace) workspaces.loadById(guid)).getWorkSpaceMetadata().getName());
        // ABORT reports the abort and leaves the stored workspace unchanged.
        assertTrue(helper.ImportData(Set.of("workspace"), "ABORT", renamed).contains("ABORT"));
        assertEquals("Desk", ((WorkSpace) workspaces.loadById(guid)).getWorkSpaceMetadata().getName());
        // OVERRIDE replaces the stored workspace with the imported one, taking its new name Wall
        // while the bytes stay the same.
        assertTrue(helper.ImportData(Set.of("workspace"), "OVERRIDE", renamed).contains("SUCCESS"));
        WorkSpace overridden = (WorkSpace) workspaces.loadById(guid);
        assertEquals("Wall", overridden.getWorkSpaceMetadata().getName());
        assertArrayEquals(new byte[] { 1, 2 }, overridden.getZippedWorkSpace().readAllBytes());

        workspaces.delete(guid);
        // With the stored workspace deleted there is no clash, so even ABORT succeeds. A null
        // resource set is accepted here.
        assertTrue(helper.ImportData(null, "ABORT", renamed).contains("SUCCESS"));
        assertEquals("Wall", ((WorkSpace) workspaces.loadById(guid)).getWorkSpaceMetadata().getName());
        // Naming a resource that is not registered fails the whole export with the
        // UNKNOWN_REQUESTED_RESOURCES code.
        LiveViewException unknown = assertThrows(LiveViewException.class, () -> helper.exportData(Set.of("workspace", "dashboards")));
        assertEquals(LiveViewExceptionType.UNKNOWN_REQUESTED_RESOURCES.getCode(), unknown.getErrorCode());
        // Removes the workspace so a later run on the same PostgreSQL database starts clean.
        workspaces.delete(guid);
        factory.stop();
    }
}
