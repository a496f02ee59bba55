package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the records of one store from a zip written by ExportDBJob: the entries
 * <storageName>/<name>.json. The zip is only read; saving or deleting a record fails.
 */
public class StorageRecordZipFilePersistor extends StorageRecordPersistor {

	private File zipFile;
	private String storageName;

	public StorageRecordZipFilePersistor( File zipFile, String storageName, Class<?> storedClass ) {
		super( storedClass );
		this.zipFile = zipFile;
		this.storageName = storageName;
	}

	@Override
	public Iterator<StorageRecord> scan() throws StorageException {
		List<StorageRecord> records = new ArrayList<StorageRecord>();
		try ( ZipFile zip = new ZipFile( zipFile ) ) {
			for ( ZipEntry entry : Collections.list( zip.entries() ) ) {
				String name = getName( entry );
				if ( name != null ) {
					records.add( new StorageRecord( name, read( zip.getInputStream( entry ) ), entry.getTime() ) );
				}
			}
		} catch ( IOException e ) {
			throw new StorageException( "could not read " + storageName + " from " + zipFile, e );
		}
		return records.iterator();
	}

	@Override
	public StorageRecord loadRecord( String name ) throws StorageException {
		try ( ZipFile zip = new ZipFile( zipFile ) ) {
			ZipEntry entry = zip.getEntry( storageName + "/" + name + ".json" );
			// A missing entry gives null, as a missing file does for StorageRecordFilePersistor.
			return entry == null ? null : new StorageRecord( name, read( zip.getInputStream( entry ) ), entry.getTime() );
		} catch ( IOException e ) {
			throw new StorageException( "could not load " + name + " from " + zipFile, e );
		}
	}

	@Override
	public StorageRecord saveRecord( StorageRecord record ) throws StorageException {
		throw new StorageException( zipFile + " is read only, could not save " + record.getName() );
	}

	@Override
	public boolean deleteRecord( String name ) throws StorageException {
		throw new StorageException( zipFile + " is read only, could not delete " + name );
	}

	/**
	 * The record name of an entry of this store, e.g. "dbcards/42.json" gives "42"; null for
	 * folders and entries of other stores.
	 */
	private String getName( ZipEntry entry ) {
		String path = entry.getName();
		String prefix = storageName + "/";
		if ( entry.isDirectory() || !path.startsWith( prefix ) || !path.endsWith( ".json" ) || path.indexOf( '/', prefix.length() ) != -1 ) {
			return null;
		}
		return path.substring( prefix.length(), path.length() - ".json".length() );
	}
}
