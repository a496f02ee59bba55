/*
 * Stand-in for the transactional memory's shutdown hooks: objects deleted when this JVM exits.
 */
package com.kabira.platform;

public class Shutdown {

    public static void deleteOnExit(Object object) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ManagedObject.delete(object)));
    }
}
