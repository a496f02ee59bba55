/*
 * Action model for EXEC_OS, holding a single command string that is omitted from the JSON when
 * null.
 */
package com.melnodor.liveview.server.core.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Runs an operating system command.
 */
public class ExecOs extends ActionType {
    @JsonProperty private String command;

    public ExecOs command(String command) { this.command = command; return this; }

    public String getCommand() { return command; }
}
