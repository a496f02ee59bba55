/*
 * Wraps another CloseableIterator and passes each element through a Visitor, which may transform
 * the element or return null to drop it. hasNext pulls from the base iterator until the visitor
 * yields a non-null result, then buffers it. next hands over and clears that buffer, so it returns
 * null unless hasNext was called and returned true.
 */
package com.melnodor.liveview.server.core.dashboard.utils;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

import java.io.IOException;

public class VisitableCloseableIterator<T extends BaseModel> implements CloseableIterator<T> {

    @FunctionalInterface
    public static interface Visitor<T extends BaseModel> {
        T visit(T model) throws IOException;

    }

    private CloseableIterator<T> baseIterator;

    private Visitor<T> visitor;

    private T next;

    public VisitableCloseableIterator(CloseableIterator<T> baseIterator, Visitor<T> visitor) {
        this.baseIterator = baseIterator;
        this.visitor = visitor;
    }

    public boolean hasNext() throws IOException {
        while (next == null && baseIterator.hasNext()) {
            next = visitor.visit(baseIterator.next());
        }
        return next != null;
    }

    public T next() throws IOException {
        T curr = next;
        next = null;
        return curr;
    }

    public void close() throws IOException {
        baseIterator.close();
    }

}
