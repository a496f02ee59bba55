/*
 * Checks that the running Live Datamart version is at least the minimum this web component needs,
 * with both versions parsed into Version objects. By default the minimum comes from
 * LVWebVersionInfo and the current version from VersionCheck. runCheck logs the current version
 * and throws IllegalStateException if it is lower. A current value of "dev" (any case) that fails
 * to parse is kept only as text, which turns runCheck and the equality check into no-ops.
 */
package com.melnodor.liveview.server.core.dashboard.version;

import com.melnodor.liveview.config.VersionCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LDMVersionChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(LDMVersionChecker.class);

    private String minimumLDMVersion;
    private Version minLDMVersion;
    private String currentLDMVersion;
    private Version currLDMVersion;

    public LDMVersionChecker() {
        this(new VersionCheck().getLVVersionString());
    }

    public LDMVersionChecker(String currentLDMVersion) {
        this(LVWebVersionInfo.INSTANCE.getMinimumLDMVersion(), currentLDMVersion);
    }

    public LDMVersionChecker(String minimumLDMVersion, String currentLDMVersion) {
        this.minimumLDMVersion = minimumLDMVersion;
        this.currentLDMVersion = currentLDMVersion;
        // The minimum is parsed outside the try, so a malformed minimum always throws
        // IllegalArgumentException, even in dev mode.
        this.minLDMVersion = new Version(minimumLDMVersion);
        try {
            this.currLDMVersion = new Version(currentLDMVersion);
        } catch (IllegalArgumentException e) {
            // not a standard ldm version i.e X.Y
            // only tolerated in dev mode, otherwise rethrow
            if (!"dev".equalsIgnoreCase(currentLDMVersion)) {
                throw e;
            }
        }
    }

    public void runCheck() {
        LOGGER.info("Detected {} as the TIBCO Live Datamart version...", currentLDMVersion);
        if (currLDMVersion != null && minLDMVersion != null) {
            // Version.compareTo orders by major, minor and service, then puts internal builds
            // below releases, then compares build numbers. So a current 10.4.0 against a minimum
            // of 10.5.0 compares negative and fails.
            if (currLDMVersion.compareTo(minLDMVersion) < 0) {
                throw new IllegalStateException(String.format("%s %s requires TIBCO Live Datamart %s or higher", LVWebVersionInfo.INSTANCE.getComponentAsASCII(),
                        LVWebVersionInfo.INSTANCE.getVersion(), minimumLDMVersion));
            }
        }
    }

    public boolean isCurrentLDMVersionTheMinimumLDMVersion() {
        if (currLDMVersion != null && minLDMVersion != null) {
            if (currLDMVersion.compareTo(minLDMVersion) == 0) {
                return true;
            }
        }
        return false;
    }

    public Version getMinimumLDMVersion() {
        return minLDMVersion;
    }

    /**
     * May return null if {@link #currentLDMVersion} was "dev"
     */
    public Version getCurrentLDMVersion() {
        return currLDMVersion;
    }

}
