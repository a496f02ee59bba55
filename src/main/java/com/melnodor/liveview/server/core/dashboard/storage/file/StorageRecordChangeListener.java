/*
 * Callback for records added, modified, or deleted by name.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

public interface StorageRecordChangeListener {
	void added( StorageRecord record );
	void modified( StorageRecord record );
	void deleted( String name );
}
