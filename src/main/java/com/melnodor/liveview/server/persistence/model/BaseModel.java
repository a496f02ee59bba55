package com.melnodor.liveview.server.persistence.model;

import com.melnodor.liveview.server.persistence.ResourceType;
import com.melnodor.liveview.server.persistence.annotations.SystemField;

import java.io.Serializable;

/**
 * The part that every stored model shares: its guid, the older numeric id, its author, its
 * creation and modification dates (epoch milliseconds) and its resource type.
 * <p>
 * The annotated fields are the system fields of schema-based stores: the guid is the primary key,
 * the id the identity key, and the author is what searches by user look at.
 * </p>
 */
public class BaseModel implements Serializable {

    private static final long serialVersionUID = -2893318640286521773L;

    @SystemField(primary = true)
    private String guid;

    @SystemField(identity = true)
    private Long id;

    @SystemField
    private String author;

    @SystemField
    private Long createdDate;

    @SystemField
    private Long modifiedDate;

    private ResourceType type;

    public BaseModel(Long id) {
        this.id = id;
    }

    public BaseModel(ResourceType type) {
        this.type = type;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public ResourceType getType() {
        return type;
    }

    public void setType(ResourceType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return String.format("%s[guid=%s, author=%s]", type, guid, author);
    }
}
