/*
 * Stands in for the engine's host: runs one operator (or one custom function) of an application
 * the way the engine would, on input rows read from a file, and prints what comes out of each
 * output port.
 *
 *   java -cp <classpath> com.melnodor.sb.host.RunOperator <operator class> [property=value ...]
 *        [--name name] [--container name] [--run milliseconds] < rows
 *   java -cp <classpath> com.melnodor.sb.host.RunOperator <class>.<static function> < rows
 *
 * An operator is constructed, its properties set (as its BeanInfo names them), typechecked
 * against the input schemas, initialised and started (its runnables run on threads); then the
 * rows go to its input ports and, --run milliseconds (default 1000) after the last one, it is shut
 * down. A function is called once per row, the row's fields being its arguments (or the row
 * itself when it takes one tuple). The rows file has one entry a line (see Rows for the forms):
 *
 *   schema <port> (<name> <type>, ...)    the schema of the stream on an input port
 *   table <name> (<name> <type>, ...)     a table handed to the operator (getTableAccessor)
 *   insert <table> {json}                 a row added to that table
 *   <port> {json}                         a tuple on that input port
 *   sleep <milliseconds>
 *   # a comment
 *
 * It prints "schema out<port> <schema>" after typecheck, "out<port> {json}" for each tuple sent,
 * "result <json>" for each function call and "error <message>" for what the operator rejects.
 * Operators log at INFO unless a logback configuration file is given (-Dlogback.configurationFile).
 */
package com.melnodor.sb.host;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.operator.Container;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunOperator {
    private final PrintStream out;
    private final Map<Integer, Schema> inputSchemas = new TreeMap<>();
    private final Map<String, TableAccessorImpl> tables = new HashMap<>();

    public RunOperator(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: RunOperator <operator class> [property=value ...] [--name n] [--container n]"
                    + " [--run ms] < rows,  or  RunOperator <class>.<function> < rows");
            System.exit(2);
        }
        if (System.getProperty("logback.configurationFile") == null) {
            Operator.setLogLevel(LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME), Operator.LogLevel.INFO);
        }
        System.exit(new RunOperator(System.out).run(args, new InputStreamReader(System.in)));
    }

    /** @return 0, or 1 when the operator could not be set up */
    public int run(String[] args, Reader rows) throws Exception {
        List<String[]> lines = new ArrayList<>();
        BufferedReader in = new BufferedReader(rows);
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] parts = line.split("\\s+", 3);
                if (parts[0].equals("schema")) {
                    inputSchemas.put(Integer.valueOf(parts[1]), Rows.parseSchema(parts[2]));
                } else if (parts[0].equals("table")) {
                    tables.put(parts[1], new TableAccessorImpl(Rows.parseSchema(parts[2])));
                } else {
                    lines.add(line.split("\\s+", 2));
                }
            }
        }
        Class<?> type;
        try {
            type = Class.forName(args[0]);
        } catch (ClassNotFoundException e) {
            int dot = args[0].lastIndexOf('.');
            return callFunction(Class.forName(args[0].substring(0, dot)), args[0].substring(dot + 1), lines);
        }
        return runOperator(type.asSubclass(Operator.class), args, lines);
    }

    private int runOperator(Class<? extends Operator> type, String[] args, List<String[]> lines) throws Exception {
        Map<String, String> options = new HashMap<>();
        Map<String, String> properties = new java.util.LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                options.put(args[i].substring(2), args[++i]);
            } else {
                properties.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
        }
        Container c = new Container(options.get("container"), options.getOrDefault("name", type.getSimpleName()),
                (port, tuple) -> print("out" + port, tuple));
        c.create(type);
        for (Map.Entry<String, String> p : properties.entrySet()) {
            c.setProperty(p.getKey(), p.getValue());
        }
        tables.forEach(c::addTable);
        List<Schema> schemas = new ArrayList<>();
        inputSchemas.forEach((port, schema) -> schemas.add(schema));
        c.setInputSchemas(schemas);
        try {
            c.typecheck();
        } catch (TypecheckException e) {
            out.println("typecheck failed: " + e.getMessage());
            return 1;
        }
        for (int port = 0; port < c.getOutputPortCount(); port++) {
            out.println("schema out" + port + " " + c.getOutputSchema(port));
        }
        c.init();
        c.start();
        for (String[] line : lines) {
            try {
                if (line[0].equals("sleep")) {
                    Thread.sleep(Long.parseLong(line[1]));
                } else if (line[0].equals("insert")) {
                    String[] row = line[1].split("\\s+", 2);
                    TableAccessorImpl t = tables.get(row[0]);
                    t.insert(Rows.parseTuple(t.getSchema(), row[1]));
                } else {
                    int port = Integer.parseInt(line[0]);
                    c.process(port, Rows.parseTuple(inputSchemas.get(port), line[1]));
                }
            } catch (Exception e) {
                out.println("error " + e);
            }
        }
        Thread.sleep(Long.parseLong(options.getOrDefault("run", "1000")));
        c.stop();
        return 0;
    }

    private synchronized void print(String what, Tuple tuple) {
        try {
            out.println(what + " " + Rows.toJson(tuple));
        } catch (Exception e) {
            out.println("error " + e);
        }
    }

    /** Calls a static function as an expression would: once per row, the row's fields as arguments. */
    private int callFunction(Class<?> type, String name, List<String[]> lines) throws Exception {
        boolean first = true;
        for (String[] line : lines) {
            Tuple row = Rows.parseTuple(inputSchemas.get(Integer.parseInt(line[0])), line[1]);
            Schema.Field[] fields = row.getSchema().getFields();
            Object[] args = new Object[fields.length];
            Method m = null;
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(name) && takes(candidate.getParameterTypes(), fields)) {
                    m = candidate;
                }
            }
            for (int i = 0; i < fields.length; i++) {
                args[i] = row.getField(i);
            }
            if (m == null) {
                m = type.getMethod(name, Tuple.class);
                args = new Object[] { row };
                fields = new Schema.Field[] { new Schema.Field("row", CompleteDataType.forTuple(row.getSchema())) };
            }
            CustomFunctionResolver resolver = m.getAnnotation(CustomFunctionResolver.class);
            if (first && resolver != null) {
                Class<?>[] types = new Class<?>[fields.length];
                Object[] argTypes = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    types[i] = CompleteDataType.class;
                    argTypes[i] = fields[i].getCompleteDataType();
                }
                out.println("returns " + type.getMethod(resolver.value(), types).invoke(null, argTypes));
            }
            first = false;
            try {
                out.println("result " + Rows.JSON.writeValueAsString(Rows.toNode(m.invoke(null, args))));
            } catch (InvocationTargetException e) {
                out.println("error " + e.getCause());
            }
        }
        return 0;
    }

    private static boolean takes(Class<?>[] params, Schema.Field[] fields) {
        if (params.length != fields.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(params[i]).wrap().returnType()
                    : params[i];
            if (!p.isAssignableFrom(Rows.javaType(fields[i].getCompleteDataType()))) {
                return false;
            }
        }
        return true;
    }
}
