/*
 * Writes LiveView tuples into a single ActiveSpaces space. The constructor builds one copier from
 * the table's schema, space definition and field name map, and upsert reuses it to convert each
 * tuple before removing or storing it. Any failure is logged and rethrown as a LiveViewException.
 */
package com.melnodor.liveview.server.table.plugin.activespaces;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Tuple;
import com.tibco.as.space.Space;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes LiveView tuples into an ActiveSpaces space by converting each one through
 * ASTupleCopier.
 */
public class ActiveSpacesTablePublisher implements TablePublisher {
	static final Logger LOG = LoggerFactory.getLogger(ActiveSpacesTablePublisher.class);

	private final String publisherName;
	private ASTupleCopier asTupleCopier;
	private Space space;

	public ActiveSpacesTablePublisher(ActiveSpacesTable activeSpacesTable, String publisherName, Space space) throws LiveViewException {
		this.publisherName = publisherName;
		this.space = space;
		// The copier is built once from the table's schema, space definition and field name map,
		// and reused for every tuple.
		asTupleCopier = new ASTupleCopier(activeSpacesTable.getTableSchema(), activeSpacesTable.getSpaceDef(),
				activeSpacesTable.getFieldNameMap());

	}

	@Override
	public void upsert(Long id, String CQSDataUpdatePredicate, Boolean CQSDelete, Tuple tuple) throws LiveViewException {
		try {
			com.tibco.as.space.Tuple asTuple = asTupleCopier.copy(tuple);
			// Only an explicit TRUE removes the matching entry with take; null or FALSE stores the
			// tuple with put.
			if (Boolean.TRUE.equals(CQSDelete)) {
				space.take(asTuple);
			} else {
				space.put(asTuple);
			}
		} catch (Exception e) {
			// The log line holds only the tuple's text; the cause travels in the thrown exception.
			final String msg = "Error trying to publish tuple: " + tuple;
			LOG.error(msg);
			throw LiveViewExceptionType.error(e);
		}

	}

	@Override
	public String getName() {
		return publisherName;
	}

	@Override
	public Long getLastPublishedId() throws LiveViewException {
		// No published id is tracked, so this is always null.
		return null;
	}

	@Override
	public void close() {
	}
}
