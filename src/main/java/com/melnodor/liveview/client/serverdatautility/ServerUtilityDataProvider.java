package com.melnodor.liveview.client.serverdatautility;

/**
 * Import of server metadata.
 */
public final class ServerUtilityDataProvider {

    private ServerUtilityDataProvider() {
    }

    /**
     * What an import does with an entity whose ID the store already holds: keep the stored one,
     * stop the whole import, or replace it.
     */
    public enum DATA_POLICY {
        SKIP,
        ABORT,
        OVERRIDE;

        /**
         * The policy named by the value, in any case; anything else, null included, is OVERRIDE,
         * as the stores treat any policy other than SKIP and ABORT.
         */
        public static DATA_POLICY getPolicyFromValue(String value) {
            for (DATA_POLICY policy : values()) {
                if (policy.name().equalsIgnoreCase(value == null ? null : value.trim())) {
                    return policy;
                }
            }
            return OVERRIDE;
        }
    }
}
