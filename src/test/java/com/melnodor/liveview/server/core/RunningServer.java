package com.melnodor.liveview.server.core;

import com.melnodor.sb.host.RunServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the server once for every test class that extends with it, as the engine's host does
 * (RunServer, the example project, a free port), and stops it when all tests have run. Only one
 * server can run in a JVM.
 */
public final class RunningServer implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {
    private static RunServer host;
    private static int port;
    /** What the adapter reported: true when the server started. */
    static final BlockingQueue<Boolean> REPORTS = new LinkedBlockingQueue<>();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        synchronized (RunningServer.class) {
            if (host != null) {
                return;
            }
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Path out = Files.createTempDirectory("lv-out");
            System.setProperty("liveview.project.home", Path.of("examples/project/src/main/liveview").toAbsolutePath().toString());
            System.setProperty("liveview.project.out", out.toString());
            System.setProperty("liveview.port", String.valueOf(port));
            // The dashboard's template of new users' permissions.
            System.setProperty("liveview.web.template.principal", "template");
            // The engine's home holds liveview/server/lv-user-webapps (the dashboard /lvweb).
            System.setProperty("streambase.home", Path.of(RunServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
            // Alert actions (read at the start): the alert tests' Java actions may run, e-mail goes to a free port here,
            // below the ephemeral range, so that no connection takes it before the alert test's mail server binds it.
            System.setProperty("liveview.alert.execjava.class.whitelist.glob", "com.melnodor.liveview.server.alert.AlertRulesTest?*");
            System.setProperty("liveview.alert.email.smtpServer", "localhost");
            for (int smtp = 20025; System.getProperty("liveview.alert.email.smtpPort") == null; smtp++) {
                try (ServerSocket s = new ServerSocket(smtp)) {
                    System.setProperty("liveview.alert.email.smtpPort", String.valueOf(smtp));
                } catch (IOException busy) {
                    // the next one
                }
            }
            host = new RunServer((p, tuple) -> {
                try {
                    REPORTS.add(tuple.getBoolean("Succeeded"));
                } catch (Exception e) {
                    REPORTS.add(false);
                }
            });
            host.start();
            if (!Boolean.TRUE.equals(REPORTS.poll(120, TimeUnit.SECONDS))) {
                throw new IllegalStateException("the server did not start");
            }
            context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(RunningServer.class.getName(), this);
        }
    }

    @Override
    public void close() throws Exception {
        host.stop();
    }

    static int port() {
        return port;
    }

    /** GET of a path of the server, e.g. /lv/api/v1/tables. */
    static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
