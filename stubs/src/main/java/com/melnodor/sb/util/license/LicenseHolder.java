/*
 * Stand-in for the engine's licence holder. This stand-in holds no licence: it grants no feature,
 * ever, and there is no key, setting or date that changes that.
 */
package com.melnodor.sb.util.license;

public final class LicenseHolder {
    private static final SBLicense NO_LICENSE = new SBLicense(null, null, 0);

    private LicenseHolder() {
    }

    public static SBLicense getLicense() {
        return NO_LICENSE;
    }

    /** Always false: this stand-in refuses every feature. */
    public static boolean allowFeature(String feature) {
        return false;
    }
}
