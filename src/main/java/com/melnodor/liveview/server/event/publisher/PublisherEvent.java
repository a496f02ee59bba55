/*
 * Base for events tied to one publisher on one table. The event source is the contextual ID
 * derived from both names, and the binary form appends both names after the type key. Subclasses
 * route themselves to a PubListener through dispatch.
 */
package com.melnodor.liveview.server.event.publisher;

import com.melnodor.liveview.server.event.AbstractEvent;
import com.melnodor.liveview.server.event.OutgoingEventNotifier;
import com.melnodor.liveview.server.event.publisher.listener.PubListener;
import com.melnodor.liveview.server.event.publisher.util.Util_Publisher;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.io.IOException;

public abstract class PublisherEvent extends AbstractEvent {

	private static final long serialVersionUID = -3148438158647878781L;
	private String publisherName;
	private String tableName;
	private String contextualIdentifier; 

	public PublisherEvent(final String publisherName, final String tableName, final byte binaryTypeKey, final String jsonEventType) {
		super(Util_Publisher.getContextualID(publisherName, tableName), binaryTypeKey,jsonEventType);
		this.publisherName = publisherName;
		this.tableName = tableName;
	}
	
	/**
	 * Double dispatch: each subclass calls the listener callback for its own type.
	 */
	public abstract void dispatch(final PubListener listener);

	@Override
	public void toBin(final ByteOrderedDataOutput tupleOut, final ByteOrderedDataOutput nonTupleOut) throws IOException {
		super.toBin(tupleOut, nonTupleOut);
		// Both names must be non-null here, since stringToBin calls getBytes on them.
		AbstractEvent.stringToBin(this.getpublisherName(), nonTupleOut);
		AbstractEvent.stringToBin(this.getTableName(), nonTupleOut);
	}
	
	@Override
	public void handleOutgoingRegisteration() {
		// NoOP
	}

	public String getpublisherName() {
		return publisherName;
	}
	
	public String getTableName() {
		return tableName;
	}

	public String getPublisherContextualID() {
		// Computed lazily and cached; the constructor leaves it null, and an empty value is
		// recomputed on each call.
		if(contextualIdentifier == null || contextualIdentifier.isEmpty())
			contextualIdentifier = Util_Publisher.getContextualID(publisherName, tableName);
		return contextualIdentifier;
	}
	
	@Override
	public void setHandler(OutgoingEventNotifier handler) {
		this.handler = handler;
	}
	
	@Override
	public OutgoingEventNotifier getHandler() {
		return this.handler;
	}
	
}
