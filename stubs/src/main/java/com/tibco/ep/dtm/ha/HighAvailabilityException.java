/*
 * Stand-in for the high availability configuration's exception.
 */
package com.tibco.ep.dtm.ha;

public class HighAvailabilityException extends Exception {
    private static final long serialVersionUID = 1L;

    public HighAvailabilityException(String message) {
        super(message);
    }
}
