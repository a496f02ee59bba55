package com.melnodor.liveview.server.table.publisher;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.sb.Tuple;

/**
 * TabPup interface provides support for ContainerPersistor APIs to be implemented by underlying data store
 *
 */

public interface TablePublisher {

	/**
	 * Writes one tuple under the given id; the predicate and delete flag carry the CQS data-update
	 * options. Store-less implementations throw UnsupportedOperationException instead.
	 */
	void upsert(final Long id, final String CQSDataUpdatePredicate, final Boolean CQSDelete, Tuple tuple) throws LiveViewException;
	
	/**
	 * Used for getting last-published-id.
	 * This function enables the client to recover last-publisher-id.
	 * @return
	 * @throws LiveViewException
	 */
	Long getLastPublishedId() throws LiveViewException;
	
	/**
	 * Close underlying connection
	 * @throws LiveViewException
	 */
	void close() throws LiveViewException;
	
	/**
	 * Given a table with a publisher in the dataflow graph, client could specify the name of publisher container when to send the data to
	 * Users can use {@link #getName()} to retrieve the container's name
	 * @return serializable string that user specifies to identify the data update container for publisher (that provides with data updated to a table) 
	 */
	String getName();
}
