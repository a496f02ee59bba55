/*
 * Adapts the generic PersistentStore to H2 by passing each lifecycle and CRUD call to a model
 * persistor chosen once, in the constructor. The VERSION resource type gets the version-specific
 * persistor, and every other type gets the general one. Full loads and writes hand the persistor a
 * shared DataConverter, while the "shell" loads pass null instead. DataConverter turns objects to
 * and from JSON with Jackson's ObjectMapper. start opens the persistor before use, and stop closes
 * it.
 */
package com.melnodor.liveview.server.core.dashboard.storage.h2;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.search.SearchQuery;
import com.melnodor.liveview.server.core.dashboard.storage.ElementNotFoundException;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StorageException;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2PersistentStore extends PersistentStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(H2PersistentStore.class);

	private H2ModelPersistor modelPersistor;

	private DataConverter converter;

	public H2PersistentStore(ResourceType resourceType, Connection connection) throws StorageException {
		super(resourceType);
		converter = new DataConverter();
		// compareTo returning 0 on an enum means the same constant as VERSION. schema and
		// propertyAccessor are not declared here, so they are inherited from PersistentStore and
		// are filled in by the super constructor before this runs.
		if (resourceType.compareTo(ResourceType.VERSION) == 0) {
			modelPersistor = new H2VersionModelPersistor(LOGGER, resourceType, schema, propertyAccessor, connection);
		} else {
			modelPersistor = new H2ModelPersistor(LOGGER, resourceType, schema, propertyAccessor, connection);
		}
	}

	@Override
	public void start() throws StorageException {
		modelPersistor.start();
	}

	@Override
	protected BaseModel doCreate(BaseModel baseModel) throws StorageException {
		return modelPersistor.create(baseModel, converter);
	}

	@Override
	public CloseableIterator<BaseModel> loadShells(SearchQuery searchFilter) throws StorageException {
		// Passing null rather than the converter is the only thing that separates a shell load
		// from load; the same holds for loadShellById against loadById.
		return modelPersistor.search(searchFilter, null);

	}

	@Override
	public CloseableIterator<BaseModel> load(SearchQuery searchFilter) throws StorageException {
		return modelPersistor.search(searchFilter, converter);
	}

	@Override
	public BaseModel loadById(long id) throws StorageException {
		return modelPersistor.read(id, converter);
	}

	@Override
	public BaseModel loadShellById(long id) throws StorageException {
		return modelPersistor.read(id, null);
	}

	@Override
	protected BaseModel doSave(BaseModel baseModel) throws StorageException, ElementNotFoundException {
		return modelPersistor.save(baseModel, converter);
	}

	@Override
	protected void doDelete(long id) throws StorageException, ElementNotFoundException {
		modelPersistor.delete(id);
	}

	@Override
	public void stop() {
		modelPersistor.close();
	}

	/**
	 * Non-static inner class, so instances belong to a store. Each method builds a new
	 * ObjectMapper per call, so calls share no mapper state.
	 */
	class DataConverter {

		public String convert(Object data) throws IOException {
			ObjectMapper mapper = new ObjectMapper();
			String s = mapper.writeValueAsString(data);
			return s;
		}

		/**
		 * Returns the StringWriter itself; its toString yields the written JSON.
		 */
		public Writer convertToStream(Object data) throws IOException {
			ObjectMapper mapper = new ObjectMapper();
			StringWriter writer = new StringWriter();
			mapper.writeValue(writer, data);
			return writer;
		}

		/**
		 * The result is typed Object and must be cast by the caller. Malformed JSON surfaces as an
		 * IOException, because Jackson's parse errors extend it.
		 */
		public Object parse(String data, Class<?> resourceClass) throws IOException {
			ObjectMapper mapper = new ObjectMapper();
			Object o = mapper.readValue(data, resourceClass);
			return o;
		}

		public Object parse(Reader reader, Class<?> resourceClass) throws IOException {
			ObjectMapper mapper = new ObjectMapper();
			Object o = mapper.readValue(reader, resourceClass);
			return o;
		}

	}

}
