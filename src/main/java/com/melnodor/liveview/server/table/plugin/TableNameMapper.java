/*
 * Maps a source table name to its remapped name and filtered alias configuration.
 */
package com.melnodor.liveview.server.table.plugin;

public interface TableNameMapper
{
    String remap(String name);

    TablePropertiesConfigurationWrapper getTableFilteredAliases(String name);
}
