package com.melnodor.liveview.util.zip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing file is no error.
     */
    public static void deleteFileOrDirectory(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDirectory(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }
}
