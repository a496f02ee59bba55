/*
 * Stand-in for the engine's access to a table of the application, as the host hands it to an
 * operator (Operator.getTableAccessor).
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;

public interface TableAccessor {

    /** The number of rows; the flag is the engine's, the tables of this host count alike either way. */
    long size(boolean flag);

    Schema getSchema();
}
