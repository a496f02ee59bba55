/*
 * Sets up web authorization when constructed. First, each principal listed in
 * LVWebProperties.PRIVILEGED_PRINCIPALS is given an ANY permission on any resource in the
 * permission store, unless it already holds one. Then a LiveViewWebAuthorizer is created over the
 * same store factory and registered with the LiveViewAuthorizerRealm singleton. stop() removes
 * that same authorizer from the realm. IOExceptions raised on the way are rethrown as
 * StorageException.
 */
package com.melnodor.liveview.server.core.dashboard;

import com.melnodor.liveview.server.auth.LiveViewAuthorizerRealm;
import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebAuthorizer;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LVWebAuthConfigurator {

  private static final Logger LOGGER = LoggerFactory.getLogger(LVWebAuthConfigurator.class);

  /**
   * Assigned once in the constructor and kept so that stop() unregisters exactly the instance that
   * was registered.
   */
  private LiveViewWebAuthorizer authorizer;


  public LVWebAuthConfigurator(PersistentStoreFactory persistentStoreFactory) throws StorageException {
    try {
      // Seeding runs before the authorizer is registered, so the privileged principals already
      // hold their permission when the realm starts consulting it.
      initAuthSystem(persistentStoreFactory);

      this.authorizer = new LiveViewWebAuthorizer(persistentStoreFactory);

      LiveViewAuthorizerRealm.getInstance().addLiveViewAuthorizer(this.authorizer);
      LOGGER.info("Registered LiveViewWebAuthorizer...");
    } catch (IOException exc) {
      // Wrapping lets callers handle a single StorageException type for all setup failures.
      throw new StorageException(exc);
    }
  }

  /**
   * Grants each privileged principal the ANY permission on any resource, unless it already has it.
   */
  private void initAuthSystem(PersistentStoreFactory persistentStoreFactory) throws StorageException, IOException {
    PersistentStore permissionsStore = persistentStoreFactory.getPersistentStore(ResourceType.PERMISSION);
    String pVal = LVWebProperties.PRIVILEGED_PRINCIPALS;

    // Entries are trimmed: "admin, ops" yields "admin" and "ops". The default is "admin".
    String[] privilegedPrincipals = pVal.trim().split("\\s*,\\s*");

    for (String privilegedPrincipal : privilegedPrincipals) {
      // A fresh query is built for each principal, matching that principal with ResourceType.ANY
      // and Permission.ANY_RESOURCE_ID.
      SearchQuery query = new SearchQuery();
      query.addCondition("principal", SearchCondition.OPERATOR.EQUAL_TO, privilegedPrincipal);
      query.addCondition("resourceType", SearchCondition.OPERATOR.EQUAL_TO, ResourceType.ANY);
      query.addCondition("resourceId", SearchCondition.OPERATOR.EQUAL_TO, Permission.ANY_RESOURCE_ID);

      // The permission counts as missing until a loaded row proves otherwise.
      boolean create = true;

      // try-with-resources closes the iterator even when the loop breaks early or the load throws.
      try (CloseableIterator<Permission> permissions = permissionsStore.load(query)) {
        while (permissions.hasNext()) {
          Permission permission = permissions.next();

          // A row only counts if its value grants ANY; a matching row whose value lacks it does
          // not stop a new row from being added alongside it.
          if (permission.getResourceType().compareTo(ResourceType.ANY) == 0 &&
                  Permissions.ANY.isAllowed(permission.getValue())) {
            create = false;
            break;
          }
        }
      }

      if (create) {
        Permission permission = new Permission();
        // On creation the modified date equals the created date.
        permission.setCreatedDate(System.currentTimeMillis());
        permission.setModifiedDate(permission.getCreatedDate());
        // The principal is recorded as the author of its own grant.
        permission.setAuthor(privilegedPrincipal);
        permission.setPrincipal(privilegedPrincipal);
        permission.setResourceType(ResourceType.ANY);
        permission.setResourceId(Permission.ANY_RESOURCE_ID);
        // The value is built by granting ANY on top of an empty value 0.
        permission.setValue(Permissions.ANY.allow(0));

        permissionsStore.create(permission);

        LOGGER.info("Added {} as privileged principal...", privilegedPrincipal);
      }
    }
  }


  public void stop() {
    LiveViewAuthorizerRealm.getInstance().removeLiveViewAuthorizer(this.authorizer);
    LOGGER.info("Unregistered LiveViewWebAuthorizer...");
  }

}
