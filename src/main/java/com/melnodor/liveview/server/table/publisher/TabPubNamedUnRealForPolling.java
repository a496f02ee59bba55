package com.melnodor.liveview.server.table.publisher;

/**
 * This TabPub is a null-publisher-container which is used for Polling Table (i.e. the data updater for Polling Table is null)
 */
public class TabPubNamedUnRealForPolling extends TabPubUnReal {
	
	/**
	 * Name returned by getName; the container name is held separately by the superclass.
	 */
	private String publisherName;
	
	public TabPubNamedUnRealForPolling(String publisherName, String container) {
		super(container);
		this.publisherName = publisherName;
	}	

	@Override
	public String getName() {
		return publisherName;
	}

	@Override
	public String toString() {
		// Prints as name:container, e.g. "feed:main"; a null name prints as "null".
		return String.format("%s:%s",publisherName,super.getContainerName());
	}
}
