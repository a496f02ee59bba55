/*
 * Extends the socket table publisher so it can also act as a publisher listener registered under a
 * configuration. It keeps the listener configuration and builds an identifier from the session id,
 * publisher name and table. On close, it first reports the kill exception to its own onException
 * handler and then always runs the parent close.
 */
package com.melnodor.liveview.server.core.session;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.server.event.OutgoingEventNotifier;
import com.melnodor.liveview.server.event.publisher.PubExceptionEvent;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.event.publisher.listener.PubListenerConfig;
import com.melnodor.liveview.server.table.publisher.TablePublisher;
import com.melnodor.sb.Schema;

import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SessionTablePublisher that is also configurable so it can be added to the publisher registry and act as a handler
 * for publisher exception events
 *
 */
public abstract class SessionTablePublisherAndHandler extends SessionTablePublisher implements PubListener, OutgoingEventNotifier {
	
	/**
	 * Kept here because the parent constructor receives the channel but does not store it.
	 */
	protected final AbstractSessionChannel sessionChannel;
	protected PubListenerConfig pubListenerConfig;
	private Logger logger = LoggerFactory.getLogger(SessionTablePublisherAndHandler.class);

	SessionTablePublisherAndHandler(long id, TablePublisher tablePublisher, AbstractSession session,
			AbstractSessionChannel sessionChannel, String tableName, Schema schema, ByteOrder order) {
		super(id, tablePublisher, session, sessionChannel, tableName, schema, order);
		this.sessionChannel = sessionChannel;
	}

	// PubListener methods
	@Override
	public boolean isClosed() {
		// Always reports open, so a registry relying on this flag never treats the listener as
		// closed.
		return false;
	}
	
	@Override
	public PubListener setPublisherConfig(PubListenerConfig publisherListenerConfig) throws LiveViewException {
		this.pubListenerConfig = publisherListenerConfig;
		// Returns this so callers can chain configuration onto the listener.
		return this;
	}
	
	@Override
	public PubListenerConfig getPublisherConfig()
			throws LiveViewException {
		return this.pubListenerConfig;
	}
	
	@Override
	public String getListenerIdentifier() {
		// The identifier is session id, publisher name and table joined by underscores, for
		// example 42_pub_Orders.
		return String.format("%s_%s_%s", getSession().getId(), getPublisher().getName(), getTable());
	}
	
	@Override
	public boolean equals(PubListener other) {
		// Two listeners count as equal when their identifiers match, regardless of configuration.
		return getListenerIdentifier().equals(other.getListenerIdentifier());
	}

	@Override
	public void close(LiveViewException exForKill) throws LiveViewException {
		// Any failure while raising the exception event is only logged, so super.close below still
		// runs.
		try {
			if(exForKill != null) {
				this.onException(new PubExceptionEvent(getPublisher().getName(), getTable(), exForKill));
			}
		}
		catch(Throwable e) {
			logger.warn("Exception while sending exception event on publisher listener {}:{}", getListenerIdentifier(), e.getMessage());
		}
		super.close(exForKill);
	}
}
