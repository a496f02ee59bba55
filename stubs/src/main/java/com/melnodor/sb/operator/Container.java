/*
 * Stand-in for the engine's container of an operator: it does the host's part of the life cycle
 * of one operator (construct, bean properties by its BeanInfo, input schemas, typecheck, init,
 * runnables on threads, tuples, shutdown) and hands what the operator sends to a listener.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.host.Rows;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Container {
    static final String DEFAULT = "default";

    /** Receives each tuple an operator sends, already copied; called from any thread. */
    public interface Listener {
        void output(int port, Tuple tuple);
    }

    final String containerName;
    final String name;
    final Map<String, TableAccessor> tables = new HashMap<>();
    volatile boolean running;
    private final Listener listener;
    private final List<Thread> threads = new ArrayList<>();
    private Operator operator;
    private int outputPorts = -1;

    public Container(String containerName, String name, Listener listener) {
        this.containerName = containerName == null ? DEFAULT : containerName;
        this.name = name;
        this.listener = listener;
    }

    /** Constructs the operator with its no-argument constructor, hosted here. */
    public Operator create(Class<? extends Operator> type) throws ReflectiveOperationException {
        Operator.CONSTRUCTING.set(this);
        try {
            operator = type.getDeclaredConstructor().newInstance();
        } finally {
            Operator.CONSTRUCTING.remove();
        }
        return operator;
    }

    /** Sets a property that the operator's BeanInfo names, from its text form. */
    public void setProperty(String property, String text) throws Exception {
        BeanInfo info = Introspector.getBeanInfo(operator.getClass(), Operator.class);
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            if (pd.getName().equals(property) && pd.getWriteMethod() != null) {
                Class<?> type = pd.getPropertyType();
                if (pd instanceof SBExpressionPropertyDescriptor && text.length() > 1
                        && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"))) {
                    text = text.substring(1, text.length() - 1);
                }
                pd.getWriteMethod().invoke(operator, valueOf(type, text));
                return;
            }
        }
        throw new IntrospectionException(operator.getClass().getName() + " has no property " + property);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object valueOf(Class<?> type, String text) throws StreamBaseException {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text.trim());
        } else if (type == Schema.class) {
            return Rows.parseSchema(text);
        }
        throw new StreamBaseException("cannot set a property of type " + type.getName());
    }

    public void addTable(String tableName, TableAccessor table) {
        tables.put(tableName, table);
    }

    /** The schemas of the streams connected to the input ports, port 0 first. */
    public void setInputSchemas(List<Schema> schemas) {
        operator.inputSchemas = schemas.toArray(new Schema[0]);
    }

    /** Typechecks the operator; every output port must then have a schema. */
    public void typecheck() throws TypecheckException {
        operator.outputSchemas.clear();
        operator.typecheck();
        outputPorts = operator.getPortCounts().getOutputPortCount();
        for (int port = 0; port < outputPorts; port++) {
            if (operator.getOutputSchema(port) == null) {
                throw new TypecheckException(name + ": output port " + port + " has no schema");
            }
        }
    }

    public int getOutputPortCount() {
        return outputPorts;
    }

    public Schema getOutputSchema(int port) {
        return operator.getOutputSchema(port);
    }

    public void init() throws StreamBaseException {
        operator.init();
    }

    /** Starts the runnables the operator registered, then resumes it. */
    public void start() throws Exception {
        running = true;
        for (Runnable r : operator.runnables) {
            start(r);
        }
        operator.resume();
    }

    synchronized void start(Runnable runnable) {
        Thread t = new Thread(runnable, name + "-" + threads.size());
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    /** Hands a tuple to an input port; its schema must be that of the port. */
    public void process(int port, Tuple tuple) throws StreamBaseException {
        Schema expected = operator.getInputSchema(port);
        if (expected == null || !expected.sameFieldTypes(tuple.getSchema())) {
            throw new StreamBaseException("input port " + port + " of " + name + " does not take " + tuple.getSchema());
        }
        operator.processTuple(port, tuple);
    }

    /** Stops the runnables (shouldRun() turns false), waits for them, then shuts the operator down. */
    public void stop() throws InterruptedException {
        running = false;
        List<Thread> started;
        synchronized (this) {
            started = new ArrayList<>(threads);
        }
        for (Thread t : started) {
            t.join(5000);
        }
        operator.shutdown();
    }

    void output(Operator op, int port, Tuple tuple) throws StreamBaseException {
        int ports = outputPorts >= 0 ? outputPorts : op.getPortCounts().getOutputPortCount();
        Schema schema = op.getOutputSchema(port);
        if (port < 0 || port >= ports) {
            throw new StreamBaseException(name + " has no output port " + port);
        }
        if (schema != null && !schema.sameFieldTypes(tuple.getSchema())) {
            throw new StreamBaseException("output port " + port + " of " + name + " does not take " + tuple.getSchema());
        }
        listener.output(port, tuple);
    }
}
