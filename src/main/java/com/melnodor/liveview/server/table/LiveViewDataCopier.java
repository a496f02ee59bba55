package com.melnodor.liveview.server.table;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Data copying from a source tuple into a destination tuple.
 */
public interface LiveViewDataCopier {
	/**
	 * Writes the fields of tup into dest, which the caller supplies.
	 */
	public void copyTuple(Tuple tup, Tuple dest) throws StreamBaseException;
}
