/*
 * Stand-in for the data grid's listener of a space: it implements the listener kinds
 * (PutListener, TakeListener, ExpireListener) whose events it wants.
 */
package com.tibco.as.space.listener;

public interface Listener {
}
