/*
 * Returns the single stored version record from the VERSION store. All entries are first drained
 * through a closeable iterator. If more than one exists, the list is sorted newest modifiedDate
 * first and that entry is returned. The method returns null when the store has no entries. An
 * IOException from loading or closing is rethrown as StorageException.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModelComparator;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.StoredVersion;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredVersionUtils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StoredVersionUtils.class);
	
	/*
	 * ONLY USE THIS METHOD FOR RETRIEVING THE INSTANCE OF STORED VERSION. DO NOT OTHERWISE USE THE VERSION STORE.
	 */
	public static final StoredVersion getStoredVersion(PersistentStoreFactory storeFactory) throws StorageException {	
		try {
			PersistentStore versionStore = storeFactory.getPersistentStore(ResourceType.VERSION);
			List<StoredVersion> versions = new LinkedList<>();
			
			// Try-with-resources closes the iterator before the list is examined, even if reading
			// fails.
			try (CloseableIterator<StoredVersion> iterator = versionStore.load(null);){

				while(iterator.hasNext()) {
					versions.add(iterator.next());
				}
			}
			
			if(versions.size() > 1) {
				LOGGER.trace(versions.toString());
	    		LOGGER.warn("Found {} instances of {}, returning the latest instance...", versions.size(), ResourceType.VERSION);
	    		// Reversing the modifiedDate order puts the most recent record at index 0. For
	    		// example, dates T1 < T2 sort to [T2, T1].
	    		versions.sort(Collections.reverseOrder(new BaseModelComparator(BaseModelComparator.FIELD.modifiedDate)));
				LOGGER.trace(versions.toString());
			}

			// A single entry skips sorting and is returned directly by the next line.
			if(versions.isEmpty()) return null;
			
			return versions.get(0);
		} catch (IOException e) {
			throw new StorageException(e.getMessage(), e);
		}
	}
}
