/*
 * Job output that holds one ready-made entity and returns it unchanged for any requested media
 * type compatible with one of its listed types; its length is always reported as unknown.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.MediaType;

public class SimpleJobOutput implements JobOutput {

    private String name;
    private Object entity;
    private List<MediaType> mediaTypes;

    public SimpleJobOutput(String name, Object entity) {
        this.name = name;
        this.entity = entity;
        // Without explicit types the entity is served only as JSON.
        this.mediaTypes = Arrays.asList(MediaType.APPLICATION_JSON_TYPE);
    }

    public SimpleJobOutput(String name, Object entity, MediaType... mediaTypes) {
        this.name = name;
        this.entity = entity;
        this.mediaTypes = Arrays.asList(mediaTypes);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Object getEntity(MediaType mediaType) throws IllegalArgumentException {
        for (MediaType supportedMediaType : this.mediaTypes) {
            if (supportedMediaType.isCompatible(mediaType)) {
                return this.entity;
            }
        }
        throw new IllegalArgumentException("Unsupported MediaType[" + mediaType + "]");
    }

    @Override
    public long getLength(MediaType mediaType) throws IllegalArgumentException, IOException {
        return -1;
    }
}
