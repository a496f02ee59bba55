/*
 * Stand-in for the engine client's exception for a URI that does not parse.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

public class URIException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public URIException(String message) { super(message); }
}
