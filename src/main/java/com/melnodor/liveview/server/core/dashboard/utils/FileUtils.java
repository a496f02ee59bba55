/*
 * Static helpers that copy and delete file trees, and read a whole file or stream into memory as a
 * `String` or byte array. Both `copy` and the two delete methods walk trees with
 * `Files.walkFileTree`. Copying a directory onto an existing directory first empties the target
 * through `deleteChildren`, so the result mirrors the source rather than merging with old
 * contents.
 */
package com.melnodor.liveview.server.core.dashboard.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Assorted helper methods for managing files and streams
 */
public class FileUtils {

	/**
	 * A file is copied onto a file, replacing it. A directory is copied recursively. A missing
	 * source throws `FileNotFoundException`. A file onto a directory, or a directory onto an
	 * existing file, throws `IOException` before anything is changed.
	 */
	public static void copy(final Path src, final Path target) throws FileNotFoundException, IOException {
		if (!Files.exists(src)) {
			throw new FileNotFoundException(src.toAbsolutePath().toString());
		}

		if (!Files.isDirectory(src)) {
			if (Files.isDirectory(target)) {
				throw new IOException("cannot copy " + src.toAbsolutePath().toString() + " to " + target.toAbsolutePath().toString());
			}

			Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
		} else {
			if (Files.exists(target)) {
				if (!Files.isDirectory(target)) {
					throw new IOException("cannot copy " + src.toAbsolutePath().toString() + " to " + target.toAbsolutePath().toString());
				}
				// an existing target directory is emptied before copying
				deleteChildren(target);
			} else {
				// Also creates any missing parent directories of the target.
				Files.createDirectories(target);
			}

			Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					// Maps each source path to the same relative place under target. For example,
					// with src `/a` and dir `/a/b/c`, the result is `target/b/c`. For the root
					// itself the relative path is empty, so this resolves to target, which already
					// exists.
					Path targetChildDir = target.resolve(src.relativize(dir));
					if (!Files.exists(targetChildDir)) {
						// Copying a directory creates it empty; its files arrive later through
						// `visitFile`.
						Files.copy(dir, targetChildDir);
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Path targetChildFile = target.resolve(src.relativize(file));
					Files.copy(file, targetChildFile, StandardCopyOption.REPLACE_EXISTING);
					return FileVisitResult.CONTINUE;
				}
			});
		}
	}

	/**
	 * `Files.newBufferedReader` decodes as UTF-8; text is gathered 1024 characters at a time until
	 * `read` returns -1.
	 */
	public static String readAsCharacters(Path path) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] cbuf = new char[1024];

		try (BufferedReader reader = Files.newBufferedReader(path);) {
			for (int read = reader.read(cbuf); read != -1; read = reader.read(cbuf)) {
				builder.append(cbuf, 0, read);
			}
		}

		return builder.toString();
	}

	public static String readAsCharacters(InputStream stream) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] cbuf = new char[1024];

		// `InputStreamReader` without a charset uses the platform default. Closing the reader here
		// also closes the caller's stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream));) {
			for (int read = reader.read(cbuf); read != -1; read = reader.read(cbuf)) {
				builder.append(cbuf, 0, read);
			}
		}

		return builder.toString();
	}

	public static byte[] readAsBinary(Path path) throws IOException {
		return Files.readAllBytes(path);
	}

	/**
	 * Reads in 1024-byte chunks until end of stream, but leaves the caller's stream open.
	 */
	public static byte[] readAsBinary(InputStream stream) throws IOException {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
			byte[] buf = new byte[1024];
			for (int read = stream.read(buf); read != -1; read = stream.read(buf)) {
				outputStream.write(buf, 0, read);
			}
			outputStream.flush();
			return outputStream.toByteArray();
		}
	}

	/**
	 * Files are deleted as they are visited, and each directory only in `postVisitDirectory`, once
	 * its contents are gone. The root directory itself is removed too. A plain file path deletes
	 * just that file.
	 */
	public static void deleteTree(Path path) throws IOException {
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	public static void deleteChildren(Path path) throws IOException {
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				// The root is kept, so only its contents are removed.
				if (!dir.equals(path)) {
					Files.delete(dir);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
