/*
 * Finds or creates the shared-memory ResourceUtilityLock whose lockName is resourceLoader, looking
 * it up through the ByLockName key, and returns it under a write lock.
 */
package com.melnodor.liveview.server.util;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.melnodor.liveview.server.dtmmarket.DTMarket;

public class DTMUtil {
	
	public static ResourceUtilityLock lockResourceLoaderInSharedMemory() {
		String lockNameUsedForResourceLoader = "resourceLoader";
		KeyManager<ResourceUtilityLock> keyManager = new KeyManager<>();
		KeyQuery<ResourceUtilityLock> keyQuery = keyManager.createKeyQuery(ResourceUtilityLock.class, "ByLockName");

		// Define the query to locate the resource util lock by lock name,
		// the resourceLoader.
		KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
		keyFieldValueList.add("lockName", lockNameUsedForResourceLoader);
		keyQuery.defineQuery(keyFieldValueList);
		// The query scope comes from DTMarket for the lock class's simple name, which decides
		// where the object is searched for.
		keyQuery.setQueryScope(DTMarket.getInstance().getLDMScope(ResourceUtilityLock.class.getSimpleName()));
		// Creates the object when no match exists, and takes a write lock on whichever object is
		// returned.
		return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
	}

}
