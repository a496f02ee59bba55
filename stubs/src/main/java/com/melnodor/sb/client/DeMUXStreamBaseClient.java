/*
 * Stand-in for the engine's client that hands each subscribed stream's tuples to its own listener,
 * on a thread of its own, over one connection to the plain in-process engine.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.EntityType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeMUXStreamBaseClient {
    private static final Logger LOG = LoggerFactory.getLogger(DeMUXStreamBaseClient.class);

    /** Receives the tuples of one subscription. */
    public interface DequeueListener {
        void consume(DequeueResult result);

        void connectionClosed();
    }

    private final StreamBaseClient client;
    private final Map<String, DequeueListener> listeners = new ConcurrentHashMap<>();
    private final Map<String, StreamProperties> streams = new ConcurrentHashMap<>();

    public DeMUXStreamBaseClient(StreamBaseURI uri) throws StreamBaseException {
        client = new StreamBaseClient(uri);
        Thread t = new Thread(this::dispatch, "DeMUXStreamBaseClient");
        t.setDaemon(true);
        t.start();
    }

    private void dispatch() {
        try {
            while (true) {
                DequeueResult r = client.dequeue(100);
                if (r.getStatus() == DequeueResult.CLOSED) {
                    break;
                }
                DequeueListener l = r.getStatus() == DequeueResult.GOOD ? listeners.get(r.getStreamName()) : null;
                if (l != null) {
                    l.consume(r);
                }
            }
        } catch (StreamBaseException e) {
            LOG.debug("dequeue failed", e);
        }
        listeners.values().forEach(DequeueListener::connectionClosed);
    }

    /** Subscribes to a stream under a logical name (the stream's name when null). */
    public StreamProperties subscribe(String stream, String logicalName, String predicate, DequeueListener listener)
            throws StreamBaseException {
        String name = logicalName == null ? client.getStreamProperties(stream).getPath() : logicalName;
        StreamProperties sp = client.subscribe(stream, name, predicate);
        listeners.put(name, listener);
        streams.put(name, sp);
        return sp;
    }

    public void unsubscribe(String logicalName) throws StreamBaseException {
        listeners.remove(logicalName);
        StreamProperties sp = streams.remove(logicalName);
        if (sp != null && !streams.containsValue(sp)) {
            client.unsubscribe(sp);
        }
    }

    public void unsubscribe(StreamProperties stream) throws StreamBaseException {
        for (Map.Entry<String, StreamProperties> e : streams.entrySet()) {
            if (e.getValue().equals(stream)) {
                listeners.remove(e.getKey());
                streams.remove(e.getKey());
            }
        }
        client.unsubscribe(stream);
    }

    public String[] listEntities(EntityType type, int flags) throws StreamBaseException {
        return client.listEntities(type, flags);
    }

    /** The XML description of a table of the engine. */
    public String describe(String name) throws StreamBaseException {
        return client.describe(name);
    }

    public void close() throws StreamBaseException {
        client.close();
    }
}
