package com.melnodor.liveview.server.core.dashboard.storage.file;

/**
 * One stored record: its name (the file name without ".json"), its data and when it was last
 * written.
 */
public class StorageRecord {

	private final String name;
	private final Object data;
	private final long lastModified;

	public StorageRecord(String name, Object data, long lastModified) {
		this.name = name;
		this.data = data;
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}

	public long lastModified() {
		return lastModified;
	}
}
