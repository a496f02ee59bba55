/*
 * Keeps storage records in a concurrent map from name to data and a timestamp, in place of files,
 * behind the StorageRecordPersistor scan, load, save and delete operations. The timestamp is taken
 * when the value is saved, not from the incoming record. getStoredValue serializes a stored object
 * through the inherited save(OutputStream, Object).
 */
package com.melnodor.liveview.server.core.dashboard.storage;

import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecord;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StorageRecordInMemoryPersistor extends StorageRecordPersistor {

    /**
     * modifiedDate is fixed at construction, so each save gets the time of that save.
     */
    private class CacheValue {
        long modifiedDate;
        Object data;

        CacheValue(Object data) {
            this.data = data;
            this.modifiedDate = System.currentTimeMillis();
        }
    }

    private ConcurrentHashMap<String, CacheValue> storage;

    public StorageRecordInMemoryPersistor(Class<?> storedClass) {
        super(storedClass);
        this.storage = new ConcurrentHashMap<>();
    }

    @Override
    public Iterator<StorageRecord> scan() throws StorageException {
        return new Iterator<StorageRecord>() {

            // A ConcurrentHashMap iterator is weakly consistent: it never throws on concurrent
            // changes, and it may or may not reflect them.
            private Iterator<Map.Entry<String, CacheValue>> iterator = StorageRecordInMemoryPersistor.this.storage.entrySet()
                    .iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public StorageRecord next() {
                Map.Entry<String, CacheValue> entry = iterator.next();
                return new StorageRecord(entry.getKey(), entry.getValue().data, entry.getValue().modifiedDate);
            }
        };
    }

    @Override
    public StorageRecord loadRecord(String name) throws StorageException {
        CacheValue value = storage.get(name);
        if (value != null) {
            return new StorageRecord(name, value.data, value.modifiedDate);
        } else {
            return null;
        }
    }

    @Override
    public StorageRecord saveRecord(StorageRecord record) throws StorageException {
        // The record's own modified date is ignored; the returned record carries the new
        // timestamp.
        CacheValue value = new CacheValue(record.getData());
        this.storage.put(record.getName(), value);
        return new StorageRecord(record.getName(), record.getData(), value.modifiedDate);
    }

    @Override
    public boolean deleteRecord(String name) throws StorageException {
        // True only if the name was present.
        return storage.remove(name) != null;
    }

    public Set<String> getStoredNames() {
        // A live key view: it changes with the map, and removing a name from it removes that
        // record.
        return this.storage.keySet();
    }

    /**
     * A missing name and a serialization error both surface as StorageException "could not load
     * name".
     */
    public byte[] getStoredValue(String name) throws StorageException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CacheValue value = this.storage.get(name);
            if (value == null) {
                throw new IOException("no stored value");
            }
            save(outputStream, value.data);
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new StorageException("could not load " + name, e);
        }
    }
}
