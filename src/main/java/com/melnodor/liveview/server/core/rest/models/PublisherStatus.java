/*
 * JSON body for a publisher status request, built in one of two ways: with the two Long values,
 * which leaves success true and message null, or with a message, which marks the response failed
 * and leaves both values null.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PublisherStatus {

    @JsonProperty("success")
    private boolean valid = true;

    @JsonProperty("message")
    private String message = null;

    @JsonProperty("lastPublished")
    Long pubSN;

    @JsonProperty("lastPersisted")
    Long perSN;

    public PublisherStatus(Long pubSN, Long perSN)
    {
        this.pubSN = pubSN;
        this.perSN = perSN;
    }

    /**
     * An error response: Jackson still writes lastPublished and lastPersisted, which stay null
     * here.
     */
    public PublisherStatus(String message)
    {
        this.valid = false;
        this.message = message;
    }

    public Long getPubSN() {
        return pubSN;
    }

    public void setPubSN(Long pubSN) {
        this.pubSN = pubSN;
    }

    public Long getPerSN() {
        return perSN;
    }

    public void setPerSN(Long perSN) {
        this.perSN = perSN;
    }

}
