/*
 * Stores each record as a pretty-printed JSON file named <name>.json inside one base directory,
 * and relies on the parent class for serialization. When a FileWatcherService is supplied, the
 * constructor watches the directory and turns created, modified and deleted events for .json files
 * into listener notifications, reading the file for created and modified events. scan lists the
 * .json files and loads each one only when the iterator reaches it. close removes the watch before
 * the parent clears the listeners.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.service.FileWatcherService;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageRecordFilePersistor extends StorageRecordPersistor {
	
	private static final Logger LOGGER = LoggerFactory.getLogger( StorageRecordFilePersistor.class);
	
	private File baseDir;
	private FileWatcherService watcherService;
	private Long watcherId;
	
	public StorageRecordFilePersistor( 
			Class<?> storedClass, 
			File baseDir, 
			FileWatcherService watcherService ) {
		super( storedClass );
		this.baseDir = baseDir;
		if ( !this.baseDir.exists() ) {
			// Creates the directory, with any missing parents, when it is absent.
			this.baseDir.mkdirs();
		}
		this.watcherService = watcherService;
		if ( this.watcherService != null ) {
			LOGGER.info("Enabling file scanning on {}...", baseDir);
			try {
				// If registration fails, the error is logged, watcherId stays null and the
				// persistor works without change events.
				watcherId = this.watcherService.registerWatch( baseDir.getAbsolutePath(), new FileWatcherService.FileChangeListener() {
					@Override
					public void modified(long watchID, String path, String name) {
						// Only names ending in .json are treated as records, and any other name is
						// logged and ignored.
						if( name.endsWith(".json") ) {
							try {
								File file = new File( baseDir, name );
								fireStorageRecordModified( loadRecord( file ) );
							} catch (StorageException e) {
								LOGGER.error( e.getMessage(), e );
							}
						} else {
							LOGGER.warn(String.format("Rejecting %s since it is not named as the pattern <id>.json", name));
						}
					}
					@Override
					public void deleted(long watchID, String path, String name) {
						if( name.endsWith(".json") ) {
							// A delete needs no file read, and listeners receive the name without
							// the .json suffix.
							fireStorageRecordDeleted( getName( new File(baseDir, name) ) );
						} else {
							LOGGER.warn(String.format("Rejecting %s since it is not named as the pattern <id>.json", name));
						}
					}
					@Override
					public void created(long watchID, String path, String name) {
						if( name.endsWith(".json") ) {
							try {
								File file = new File( baseDir, name );
								fireStorageRecordAdded( loadRecord( file ) );
							} catch (StorageException e) {
								LOGGER.error( e.getMessage(), e );
							}
						} else {
							LOGGER.warn(String.format("Rejecting %s since it is not named as the pattern <id>.json", name));
						}
					}
				}, FileWatcherService.CHANGE.CREATED, FileWatcherService.CHANGE.DELETED, FileWatcherService.CHANGE.MODIFIED );
			} catch (IOException e) {
				LOGGER.error( String.format("could not register for file changes in %s", baseDir), e);
			}
		}
	}
	@Override
	public Iterator<StorageRecord> scan() {
		File[] files = baseDir.listFiles( new FilenameFilter() {
			@Override public boolean accept(File dir, String name) {
				return name.endsWith(".json");
			}
		});
		// Files are visited in the order listFiles returns them, which is not guaranteed to be
		// sorted.
		Iterator<File> fileIerator = Arrays.asList( files ).iterator();
		return new Iterator<StorageRecord>() {
			@Override public boolean hasNext() {
				return fileIerator.hasNext();
			}
			@Override public StorageRecord next() {
				File file = fileIerator.next();
				try {
					return loadRecord(file);
				} catch (StorageException e) {
					// Iterator.next cannot throw checked exceptions, so a load failure is wrapped
					// in a RuntimeException.
					throw new RuntimeException( String.format("could not load %s", file.getAbsolutePath() ), e );
				}
			}
		};
	}
	@Override
	public StorageRecord loadRecord( String name )
			throws StorageException {
		File file = new File( baseDir, name + ".json");
		// A missing record gives null instead of an exception.
		if ( !file.exists() ) return null;
		return loadRecord(file);
	}
	private StorageRecord loadRecord(File file) throws StorageException {
		try {
			// The record name is the file name without .json, and its timestamp is the file's
			// modification time.
			return new StorageRecord( getName(file), read( new FileInputStream( file ) ), file.lastModified() );
		} catch ( Exception e ) {
			throw new StorageException( "could not load " + file.toString(), e );
		}
	}
	@Override
	public StorageRecord saveRecord( StorageRecord record ) throws StorageException {
		try {
			// Writes to the same path as any existing record of that name, replacing its contents.
			File file = new File( baseDir, record.getName() + ".json");
			save( new FileOutputStream( file ), record.getData() );
			// The returned record carries the file's new modification time, not the timestamp of
			// the input record.
			return new StorageRecord( getName(file), record.getData(), file.lastModified() );
		} catch ( Exception e ) {
			throw new StorageException( "could not save " + record.getName(), e );
		}
	}
	@Override
	public boolean deleteRecord( String name ) {
		File file = new File(baseDir, name + ".json");
		// Returns false both when the file is missing and when deleting it fails.
		if ( file.exists() && file.delete() ) {
			return true;
		}
		return false;
	}
	@Override
	public void close() {
		if ( watcherId != null && watcherService != null ) {
			watcherService.unregisterWatch( watcherId );
		}
		super.close();
	}

	protected String getName( File file ) {
		// Strips only a trailing .json, so "12.json" becomes "12" while "a.json.bak" is left
		// unchanged.
		return file.getName().replaceAll("\\.json$", "");
	}

}
