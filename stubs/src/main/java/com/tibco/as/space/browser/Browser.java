/*
 * Stand-in for the data grid's browser: the tuples of a space that a filter selected, one at a
 * time (a TAKE browser removes each from the space as it goes).
 */
package com.tibco.as.space.browser;

import com.tibco.as.space.ASException;
import com.tibco.as.space.Tuple;

import java.util.Iterator;
import java.util.function.Consumer;

public final class Browser {
    private final Iterator<Tuple> tuples;
    private final Consumer<Tuple> onNext;
    private final boolean partial;
    private boolean stopped;

    public Browser(Iterator<Tuple> tuples, Consumer<Tuple> onNext, boolean partial) {
        this.tuples = tuples;
        this.onNext = onNext;
        this.partial = partial;
    }

    /** The next tuple, or null when there are no more. */
    public Tuple next() throws ASException {
        if (stopped || !tuples.hasNext()) {
            return null;
        }
        Tuple t = tuples.next();
        onNext.accept(t);
        return t;
    }

    /** True when the query limit cut the result short. */
    public boolean isPartialResult() { return partial; }

    public void stop() throws ASException { stopped = true; }
}
