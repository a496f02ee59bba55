/*
 * Stand-in for the node's configuration validator: hands on to Typesafe Config's checkValid with
 * the schema as the reference.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

public final class Validator {
    public ValidationResult validate(Config config, SchemaReference schema) {
        try {
            config.checkValid(schema.load());
            return new ValidationResult(null);
        } catch (ConfigException e) {
            return new ValidationResult(e);
        }
    }
}
