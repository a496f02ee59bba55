/*
 * Exercises the dashboard's persistent stores for both store types, "h2" and "file". The type is
 * chosen by the liveview.web.pstore.type property, which start sets before it constructs and
 * starts a PersistentStoreFactory. A class-wide temp folder holds the system database, which is
 * prepared once in systemDatabase. Each test gets its own output folder, and the factory made by
 * the latest start is stopped after each test. Tests stop the factory and start a new one on the
 * same folder to check that what was written is read back. The tests cover migrations and the
 * stored version, create/read/update/delete with stale-save detection through MetaDataServiceImpl,
 * the grant made to privileged principals, and the file store's one-permission-per-resource rule.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.server.core.dashboard.LVWebAuthConfigurator;
import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebAuthorizer;
import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.Dashboard;
import com.melnodor.liveview.server.core.dashboard.model.Page;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.service.MetaDataServiceImpl;
import com.melnodor.liveview.server.core.dashboard.service.StaleElementException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.server.persistence.ldm.h2.EmbeddedH2DB;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Map;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The dashboard's stores, H2 (on the server's system database) and FILE, as the web app starts and
 * uses them.
 */
class DashboardStoresTest {

    /**
     * Static so systemDatabase can use it; one folder serves every test in the class.
     */
    @TempDir
    static Path systemData;

    /**
     * A fresh folder for each test; start sets liveview.project.out to it before it creates the
     * factory.
     */
    @TempDir
    Path projectOut;

    /**
     * Set by start, so that stop can stop whichever factory was created last, even when an
     * assertion failed.
     */
    private PersistentStoreFactory factory;

    @BeforeAll
    static void systemDatabase() throws Exception {
        // The server's system database, with the SystemInfo table its H2 service creates.
        System.setProperty("liveview.project.out", systemData.toString());
        try (Connection c = EmbeddedH2DB.getInstance().getConnection()) {
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS SystemInfo (Key VARCHAR(256) PRIMARY KEY, Value VARCHAR(1000))");
        }
    }

    @AfterAll
    static void clearProperties() {
        // Cleared so that later test classes in the same JVM do not inherit this class's folders
        // or store type.
        System.clearProperty("liveview.project.out");
        System.clearProperty("liveview.web.pstore.type");
    }

    private PersistentStoreFactory start(String type) throws Exception {
        // The type and output folder must be set before the constructor runs. Restarting with the
        // same type keeps the same projectOut, which is how data is read back after a stop.
        System.setProperty("liveview.web.pstore.type", type);
        System.setProperty("liveview.project.out", projectOut.toString());
        factory = new PersistentStoreFactory();
        factory.start();
        return factory;
    }

    /**
     * Removes the LiveViewWebVersion row from SystemInfo, so the next start finds no stored
     * web-app version.
     */
    private void forgetStoredVersion() throws Exception {
        try (Connection c = EmbeddedH2DB.getInstance().getConnection();
             PreparedStatement s = c.prepareStatement("DELETE FROM SystemInfo WHERE Key = ?")) {
            s.setString(1, "LiveViewWebVersion");
            s.execute();
        }
    }

    /**
     * A READ grant for one principal on one card; Permissions.generateValue turns the READ flag
     * into the stored value.
     */
    private static Permission readCard(String principal, long cardId) {
        Permission permission = new Permission();
        permission.setPrincipal(principal);
        permission.setResourceType(ResourceType.CARD);
        permission.setResourceId(cardId);
        permission.setValue(Permissions.generateValue(Permissions.READ));
        return permission;
    }

    /**
     * The migrator must be given the factory before start, which runs the migrations against that
     * factory's stores.
     */
    private static void migrate(PersistentStoreFactory factory) throws Exception {
        StorageMigrator migrator = new StorageMigrator();
        migrator.setPersistentStoreFactory(factory);
        migrator.start();
    }

    @AfterEach
    void stop() {
        if (factory != null) {
            factory.stop();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "h2", "file" })
    void migrationsRunAtStartAndWriteTheStoredVersion(String type) throws Exception {
        // This must come before start, so the factory opens with no stored version.
        forgetStoredVersion();
        start(type);
        PersistentStore cards = factory.getPersistentStore(ResourceType.CARD);
        Card used = new Card();
        // The query quotes its parameter as '$sym'; after migration, the quotes around the
        // parameter are gone.
        used.addData("ds", Map.of("query", "SELECT * FROM T WHERE sym = '$sym'", "parameters", Map.of("sym", "string")));
        used = (Card) cards.create(used);
        Card unused = new Card();
        unused.addData("ds", Map.of("query", "SELECT * FROM T"));
        unused = (Card) cards.create(unused);
        cards.create(new Card()); // no data sets
        Page page = new Page();
        // The chain dashboard, then page, then card makes only the used card reachable from a
        // dashboard, while the other two cards are on none.
        page.setCardIds(Arrays.asList(used.getId()));
        page = (Page) factory.getPersistentStore(ResourceType.PAGE).create(page);
        Dashboard dashboard = new Dashboard();
        dashboard.setPageIds(Arrays.asList(page.getId()));
        factory.getPersistentStore(ResourceType.DASHBOARD).create(dashboard);

        migrate(factory);

        Map<?, ?> ds = (Map<?, ?>) ((Card) cards.loadById(used.getId())).getData("ds");
        assertEquals("SELECT * FROM T WHERE sym = $sym", ds.get("query"));
        assertNull(cards.loadById(unused.getId()), "a card on no dashboard is removed");

        // The stored version is what a later start reads back.
        factory.stop();
        start(type);
        // The version is a single record with id 1, holding the web app's complete version string.
        StoredVersion version = (StoredVersion) factory.getPersistentStore(ResourceType.VERSION).loadById(1L);
        assertEquals(LVWebVersionInfo.INSTANCE.getCompleteVersion(), version.getVersion());
    }

    @ParameterizedTest
    @ValueSource(strings = { "h2", "file" })
    void cardsAreCreatedReadUpdatedAndDeletedAndAStaleUpdateIsRefused(String type) throws Exception {
        start(type);
        // The service is pointed at the factory and started before use; after a restart it must be
        // pointed at the new factory and started again.
        MetaDataServiceImpl service = new MetaDataServiceImpl();
        service.setPersistentStoreFactory(factory);
        service.start();
        // A subject with no principals, built on a bare security manager.
        Subject anonymous = new Subject.Builder(new DefaultSecurityManager()).buildSubject();

        Card card = new Card();
        card.setName("sales");
        card.addData("ds", Map.of("query", "SELECT * FROM Sales"));
        long id = service.create(anonymous, ResourceType.CARD, card).getId();
        Card loaded = service.loadById(anonymous, ResourceType.CARD, id);
        assertEquals("sales", loaded.getName());
        assertEquals(Map.of("query", "SELECT * FROM Sales"), loaded.getData("ds"));

        loaded.setName("sales by region");
        Card saved = service.save(anonymous, ResourceType.CARD, loaded);
        // Puts the copy's modified date one below what was just saved. For example, if the save
        // returned 1000, the copy holds 999, so the service sees it as older than the stored card.
        // It refuses the save with StaleElementException, carrying the latest stored card.
        loaded.setModifiedDate(saved.getModifiedDate() - 1);
        StaleElementException stale = assertThrows(StaleElementException.class,
                () -> service.save(anonymous, ResourceType.CARD, loaded));
        assertEquals("sales by region", ((Card) stale.getLatest()).getName());
        // an id given (as import_db gives it) is not handed out after it
        Card imported = new Card();
        imported.setId(id + 10);
        // Importing with an id of id+10 moves the next handed-out id past it. For example, with id
        // 5, the import takes 15 and the next create gets 16.
        service.importMetaData(anonymous, ResourceType.CARD, imported);
        assertEquals(id + 11, service.create(anonymous, ResourceType.CARD, new Card()).getId());

        // What was saved is what a later start reads.
        factory.stop();
        start(type);
        service.setPersistentStoreFactory(factory);
        service.start();
        assertEquals("sales by region", ((Card) service.loadById(anonymous, ResourceType.CARD, id)).getName());

        service.delete(anonymous, ResourceType.CARD, id);
        assertNull(service.loadById(anonymous, ResourceType.CARD, id));
        // A second delete of the same id finds nothing and throws instead of passing silently.
        assertThrows(ElementNotFoundException.class, () -> service.delete(anonymous, ResourceType.CARD, id));
    }

    @ParameterizedTest
    @ValueSource(strings = { "h2", "file" })
    void privilegedPrincipalsAreGrantedEverythingOnce(String type) throws Exception {
        start(type);
        // Two configurators run against the same factory, standing for two starts of the web app,
        // so the grant can be seen to happen once.
        new LVWebAuthConfigurator(factory).stop();
        new LVWebAuthConfigurator(factory).stop();

        LiveViewWebAuthorizer authorizer = new LiveViewWebAuthorizer(factory);
        // A DELETE right on card 7. Only the privileged principal "admin" should hold it, while
        // "bob" has been granted nothing.
        LiveViewWebPermission deleteCard = new LiveViewWebPermission(ResourceType.CARD, Permissions.DELETE, 7L);
        assertTrue(authorizer.isPermitted(new SimplePrincipalCollection("admin", "test"), deleteCard));
        assertFalse(authorizer.isPermitted(new SimplePrincipalCollection("bob", "test"), deleteCard));
        SearchQuery adminGrants = new SearchQuery();
        adminGrants.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, "admin");
        // Exactly one permission record for admin after both runs. The try-with-resources closes
        // the store's iterator.
        try (CloseableIterator<Permission> grants = factory.getPersistentStore(ResourceType.PERMISSION).load(adminGrants)) {
            assertTrue(grants.hasNext());
            grants.next();
            assertFalse(grants.hasNext(), "a second start grants nothing more");
        }
    }

    @Test
    void permissionsAreStoredPerPrincipalWithOnePerResource() throws Exception {
        // Only the file store is checked here.
        start("file");
        PersistentStore permissions = factory.getPersistentStore(ResourceType.PERMISSION);
        long bjson = permissions.create(readCard("bjson", 7L)).getId();
        permissions.create(readCard("bob", 1L));
        // Moving bob's second grant onto card 1 clashes with his existing CARD 1 grant, so the
        // save fails.
        Permission second = (Permission) permissions.create(readCard("bob", 2L));
        second.setResourceId(1L);
        assertThrows(StorageException.class, () -> permissions.save(second), "bob already has CARD[1]");
        // Changing the principal of alice's CARD 1 grant to bob clashes in the same way.
        Permission alices = (Permission) permissions.create(readCard("alice", 1L));
        alices.setPrincipal("bob");
        assertThrows(StorageException.class, () -> permissions.save(alices), "bob already has CARD[1]");

        // The record of a principal whose name ends in "json" is read back by a later start.
        factory.stop();
        start("file");
        // The record is looked up by the id returned at create.
        assertEquals("bjson", ((Permission) factory.getPersistentStore(ResourceType.PERMISSION).loadById(bjson)).getPrincipal());
    }
}
