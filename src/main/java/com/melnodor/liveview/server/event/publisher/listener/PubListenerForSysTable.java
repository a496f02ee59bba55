/*
 * Listener that writes each publisher status event into the server's session publisher system
 * table for one cataloged table. The system table is looked up once the server has started and is
 * then cached in a static field shared by every instance; events that arrive earlier are dropped.
 * Its configuration is fixed, and its identity comes from the underlying table's name.
 */
package com.melnodor.liveview.server.event.publisher.listener;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.internal.protocol.jaxb.ServerState;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.event.publisher.PubExceptionEvent;
import com.melnodor.liveview.server.event.publisher.PubStatusEvent;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.ReliableTable;
import com.melnodor.liveview.server.table.system.SessionTablePublisherTable;
import com.melnodor.liveview.server.util.SpringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PubListenerForSysTable.
 */
public final class PubListenerForSysTable implements PubListener {

	/** The cataloged table. */
	private CatalogedTable catalogedTable;

	/** The underlying table. */
	private ReliableTable reliableTable;

	private final String FORMAT_FOR_SYS_PUB = "SYS_PUB_%s";
	/**
	 * Static, so the first successful lookup serves all instances; nothing here ever resets it.
	 */
	private static SessionTablePublisherTable sessionPublisherTable = null;

	Logger logger = LoggerFactory.getLogger(PubListenerForSysTable.class);

	/**
	 * Instantiates a new system table publisher listener.
	 *
	 * @param catalogedTable
	 *            the cataloged table
	 * @param underlyingTable
	 *            the underlying table
	 */
	public PubListenerForSysTable(CatalogedTable catalogedTable, ReliableTable underlyingTable) {
		super();
		this.catalogedTable = catalogedTable;
		this.reliableTable = underlyingTable;
	}

	@Override
	public void onEvent(final PubStatusEvent pubSE) {
		// The lookup is retried on each event until the server reports STARTED.
		if (sessionPublisherTable == null) {
			LiveViewServer lvServer = SpringUtil.getLiveViewServer();
			if ((lvServer != null) && (lvServer.getState() == ServerState.STARTED)) {
				sessionPublisherTable = SpringUtil.getLiveViewServer().getSessionTablePublisherTable();
			}
		}

		if (sessionPublisherTable != null) {
			sessionPublisherTable.update(pubSE.getpublisherName(), catalogedTable, pubSE.getLastPublishedSN(),
					pubSE.getLastPersistedSN());
		}
	}

	
	@Override
	public void onException(PubExceptionEvent pubException) {
		// Exception events are only logged; the system table is not updated.
		logger.warn("Unexpected Exception Event while updating :" + pubException.getpublisherName());
	}


	@Override
	public PubListener setPublisherConfig(PubListenerConfig pubListenerConfig) throws LiveViewException {
		throw new UnsupportedOperationException(
				"You are not allowed to set the publisher config for updating the frquency of system table");
	}

	@Override
	public PubListenerConfig getPublisherConfig() throws LiveViewException {
		return new PubListenerConfig() {
			@Override
			public Long getCallBackMillis() {
				// With inline updates on, callbacks run at half the persistence flush interval,
				// with a floor of one second; e.g. 5000 gives 2500, while 1500 gives 750 and so
				// returns 1000.
				if (LiveViewProperties.Server.PUB_SYS_TABLE_PUBLISHSN_UPDATE_INLINE) {
					long theFrequency = LiveViewProperties.Server.TABLE_PERSISTENCE_FLUSH_INTERVAL / 2;
					if (theFrequency < 1000) {
						return 1000l;
					} else {
						return theFrequency;
					}
				}

				// Otherwise the configured system-table update frequency is used unchanged.
				return LiveViewProperties.Server.PUB_SYS_TABLE_UPDATE_FREQUENCY;
			}

			@Override
			public boolean onlyChanges() {
				return false;
			}
		};
	}

	@Override
	public String getListenerIdentifier() {
		// Listeners for the same underlying table share this identifier and so compare equal
		// through equals(PubListener).
		return String.format(FORMAT_FOR_SYS_PUB, reliableTable.getName());
	}

	@Override
	public boolean equals(PubListener other) {
		return getListenerIdentifier().equals(other.getListenerIdentifier());
	}

	@Override
	public String toString() {
		return getListenerIdentifier();
	}

}
