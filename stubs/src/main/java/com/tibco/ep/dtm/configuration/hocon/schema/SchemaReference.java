/*
 * Stand-in for the node's reference to a configuration schema: a HOCON document on the class
 * path whose paths and value types a configuration must have (Typesafe Config's reference form).
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;

public final class SchemaReference {
    private final String path;

    public SchemaReference(String path) {
        this.path = path;
    }

    Config load() {
        String resource = path.startsWith("/") ? path.substring(1) : path;
        return ConfigFactory.parseResources(SchemaReference.class.getClassLoader(), resource,
                ConfigParseOptions.defaults().setAllowMissing(false));
    }
}
