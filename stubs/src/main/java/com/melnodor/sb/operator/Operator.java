/*
 * Stand-in for the engine's operator base class. A host (Container) constructs the operator, sets
 * its bean properties, gives it its input schemas, calls typecheck() and init(), runs the
 * runnables it registers on threads, hands it tuples and finally calls shutdown(). sendOutput
 * copies the tuple and hands the copy to the host. getLogger(), getName() and getContainerName()
 * already work inside the constructor.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Operator {

    public enum LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }

    public enum IconKind { CANVAS_OVERLAY_ICON, PALETTE_ICON_LARGE, PALETTE_ICON_SMALL }

    /** A typecheck error that names the property at fault. */
    public static class PropertyTypecheckException extends TypecheckException {
        private static final long serialVersionUID = 1L;

        public PropertyTypecheckException(Operator op, String property, String message) {
            super(op.getName() + ": property " + property + ": " + message);
        }

        public PropertyTypecheckException(Operator op, String message, Throwable cause) {
            super(op.getName() + ": " + message, cause);
        }

        public PropertyTypecheckException(Operator op, String property, String message, Throwable cause) {
            super(op.getName() + ": property " + property + ": " + message, cause);
        }
    }

    /** An object the operators of a container share through its SharedObjectManager. */
    public interface SharedObject {
        void startObject() throws StreamBaseException;

        void resumeObject() throws StreamBaseException;

        void suspendObject() throws StreamBaseException;

        void shutdownObject() throws StreamBaseException;
    }

    /**
     * The objects the operators of a container share, by key: one manager per container name,
     * kept while the process runs. An object registered is started and resumed (the container
     * runs); one removed is shut down.
     */
    public static class SharedObjectManager {
        private static final Map<String, SharedObjectManager> MANAGERS = new java.util.concurrent.ConcurrentHashMap<>();
        private final Map<Object, SharedObject> objects = new java.util.concurrent.ConcurrentHashMap<>();

        public SharedObject getSharedObject(Object key) {
            return objects.get(key);
        }

        public void registerSharedObject(Object key, SharedObject object) throws StreamBaseException {
            object.startObject();
            object.resumeObject();
            objects.put(key, object);
        }

        public void removeSharedObject(Object key) throws StreamBaseException {
            SharedObject object = objects.remove(key);
            if (object != null) {
                object.shutdownObject();
            }
        }
    }

    /** What the container's run time offers an operator. */
    public static class RuntimeEnvironment {
        private final String containerName;

        RuntimeEnvironment(String containerName) {
            this.containerName = containerName;
        }

        public SharedObjectManager getSharedObjectManager() {
            return SharedObjectManager.MANAGERS.computeIfAbsent(containerName, n -> new SharedObjectManager());
        }

        /** The engine server the container runs in. */
        public Object xxgetInternalServerInstance() {
            return com.melnodor.sb.sbd.StreamBaseServer.getInstance();
        }
    }

    /** The container that constructs an operator on this thread (see Container.create). */
    static final ThreadLocal<Container> CONSTRUCTING = new ThreadLocal<>();

    final Container container;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private PortCounts portHints = new PortCounts(1, 1);
    Schema[] inputSchemas = new Schema[0];
    final Map<Integer, Schema> outputSchemas = new HashMap<>();
    final List<Runnable> runnables = new ArrayList<>();

    protected Operator() {
        container = CONSTRUCTING.get();
    }

    public abstract void typecheck() throws TypecheckException;

    public void init() throws StreamBaseException {
    }

    public void resume() throws Exception {
    }

    public void shutdown() {
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    }

    public Logger getLogger() {
        return logger;
    }

    public String getName() {
        return container == null ? getClass().getSimpleName() : container.name;
    }

    public String getContainerName() {
        return container == null ? Container.DEFAULT : container.containerName;
    }

    /** container.name, e.g. "default.LastGoodRecordController" */
    public String getFullyQualifiedName() {
        return getContainerName() + "." + getName();
    }

    public void setPortHints(int inputPorts, int outputPorts) {
        portHints = new PortCounts(inputPorts, outputPorts);
    }

    public PortCounts getPortCounts() throws TypecheckException {
        return portHints;
    }

    /** Display names serve only an operator designer, which the stand-in has not: not kept. */
    public void setDisplayName(String displayName) {
    }

    public void setShortDisplayName(String shortDisplayName) {
    }

    public URL getIconResource(IconKind kind) {
        return null;
    }

    // ---- typecheck

    public void requireInputPortCount(int count) throws TypecheckException {
        if (inputSchemas.length != count) {
            throw new TypecheckException(getName() + " needs " + count + " input port(s), but " + inputSchemas.length
                    + " are connected");
        }
    }

    /** @return the schema of the stream connected to the port, or null when none is */
    public Schema getInputSchema(int port) {
        return port >= 0 && port < inputSchemas.length ? inputSchemas[port] : null;
    }

    public Schema setOutputSchema(int port, Schema schema) {
        outputSchemas.put(port, schema);
        return schema;
    }

    public Schema getOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    public Schema getRuntimeOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    // ---- running

    /** The host starts each registered runnable on its own thread once the operator runs. */
    public void registerRunnable(Runnable runnable, boolean mayBlock) {
        runnables.add(runnable);
        if (container != null && container.running) {
            container.start(runnable);
        }
    }

    /** True while the host runs the operator; runnables loop on it. */
    public boolean shouldRun() {
        return container != null && container.running;
    }

    /** Hands a copy of the tuple to the host, from any thread. */
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        if (container == null) {
            throw new StreamBaseException(getName() + " is not hosted, it has nowhere to send output");
        }
        container.output(this, port, copy(tuple));
    }

    public void sendOutputAsync(int port, Tuple tuple) throws StreamBaseException {
        sendOutput(port, tuple);
    }

    public RuntimeEnvironment getRuntimeEnvironment() {
        return new RuntimeEnvironment(getContainerName());
    }

    /** The host's table of that name; an unknown table is refused. */
    public TableAccessor getTableAccessor(String name) throws StreamBaseException {
        TableAccessor table = container == null ? null : container.tables.get(name);
        if (table == null) {
            throw new StreamBaseException("Unknown table: " + name);
        }
        return table;
    }

    /** A resource beside the operator's class or on the class path. */
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            in = getClass().getClassLoader().getResourceAsStream(name);
        }
        if (in == null) {
            throw new ResourceNotFoundException("Resource not found: " + name);
        }
        return in;
    }

    /** Sets the level of a logback logger; other logging back ends are refused. */
    public static void setLogLevel(Logger logger, LogLevel level) throws StreamBaseException {
        if (!(logger instanceof ch.qos.logback.classic.Logger)) {
            throw new StreamBaseException("cannot set the level of logger " + logger.getName());
        }
        ((ch.qos.logback.classic.Logger) logger).setLevel(ch.qos.logback.classic.Level.toLevel(level.name()));
    }

    /** A deep copy: nested tuples and lists are copied too. */
    static Tuple copy(Tuple tuple) throws TupleException {
        Tuple copy = tuple.getSchema().createTuple();
        for (Schema.Field f : tuple.getSchema()) {
            copy.setField(f, copyValue(tuple.getField(f)));
        }
        return copy;
    }

    private static Object copyValue(Object value) throws TupleException {
        if (value instanceof Tuple) {
            return copy((Tuple) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(copyValue(o));
            }
            return list;
        }
        return value;
    }
}
