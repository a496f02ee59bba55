/*
 * Stand-in for the engine's error of its query language's parser.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;

public class SSQLException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public SSQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
