package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.plugin.MetadataProvider;
import com.melnodor.liveview.server.persistence.BasePersistentStoreFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This helper class tries to populate the metadata store with the very first entry of resources, as sourced by the
 * configured {@link MetadataProvider}. Only the eden node of the cluster loads the data, unless force loading is
 * enabled.
 */
public class MetadataSourcer {

	private LiveViewServer liveViewServer;
	private static final Logger LOG = LoggerFactory.getLogger(MetadataSourcer.class);

	public MetadataSourcer(LiveViewServer liveViewServer) {
		super();
		this.liveViewServer = liveViewServer;
	}

	/**
	 * Sources the data to the metadata store
	 *
	 * @throws LiveViewException
	 */
	public void loadResourcesToMetadataStore() throws LiveViewException {
		// Fully qualified class name of the provider, loaded by reflection below.
		String providerName = LiveViewProperties.SecondaryStorage.RESOURCE_PROVIDER_FOR_INITIALIZING_STORE;

		// The store type alone decides whether startup import runs. When it does not, the provider
		// is never loaded.
		if (this.doWeHaveToInitializeResources()) {
			String resourceData = this.getJSONDataFromProvider(providerName);

			// Null or blank data is skipped; the file-based provider returns an empty string when
			// it finds no file.
			if ((resourceData != null) && !resourceData.trim().isEmpty()) {
				// The provider still runs on every node, but only the eden node imports unless
				// force loading is on. The empty resource set imports every top-level name in the
				// data, and each must be registered.
				if (liveViewServer.isEden() || LiveViewProperties.SecondaryStorage.RESOURCE_FORCE_LOADING) {
					LOG.info("Initializing the store with the metadata provided by the provider '{}' because {}",
							providerName,
							(LiveViewProperties.SecondaryStorage.RESOURCE_FORCE_LOADING ? "force load enabled"
									: "is eden node"));
					// eden node or force loading: initialize the store with whatever the provider gave
					liveViewServer.getMetadataHelper().ImportData(new HashSet<String>(),
							LiveViewProperties.SecondaryStorage.IMPORT_POLICY_USAGE_ON_STARTUP, resourceData);
				} else {
					LOG.info(
							"Not initializing the store from the provider '{}' - not the eden node for the cluster",
							providerName);
				}
			} else {
				LOG.info("No eden resources found");
			}
		}
	}

	/*
	 * Checks whether the configured store type is to be initialized on startup
	 */
	private boolean doWeHaveToInitializeResources() {
		BasePersistentStoreFactory.PSTORE_TYPE storeType = liveViewServer.getStorageType();

		if (storeType == BasePersistentStoreFactory.PSTORE_TYPE.H2) {
			return LiveViewProperties.SecondaryStorage.IMPORT_TO_H2_ON_STARTUP;
		} else if (storeType == BasePersistentStoreFactory.PSTORE_TYPE.JDBC) {
			return LiveViewProperties.SecondaryStorage.IMPORT_TO_JDBC_ON_STARTUP;
		} else if (storeType == BasePersistentStoreFactory.PSTORE_TYPE.DTM) {
			return LiveViewProperties.SecondaryStorage.IMPORT_TO_DTM_ON_STARTUP;
		}

		// Any other store type never imports on startup.
		return false;
	}

	/*
	 * Gets the provider using reflection and the details from the properties
	 */
	private String getJSONDataFromProvider(String providerName) throws LiveViewException {
		try {
			// The provider needs a public no-argument constructor, and a new instance is made on
			// each call.
			Class<?> providerClazz = Class.forName(providerName);
			assert providerClazz != null;

			// let's make sure that it is compliant with the interface
			if (!MetadataProvider.class.isAssignableFrom(providerClazz)) {
				throw LiveViewExceptionType.CONFIGURED_METADATA_PROVIDER_INTERFACE_RESTRICTION.error(providerName);
			}

			Constructor<?> cons = providerClazz.getConstructor();
			Object object = cons.newInstance();
			LOG.info("Metadata provider '{}' activated to source the startup metadata", providerName);
			return ((MetadataProvider) object).getMetadata();
		} catch (ClassNotFoundException exception) {
			throw LiveViewExceptionType.CONFIGURED_METADTA_PROVIDER_NOT_FOUND.error(providerName);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// All reflection failures, including an exception thrown by the constructor, become
			// this one error. A LiveViewException from getMetadata passes through unchanged.
			throw LiveViewExceptionType.CONFIGURED_METADTA_PROVIDER_CANNOT_BE_INVOKED.error(providerName);
		}
	}
}
