/*
 * Stand-in for the engine's receiver of the rows a prepared table query finds.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

public interface RowConsumer {
    void consume(Tuple row) throws StreamBaseException;
}
