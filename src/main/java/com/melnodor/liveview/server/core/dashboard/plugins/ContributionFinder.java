package com.melnodor.liveview.server.core.dashboard.plugins;

import java.io.IOException;
import java.net.URL;

/**
 * Finds the contributions that a source file of a plugin declares.
 */
public interface ContributionFinder {

    /**
     * An empty array when the source declares none.
     */
    ContributionCfg[] findContributions(URL sourceURL) throws IOException;
}
