package com.melnodor.liveview.util.zip;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Adds the files under a directory to the zip, named by their path below it with / between
     * the parts, each name put after prefix (null for none). A filter (null for all) picks the
     * files and directories taken.
     */
    public static void addDirectoryToZipOutputStream(File dir, ZipOutputStream out, String prefix, FileFilter filter)
            throws IOException {
        File[] children = dir.listFiles(filter);
        if (children == null) {
            return;
        }
        String base = prefix == null ? "" : prefix;
        for (File child : children) {
            String name = base + child.getName();
            if (child.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                addDirectoryToZipOutputStream(child, out, name + "/", filter);
            } else {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(child.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
