package com.melnodor.liveview.util.zip;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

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
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }
}
