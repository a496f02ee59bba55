/*
 * Migration worker for any version string that only logs the target version and changes no stored
 * data.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.version.Version;

class DummyMigrationWorker extends StorageMigrationWorker {
	
	DummyMigrationWorker(String version) {
		super(new Version(version));
	}

	@Override
	protected void migrate() throws StorageException {
		logger.info("Migrating to " + version);
	}

}
