/*
 * Reads the startup metadata as one JSON string, either from the configured directory or, when no
 * directory is set, from the server's resources via readFile. If a file name is configured, only
 * that file is tried. Otherwise lvmetadata.json is tried first and resources.json second, with a
 * warning when the second one was used. A not-found result becomes an empty string rather than an
 * error, and I/O failures are rethrown as ERROR_READING_FILE.
 */
package com.melnodor.liveview.server.core;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.server.core.plugin.MetadataProvider;
import com.melnodor.liveview.server.util.SpringUtil;
import org.apache.commons.io.FileUtils;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LiveViewMetaDataProvider} sources the metadata from the file location
 * configured in the server, or from the server resources when no location is set.
 */
public class LiveViewMetaDataProvider implements MetadataProvider {

	private static final Logger LOG = LoggerFactory.getLogger(LiveViewMetaDataProvider.class);

	@Override
	public String getMetadata() throws LiveViewException {
		String file_resources_json = "resources.json";
		String file_lv_metadata_json = "lvmetadata.json";
		String fileName;
		String path;
		boolean triedOldDefaultName = false;
		String newDefaultFileNotFound = null;
		String reading = null;

		path = LiveViewProperties.SecondaryStorage.RESOURCE_FILE_LOCATION_FOR_INITIALIZING_STORE;
		fileName = LiveViewProperties.SecondaryStorage.RESOURCE_FILE_FOR_INITIALIZING_STORE;

		try {

			// A specific resource name is configured, so use only
			// that; don't fall back to the default file names
			if (fileName != null) {
				reading = readFile(path, fileName);
				return reading;
			}

			// try to read new default name first
			LOG.debug("No explicit file name set for metadata resources");
			fileName = file_lv_metadata_json;

			try {
				reading = readFile(path, fileName);
				return reading;
			} catch (ResourceNotFoundException e) {
				// Kept so that, if resources.json is also missing, the report names the preferred
				// file instead.
				newDefaultFileNotFound = e.getMessage();
			} catch (LiveViewException e) {
				// -- ignore invalid directory.
				if (e.getErrorType() !=
						LiveViewExceptionType.CONFIGURED_RESOURCE_PATH_INVALID) {
					throw e;
				}
			}

			// Now try old default name
			triedOldDefaultName = true;
			fileName = file_resources_json;
			reading = readFile(path, fileName);

		} catch (ResourceNotFoundException resourceNotFoundException) {
			// Reached when the configured file, or both default names, could not be found; the
			// empty return tells the caller there is nothing to load.
			String msg = String.format("First node in the cluster and no metadata files found: %s",
					newDefaultFileNotFound != null && !newDefaultFileNotFound.isEmpty()
					? newDefaultFileNotFound
					: resourceNotFoundException.getMessage());
			LOG.info(msg);
			return "";
		} catch (IOException e) {
			throw LiveViewExceptionType.ERROR_READING_FILE.error(e, fileName, e.getMessage());
		}

		// The flag is set only after lvmetadata.json failed, so a successful read here came from
		// resources.json.
		if (triedOldDefaultName) {
			LOG.warn("Default LiveView metadata file name is changed from '{}' to '{}', please use the new name.",
					file_resources_json, file_lv_metadata_json);
		}

		return reading;
	}

	private String readFile(String basePath, String fileName)
			throws ResourceNotFoundException, LiveViewException,
			IOException {

		// With no directory, the lookup goes straight to the server resources and skips the
		// directory checks below.
		if (basePath == null) {
			LOG.debug("Path not set to fetch the file '{}', so trying to get the file as resource", fileName);
			return SpringUtil.getLiveViewServer().readResource(fileName);
		}

		File resourceDir = new File(basePath);
		// isDirectory is also false for a path that does not exist, so a missing directory is
		// reported the same way as a plain file.
		if (!resourceDir.isDirectory()) {
			throw LiveViewExceptionType.CONFIGURED_RESOURCE_PATH_INVALID.error(basePath);
		}

		File resourceFile = new File(resourceDir, fileName);
		if (!resourceFile.exists()) {
			// Thrown so that getMetadata can fall back to resources.json, or end with an empty
			// result.
			throw new ResourceNotFoundException(fileName);
		}
		LOG.info("Reading file '{}' to source metadata", resourceFile.getAbsolutePath());
		// This overload of FileUtils.readFileToString decodes the file with the platform default
		// charset.
		return FileUtils.readFileToString(resourceFile);
	}
}
