/*
 * Stands in for the engine's host of the LiveView server. The engine runs the operator
 * com.melnodor.liveview.engine.LVServerAdapter, and that starts the server; this launcher does the
 * host's part and no more:
 *
 *   java -Dliveview.project.home=<folder of .lvconf files> [-Dliveview.port=10080] [-D...]
 *        -cp <classpath> com.melnodor.sb.host.RunServer
 *
 * It constructs the adapter in a container, typechecks and initialises it, resumes it (the adapter
 * then starts the server), sends one tuple to its input port (the engine's signal that it runs;
 * the adapter then sets the server STARTED and sends {"Succeeded":true} or false, printed as
 * "out0 ..."), and shuts the adapter down when the process is stopped (a JVM shutdown hook) or the
 * engine is shut down (StreamBaseAdminClient.shutdown). Settings are system properties, as the
 * engine's node passes them on; the node's security configuration names the realm of its internal
 * connections (liveview.security.auth.realm-internal), "anonymous" when none is given; the
 * engine's data area (com.tibco.ep.dtm.engine.data.area), where the server looks for the project's
 * own sbd.sbconf, is the project folder unless given. It logs at
 * INFO unless a logback configuration file is given (-Dlogback.configurationFile).
 */
package com.melnodor.sb.host;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.PlainEngine;
import com.melnodor.sb.operator.Container;
import com.melnodor.sb.operator.Operator;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RunServer {
    public static final String ADAPTER = "com.melnodor.liveview.engine.LVServerAdapter";
    private static final Schema INPUT = new Schema(null, new Schema.Field("ready", CompleteDataType.forBoolean()));

    private final Container container;

    /** The adapter, constructed; what it sends goes to output. */
    public RunServer(Container.Listener output) throws ReflectiveOperationException {
        container = new Container(null, "LVServerAdapter", output);
        container.create(Class.forName(ADAPTER).asSubclass(Operator.class));
    }

    /** Typecheck, init, resume, then the one input tuple. */
    public void start() throws Exception {
        if (System.getProperty("liveview.security.auth.realm-internal") == null) {
            System.setProperty("liveview.security.auth.realm-internal", "anonymous");
        }
        if (System.getProperty("com.tibco.ep.dtm.engine.data.area") == null) {
            System.setProperty("com.tibco.ep.dtm.engine.data.area", new File(System.getProperty("liveview.project.home", ".")).getAbsolutePath());
        }
        container.setInputSchemas(List.of(INPUT));
        container.typecheck();
        container.init();
        container.start();
        Tuple ready = INPUT.createTuple();
        ready.setBoolean(0, true);
        container.process(0, ready);
    }

    /** Shuts the adapter (and so the server) down. */
    public void stop() throws InterruptedException {
        container.stop();
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("logback.configurationFile") == null) {
            Operator.setLogLevel(LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME), Operator.LogLevel.INFO);
        }
        RunServer host = new RunServer((port, tuple) -> {
            try {
                System.out.println("out" + port + " " + Rows.toJson(tuple));
            } catch (Exception e) {
                System.out.println("error " + e);
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "RunServer-shutdown"));
        host.start();
        PlainEngine.awaitShutdown();
        System.exit(0);
    }
}
