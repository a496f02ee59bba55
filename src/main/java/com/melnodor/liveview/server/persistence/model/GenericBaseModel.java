/*
 * Base model that pairs the parent's identity, taken from an id or a resource type, with one
 * untyped content object.
 */
package com.melnodor.liveview.server.persistence.model;

import com.melnodor.liveview.server.persistence.ResourceType;

public class GenericBaseModel extends BaseModel {

    private static final long serialVersionUID = -4151591766385516984L;

    /**
     * Stays null until setContent is called.
     */
    private Object content;

    public GenericBaseModel(Long id) {
        super(id);

    }

    public GenericBaseModel(ResourceType resourceType) {
        super(resourceType);
    }

    public void setContent(Object instance) {
        this.content = instance;
    }

    public Object getContent() {
        return this.content;
    }
}
