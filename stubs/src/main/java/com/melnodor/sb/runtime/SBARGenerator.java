/*
 * Stand-in for the engine's application archive generator. The plain engine compiles nothing: the
 * archive step packs the application file (and the server configuration given with -f) into the
 * archive, a zip file, with the module parameters NAME=VALUE as its comment.
 *
 *   [-q] [-f configuration] [-m module search dir] [-J jvm option] [NAME=VALUE ...] application archive
 */
package com.melnodor.sb.runtime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SBARGenerator {

    private SBARGenerator() {
    }

    /** @return 0 when the archive was written, 1 otherwise (the reason goes to standard error) */
    public static int mainImpl(String[] args) {
        boolean quiet = false;
        List<File> files = new ArrayList<>();
        List<String> params = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-q")) {
                quiet = true;
            } else if (args[i].equals("-f") && i + 1 < args.length) {
                files.add(new File(args[++i]));
            } else if ((args[i].equals("-m") || args[i].equals("-J")) && i + 1 < args.length) {
                i++;
            } else if (args[i].contains("=")) {
                params.add(args[i]);
            } else {
                names.add(args[i]);
            }
        }
        if (names.size() != 2) {
            System.err.println("sbargen: usage: [-q] [-f configuration] [NAME=VALUE ...] application archive");
            return 1;
        }
        files.add(0, new File(names.get(0)));
        File archive = new File(names.get(1));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
            zip.setComment(String.join(" ", params));
        } catch (IOException e) {
            archive.delete();
            System.err.println("sbargen: " + e);
            return 1;
        }
        if (!quiet) {
            System.out.println("sbargen: wrote " + archive);
        }
        return 0;
    }
}
