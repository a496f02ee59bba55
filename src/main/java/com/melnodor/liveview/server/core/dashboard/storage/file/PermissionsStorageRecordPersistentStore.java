/*
 * Keeps permissions in memory, grouped into one bucket per principal, and persists each bucket as
 * a single storage record named after that principal. `start` scans every record and builds three
 * maps: `cache` maps ids to permissions, `idToPrincipalIndex` maps ids to principals, and
 * `bucketCache` maps principals to buckets. It then seeds `sequencer` with the highest id and
 * registers a listener that re-syncs the maps when records change outside this store. `doCreate`,
 * `doSave` and `doDelete` take per-principal write locks, change a bucket and rewrite its whole
 * record through `saveBucket`, then update `cache` and the index. Reads return clones or shells
 * built from `cache`. `setRecordPersistor` must be called before `start`.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.LVWebProperties;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloner;
import com.melnodor.liveview.server.core.dashboard.model.ModelCloningException;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchema;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ListBasedCloseableIterator;
import com.melnodor.liveview.server.core.dashboard.utils.ReadWriteLockProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionsStorageRecordPersistentStore extends PersistentStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionsStorageRecordPersistentStore.class);

    /**
     * Id to stored permission. Every load and every existence check reads this map, so it must
     * agree with the buckets.
     */
    protected ConcurrentHashMap<Long,BaseModel> cache;

    /**
     * Holds the highest id seen so far. Generated ids come from `incrementAndGet`, so on an empty
     * store the first generated id is 1.
     */
    protected AtomicLong sequencer;

    /**
     * Principal name to bucket. There is one bucket per storage record, and the record name is the
     * principal.
     */
    private Map<String,PrincipalBasedPermissionsBucket> bucketCache;

    /**
     * Finds the bucket that holds a given id, which `doSave` and `doDelete` need because their
     * input carries only the id and the new principal.
     */
    private Map<Long,String> idToPrincipalIndex;

    protected StorageRecordPersistor recordPersistor;

    /**
     * Gives one `ReadWriteLock` per principal name, evicted in LRU order once the configured size
     * is reached. This class only ever takes the write side.
     */
    private ReadWriteLockProvider<String> lockProvider = new ReadWriteLockProvider<>(ReadWriteLockProvider.EVICTING_POLICY.LRU, LVWebProperties.RESOURCE_LOCKS_CACHE_SIZE);

    public PermissionsStorageRecordPersistentStore(ResourceType type) throws StorageException {
        super(type);
    }

    /**
     * Rejects null and returns this store for chaining. It must run before `start`, which refuses
     * to run without a persistor.
     */
    public PersistentStore setRecordPersistor(StorageRecordPersistor recordPersistor) {
        if (recordPersistor == null) {
            throw new IllegalArgumentException();
        }
        this.recordPersistor = recordPersistor;
        return this;
    }

    @Override
    public void start() throws StorageException {
        if (recordPersistor == null) {
            throw new IllegalStateException();
        }
        // All three maps are rebuilt from scratch on every start, so earlier in-memory state is
        // discarded.
        bucketCache = new ConcurrentHashMap<>();
        idToPrincipalIndex = new ConcurrentHashMap<>();
        cache = new ConcurrentHashMap<>();
        // 1. load initial cache from disk
        long max = Long.MIN_VALUE;
        Iterator<StorageRecord> storedRecordIterator = recordPersistor.scan();
        while (storedRecordIterator.hasNext()) {
            StorageRecord record = storedRecordIterator.next();
            // Each record's data is expected to be a `BulkPermissions`. Any other type fails this
            // cast and aborts `start`.
            BulkPermissions bulkPermissions = (BulkPermissions)record.getData();
            // `createBucket` also registers the bucket in `bucketCache` under the record name.
            PrincipalBasedPermissionsBucket bucket = createBucket(record.getName(), bulkPermissions, record.lastModified());
            Iterator<Permission> permissionsIterator = bucket.getPermissionsIterator();
            while(permissionsIterator.hasNext()) {
                Permission permission = permissionsIterator.next();
                Long id = permission.getId();
                // A permission whose principal differs from its record's name aborts the whole
                // load with a `StorageException`.
                if (!permission.getPrincipal().equals(record.getName())) {
                    throw new StorageException(String.format("Incompatible principals, expecting %s , found %s", record.getName(), permission.getPrincipal()));
                }
                idToPrincipalIndex.put(id, record.getName());
                // Ids must be unique across all buckets, and a duplicate aborts the load. Here the
                // index entry is written before this check.
                if (cache.containsKey(id)) {
                    throw new StorageException(String.format("Duplicate id[%d] between existing %s and new %s", id, cache.get(id), permission));
                }
                cache.put(id, permission);
                max = Math.max(max, id.longValue());
            }
        }
        // For example, records holding ids 3 and 7 give a sequencer of 7, so the next generated id
        // is 8. With no records the sequencer starts at 0.
        sequencer = new AtomicLong(max ==Long.MIN_VALUE ? 0 : max);
        // 2. start listening for file change notifications
        recordPersistor.addListener(new StorageRecordChangeListener() {
            @Override
            public void added(StorageRecord record) {
                String principal = record.getName();
                // A principal that already has a bucket is skipped, for example when the record
                // was just created by this store's own `saveBucket`.
                if (bucketCache.containsKey(principal)) { // principal already known, nothing to add
                    return;
                }
                try {
                    lockProvider.getLock(principal).writeLock().lock();

                    BulkPermissions bulkPermissions = (BulkPermissions)record.getData();
                    PrincipalBasedPermissionsBucket bucket = createBucket(principal, bulkPermissions, record.lastModified());
                    Iterator<Permission> permissionsIterator = bucket.getPermissionsIterator();
                    while(permissionsIterator.hasNext()) {
                        Permission permission = permissionsIterator.next();
                        Long id = permission.getId();
                        if (!permission.getPrincipal().equals(record.getName())) {
                            // Listener failures are only logged, and permissions handled before
                            // the failing one stay in the maps.
                            throw new StorageException(String.format("Incompatible principals, expecting %s , found %s", record.getName(), permission.getPrincipal()));
                        }
                        if (cache.containsKey(id)) {
                            throw new StorageException(String.format("Duplicate id[%d] between existing %s and new %s", id, cache.get(id), permission));
                        }
                        idToPrincipalIndex.put(id, record.getName());
                        cache.put(id, permission);
                        // Raising the sequencer to the largest external id keeps later generated
                        // ids from colliding with it.
                        sequencer.accumulateAndGet(id, Math::max);
                    }
                } catch (StorageException e) {
                    LOGGER.error(e.getMessage(), e);
                } finally {
                    lockProvider.getLock(principal).writeLock().unlock();
                }
            }

            @Override
            public void modified(StorageRecord record) {
                String principal = record.getName();
                // `saveBucket` copies the persistor's returned timestamp into the bucket, so a
                // notification for a write made by this store carries the same value and is
                // skipped.
                if (bucketCache.get(principal).lastModifiedDate == record.lastModified()) {// ignore this since it is one of our own modifications
                    return;
                }
                try {
                    lockProvider.getLock(principal).writeLock().lock();
                    // 1. remove from cache
                    Iterator<Permission> iterator = bucketCache.remove(principal).getPermissionsIterator();
                    while(iterator.hasNext()) {
                        Permission permission = iterator.next();
                        idToPrincipalIndex.remove(permission.getId());
                        cache.remove(permission.getId(), permission);
                    }
                    // 2. adding it again
                    BulkPermissions bulkPermissions = (BulkPermissions)record.getData();
                    PrincipalBasedPermissionsBucket bucket = createBucket(principal, bulkPermissions, record.lastModified());
                    iterator = bucket.getPermissionsIterator();
                    while (iterator.hasNext()) {
                        Permission permission = iterator.next();
                        Long id = permission.getId();
                        // After this principal's entries are removed, a duplicate can only mean
                        // another bucket holds the id.
                        if (cache.containsKey(id)) {
                            throw new StorageException(String.format("Duplicate id[%d] between existing %s and new %s", id, cache.get(id), permission));
                        }
                        idToPrincipalIndex.put(id, record.getName());
                        cache.put(id, permission);
                        sequencer.accumulateAndGet(id, Math::max);
                    }
                } catch (StorageException e) {
                    LOGGER.error(e.getMessage(), e);
                } finally {
                    lockProvider.getLock(principal).writeLock().unlock();
                }
            }

            @Override
            public void deleted(String name) {
                try {
                    lockProvider.getLock(name).writeLock().lock();
                    Iterator<Permission> iterator = bucketCache.remove(name).getPermissionsIterator();
                    while(iterator.hasNext()) {
                        Permission permission = iterator.next();
                        idToPrincipalIndex.remove(permission.getId());
                        cache.remove(permission.getId());
                    }
                } finally {
                    lockProvider.getLock(name).writeLock().unlock();
                }
            }
        });
    }

    @Override
    protected BaseModel doCreate(BaseModel data) throws StorageException {
        Lock writeLock = null;
        try {
            // An explicit id already in the cache is rejected. A null id means one will be
            // generated.
            if (data.getId() != null && cache.containsKey(data.getId())) {
                throw new StorageException(String.format("%s[%d] is already in use", type.toString(), data.getId()));
            }
            // The stored object is a clone, so later changes by the caller do not reach the store.
            // The caller's object only receives the id.
            BaseModel saveData = ModelCloner.clone(data);
            if (saveData.getId() == null) {
                saveData.setId(sequencer.incrementAndGet());
            } else {
                // A caller-supplied id pushes the sequencer up. For example, supplying 50 while it
                // is at 7 makes the next generated id 51. The id is consumed even if a later step
                // fails.
                sequencer.accumulateAndGet(saveData.getId(), Math::max);
            }

            Permission permission = (Permission) saveData;
            writeLock = lockProvider.getLock(permission.getPrincipal()).writeLock();
            writeLock.lock();
            PrincipalBasedPermissionsBucket bucket = bucketCache.get(permission.getPrincipal());
            if (bucket == null) {
                // The new bucket is put in `bucketCache` right away, with an empty
                // `BulkPermissions` and the current time.
                bucket = createBucket(permission.getPrincipal(), new BulkPermissions(), System.currentTimeMillis());
            }

            // Each principal may hold at most one permission per resource type and resource id.
            if (bucket.getPermissionByResourceId(permission.getResourceType(), permission.getResourceId()) != null) {
                throw new StorageException(String.format("Permissions for %s[%d] already exist for %s",
                        permission.getResourceType().toString(),
                        permission.getResourceId(),
                        permission.getPrincipal()));
            }
            bucket.addPermission(permission);
            // The whole bucket record is written before `cache` and the index learn of the new id.
            saveBucket(permission.getPrincipal(), bucket);
            cache.put(saveData.getId(), saveData);
            idToPrincipalIndex.put(saveData.getId(), permission.getPrincipal());

            // The caller's object is returned with the assigned id, not the stored clone.
            data.setId(saveData.getId());
            return data;
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        } finally {
            if (writeLock != null) {
                writeLock.unlock();
            }
        }
    }

    @Override
    public CloseableIterator<BaseModel> loadShells(SearchQuery searchQuery) throws StorageException {
        SearchQueryExecutor queryExecutor = new SearchQueryExecutor(searchQuery, this.propertyAccessor);
        List<BaseModel> list = new LinkedList<>();
        for (BaseModel metaData : cache.values()) {
            try {
                if (queryExecutor.isAcceptable(metaData)) {
                    list.add(createShell(metaData));
                }
            } catch (Exception e) {
                LOGGER.warn(String.format("Failed to evaluate %s against %s", metaData.toString(), searchQuery.toString()), e);
            }
        }
        // The results are copied into a list, so the iterator does not follow later cache changes.
        return new ListBasedCloseableIterator<>(list);
    }

    @Override
    public CloseableIterator<BaseModel> load(SearchQuery searchQuery) throws StorageException {
        SearchQueryExecutor queryExecutor = new SearchQueryExecutor(searchQuery, this.propertyAccessor);
        List<BaseModel> list = new LinkedList<>();
        for (BaseModel metaData : cache.values()) {
            try {
                if (queryExecutor.isAcceptable(metaData)) {
                    list.add(ModelCloner.clone(metaData));
                }
            } catch (Exception e) {
                LOGGER.warn(String.format("Failed to evaluate %s against %s", metaData.toString(), searchQuery.toString()), e);
            }
        }
        return new ListBasedCloseableIterator<>(list);
    }

    @Override
    public BaseModel loadById(long id) throws StorageException {
        try {
            BaseModel element = cache.get(id);
            if (element == null) {
                return null;
            }
            return ModelCloner.clone(element);
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public BaseModel loadShellById(long id) throws StorageException {
        // Going through `loadById` means the shell is built from a clone.
        BaseModel metaData = loadById(id);
        if (metaData == null) {
            return null;
        }
        return createShell(metaData);
    }

    @Override
    protected BaseModel doSave(BaseModel data) throws StorageException, ElementNotFoundException {
        // Only ids already in the cache can be saved, and an unknown id raises
        // `ElementNotFoundException`.
        if (!cache.containsKey(data.getId())) {
            throw new ElementNotFoundException(String.format("%s[id=%d] does not exist", type, data.getId()));
        }
        BaseModel saveData;
        try {
            saveData = ModelCloner.clone(data);
        } catch (ModelCloningException e) {
            throw new StorageException(e);
        }
        Permission permission = (Permission) saveData;
        // The principal currently holding the id is compared with the new one to decide whether
        // one lock or two are needed.
        String existingPrincipal = idToPrincipalIndex.get(permission.getId());
        boolean samePrincipal = existingPrincipal.equals(permission.getPrincipal());
        ReadWriteLock permissionPrincipalLock = lockProvider.getLock(permission.getPrincipal());
        ReadWriteLock existingPrincipalLock = lockProvider.getLock(existingPrincipal);
        // When two principals are involved, their locks are always taken in principal name order.
        ReadWriteLock firstLock = samePrincipal || permission.getPrincipal().compareTo(existingPrincipal) < 0 ? permissionPrincipalLock : existingPrincipalLock;
        // When the principal is unchanged, both names refer to the same lock, and the second one
        // is never taken.
        ReadWriteLock secondLock = firstLock == permissionPrincipalLock ? existingPrincipalLock : permissionPrincipalLock;
        firstLock.writeLock().lock();
        try {
            if (!samePrincipal) {
                secondLock.writeLock().lock();
            }
            try {
                PrincipalBasedPermissionsBucket bucket = bucketCache.get(existingPrincipal);
                Permission existingPermission = bucket.getPermissionById(permission.getId());
                // When the principal is unchanged, the permission is replaced in place. It
                // conflicts only with a different permission of the same bucket on the target
                // resource.
                if (existingPermission.getPrincipal().equals(permission.getPrincipal())) { // this means that we have to modify an existing permission
                    Permission resourcePermission = bucket.getPermissionByResourceId(permission.getResourceType(), permission.getResourceId());
                    if (resourcePermission != null && !resourcePermission.getId().equals(permission.getId())) {
                        throw new StorageException(String.format("Permissions for %s[%d] already exist for %s",
                                permission.getResourceType().toString(),
                                permission.getResourceId(),
                                permission.getPrincipal()));
                    }
                    // The old entry is removed under its old resource key before the new one is
                    // added, so a changed resource is indexed correctly.
                    bucket.removePermission(existingPermission);
                    bucket.addPermission(permission);
                } else {
                    // When the principal changes, the permission moves buckets, and the receiving
                    // bucket must not already hold the target resource.
                    PrincipalBasedPermissionsBucket receivingBucket = bucketCache.get(permission.getPrincipal());
                    if (receivingBucket != null && receivingBucket.getPermissionByResourceId(permission.getResourceType(), permission.getResourceId()) != null) {
                        throw new StorageException(String.format("Permissions for %s[%d] already exist for %s",
                                permission.getResourceType().toString(),
                                permission.getResourceId(),
                                permission.getPrincipal()));
                    }
                    bucket.removePermission(existingPermission);
                    if (receivingBucket == null) {
                        // The -1 timestamp is replaced once `saveBucket` writes the receiving
                        // bucket just below.
                        receivingBucket = createBucket(permission.getPrincipal(), new BulkPermissions(), -1);
                    }
                    receivingBucket.addPermission(permission);
                    saveBucket(permission.getPrincipal(), receivingBucket);
                }
                // The source bucket is written in both branches, and in the move case it has lost
                // the permission.
                saveBucket(existingPrincipal, bucket);
                idToPrincipalIndex.put(permission.getId(), permission.getPrincipal());
                cache.put(permission.getId(), permission);
                // The caller's object receives the source bucket's saved timestamp and is then
                // returned.
                data.setModifiedDate(bucket.lastModifiedDate);
                return data;
            } finally {
                if (!samePrincipal) {
                    secondLock.writeLock().unlock();
                }
            }
        } finally {
            firstLock.writeLock().unlock();
        }
    }

    @Override
    protected void doDelete(long id) throws StorageException, ElementNotFoundException {
        // An unknown id raises `ElementNotFoundException` before any lock is taken.
        if (!cache.containsKey(id)) {
            throw new ElementNotFoundException(String.format("%s[id=%d] does not exist", type, id));
        }
        String principal = idToPrincipalIndex.get(id);
        // An id with no index entry is left alone, and no error is raised.
        if (principal != null) {
            ReadWriteLock principalLock = lockProvider.getLock(principal);
            try {
                principalLock.writeLock().lock();
                PrincipalBasedPermissionsBucket bucket   = bucketCache.get(principal);
                Permission permissionById = bucket.getPermissionById(id);
                // Only a permission the bucket actually holds is removed and persisted. The debug
                // line is logged either way.
                if (permissionById != null) {
                    bucket.removePermission(permissionById);
                    saveBucket(principal, bucket);
                    idToPrincipalIndex.remove(id);
                    cache.remove(id);
                }
                LOGGER.debug("Deleted {}[id={}]", type, id);
            } finally {
                principalLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void stop() {
        // Closes the persistor, clears the cache and resets the sequencer. The other maps are
        // rebuilt by the next `start`.
        recordPersistor.close();
        cache.clear();
        sequencer.set(0);
    }

    private PrincipalBasedPermissionsBucket createBucket(String principal, BulkPermissions bulkPermissions, long lastModified) {
        // Registers the new bucket under the principal and replaces any bucket already stored for
        // that name.
        PrincipalBasedPermissionsBucket bucket = new PrincipalBasedPermissionsBucket(bulkPermissions,lastModified);
        bucketCache.put(principal, bucket);
        return bucket;
    }

	private void saveBucket(String principal,
			PrincipalBasedPermissionsBucket bucket) throws StorageException {
        // Rewrites the principal's whole record from the bucket's current contents, stamped with
        // the current time.
        StorageRecord storageRecord = recordPersistor.saveRecord(new StorageRecord(principal, bucket.createBulkPermissions(), System.currentTimeMillis()));
        // Keeping the persistor's returned timestamp lets the listener's `modified` recognize this
        // store's own writes.
        bucket.lastModifiedDate = storageRecord.lastModified();
	}

	/**
	 * Indexes one principal's permissions two ways: by resource type and then resource id, and by
	 * permission id. `addPermission` and `removePermission` update both indexes together.
	 */
	private class PrincipalBasedPermissionsBucket {
        private Long lastModifiedDate;
        private Map<ResourceType, Map<Long, Permission>> permissionsByResourceId;
        private Map<Long, Permission> permissionsById;

        PrincipalBasedPermissionsBucket(BulkPermissions bulkPermissions, Long lastModifiedDate) {
            this.lastModifiedDate = lastModifiedDate;
            this.permissionsByResourceId = new HashMap<>();
            this.permissionsById = new HashMap<>();
            // A map is created up front for every `ResourceType`, so lookups by type always find
            // one.
            for (ResourceType type : ResourceType.values()) {
                permissionsByResourceId.put(type, new HashMap<Long, Permission>());
            }
            // If two permissions share a resource id, the later one replaces the earlier in the
            // resource map, but both stay in `permissionsById`.
            for (Map.Entry<ResourceType, List<Permission>> entry : bulkPermissions.entrySet()) {
                Map<Long, Permission>  rTypePermissions = permissionsByResourceId.get(entry.getKey());
                for (Permission permission : entry.getValue()) {
                    rTypePermissions.put(permission.getResourceId(), permission);
                    permissionsById.put(permission.getId(), permission);
                }
            }
        }

        void addPermission(Permission permission) {
            permissionsByResourceId.get(permission.getResourceType()).put(permission.getResourceId(), permission);
            permissionsById.put(permission.getId(), permission);
        }

        void removePermission(Permission permission) {
            permissionsByResourceId.get(permission.getResourceType()).remove(permission.getResourceId());
            permissionsById.remove(permission.getId());
        }

        /**
         * Iterates the live values of `permissionsById`, not a copy.
         */
        Iterator<Permission> getPermissionsIterator() {
            return this.permissionsById.values().iterator();
        }

        /**
         * Takes a primitive resource id, which is boxed for the lookup.
         */
        Permission getPermissionByResourceId(ResourceType type, long id) {
            return permissionsByResourceId.get(type).get(id);
        }

        Permission getPermissionById(Long id) {
            return permissionsById.get(id);
        }

        /**
         * Builds one list per `ResourceType`, including empty lists for types that hold no
         * permissions.
         */
        BulkPermissions createBulkPermissions() {
            BulkPermissions bPermissions = new BulkPermissions();
            for(Map.Entry<ResourceType,Map<Long,Permission>> entry : permissionsByResourceId.entrySet()) {
                bPermissions.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
            }
            return bPermissions;
        }
    }

    /**
     * Creates an instance through the no-argument constructor of the store type's class and copies
     * only the schema's system fields through `propertyAccessor`. Any failure is wrapped in a
     * `StorageException` that names the source model.
     */
    protected <T extends BaseModel> T createShell(BaseModel data) throws StorageException {
        try {
            @SuppressWarnings("unchecked")
            T shell = (T) type.getClazz().newInstance();
            for (StorageSchema.Field field : schema.getSystemFields()) {
                String propertyName = field.getPropertyName();
                propertyAccessor.set(shell, propertyName, propertyAccessor.get(data, propertyName));
            }
            shell.setType(type);
            return shell;
        } catch (Exception e) {
            throw new StorageException(String.format("could not create shell from %s", data.toString()), e);
        }
    }
}
