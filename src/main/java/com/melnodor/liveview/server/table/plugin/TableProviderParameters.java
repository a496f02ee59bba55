/*
 * Typed read access to a provider's configuration parameters, with caller defaults, repeated keys
 * and the full key set.
 */
package com.melnodor.liveview.server.table.plugin;

import java.util.List;
import java.util.Set;

public interface TableProviderParameters
{
    String getString(String parameterKey, String defaultValue);
    int getInt(String parameterKey, int defaultValue);
    double getDouble(String parameterKey, double defaultValue);
    List<String> getMultivalue(String parameterKey);
    Set<String> getKeys();
}
