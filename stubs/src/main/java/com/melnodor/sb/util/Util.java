/*
 * Stand-in for the engine's general helpers (system properties, strings, files).
 */
package com.melnodor.sb.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.io.FileUtils;

public class Util {
    private Util() {
    }

    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static boolean getBooleanSystemProperty(String name) {
        return getBooleanSystemProperty(name, false);
    }

    public static boolean getBooleanSystemProperty(String name, boolean defaultValue) {
        String v = System.getProperty(name);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public static int getIntSystemProperty(String name, int defaultValue) {
        String v = System.getProperty(name);
        try {
            return v == null ? defaultValue : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLongSystemProperty(String name, long defaultValue) {
        String v = System.getProperty(name);
        try {
            return v == null ? defaultValue : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getDoubleSystemProperty(String name, double defaultValue) {
        String v = System.getProperty(name);
        try {
            return v == null ? defaultValue : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isRunningOnWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static String join(String separator, Iterable<?> items) {
        StringJoiner joined = new StringJoiner(separator);
        items.forEach(o -> joined.add(String.valueOf(o)));
        return joined.toString();
    }

    public static String join(String separator, Object[] items) {
        return join(separator, Arrays.asList(items));
    }

    public static String toString(String[] items) {
        return items == null ? "null" : Arrays.toString(items);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // closing quietly
            }
        }
    }

    /** Deletes a folder and everything below it. */
    public static boolean deleteDir(File dir) {
        return FileUtils.deleteQuietly(dir);
    }

    public static boolean removeAll(String path) {
        return deleteDir(new File(path));
    }

    public static String quote(String s) {
        return s == null ? "null" : '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Removes one pair of surrounding double quotes and undoes the backslash escapes within. */
    public static String unquote(String s) {
        if (s == null || s.length() < 2 || s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1) {
                c = s.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static int compare(byte[] a, byte[] b) {
        return Arrays.compare(a, b);
    }

    public static boolean isValidIdentifier(String s) {
        if (isEmpty(s) || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                return false;
            }
        }
        return true;
    }

    public static String encodeURL(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Splits a command line at blanks, keeping double-quoted parts together. */
    public static List<String> parseCommandLine(String line) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (cur == null) {
                    cur = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur != null) {
                    args.add(cur.toString());
                    cur = null;
                }
            } else {
                if (cur == null) {
                    cur = new StringBuilder();
                }
                cur.append(c);
            }
        }
        if (cur != null) {
            args.add(cur.toString());
        }
        return args;
    }

}
