/*
 * Storage migration for version 1.2.0 that fixes the author of permissions. It looks at each
 * loaded permission whose resource type is not ANY and whose author equals its principal. For such
 * a permission it loads the resource from that type's store and, if the resource's author differs,
 * copies it onto the permission and saves the permission.
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.Version;

import java.io.IOException;

public class PermissionsAuthor_1_2_0_MigrationWorker extends StorageMigrationWorker {
	
	public PermissionsAuthor_1_2_0_MigrationWorker() {
		super(new Version("1.2.0"));
	}

	@Override
	protected void migrate() throws StorageException {
		final PersistentStore permissionStore = persistentStoreFactory.getPersistentStore(ResourceType.PERMISSION);
		try (CloseableIterator<Permission> permissions = permissionStore.load(null)) {
			while (permissions.hasNext()) {
				final Permission permission = permissions.next();
				// On an enum, compareTo returns 0 only for the same constant, so this test skips
				// permissions of type ANY.
				if (permission.getResourceType().compareTo(ResourceType.ANY) != 0) {
					final String permissionAuthor = permission.getAuthor();
					if (permissionAuthor.equals(permission.getPrincipal())) {
						// A permission pointing at a resource that no longer exists gets null here
						// and is left unchanged.
						final BaseModel resource = persistentStoreFactory.getPersistentStore(permission.getResourceType()).loadById(permission.getResourceId());
						if (resource != null) {
							final String resourceAuthor = resource.getAuthor();
							if (!permissionAuthor.equals(resourceAuthor)) {
								permission.setAuthor(resourceAuthor);
								try {
									permissionStore.save(permission);
									logger.info("Migrated " + permission);
								} catch (ElementNotFoundException ignore) {}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// StorageException from loading or saving passes straight through; only IOException,
			// such as one from closing the iterator, is wrapped here.
			throw new StorageException(e.getMessage(), e);
		}		
	}

}
