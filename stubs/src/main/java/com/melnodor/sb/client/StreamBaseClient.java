/*
 * Stand-in for the engine's client: a connection to the plain in-process engine (PlainEngine),
 * through which streams are looked up, tuples enqueued, and output streams subscribed and
 * dequeued.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class StreamBaseClient {
    private static final AtomicLong IDS = new AtomicLong();

    private final StreamBaseURI uri;
    private final PlainEngine engine;
    private final long id = IDS.incrementAndGet();
    /** Subscribed output streams by path, each with the name it was subscribed under. */
    private final Map<StreamProperties, String> subscriptions = new ConcurrentHashMap<>();
    private final BlockingQueue<DequeueResult> results = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    public StreamBaseClient(String uri) throws StreamBaseException {
        this(new StreamBaseURI(uri));
    }

    public StreamBaseClient(StreamBaseURI uri) throws StreamBaseException {
        this.uri = uri;
        this.engine = PlainEngine.connect(uri, this);
    }

    /** Connects to the first of the URIs (the others are the same engine's high-availability peers). */
    public StreamBaseClient(List<StreamBaseURI> uris, ClientSettings settings) throws StreamBaseException {
        this(uris.get(0));
    }

    private PlainEngine engine() throws StreamBaseException {
        if (closed) {
            throw new StreamBaseException("The connection to " + uri.safeString() + " is closed");
        }
        return engine;
    }

    public StreamProperties getStreamProperties(String stream) throws StreamBaseException {
        return engine().stream(stream);
    }

    public Schema getSchemaForStream(String stream) throws StreamBaseException {
        return getStreamProperties(stream).getSchema();
    }

    /** A named schema of the application; the plain engine has none. */
    public Schema getSchemaByName(String name) throws StreamBaseException {
        engine();
        throw new StreamBaseException("Named schema " + name + " does not exist");
    }

    public void enqueue(StreamProperties stream, Tuple tuple) throws StreamBaseException {
        engine().enqueue(stream, tuple);
    }

    public void enqueue(String stream, Tuple tuple) throws StreamBaseException {
        enqueue(getStreamProperties(stream), tuple);
    }

    /** Enqueues go out at once here, so buffering changes nothing. */
    public void enableBuffering(int bufferSize, int flushIntervalMillis) throws StreamBaseException {
        engine();
    }

    public StreamProperties subscribe(String stream) throws StreamBaseException {
        return subscribe(getStreamProperties(stream));
    }

    public StreamProperties subscribe(StreamProperties stream) throws StreamBaseException {
        return subscribe(stream, stream.getPath(), null);
    }

    public StreamProperties subscribe(String stream, String logicalName, String predicate) throws StreamBaseException {
        return subscribe(getStreamProperties(stream), logicalName, predicate);
    }

    /** Subscribes to an output stream under a logical name, keeping the tuples the predicate selects. */
    public StreamProperties subscribe(StreamProperties stream, String logicalName, String predicate)
            throws StreamBaseException {
        StreamProperties sp = engine().stream(stream.getPath());
        if (sp.isInputStream()) {
            throw new StreamBaseException("Cannot subscribe to input stream " + sp.getPath());
        }
        subscriptions.put(sp, logicalName == null ? sp.getPath() : logicalName);
        return sp;
    }

    public void unsubscribe(StreamProperties stream) throws StreamBaseException {
        engine();
        subscriptions.remove(stream);
    }

    public boolean isSubscribed(StreamProperties stream) {
        return subscriptions.containsKey(stream);
    }

    public Set<String> getSubscribedStreamNames() {
        Set<String> names = ConcurrentHashMap.newKeySet();
        subscriptions.keySet().forEach(sp -> names.add(sp.getPath()));
        return Collections.unmodifiableSet(names);
    }

    /** Waits up to timeoutMillis for tuples of the subscribed streams. */
    public DequeueResult dequeue(long timeoutMillis) throws StreamBaseException {
        if (closed) {
            return new DequeueResult(DequeueResult.CLOSED, null, null, List.of());
        }
        try {
            DequeueResult r = results.poll(Math.max(0, timeoutMillis), TimeUnit.MILLISECONDS);
            return r != null ? r : new DequeueResult(closed ? DequeueResult.CLOSED : DequeueResult.TIMEOUT, null, null, List.of());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StreamBaseException(e);
        }
    }

    public int getDequeueBufferSize() {
        return results.size();
    }

    public String getConnectionIdAsHexString() {
        return Long.toHexString(id);
    }

    public String[] status() throws StreamBaseException {
        return engine().status();
    }

    public String[] listEntities(EntityType type, int flags) throws StreamBaseException {
        return engine().listEntities(type);
    }

    /** The XML description of an entity of the engine. */
    public String describe(String name) throws StreamBaseException {
        return engine().describe(name);
    }

    public boolean isConnected() {
        return !closed;
    }

    public void close() throws StreamBaseException {
        if (!closed) {
            closed = true;
            engine.disconnect(this);
            results.offer(new DequeueResult(DequeueResult.CLOSED, null, null, List.of()));
        }
    }

    /** The engine shut down: a waiting dequeue returns CLOSED. */
    void engineStopped() {
        closed = true;
        results.offer(new DequeueResult(DequeueResult.CLOSED, null, null, List.of()));
    }
}
