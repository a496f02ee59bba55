/*
 * The plain in-process engine that the engine client stand-ins reach (there is no engine process
 * here). It hosts no application: it has the engine's own "system" container, whose output stream
 * "system.control" carries container events, and an empty "default" container; it has no input
 * streams and no tables. It answers at any port of this host, and stops when an admin client shuts
 * it down (its host then ends the process, see awaitShutdown).
 */
package com.melnodor.sb.client;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public final class PlainEngine {
    static final String SYSTEM = "system";
    static final String DEFAULT = "default";
    private static final PlainEngine ENGINE = new PlainEngine();

    private final List<String> containers = List.of(DEFAULT, SYSTEM);
    private final Map<String, StreamProperties> streams = new LinkedHashMap<>();
    private final Set<StreamBaseClient> clients = ConcurrentHashMap.newKeySet();
    private final CountDownLatch stopped = new CountDownLatch(1);

    private PlainEngine() {
        Schema control = new Schema("control",
                new Schema.Field("subsystem", CompleteDataType.forString()),
                new Schema.Field("id", CompleteDataType.forInt()),
                new Schema.Field("param0", CompleteDataType.forString()),
                new Schema.Field("param1", CompleteDataType.forString()));
        streams.put("system.control", new StreamProperties(SYSTEM, "control", control, false));
    }

    /** Blocks until the engine is shut down (by StreamBaseAdminClient.shutdown). */
    public static void awaitShutdown() throws InterruptedException {
        ENGINE.stopped.await();
    }

    static PlainEngine connect(StreamBaseURI uri, StreamBaseClient client) throws StreamBaseException {
        if (!isLocal(uri.getHost())) {
            throw new StreamBaseException("Cannot connect to " + uri.safeString() + ": no engine on that host");
        }
        if (ENGINE.stopped.getCount() == 0) {
            throw new StreamBaseException("Cannot connect to " + uri.safeString() + ": the engine has shut down");
        }
        if (client != null) {
            ENGINE.clients.add(client);
        }
        return ENGINE;
    }

    private static boolean isLocal(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || java.net.NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }

    void disconnect(StreamBaseClient client) {
        clients.remove(client);
    }

    /** A stream by its full name ("container.name") or by its name in the default container. */
    StreamProperties stream(String name) throws StreamBaseException {
        StreamProperties sp = streams.get(name);
        if (sp == null) {
            sp = streams.get(DEFAULT + "." + name);
        }
        if (sp == null) {
            throw new StreamBaseException("Stream " + name + " does not exist");
        }
        return sp;
    }

    void enqueue(StreamProperties stream, Tuple tuple) throws StreamBaseException {
        StreamProperties sp = stream(stream.getPath());
        if (!sp.isInputStream()) {
            throw new StreamBaseException("Stream " + sp.getPath() + " is not an input stream");
        }
        if (!sp.getSchema().sameFieldTypes(tuple.getSchema())) {
            throw new StreamBaseException("Stream " + sp.getPath() + " does not take " + tuple.getSchema());
        }
    }

    String[] listEntities(EntityType type) {
        List<String> names = new ArrayList<>();
        if (type == EntityType.CONTAINER) {
            names.addAll(containers);
        } else if (type == EntityType.INPUT_STREAMS || type == EntityType.OUTPUT_STREAMS) {
            for (StreamProperties sp : streams.values()) {
                if (sp.isInputStream() == (type == EntityType.INPUT_STREAMS)) {
                    names.add(sp.getPath());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    String describe(String name) throws StreamBaseException {
        throw new StreamBaseException(name + " is not a table of this engine");
    }

    String[] status() {
        return new String[] { "engine: plain, in-process", "containers: " + String.join(" ", containers),
                "clients: " + clients.size() };
    }

    void shutdown() {
        for (StreamBaseClient client : new ArrayList<>(clients)) {
            client.engineStopped();
        }
        clients.clear();
        stopped.countDown();
    }
}
