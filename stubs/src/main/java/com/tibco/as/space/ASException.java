/*
 * Stand-in for the data grid's checked exception.
 */
package com.tibco.as.space;

public class ASException extends Exception {
    private static final long serialVersionUID = 1L;

    public ASException(String message) { super(message); }
}
