/*
 * Result of a job that hands out its content per requested media type, with its length in that
 * type when known.
 */
package com.melnodor.liveview.server.core.dashboard.jobs;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

public interface JobOutput {

    String getName();

    Object getEntity(MediaType mediaType) throws IllegalArgumentException, IOException;

    // -1 if unknown
    long getLength(MediaType mediaType) throws IllegalArgumentException, IOException;

}
