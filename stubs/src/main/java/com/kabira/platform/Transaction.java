/*
 * Stand-in for the transactional memory's transaction. execute() runs the block in this JVM, one
 * transaction at a time (a process-wide lock, so a transaction sees no other's half-done work);
 * a Rollback thrown by the block ends it with ROLLBACK. Changes are not undone: this stand-in
 * keeps no shadow copies. A transaction started inside another runs as part of it.
 */
package com.kabira.platform;

import java.util.concurrent.locks.ReentrantLock;

public abstract class Transaction {
    public enum Result { COMMIT, ROLLBACK }

    /** Thrown by a transaction's block to end it without committing. */
    public static class Rollback extends Exception {
        private static final long serialVersionUID = 1L;

        public Rollback() {
            super();
        }
    }

    private static final ReentrantLock LOCK = new ReentrantLock();
    private final String name;

    public Transaction(String name) {
        this.name = name;
    }

    protected abstract void run() throws Rollback;

    public final Result execute() {
        LOCK.lock();
        try {
            run();
            return Result.COMMIT;
        } catch (Rollback r) {
            return Result.ROLLBACK;
        } finally {
            LOCK.unlock();
        }
    }

    public static boolean isActive() {
        return LOCK.isHeldByCurrentThread();
    }

    /** The transaction already holds every object: refused only outside a transaction. */
    public static void writeLockObject(Object object) {
        if (!isActive()) {
            throw new IllegalStateException("no active transaction to lock " + object + " in");
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
