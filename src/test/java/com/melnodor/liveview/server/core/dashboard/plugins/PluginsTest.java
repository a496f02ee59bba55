/*
 * Checks the dashboard web app at /lvweb on the server that the RunningServer extension starts. It
 * covers how api/plugins lists the plugins and the theme, and how their files are served under
 * plugins/, theme/ and custom/ paths. It also checks that unknown files, and paths that climb out
 * of a plugin, are not found. One test builds its own server and project folders in a temp dir and
 * points the home properties at them only while a PluginsLoader is constructed, to see which
 * plugins win and which are skipped. The last test checks the parts that
 * RequestURIEmulatingHttpRequest reports for a given URI.
 */
package com.melnodor.liveview.server.core.dashboard.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnodor.liveview.server.core.RunningServer;
import com.melnodor.liveview.server.core.dashboard.RequestURIEmulatingHttpRequest;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plugins and themes of the dashboard /lvweb on the running server (the example project's lv-web holds
 * the plugin "hello" and a theme), and the loader's rules on folders of its own.
 */
@ExtendWith(RunningServer.class)
class PluginsTest {
    /**
     * One client, shared by every test; none of them relies on cookies or per-client state.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("liveview.port")
                + "/lvweb/" + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Asserts the 200 status before handing back the body, with the request URI as the failure
     * message, so a failing file is named in the report.
     */
    private static String body(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.uri().toString());
        return r.body();
    }

    /**
     * Creates the parent folders first, since Files.writeString does not create missing
     * directories.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void pluginsAndThemeAreListedWithTheirFilesUnderPlugins() throws Exception {
        HttpResponse<String> r = get("api/plugins");
        JsonNode plugins = new ObjectMapper().readTree(body(r));
        assertEquals("no-cache, no-store", r.headers().firstValue("Cache-Control").orElse(null));
        // The list is ordered: index 0 is the hello plugin and index 1 the theme. Each core entry
        // comes back prefixed with plugins/<name>/, relative to /lvweb.
        assertEquals("hello", plugins.get(0).get("name").asText());
        assertEquals("plugins/hello/js/hello.js", plugins.get(0).get("module").get("core").get(0).asText());
        assertEquals("plugins/theme/theme.css", plugins.get(1).get("module").get("core").get(0).asText());
    }

    @Test
    void themeAndPluginFilesAreServed() throws Exception {
        // Reads the theme from the project's lv-web folder on disk, so the served copies can be
        // compared byte for byte. The same file must be served at both theme/ and plugins/theme/.
        String css = Files.readString(Path.of(System.getProperty("liveview.project.home"), "lv-web/theme/theme.css"));
        assertEquals(css, body(get("theme/theme.css")));
        assertEquals(css, body(get("plugins/theme/theme.css")));
        assertTrue(body(get("plugins/hello/js/hello.js")).contains("hello plugin"));
        assertTrue(body(get("embedded.html")).startsWith("<!DOCTYPE html>"));
    }

    @Test
    void customContentIsFoundByEachFinder() throws Exception {
        // The custom/ prefix reaches the same plugin and theme content through different finders.
        assertTrue(body(get("custom/plugins/hello/js/hello.js")).contains("hello plugin"));
        assertTrue(body(get("custom/theme/theme.css")).startsWith("body"));
        // files the theme lacks: empty ones
        assertTrue(body(get("custom/theme/branding.css")).startsWith("/*"));
        // Only the content type is checked here, because the JavaScript placeholder's body is not
        // asserted.
        assertTrue(get("custom/theme/branding.js").headers().firstValue("Content-Type").get().contains("javascript"));
        // The page served at embedded links the theme through its custom/ path.
        assertTrue(body(get("embedded")).contains("custom/theme/theme.css"));
    }

    @Test
    void unknownFilesAndPathsOutsideAPluginAreNotFound() throws Exception {
        // Covers unknown files in a known plugin, unknown plugins, and a bare plugin folder with
        // no file under it, for both the plain and the custom/ prefixes.
        for (String path : new String[] {"plugins/hello/nope.js", "plugins/nope/a.js", "theme/nope.css",
                "custom/plugins/hello/nope.js", "custom/plugins/nope/a.js", "custom/plugins/hello", "custom/theme/nope.css"}) {
            assertEquals(404, get(path).statusCode(), path);
        }
        // A relative path whose ".." segments climb out of the hello plugin into the theme must
        // give null. Both the finder and the URL transformer are called directly, with a null
        // first argument.
        assertNull(new PluginContentFinderImpl().find(null, "hello/../../theme/theme.css"));
        assertNull(new PluginContentURLTransformer().convert(null, "plugins/hello/../../theme/theme.css"));
    }

    @Test
    void projectPluginsAndThemeOverrideTheServersOnesAndInvalidPluginsAreSkipped(@TempDir Path dir) throws Exception {
        // The server's lv-web lies under server/liveview/server/lv-web below the server home, and
        // the project's lies under project/lv-web below the project home.
        Path server = dir.resolve("server/liveview/server/lv-web"), project = dir.resolve("project/lv-web");
        write(server.resolve("plugins/a/META-INF/plugin.json"), "{\"name\":\"a\",\"module\":{\"core\":[\"a.js\"]}}");
        write(server.resolve("plugins/a/a.js"), "server");
        // A folder with no META-INF/plugin.json, which the loader must skip rather than list.
        write(server.resolve("plugins/broken/a.js"), "no plugin.json");
        // Builds plugin b as a jar. Its core lists one relative file and one absolute URL, and
        // b.js is an empty entry. The try-with-resources closes the jar, writing it completely,
        // before the loader reads it.
        try (OutputStream out = Files.newOutputStream(server.resolve("plugins/b.jar")); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("META-INF/plugin.json"));
            jar.write("{\"name\":\"b\",\"module\":{\"core\":[\"b.js\",\"http://x/y.js\"]}}".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("b.js"));
        }
        // The server's theme is named "theme", and the project's theme below it, named "mine",
        // must replace it.
        write(server.resolve("theme/META-INF/plugin.json"), "{\"name\":\"theme\",\"module\":{\"core\":[\"t.css\"]}}");
        // The project holds a plugin with the same name as the server's plugin a, but whose a.js
        // says "project", so it can be seen to win.
        write(project.resolve("plugins/a/META-INF/plugin.json"), "{\"name\":\"a\",\"module\":{\"core\":[\"a.js\"]}}");
        write(project.resolve("plugins/a/a.js"), "project");
        write(project.resolve("theme/META-INF/plugin.json"), "{\"name\":\"mine\",\"module\":{\"core\":[\"t.css\"]}}");

        // The loader reads both home properties while it is constructed, so they are changed only
        // around the constructor and restored in finally. This keeps the running server's other
        // tests on the original folders.
        String home = System.getProperty("streambase.home"), projectHome = System.getProperty("liveview.project.home");
        PluginsLoader loader;
        try {
            System.setProperty("streambase.home", dir.resolve("server").toString());
            System.setProperty("liveview.project.home", dir.resolve("project").toString());
            loader = new PluginsLoader();
        } finally {
            System.setProperty("streambase.home", home);
            System.setProperty("liveview.project.home", projectHome);
        }
        // "broken" is missing, and the theme shows up under the project's name "mine".
        assertEquals(Set.of("a", "b", "mine"), loader.getPlugins().stream().map(Plugin::getName).collect(Collectors.toSet()));
        assertEquals("project", new String(loader.getPlugin("a").getContentsURL("a.js").openStream().readAllBytes()));
        // The relative entry is rewritten to plugins/b/b.js, while the absolute URL passes through
        // unchanged.
        assertEquals(List.of("plugins/b/b.js", "http://x/y.js"), List.of(loader.getPlugin("b").getConfiguration().getModule().getCore()));
        assertEquals("mine", loader.getThemePlugin().getName());
        loader.stop();
    }

    @Test
    void aRequestAppearsAtTheEmulatedURI() throws Exception {
        // Every method of the wrapped request returns null, so the values checked below can only
        // come from the emulated URI.
        HttpServletRequest original = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> null);
        HttpServletRequest r = new RequestURIEmulatingHttpRequest(URI.create("http://h:1/lvweb/api/cards/a%20b?x=1"), original);
        // The request URI keeps the %20 escape, while the path info is decoded to a space. The
        // query string comes without its "?", and the request URL is the whole URI rebuilt.
        assertEquals("/lvweb/api/cards/a%20b", r.getRequestURI());
        assertEquals("/lvweb/api/cards/a b", r.getPathInfo());
        assertEquals("x=1", r.getQueryString());
        assertEquals("http://h:1/lvweb/api/cards/a%20b?x=1", r.getRequestURL().toString());
    }
}
