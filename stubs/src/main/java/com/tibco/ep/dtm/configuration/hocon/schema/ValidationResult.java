/*
 * Stand-in for the node's result of validating a configuration against its schema.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.ConfigException;

public final class ValidationResult {
    private final ConfigException error;

    ValidationResult(ConfigException error) {
        this.error = error;
    }

    public boolean hasErrors() { return error != null; }

    /** The errors as one exception (null when there are none). */
    public ConfigException toException() { return error; }
}
