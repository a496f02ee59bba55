/*
 * Loads the version.properties resource from this class's package when the class is initialized,
 * and exposes each entry through a getter. Each getter maps a KEYS constant to its property key
 * and returns the raw string, or null when the file lacks that key. The constructor is private, so
 * INSTANCE is the only instance. A missing or unreadable resource throws IllegalStateException
 * during class initialization, which makes any first use of the class fail.
 */
package com.melnodor.liveview.server.core.dashboard.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public final class LVWebVersionInfo {

    public static final LVWebVersionInfo INSTANCE = new LVWebVersionInfo();

    private static enum KEYS {
        COMPANY, COMPONENT, COMPONENT_ASCII, COMPONENT_WEB, COPYRIGHT, COPYRIGHT_ASCII, COPYRIGHT_WEB, VERSION, BUILD_NUMBER, BUILD_DATE, COMPLETE_VERSION, MINIMUM_LDM_VERSION;

        /*
         * property key for a enum constant is lower case separated by "." .
         * e.g for the enum COMPLETE_VERSION the key is complete.version
         */
        String getPropertyKey() {
            // replace _ with .
            String propertyKey = toString().toLowerCase(Locale.ROOT);
            // For example, BUILD_NUMBER becomes build.number and MINIMUM_LDM_VERSION becomes
            // minimum.ldm.version.
            propertyKey = propertyKey.replaceAll("_", ".");
            return propertyKey;
        }
    }

    private Properties properties;

    private LVWebVersionInfo() {
        InputStream resourceAsStream = getClass().getResourceAsStream("version.properties");
        if (resourceAsStream == null) {
            throw new IllegalStateException("could not find version information");
        }
        properties = new Properties();
        try {
            properties.load(resourceAsStream);
        } catch (IOException e) {
            throw new IllegalStateException("could not load version information", e);
        } finally {
            // Closing in finally releases the stream whether or not load succeeded. A close
            // failure is ignored because by then the properties are loaded or an exception is
            // already propagating.
            try {
                resourceAsStream.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }

    public String getCompany() {
        return properties.getProperty(KEYS.COMPANY.getPropertyKey());
    }

    public String getComponent() {
        return properties.getProperty(KEYS.COMPONENT.getPropertyKey());
    }

    public String getComponentAsASCII() {
        return properties.getProperty(KEYS.COMPONENT_ASCII.getPropertyKey());
    }

    public String getComponentAsWeb() {
        return properties.getProperty(KEYS.COMPONENT_WEB.getPropertyKey());
    }

    public String getCopyright() {
        return properties.getProperty(KEYS.COPYRIGHT.getPropertyKey());
    }

    public String getCopyrightAsASCII() {
        return properties.getProperty(KEYS.COPYRIGHT_ASCII.getPropertyKey());
    }

    public String getCopyrightAsWeb() {
        return properties.getProperty(KEYS.COPYRIGHT_WEB.getPropertyKey());
    }

    public String getVersion() {
        return properties.getProperty(KEYS.VERSION.getPropertyKey());
    }

    public String getBuildNumber() {
        return properties.getProperty(KEYS.BUILD_NUMBER.getPropertyKey());
    }

    public String getBuildDate() {
        return properties.getProperty(KEYS.BUILD_DATE.getPropertyKey());
    }

    public String getCompleteVersion() {
        return properties.getProperty(KEYS.COMPLETE_VERSION.getPropertyKey());
    }

    /**
     * Package-private, so only classes in this package read it, such as LDMVersionChecker when it
     * picks its default minimum.
     */
    String getMinimumLDMVersion() {
        return properties.getProperty(KEYS.MINIMUM_LDM_VERSION.getPropertyKey());
    }

    /**
     * Prints the company, the ASCII component name and the version from the loaded file, which
     * gives a quick command-line check that the resource is on the classpath.
     */
    public static void main(String[] args) {
        System.out.println(INSTANCE.getCompany() + " - " + INSTANCE.getComponentAsASCII() + " " + INSTANCE.getVersion());
    }
}
