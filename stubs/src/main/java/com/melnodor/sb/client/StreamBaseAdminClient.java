/*
 * Stand-in for the engine's administration client: lists the entities of the plain in-process
 * engine (PlainEngine) and shuts it down.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.EntityType;
import com.melnodor.sb.StreamBaseException;

public class StreamBaseAdminClient {
    private final PlainEngine engine;

    public StreamBaseAdminClient(StreamBaseURI uri) throws StreamBaseException {
        this.engine = PlainEngine.connect(uri, null);
    }

    /** Lists entities of a type named as on the command line: "container", "input-streams"... */
    public String[] listEntities(String type, int flags) throws StreamBaseException {
        String name = type.toUpperCase().replace('-', '_');
        for (EntityType t : EntityType.values()) {
            if (t.name().equals(name) || t.name().equals(name + "S") || t.name().startsWith(name + "_")) {
                return engine.listEntities(t);
            }
        }
        throw new StreamBaseException("Unknown entity type " + type);
    }

    /** An administration connection holds nothing in this process. */
    public void close() throws StreamBaseException {
    }

    public void shutdown() throws StreamBaseException {
        engine.shutdown();
    }
}
