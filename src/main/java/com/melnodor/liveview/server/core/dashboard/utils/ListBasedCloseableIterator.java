/*
 * Adapts a List to CloseableIterator, creating the list's iterator lazily on the first hasNext
 * call. Calling next before any hasNext, or after close, throws IllegalStateException, so callers
 * must call hasNext first. close only drops the iterator, so a later hasNext starts again from the
 * beginning of the list.
 */
package com.melnodor.liveview.server.core.dashboard.utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * CloseableIterator based upon Iterator found in List.iterator
 * 
 * @param <T>
 */
public class ListBasedCloseableIterator<T> implements CloseableIterator<T> {

    private List<T> list;

    private Iterator<T> iterator;

    /**
     *
     * @param list - non-<code>null</code> <code>List</code>
     */
    public ListBasedCloseableIterator(List<T> list) {
        this.list = list;
    }

    public boolean hasNext() throws IOException {
        if (iterator == null) {
            iterator = list.iterator();
        }
        return iterator.hasNext();
    }

    public T next() throws IOException {
        if (iterator == null) {
            throw new IllegalStateException("Iterator cannot be null");
        }
        return iterator.next();
    }

    public void close() throws IOException {
        // will be GC'd
        iterator = null;
    }

}
