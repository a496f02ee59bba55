/*
 * Action model for SEND_EMAIL: three recipient lists, a subject and a body, each optional on its
 * own.
 */
package com.melnodor.liveview.server.core.rest.models;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sends an e-mail.
 */
public class SendEmail extends ActionType {
    /**
     * A null list is omitted from the JSON, but an empty list is written as [], because NON_NULL
     * drops only nulls; for example, to(new ArrayList<>()) gives "to":[].
     */
    @JsonProperty private List<String> to;
    @JsonProperty private List<String> cc;
    @JsonProperty private List<String> bcc;
    @JsonProperty private String subject;
    @JsonProperty private String body;

    public SendEmail to(List<String> to) { this.to = to; return this; }
    public SendEmail cc(List<String> cc) { this.cc = cc; return this; }
    public SendEmail bcc(List<String> bcc) { this.bcc = bcc; return this; }
    public SendEmail subject(String subject) { this.subject = subject; return this; }
    public SendEmail body(String body) { this.body = body; return this; }

    public List<String> getTo() { return to; }
    public List<String> getCc() { return cc; }
    public List<String> getBcc() { return bcc; }
    public String getSubject() { return subject; }
    public String getBody() { return body; }
}
