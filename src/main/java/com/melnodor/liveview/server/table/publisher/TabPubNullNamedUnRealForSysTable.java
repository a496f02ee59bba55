/*
 * Publisher placeholder for a system table: it reports no name and identifies itself only through
 * its container name.
 */
package com.melnodor.liveview.server.table.publisher;

public class TabPubNullNamedUnRealForSysTable extends TabPubUnReal {
	public TabPubNullNamedUnRealForSysTable(String container) {
		super(container);
	}

	@Override
	public String getName() {
		return null;
	}
	
	@Override
	public String toString() {
		return String.format("SYS_TABLE_UPDATER_FOR_PUB:%s",super.getContainerName());
	}
}
