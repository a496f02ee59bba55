package com.melnodor.liveview.server.core.dashboard.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * User defined iterator
 * 
 */
public interface CloseableIterator<E> extends Closeable {

    /**
     * Returns <tt>true</tt> if the iteration has more elements.
     * 
     * @throws IOException
     */
    boolean hasNext() throws IOException;

    /**
     * Call hasNext first; implementations here either throw or return null otherwise.
     */
    E next() throws IOException;

}
