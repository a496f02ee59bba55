/*
 * Stand-in for the engine's licence: who holds it and until when. The licence stand-in hands out
 * only an empty one (no licensee, no expiration, no days remaining).
 */
package com.melnodor.sb.util.license;

public final class SBLicense {
    private final String licensee;
    private final String expiration;
    private final int daysRemaining;

    SBLicense(String licensee, String expiration, int daysRemaining) {
        this.licensee = licensee;
        this.expiration = expiration;
        this.daysRemaining = daysRemaining;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getExpiration() {
        return expiration;
    }

    public int getDaysRemaining() {
        return daysRemaining;
    }
}
