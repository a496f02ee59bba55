/*
 * Exports every persistable resource type into a zip and returns that zip as a downloadable octet
 * stream. run first checks that the subject may export on any resource type. Inside a new
 * temporary directory it then copies each type's records from its live store into a file-backed
 * store under a "store" subdirectory, zips that subdirectory into lvw-db.zip beside it, and wraps
 * the zip in ZipStreamJobOutput. run and the output share the temporary directory: run deletes it
 * when a step throws, and otherwise the stream handed out by the output deletes it on close.
 */
package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.authz.LiveViewWebPermission;
import com.melnodor.liveview.server.core.dashboard.authz.Permissions;
import com.melnodor.liveview.server.core.dashboard.jobs.JobException;
import com.melnodor.liveview.server.core.dashboard.jobs.JobInfo;
import com.melnodor.liveview.server.core.dashboard.jobs.JobOutput;
import com.melnodor.liveview.server.core.dashboard.jobs.JobProgressMonitor;
import com.melnodor.liveview.server.core.dashboard.jobs.MissingJobParameterException;
import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.BulkPermissions;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;
import com.melnodor.liveview.server.core.dashboard.storage.PersistentStore;
import com.melnodor.liveview.server.core.dashboard.storage.StorageSchemaProvider;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordFilePersistor;
import com.melnodor.liveview.server.core.dashboard.storage.file.StorageRecordPersistor;
import com.melnodor.liveview.server.core.dashboard.utils.CloseableIterator;
import com.melnodor.liveview.server.core.dashboard.version.LVWebVersionInfo;
import com.melnodor.liveview.util.zip.IOUtils;
import com.melnodor.liveview.util.zip.ZipUtils;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;

/**
 * Registers the job as lvweb-db-export with octet-stream as its only output media type, which is
 * also the only type ZipStreamJobOutput serves.
 */
@JobInfo(name = "lvweb-db-export", displayName = "lvweb-db-export", description = "Exports lvweb meta-data", produces = MediaType.APPLICATION_OCTET_STREAM)
public class ExportDBJob extends BaseLVWebJob {

	/**
	 * Name of the zip inside the temporary directory, and also the name the job output reports.
	 */
	private static final String EXPORT_FILE_NAME = "lvw-db.zip";

	@Override
	protected JobOutput run(Subject subject) throws JobException, MissingJobParameterException, UnauthorizedException {

		// The check runs before any temporary file exists, so a refused caller leaves nothing on
		// disk and gets the exception directly instead of a null result.
		if (!subject.isPermitted(new LiveViewWebPermission(ResourceType.ANY, Permissions.EXPORT))) {
			throw new UnauthorizedException();
		}

		JobProgressMonitor.Task task = progressMonitor.beginTask("lvweb-db-export", Integer.MIN_VALUE);

		File rootDirectory = null;

		try {
			// This directory holds both the copied stores and the zip. It is deleted when the
			// stream returned by ZipStreamJobOutput is closed, or right away if the export fails.
			rootDirectory = Files.createTempDirectory("lvweb-db-export").toFile();
			task.worked("Using " + rootDirectory.getAbsolutePath() + " as temparory directory...", -2.147483648E9);

			File pStoreRootDir = new File(rootDirectory, "store");
			File zipFile = new File(rootDirectory, EXPORT_FILE_NAME);

			// Each persistable type gets its own subdirectory of store, named by the lowercased
			// storage name from its schema, so the zip holds one directory per type.
			for (ResourceType rType : ResourceType.valuesSupporting(ResourceType.FEATURE.PERSISTABLE)) {
				PersistentStore existingPStore = persistentStoreFactory.getPersistentStore(rType);

	            // Permission records are written as BulkPermissions; every other type is written
	            // as the class its ResourceType reports.
	            Class<?> storedClass = rType.compareTo(ResourceType.PERMISSION) == 0 ? BulkPermissions.class : rType.getClazz();
	            StorageRecordPersistor persistor = new StorageRecordFilePersistor(storedClass, new File(pStoreRootDir,
	                    StorageSchemaProvider.getSchema(rType).getStorageName().toLowerCase()), null);

	            // try-with-resources closes the iterator over the live store even when copying a
	            // record throws.
	            try (CloseableIterator<BaseModel> elements = existingPStore.load(null);) {
	                // Same factory as the live store, but this store is given the file persistor
	                // built above, so the records it creates go under the export directory.
	                PersistentStore exportingPStore = persistentStoreFactory.getPersistentStore(rType, persistor);
	                int count = 0;

	                while (elements.hasNext()) {
	                    BaseModel element = elements.next();
	                    exportingPStore.create(element);
	                    count++;
	                }

	                // Each exporting store is stopped before the next type starts, so all of them
	                // are stopped before the store directory is zipped.
	                exportingPStore.stop();
	                // Reports the number of records copied for this type, for example 3 records
	                // give "Exported 3 " followed by the lowercased type and "(s)...".
	                task.worked("Exported " + count + " " + rType.toString().toLowerCase() + "(s)...", -2.147483648E9);
	            }
			}

			// The zip is written beside the store directory, not inside it, so zipping that
			// directory cannot pick up the zip itself.
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
				zipOutputStream
						.setComment(MessageFormat.format("Export of {0} done on {1,date,short} {1,time,short}", Util.getSystemProperty("liveview.project.home"), new Date()));
				ZipUtils.addDirectoryToZipOutputStream(pStoreRootDir, zipOutputStream, null, null);
			}

			task.worked("Exported " + LVWebVersionInfo.INSTANCE.getComponentAsASCII() + " data to " + zipFile.getAbsolutePath(), -2.147483648E9);

			// The temporary directory is not deleted here; from this point the returned output's
			// stream is responsible for removing it.
			return new ZipStreamJobOutput(rootDirectory, zipFile);
		} catch (Exception e) {
			task.errored("Could not export meta-data", e);
			// After a failure the temporary directory is removed as far as possible, and any error
			// from that deletion is dropped so the task still gets marked done.
			if (rootDirectory != null) {
				try {
					IOUtils.deleteFileOrDirectory(rootDirectory);
				} catch (Exception ignored) {
				}
			}
		} finally {
			// done runs on both paths, after errored when the export failed.
			task.done(null);
		}

		// Reached only after a failure, so the caller gets null rather than an exception.
		return null;
	}

	/**
	 * Serves the zip once as an octet stream and keeps the temporary directory so that closing the
	 * stream can remove it.
	 */
	private class ZipStreamJobOutput implements JobOutput {
		private InputStream stream;
		private File rootDir;
		private File zipFile;

		public ZipStreamJobOutput(File rootDir, File zipFile) {
			this.rootDir = rootDir;
			this.zipFile = zipFile;
		}

		@Override
		public String getName() {
			return EXPORT_FILE_NAME;
		}

		@Override
		public Object getEntity(MediaType m) throws IllegalArgumentException, IOException {
			if (m.isCompatible(MediaType.APPLICATION_OCTET_STREAM_TYPE)) {
				if (stream != null) {
					// The entity stream can only be handed out once
					throw new IOException();
				}
				// The file stream is wrapped so that closing it also deletes the whole temporary
				// directory, the zip included.
				stream = new MonitoredInputStream(new FileInputStream(zipFile));
				return stream;
			}
			throw new IllegalArgumentException("Unsupported MediaType[" + m + "]");
		}

		@Override
		public long getLength(MediaType m) throws IllegalArgumentException, IOException {
			// Any other media type reports -1 as its length, while getEntity throws for that same
			// type.
			return m.isCompatible(MediaType.APPLICATION_OCTET_STREAM_TYPE) ? zipFile.length() : -1L;
		}

		/**
		 * Forwards single-byte reads to the file stream; bulk reads use InputStream's default,
		 * which calls read() once per byte.
		 */
		private class MonitoredInputStream extends InputStream {

			private InputStream monitoredStream;

			public MonitoredInputStream(InputStream monitoredStream) {
				this.monitoredStream = monitoredStream;
			}

			@Override
			public int read() throws IOException {
				return monitoredStream.read();
			}

			@Override
			public void close() throws IOException {
				// The file stream is closed before the directory is deleted, so the zip is no
				// longer held open when it is removed.
				monitoredStream.close();

				if (rootDir != null) {
					IOUtils.deleteFileOrDirectory(rootDir);
				}

				super.close();
			}
		}
	}
}
