package com.melnodor.liveview.server.core.dashboard.jobs.impl;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A class used by jobs to temporarily store
 * elements. Once elements are added to this cache, these
 * will be referred to by their ResourceType & ID pair.</br>
 */
class ElementCache {
    
    /**
     * Resource type to element id to element. Inner maps are created on first add. The HashMaps
     * are not synchronized.
     */
    private Map<ResourceType, Map<Long, BaseModel>> cache;
    
    /**
     * Create new {@link ElementCache}</br>
     */
    ElementCache() {
        this.cache = new HashMap<>();
    }
    
    
    /**
     * Add an element to the cache
     */
    void addElement(ResourceType resourceType, Long id, BaseModel element) {
        // Null type, id or element is rejected, so lookups never hit null keys or values.
        if (resourceType == null) {
            throw new IllegalArgumentException("ResourceType cannot be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        if (element == null) {
            throw new IllegalArgumentException("element cannot be null");
        }
        if (!cache.containsKey(resourceType)) {
            cache.put(resourceType, new HashMap<Long, BaseModel>());
        }
        // A second add with the same type and id replaces the first element.
        cache.get(resourceType).put(id, element);
    }
    
    
    /**
     * Adds an element to the cache using element's ID and ResourceType</br>
     */
    void addElement(ResourceType resourceType, BaseModel element) {
        // Uses the given type, not element.getType(). A null id fails the check above.
        addElement(resourceType, element.getId(), element);
    }
    
    
    /**
     * Adds an element to the cache with it's ID and ResourceType</br>
     */
    void addElement(BaseModel element) {
        addElement(element.getType(), element.getId(), element);
    }
    
    
    /**
     * Remove corresponding element from the cache if present
     */
    void removeElement(ResourceType resourceType, Long id) {
        if (resourceType == null) {
            throw new IllegalArgumentException("resourceType cannot be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        // Removing an absent type or id does nothing.
        if (cache.containsKey(resourceType)) {
            cache.get(resourceType).remove(id);
        }
    }
    
    
    /**
     * Remove corresponding element from the cache if present
     */
    void removeElement(ResourceType resourceType, BaseModel element) {
        removeElement(resourceType, element.getId());
    }
    
    
    /**
     * Remove corresponding element from the cache if present
     */
    void removeElement(BaseModel element) {
        removeElement(element.getType(), element.getId());
    }
    
    
    /**
     * Use this method with caution, it returns the cached map itself
     */
    Map<Long, BaseModel> getElementsById(ResourceType resourceType) {
        // Writes into the returned map change the cache, and CopyPrincipalJob relies on this. For
        // an absent type the map is empty and immutable, so puts into it throw
        // UnsupportedOperationException.
        if (resourceType == null) {
            throw new IllegalArgumentException("resourceType cannot be null");
        }
        if (cache.containsKey(resourceType)) {
            return cache.get(resourceType);
        }
        return Collections.emptyMap();
    }
    
    
    /**
     * Get elements with provided resource type
     */
    Collection<BaseModel> getElements(ResourceType resourceType) {
        if (resourceType == null) {
            throw new IllegalArgumentException("resourceType cannot be null");
        }
        if (cache.containsKey(resourceType)) {
            // A copy, so changing the returned collection leaves the cache unchanged.
            return new LinkedList<>(cache.get(resourceType).values());
        }
        return Collections.emptyList();
    }
    
    
    /**
     * Get an element with provided resource type & id
     */
    BaseModel getElement(ResourceType resourceType, Long id) {
        if (resourceType == null) {
            throw new IllegalArgumentException("resourceType cannot be null");
        }
        if (id == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
        if (cache.containsKey(resourceType)) {
            return cache.get(resourceType).get(id);
        }
        // Null both for an unknown type and for an unknown id.
        return null;
    }
}
