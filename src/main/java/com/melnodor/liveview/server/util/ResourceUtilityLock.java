/*
 * A managed object keyed uniquely by lockName, so at most one exists per name. It holds a public
 * loaded flag that starts false.
 */
package com.melnodor.liveview.server.util;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

@Managed
@Key(name = "ByLockName", fields = "lockName", unique = true, ordered = false)
public final class ResourceUtilityLock {
	final String lockName;
	public boolean loaded = false;

	ResourceUtilityLock(@KeyField(fieldName = "lockName") String lockName) {
		this.lockName = lockName;
	}
}
