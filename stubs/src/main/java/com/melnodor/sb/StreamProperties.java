/*
 * Stand-in for the engine's description of a stream: its container, name and schema, as an
 * engine client sees it.
 */
package com.melnodor.sb;

public class StreamProperties {
    private final String containerName;
    private final String name;
    private final Schema schema;
    private final boolean input;

    public StreamProperties(String containerName, String name, Schema schema, boolean input) {
        this.containerName = containerName;
        this.name = name;
        this.schema = schema;
        this.input = input;
    }

    public Schema getSchema() { return schema; }
    public String getName() { return name; }
    public String getContainerName() { return containerName; }
    /** The full name, container first: "default.Orders.DataIn". */
    public String getPath() { return containerName + "." + name; }
    public boolean isInputStream() { return input; }

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamProperties && ((StreamProperties) o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() { return getPath().hashCode(); }

    @Override
    public String toString() { return getPath(); }
}
