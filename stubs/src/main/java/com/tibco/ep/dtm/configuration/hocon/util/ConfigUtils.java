/*
 * Stand-in for the node's configuration helpers: parsing hands on to Typesafe Config.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;

import java.io.Reader;

public final class ConfigUtils {
    private ConfigUtils() {
    }

    public static Config parseReader(Reader reader, ConfigParseOptions options) {
        return ConfigFactory.parseReader(reader, options).resolve();
    }
}
