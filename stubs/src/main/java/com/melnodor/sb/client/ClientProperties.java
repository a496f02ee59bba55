/*
 * Stand-in for the engine's client settings: the engine's log level (-2 errors only ... 3 all),
 * from -Dstreambase.log-level (default 0).
 */
package com.melnodor.sb.client;

import com.melnodor.sb.util.Util;

public final class ClientProperties {
    private ClientProperties() {
    }

    public static final class Logging {
        public static final int LOG_LEVEL = Util.getIntSystemProperty("streambase.log-level", 0);

        private Logging() {
        }
    }
}
