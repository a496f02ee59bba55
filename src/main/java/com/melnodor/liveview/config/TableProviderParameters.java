/*
 * Static registry of the parameters that each table provider type accepts, each with a key, an
 * optional default and a required flag. A static block fills an immutable multimap once at class
 * load. Built-in connection types are keyed by their connection-type value, and the ActiveSpaces
 * provider is keyed by its class name. getParams picks which key to use.
 */
package com.melnodor.liveview.config;

import com.melnodor.liveview.internal.protocol.jaxb.ExternalConnectionTypeType;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

public final class TableProviderParameters {

    public static final String ACTIVE_SPACES_TABLE_PROVIDER_FQN = "com.melnodor.liveview.server.table.plugin.activespaces.ActiveSpacesTableProvider";

    /**
     * Guava's ImmutableMultimap keeps entries per key in insertion order, so callers see
     * parameters in the order they are put below.
     */
    private static final Multimap<String, TableProviderParameter> TABLE_PROVIDER_TO_PARAMS;

    static {
        final ImmutableMultimap.Builder<String, TableProviderParameter> builder = ImmutableMultimap.builder();
        builder.put(ExternalConnectionTypeType.CEP_QUERY_TABLES.value(),
                required("uri", "sb://"));
        builder.put(ExternalConnectionTypeType.LIVE_VIEW.value(),
                required("uri", "lv://"));
        builder.put(ExternalConnectionTypeType.LIVE_VIEW.value(),
                optional("username"));
        builder.put(ExternalConnectionTypeType.LIVE_VIEW.value(),
                optional("password"));
        builder.put(ExternalConnectionTypeType.LIVE_VIEW.value(),
                optional("liveview.streambase.connection.pool.max.connections", "200"));
        builder.put(ExternalConnectionTypeType.LIVE_VIEW.value(),
                optional("liveview.streambase.connection.pool.queries.per.connections", "10000"));
        builder.put(ExternalConnectionTypeType.LIVE_VIEW.value(),
                optional("liveview.streambase.connection.pool.publishers.per.connections", "10000"));
        builder.put(ExternalConnectionTypeType.LIVE_VIEW.value(),
                optional("liveview.streambase.connection.pool.connection.xmlrpc.timeout.millis", "5000"));

        // Keyed by class name rather than by a connection-type value, so getParams reaches these
        // entries only when the id is the custom table provider type.
        builder.put(ACTIVE_SPACES_TABLE_PROVIDER_FQN,
                optional("listen.url", "tcp"));
        builder.put(ACTIVE_SPACES_TABLE_PROVIDER_FQN,
                required("discovery.url", "tibpgm"));
        builder.put(ACTIVE_SPACES_TABLE_PROVIDER_FQN,
                optional("member.name", "member_liveview"));
        builder.put(ACTIVE_SPACES_TABLE_PROVIDER_FQN,
                optional("metaspace.name", "ms"));
        // Optional with no default, so getDefaultValue returns null for it.
        builder.put(ACTIVE_SPACES_TABLE_PROVIDER_FQN,
                optional("liveview.groupname"));
        builder.put(ACTIVE_SPACES_TABLE_PROVIDER_FQN,
                optional("seeder.or.leech", "leech"));

        TABLE_PROVIDER_TO_PARAMS = builder.build();
    }

    private TableProviderParameters() {
	// hidden
    }

    /**
     * For a custom provider, the class name selects the parameters; otherwise the provider id
     * does. A key with no entries gives an empty collection rather than null.
     */
    public static Collection<TableProviderParameter> getParams(String tableProviderId, String classFqn) {
        if (ExternalConnectionTypeType.CUSTOM_TABLE_PROVIDER.value().equals(tableProviderId)) {
            return TABLE_PROVIDER_TO_PARAMS.get(classFqn);
        } else {
            return TABLE_PROVIDER_TO_PARAMS.get(tableProviderId);
        }
    }

    private static TableProviderParameter required(String key, String defaultVal) {
        return new TableProviderParameter(key, defaultVal, true);
    }

    private static TableProviderParameter optional(String key) {
        return optional(key, null);
    }

    private static TableProviderParameter optional(String key, String defaultVal) {
        return new TableProviderParameter(key, defaultVal, false);
    }

    /**
     * Immutable value holder; instances are created only through the required and optional
     * factories.
     */
    public static final class TableProviderParameter {
        private final String key;
        private final String defaultVal;
        private final boolean required;

        private TableProviderParameter(String key, String defaultVal, boolean required) {
            this.key = key;
            this.defaultVal = defaultVal;
            this.required = required;
        }

        public String getKey() {
            return key;
        }

        public String getDefaultValue() {
            return defaultVal;
        }

        public boolean isRequired() {
            return required;
        }
    }
}
