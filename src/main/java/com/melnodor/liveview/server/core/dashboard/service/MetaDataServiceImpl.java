/*
 * Routes every create, load, save, delete and search call through Shiro permission checks to a
 * per-type persistent store taken from the store factory. Call start only after the store factory,
 * and the search engine if used, have been set. start builds the per-id lock table and the
 * dependents provider. It also registers one listener per shareable type that copies store changes
 * into the search engine, and indexes the existing elements of those types. Reads hold a per-id
 * read lock and writes a per-id write lock. Loaded elements get computed permission and sharing
 * attributes, and the permissions attribute is removed again before any write.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.authz.AllowedPermissions;
import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.DependentsProviderFactory;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.Resource;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType.FEATURE;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition;
import com.melnodor.liveview.server.core.dashboard.search.SearchCondition.OPERATOR;
import com.melnodor.liveview.server.core.dashboard.search.SearchEngine;
import com.melnodor.liveview.server.core.dashboard.search.SearchException;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.search.SearchQueryParseException;
import com.melnodor.liveview.server.core.dashboard.security.Identity;
import com.melnodor.liveview.server.core.dashboard.security.IdentityFactory;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreChangeListener;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStoreFactory;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.SynchronizedLRUHashMap;
import com.melnodor.liveview.server.core.dashboard.utils.VisitableCloseableIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple implementation of the business logic behind any remote facing CRUD
 * interface. It leverages the {@link DependentsProviderFactory} to ensure
 * proper deletion of dependent {@link BaseModel}s.
 * 
 */
public class MetaDataServiceImpl implements MetaDataService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(MetaDataServiceImpl.class);

    /**
     * A factory that provides the appropriate dependent providers for each
     * {@link ResourceType}
     */
    protected DependentsProviderFactory dependentsProviderFactory;

    /**
     * {@link PersistentStoreFactory} that provides the appropriate stores for
     * every {@link ResourceType}
     */
    protected PersistentStoreFactory storeFactory;

    /**
     * {@link SearchEngine} that is used to perform searches on top of
     * {@link BaseMetaData} objects.
     */
    protected SearchEngine searchEngine;

    /**
     * Stores lock objects based on the resource that is acted upon
     */
    private SynchronizedLRUHashMap<Long, ReentrantReadWriteLock> idBasedLocks;

    /**
     * Provides access to the {@link PersistentStoreFactory} of every
     * {@link ResourceType}
     */
    public final void setPersistentStoreFactory(PersistentStoreFactory psf) {
        // Must be set before start, which builds the dependents provider and the search listeners
        // from this factory.
        storeFactory = psf;
    }

    /**
     * Provides access to the {@link SearchEngine} used to perform searches on
     * top of all {@link BaseMetaData} elements
     */
    public final void setSearchEngine(SearchEngine se) {
        // Optional: when left null, start skips all indexing and search returns an empty iterator.
        searchEngine = se;
    }

    /**
     * Prepares the service for use. It fills the listener map and lock table that stop and every
     * locked operation rely on. When a search engine is present, it also registers listeners and
     * indexes every stored element of each shareable type.
     */
    @Override
    public void start() throws MetaDataException {
        // stop iterates this map, so stop relies on start having run first.
        listeners = new HashMap<>();
        // The lock table is sized from a configured property and keyed only by id, so resources of
        // different types that share an id also share a lock.
        idBasedLocks = new SynchronizedLRUHashMap<>(
                LVWebProperties.RESOURCE_LOCKS_CACHE_SIZE);
        // Built from storeFactory, which is why setPersistentStoreFactory has to be called before
        // start.
        dependentsProviderFactory = new DependentsProviderFactory(storeFactory);
        if (searchEngine != null) {
            // Only types supporting the SHAREABLE feature are kept in sync with the search engine.
            for (final ResourceType shareableType : ResourceType
                    .valuesSupporting(FEATURE.SHAREABLE)) {
                SearchEngineCoordinator listener = new SearchEngineCoordinator(
                        shareableType);
                // The listener is remembered only when the factory reports it was added, so stop
                // later removes only listeners the factory accepted.
                if (storeFactory.addPersistentStoreChangeListener(shareableType,
                        listener)) {
                    listeners.put(shareableType, listener);
                }

                // load all elements to index them
                try (CloseableIterator<BaseModel> elements = storeFactory
                        .getPersistentStore(shareableType).load(null)) {
                    // Adapter over the store iterator: java.util.Iterator cannot throw the checked
                    // IOException, so each read failure is wrapped in a RuntimeException carrying
                    // the type name.
                    searchEngine.indexAll(shareableType,
                            new Iterator<BaseMetaData>() {

                                @Override
                                public BaseMetaData next() {
                                    try {
                                        return (BaseMetaData) elements.next();
                                    } catch (IOException e) {
                                        throw new RuntimeException(
                                                "could not retrieve all "
                                                        + shareableType
                                                                .toString()
                                                                .toLowerCase()
                                                        + "(s) for search engine indexing",
                                                e);
                                    }
                                }

                                @Override
                                public boolean hasNext() {
                                    try {
                                        return elements.hasNext();
                                    } catch (IOException e) {
                                        throw new RuntimeException(
                                                "could not retrieve all "
                                                        + shareableType
                                                                .toString()
                                                                .toLowerCase()
                                                        + "(s) for search engine indexing",
                                                e);
                                    }
                                }
                            });
                } catch (StorageException e) {
                    // Any failure aborts start for all later types. The message names the type,
                    // for example "could not retrieve all dashboard(s)" if the type prints as
                    // DASHBOARD.
                    throw new MetaDataException(
                            "could not retrieve all "
                                    + shareableType.toString().toLowerCase()
                                    + "(s) for search engine indexing",
                            e);
                } catch (SearchException e) {
                    // Indexing failures get their own message so they can be told apart from read
                    // failures.
                    throw new MetaDataException(
                            "could not index all "
                                    + shareableType.toString().toLowerCase()
                                    + "(s) for search engine usage",
                            e);
                } catch (IOException e) {
                    // IOException can come from closing the store iterator at the end of the try
                    // block.
                    throw new MetaDataException(
                            "could not retrieve all "
                                    + shareableType.toString().toLowerCase()
                                    + "(s) for search engine indexing",
                            e);
                }
            }
        }
    }

    /**
     * Creates an element after a type-level CREATE check, then delegates the actual work to
     * createWithNoAuthCheck.
     */
    @Override
    public <T extends BaseModel> T create(Subject subject, ResourceType type,
            T data) throws MetaDataException, UnauthorizedException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");
        if (data == null)
            throw new IllegalArgumentException("data cannot be null");

        // A subject that is not authenticated passes this check. An authenticated one needs CREATE
        // on the type as a whole, because no id exists yet.
        boolean userCanCreate = !subject.isAuthenticated()
                || subject.isPermitted(
                        new LiveViewWebPermission(type, Permissions.CREATE));
        if (!userCanCreate) {
            throw new UnauthorizedException();
        }

        return createWithNoAuthCheck(subject, type, data);
    }

    /**
     * Creates a new element in the persistent store using the provided data
     * without performing any authorization checks.
     *
     * @param subject
     *            the subject who made the request
     * @param type
     *            the type of the resource being created
     * @param data
     *            the object containing the state of the resource to create
     * @return the newly created element
     * @throws MetaDataException
     *             when the store cannot be initialized
     */
    protected <T extends BaseModel> T createWithNoAuthCheck(Subject subject,
            ResourceType type, T data) throws MetaDataException {

        try {
            // The identity supplies the default author and the principal of the owner permission
            // granted below.
            Identity identity = getIdentity(subject);
            LOGGER.debug("Creating {} for {} WITH NO AUTH CHECK", data,
                    identity.getId());
            // An author already set on the data is kept; only a null author is filled with the
            // caller's id.
            if (data.getAuthor() == null) {
                data.setAuthor(identity.getId());
            }

            // Both dates are set together only when the created date is missing. For example, at
            // time 1700 both become 1700, which gives later saves a baseline for the staleness
            // check. A data object that arrives with its own created date keeps its modified date
            // as given.
            if (data.getCreatedDate() == null) {
                data.setCreatedDate(System.currentTimeMillis());
                data.setModifiedDate(data.getCreatedDate());
            }

            // Strips any computed permissions attribute so it is not persisted along with the
            // element.
            removeRuntimeAttrs(subject, type, data);
            // The element returned by the store, not the input data, is used from here on, because
            // it carries the id the owner permission refers to.
            T element = (T) storeFactory.getPersistentStore(type).create(data);

            // grant owner permissions to the created resource
            if (subject.isAuthenticated() && !subject.isPermitted(
                    new LiveViewWebPermission(type, Permissions.ANY, element.getId()))) {
                // Reached only for an authenticated subject that does not already hold ANY on the
                // new id. That subject gets a stored ANY permission on it, which later lets
                // addRuntimeAttrs report it and lets deleteWithNoAuthCheck remove it.
                Permission permission = createPermission(identity.getId(), type,
                        element.getId(), Permissions.ANY);
                storeFactory.getPersistentStore(ResourceType.PERMISSION)
                        .create(permission);
            }
            // Runs after the owner permission is stored, so the returned element's permissions
            // attribute already reflects that grant.
            return addRuntimeAttrs(subject, type, element);
        } catch (StorageException | IOException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Stores an element read from an export as it was (id, author and dates kept), with no
     * authorization check and no owner permission: the export brings its permissions along.
     */
    @Override
    public <T extends BaseModel> T importMetaData(Subject subject, ResourceType type, T data)
            throws MetaDataException {
        // The runtime permissions attribute is still removed so an exported value is not written
        // back as stored data.
        try {
            removeRuntimeAttrs(subject, type, data);
            return (T) storeFactory.getPersistentStore(type).create(data);
        } catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Builds an owner-style permission row in which the same principal is both author and grantee.
     * Because author equals principal, addRuntimeAttrs never marks the resource as shared for that
     * principal.
     */
    private Permission createPermission(String principal,
            ResourceType resourceType,
            Long resourceId, Permissions permission) {
        Permission permissionMdl = new Permission();
        permissionMdl.setAuthor(principal);
        permissionMdl.setPrincipal(principal);
        permissionMdl.setResourceId(resourceId);
        permissionMdl.setResourceType(resourceType);
        // allow(0) sets this permission's bits on an empty mask, giving the value for the
        // permission alone.
        permissionMdl.setValue(permission.allow(0));
        // Created and modified dates are the same instant, matching how createWithNoAuthCheck
        // stamps new elements.
        permissionMdl.setCreatedDate(System.currentTimeMillis());
        permissionMdl.setModifiedDate(permissionMdl.getCreatedDate());
        return permissionMdl;
    }

    /**
     * Returns every element of the type through a lazy iterator that checks READ access and adds
     * runtime attributes per element as the caller advances.
     */
    @Override
    public <T extends BaseModel> CloseableIterator<T> loadAll(Subject subject,
            final ResourceType type) throws MetaDataException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");

        try {
            // A null query means no filter, as in start's indexing load.
            CloseableIterator<T> elements = storeFactory
                    .getPersistentStore(type).load(null);
            // The visitor runs per element while the caller iterates, so permission checks and
            // attribute lookups happen lazily, not up front. The caller must close the returned
            // iterator to release the store iterator.
            return new VisitableCloseableIterator<>(elements,
                    new PermissionCheckVisitor<T>(subject,
                            Permissions.READ) {
                        @Override
                        public T visit(T visitedElement) throws IOException {
                            try {
                                // The inherited READ check may return null. Runtime attributes are
                                // added only when it returns an element.
                                T element = super.visit(visitedElement);
                                if (element != null) {
                                    addRuntimeAttrs(subject, type, element);
                                }
                                return element;
                            } catch (StorageException e) {
                                // visit may throw only IOException, so StorageException from the
                                // permission lookup is wrapped to fit that signature.
                                throw new IOException(e);
                            }
                        }
                    });

        } catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Loads one element under the id's read lock. An authenticated subject must hold READ on that
     * id, and the result is returned with runtime attributes.
     */
    @Override
    public <T extends BaseModel> T loadById(Subject subject,
            ResourceType type, long id)
                    throws MetaDataException, UnauthorizedException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");

        // The lock is fetched before the try block, so the finally block always has a lock object
        // to unlock.
        Lock readLock = getReadLock(id);
        try {
            readLock.lock();
            BaseModel element = storeFactory.getPersistentStore(type)
                    .loadById(id);
            // A missing element skips the READ check. addRuntimeAttrs then returns the null
            // unchanged, because null fails the instanceof test, so callers get null, not an
            // exception.
            if (element != null && subject.isAuthenticated()) {
                if (!subject.isPermitted(
                        new LiveViewWebPermission(type, Permissions.READ, id))) {
                    throw new UnauthorizedException();
                }
            }

            // The runtime attributes are computed while the read lock is still held.
            return (T) addRuntimeAttrs(subject, type, element);
        } catch (StorageException | IOException e) {
            throw new MetaDataException(e);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Loads a shell, with the same locking and READ check as loadById, but returns it without
     * runtime attributes.
     */
    @Override
    public <T extends BaseModel> T loadShellById(Subject subject,
            ResourceType type, long id)
                    throws MetaDataException, UnauthorizedException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");

        Lock readLock = getReadLock(id);
        try {
            readLock.lock();
            T shell = (T) storeFactory.getPersistentStore(type)
                    .loadShellById(id);
            if (shell != null && subject.isAuthenticated()) {
                if (!subject.isPermitted(
                        new LiveViewWebPermission(type, Permissions.READ, id))) {
                    throw new UnauthorizedException();
                }
            }

            return shell;
        } catch (StorageException e) {
            throw new MetaDataException(e);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Same as loadAll except that the query is passed through to the store to filter elements
     * before the permission visitor sees them.
     */
    @Override
    public <T extends BaseModel> CloseableIterator<T> load(
            final Subject subject, final ResourceType type, SearchQuery query)
                    throws MetaDataException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");

        try {
            CloseableIterator<T> elements = storeFactory
                    .getPersistentStore(type).load(query);
            return new VisitableCloseableIterator<>(elements,
                    new PermissionCheckVisitor<T>(subject, Permissions.READ) {
                        @Override
                        public T visit(T visitedElement) throws IOException {
                            try {
                                T element = super.visit(visitedElement);
                                // Elements the visitor rejects are returned as null, without any
                                // permission lookup.
                                if (element != null) {
                                    addRuntimeAttrs(subject, type, element);
                                }
                                return element;
                            } catch (StorageException e) {
                                throw new IOException(e);
                            }
                        }
                    });
        } catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Filtered shell listing. The visitor applies only the READ check and adds no runtime
     * attributes, as loadShellById does for a single shell.
     */
    @Override
    public <T extends BaseModel> CloseableIterator<T> loadShells(
            Subject subject, ResourceType type, SearchQuery query)
                    throws MetaDataException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");

        try {
            CloseableIterator<T> elements = storeFactory
                    .getPersistentStore(type).loadShells(query);
            return new VisitableCloseableIterator<>(elements,
                    new PermissionCheckVisitor<>(subject, Permissions.READ));
        } catch (StorageException e) {
            throw new MetaDataException(e);
        }
    }

    /**
     * Saves after checking UPDATE on the element's own id, then delegates to saveWithNoAuthCheck.
     */
    @Override
    public <T extends BaseModel> T save(Subject subject, ResourceType type,
            T data) throws MetaDataException, ElementNotFoundException,
                    UnauthorizedException, StaleElementException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");
        if (data == null)
            throw new IllegalArgumentException("data cannot be null");

        // As with create, a subject that is not authenticated is let through.
        boolean userCanUpdate = !subject.isAuthenticated() || subject
                .isPermitted(new LiveViewWebPermission(type, Permissions.UPDATE,
                        data.getId()));
        if (!userCanUpdate) {
            throw new UnauthorizedException();
        }

        return saveWithNoAuthCheck(subject, type, data);
    }

    /**
     * Save the new version of the provided element overriding any previous
     * occurrence without performing any authorization checks.
     *
     *
     * @param type
     *            the type of the resource being modified
     * @param data
     *            the object containing the state of the resource to be
     *            modified
     * @return the updated version of the element
     * @throws ElementNotFoundException
     *             if the element does not exist in the provided store
     * @throws StaleElementException
     *             when the element is stale (i.e. it has been modified by
     *             another user)
     * @throws MetaDataException
     *             when the store cannot be initialized
     */
    protected <T extends BaseModel> T saveWithNoAuthCheck(Subject subject,
            ResourceType type, T data)
                    throws ElementNotFoundException, StaleElementException,
                    MetaDataException {

        // The write lock makes the load, staleness check and save one step for this id, with no
        // reads or other writes on it in between.
        Lock writeLock = getWriteLock(data.getId());
        try {
            writeLock.lock();
            BaseModel element = storeFactory.getPersistentStore(type)
                    .loadById(data.getId());

            // The element must already exist; save never creates.
            if (element == null) {
                throw new ElementNotFoundException(String
                        .format("%s[id=%d] does not exist", type, data.getId()));
            }

            // Strips the computed permissions attribute from the incoming data before the store
            // writes it.
            removeRuntimeAttrs(subject, type, data);
            // Optimistic concurrency check. If the stored element was modified at 2000 and the
            // caller's copy says 1500, someone saved in between and the stored version is returned
            // inside the exception. Equal dates pass.
            if (element.getModifiedDate() > data.getModifiedDate()) {
                throw new StaleElementException(
                        String.format("%s[id=%d] is not up to date", type,
                                data.getId()),
                        element);
            }

            LOGGER.debug("Saving {} for {} WITH NO AUTH CHECK", data,
                    IdentityFactory.getIdentity(subject).getId());
            // The new timestamp becomes the baseline that the next save's staleness check compares
            // against.
            data.setModifiedDate(System.currentTimeMillis());

            // Attributes are added to the element the store returns, so the caller sees its
            // permissions as they are after the save.
            return (T) addRuntimeAttrs(subject, type,
                    storeFactory.getPersistentStore(type).save(data));
        } catch (StorageException | IOException e) {
            throw new MetaDataException(e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Deletes after checking DELETE on the id. Passing true makes every dependent removed by
     * deleteWithNoAuthCheck go through this same check.
     */
    @Override
    public void delete(Subject subject, ResourceType type, long id)
            throws MetaDataException, ElementNotFoundException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");

        boolean userCanDelete = !subject.isAuthenticated()
                || subject.isPermitted(new LiveViewWebPermission(type,
                        Permissions.DELETE, id));
        if (!userCanDelete) {
            throw new UnauthorizedException();
        }

        deleteWithNoAuthCheck(subject, type, id, true);
    }

    /**
     * Removes an element in three steps under its write lock: dependents first, then the caller's
     * own permission rows on it, then the element itself. The dependents come from the provider
     * for the type, and the element must exist or ElementNotFoundException is thrown.
     */
    protected void deleteWithNoAuthCheck(Subject subject, ResourceType type,
            long id, boolean deleteDependentsWithAuthCheck)
            throws ElementNotFoundException, MetaDataException {

        // Write locks for the dependents are taken while this one is held, so nested deletes lock
        // parent before child.
        Lock writeLock = getWriteLock(id);
        try {
            writeLock.lock();
            BaseModel element = storeFactory.getPersistentStore(type)
                    .loadById(id);
            if (element == null) {
                throw new ElementNotFoundException(String
                        .format("%s[id=%d] does not exist", type, id));
            } else {
                // delete any dependent element first
                Map<ResourceType, Collection<? extends BaseModel>> dependents = dependentsProviderFactory
                        .getDependentProvider(type).getDependents(id);
                // Dependents are grouped by type, and each one is deleted recursively, which also
                // removes its own dependents.
                for (Entry<ResourceType, Collection<? extends BaseModel>> dependentEntry : dependents
                        .entrySet()) {
                    for (BaseModel dependent : dependentEntry.getValue()) {
                        LOGGER.debug(
                                "Deleting {}[id={}] as dependent of {}[id={}]",
                                dependentEntry.getKey(), dependent.getId(),
                                type, id);

                        // dependents are checked for permissions only when
                        // requested
                        if (deleteDependentsWithAuthCheck) {
                            // Through the public delete, each dependent is checked for DELETE, and
                            // its own dependents are then handled with checks too.
                            delete(subject, dependentEntry.getKey(),
                                    dependent.getId());
                        } else {
                            // Unchecked path: the false flag is passed down, so the whole
                            // dependent tree is removed with no authorization checks.
                            deleteWithNoAuthCheck(subject,
                                    dependentEntry.getKey(), dependent.getId(),
                                    deleteDependentsWithAuthCheck);
                        }
                    }
                }

                // delete the current principal's permissions on the resource
                SearchQuery query = new SearchQuery();
                // Only permission rows whose principal is the calling identity are matched. Rows
                // granting other principals access to this resource are not removed by this query.
                query.addCondition("principal", OPERATOR.EQUAL_TO,
                        getIdentity(subject).getId());
                query.addCondition("resourceType", OPERATOR.EQUAL_TO, type);
                query.addCondition("resourceId", OPERATOR.EQUAL_TO, id);
                // Rows are deleted one at a time while the query iterator is still open;
                // try-with-resources closes it afterwards.
                try (CloseableIterator<Permission> permissions = storeFactory
                        .getPersistentStore(ResourceType.PERMISSION)
                        .load(query)) {
                    while (permissions.hasNext()) {
                        storeFactory.getPersistentStore(ResourceType.PERMISSION)
                                .delete(permissions.next().getId());
                    }
                }

                LOGGER.debug("Deleting {} for {} WITH NO AUTH CHECK", element,
                        IdentityFactory.getIdentity(subject).getId());
                // The element is removed only after its dependents and permissions, so a failure
                // earlier leaves the element in place.
                storeFactory.getPersistentStore(type).delete(id);
            }
        } catch (StorageException | IOException e) {
            throw new MetaDataException(e);
        } finally {
            writeLock.unlock();
        }

    }

    /**
     * Deletes a set of related elements and then the target. The write lock on the target id is
     * held for the whole operation, and the others map may be null.
     */
    @Override
    public void delete(Subject subject, ResourceType type, long id,
            Map<ResourceType, BaseModel[]> others)
                    throws MetaDataException, ElementNotFoundException {
        if (subject == null)
            throw new IllegalArgumentException("subject cannot be null");
        if (type == null)
            throw new IllegalArgumentException("type cannot be null");

        Lock writeLock = getWriteLock(id);
        try {
            // The public delete called below takes this same write lock again.
            // ReentrantReadWriteLock lets the holding thread reacquire it, so this does not
            // deadlock.
            writeLock.lock();
            BaseModel element = storeFactory.getPersistentStore(type)
                    .loadById(id);
            if (element == null) {
                throw new ElementNotFoundException(String
                        .format("%s[id=%d] does not exist", type, id));
            } else {
                if (others != null) {
                    for (Entry<ResourceType, BaseModel[]> entry : others
                            .entrySet()) {
                        for (BaseModel other : entry.getValue()) {
                            LOGGER.debug("Deleting {}[id={}]...", entry.getKey(),
                                    other.getId());
                            try {
                                // Each related element goes through the checked delete, and an
                                // element already gone is skipped. Other failures, including
                                // UnauthorizedException, propagate and stop the remaining deletes.
                                delete(subject, entry.getKey(), other.getId());
                            } catch (ElementNotFoundException e) {
                                // already gone, nothing to delete
                                LOGGER.debug(
                                        "could not find {}[id={}], skipping deleting it",
                                        entry.getKey(), other.getId());
                            }
                        }
                    }
                }

                // The target is deleted with the usual DELETE check, only after all related
                // elements have been handled.
                delete(subject, type, id);
            }
        } catch (StorageException e) {
            throw new MetaDataException(e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Has no separate reset state to restore and simply reloads the stored element.
     */
    @Override
    public <T extends BaseModel> T reset(Subject subject, ResourceType type,
            long id)
                    throws MetaDataException, ElementNotFoundException,
                    UnauthorizedException {
        return loadById(subject, type, id);
    }

    /**
     * The stored element is the original here, so this is the same as loadById.
     */
    @Override
    public <T extends BaseModel> T loadOriginalById(Subject subject,
            ResourceType type, long id)
                    throws MetaDataException, ElementNotFoundException,
                    UnauthorizedException {
        return loadById(subject, type, id);
    }

    /**
     * Ownership is decided only by comparing the element's author with the caller's identity id.
     */
    @Override
    public <T extends BaseModel> boolean isOwnedBy(Subject subject,
            ResourceType type, T data) {
        Identity identity = getIdentity(subject);
        return data.getAuthor().equals(identity.getId());
    }

    @Override
    public <T extends BaseModel> CloseableIterator<T> search(
            final Subject subject, final ResourceType type,
            String queryPhrase,
            final SearchCondition filter)
                    throws SearchQueryParseException, SearchException {
        // Without a search engine every search yields nothing, so callers need no null check.
        if (searchEngine == null) {
            return new CloseableIterator<T>() {
                @Override
                public void close() throws IOException {
                }

                @Override
                public boolean hasNext() throws IOException {
                    return false;
                }

                @Override
                public T next() throws IOException {
                    throw new NoSuchElementException();
                }
            };
        }

        // Hits come from the search engine and are turned into stored elements lazily by the
        // iterator below.
        final CloseableIterator<Resource> results = searchEngine.search(type,
                queryPhrase,
                filter);
        // A look-ahead iterator. hasNext loads hits until it finds one the subject may read and
        // keeps it in next. next hands that value out and clears it, so hasNext must be called
        // before each next.
        return new CloseableIterator<T>() {
            // pre-load the next element
            private T next;

            @Override
            public boolean hasNext() throws IOException {
                try {
                    // Calling hasNext repeatedly does not skip elements, because the loop runs
                    // only while nothing is preloaded.
                    while (next == null && results.hasNext()) {
                        // consume the next hit and add it to the set if the
                        // user is authorized to see it
                        Resource resource = null;
                        try {
                            resource = results.next();
                            // The hit is loaded with the type recorded on the hit, not the type
                            // passed to search, and goes through loadSearchHit so subclasses can
                            // change how hits are loaded.
                            next = loadSearchHit(subject, resource.getType(),
                                    resource);
                            LOGGER.debug(
                                    "{} is authorized to read {} as {}",
                                    getIdentity(subject),
                                    resource, next);
                        } catch (UnauthorizedException e) {
                            // the user is not authorized, so it is skipped
                            LOGGER.debug(
                                    "{} is not authorized to read {}",
                                    getIdentity(subject), resource);
                            // Unreadable hits are dropped silently and the loop moves on to the
                            // next hit.
                            next = null;
                        } catch (MetaDataException e) {
                            // the hit could not be loaded from storage, so it
                            // is skipped
                            next = null;
                            // A hit that fails to load is logged with its cause and skipped, so
                            // one bad hit does not end the search.
                            String msg = String.format(
                                    "could retrieve %s from storage",
                                    resource);
                            LOGGER.warn(msg, e);
                        }
                    }
                } catch (IOException e) {
                    // failure to communicate with the index store means nothing
                    // to return to the user
                    next = null;
                    // A failure while reading the hit stream ends iteration: next is cleared and
                    // hasNext reports false from then on for this call.
                    String msg = String.format(
                            "could retrieve resource details from the search engine");
                    LOGGER.warn(msg, e);
                }

                // True only when a readable element is preloaded, which next then returns.
                return (next != null);
            }

            @Override
            public T next() throws IOException {
                // Hands out the preloaded element and clears it so the following hasNext fetches a
                // new one.
                T curr = next;
                next = null;
                return curr;
            }

            @Override
            public void close() throws IOException {
                // Closes the search engine's result iterator. Elements already loaded need no
                // cleanup.
                results.close();
            }

        };
    }

    /**
     * Listeners registered by start, by resource type, kept so stop can unregister exactly those.
     */
    private Map<ResourceType, PersistentStoreChangeListener> listeners;

    /**
     * Unregisters every listener that start registered and empties the lock table. It relies on
     * start having created both.
     */
    @Override
    public void stop() {
        for (Map.Entry<ResourceType, PersistentStoreChangeListener> entry : listeners
                .entrySet()) {
            storeFactory.removePersistentStoreChangeListener(entry.getKey(),
                    entry.getValue());
        }

        // clear the previously used locks
        idBasedLocks.clear();
    }

    /**
     * Retrieves the {@link Identity} object associated with the provided
     * {@link Subject}
     * 
     * @param subject
     *            subject who made the request
     * @return an identity object
     */
    protected Identity getIdentity(Subject subject) {
        // Single point for resolving identities, so subclasses can override how a subject maps to
        // an identity.
        return IdentityFactory.getIdentity(subject);
    }

    /**
     * Returns the one lock shared by all callers for this id. Each call builds a candidate lock,
     * and putIfAbsent keeps whichever lock was stored first. When two threads race, the one whose
     * candidate lost receives the stored lock, and the unused candidate is discarded.
     */
    protected ReadWriteLock getLock(final Long id) {
        final ReentrantReadWriteLock potentialLock = new ReentrantReadWriteLock();
        ReadWriteLock lock = idBasedLocks.putIfAbsent(id, potentialLock);
        if (lock == null) {
            lock = potentialLock;
        }
        return lock;
    }

    /**
     * Used by the load methods so several readers of one id can run together.
     */
    protected Lock getReadLock(final Long id) {
        return getLock(id).readLock();
    }

    /**
     * Used by save and delete so a writer excludes all readers and writers of the same id.
     */
    protected Lock getWriteLock(final Long id) {
        return getLock(id).writeLock();
    }

    /**
     * Adds additional permission information to the provided element when
     * loading from storage.
     **/
    private <T extends BaseModel> T addRuntimeAttrs(Subject subject,
            ResourceType type, T element)
                    throws StorageException, IOException {
        // Only PERMISSIBLE types with BaseMetaData elements get attributes. Any other element,
        // including null, is returned unchanged.
        if (type.supports(FEATURE.PERMISSIBLE)
                && element instanceof BaseMetaData) {
            SearchQuery query = new SearchQuery();
            // For authenticated subjects the effective permission bits are computed from stored
            // permission rows or, when none match, from Shiro checks.
            if (subject.isAuthenticated()) {
                Identity identity = getIdentity(subject);
                query.addCondition("principal", OPERATOR.EQUAL_TO,
                        identity.getId());
                // Two resourceType conditions are added, one for the concrete type and one for
                // ANY, alongside the principal and resource id conditions.
                query.addCondition("resourceType", OPERATOR.EQUAL_TO, type);
                query.addCondition("resourceType", OPERATOR.EQUAL_TO,
                        ResourceType.ANY);
                query.addCondition("resourceId", OPERATOR.EQUAL_TO,
                        element.getId());
                try (CloseableIterator<Permission> permissions = storeFactory
                        .getPersistentStore(ResourceType.PERMISSION)
                        .load(query)) {
                    // Starts from no bits and accumulates across every matching permission row.
                    int value = 0;
                    if (permissions.hasNext()) {
                        while (permissions.hasNext()) {
                            Permission permission = permissions.next();
                            // Bits from all matching rows are OR-ed together. For example, rows
                            // with values 1 and 4 give 5.
                            value |= permission.getValue();

                            // this is a shared resource so we add the share by
                            // and on labels
                            if (!permission.getAuthor()
                                    .equals(identity.getId())) {
                                // Every row authored by someone other than the caller marks the
                                // element as shared by that author. With several such rows, add is
                                // called once per row.
                                LVWebRuntimeAttributeHelper.add(element,
                                        "sharedBy", permission.getAuthor());
                                if (permission.getCreatedDate() != null) {
                                    LVWebRuntimeAttributeHelper.add(element,
                                            "sharedOn", permission
                                                    .getCreatedDate()
                                                    .toString());
                                }
                            }
                        }
                    } else {
                        // With no stored rows, each permission allowed for the type is tested
                        // through Shiro, and the bits for those granted are set.
                        for (Permissions permission : AllowedPermissions
                                .get(type)) {
                            if (subject
                                    .isPermitted(new LiveViewWebPermission(type,
                                            permission, element.getId()))) {
                                // allow sets this permission's bits on the running value without
                                // clearing bits set earlier.
                                value = permission.allow(value);
                            }
                        }

                        // this is a shared resource so we add the share by and
                        // on labels
                        if (!element.getAuthor().equals(identity.getId())) {
                            // In this fallback, sharing is judged by the element's author, and the
                            // element's creation date serves as the share date.
                            LVWebRuntimeAttributeHelper.add(element, "sharedBy",
                                    element.getAuthor());
                            LVWebRuntimeAttributeHelper.add(element, "sharedOn",
                                    element.getCreatedDate().toString());
                        }
                    }

                    // The combined mask is stored as a decimal string; removeRuntimeAttrs strips
                    // it before any write.
                    LVWebRuntimeAttributeHelper.add(element, "permissions",
                            Integer.toString(value));
                }
            } else {
                // A subject that is not authenticated is always shown the full ANY mask.
                LVWebRuntimeAttributeHelper.add(element, "permissions", Integer
                        .toString(Permissions.ANY.allow(0)));
            }
        }

        return element;
    }

    /**
     * Removes the permissions attribute added during the
     * {@link #addRuntimeAttrs(org.apache.shiro.subject.Subject, com.melnodor.liveview.server.core.dashboard.model.ResourceType, com.melnodor.liveview.server.core.dashboard.model.BaseModel)}
     * call.
     */
    private <T extends BaseModel> void removeRuntimeAttrs(Subject subject,
            ResourceType type, T element) {
        // Only the permissions attribute is removed, and only where addRuntimeAttrs would have
        // added it.
        if (element instanceof BaseMetaData
                && type.supports(FEATURE.PERMISSIBLE)) {
            LVWebRuntimeAttributeHelper.remove(element, "permissions");
        }
    }

    /**
     * Load a resource that was returned by the search engine when queries
     * against it. The default implementation just returns the element
     * associated with the result.
     * <p>
     * Implementations may override this to provide custom loading of elements
     * based on their type.
     * 
     * @param subject
     *            the subject who is requesting the resource
     * @param type
     *            the type of the resource been requested
     * @param resource
     *            the resource that was previously returned from searching the
     *            search engine
     * @return the requested resource
     * @throws MetaDataException
     *             when the store cannot be initialized
     * @throws UnauthorizedException
     *             if the user is not authorized to read the resource
     */
    protected <T extends BaseModel> T loadSearchHit(Subject subject,
            ResourceType type, Resource resource)
                    throws MetaDataException, UnauthorizedException {
        // Applies loadById's read lock and READ check, so unauthorized hits raise
        // UnauthorizedException, which search treats as a skip.
        return loadById(subject, type, resource.getId());
    }

    /**
     * Store change listener bound to one resource type. It mirrors adds, modifications and
     * deletions into the search engine, casting every element to BaseMetaData.
     */
    private class SearchEngineCoordinator implements
            PersistentStoreChangeListener {

        private ResourceType rType;

        public SearchEngineCoordinator(ResourceType rType) {
            this.rType = rType;
        }

        @Override
        public void modified(BaseModel initialData,
                BaseModel modifiedData) {
            LOGGER.trace("{} has been modified", modifiedData);
            // The search engine decides from the before and after states whether a modification
            // needs reindexing; otherwise nothing is done.
            if (searchEngine.needsReindexing(rType,
                    (BaseMetaData) initialData,
                    (BaseMetaData) modifiedData)) {
                try {
                    // Index failures are only logged, so a search problem never propagates back
                    // into the store change that triggered this callback.
                    searchEngine.reindex(rType, (BaseMetaData) modifiedData);
                } catch (SearchException e) {
                    String msg = String.format(
                            "could not re-index %s in the search engine",
                            modifiedData);
                    LOGGER.warn(msg, e);
                }
            }
        }

        @Override
        public void deleted(BaseModel data) {
            LOGGER.trace("{} has been deleted", data);
            try {
                // Deindex failures are logged and swallowed, as with reindexing.
                searchEngine.deindex(rType, (BaseMetaData) data);
            } catch (SearchException e) {
                String msg = String.format(
                        "could not remove %s from search engine index",
                        data);
                LOGGER.warn(msg, e);
            }
        }

        @Override
        public void added(BaseModel data) {
            LOGGER.trace("{} has been added", data);
            try {
                // Newly added elements are indexed right away; a failure is logged and the element
                // is left unindexed.
                searchEngine.index(rType, (BaseMetaData) data);
            } catch (SearchException e) {
                String msg = String.format(
                        "could not add %s to search engine index",
                        data);
                LOGGER.warn(msg, e);
            }
        }

    }
}
