/*
 * Base for record persistors that keeps the change listeners, sends each added, modified and
 * deleted notification to every one of them, and converts stored objects to and from UTF-8 JSON
 * with Jackson's ObjectMapper. Subclasses supply scan, loadRecord, saveRecord and deleteRecord,
 * and call the fire methods when their backing store changes. close drops all listeners.
 */
package com.melnodor.liveview.server.core.dashboard.storage.file;

import com.melnodor.liveview.server.core.dashboard.storage.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class StorageRecordPersistor {
	
	/**
	 * Being a HashSet, adding the same listener twice has no effect, and notifications reach
	 * listeners in no fixed order.
	 */
	private Set<StorageRecordChangeListener> listeners;
	/**
	 * The class that read deserializes every record into.
	 */
	protected Class<?> storedClass;
	
	public StorageRecordPersistor( Class<?> storedClass ) {
		this.storedClass = storedClass;
		this.listeners = new HashSet<StorageRecordChangeListener>();
	}
	
	public void addListener( StorageRecordChangeListener listener ) {
		this.listeners.add( listener );
	}
	public void removeListener( StorageRecordChangeListener listener ) {
		this.listeners.remove( listener );
	}
	protected void fireStorageRecordAdded( StorageRecord record ) {
		for ( StorageRecordChangeListener listener : listeners ) {
			listener.added( record );
		}
	}
	protected void fireStorageRecordModified( StorageRecord record ) {
		for ( StorageRecordChangeListener listener : listeners ) {
			listener.modified( record );
		}
	}
	protected void fireStorageRecordDeleted( String name ) {
		for ( StorageRecordChangeListener listener : listeners ) {
			listener.deleted( name );
		}
	}

	public abstract Iterator<StorageRecord> scan() throws StorageException;
	public abstract StorageRecord loadRecord( String name ) throws StorageException;
	public abstract StorageRecord saveRecord( StorageRecord record ) throws StorageException;
	public abstract boolean deleteRecord( String string ) throws StorageException;
	
	public void close() {
		// Subclasses that override close call this so that the listeners are released.
		this.listeners.clear();
	}
	
	protected Object read( InputStream inputStream ) throws IOException {
		// try-with-resources closes the reader and the stream it wraps, even when reading or
		// mapping fails.
		try (InputStreamReader in = new InputStreamReader( inputStream, StandardCharsets.UTF_8 ); ) {
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[8192];
			ObjectMapper mapper = new ObjectMapper();
			int l;
			while( (l = in.read(buffer)) != -1 ) {
				builder.append(buffer, 0 , l);
			}
			// The whole content is buffered before it is mapped, so a record must fit in memory as
			// one string.
			return mapper.readValue( builder.toString(), storedClass );
		}
	}

	protected void save( OutputStream outputStream, Object data ) throws IOException {
		// Closing the writer also closes the output stream, so the file handle opened by
		// saveRecord is released here.
		try (OutputStreamWriter stream = new OutputStreamWriter( outputStream, StandardCharsets.UTF_8 ); ) {
			ObjectMapper mapper = new ObjectMapper();
			String serializedData = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(data);
			stream.write( serializedData );
			stream.flush();
		}
	}
	
}
