/*
 * Holds one remapped base table name and an ordered list of filtered aliases. Each alias pairs an
 * alias name formatter with a predicate filter string. The name mapper creates one wrapper for a
 * matched name and appends aliases in configuration order, and callers read them back through the
 * getters.
 */
package com.melnodor.liveview.server.table.plugin;

import java.util.ArrayList;
import java.util.List;

public class TablePropertiesConfigurationWrapper
{
    private final String remappedBaseName;
    
    private List<FilterdAlias> filteredAliases = new ArrayList<>();
    
    public TablePropertiesConfigurationWrapper(String remappedBaseName)
    {
        this.remappedBaseName = remappedBaseName;
    }
    
    public void addAliasConfiguration(String filteredNameOnBaseName, String predicateFilter)
    {
        filteredAliases.add(new FilterdAlias(filteredNameOnBaseName, predicateFilter));
    }
    
    public List<FilterdAlias> getFilteredAliases()
    {
        // Returns the live list, not a copy, so anything a caller adds or removes changes this
        // wrapper.
        return filteredAliases;
    }

    public String getRemappedBaseName()
    {
        return remappedBaseName;
    }
    
    /**
     * A non-static inner class, so each alias can only be created through, and keeps a reference
     * to, an enclosing wrapper.
     */
    public class FilterdAlias
    {
        private final String aliasNameFormatter;
        private final String predicateFilter;
        
        public FilterdAlias(String filteredNameOnBaseName, String predicateFilter)
        {
            this.aliasNameFormatter = filteredNameOnBaseName;
            this.predicateFilter = predicateFilter;
        }
        
        public String getPredicateFilter()
        {
            return predicateFilter;
        }
        
        public String getAliasNameFormatter()
        {
            return aliasNameFormatter;
        }
        
        @Override
        public String toString()
        {
            return String.format("Alias formatter is '%s' and predicate filter is '%s'", aliasNameFormatter, predicateFilter);
        }
    }
}
