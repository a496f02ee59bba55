/*
 * Holds the system-property switch for DTM store bootstrap, which defaults to "true".
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.sb.util.Util;

public interface LVWebSB10Properties {

    public static final String DTM_BOOSTRAP_ENABLED = Util.getSystemProperty("liveview.web.store.dtm.bootstrap.enabled", "true");

}
