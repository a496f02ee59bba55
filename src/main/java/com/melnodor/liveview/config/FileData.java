package com.melnodor.liveview.config;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.util.FileDependencyUtil;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Import;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Tracks one file's length, timestamp and MD5 checksum so a later run can tell whether the file,
 * or any app it depends on, has changed since the data was last written.
 */
public class FileData {
    static final Logger LOG = LoggerFactory.getLogger(FileData.class);

    enum FileStatus {
        UNCHECKED, NOT_FOUND, CHANGED, UNCHANGED
    };

    /**
     * Both switches are read once from system properties and default to true. Turning either off
     * leaves a placeholder in the matching field, and equals() then ignores that field.
     */
    private static final boolean SBAR_USING_DATES = Util.getBooleanSystemProperty(
            "liveview.sbar.use.dates", true);
    private static final boolean SBAR_USING_CHECKSUM = Util.getBooleanSystemProperty(
            "liveview.sbar.use.checksum", true);

    //The pattern used to find the application components imported into an ssql file
    private static final Pattern SSQL_IMPORT_PATTERN = Pattern.compile(
        "^\\s*IMPORT.*?FROM\\s+\"(.+?)\"\\s*;\\s*$", Pattern.CASE_INSENSITIVE);

    //Some system interface files we won't worry about
    private static final Set<String> SKIP_FILES;

    static {
        Set<String> set = new HashSet<String>();
        set.add("CQInterfaces.sbint");
        SKIP_FILES = set;
    }

    String filename;
    long length;
    long timestamp;
    byte[] checksum;
    Boolean locallyChanged;
    FileStatus status = FileStatus.UNCHECKED;

    public FileData(File file) {
        this(file, SBAR_USING_DATES, SBAR_USING_CHECKSUM);
    }

    /**
     * The filename is the canonical path, which is also the key in the saved map. A missing file
     * gets NOT_FOUND and keeps length 0. If the canonical path cannot be resolved, the absolute
     * path is kept and the file is treated as not found.
     */
    public FileData(File file, boolean checkTimestamp, boolean calculateChecksum) {
        try {
            filename = file.getCanonicalPath();
            if (!file.exists()) {
                status = FileStatus.NOT_FOUND;
            } else {
                length = file.length();
                // Long.MIN_VALUE marks the timestamp as not checked, and equals() skips the
                // comparison when either side holds it.
                timestamp = checkTimestamp ? file.lastModified() : Long.MIN_VALUE;
                checksum = calculateChecksum ? calculateChecksum(file) : null;
            }
        } catch (NoSuchAlgorithmException ex) {
        } catch (IOException ex) {
            filename = file.getAbsolutePath();
            status = FileStatus.NOT_FOUND;
        }
    }

    /**
     * Parses one line written by toString(): the locally-changed flag (T, F or N), the changed
     * flag, filename, length, timestamp and an optional hex checksum. Any count other than five or
     * six fields is rejected. Fields are split on ", ", so that sequence cannot appear inside a
     * field.
     */
    public FileData(String parseable) throws LiveViewException {
        String[] split = parseable.split(", ");
        if (split.length != 5 && split.length != 6) {
            throw LiveViewExceptionType.BAD_DATA_FILE.error();
        }
        // Any flag other than T or F, such as the N written for null, reads back as null.
        locallyChanged = split[0].equals("T") ? Boolean.TRUE : split[0].equals("F") ? Boolean.FALSE
                : null;
        // Any value other than T reads back as UNCHANGED.
        status = split[1].equals("T") ? FileStatus.CHANGED : FileStatus.UNCHANGED;
        filename = split[2];
        length = Long.parseLong(split[3]);
        timestamp = Long.parseLong(split[4]);
        if (split.length == 6) {
            // Each pair of hex digits becomes one byte, so "7F" gives 0x7F. This reverses the
            // uppercase form written by toString().
            String hexString = split[5];
            int len = hexString.length();
            this.checksum = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                checksum[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
                        .digit(hexString.charAt(i + 1), 16));
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(locallyChanged == null ? "N, " : locallyChanged ? "T, " : "F, ");
        // T is written for every status except UNCHANGED, so NOT_FOUND and UNCHECKED are both
        // saved as changed.
        buf.append(isChanged() ? "T, " : "F, ");
        buf.append(filename);
        buf.append(", ");
        buf.append(Long.toString(length));
        buf.append(", ");
        buf.append(Long.toString(timestamp));
        if (checksum != null) {
            buf.append(", ");
            for (int i = 0; i < checksum.length; i++) {
                buf.append(String.format("%02X", checksum[i]));
            }
        }
        return buf.toString();
    }

    private byte[] calculateChecksum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream inputStream = Files.newInputStream(file.toPath())) {
            try (DigestInputStream dis = new DigestInputStream(inputStream, digest)) {
                byte[] data = new byte[1025];
                // Reading through the DigestInputStream feeds the digest, and the bytes themselves
                // are discarded.
                while (dis.read(data, 0, 1024) != -1) {
                    // do nothing with it.
                }
            }
        }
        return digest.digest();
    }

    /**
     * A field that one side did not record (timestamp MIN_VALUE, checksum null) is not compared,
     * so two records match when every field both sides hold agrees. Status and locallyChanged are
     * never compared. A null argument returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileData)) {
            return false;
        }
        FileData that = (FileData) obj;
        if (this == that) {
            return true;
        }
        if (!this.filename.equals(that.filename)) {
            return false;
        }
        if (this.length != that.length) {
            return false;
        }
        if (this.timestamp != Long.MIN_VALUE && that.timestamp != Long.MIN_VALUE
                && this.timestamp != that.timestamp) {
            return false;
        }
        if (this.checksum != null && that.checksum != null) {
            if (this.checksum.length != that.checksum.length) {
                return false;
            }
            for (int i = 0; i < this.checksum.length; i++) {
                if (this.checksum[i] != that.checksum[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Reads the lines written by FileDataMap.write, keyed by filename, and skips blank lines. Any
     * bad line discards everything, so an unreadable file behaves like having no saved data and
     * every file shows as changed. A missing file yields an empty map.
     */
    public static Map<String, FileData> getOldFileDataMap(File savedData) {
        HashMap<String, FileData> result = new HashMap<String, FileData>();
        if (savedData.exists()) {
            try (BufferedReader in = Files.newBufferedReader(savedData.toPath())) {
                String data;
                while ((data = in.readLine()) != null) {
                    if (data.length() == 0) {
                        // do nothing
                    } else {
                        FileData fileData = new FileData(data);
                        result.put(fileData.filename, fileData);
                    }
                }
            } catch (Exception ex) {
                LOG.error("Error in saved file data.");

                // don't store anything from before in the case of an
                // error
                result.clear();
            }
        }
        return result;
    }

    /**
     * Keeps this run's FileData for each path next to the map loaded from the last run, and works
     * out change status recursively through app dependencies.
     */
    public static class FileDataMap {
        private static final String LV_BIN_LV_ALERTS_LVCONF = "lv-bin" + File.separator
                + "LVAlerts.lvconf";

        Map<String, FileData> currentMap = new HashMap<String, FileData>();
        Map<String, FileData> oldMap;
        private final ValidationContext baseContext;
        private ValidationContext currentContext;

        public FileDataMap(ValidationContext context, File savedData) {
            baseContext = context;
            currentContext = context;
            oldMap = savedData == null ? new HashMap<String, FileData>() : FileData
                    .getOldFileDataMap(savedData);
        }

        /**
         * Writes only the entries looked up during this run. Records loaded from the previous file
         * but not visited again are dropped. Write errors are ignored.
         */
        public void write(File savedData) {
            try (PrintStream out = new PrintStream(savedData)) {
                for (FileData fileData : currentMap.values()) {
                    out.println(fileData.toString());
                }
            } catch (IOException ex) {
                // there's not really anything we can do about this.
            }
        }

        /**
         * Results are cached in currentMap, so each path is checked once per map. The entry is
         * stored and given a status before its dependencies are visited, so a cycle finds it
         * already settled instead of recursing forever.
         */
        public FileStatus getStatus(String filename) {
            FileData fileData = currentMap.get(filename);
            File file = new File(filename);
            if (fileData == null) {
                fileData = new FileData(file);
                currentMap.put(filename, fileData);
            }
            // This alerts configuration is always reported unchanged, and its dependencies are
            // never checked.
            if (filename.endsWith(LV_BIN_LV_ALERTS_LVCONF)) {
                fileData.status = FileStatus.UNCHANGED;
            }
            if (fileData.status == FileStatus.UNCHECKED) {
                FileData oldFileData = oldMap.get(filename);
                // With no saved record, oldFileData is null and equals(null) is false, so a new
                // file counts as changed.
                if (!fileData.equals(oldFileData)) {
                    fileData.locallyChanged = Boolean.TRUE;
                    fileData.status = FileStatus.CHANGED;
                } else {
                    fileData.locallyChanged = Boolean.FALSE;
                    fileData.status = FileStatus.UNCHANGED;
                }

                try {
                    // Any dependency that is not UNCHANGED marks this file changed, while
                    // locallyChanged still reflects only the file itself. Failing to read or
                    // resolve a dependency also marks the file changed.
                    Collection<String> dependencies = getAllDependencies(file);
                    for (String dep : dependencies) {
                        if (SKIP_FILES.contains(dep)) {
                            continue;
                        }
                        File subApp = currentContext.findApp(dep);
                        String subAppName = subApp.getCanonicalPath();
                        FileStatus subAppStatus = this.getStatus(subAppName);
                        if (subAppStatus != FileStatus.UNCHANGED) {
                            fileData.status = FileStatus.CHANGED;
                        }
                    }
                } catch (Exception ex) {
                    fileData.status = FileStatus.CHANGED;
                }
            }
            return fileData.status;
        }

        /**
         * .lvconf files have no dependencies. Other files are loaded as apps to list their imports
         * and module references. If that raises a ConfigException, .ssql files are scanned line by
         * line for IMPORT ... FROM "file"; statements, and any other file goes to a SAX-based
         * scan.
         */
        public Collection<String> getAllDependencies(File file) throws ParserConfigurationException,
                SAXException, IOException, StreamBaseException {
            Collection<String> result;
            if (file.getName().endsWith(".lvconf")) {
                result = Collections.emptyList();
            } else {
                try {
                    App app = currentContext.createApp(file);
                    result = new ArrayList<String>();
                    for (Import imp : app.getImports()) {
                        result.add(imp.getFileFrom().getString());
                    }
                    for (ModuleReference moduleReference : app.moduleReferences()) {
                        result.add(moduleReference.getFileName());
                    }
                } catch (ConfigExceptionType.ConfigException ex) {
                    if (file.getName().endsWith(".ssql")) {
                        result = new ArrayList<String>();
                        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                Matcher matcher = SSQL_IMPORT_PATTERN.matcher(line);
                                if (matcher.matches()) {
                                    result.add(matcher.group(1));
                                }
                            }
                        }
                    } else {
                        result = FileDependencyUtil.getAllDependenciesViaSAXParser(file);
                    }
                }
            }
            return result;
        }

        public void resetContext() {
            currentContext = baseContext;
        }

        /**
         * Only the first call after construction or resetContext() takes effect: it clones the
         * base context and adds the folder to the clone, so the base is never modified. Later
         * calls do nothing until resetContext(). If the clone or the path addition fails, the
         * current context stays the base.
         */
        public void addToModulePath(File folder) {
            ValidationContext saveCurrent = this.currentContext;
            if (this.currentContext == this.baseContext) {
                try {
                    this.currentContext = baseContext.deepClone();
                } catch (StreamBaseException ex) {
                    return;
                }
                try {
                    this.currentContext.addModulePath(folder);
                } catch (StreamBaseException ex) {
                    this.currentContext = saveCurrent;
                }
            }
        }
    }

    public boolean isChanged() {
        return this.status != FileStatus.UNCHANGED;
    }

}
